package de.quaneza.scanlib.imaging;

import androidx.appcompat.app.AlertDialog;

/**
 * Supplies the builder for each dialog the scan screens show (the host app themes it).
 */
public interface AlertDialogFactory {
    AlertDialog.Builder getBuilder();
}
