package com.solvalio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solvalio.viewer.controller.PdfViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs MainActivity as the app would, waits for the document and its first tiles,
 * and writes the screen to target/screen.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PdfViewController controller = activity.viewer.getController();
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Each frame drawn asks for the tiles it lacks; the render thread fills them.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			root.draw(new Canvas(screen));
			if (controller.getDocument() != null && !missingTiles(controller))
				break;
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		root.draw(new Canvas(screen));
		File out = new File("target/screen.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screen written to " + out.getAbsolutePath());
	}

	/** True while a page view still shows no tile. */
	private static boolean missingTiles(PdfViewController controller) {
		int rendered = 0;
		for (Object tile : controller.getTileManager().getCachedRequests())
			if (tile != null)
				rendered++;
		return rendered == 0;
	}
}
