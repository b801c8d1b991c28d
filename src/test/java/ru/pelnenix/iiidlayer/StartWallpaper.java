/*
 * The start: runs the wallpaper as Android would (the README's start command) and writes what it
 * draws to target/start/. Android's part is AndroidHost's; the plain test command skips this class.
 */
package ru.pelnenix.iiidlayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWallpaper {

	static final File OUT = new File("target/start");

	@Test
	public void start() throws Exception {
		OUT.mkdirs();
		LiveWallpaper service = Robolectric.setupService(LiveWallpaper.class);
		Sensor accelerometer = AndroidHost.addAccelerometer(service);
		WallpaperService.Engine engine = service.onCreateEngine();
		AndroidHost.FrameSurface surface = AndroidHost.show(engine);
		AndroidHost.savePicture(surface.frame, new File(OUT, "frame-00.png"));

		// Tilts the phone one way, then the other; halfway it scrolls the home screen one page.
		float[][] tilts = { { 4, 0 }, { 4, 3 }, { -4, 0 }, { -4, -3 }, { 0, 0 } };
		int written = 1;
		for (int step = 0; step < 30; step++) {
			if (step % 6 == 0) {
				AndroidHost.tilt(service, accelerometer, tilts[step / 6][0], tilts[step / 6][1]);
			}
			if (step == 15) {
				engine.onOffsetsChanged(1, 0, 1, 0, -surface.frame.getWidth(), 0);
			}
			if (AndroidHost.nextFrame(surface)) {
				AndroidHost.savePicture(surface.frame, new File(OUT, String.format("frame-%02d.png", written++)));
			}
		}
		engine.onVisibilityChanged(false);
		engine.onDestroy();
		System.out.println("wrote " + written + " frames to " + OUT);

		LiveWallpaperSettings settings = Robolectric.setupActivity(LiveWallpaperSettings.class);
		shadowOf(Looper.getMainLooper()).idle();
		View screen = settings.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		AndroidHost.savePicture(shot, new File(OUT, "settings.png"));
	}
}
