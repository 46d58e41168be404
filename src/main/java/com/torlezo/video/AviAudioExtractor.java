package com.torlezo.video;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.Ac3Util;
import androidx.media3.extractor.DtsUtil;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.MpegAudioUtil;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SniffFailure;
import androidx.media3.extractor.TrackOutput;

/**
 * Envuelve el extractor AVI y reagrupa el audio DTS, MPEG-1/2, AC-3 y E-AC-3
 * en frames completos, re-emitidos como un sample por frame con PTS derivado
 * de la cantidad de muestras de cada frame.
 */
final class AviAudioExtractor implements Extractor {

    /**
     * Every container call is delegated here; only the sample sinks of audio tracks are
     * intercepted.
     */
    private final Extractor avi;
    /** Tracks de audio envueltos; su cola se descarta en cada seek. */
    private final List<AudioFrames> audioTracks = new ArrayList<>();

    public AviAudioExtractor(Extractor avi) {
        this.avi = avi;
    }

    @Override
    public Extractor getUnderlyingImplementation() {
        return avi.getUnderlyingImplementation();
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return avi.sniff(input);
    }

    @Override
    public List<SniffFailure> getSniffFailureDetails() {
        return avi.getSniffFailureDetails();
    }

    @Override
    public void init(ExtractorOutput output) {
        avi.init(new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                TrackOutput track = output.track(id, type);
                // Tracks of any other type go straight to the real output without buffering.
                if (type != C.TRACK_TYPE_AUDIO) return track;
                AudioFrames frames = new AudioFrames(track);
                // Registered so that seek can clear each wrapper's queue and clock.
                audioTracks.add(frames);
                return frames;
            }

            @Override
            public void endTracks() {
                output.endTracks();
            }

            @Override
            public void seekMap(SeekMap seekMap) {
                output.seekMap(seekMap);
            }
        });
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition)
            throws IOException {
        return avi.read(input, seekPosition);
    }

    @Override
    public void seek(long position, long timeUs) {
        // Queues are cleared before the wrapped seek, so bytes from before the seek are never
        // framed with timestamps from after it.
        for (AudioFrames frames : audioTracks) frames.reset();
        avi.seek(position, timeUs);
    }

    @Override
    public void release() {
        avi.release();
    }

    /** Tope de bytes pendientes; por encima la cola se descarta. */
    private static final int MAX_PENDING = 512 * 512;

    /**
     * Acumula los bytes de un track de audio del AVI y los reemite como un
     * sample por frame completo, con el tiempo calculado a partir de las
     * muestras emitidas desde el último reloj base.
     */
    public static final class AudioFrames implements TrackOutput {

        private static final long US = 1_000_000L;
        private final TrackOutput track;

        private Framing framing;
        /** Bytes recibidos que aún no se emitieron como frames. */
        private byte[] pending = new byte[16 * 1024];
        private int pendingLength;
        /**
         * C.TIME_UNSET marks "no base clock yet"; the next sampleMetadata adopts the
         * container time.
         */
        private long baseTimeUs = C.TIME_UNSET;
        private long samplesSinceBase;
        /** Tasa del frame anterior, para cerrar su intervalo al cambiar. */
        private int baseSampleRate;
        /** El último frame se emitió alineado con el anterior. */
        private boolean inSync;

        public AudioFrames(TrackOutput track) {
            this.track = track;
        }

        @Override
        public void format(Format format) {
            // Null for any other MIME type, and then every call below passes straight through to
            // the real track.
            framing = Framing.of(format);
            track.format(format);
        }

        @Override
        public int sampleData(DataReader input, int length,
                boolean allowEndOfInput) {
            return sampleData(input, length, allowEndOfInput, 0);
        }

        @Override
        public void sampleData(ParsableByteArray data, int length) {
            sampleData(data, length, 0);
        }

        @Override
        public int sampleData(DataReader input, int length,
                boolean allowEndOfInput, int sampleDataPart) {
            try {
                if (framing == null) {
                    return track.sampleData(input, length, allowEndOfInput, sampleDataPart);
                }
                // Grown before reading, so the read at pendingLength always fits in the array.
                ensureCapacity(length);
                int read = input.read(pending, pendingLength, length);
                // -1 means end of input; when that is not allowed, the EOFException escapes
                // through sneakyThrow.
                if (read == -1) {
                    if (!allowEndOfInput) throw new EOFException();
                    return -1;
                }
                pendingLength += read;
                return read;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            if (framing == null) {
                track.sampleData(data, length, sampleDataPart);
                return;
            }
            ensureCapacity(length);
            data.readBytes(pending, pendingLength, length);
            pendingLength += length;
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset,
                CryptoData cryptoData) {
            Framing framing = this.framing;
            if (framing == null) {
                track.sampleMetadata(timeUs, flags, size, offset, cryptoData);
                return;
            }
            // Bytes queued before this sample. With offset 0, a 1000-byte sample that leaves
            // pendingLength at 1000 gives rest 0.
            int rest = pendingLength - size - offset;
            // Sin reloj todavía, o sample sin cola tras un frame alineado:
            // el tiempo del contenedor vuelve a ser la base.
            if (baseTimeUs == C.TIME_UNSET || (rest == 0 && inSync)) {
                baseTimeUs = timeUs;
                samplesSinceBase = 0;
                // Zero lets the next frame adopt its rate without advancing the clock.
                baseSampleRate = 0;
            }
            emitFrames(framing);
            // Checked after emitFrames, so only bytes that no frame consumed count against the
            // 262,144-byte cap.
            if (pendingLength > MAX_PENDING) {
                // Cola sin resolver: no hay framing para estos bytes, drena.
                pendingLength = 0;
                inSync = false;
            }
        }

        /** Reemite la cola pendiente como frames completos al track real. */
        private void emitFrames(Framing framing) {
            int header = framing.headerBytes();
            int position = 0;
            // parse reads headerBytes from position, so the loop stops while fewer bytes than that
            // remain: 4 for MPEG, 16 for DTS, 128 for AC-3.
            while (position + header <= pendingLength) {
                int length = framing.parse(pending, position);
                // No frame here, so skip one byte and count sync as lost.
                if (length <= 0) {
                    position++;
                    inSync = false;
                    continue;
                }
                // Captured before the look-ahead parse below, which overwrites samples and
                // sampleRate.
                int samples = framing.samples;
                int sampleRate = framing.sampleRate;
                int next = position + length;
                if (!inSync) {
                    // Sin sincronía: el frame siguiente también debe ser válido.
                    if (next + header > pendingLength) break;
                    if (framing.parse(pending, next) <= 0) {
                        position++;
                        continue;
                    }
                }
                // The frame is incomplete; its bytes stay queued for the next call.
                if (next > pendingLength) break;
                if (baseSampleRate != sampleRate) {
                    if (baseSampleRate != 0) {
                        // Closes the interval at the old rate. For example, 3456 samples at 44100
                        // Hz add 78,367 µs.
                        baseTimeUs +=
                                samplesSinceBase * US / baseSampleRate;
                        samplesSinceBase = 0;
                    }
                    baseSampleRate = sampleRate;
                }
                // The view ends at next and starts at position, so it covers exactly this frame's
                // length bytes.
                ParsableByteArray frame = new ParsableByteArray(pending, next);
                frame.setPosition(position);
                track.sampleData(frame, length, 0);
                // Tiempo del frame a partir del reloj base y las muestras ya emitidas.
                long time = baseTimeUs + samplesSinceBase * US / sampleRate;
                track.sampleMetadata(time, C.BUFFER_FLAG_KEY_FRAME, length, 0, null);
                samplesSinceBase += samples;
                inSync = true;
                position = next;
            }
            // Consumed bytes are dropped by moving the remainder to the start of the array.
            if (position > 0) {
                System.arraycopy(pending, position, pending, 0,
                        pendingLength - position);
                pendingLength -= position;
            }
        }

        private void ensureCapacity(int length) {
            if (pendingLength + length > pending.length) {
                pending = Arrays.copyOf(pending,
                        Math.max(pending.length * 2, pendingLength + length));
            }
        }

        @Override
        public void durationUs(long durationUs) {
            track.durationUs(durationUs);
        }

        /** Tras un seek del AVI descarta la cola vieja y reancla el reloj. */
        public void reset() {
            // The framing and baseSampleRate are kept; the unset clock makes the next
            // sampleMetadata clear the rate.
            pendingLength = 0;
            baseTimeUs = C.TIME_UNSET;
            samplesSinceBase = 0;
            inSync = false;
        }

        /** Relanza la excepción sin declararla en la firma. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /** Localiza frames completos en la cola del AVI. */
    public abstract static class Framing {
        /**
         * Set by the last parse that returned a length, and valid only until the next parse.
         */
        int samples;
        int sampleRate;

        public abstract int headerBytes();

        /**
         * @return la longitud del frame completo en la posición, o 0 si
         * hay que descartar un byte y seguir buscando.
         */
        public abstract int parse(byte[] data, int position);

        public static Framing of(Format format) {
            // A null MIME type takes the default branch, so such tracks pass through unframed.
            switch (format.sampleMimeType != null ? format.sampleMimeType : "") {
                case "audio/vnd.dts":
                    return new DtsFraming(format.sampleRate);
                case "audio/ac3":
                case "audio/eac3":
                    return new Ac3Framing();
                case "audio/mpeg-L1":
                case "audio/mpeg-L2":
                case "audio/mpeg":
                    return new MpegFraming();
                default:
                    return null;
            }
        }
    }

    public static final class MpegFraming extends Framing {
        private final MpegAudioUtil.Header header = new MpegAudioUtil.Header();

        @Override
        public int headerBytes() {
            return 4;
        }

        @Override
        public int parse(byte[] data, int position) {
            // The first four bytes, read big-endian as one int.
            int raw = ((data[position] & 0xFF) << 24)
                    | ((data[position + 1] & 0xFF) << 16)
                    | ((data[position + 2] & 0xFF) << 8)
                    | (data[position + 3] & 0xFF);
            if (!header.setForHeaderData(raw)) return 0;
            samples = header.samplesPerFrame;
            sampleRate = header.sampleRate;
            return header.frameSize;
        }
    }

    public static final class Ac3Framing extends Framing {
        private final ParsableBitArray bits = new ParsableBitArray();

        @Override
        public int headerBytes() {
            return 128;
        }

        @Override
        public int parse(byte[] data, int position) {
            // Without the AC-3 sync word 0x0B 0x77, nothing else is parsed.
            if (data[position] != 0x0B || data[position + 1] != 0x77) return 0;
            // The reader covers 128 bytes from position, and its position is counted in bits,
            // hence position * 8.
            bits.reset(data, position + headerBytes());
            bits.setPosition(position * 8);
            Ac3Util.SyncFrameInfo header;
            try {
                header = Ac3Util.parseAc3SyncframeInfo(bits);
            } catch (RuntimeException e) {
                // A header that cannot be parsed is treated as no frame, so the search moves on
                // one byte.
                return 0;
            }
            // Non-positive values are rejected, so position always advances and the time division
            // never uses a zero rate.
            if (header.frameSize <= 0 || header.sampleRate <= 0 || header.sampleCount <= 0) return 0;
            samples = header.sampleCount;
            sampleRate = header.sampleRate;
            return header.frameSize;
        }
    }

    public static final class DtsFraming extends Framing {
        private final int formatSampleRate;
        private final byte[] header = new byte[16];

        public DtsFraming(int formatSampleRate) {
            // 0 o menos si el contenedor no declara la tasa.
            this.formatSampleRate = formatSampleRate > 0 ? formatSampleRate : 48000;
        }

        @Override
        public int headerBytes() {
            return header.length;
        }

        @Override
        public int parse(byte[] data, int position) {
            int raw = ((data[position] & 0xFF) << 24)
                    | ((data[position + 1] & 0xFF) << 16)
                    | ((data[position + 2] & 0xFF) << 8)
                    | (data[position + 3] & 0xFF);
            if (DtsUtil.getFrameType(raw) != DtsUtil.FRAME_TYPE_CORE) return 0;
            // Copies the 16 header bytes that frameSize and sampleCount read.
            System.arraycopy(data, position, header, 0, header.length);
            int length = DtsUtil.getDtsFrameSize(header);
            int samples = DtsUtil.parseDtsAudioSampleCount(header);
            if (length <= 0 || samples <= 0) return 0;
            this.samples = samples;
            // La tasa es la del formato, no la del header del frame.
            this.sampleRate = formatSampleRate;
            return length;
        }
    }
}
