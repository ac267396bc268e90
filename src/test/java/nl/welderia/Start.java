/*
 * Unlike the AppTest subclasses, this class starts BackendServer itself and stops it in a finally
 * block, so the server is shut down even when routing, drawing or writing the file throws.
 */
package nl.welderia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The start (mvn test -Dtest=Start), not a test: opens the splash screen with the backend
 * replacement running, lets it route, then prints the visible texts of the screen it reached and
 * writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		BackendServer backend = BackendServer.start();
		try {
			Activity splash = Robolectric.setupActivity(WelderiaActivity.class);
			// The splash either starts another screen or finishes, and whichever happens first
			// ends the wait.
			AppTest.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
					|| splash.isFinishing());
			Intent next = shadowOf(splash).peekNextStartedActivity();
			// With no started intent, the splash itself is examined. Otherwise the named class is
			// built with that same intent, so it receives whatever extras the splash set.
			Activity screen = next == null ? splash : Robolectric
					.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup().get();
			// An always-true condition, as in the tests, so queued work gets a turn before the
			// screen is read.
			AppTest.waitFor(() -> true);
			View root = screen.getWindow().getDecorView();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			printTexts(root);
			// The bitmap uses the decor view's laid-out size. NATIVE graphics mode is what makes
			// draw produce real pixels.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: target/start.png");
		} finally {
			backend.stop();
		}
	}

	/**
	 * Walks the tree depth first and prints non-empty TextViews. A hidden view cuts off its whole
	 * branch, and a TextView with text is printed without its children being searched.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
