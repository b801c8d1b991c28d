/*
 * Drives the settings screen against a running wallpaper under Robolectric and checks the engine's
 * own picture after each change. Before each test, the static backgroundSrc is cleared, the
 * service is started, an engine is made and shown through AndroidHost, and then the settings
 * activity is opened. The settings write to the preferences file that the engine reads, so tests
 * tap an entry, let the main looper run, and then read the engine's picture through
 * LiveWallpaperTest.picture or the drawn frame.
 */
package ru.pelnenix.iiidlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperSettingsTest {

	LiveWallpaper service;
	WallpaperService.Engine engine;
	AndroidHost.FrameSurface surface;
	LiveWallpaperSettings settings;
	int width;
	int height;

	@Before
	public void openSettingsOfARunningWallpaper() throws Exception {
		// backgroundSrc is static and outlives each test, so a picture set in one test would
		// otherwise carry into the next.
		LiveWallpaper.backgroundSrc = null;
		service = Robolectric.setupService(LiveWallpaper.class);
		engine = service.onCreateEngine();
		surface = AndroidHost.show(engine);
		width = 2 * surface.frame.getWidth();
		height = surface.frame.getHeight();
		settings = Robolectric.setupActivity(LiveWallpaperSettings.class);
	}

	/** Taps the entry whose key is given, as a finger on the list would. */
	void tap(String key) {
		ListView list = settings.getListView();
		for (int position = 0; position < list.getCount(); position++) {
			// The entry's list position is found by comparing the adapter items to the preference
			// object itself. An unknown key clicks nothing and does not fail.
			if (settings.getPreferenceScreen().getRootAdapter().getItem(position) == settings.findPreference(key)) {
				list.performItemClick(null, position, position);
			}
		}
		// Idling runs the work that the click posted, such as showing a dialog or toggling a
		// preference, before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sensitivityChangesTheMarginAtOnceAndUnknownCodesActAsNormal() throws Exception {
		tap("livewallpaper_sens");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "High"
		shadowOf(Looper.getMainLooper()).idle();
		// The list entry stores the one-letter code, not its label.
		assertEquals("h", service.getSharedPreferences(LiveWallpaper.SHARED_PREFS_NAME, 0).getString("livewallpaper_sens", null));
		Bitmap picture = LiveWallpaperTest.picture(engine);
		// The picture is read straight after the click, with no frame in between, so the new
		// margin of 150 on each side must be applied as soon as the preference changes.
		assertEquals(width + 2 * 150, picture.getWidth());
		assertEquals(height + 2 * 150, picture.getHeight());
		AndroidHost.nextFrame(surface);
		// With the new margin, the picture's resting place is 150 pixels up and left of the
		// frame's corner.
		assertTrue(LiveWallpaperTest.drawnAt(surface, picture, -150, -150));

		// A code the list never offers is written directly; the expected width shows it gets the
		// same 75-pixel margin as "n".
		service.getSharedPreferences(LiveWallpaper.SHARED_PREFS_NAME, 0).edit().putString("livewallpaper_sens", "zz").commit();
		assertEquals(width + 2 * LiveWallpaperTest.MARGIN, LiveWallpaperTest.picture(engine).getWidth());
	}

	@Test
	public void anaglyphTakesRedFromTheShiftedCopyAndNarrowsByTwiceTheShift() {
		tap("livewallpaper_anaglyph");
		Bitmap picture = LiveWallpaperTest.picture(engine);
		// The target is widened by the shift on each side, then cut by twice the shift.
		assertEquals(width + 2 * LiveWallpaperTest.MARGIN, picture.getWidth());
		// Along the middle row the cover's yellow disc on blue gets a fringe of red from yellow on
		// blue's green and blue where it starts, and of blue's red on yellow's green where it ends.
		int shift = surface.frame.getWidth() / 70;
		// Counts the pixels on the middle row that are red-dominant without green (starts) or
		// green without red (ends). Each fringe should be two shifts wide.
		int starts = 0;
		int ends = 0;
		for (int x = 0; x < picture.getWidth(); x++) {
			int pixel = picture.getPixel(x, picture.getHeight() / 2);
			if (Color.red(pixel) > 128 && Color.green(pixel) < 128) {
				starts++;
			}
			if (Color.red(pixel) < 128 && Color.green(pixel) > 128) {
				ends++;
			}
		}
		assertEquals(2 * shift, starts);
		assertEquals(2 * shift, ends);
	}

	/** A picture of one-pixel black and white columns. */
	File stripes() throws Exception {
		// Even columns are white and odd columns are black, so keeping every other column leaves a
		// single colour.
		Bitmap stripes = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 400; x += 2) {
			for (int y = 0; y < 300; y++) {
				stripes.setPixel(x, y, Color.WHITE);
				stripes.setPixel(x + 1, y, Color.BLACK);
			}
		}
		stripes.setHasAlpha(false); // as a photo: the decoder honours RGB_565 only for opaque pictures
		return AndroidHost.savePicture(stripes, new File(service.getCacheDir(), "stripes.png"));
	}

	@Test
	public void fullQualityDecodesAPickedPictureAtFullSize() throws Exception {
		// The path is set directly, bypassing the gallery; the next frame loads it.
		LiveWallpaper.backgroundSrc = stripes().getPath();
		AndroidHost.nextFrame(surface);
		// Half size keeps every other column: one colour, in RGB_565.
		Bitmap picture = LiveWallpaperTest.picture(engine);
		assertEquals(Bitmap.Config.RGB_565, picture.getConfig());
		assertEquals(picture.getPixel(0, 0), picture.getPixel(picture.getWidth() / 2, 0));
		assertEquals(picture.getPixel(0, 0), picture.getPixel(picture.getWidth() - 1, 0));

		tap("livewallpaper_full_quality");
		picture = LiveWallpaperTest.picture(engine);
		assertEquals(Bitmap.Config.ARGB_8888, picture.getConfig());
		// The test demands only many colour changes, not an exact count, because the picture is
		// scaled to the engine's size.
		int changes = 0;
		for (int x = 1; x < picture.getWidth(); x++) {
			if (picture.getPixel(x, 0) != picture.getPixel(x - 1, 0)) {
				changes++;
			}
		}
		assertTrue("the stripes change colour " + changes + " times", changes > 50);
	}

	@Test
	public void pickedPictureShowsInTheNextFrameAndACancelledPickKeepsTheCover() throws Exception {
		// The cover's corner pixel is kept so the test can later check that the cover has come
		// back.
		int cover = surface.frame.getPixel(0, 0);
		tap("livewallpaper_image");
		// Passing null makes the gallery cancel. The asserts then check that a chooser titled from
		// resources wraps an image pick.
		ShadowActivity.IntentForResult started = AndroidHost.gallery(settings, null);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertEquals(settings.getString(R.string.livewallpaper_gallery_title), started.intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("image/*", started.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
		assertNull(LiveWallpaper.backgroundSrc);

		Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		File picked = AndroidHost.savePicture(green, new File(service.getCacheDir(), "green.png"));
		tap("livewallpaper_image");
		AndroidHost.gallery(settings, picked);
		assertEquals(picked.getPath(), LiveWallpaper.backgroundSrc);
		AndroidHost.nextFrame(surface);
		// The picked picture is all green, so any crop and scale of it shows green at the corner.
		assertEquals(Color.GREEN, surface.frame.getPixel(0, 0));

		// A picked file that is gone, or is no picture, gives the cover back.
		LiveWallpaper.backgroundSrc = new File(service.getCacheDir(), "gone.png").getPath();
		AndroidHost.nextFrame(surface);
		assertEquals(cover, surface.frame.getPixel(0, 0));
	}

	@Test
	public void aboutShowsTheAboutText() {
		tap("livewallpaper_about");
		// The dialog's view comes from the about layout, with its text set from resources.
		TextView content = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.about_content);
		assertEquals(settings.getString(R.string.about_text), content.getText().toString());
	}
}
