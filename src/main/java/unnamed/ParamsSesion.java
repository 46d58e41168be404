package unnamed;

import android.content.pm.PackageInstaller;
import android.os.Build;

/** Ajustes de la sesión de instalación que sólo existen en versiones nuevas. */
public final class ParamsSesion {
    private ParamsSesion() {}

    /** Pide quedarse como dueña de las actualizaciones, donde la API lo tiene (34+). */
    public static void setRequestUpdateOwnership(PackageInstaller.SessionParams params) {
        if (Build.VERSION.SDK_INT >= 34) params.setRequestUpdateOwnership(true);
    }
}
