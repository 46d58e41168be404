package com.torlezo;

import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Stands in for React Native's JS side: the context it hands the modules, and promises that record their answer. */
public final class LadoJs {
    private LadoJs() {}

    /** RN's context on the app, its queue threads set up as RN sets them; device events are recorded. */
    public static final class Contexto extends BridgeReactContext {
        public final List<Object[]> eventos = new CopyOnWriteArrayList<>();

        public Contexto() {
            super(RuntimeEnvironment.getApplication());
            initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(
                    ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); }));
        }

        @Override
        public void emitDeviceEvent(String nombre, Object datos) {
            eventos.add(new Object[] {nombre, datos});
        }
    }

    /** A promise that records how it was settled. */
    public static final class Promesa implements Promise {
        private final CountDownLatch hecho = new CountDownLatch(1);
        private volatile Object valor;
        private volatile String codigo;

        public boolean hecha() {
            return hecho.getCount() == 0;
        }

        /** The resolved value; fails if the promise was rejected. */
        public Object valor() throws InterruptedException {
            espera();
            if (codigo != null) throw new AssertionError("rejected with " + codigo);
            return valor;
        }

        /** The rejection code, or null if the promise was resolved. */
        public String codigo() throws InterruptedException {
            espera();
            return codigo;
        }

        private void espera() throws InterruptedException {
            assertTrue("promise not settled", hecho.await(20, TimeUnit.SECONDS));
        }

        private void rechaza(String codigo) {
            this.codigo = codigo;
            hecho.countDown();
        }

        @Override public void resolve(Object valor) { this.valor = valor; hecho.countDown(); }
        @Override public void reject(String c, String m) { rechaza(c); }
        @Override public void reject(String c, Throwable t) { rechaza(c); }
        @Override public void reject(String c, String m, Throwable t) { rechaza(c); }
        @Override public void reject(Throwable t) { rechaza("error"); }
        @Override public void reject(Throwable t, WritableMap u) { rechaza("error"); }
        @Override public void reject(String c, WritableMap u) { rechaza(c); }
        @Override public void reject(String c, Throwable t, WritableMap u) { rechaza(c); }
        @Override public void reject(String c, String m, WritableMap u) { rechaza(c); }
        @Override public void reject(String c, String m, Throwable t, WritableMap u) { rechaza(c); }
        @Override public void reject(String m) { rechaza("error"); }
    }

    /** RN's Arguments build native maps; the JS side's Java maps stand in for them. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        public static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        public static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    /** RN's native libraries, the JS engine among them, can't load here: their JNI_OnLoad does nothing. */
    @Implements(OpenSourceMergedSoMapping.class)
    public static class ShadowSoMapping {
        @Implementation
        public void invokeJniOnload(String libraryName) {}
    }
}
