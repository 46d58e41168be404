package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** Alta de receptores de broadcasts. */
public final class Receptores {
    private Receptores() {}

    /** Registra el receptor, no exportado donde la API pide decirlo (33+). */
    public static void registra(Context ctx, BroadcastReceiver receptor, IntentFilter filtro) {
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receptor, filtro);
        }
    }
}
