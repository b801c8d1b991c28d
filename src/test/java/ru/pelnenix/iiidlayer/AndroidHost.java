/*
 * Android's part under Robolectric, not the app's: what the system, the launcher, the gallery and
 * the media store give the wallpaper on a phone. Tests and the start use it; the app never does.
 */
package ru.pelnenix.iiidlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public final class AndroidHost {

	private AndroidHost() {
	}

	static DisplayMetrics display() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
	}

	/**
	 * Stands in for the system's WallpaperManager (Robolectric's own shadow needs a class that SDK
	 * 35 lacks). It answers the desired size that a launcher of two pages suggests.
	 */
	@Implements(WallpaperManager.class)
	public static class WallpaperManagerShadow {
		@Implementation
		protected static WallpaperManager getInstance(Context context) {
			return Shadow.newInstanceOf(WallpaperManager.class);
		}

		@Implementation
		protected int getDesiredMinimumWidth() {
			return 2 * display().widthPixels;
		}

		@Implementation
		protected int getDesiredMinimumHeight() {
			return display().heightPixels;
		}
	}

	/** The engine's window surface: what the engine draws lands in frame. */
	public static class FrameSurface extends Surface {
		public final Bitmap frame = Bitmap.createBitmap(display().widthPixels, display().heightPixels, Bitmap.Config.ARGB_8888);
		public int posted;

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return new Canvas(frame);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted++;
		}
	}

	/**
	 * Shows the engine as the system does: gives it a surface the size of the display, lets it
	 * draw there, then calls onCreate, onSurfaceChanged and onVisibilityChanged.
	 */
	public static FrameSurface show(WallpaperService.Engine engine) throws InterruptedException {
		FrameSurface surface = new FrameSurface();
		SurfaceHolder holder = engine.getSurfaceHolder();
		ReflectionHelpers.setField(holder, "mSurface", surface);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		// drawFrame draws only once min_delay of wall-clock time has passed since the engine was made.
		Thread.sleep(40);
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, surface.frame.getWidth(), surface.frame.getHeight());
		engine.onVisibilityChanged(true);
		return surface;
	}

	/** Lets min_delay pass and runs the main looper: whether the engine posted a frame. */
	public static boolean nextFrame(FrameSurface surface) throws InterruptedException {
		int before = surface.posted;
		Thread.sleep(40);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		return surface.posted > before;
	}

	/** Gives the phone an accelerometer. */
	public static Sensor addAccelerometer(Context context) {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(context.getSystemService(SensorManager.class)).addSensor(accelerometer);
		return accelerometer;
	}

	/** The accelerometer reads x and y, with gravity along z. */
	public static void tilt(Context context, Sensor accelerometer, float x, float y) {
		SensorEvent reading = SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, 9.8f }).build();
		shadowOf(context.getSystemService(SensorManager.class)).sendSensorEventToListeners(reading);
	}

	/** Writes a picture file, as a camera would. */
	public static File savePicture(Bitmap picture, File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The media store: it answers the DATA column, the file path, of a picked picture. */
	public static class MediaStoreProvider extends ContentProvider {
		File picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * The gallery answers the activity's latest started intent: with the content URI of picture
	 * when picked, with RESULT_CANCELED when picture is null. Returns the started intent.
	 */
	public static ShadowActivity.IntentForResult gallery(Activity activity, File picture) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (picture == null) {
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		}
		else {
			Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).picture = picture;
			Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		}
		return started;
	}
}
