/*
 * Tests the wallpaper engine under Robolectric: the size of its picture, where it draws that
 * picture, when it stops redrawing, how it answers tilt and home-screen scrolls, its manifest
 * entry, and how it crops a picked source. Setup clears the static backgroundSrc, adds an
 * accelerometer before the engine is made, then shows the engine through AndroidHost. The helper
 * picture reads the engine's private picture field. drawnAt compares the whole frame with a
 * frame-sized window of that picture, and slide uses drawnAt to measure horizontal movement.
 */
package ru.pelnenix.iiidlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {

	/**
	 * Each side of the picture reaches this far beyond the desired size; the settings test also
	 * expects it for unknown codes.
	 */
	static final int MARGIN = 75; // the "n" sensitivity

	LiveWallpaper service;
	Sensor accelerometer;
	WallpaperService.Engine engine;
	AndroidHost.FrameSurface surface;

	@Before
	public void showWallpaper() throws Exception {
		LiveWallpaper.backgroundSrc = null;
		service = Robolectric.setupService(LiveWallpaper.class);
		accelerometer = AndroidHost.addAccelerometer(service);
		engine = service.onCreateEngine();
		surface = AndroidHost.show(engine);
	}

	/** The engine's own cropped and scaled picture. */
	static Bitmap picture(WallpaperService.Engine engine) {
		// This reads the field by name through reflection, so renaming the engine's field breaks
		// every test that uses this helper.
		return ReflectionHelpers.getField(engine, "image_source");
	}

	/** Whether the frame shows picture with its top-left corner at left, top. */
	static boolean drawnAt(AndroidHost.FrameSurface surface, Bitmap picture, int left, int top) {
		int width = surface.frame.getWidth();
		int height = surface.frame.getHeight();
		int[] shown = new int[width * height];
		int[] expected = new int[width * height];
		surface.frame.getPixels(shown, 0, width, 0, 0, width, height);
		// Starting at -left, -top reads the part of the picture that should cover the frame; for
		// example, left = -75 reads from column 75. A window that runs past the picture's edge
		// makes getPixels throw instead of returning false.
		picture.getPixels(expected, 0, width, -left, -top, width, height);
		return Arrays.equals(shown, expected);
	}

	@Test
	public void drawsTheCoverAtTheDesiredSizePlusMarginsAndRedrawsWhileVisible() throws Exception {
		int width = surface.frame.getWidth();
		int height = surface.frame.getHeight();
		Bitmap picture = picture(engine);
		// The launcher wants two pages side by side.
		assertEquals(2 * width + 2 * MARGIN, picture.getWidth());
		assertEquals(height + 2 * MARGIN, picture.getHeight());
		Bitmap cover = BitmapFactory.decodeResource(service.getResources(), R.drawable.cover);
		// The cover fills the picture, so its centre and top-left colours reappear at the
		// picture's centre and corner.
		assertEquals(cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
		assertEquals(cover.getPixel(0, 0), picture.getPixel(0, 0));
		assertTrue(drawnAt(surface, picture, -MARGIN, -MARGIN));

		// Each step sleeps past min_delay and runs the looper, so a visible engine posts a new
		// frame every time.
		assertTrue(AndroidHost.nextFrame(surface));
		assertTrue(AndroidHost.nextFrame(surface));
		engine.onVisibilityChanged(false);
		assertFalse(AndroidHost.nextFrame(surface));

		engine.onVisibilityChanged(true);
		// Even while visible, a destroyed surface stops the posting, as does onDestroy below.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertFalse(AndroidHost.nextFrame(surface));

		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertFalse(AndroidHost.nextFrame(surface));
	}

	/** How far right of its resting place the frame shows the picture. */
	int slide() {
		Bitmap picture = picture(engine);
		// Scans shifts from -MARGIN to MARGIN and returns the first match. The resting place is
		// left = -MARGIN, so a shift of 0 means the picture has not moved. Staying within ±MARGIN
		// keeps the window inside the picture.
		for (int shift = -MARGIN; shift <= MARGIN; shift++) {
			if (drawnAt(surface, picture, shift - MARGIN, -MARGIN)) {
				return shift;
			}
		}
		throw new AssertionError("the picture is not in the frame");
	}

	@Test
	public void tiltSlidesThePictureAgainstItDampedUntilHidden() throws Exception {
		SensorManager sensors = service.getSystemService(SensorManager.class);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		// Left edge down: the picture slides right, at first by less than the 4.4 x 7.5 = 33 pixels
		// that the reading stands for.
		AndroidHost.tilt(service, accelerometer, 4.4f, 0);
		assertTrue(AndroidHost.nextFrame(surface));
		int first = slide();
		// The first frame moves by less than the full reading, so the movement is damped.
		assertTrue("first frame moved " + first, first > 0 && first < 33);
		for (int frame = 0; frame < 10; frame++) {
			AndroidHost.nextFrame(surface);
		}
		int settled = slide();
		// After ten more frames it has moved further but not beyond 33 pixels.
		assertTrue("settled at " + settled, settled > first && settled <= 33);

		engine.onVisibilityChanged(false);
		// Hiding the wallpaper unregisters the engine's sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void homeScreenScrollMovesThePicture() throws Exception {
		int page = surface.frame.getWidth();
		// The sleep lets min_delay pass, because the assert that follows expects onOffsetsChanged
		// itself to have drawn the frame, with no looper run in between.
		Thread.sleep(40);
		engine.onOffsetsChanged(1, 0, 1, 0, -page, 0);
		// An x offset of minus one page moves the picture one page left of its resting place.
		assertTrue(drawnAt(surface, picture(engine), -page - MARGIN, -MARGIN));
	}

	@Test
	public void pickerFindsTheWallpaperAndItsSettings() throws Exception {
		PackageManager packages = service.getPackageManager();
		List<ResolveInfo> found = packages.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service in the package answers the wallpaper interface, and it requires the
		// bind-wallpaper permission.
		assertEquals(1, found.size());
		assertEquals(LiveWallpaper.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);

		WallpaperInfo wallpaper = new WallpaperInfo(service, found.get(0));
		assertEquals(service.getString(R.string.livewallpaper_description), wallpaper.loadDescription(packages).toString());
		assertNotNull(wallpaper.loadThumbnail(packages));
		assertEquals(LiveWallpaperSettings.class.getName(), wallpaper.getSettingsActivity());
		// The settings activity must be exported so that the system's picker, another app, can
		// open it.
		assertTrue(packages.getActivityInfo(new ComponentName(service, wallpaper.getSettingsActivity()), 0).exported);
	}

	/** A picture in two colours, split down the middle (sideBySide) or across it. */
	File twoColours(String name, int width, int height, boolean sideBySide) throws Exception {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Canvas canvas = new Canvas(picture);
		// The clip covers the right half (sideBySide) or the bottom half, so only that half turns
		// blue and the rest stays red.
		canvas.clipRect(sideBySide ? width / 2 : 0, sideBySide ? 0 : height / 2, width, height);
		canvas.drawColor(Color.BLUE);
		return AndroidHost.savePicture(picture, new File(service.getCacheDir(), name));
	}

	@Test
	public void cropKeepsTheMiddleOfASourceWiderOrTallerThanThePicture() throws Exception {
		LiveWallpaper.backgroundSrc = twoColours("wide.png", 2000, 100, true).getPath();
		AndroidHost.nextFrame(surface);
		Bitmap picture = picture(engine);
		// The crop's rounding leaves the split within a few pixels of the middle.
		int middle = picture.getWidth() / 2;
		// The checks sit 16 pixels either side of the middle to allow for the crop's rounding. Red
		// on the left and blue on the right means the source's middle stayed at the picture's
		// middle.
		assertEquals(Color.RED, picture.getPixel(middle - 16, 0));
		assertEquals(Color.BLUE, picture.getPixel(middle + 16, picture.getHeight() - 1));

		LiveWallpaper.backgroundSrc = twoColours("tall.png", 100, 2000, false).getPath();
		AndroidHost.nextFrame(surface);
		picture = picture(engine);
		middle = picture.getHeight() / 2;
		assertEquals(Color.RED, picture.getPixel(0, middle - 16));
		assertEquals(Color.BLUE, picture.getPixel(picture.getWidth() - 1, middle + 16));
	}
}
