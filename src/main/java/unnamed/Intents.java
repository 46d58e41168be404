package unnamed;

import android.content.Intent;

/** Lectura de intents incluidos, con el tipo comprobado (API 33+). */
public final class Intents {
    private Intents() {}

    /** El Intent de EXTRA_INTENT, o null si no hay uno. */
    public static Intent intentIncluido(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
