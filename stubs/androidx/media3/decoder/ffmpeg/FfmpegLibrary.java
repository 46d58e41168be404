package androidx.media3.decoder.ffmpeg;

/**
 * Stand-in for Media3's FFmpeg extension, which is not published and needs a native library: it
 * decodes nothing, and answers which MIME types map to an FFmpeg decoder. The system property
 * ffmpeg.decoders, a comma-separated list, names the decoders the native build holds; without it,
 * every mapped decoder counts.
 */
public final class FfmpegLibrary {
    private FfmpegLibrary() {}

    public static boolean supportsFormat(String mimeType) {
        String codec = getCodecName(mimeType);
        String built = System.getProperty("ffmpeg.decoders");
        return codec != null && (built == null || java.util.Arrays.asList(built.split(",")).contains(codec));
    }

    private static String getCodecName(String mimeType) {
        switch (mimeType) {
            case "video/mp4v-es": return "mpeg4";
            case "video/avc": return "h264";
            case "video/hevc": return "hevc";
            case "audio/mpeg": return "mp3";
            case "audio/ac3": return "ac3";
            case "audio/eac3": return "eac3";
            case "audio/vnd.dts": return "dca";
            default: return null;
        }
    }
}
