package com.torlezo.video;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Cuenta las reaperturas del stream en vivo sin un cuadro pintado: al
 * llegar a {@link #TOPE} dentro de {@link #VENTANA_MS} ms deja de reabrir.
 */
public final class CierresDelDirecto {
    static final int TOPE = 3;
    static final long VENTANA_MS = 10_000L;

    /** Estilo Xtream: {@code {host}/{tipo}/{user}/{pass}/{id}}. */
    public static boolean esVod(List<String> segmentosRuta) {
        int n = segmentosRuta.size();
        // For segments "movie", "u", "p", "123", n is 4 and the first segment is tested. Fewer
        // than four segments are never VOD.
        return n >= 4
                && ("movie".equals(segmentosRuta.get(n - 4))
                || "series".equals(segmentosRuta.get(n - 4)));
    }

    /** Momentos de las reaperturas sin cuadro; se vacía cuando el stream vuelve a pintar. */
    private final ArrayDeque<Long> sinCuadro = new ArrayDeque<>();

    /** Un cuadro pintado rompe la racha de reaperturas seguidas. */
    public void cuadroPintado() {
        sinCuadro.clear();
    }

    /** @return {@code true} si se vuelve a abrir; {@code false} al alcanzar el tope. */
    public boolean reabrir(long ahoraMs) {
        // Entries more than 10,000 ms old are dropped; one exactly 10,000 ms old still counts.
        while (!sinCuadro.isEmpty()
                && ahoraMs - sinCuadro.peekFirst() > VENTANA_MS) {
            sinCuadro.pollFirst();
        }
        sinCuadro.addLast(ahoraMs);
        // With TOPE at 3, the third reopening inside the window returns false.
        if (sinCuadro.size() < TOPE) return true;
        sinCuadro.clear();       // tras un cupo gastado empieza de cero
        return false;
    }
}
