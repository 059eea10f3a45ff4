/*
 * Previews a saved image and offers a share chooser. onCreate reads the intent extras once, shows
 * the folder text, and decodes a downsampled preview through decodeForScreen. It then wires the
 * share button to an ACTION_SEND intent built from a file uri of imagePath, and loads a banner
 * through AdManager when the extra asks for one.
 */
package com.bramerel.collage.musically.grid.collage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.editor.core.shared.lib.picker.BitmapLoader;

import java.io.File;

import app.ads.config.AdManager;
import bigolive.filters.R;

/**
 * Shows a saved image (extra "imagePath") and shares it. Extras: "folder" (shown as the save
 * place), "twitter_message" (the shared text), "should_show_ads" (a banner at the bottom).
 */
public class SaveActivity extends FragmentActivity {
	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_activity);
		final Intent intent = getIntent();
		imagePath = intent.getStringExtra("imagePath");
		String folder = intent.getStringExtra("folder");
		// Without the extra, the folder label keeps its layout text.
		if (folder != null) {
			((TextView) findViewById(R.id.save_folder)).setText(getString(R.string.save_saved_to, folder));
		}
		if (imagePath != null) {
			((ImageView) findViewById(R.id.save_image)).setImageBitmap(decodeForScreen(imagePath));
		}
		findViewById(R.id.save_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				// EXTRA_STREAM carries a file uri of the same path that was previewed.
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				// A missing extra puts a null text in the intent.
				share.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("twitter_message"));
				try {
					startActivity(Intent.createChooser(share, getString(R.string.save_share)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (intent.getBooleanExtra("should_show_ads", false)) {
			AdManager.loadBanner(this, findViewById(R.id.save_banner), 1);
		}
	}

	/** Decodes the file sampled down to about the screen's size. */
	private Bitmap decodeForScreen(String path) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The longer screen side is the target. BitmapLoader.sampleSize compares it with the
		// image's longer side to pick the factor.
		int max = Math.max(metrics.widthPixels, metrics.heightPixels);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = BitmapLoader.sampleSize(Math.max(options.outWidth, options.outHeight), max);
		// Reset so that the second decode returns a bitmap at the chosen sample size.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
