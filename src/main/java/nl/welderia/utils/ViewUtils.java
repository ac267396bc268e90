/*
 * Gathers one-call helpers: three AlertDialog builders that show their dialog at once, a recursive
 * teardown that detaches drawables from a view tree, and a stopwatch formatter.
 */
package nl.welderia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.Locale;

import nl.welderia.R;

/**
 * Dialog and view helpers. All dialogs must be shown from the UI thread.
 */
public class ViewUtils {

	/**
	 * Shows a simple alert with an OK button that only closes it.
	 */
	public static void alertbox(Context context, int icon, String title, String message) {
		// The null listener on OK still dismisses the dialog when it is clicked.
		new AlertDialog.Builder(context)
			.setIcon(icon)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * Asks whether to quit. Yes finishes the activity, no only closes the dialog.
	 */
	public static void quitbox(final Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.quit_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Finishes the activity that was passed in, the same one that owns the dialog.
					activity.finish();
				}
			})
			.setNegativeButton(R.string.quit_no, null)
			.show();
	}

	/**
	 * Tells the user a newer version exists. The button only closes the dialog.
	 */
	public static void showUpdateBox(Context context, String title, String message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.app_update, null)
			.show();
	}

	/**
	 * Releases the drawable callbacks of the view and all its children, so the views can be
	 * collected. AdapterViews keep their children, because they do not support removeAllViews.
	 */
	public static void unbindDrawables(View view) {
		if (view == null)
			return;

		// Clearing the callback breaks the drawable's reference back to this view.
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);

		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable != null)
				drawable.setCallback(null);
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited before the group removes them, so every descendant is cleared
			// while it can still be reached.
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			if (!(view instanceof AdapterView))
				group.removeAllViews();
		}
	}

	/**
	 * Formats elapsed milliseconds as HH:MM:SS. Hours are not wrapped at 24.
	 */
	public static String formatStopwatch(long elapsedMillis) {
		// Example: 3,725,000 ms is 3725 s, shown as 01:02:05; 90,000,000 ms gives 25:00:00; 1999
		// ms gives 00:00:01 because the milliseconds are dropped. Locale.US keeps ASCII digits on
		// any device.
		long seconds = elapsedMillis / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
