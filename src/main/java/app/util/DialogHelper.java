/*
 * Static helper for information dialogs. The dialog is only created, never shown, so the caller
 * must call show() on it.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;

public abstract class DialogHelper {

    /**
     * An information dialog with the title, the message and an OK button that dismisses it.
     */
    public static AlertDialog createDialog(String title, String message, Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
