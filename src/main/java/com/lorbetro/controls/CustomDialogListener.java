/*
 * Declares a single no-argument callback, onCloseDialog, for implementers to supply.
 */
package com.lorbetro.controls;

public abstract interface CustomDialogListener {
	public abstract void onCloseDialog();
}
