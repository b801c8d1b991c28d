/*
 * Settings screen that the wallpaper picker opens. Its preferences live in the file that the
 * engine listens on, LiveWallpaper.SHARED_PREFS_NAME; a picture picked from the gallery reaches
 * the engine as LiveWallpaper.backgroundSrc, which drawFrame checks every frame.
 */
package ru.pelnenix.iiidlayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

public class LiveWallpaperSettings extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	private static final int SELECT_PICTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(LiveWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.livewallpaper_settings);
		findPreference("livewallpaper_image").setOnPreferenceClickListener(this);
		findPreference("livewallpaper_about").setOnPreferenceClickListener(this);
	}

	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("livewallpaper_image")) {
			Intent pick = new Intent(Intent.ACTION_PICK);
			pick.setType("image/*");
			startActivityForResult(Intent.createChooser(pick, getString(R.string.livewallpaper_gallery_title)), SELECT_PICTURE);
		}
		else {
			View about = getLayoutInflater().inflate(R.layout.about, null);
			((TextView) about.findViewById(R.id.about_content)).setText(R.string.about_text);
			new AlertDialog.Builder(this).setTitle(R.string.livewallpaper_about_title).setView(about).show();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick keeps the current picture.
		if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(data.getData(), projection, null, null, null);
			cursor.moveToFirst();
			LiveWallpaper.backgroundSrc = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
	}
}
