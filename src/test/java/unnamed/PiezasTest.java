/*
 * Unit tests for separate components: screen events, renderer state across stream changes, audio
 * format support with and without a spatializer, decoder init error codes, an executor-based
 * dispatcher, font callbacks, SVG length resolution and dispatch of remote calls. Each test builds
 * its objects by hand, and @Config installs the Spatializer shadow below for the whole class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.Spatializer;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.bridge.WritableMap;
import com.horcrux.svg.SVGLength;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PiezasTest.EspacializadorDelAparato.class)
public class PiezasTest {

    /** The device's spatializer: available and on, it spatializes up to six channels. */
    @Implements(Spatializer.class)
    public static class EspacializadorDelAparato {
        @Implementation protected boolean isAvailable() { return true; }
        @Implementation protected boolean isEnabled() { return true; }

        @Implementation
        protected boolean canBeSpatialized(AudioAttributes attributes, AudioFormat format) {
            // Six channels or fewer can be spatialized; eight cannot.
            return format.getChannelCount() <= 6;
        }
    }

    @Test
    public void screensEventPorTipo() {
        // The arguments are target 7, surface 3 and an event type, and the type alone picks the
        // name and payload: 0 gives topBlur, 17 gives topDismissed with a dismissCount of 1, and
        // 28 gives topWillAppear.
        ScreensEvent blur = new ScreensEvent(7, 3, 0);
        assertEquals("topBlur", blur.getEventName());
        assertEquals(7, blur.getEventData().getInt("target"));
        assertEquals(3, blur.getSurfaceId());
        assertFalse(blur.canCoalesce());
        WritableMap cerrado = new ScreensEvent(7, 3, 17).getEventData();
        assertEquals(1, cerrado.getInt("dismissCount"));
        assertEquals("topDismissed", new ScreensEvent(7, 3, 17).getEventName());
        // Type 13's payload has no target key; type 7 is synchronous and 6 is not, type 1 may
        // coalesce, and type 10's coalescing key is 0.
        assertFalse(new ScreensEvent(7, 3, 13).getEventData().hasKey("target"));
        assertTrue(new ScreensEvent(7, 3, 7).experimental_isSynchronous());
        assertFalse(new ScreensEvent(7, 3, 6).experimental_isSynchronous());
        assertTrue(new ScreensEvent(7, 3, 1).canCoalesce());
        assertEquals(0, new ScreensEvent(7, 3, 10).getCoalescingKey());
        assertEquals("topWillAppear", new ScreensEvent(7, 3, 28).getEventName());
    }

    @Test
    public void rendererTrackStateLlevaSusRenderers() {
        TrackSampleStream sonando = new TrackSampleStream();
        TrackSampleStream nuevo = new TrackSampleStream();
        TrackRenderer primario = new TrackRenderer();
        // The primary renderer starts in state 2 on the playing stream and is the clock's source,
        // so turning it off later is expected to switch the clock to standalone.
        primario.state = 2;
        primario.stream = sonando;
        RendererTrackState estado = new RendererTrackState();
        estado.primaryRenderer = primario;
        PlaybackClock reloj = new PlaybackClock();
        reloj.clockSourceRenderer = primario;
        reloj.rendererClock = new Object();

        PeriodHolder periodo = new PeriodHolder(new TrackSampleStream[] {nuevo}, new PeriodHolder.Info("p", 500));
        periodo.rendererOffset = 1000;
        TrackFormat formato = new TrackFormat();
        TrackSelectionResult activa = new TrackSelectionResult(new Object[] {"config"},
                new BaseFormatSelection[] {new BaseFormatSelection(formato)});
        // No renderer holds the period's stream yet, so nothing is found.
        assertNull(estado.findRendererForStream(periodo));
        // Moving the renderer to the period's stream returns 3. It sets the reading position to
        // the renderer offset plus the 500 from the period info, 1000 + 500 = 1500, and takes its
        // formats from the selection.
        assertEquals(3, estado.updateRendererStream(primario, periodo, activa, reloj));
        assertSame(nuevo, primario.stream);
        assertEquals(1500, primario.readingPositionUs);
        assertSame(formato, primario.formats[0]);
        assertSame(primario, estado.findRendererForStream(periodo));
        // A second call for a stream the renderer already holds returns 1.
        assertEquals(1, estado.updateRendererStream(primario, periodo, activa, reloj));

        // A null config in the selection means the renderer is off for this selection.
        TrackSelectionResult apagada = new TrackSelectionResult(new Object[] {null}, new BaseFormatSelection[1]);
        RendererTrackState.finalizeStream(primario, 99);
        // While the renderer has not ended, the call returns 0.
        assertEquals(0, estado.updateRendererStream(primario, periodo, apagada, reloj));
        primario.ended = true;
        estado.primaryPendingReset = true;
        // Once it has ended with a reset pending, it is disabled: state 0, a standalone clock with
        // no source, and one reset.
        assertEquals(1, estado.updateRendererStream(primario, periodo, apagada, reloj));
        assertEquals(0, primario.state);
        assertTrue(reloj.usingStandaloneClock);
        assertNull(reloj.clockSourceRenderer);
        assertEquals(1, primario.resets);
        estado.maybeResetRenderers();
        // The pending reset was used up above, so maybeResetRenderers does not reset it a second
        // time.
        assertEquals(1, primario.resets);

        primario.state = 1;
        estado.transitionState = 4;
        // With transitionState 4 startRenderers leaves the renderer in state 1; with 0 it moves it
        // to 2.
        estado.startRenderers();
        assertEquals(1, primario.state);
        estado.transitionState = 0;
        estado.startRenderers();
        assertEquals(2, primario.state);
        assertEquals(1, estado.countActiveRenderers());
    }

    @Test
    public void audioFormatSupportPredicateConYSinEspacializador() {
        SelectionParameters limita = new SelectionParameters();
        limita.constrainChannelCount = true;
        TrackSelectionContext sin = new TrackSelectionContext();
        AudioFormatSupportPredicate sinEspacializador = new AudioFormatSupportPredicate(sin, limita);
        // With the channel limit on and no spatializer, audio/ac3 passes at six channels but
        // audio/mp4a-latm does not; without the limit, eight channels of audio/mp4a-latm pass.
        assertTrue(sinEspacializador.apply(formato("audio/ac3", 6)));
        assertFalse(sinEspacializador.apply(formato("audio/mp4a-latm", 6)));
        assertTrue(sinEspacializador.apply(formato("audio/mp4a-latm", 2)));
        assertTrue(new AudioFormatSupportPredicate(sin, new SelectionParameters()).apply(formato("audio/mp4a-latm", 8)));

        TrackSelectionContext con = new TrackSelectionContext();
        con.spatializerHelper = new SpatializerWrapper(Shadow.newInstanceOf(Spatializer.class));
        con.audioAttributes = new AudioAttributesHolder();
        AudioFormatSupportPredicate conEspacializador = new AudioFormatSupportPredicate(con, limita);
        // With the shadow spatializer, six channels of audio/mp4a-latm pass and eight of audio/ac3
        // do not, until allowAnyChannelCount is set.
        assertTrue(conEspacializador.apply(formato("audio/mp4a-latm", 6)));
        assertFalse(conEspacializador.apply(formato("audio/ac3", 8)));
        con.allowAnyChannelCount = true;
        assertTrue(conEspacializador.apply(formato("audio/ac3", 8)));
    }

    private static TrackFormat formato(String mime, int canales) {
        TrackFormat formato = new TrackFormat();
        formato.mimeType = mime;
        formato.sampleMimeType = mime;
        formato.channelCount = canales;
        formato.sampleRate = 48000;
        return formato;
    }

    @Test
    public void decoderInitExceptionDaNombreYCodigo() {
        DecoderInitException menos = new DecoderInitException(formato("video/avc", -1), null, true, -2);
        assertEquals("video/avc", menos.mimeType);
        // A negative code is written as neg_ plus its absolute value, so −2 gives a suffix of
        // _neg_2 and 5 gives _5.
        assertEquals("androidx.media3.exoplayer.mediacodec.MediaCodecRenderer_neg_2", menos.diagnosticCode);
        assertEquals("androidx.media3.exoplayer.mediacodec.MediaCodecRenderer_5",
                new DecoderInitException(formato("video/avc", -1), null, false, 5).diagnosticCode);
    }

    @Test
    public void executorDispatcherPorModo() {
        List<Object> resultados = new ArrayList<>();
        List<Runnable> cola = new ArrayList<>();
        Callback dobla = signal -> signal == Signal.NONE ? "hecho" : null;
        // Mode 0 runs the callback at once, hands its result on and returns Completion.INSTANCE
        // without touching the executor.
        assertSame(Completion.INSTANCE, new ExecutorDispatcher(resultados::add, dobla, cola::add, 0).invoke(Signal.NONE));
        assertEquals("hecho", resultados.get(0));
        assertTrue(cola.isEmpty());

        // Mode 1 gives the work to the executor, so the result arrives only when the queued task
        // runs.
        new ExecutorDispatcher(resultados::add, dobla, cola::add, 1).invoke(Signal.NONE);
        assertEquals(1, resultados.size());
        cola.get(0).run();
        assertEquals("hecho", resultados.get(1));

        RejectedExecutionException rechazo = new RejectedExecutionException("lleno");
        // If the executor rejects the task, a Failure carrying that same exception goes to the
        // result sink.
        new ExecutorDispatcher(resultados::add, dobla, tarea -> { throw rechazo; }, 1).invoke(Signal.NONE);
        assertSame(rechazo, ((Failure) resultados.get(2)).exception);
    }

    @Test
    public void typefaceCallbackLlegaAlTexto() {
        TextViewFontHelper ayudante = new TextViewFontHelper();
        ayudante.asyncFontPending = true;
        ayudante.style = Typeface.NORMAL;
        TextView suelto = new TextView(RuntimeEnvironment.getApplication());
        // For a TextView that is not in any window, the typeface is set at once; the helper stores
        // a new typeface built from SERIF rather than SERIF itself.
        new TypefaceCallback(ayudante, 700, 2, new WeakReference<>(suelto)).onFontLoaded(Typeface.SERIF);
        assertNotSame(Typeface.SERIF, ayudante.typeface);
        assertSame(ayudante.typeface, suelto.getTypeface());

        Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
        TextView puesto = new TextView(actividad);
        actividad.setContentView(puesto);
        shadowOf(Looper.getMainLooper()).idle();
        // For a view in the activity's layout, the change waits for the main looper: the typeface
        // is unchanged until the looper idles.
        new TypefaceCallback(ayudante, -1, 0, new WeakReference<>(puesto)).onFontLoaded(Typeface.MONOSPACE);
        assertNotSame(Typeface.MONOSPACE, puesto.getTypeface());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Typeface.MONOSPACE, puesto.getTypeface());

        ayudante.asyncFontPending = false;
        // With no async font pending the callback does nothing, and the helper keeps MONOSPACE
        // from the call before, which weight −1 left as it was.
        new TypefaceCallback(ayudante, -1, 0, new WeakReference<>(suelto)).onFontLoaded(Typeface.SANS_SERIF);
        assertSame(Typeface.MONOSPACE, ayudante.typeface);
    }

    @Test
    public void svgRenderContextEnModoNumerico() {
        LengthValue numero = new LengthValue(2, SVGLength.UnitType.NUMBER);
        // With the last constructor argument 1 the number resolves to 2 × 10 = 20, and with 0 it
        // resolves to 2 × 3 = 6; a 50 % length with arguments 10, 3 and 2 gives 10.
        assertEquals(20.0, new SvgRenderContext(0, null, 1).resolveLength(numero, 10, 3, 1), 0);
        assertEquals(6.0, new SvgRenderContext(0, null, 0).resolveLength(numero, 10, 3, 1), 0);
        LengthValue porcentaje = new LengthValue(50, SVGLength.UnitType.PERCENTAGE);
        assertEquals(10.0, new SvgRenderContext(0, null, 1).resolveLength(porcentaje, 10, 3, 2), 0);
    }

    @Test
    public void remoteCallActionLlegaASuComando() throws Exception {
        List<String> enviados = new ArrayList<>();
        RemoteService servicio = new RemoteService() {
            @Override public void sendCommand(Object stub, int mid, int a, int b) { enviados.add("1:" + stub + mid + a + b); }
            @Override public void sendSecondaryCommand(Object stub, int mid, int a, int b) { enviados.add("2:" + stub + mid + a + b); }
            @Override public void sendDefaultCommand(Object stub, int mid, int a, int b) { enviados.add("d:" + stub + mid + a + b); }
        };
        RemoteClient cliente = new RemoteClient("s");
        // The last argument picks the send method: 0 the primary, 1 the secondary and 7 the
        // default. Each gets a stub printing as s, the 9 passed to run, then 4 and 5, hence s945.
        new RemoteCallAction(cliente, 4, 5, 0).run(servicio, 9);
        new RemoteCallAction(cliente, 4, 5, 1).run(servicio, 9);
        new RemoteCallAction(cliente, 4, 5, 7).run(servicio, 9);
        assertEquals(List.of("1:s945", "2:s945", "d:s945"), enviados);
    }
}
