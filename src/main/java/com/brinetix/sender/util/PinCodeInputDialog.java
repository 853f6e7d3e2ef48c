/*
 * Builds an AlertDialog around the pin_code_dialog layout and passes the positive button's click
 * to callback with the entered text. The dialog stays open when the callback returns false.
 * callback must be set before the positive button is pressed, and setTitle takes effect only if
 * called before show().
 */
package com.brinetix.sender.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brinetix.sender.R;

/** Asks for the PIN a receiver shows; the dialog closes when the callback returns true. */
public class PinCodeInputDialog {
    public OnPinListener callback;
    private final Context context;
    private String title;

    public interface OnPinListener {
        boolean onPinEntered(AlertDialog dialog, String pin);
    }

    public PinCodeInputDialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void show() {
        View view = View.inflate(context, R.layout.pin_code_dialog, null);
        final EditText pinEdit = view.findViewById(R.id.et_pin_code);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setPositiveButton(R.string.ensure, null).setNegativeButton(R.string.cancel, null).create();
        // Touching outside the dialog does not dismiss it, so a stray tap does not lose the typed
        // PIN.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // getButton returns the button only after show(). Setting the click listener on the button
        // itself bypasses the builder's automatic dismiss, so whether the dialog closes depends on
        // the callback's return value.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (callback.onPinEntered(dialog, pinEdit.getText().toString())) {
                dialog.dismiss();
            }
        });
    }
}
