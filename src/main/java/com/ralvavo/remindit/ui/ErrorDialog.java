package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralvavo.remindit.R;

/**
 * Error message box with an OK button.
 */
public class ErrorDialog {
	public static Dialog create(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.error_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	public static void show(Activity activity, String message) {
		Dialog dialog = create(activity, message);
		dialog.setOwnerActivity(activity);
		dialog.show();
	}
}
