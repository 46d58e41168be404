/*
 * Wraps a Matroska extractor so files whose header gives no seek index can still become seekable.
 * The wrapped output holds back the first unseekable SeekMap; when read sees one held and the
 * input length, segment start and duration are known, it saves the resume position and takes over
 * reading: it loads the last megabyte of the file, looks for a Cues element there with MkvCues,
 * and failing that follows a SeekHead pointer to a Cues element earlier in the file. A usable
 * index is published as a ChunkIndex in place of the held map; otherwise the held map is released.
 * Either way the input is sent back to the resume position so the inner extractor continues where
 * it stopped.
 */
package com.torlezo.video;

import android.util.Log;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import org.checkerframework.dataflow.qual.SideEffectFree;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.ChunkIndex;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SniffFailure;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.text.SubtitleParser;
import com.google.common.collect.ImmutableList;

final class MkvSeekExtractor implements Extractor {

    private static final String TAG = "IptvSeek";

    // Tamaño máximo del registro <Cues> que se lee.
    private static final int MAX_CUES_BYTES = 16 * 1024 * 1024;

    /**
     * Records the Segment's content start and size and the TimecodeScale as the base parser
     * reports them, which the outer class needs to turn Cues positions into file offsets and cue
     * times into microseconds. Defaults stay until those elements are parsed; 1,000,000
     * nanoseconds per tick is the Matroska default scale.
     */
    public static final class TrackedMatroskaExtractor extends MatroskaExtractor {

        long segmentContentPosition = C.POSITION_UNSET;
        long segmentContentSize = C.LENGTH_UNSET;
        // Escala de tiempos del segmento.
        long timecodeScale = 1_000_000;

        public TrackedMatroskaExtractor(SubtitleParser.Factory subtitleParserFactory, int flags) {
            super(subtitleParserFactory, flags);
        }

        @Override
        public List<SniffFailure> getSniffFailureDetails() {
            return ImmutableList.of();
        }

        @Override
        @SideEffectFree
        public Extractor getUnderlyingImplementation() {
            return this;
        }

        @Override
        public void integerElement(int id, long value) throws ParserException {
            super.integerElement(id, value);
            if (id == ID_TIMECODE_SCALE) {
                timecodeScale = value;
            }
        }

        @Override
        public void startMasterElement(int id, long contentPosition, long contentSize)
                throws ParserException {
            super.startMasterElement(id, contentPosition, contentSize);
            // If a file holds more than one Segment, the last one started overwrites these values.
            if (id == ID_SEGMENT) {
                segmentContentPosition = contentPosition;
                segmentContentSize = contentSize;
            }
        }

        private static final int ID_SEGMENT = 0x18538067;
        private static final int ID_TIMECODE_SCALE = 0x2AD7B1;
    }

    /**
     * Twelve bytes cover the largest header MkvCues.cuesLength accepts: a four-byte ID plus an
     * eight-byte size.
     */
    private static final int CUES_HEADER_BYTES = 12;
    /**
     * SEARCH_NONE passes reads to the inner extractor, SEARCH_TAIL is reading the end-of-file
     * window and SEARCH_CUES is reading a Cues element located through the SeekHead.
     */
    private static final int SEARCH_NONE = 0;
    private static final int SEARCH_TAIL = 1;
    private static final int SEARCH_CUES = 2;
    private static final int TAIL_BYTES = 1024 * 1024;

    private final TrackedMatroskaExtractor inner;
    /**
     * intercepted stays true after the first unseekable map, so only that one is ever held and
     * later ones go straight through. resumePosition is where the inner extractor stopped; every
     * exit from a search seeks back to it.
     */
    private boolean intercepted;
    private SeekMap heldUnseekable;
    private ExtractorOutput output;
    private long resumePosition;

    private int search = SEARCH_NONE;
    /**
     * bufferStart is the file offset of buffer[0] and bufferFilled the bytes received so far;
     * their sum is where the input must be on the next readSearch call.
     */
    private long bufferStart;
    private int bufferFilled;
    private byte[] buffer;

    public MkvSeekExtractor(SubtitleParser.Factory subtitleParserFactory, int flags) {
        inner = new TrackedMatroskaExtractor(subtitleParserFactory, flags);
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return inner.sniff(input);
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
        // Seekable maps always pass through; the first unseekable one is held for read to act on.
        inner.init(new ForwardingExtractorOutput(output) {
            @Override
            public void seekMap(SeekMap seekMap) {
                if (seekMap.isSeekable() || intercepted) {
                    super.seekMap(seekMap);
                } else {
                    intercepted = true;
                    heldUnseekable = seekMap;
                }
            }
        });
    }

    // Devuelve 0 para seguir leyendo y 1 para saltar a seekPosition.
    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition)
            throws IOException {
        if (search != SEARCH_NONE) {
            return readSearch(input, seekPosition);
        }
        int result = inner.read(input, seekPosition);
        // A search starts only when the inner call returned RESULT_CONTINUE, so no seek the inner
        // extractor requested is overwritten, and only when canSearch holds; otherwise the held
        // map is forwarded at once.
        if (heldUnseekable != null) {
            if (result == RESULT_CONTINUE && canSearch(input)) {
                long max = input.getLength();
                resumePosition = input.getPosition();
                // The window is the last TAIL_BYTES of the file but never starts before the
                // segment content: a 50 MiB file is read from 1 MiB before its end, a 600 KB file
                // from the segment start. canSearch ensured the length exceeds the segment start,
                // so the buffer size is positive and at most 1 MiB.
                bufferStart = Math.max(inner.segmentContentPosition,
                        max - TAIL_BYTES);
                search = SEARCH_TAIL;
                buffer = new byte[(int) (max - bufferStart)];
                bufferFilled = 0;
                seekPosition.position = bufferStart;
                return RESULT_SEEK;
            }
            releaseHeld();
        }
        return result;
    }

    @Override
    public void seek(long position, long timeUs) {
        // An external seek abandons any search and forwards the held map before the inner
        // extractor is repositioned.
        search = SEARCH_NONE;
        buffer = null;
        releaseHeld();
        inner.seek(position, timeUs);
    }

    @Override
    public void release() {
        inner.release();
    }

    @Override
    public List<SniffFailure> getSniffFailureDetails() {
        return inner.getSniffFailureDetails();
    }

    @Override
    public Extractor getUnderlyingImplementation() {
        return inner;
    }

    private int readSearch(ExtractorInput input, PositionHolder seekPosition)
            throws IOException {
        // The input must be exactly where the last RESULT_SEEK or read left it; otherwise the
        // buffer no longer lines up with the file and the search ends.
        if (input.getPosition() != bufferStart + bufferFilled) {
            return giveUp(seekPosition);
        }
        // A null buffer marks the start of SEARCH_CUES: the header is only peeked, so the whole
        // element, header included, is then read from the same position into a buffer of exactly
        // cuesLength bytes, refused above MAX_CUES_BYTES.
        if (buffer == null) {
            byte[] header = new byte[CUES_HEADER_BYTES];
            if (!input.peekFully(header, 0, header.length, true)) {
                return giveUp(seekPosition);
            }
            input.resetPeekPosition();
            long cuesLength = MkvCues.cuesLength(header, header.length);
            if (cuesLength <= 0 || cuesLength > MAX_CUES_BYTES) {
                Log.i(TAG, "MKV: la cabecera del final no lleva a un índice, sin saltos");
                return giveUp(seekPosition);
            }
            buffer = new byte[(int) cuesLength];
        }
        // A short read returns RESULT_CONTINUE and the next call resumes at bufferFilled; end of
        // input (-1) stops filling and the partial buffer is parsed.
        int read = input.read(buffer, bufferFilled, buffer.length - bufferFilled);
        if (read != -1) {
            bufferFilled += read;
            if (bufferFilled < buffer.length) {
                return RESULT_CONTINUE;
            }
        }
        try {
            long contentPosition = inner.segmentContentPosition;
            // contentSpan is the segment length bounded by the file, so any cluster position at or
            // past it makes MkvCues reject the Cues.
            long segmentEnd = segmentEnd(input.getLength());
            long contentSpan = segmentEnd - contentPosition;
            MkvCues.Points points = MkvCues.find(buffer, bufferFilled, contentSpan);
            if (points != null) {
                // In tail mode points.offset indexes the tail buffer, so bufferFilled - offset is
                // how far the Cues element starts from the end of the data read.
                String where = search == SEARCH_TAIL
                        ? "al final (a " + (bufferFilled - points.offset) + " bytes del final)"
                        : "por la cabecera del final";
                ChunkIndex index = buildIndex(points, segmentEnd);
                return deliver(index, where, seekPosition);
            }
            long indexPosition =
                    MkvCues.cuesPositionFromSeekHead(buffer, bufferFilled);
            // The SeekHead pointer is followed only from the tail and only when the Cues element
            // lies before the window; a target inside the window is one find already failed to
            // parse. From SEARCH_CUES there is no second jump.
            if (search == SEARCH_TAIL && indexPosition >= 0) {
                long absolute = contentPosition + indexPosition;
                if (absolute < bufferStart) {
                    search = SEARCH_CUES;
                    bufferStart = absolute;
                    buffer = null;
                    bufferFilled = 0;
                    seekPosition.position = absolute;
                    return RESULT_SEEK;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "MKV: índice ilegible, sin saltos", e);
            return giveUp(seekPosition);
        }
        Log.i(TAG, "MKV sin índice: sin saltos");
        return giveUp(seekPosition);
    }

    /**
     * On success the held unseekable map is dropped rather than forwarded, so the output receives
     * only the ChunkIndex before the input returns to resumePosition.
     */
    private int deliver(ChunkIndex index, String where, PositionHolder seekPosition) {
        if (index == null) {
            return giveUp(seekPosition);
        }
        Log.i(TAG, "MKV: índice " + where + ", " + index.length + " puntos");
        search = SEARCH_NONE;
        buffer = null;
        heldUnseekable = null;
        if (output != null) {
            output.seekMap(index);
        }
        seekPosition.position = resumePosition;
        return RESULT_SEEK;
    }

    // Índice de saltos a partir de los puntos, o null si no casan con la
    // duración o si un bloque no cabe en un int.
    private ChunkIndex buildIndex(MkvCues.Points points, long fileLength) {
        // canSearch required the held map's duration to be set before the search started.
        long durationUs = heldUnseekable == null
                ? C.TIME_UNSET : heldUnseekable.getDurationUs();
        long contentPosition = inner.segmentContentPosition;
        int count = points.times.length;
        long[] times = new long[count];
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            // Cue times are ticks of timecodeScale nanoseconds, so ticks times scale divided by
            // 1000 gives microseconds: 5000 ticks at 1,000,000 give 5,000,000 µs. Positions are
            // relative to the segment content, so adding its start gives file offsets.
            times[i] = Util.scaleLargeValue(points.times[i],
                    inner.timecodeScale, 1000, RoundingMode.DOWN);
            offsets[i] = contentPosition + points.positions[i];
        }
        // Se descartan los puntos finales posteriores a la duración.
        while (count > 1 && times[count - 1] > durationUs) {
            count--;
        }
        // The loop above always keeps at least one point, so if even the first lies past the
        // duration the index is refused.
        if (times[count - 1] > durationUs) {
            Log.i(TAG, "MKV: el índice no casa con la duración, sin saltos");
            return null;
        }
        int[] sizes = new int[count];
        long[] durations = new long[count];
        for (int i = 0; i < count; i++) {
            // Each chunk runs to the next point's offset and the last to fileLength, which the
            // caller passes as the segment end. Durations follow the times the same way: points at
            // 0 s and 4 s in a 10 s file give 4 s and 6 s.
            long end = i + 1 < count ? offsets[i + 1] : fileLength;
            long size = end - offsets[i];
            if (size < 0 || size > Integer.MAX_VALUE) {
                return null;
            }
            sizes[i] = (int) size;
            durations[i] = (i + 1 < count ? times[i + 1] : durationUs) - times[i];
        }
        // Offsets and times are trimmed to count so all four arrays match after trailing points
        // were dropped.
        return new ChunkIndex(sizes,
                Arrays.copyOf(offsets, count),
                durations,
                Arrays.copyOf(times, count));
    }

    // Hasta dónde se extiende el segmento. Un segmento de tamaño desconocido
    // llega hasta el final del fichero.
    private long segmentEnd(long fileLength) {
        // A size of 0 or LENGTH_UNSET counts as unknown; a known size is still capped at
        // fileLength so offsets never pass the end of the file.
        return inner.segmentContentSize > 0
                ? Math.min(fileLength,
                inner.segmentContentPosition + inner.segmentContentSize)
                : fileLength;
    }

    /**
     * Every failed search ends here: the held map is forwarded and RESULT_SEEK returns the input
     * to resumePosition so the inner extractor resumes as if nothing had been read.
     */
    private int giveUp(PositionHolder seekPosition) {
        search = SEARCH_NONE;
        buffer = null;
        releaseHeld();
        seekPosition.position = resumePosition;
        return RESULT_SEEK;
    }

    private void releaseHeld() {
        SeekMap held = heldUnseekable;
        heldUnseekable = null;
        if (held != null && output != null) {
            output.seekMap(held);
        }
    }

    private boolean canSearch(ExtractorInput input) {
        if (input.getLength() == C.LENGTH_UNSET) {
            Log.i(TAG, "MKV sin índice en la cabecera y sin tamaño: sin saltos");
            return false;
        }
        // Each condition is needed later: the length sets the tail window, the segment start turns
        // Cues positions into offsets and bounds the window, and the duration closes the last
        // chunk in buildIndex.
        return inner.segmentContentPosition != C.POSITION_UNSET
                && heldUnseekable != null
                && heldUnseekable.getDurationUs() != C.TIME_UNSET
                && input.getLength() > inner.segmentContentPosition;
    }

}
