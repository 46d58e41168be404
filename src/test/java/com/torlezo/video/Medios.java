/*
 * Builds small media files for the tests and runs an extractor over them. el writes EBML elements,
 * and num, flt and txt wrap values in them. mkv assembles a header and one segment of info,
 * tracks, three clusters, optional Cues and an optional trailing seek head, while riff and avi do
 * the same for an AVI. lee sets up the extractor's output, and recorre feeds it the file,
 * reopening at each requested position until it stops asking.
 */
package com.torlezo.video;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.DiscardingTrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Small media made for the tests: MKV files built from EBML elements, read as Media3 reads them. */
final class Medios {
    private Medios() {}

    /** An EBML element: its ID, an eight-byte size, its children. */
    static byte[] el(int id, byte[]... hijos) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Skips the ID's zero high bytes: 0xAE has 24 leading zero bits, so i starts at 3 and one
        // byte is written, while a four-byte ID writes all four.
        for (int i = Integer.numberOfLeadingZeros(id) / 8; i < 4; i++) out.write(id >>> (8 * (3 - i)));
        long largo = 0;
        for (byte[] hijo : hijos) largo += hijo.length;
        // Marker byte 1 followed by seven big-endian bytes, so each header is exactly the ID's
        // length plus 8 and offsets can be computed ahead of time.
        out.write(1);
        for (int i = 6; i >= 0; i--) out.write((int) (largo >>> (8 * i)));
        for (byte[] hijo : hijos) out.writeBytes(hijo);
        return out.toByteArray();
    }

    static byte[] num(int id, long valor) {
        return el(id, ByteBuffer.allocate(8).putLong(valor).array());
    }

    static byte[] flt(int id, double valor) {
        return el(id, ByteBuffer.allocate(8).putDouble(valor).array());
    }

    static byte[] txt(int id, String valor) {
        return el(id, valor.getBytes());
    }


    static final byte[] CABECERA = el(0x1A45DFA3, txt(0x4282, "matroska"), num(0x4287, 4), num(0x4285, 2));
    static final byte[] INFO = el(0x1549A966, num(0x2AD7B1, 1_000_000), flt(0x4489, 3000));
    static final byte[] PISTAS = el(0x1654AE6B,
            el(0xAE, num(0xD7, 1), num(0x73C5, 1), num(0x83, 2), txt(0x86, "A_PCM/INT/LIT"),
                    el(0xE1, flt(0xB5, 8000), num(0x9F, 1), num(0x6264, 16))),
            el(0xAE, num(0xD7, 2), num(0x73C5, 2), num(0x83, 0x11), txt(0x86, "S_TEXT/UTF8")));

    /** A cluster at ms milliseconds with 0.1 s of silence. */
    static byte[] cluster(long ms) {
        // Every cluster has the same length, because num always writes eight bytes, so cluster i
        // starts i × cluster(0).length after the first one.
        byte[] bloque = new byte[4 + 1600];
        bloque[0] = (byte) 0x81;
        bloque[3] = (byte) 0x80;
        return el(0x1F43B675, num(0xE7, ms), el(0xA3, bloque));
    }

    static byte[] cues(long[] tiempos, long[] posiciones) {
        byte[][] puntos = new byte[tiempos.length][];
        for (int i = 0; i < tiempos.length; i++) {
            puntos[i] = el(0xBB, num(0xB3, tiempos[i]), el(0xB7, num(0xF7, 1), num(0xF1, posiciones[i])));
        }
        return el(0x1C53BB6B, puntos);
    }

    /** Clusters at 0, 1 and 2 s; the Cues, if any, after them, then what follows. */
    static File mkv(File carpeta, boolean conCues, boolean seekHeadAlFinal) throws IOException {
        ByteArrayOutputStream segmento = new ByteArrayOutputStream();
        segmento.writeBytes(INFO);
        segmento.writeBytes(PISTAS);
        long[] posiciones = new long[3];
        for (int i = 0; i < 3; i++) {
            // Positions are measured from the start of the segment's content, not from the file,
            // and the Cues store them that way.
            posiciones[i] = segmento.size();
            segmento.writeBytes(cluster(i * 1000L));
        }
        long posicionCues = segmento.size();
        // posicionCues is taken before the Cues are written, so it marks where they begin.
        if (conCues) segmento.writeBytes(cues(new long[] {0, 1000, 2000}, posiciones));
        if (seekHeadAlFinal) {
            // The filler puts over 1.1 MB between the Cues and the seek head that points back to
            // them under the ID that cues() gives the Cues.
            segmento.writeBytes(el(0xEC, new byte[1_100_000]));
            segmento.writeBytes(el(0x114D9B74, el(0x4DBB,
                    el(0x53AB, new byte[] {0x1C, 0x53, (byte) 0xBB, 0x6B}), num(0x53AC, posicionCues))));
        }
        File archivo = File.createTempFile("prueba", ".mkv", carpeta);
        ByteArrayOutputStream todo = new ByteArrayOutputStream();
        todo.writeBytes(CABECERA);
        // The segment's ID is four bytes and its size eight, so its content begins CABECERA.length
        // + 12 bytes into the file, the value of SEGMENTO.
        todo.writeBytes(el(0x18538067, segmento.toByteArray()));
        Files.write(archivo.toPath(), todo.toByteArray());
        return archivo;
    }

    /** Where the segment's content starts in the files mkv makes. */
    static final long SEGMENTO = CABECERA.length + 12;

    /** A RIFF chunk: its FourCC, its little-endian size, its body and a pad byte to an even size. */
    static byte[] riff(String tipo, byte[]... partes) {
        ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
        for (byte[] parte : partes) cuerpo.writeBytes(parte);
        // The size field holds the body length without the pad; the pad is the zero that allocate
        // leaves, so a 5-byte body gives a 14-byte chunk.
        ByteBuffer chunk = ByteBuffer.allocate(8 + cuerpo.size() + cuerpo.size() % 2).order(ByteOrder.LITTLE_ENDIAN);
        return chunk.put(tipo.getBytes()).putInt(cuerpo.size()).put(cuerpo.toByteArray()).array();
    }

    static byte[] le(int... valores) {
        ByteBuffer buffer = ByteBuffer.allocate(valores.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int valor : valores) buffer.putInt(valor);
        return buffer.array();
    }

    /** An AVI of one audio stream without an index, one second a chunk: the audio cut into chunks of the given sizes. */
    static File avi(File carpeta, int etiqueta, int tasa, byte[] audio, int... trozos) throws IOException {
        // Only the tag, the fixed 2 and the rate are written; the remaining bytes of the 18 stay
        // zero.
        byte[] formato = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) etiqueta).putShort((short) 2).putInt(tasa).array();
        byte[] hdrl = riff("LIST", "hdrl".getBytes(), riff("avih", le(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0)),
                riff("LIST", "strl".getBytes(), riff("strh", "auds".getBytes(), le(0, 0, 0, 0, 1, 1, 0, trozos.length, 0, 0, 0)),
                        riff("strf", formato)));
        byte[][] movi = new byte[trozos.length + 1][];
        movi[0] = "movi".getBytes();
        // desde moves past each piece once it is copied, so pieces of 300 and 700 take bytes [0,
        // 300) and then [300, 1000).
        for (int i = 0, desde = 0; i < trozos.length; desde += trozos[i++]) {
            movi[i + 1] = riff("00wb", Arrays.copyOfRange(audio, desde, desde + trozos[i]));
        }
        File archivo = File.createTempFile("prueba", ".avi", carpeta);
        Files.write(archivo.toPath(), riff("RIFF", "AVI ".getBytes(), hdrl, riff("LIST", movi)));
        return archivo;
    }

    /** Reads a whole file with the extractor, reopening it where it asks to seek; gives its seek map. */
    static SeekMap lee(Extractor extractor, File archivo, TrackOutput pistas) throws IOException {
        // A one-element array lets the anonymous output keep the seek map; lee returns null if the
        // extractor never sends one.
        SeekMap[] mapa = new SeekMap[1];
        extractor.init(new ExtractorOutput() {
            // Every track ID gets the same output, so the samples of all tracks land in one place.
            @Override public TrackOutput track(int id, int type) { return pistas; }
            @Override public void endTracks() {}
            @Override public void seekMap(SeekMap seekMap) { mapa[0] = seekMap; }
        });
        recorre(extractor, archivo, 0);
        return mapa[0];
    }

    static void recorre(Extractor extractor, File archivo, long posicion) throws IOException {
        PositionHolder salto = new PositionHolder();
        int resultado;
        do {
            FileDataSource fuente = new FileDataSource();
            // largo is what remains from posicion to the end, so posicion + largo is the absolute
            // size of the file.
            long largo = fuente.open(new DataSpec.Builder().setUri(Uri.fromFile(archivo)).setPosition(posicion).build());
            DefaultExtractorInput entrada = new DefaultExtractorInput(fuente, posicion, posicion + largo);
            // A new source and input are made each round, since each input is tied to the position
            // it was opened at; reading stops at the first result other than CONTINUE.
            while ((resultado = extractor.read(entrada, salto)) == Extractor.RESULT_CONTINUE) {}
            fuente.close();
            posicion = salto.position;
        } while (resultado == Extractor.RESULT_SEEK);
    }

    static SeekMap lee(Extractor extractor, File archivo) throws IOException {
        return lee(extractor, archivo, new DiscardingTrackOutput());
    }
}
