package com.torlezo.video;

import android.net.Uri;

import java.util.List;
import java.util.Map;

import unnamed.AviContainerExtractor;
import unnamed.ContainerExtractor;
import unnamed.ExtractorFactory;
import unnamed.MkvExtractor;
import unnamed.StandardExtractorFactory;
import unnamed.SubtitleParserFactory;
import unnamed.SubtitleParserProvider;

/**
 * Fábrica de extractores que reemplaza el de Matroska por
 * {@link MkvSeekExtractor} y envuelve el de AVI con {@link AviAudioExtractor}.
 */
public final class IptvExtractorsFactory implements ExtractorFactory {
    private final StandardExtractorFactory defaults;
    /**
     * Kept here because withMkvSeek builds MkvSeekExtractor from this field, not from defaults.
     */
    private SubtitleParserFactory subtitleParserFactory = new SubtitleParserProvider(11);
    private boolean textTrackTranscodingEnabled = true;

    public IptvExtractorsFactory() {
        StandardExtractorFactory base = new StandardExtractorFactory();
        // Written under the same lock that the setters below take on defaults.
        synchronized (base) {
            base.tsMode = 1;
        }
        synchronized (base) {
            base.tsTimestampSearchBytes = 1880000;
        }
        defaults = base;
    }

    public synchronized ExtractorFactory setSubtitleParserFactory(
            SubtitleParserFactory factory) {
        // Both copies are updated, because defaults builds the other extractors while
        // MkvSeekExtractor reads the field here.
        synchronized (defaults) {
            defaults.subtitleParserFactory = factory;
        }
        subtitleParserFactory = factory;
        return this;
    }

    @Deprecated
    public synchronized ExtractorFactory experimentalSetTextTrackTranscodingEnabled(boolean enabled) {
        synchronized (defaults) {
            defaults.textTrackTranscodingEnabled = enabled;
        }
        // withMkvSeek reads this flag for MkvSeekExtractor.
        textTrackTranscodingEnabled = enabled;
        return this;
    }

    public synchronized ExtractorFactory
            experimentalSetCodecsToParseWithinGopSampleDependencies(int codecs) {
        // Only defaults receives this value; MkvSeekExtractor is built without it.
        synchronized (defaults) {
            defaults.codecsToParseWithinGopSampleDependencies = codecs;
        }
        return this;
    }

    @Override
    public synchronized ContainerExtractor[] createExtractors() {
        // Synchronized, so the replacement sees one consistent pair of subtitle factory and
        // transcoding flag.
        return withMkvSeek(defaults.createExtractors());
    }

    @Override
    public synchronized ContainerExtractor[] createExtractors(android.net.Uri uri,
            Map<String, List<String>> responseHeaders) {
        return withMkvSeek(defaults.createExtractors(uri, responseHeaders));
    }

    private ContainerExtractor[] withMkvSeek(ContainerExtractor[] extractors) {
        for (int i = 0; i < extractors.length; i++) {
            ContainerExtractor extractor = extractors[i];
            if (extractor instanceof MkvExtractor) {
                // Transcoding enabled passes 0 and disabled passes 2.
                extractors[i] = new MkvSeekExtractor(subtitleParserFactory,
                        textTrackTranscodingEnabled ? 0 : 2);
            } else if (extractor instanceof AviContainerExtractor) {
                // The AVI extractor is wrapped and keeps doing all parsing; the Matroska one is
                // replaced outright.
                extractors[i] = new AviAudioExtractor(extractor);
            }
        }
        // The array is changed in place and returned, so order and length match defaults.
        return extractors;
    }
}
