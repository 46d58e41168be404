package com.torlezo.actualizar;

import androidx.core.content.FileProvider;

/**
 * Adds nothing to FileProvider; a class of its own lets it be registered as a provider on its
 * own.
 */
public class ApkProvider extends FileProvider {
}
