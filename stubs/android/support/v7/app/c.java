/*
 * Stand-in for an obfuscated support-library name that no served package has: the support
 * AlertDialog under its one-letter name, handing on to android.support.v7.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** The builder: b(String) message, a(listener) positive (yes), b(listener) negative (no). */
	public static class a {
		private final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancel;

		public a(Context context) {
			this.context = context;
		}

		/** Left as is: its meaning was lost with its name. */
		public a a() {
			return this;
		}

		public a b(String message) {
			this.message = message;
			return this;
		}

		public a a(View view) {
			this.view = view;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancel = listener;
			return this;
		}

		/** Creates the dialog. */
		public c b() {
			c dialog = new c(context);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positive != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.yes), positive);
			}
			if (negative != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.no), negative);
			}
			dialog.setOnCancelListener(cancel);
			return dialog;
		}
	}
}
