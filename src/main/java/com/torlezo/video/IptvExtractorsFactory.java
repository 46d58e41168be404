/*
 * Builds ExoPlayer's default extractor list and then swaps two entries in place. The Matroska
 * extractor is replaced by a freshly built MkvSeekExtractor, and the AVI extractor is wrapped in
 * AviAudioExtractor. Settings are forwarded to the defaults and, where the replacement needs them,
 * also mirrored in fields. All setters and builders share the instance lock, so each build sees a
 * consistent set of values.
 */
package com.torlezo.video;

import android.net.Uri;

import java.util.List;
import java.util.Map;

import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.avi.AviExtractor;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.TsExtractor;

/**
 * Fábrica de extractores que reemplaza el de Matroska por
 * {@link MkvSeekExtractor} y envuelve el de AVI con {@link AviAudioExtractor}.
 */
public final class IptvExtractorsFactory implements ExtractorsFactory {
    private final DefaultExtractorsFactory defaults;
    /**
     * These copies exist because MkvSeekExtractor is constructed here rather than by the defaults,
     * so it cannot read the defaults' settings.
     */
    private SubtitleParser.Factory subtitleParserFactory = new DefaultSubtitleParserFactory();
    private boolean textTrackTranscodingEnabled = true;

    public IptvExtractorsFactory() {
        defaults = new DefaultExtractorsFactory();
        defaults.setTsExtractorMode(TsExtractor.MODE_SINGLE_PMT);
        // 1,880,000 bytes is 10,000 transport-stream packets of 188 bytes each.
        defaults.setTsExtractorTimestampSearchBytes(1880000);
    }

    public synchronized ExtractorsFactory setSubtitleParserFactory(
            SubtitleParser.Factory factory) {
        defaults.setSubtitleParserFactory(factory);
        subtitleParserFactory = factory;
        return this;
    }

    @Deprecated
    public synchronized ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean enabled) {
        defaults.experimentalSetTextTrackTranscodingEnabled(enabled);
        textTrackTranscodingEnabled = enabled;
        return this;
    }

    /**
     * This is forwarded only to the defaults; the MkvSeekExtractor constructor below does not
     * receive it.
     */
    public synchronized ExtractorsFactory
            experimentalSetCodecsToParseWithinGopSampleDependencies(int codecs) {
        defaults.experimentalSetCodecsToParseWithinGopSampleDependencies(codecs);
        return this;
    }

    @Override
    public synchronized Extractor[] createExtractors() {
        return withMkvSeek(defaults.createExtractors());
    }

    @Override
    public synchronized Extractor[] createExtractors(Uri uri,
            Map<String, List<String>> responseHeaders) {
        return withMkvSeek(defaults.createExtractors(uri, responseHeaders));
    }

    /**
     * Entries keep their array positions, so the sniffing order of the defaults is preserved. The
     * default Matroska instance is discarded, while the AVI instance becomes the delegate of its
     * wrapper.
     */
    private Extractor[] withMkvSeek(Extractor[] extractors) {
        for (int i = 0; i < extractors.length; i++) {
            Extractor extractor = extractors[i];
            if (extractor instanceof MatroskaExtractor) {
                // Transcoding enabled passes no flags; disabled passes
                // FLAG_EMIT_RAW_SUBTITLE_DATA.
                extractors[i] = new MkvSeekExtractor(subtitleParserFactory,
                        textTrackTranscodingEnabled ? 0 : MatroskaExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA);
            } else if (extractor instanceof AviExtractor) {
                extractors[i] = new AviAudioExtractor(extractor);
            }
        }
        return extractors;
    }
}
