package unnamed;

public final class DecoderInitException extends Exception {

    public final String decoderName;
    public final boolean decoderSecure;

    public final CodecInfo sourceFormat;
    public final String diagnosticCode;


    /**
     * decoderName comes from the format's sampleMimeType and sourceFormat is null. Error code -2
     * yields the suffix "neg_2" and 5 yields "5".
     */
    public DecoderInitException(TrackFormat format, DecoderQueryException cause, boolean decoderSecure,
                                int errorCode) {
        this(
                "Decoder init failed: [" + errorCode + "], " + format,
                cause,
                format.sampleMimeType,
                decoderSecure,
                /* sourceFormat= */ null,
                "androidx.media3.exoplayer.mediacodec.MediaCodecRenderer_"
                        + (errorCode < 0 ? "neg_" : "") + Math.abs(errorCode));
    }

    public DecoderInitException(
            String message,
            Throwable cause,
            String decoderName,
            boolean decoderSecure,
            CodecInfo sourceFormat,
            String diagnosticCode) {
        super(message, cause);
        this.decoderName = decoderName;
        this.decoderSecure = decoderSecure;
        this.sourceFormat = sourceFormat;
        this.diagnosticCode = diagnosticCode;
    }

}
