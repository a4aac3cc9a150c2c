/*
 * Shows a bare spinner in a dialog styled by R.style.CustomDialog. The public show builds, sets up
 * and displays it in one call, then hands back the shown dialog, which the caller must dismiss.
 */
package com.lorbetro.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.lorbetro.R;

public class CustomProgressDialog extends Dialog {

    /**
     * Private, so every instance comes from show() and is already visible when a caller gets it.
     */
    private CustomProgressDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    /**
     * Defaults cancelable to false and uses no cancel listener.
     */
    public static CustomProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    private static CustomProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        
        // let touches outside pass through and keep the background undimmed
        Window window = dialog.getWindow();
        // Passing the flag as its own mask sets just that bit and leaves the window's other flags
        // unchanged.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        // A ProgressBar in its default style spins without a set progress; wrap_content keeps the
        // window to the spinner's size.
        ProgressBar progressBar = new ProgressBar(context);
        dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.show();
        
        return dialog;
    }
}
