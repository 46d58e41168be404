/*
 * Finds and parses Matroska (EBML) Cues and SeekHead elements inside an in-memory byte window.
 * find and cuesPositionFromSeekHead scan the window backwards for a four-byte element ID and hand
 * a Reader positioned at each hit to parse or readSeekHead, returning the first hit that parses
 * completely; cuesLength only inspects a header at offset 0. parse walks CuePoint children through
 * readCuePoint into three parallel lists (time, track, cluster position), and pointsOfMainTrack
 * reduces them to one track's non-decreasing time and position pairs. Reader is the shared cursor:
 * id and size advance it, uint does not, so callers move pos past each payload themselves.
 */
package com.torlezo.video;

import java.util.Arrays;
import java.util.HashMap;

import androidx.media3.common.util.LongArray;

final class MkvCues {

    /**
     * Parallel arrays of equal length for one track: times[i] is a raw CueTime in segment timecode
     * ticks and positions[i] its cluster position in bytes from the segment content start.
     */
    public static final class Points {
        final long[] times;
        final long[] positions;
        // Inicio del registro <Cues> respecto al inicio de la ventana.
        final int offset;

        public Points(long[] times, long[] positions, int offset) {
            this.times = times;
            this.positions = positions;
            this.offset = offset;
        }
    }

    /**
     * IDs are kept with their EBML length-marker bits, matching what Reader.id returns, so
     * 0x1C53BB6B is compared as the four raw bytes 1C 53 BB 6B.
     */
    private static final int ID_SEEK_HEAD = 0x114D9B74;
    private static final int ID_SEEK = 0x4DBB;
    private static final int ID_SEEK_ID = 0x53AB;
    private static final int ID_SEEK_POSITION = 0x53AC;
    private static final int ID_CUES = 0x1C53BB6B;
    private static final int ID_CUE_POINT = 0xBB;
    private static final int ID_CUE_TIME = 0xB3;
    private static final int ID_CUE_TRACK_POSITIONS = 0xB7;
    private static final int ID_CUE_TRACK = 0xF7;
    private static final int ID_CUE_CLUSTER_POSITION = 0xF1;
    private static final int ID_VOID = 0xEC;
    private static final int ID_CRC32 = 0xBF;

    // Longitud total del registro <Cues> al inicio de los datos, o -1 si los datos no comienzan ahí.
    public static long cuesLength(byte[] data, int length) {
        // The reader starts at offset 0, so r.pos after size() is the header length: ID bytes 1C
        // 53 BB 6B followed by size byte 0x88 give pos 5 and size 8, so the whole element is 13
        // bytes. A zero or unknown size also yields -1.
        Reader r = new Reader(data, 0, length);
        if (r.id() != ID_CUES) {
            return -1;
        }
        long size = r.size();
        return size > 0 ? r.pos + size : -1;
    }

    // Bytes desde el inicio del segmento hasta el registro <Cues>, leídos del
    // <SeekHead> de los datos, o -1 si no hay.
    public static long cuesPositionFromSeekHead(byte[] data, int length) {
        // Scanning from the end tries the last candidate in the window first; ID bytes that do not
        // start a well-formed SeekHead with a Cues entry just move the scan one byte earlier.
        // Starting at length - 4 keeps the four-byte comparison inside the data.
        for (int i = length - 4; i >= 0; i--) {
            if ((data[i] & 0xFF) != 0x11 || (data[i + 1] & 0xFF) != 0x4D
                    || (data[i + 2] & 0xFF) != 0x9B || (data[i + 3] & 0xFF) != 0x74) {
                continue;
            }
            long position = readSeekHead(new Reader(data, i, length));
            if (position >= 0) {
                return position;
            }
        }
        return -1;
    }

    // Puntos de la pista principal del registro <Cues> hallado en los datos, o null.
    public static Points find(byte[] data, int length, long contentSpan) {
        // Same backward byte scan, so a Cues element nearer the end of the window wins over an
        // earlier one, and chance matches inside other data are rejected by parse.
        for (int i = length - 4; i >= 0; i--) {
            if ((data[i] & 0xFF) != 0x1C || (data[i + 1] & 0xFF) != 0x53
                    || (data[i + 2] & 0xFF) != 0xBB || (data[i + 3] & 0xFF) != 0x6B) {
                continue;
            }
            Points points = parse(new Reader(data, i, length), contentSpan);
            if (points != null) {
                return points;
            }
        }
        return null;
    }

    // El registro <Cues> debe acabar dentro de la ventana.
    private static Points parse(Reader r, long contentSpan) {
        // start is the buffer index of the Cues ID, which becomes Points.offset.
        int start = r.pos;
        if (r.id() != ID_CUES) {
            return null;
        }
        long size = r.size();
        // A zero, unknown (-1) or oversized length rejects the candidate; the comparison is made
        // in long before the int cast, so a huge size cannot wrap to a small one.
        if (size <= 0 || size > r.end - r.pos) {
            return null;
        }
        int end = r.pos + (int) size;
        LongArray times = new LongArray();
        LongArray tracks = new LongArray();
        LongArray clusters = new LongArray();
        // Each child is read as ID, size, payload; a CuePoint payload gets its own Reader bounded
        // at childEnd so it cannot read past itself, and r.pos then jumps to childEnd however much
        // readCuePoint consumed.
        while (r.pos < end) {
            long id = r.id();
            long childSize = r.size();
            if (id < 0 || childSize < 0 || childSize > end - r.pos) {
                return null;
            }
            int childEnd = r.pos + (int) childSize;
            if (id == ID_CUE_POINT) {
                if (!readCuePoint(new Reader(r.data, r.pos, childEnd), times, tracks, clusters)) {
                    return null;
                }
            } else if (id != ID_VOID && id != ID_CRC32) {
                // Cualquier otro hijo invalida el registro entero.
                return null;
            }
            r.pos = childEnd;
        }
        return pointsOfMainTrack(times, tracks, clusters, contentSpan, start);
    }

    // Puntos de la pista con más entradas.
    private static Points pointsOfMainTrack(LongArray times, LongArray tracks,
                                            LongArray clusters, long contentSpan,
                                            int start) {
        // The winning track is the first to reach the highest count, since a later track replaces
        // it only on a strictly greater count: for tracks 1, 2, 2, 1 the counts go 1, 1, 2, 2 and
        // track 2 is chosen.
        HashMap<Long, Integer> counts = new HashMap<>();
        long mainTrack = -1;
        int mainCount = 0;
        for (int i = 0; i < tracks.size(); i++) {
            int count = counts.merge(tracks.get(i), 1, Integer::sum);
            if (count > mainCount) {
                mainCount = count;
                mainTrack = tracks.get(i);
            }
        }
        // No CueTrackPositions with a cluster position means there is nothing to index.
        if (mainCount == 0) {
            return null;
        }
        // Arrays are sized to mainCount, exactly the number of entries for mainTrack, so kept
        // equals mainCount when the loop finishes.
        long[] selectedTimes = new long[mainCount];
        long[] selectedPositions = new long[mainCount];
        int kept = 0;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i) != mainTrack) {
                continue;
            }
            long time = times.get(i);
            long position = clusters.get(i);
            // A cluster position at or past contentSpan points outside the segment, so the whole
            // candidate is rejected, not just that point.
            if (position >= contentSpan) {
                return null;
            }
            // Los puntos deben crecer en tiempo y en posición.
            if (kept > 0 && (time < selectedTimes[kept - 1] || position < selectedPositions[kept - 1])) {
                return null;
            }
            selectedTimes[kept] = time;
            selectedPositions[kept] = position;
            kept++;
        }
        return new Points(selectedTimes, selectedPositions, start);
    }

    /**
     * Appends one (time, track, cluster) triple per CueTrackPositions that carries a cluster
     * position. Entries are staged in local arrays, starting at 32 and doubling, and copied to the
     * shared lists only once the whole CuePoint has parsed and has a CueTime, so a CuePoint
     * without time adds nothing while a framing error returns false and makes parse drop the whole
     * Cues.
     */
    private static boolean readCuePoint(Reader r, LongArray times, LongArray tracks,
                                        LongArray clusters) {
        long time = -1;
        long[] pointTracks = new long[32];
        long[] pointClusters = new long[32];
        int count = 0;
        while (r.pos < r.end) {
            long id = r.id();
            long size = r.size();
            if (id < 0 || size < 0 || size > r.end - r.pos) {
                return false;
            }
            int childEnd = r.pos + (int) size;
            if (id == ID_CUE_TIME) {
                // uint returns -1 for a zero-length or over-eight-byte field, which leaves time
                // negative and the point skipped.
                time = r.uint((int) size);
            } else if (id == ID_CUE_TRACK_POSITIONS) {
                Reader p = new Reader(r.data, r.pos, childEnd);
                // A missing CueTrack counts as track 0; a missing CueClusterPosition leaves
                // cluster at -1 and the entry is not kept. Unknown children here and in the
                // CuePoint are skipped by their size.
                long track = 0;
                long cluster = -1;
                while (p.pos < p.end) {
                    long pid = p.id();
                    long psize = p.size();
                    if (pid < 0 || psize < 0 || psize > p.end - p.pos) {
                        return false;
                    }
                    if (pid == ID_CUE_TRACK) {
                        track = p.uint((int) psize);
                    } else if (pid == ID_CUE_CLUSTER_POSITION) {
                        cluster = p.uint((int) psize);
                    }
                    p.pos += (int) psize;
                }
                if (cluster >= 0) {
                    if (count == pointTracks.length) {
                        pointTracks = Arrays.copyOf(pointTracks, count * 2);
                        pointClusters = Arrays.copyOf(pointClusters, count * 2);
                    }
                    pointTracks[count] = track;
                    pointClusters[count] = cluster;
                    count++;
                }
            }
            r.pos = childEnd;
        }
        if (time >= 0) {
            for (int i = 0; i < count; i++) {
                times.add(time);
                tracks.add(pointTracks[i]);
                clusters.add(pointClusters[i]);
            }
        }
        return true;
    }

    // Posición de la entrada <Cues> del <SeekHead>, o -1.
    private static long readSeekHead(Reader r) {
        // Same framing checks as parse: only Seek, Void and CRC-32 children are allowed, and the
        // first Seek whose SeekID equals the Cues ID and has a position wins. SeekID is read as an
        // unsigned integer, so the raw ID bytes 1C 53 BB 6B compare equal to ID_CUES.
        if (r.id() != ID_SEEK_HEAD) {
            return -1;
        }
        long size = r.size();
        if (size <= 0 || size > r.end - r.pos) {
            return -1;
        }
        int end = r.pos + (int) size;
        while (r.pos < end) {
            long id = r.id();
            long childSize = r.size();
            if (id < 0 || childSize < 0 || childSize > end - r.pos) {
                return -1;
            }
            int childEnd = r.pos + (int) childSize;
            if (id == ID_SEEK) {
                long target = -1;
                long position = -1;
                while (r.pos < childEnd) {
                    long id2 = r.id();
                    long size2 = r.size();
                    if (id2 < 0 || size2 < 0 || size2 > childEnd - r.pos) {
                        return -1;
                    }
                    if (id2 == ID_SEEK_ID) {
                        target = r.uint((int) size2);
                    } else if (id2 == ID_SEEK_POSITION) {
                        position = r.uint((int) size2);
                    }
                    r.pos += (int) size2;
                }
                if (target == ID_CUES && position >= 0) {
                    return position;
                }
            } else if (id != ID_VOID && id != ID_CRC32) {
                return -1;
            }
            r.pos = childEnd;
        }
        return -1;
    }

    // Lector de elementos EBML sobre un trozo de bytes.
    public static final class Reader {
        /**
         * data is shared with the caller; end is an exclusive limit no read goes past, and pos is
         * the cursor that id and size advance.
         */
        final byte[] data;
        final int end;
        int pos;

        public Reader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        // Bytes del número de esta posición, o 0 si no hay ninguno.
        private int varintLength() {
            // The length is one plus the number of leading zero bits in the first byte: 0x1A (0001
            // 1010) gives 4, 0x82 gives 1. A zero byte has no marker in its eight bits and yields
            // 0, which callers treat as invalid.
            if (pos >= end) {
                return 0;
            }
            int first = data[pos] & 0xFF;
            for (int i = 0; i < 8; i++) {
                if ((first & (0x80 >> i)) != 0) {
                    return i + 1;
                }
            }
            return 0;
        }

        /**
         * IDs keep their marker bits and are limited to four bytes; on any failure pos stays
         * unchanged and -1 is returned.
         */
        public long id() {
            int length = varintLength();
            if (length == 0 || length > 4 || pos + length > end) {
                return -1;
            }
            long value = 0;
            for (int i = 0; i < length; i++) {
                value = (value << 8) | (data[pos + i] & 0xFF);
            }
            pos += length;
            return value;
        }

        /**
         * Unlike id, the marker bit is masked off: 0x82 reads as 2 and 0x40 0x10 as 16. A value
         * whose data bits are all ones, such as 0xFF or 0x7F 0xFF, is the EBML unknown-size marker
         * and also returns -1, which every caller rejects.
         */
        public long size() {
            int length = varintLength();
            if (length == 0 || pos + length > end) {
                return -1;
            }
            long value = data[pos] & (0xFF >> length);
            boolean unknown = value == (0xFF >> length);
            for (int i = 1; i < length; i++) {
                int b = data[pos + i] & 0xFF;
                value = (value << 8) | b;
                unknown &= b == 0xFF;
            }
            pos += length;
            return unknown ? -1 : value;
        }

        /**
         * Big-endian unsigned read that leaves pos unchanged; a length outside 1 to 8 or past end
         * yields -1, and eight bytes with the top bit set also come back negative, which callers
         * testing for >= 0 skip.
         */
        public long uint(int length) {
            if (length < 1 || length > 8 || pos + length > end) {
                return -1;
            }
            long value = 0;
            for (int i = 0; i < length; i++) {
                value = (value << 8) | (data[pos + i] & 0xFF);
            }
            return value;
        }
    }

    private MkvCues() {}
}
