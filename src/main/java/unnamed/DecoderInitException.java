/*
 * Checked exception for a failed decoder setup, carrying the MIME type, whether a secure decoder
 * was wanted, optional codec details and a diagnostic code string; the format-based constructor
 * builds the message and code itself and delegates to the full constructor.
 */
package unnamed;

public final class DecoderInitException extends Exception {

    public final String mimeType;
    public final boolean decoderSecure;

    public final CodecInfo codecInfo;
    public final String diagnosticCode;


    /**
     * mimeType comes from the format's sampleMimeType and codecInfo is null. Error code -2
     * yields the suffix "neg_2" and 5 yields "5".
     */
    public DecoderInitException(TrackFormat format, DecoderQueryException cause, boolean decoderSecure,
                                int errorCode) {
        // The message embeds the error code and the format's string form, e.g. "Decoder init
        // failed: [-2], " followed by the format.
        this(
                "Decoder init failed: [" + errorCode + "], " + format,
                cause,
                format.sampleMimeType,
                decoderSecure,
                /* codecInfo= */ null,
                "androidx.media3.exoplayer.mediacodec.MediaCodecRenderer_"
                        + (errorCode < 0 ? "neg_" : "") + Math.abs(errorCode));
    }

    public DecoderInitException(
            String message,
            Throwable cause,
            String mimeType,
            boolean decoderSecure,
            CodecInfo codecInfo,
            String diagnosticCode) {
        super(message, cause);
        this.mimeType = mimeType;
        this.decoderSecure = decoderSecure;
        this.codecInfo = codecInfo;
        this.diagnosticCode = diagnosticCode;
    }

}
