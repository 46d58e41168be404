package com.torlezo.actualizar;

import unnamed.ProveedorArchivos;

/**
 * Adds nothing to ProveedorArchivos; a class of its own lets it be registered as a provider on its
 * own.
 */
public class ApkProvider extends ProveedorArchivos {
}
