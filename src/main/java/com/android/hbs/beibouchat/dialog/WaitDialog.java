/*
 * A ProgressDialog with an endless spinner and the given message; the caller shows and dismisses
 * it.
 */
package com.android.hbs.beibouchat.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning wait dialog with a message, shown while a request runs.
 */
public class WaitDialog extends ProgressDialog {

	public WaitDialog(Context context, String message) {
		super(context);
		setMessage(message);
		setIndeterminate(true);
	}
}
