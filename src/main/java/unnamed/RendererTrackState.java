/*
 * Holds one renderer slot with a primary and an optional secondary renderer, a pending-reset flag
 * for each, and a transition state code. Renderer state 0 counts as inactive, state 1 renderers
 * are started by startRenderers, and state 2 renderers are stopped before being disabled. The
 * playing period's sampleStreams entry at rendererIndex ties renderers to periods: lookup and
 * compatibility checks compare each renderer's stream with it, updateRendererStream swaps or ends
 * streams when selections change, and the disable and reset methods tear renderers down and clear
 * their pending flags.
 */
package unnamed;

public final class RendererTrackState {
    public int rendererIndex;
    public Object primaryRenderer;
    public Object secondaryRenderer;
    public boolean primaryPendingReset;
    public boolean secondaryPendingReset;
    public int transitionState;

    public static boolean isActive(TrackRenderer renderer) {
        return renderer.getState() != 0;
    }

    /**
     * Marks the current stream final; for a FinalStreamRenderer it also checks the flag took
     * effect and stores the given time as its stream end position.
     */
    public static void finalizeStream(TrackRenderer renderer, long elapsedRealtimeMs) {
        renderer.setCurrentStreamFinal();
        if (renderer instanceof FinalStreamRenderer) {
            FinalStreamRenderer finalRenderer = (FinalStreamRenderer) renderer;
            Checks.checkCondition(finalRenderer.isCurrentStreamFinal());
            finalRenderer.streamEndPositionUs = elapsedRealtimeMs;
        }
    }

    /**
     * The renderer must be one of this slot's two, and an inactive one is left alone; if it
     * supplied the playback clock, the clock switches to the standalone clock before teardown.
     */
    public void disableRenderer(TrackRenderer renderer, PlaybackClock outer) {
        Checks.checkCondition(
                primaryRenderer == renderer || secondaryRenderer == renderer);
        if (!isActive(renderer)) return;

        if (renderer == outer.clockSourceRenderer) {
            outer.rendererClock = null;
            outer.clockSourceRenderer = null;
            outer.usingStandaloneClock = true;
        }
        // A started renderer (state 2) is stopped before being disabled.
        if (renderer.getState() == 2) {
            renderer.stop();
        }
        renderer.disable();
    }

    /**
     * Yields 0 to 2; primaryRenderer is dereferenced unchecked while secondaryRenderer may be
     * null.
     */
    public int countActiveRenderers() {
        int count = isActive((TrackRenderer) primaryRenderer) ? 1 : 0;
        TrackRenderer sec = (TrackRenderer) secondaryRenderer;
        if (sec != null && isActive(sec)) {
            count++;
        }
        return count;
    }

    /**
     * Returns whichever renderer reads the playing period's stream for this slot, primary checked
     * first, or null when there is no period, no stream or no match.
     */
    public TrackRenderer findRendererForStream(PeriodHolder playingPeriod) {
        TrackRenderer sec = (TrackRenderer) secondaryRenderer;
        TrackRenderer prim = (TrackRenderer) primaryRenderer;
        int idx = rendererIndex;
        if (playingPeriod != null) {
            TrackSampleStream[] streams = playingPeriod.sampleStreams;
            if (streams[idx] != null) {
                if (prim.getStream() == streams[idx]) return prim;
                if (sec != null && sec.getStream() == streams[idx]) return sec;
            }
        }
        return null;
    }

    /**
     * True when there is no renderer or it has no stream, or when it reads the playing stream and
     * has read it to the end or may move early into the next period; otherwise true only if it
     * already reads the next period's stream.
     */
    public boolean isStreamCompatible(PeriodHolder playingPeriod, TrackRenderer renderer) {
        int idx = rendererIndex;
        if (renderer == null) return true;
        TrackSampleStream playingStream = playingPeriod.sampleStreams[idx];
        if (renderer.getStream() == null) return true;

        if (renderer.getStream() == playingStream) {
            if (playingStream == null || renderer.hasReadStreamToEnd()) return true;
            PeriodHolder nextPlayingPeriod = playingPeriod.next;
            // An early move needs the period to allow it and a prepared next period, then either a
            // renderer of one of the two listed kinds or a reading position already at the next
            // period's start.
            if (playingPeriod.info.allowsEarlyTransition
                    && nextPlayingPeriod != null
                    && nextPlayingPeriod.prepared
                    && (renderer instanceof FinalStreamRenderer || renderer instanceof ReadAheadRenderer
                    || renderer.getReadingPositionUs() >= nextPlayingPeriod.getStartPositionRendererTime())) {
                return true;
            }
        }
        // Otherwise the renderer must already be reading the next period's stream.
        PeriodHolder nextPeriod = playingPeriod.next;
        return nextPeriod != null && nextPeriod.sampleStreams[idx] == renderer.getStream();
    }

    /**
     * Transition codes 2, 3 and 4 count as transitioning.
     */
    public boolean isTransitioning() {
        return this.transitionState == 2 || this.transitionState == 4 || this.transitionState == 3;
    }

    public boolean isPlaybackActive() {
        int state = transitionState;
        TrackRenderer sec;
        // In codes 0, 2 and 4 the primary decides; any other code, e.g. 1 or 3, asks the
        // secondary, which must then be non-null.
        if (state != 0 && state != 2 && state != 4) {
            sec = (TrackRenderer) secondaryRenderer;
            return sec.getState() != 0;
        }
        return isActive((TrackRenderer) primaryRenderer);
    }

    /**
     * Resets only the chosen renderer and only if its pending flag is set, then clears the flag so
     * a second call does nothing.
     */
    public void resetRenderer(boolean resetPrimary) {
        if (resetPrimary) {
            if (primaryPendingReset) {
                ((TrackRenderer) primaryRenderer).reset();
                primaryPendingReset = false;
            }
        } else if (secondaryPendingReset) {
            TrackRenderer sec = (TrackRenderer) secondaryRenderer;
            sec.reset();
            secondaryPendingReset = false;
        }
    }

    /**
     * Returns 1 when nothing more is needed, 3 after replacing the stream, and 0 while a final
     * stream has not yet ended. Absent or disabled renderers, the primary in transition 2 or 4,
     * and the secondary in 3 return 1 at once.
     */
    public int updateRendererStream(
            TrackRenderer renderer, PeriodHolder playingPeriod, TrackSelectionResult trackSelections, PlaybackClock outer) {
        TrackRenderer prim = (TrackRenderer) primaryRenderer;
        int idx = rendererIndex;

        if (renderer == null || renderer.getState() == 0) return 1;
        if (renderer == prim && (transitionState == 2 || transitionState == 4)) return 1;
        if (renderer == secondaryRenderer && transitionState == 3) return 1;

        TrackSampleStream stream = renderer.getStream();
        TrackSampleStream currentStream = playingPeriod.sampleStreams[idx];
        boolean streamChanged = stream != currentStream;
        boolean isEnabled = trackSelections.isRendererEnabled(idx);

        // An enabled slot whose renderer already reads the playing stream needs no change.
        if (isEnabled && !streamChanged) return 1;
        if (!renderer.isCurrentStreamFinal()) {
            // Copies each format of the slot's selection, none when there is no selection, so a
            // selection of length 3 yields a 3-element array, then hands the playing stream to the
            // renderer at the period's start and offset.
            FormatSelection selection = ((BaseFormatSelection[]) trackSelections.selections)[idx];
            int len = selection != null ? selection.length() : 0;
            TrackFormat[] formats = new TrackFormat[len];
            int j = 0;
            while (j < len) {
                formats[j] = selection.getFormat(j);
                j++;
            }
            renderer.replaceStream(formats, currentStream,
                    playingPeriod.getStartPositionRendererTime(), playingPeriod.rendererOffset, playingPeriod.info.id);
            return 3;
        }
        // An ended final stream is disabled, followed by a reset when the slot is deselected or
        // mid-transition.
        if (!renderer.isEnded()) return 0;
        disableRenderer(renderer, outer);
        if (!isEnabled || isTransitioning()) {
            resetRenderer(renderer == prim);
            return 1;
        }
        return 1;
    }

    /**
     * Resets the primary when inactive and the secondary when present and disabled, each only if
     * its pending flag is set.
     */
    public void maybeResetRenderers() {
        TrackRenderer sec;
        if (!isActive((TrackRenderer) primaryRenderer)) resetRenderer(true);
        sec = (TrackRenderer) secondaryRenderer;
        if (sec != null && sec.getState() == 0) resetRenderer(false);

    }

    /**
     * Starts at most one renderer: an enabled primary unless the state is 4, else an enabled
     * secondary unless the state is 3.
     */
    public void startRenderers() {
        TrackRenderer sec = (TrackRenderer) secondaryRenderer;
        TrackRenderer prim = (TrackRenderer) primaryRenderer;

        if (prim.getState() == 1 && transitionState != 4) {
            prim.start();
        } else if (sec != null && sec.getState() == 1 && transitionState != 3) {
            sec.start();
        }
    }
}
