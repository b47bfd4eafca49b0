/*
 * Starts the launcher screen with the shared setup and reports it two ways. A recursive walk
 * prints the text of each visible text view, and the laid-out decor view is drawn into a bitmap
 * that is saved as a PNG. The class runs in Robolectric's native graphics mode so that this
 * drawing produces real pixels.
 */
package hu.dalvotra.android.lire;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import hu.dalvotra.android.lire.ui.activity.LoginActivity;

/**
 * The start (README): the replacement server, then the launcher activity under Robolectric with a
 * MAIN intent. Prints what the screen shows and writes target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {

	@Test
	public void start() throws Exception {
		LoginActivity activity = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (server " + server.getBaseUrl() + ")");
		print(root);
		// The root's size comes from the layout that start's setup ran; a zero width or height
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static void print(View view) {
		// A view that is not visible ends the walk for its whole subtree, so no text inside it is
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only text views whose text is not empty are printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
