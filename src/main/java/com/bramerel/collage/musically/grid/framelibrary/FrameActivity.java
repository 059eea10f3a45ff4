/*
 * Runs a photo-in-frame editor screen. A photo from the launch extras is clipped into a chosen
 * frame and can be dragged, pinched, turned, flipped, cropped, blurred and filtered, with stickers
 * and text laid over it, then written to external storage as JPEG or PNG. The activity owns the
 * bitmaps and matrices as fields, and the inner EditorView reads and changes them directly:
 * applyFrame decodes the frame, initLayout builds the matrices, gestures post changes to
 * imageMatrix and push them to every decoration through applyMatrixToStickers, and drawEditor
 * paints the layers. The photo must be loaded and the frame decoded before EditorView is built,
 * because its constructor lays itself out from them. Saving goes through StoragePermissionHelper
 * with an action code; SaveImageTask calls saveComposite, which redraws the screen layers into a
 * larger bitmap, and the code then picks what follows: close, share, or the save screen.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import bigolive.filters.R;
import app.ads.config.AdCompletionCallback;
import app.ads.config.AdManager;
import app.ui.frame.catalog.FrameCatalog;
import com.editor.core.shared.lib.crop.CropFragment;
import com.editor.core.shared.lib.decorate.DecorateData;
import com.editor.core.shared.lib.decorate.DecorateTransform;
import com.editor.core.shared.lib.decorate.DecorationTextRenderer;
import com.editor.core.shared.lib.decorate.TextDecorateData;
import com.editor.core.shared.lib.decorate.TextDecorateView;
import com.editor.core.shared.lib.effect.BlurProcessor;
import com.editor.core.shared.lib.effect.EffectFragment;
import com.editor.core.shared.lib.effect.EffectSettings;
import app.ui.frame.FrameAdapter;
import app.ui.frame.FrameItem;
import app.ui.frame.StoragePermissionHelper;
import com.editor.core.shared.lib.common.AdPolicy;
import com.editor.core.shared.lib.common.AsyncTaskBase;
import com.editor.core.shared.lib.picker.BitmapLoader;
import com.editor.core.shared.lib.picker.PhotoPicker;
import com.editor.core.shared.lib.sticker.StickerData;
import com.editor.core.shared.lib.sticker.StickerEditHelper;
import com.editor.core.shared.lib.sticker.StickerView;
import com.editor.core.shared.lib.sticker.eraser.EraserSizeDialog;
import com.editor.core.shared.lib.sticker.eraser.EraserView;
import com.editor.core.shared.lib.image.ImageUtils;
import com.editor.core.shared.lib.image.RotationGesture;

import permissions.dispatcher.PermissionRequest;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.collage.SaveActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FrameActivity extends FragmentActivity {
	/**
	 * Icon for each footer button when it is not selected, indexed like pipButtons: 0 photo, 1
	 * layout, 2 blender, 3 blur. highlightButton restores these on the button that loses its
	 * highlight.
	 */
	public static final int[] pinkButtonIcons = new int[]{
			R.drawable.ic_frame_pic_pink,
			R.drawable.square_tools_pink,
			R.drawable.collage_border_pink,
			R.drawable.collage_blur_pink};
	/**
	 * Icons for the selected state, indexed the same way and shown on the red background that
	 * highlightButton sets.
	 */
	public static final int[] buttonIcons = new int[]{
			R.drawable.ic_frame_pic_white,
			R.drawable.square_tools,
			R.drawable.collage_border,
			R.drawable.collage_blur};
	public ArrayList<FrameItem> frameItems;
	public EditorView editorView;
	public AlertDialog dialog;
	public Animation slideInLeftAnim;
	public Animation slideOutLeftAnim;
	public Animation slideInRightAnim;
	public Animation slideOutRightAnim;
	/**
	 * Replaced in onCreate by the MAX_SIZE extra before the photo loads.
	 */
	public int maxSize = 600;
	/**
	 * Action codes handed to StoragePermissionHelper and compared in SaveImageTask.onPostExecute
	 * to choose what follows a successful write.
	 */
	public int saveAction = 4;
	public int shareAction = 5;
	public int saveOnlyAction = 3;
	public StickerEditHelper stickerManager;
	public DecorationTextRenderer textManager;

	/**
	 * Set from the screen density in onCreate. headerHeight offsets the unframed photo's top, and
	 * bottomPadding is taken off the editing area's height.
	 */
	public float headerHeight;
	public float bottomPadding;
	public ViewFlipper viewFlipper;
	public CropFragment cropFragment;
	public FragmentActivity hostActivity = this;
	public EffectFragment effectFragment;
	public TextView blurValueText;
	/**
	 * Chooses which photo is drawn or cropped: 0 or 2 use filteredBitmap when it exists, and any
	 * other value uses originalBitmap.
	 */
	public int displayMode = 2;
	public PhotoPicker photoPicker;
	public PhotoPicker.PhotoPickerCallback pickListener = new PhotoResultCallback();
	public float statusBarHeight;
	public RecyclerView.LayoutManager recyclerLayoutManager;
	public RecyclerView frameRecycler;
	public FrameAdapter frameAdapter;
	public Bitmap frameBackground;
	public Bitmap frameOverlay;
	/**
	 * originalBitmap is the photo placed in the frame, and filteredBitmap is its blurred or
	 * effect-processed copy of the same size. workingBitmap is the background photo drawn under
	 * the frame, and maskBitmap is only dropped when a background loads.
	 */
	public Bitmap originalBitmap;
	public Bitmap filteredBitmap;
	public Bitmap workingBitmap;
	public Bitmap maskBitmap;
	public RelativeLayout mainLayout;
	public LinearLayout frameSpinnerLayout;
	/**
	 * imageMatrix maps the photo to the screen, overlayMatrix the frame overlay, sourceMatrix the
	 * background photo and frameMatrix the black frame base. initLayout rebuilds all four.
	 */
	public Matrix imageMatrix;
	public Matrix overlayMatrix;
	public Matrix sourceMatrix;
	public Matrix frameMatrix;
	/**
	 * Reused by every getCombinedMatrix call, so anything holding it sees the values of the next
	 * call.
	 */
	public Matrix combinedMatrix = new Matrix();
	public Matrix extraMatrix = new Matrix();
	public Context context = this;
	public int screenHeight = 0;
	public int screenWidth = 0;
	/**
	 * Index into frameItems. 0 draws the photo with no frame, and any other index draws that
	 * catalog frame.
	 */
	public int selectedFrame = 1;
	/**
	 * Pending pick: 443 replaces the framed photo, 221 the background, and -1 means none.
	 */
	public int pickRequest = -1;
	public int stickerContainerId = R.id.sticker_grid_fragment_container;
	public StickerView stickerView;
	public FrameLayout stickerContainer;

	public EraserView eraserView;
	public int textContainerId = R.id.pip_text_view_fragment_container;
	/**
	 * Receives CropFragment's result. The coordinates are in photo pixels, because cropImage cuts
	 * both originalBitmap and filteredBitmap with them.
	 */
	public CropFragment.CropListener cropListener = new CropFragment.CropListener() {
		@Override
		public void onCancel() {
			getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
		}

		@Override
		public void onCrop(int left, int top, int right, int bottom) {
			editorView.cropImage(left, top, right, bottom);
			// The fragment's bitmap reference is cleared before removal, since cropImage may
			// already have recycled the bitmap it held.
			cropFragment.setBitmap(null);
			getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
		}
	};
	public SeekBar opacitySeekBar;
	/**
	 * Index of the highlighted footer button, or -1 when none is highlighted.
	 */
	public int selectedButton = -1;
	public Button[] pipButtons;

	/**
	 * Measured once after the first layout pass and 0 until then; while it is 0, initLayout uses
	 * the header_height dimension instead.
	 */
	public int footerHeight;

	/**
	 * Chosen by saveComposite and read afterwards for the media scan's MIME type.
	 */
	public String fileExtension = "jpg";
	public EffectSettings effectSettings;
	public LinearLayout stickerOptionsLayout;
	public LinearLayout eraserOptionsLayout;
	public LinearLayout transparentOptionsLayout;
	public FrameLayout stickerEditContainer;
	public FrameLayout eraserContainer;

	public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int id = seekBar.getId();
			int value = seekBar.getProgress();
			if (id == R.id.pip_blur_seek_bar) {
				// Progress is divided by four and clamped to 0..25: progress 60 gives radius 15,
				// and progress 130 gives 32.5, which becomes 25. The blur runs once when the
				// finger lifts, not on each step.
				float v = value / 4F;
				if (v > 25.0F) {
					v = 25.0F;
				}

				if (v < 0.0F) {
					v = 0.0F;
				}

				blurValueText.setText((int) v + "");
				editorView.setBlurRadius((int) v);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Opacity changes apply live, and the progress value is used directly as the alpha.
			if (seekBar.getId() == R.id.seekbar_sticker_opacity) {
				if (stickerView != null)
					stickerView.setBitmapAlpha(progress);
			} else {
				Paint paint;
				// Background alpha fades the photo clipped to the black frame base, and foreground
				// alpha fades the overlay or the unframed photo. Other bars, such as blur, stop
				// here.
				if (seekBar.getId() == R.id.skb_pip_background) {
					paint = editorView.backgroundPaint;
				} else if (seekBar.getId() == R.id.skb_pip_foreground) {
					paint = editorView.foregroundPaint;
				} else {
					return;
				}

				paint.setAlpha(progress);
				editorView.postInvalidate();
			}

		}
	};
	/**
	 * Mirrors the eraser's undo and redo history onto the two eraser buttons.
	 */
	public EraserView.EraserStageListener eraserStageListener = new EraserView.EraserStageListener() {
		@Override
		public void onUndoDisabled() {
			findViewById(R.id.btn_eraser_undo).setEnabled(false);
		}

		@Override
		public void onRedoEnabled() {
			findViewById(R.id.btn_eraser_redo).setEnabled(true);
		}

		@Override
		public void onRedoDisabled() {
			findViewById(R.id.btn_eraser_redo).setEnabled(false);
		}

		@Override
		public void onUndoEnabled() {
			findViewById(R.id.btn_eraser_undo).setEnabled(true);
		}
	};
	/**
	 * Called by a sticker when its editing starts or ends. The edited sticker is kept in
	 * stickerView for the eraser and opacity controls.
	 */
	public StickerView.StickerViewEditListener stickerListener = new StickerView.StickerViewEditListener() {
		@Override
		public void onEditStart(StickerView sticker) {
			// Panel 4 is the one with no footer button highlighted.
			switchPanel(4);
			stickerView = sticker;
			stickerEditContainer.setVisibility(View.VISIBLE);
			stickerOptionsLayout.setVisibility(View.VISIBLE);
			eraserOptionsLayout.setVisibility(View.GONE);
			transparentOptionsLayout.setVisibility(View.GONE);
			// Raised so the edit options sit above the sticker container and the panels.
			stickerEditContainer.bringToFront();
		}

		@Override
		public void onEditEnd(StickerView sticker) {
			// With stickerView null, the opacity bar changes nothing until another sticker starts
			// editing.
			stickerView = null;
			stickerEditContainer.setVisibility(View.GONE);
		}
	};

	/**
	 * Copies a desiredWidth by desiredHeight window whose top-left is at the given coordinates of
	 * the source. Drawing the source shifted by the negative offsets lands that window at the
	 * origin, and any part beyond the source stays transparent.
	 */
	public static Bitmap cropBitmap(Bitmap scaledBitmap, final int widthBasedCoordinateX, final int heightBasedCoordinateY, final int desiredWidth, final int desiredHeight, boolean filterEnabled) {
		Bitmap output = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setFilterBitmap(filterEnabled);
		// Example: an 800x600 source with x 100, y 0 and a 600x600 size keeps columns 100 to 699.
		canvas.drawBitmap(scaledBitmap, -widthBasedCoordinateX, -heightBasedCoordinateY, paint);
		return output;
	}

	/**
	 * Moves every decoration that has a base transform along with the photo. Each one is reset to
	 * its base, then given a copy of its data matrix with the image transform appended.
	 */
	public void applyMatrixToStickers(Matrix matrix) {
		if (matrix == null || stickerContainer == null || stickerContainer.getChildCount() <= 0) {
			return;
		} else {
			int count = stickerContainer.getChildCount();
			for (int index = 0; index < count; index++) {
				// Each child is cast to DecorateView, so any other child type throws
				// ClassCastException.
				DecorateView childView = (DecorateView) stickerContainer.getChildAt(index);
				DecorateData data = childView.getData();
				DecorateTransform baseTransform = data.getBaseTransform();
				// Decorations without a base transform stay where they are.
				if (baseTransform != null) {
					childView.setMatrix(baseTransform);
					DecorateTransform updated = new DecorateTransform(data.getMatrix());
					// The field combinedMatrix is appended, not the parameter; every shown caller
					// passes getCombinedMatrix(), which returns that same object.
					updated.postConcat(combinedMatrix);
					childView.setMatrix(updated);
					childView.postInvalidate();
				}
			}
		}
	}

	/**
	 * Returns an opaque black bitmap the size of the input. Only the input's width and height are
	 * kept, and none of its pixels.
	 */
	public final Bitmap fillWithBlack(Bitmap input) {
		Bitmap result = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.BLACK);
		// The input is recycled here, so callers must not use it after this call.
		input.recycle();
		return result;
	}

	public void setWorkingBitmap(Bitmap bitmap) {
		workingBitmap = bitmap;
	}

	/**
	 * Ends an eraser session. apply decides whether the erased bitmap replaces the sticker's
	 * source; without it, the strokes are dropped.
	 */
	public final void closeEraser(final boolean apply) {
		if (eraserView == null) {
			return;
		} else {
			if (apply) {
				stickerView.setStickerSource(eraserView.getSourceBitmap());
			}
			// openEraser hid the sticker by setting alpha 0, so the eraser's alpha is copied back
			// whether or not the edit is kept.
			stickerView.setBitmapAlpha(eraserView.getBitmapAlpha());
			eraserContainer.removeView(eraserView);
			eraserView = null;
			eraserOptionsLayout.setVisibility(View.GONE);
			stickerOptionsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Requires stickerView to be set by onEditStart, because the eraser is built on that sticker.
	 */
	public final void openEraser() {
		eraserView = new EraserView(this, stickerView);
		eraserView.setUndoRedoStageChangeListener(eraserStageListener);
		eraserContainer.addView(eraserView);
		stickerView.setBitmapAlpha(0);
		eraserOptionsLayout.setVisibility(View.VISIBLE);
		stickerOptionsLayout.setVisibility(View.GONE);

		// A new eraser has no history, so both buttons start disabled; eraserStageListener enables
		// them as strokes are made.
		findViewById(R.id.btn_eraser_undo).setEnabled(false);
		findViewById(R.id.btn_eraser_redo).setEnabled(false);
	}

	/**
	 * extraMatrix is cleared first, so the result is a copy of imageMatrix held in the shared
	 * combinedMatrix.
	 */
	public Matrix getCombinedMatrix() {
		combinedMatrix.reset();
		extraMatrix.reset();
		combinedMatrix.set(imageMatrix);
		combinedMatrix.postConcat(extraMatrix);
		return combinedMatrix;
	}

	/**
	 * Appends each catalog frame in catalog order, so list indices match catalog indices. A second
	 * call would add every frame again.
	 */
	public final void loadFrames() {
		for (FrameItem frame : FrameCatalog.FRAMES) {
			frameItems.add(frame);
		}
	}


	/**
	 * A null path starts nothing. Request code 357 goes with the start.
	 */
	public void openSaveActivity(String path) {
		Intent intent = new Intent(context, SaveActivity.class);
		if (path != null) {
			intent.putExtra("imagePath", path);
			intent.putExtra("folder", getString(R.string.directory));
			intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
			// Ads are requested on the save screen unless AdPolicy reports the ad-free state.
			intent.putExtra("should_show_ads", !AdPolicy.isAdFree(context));
			intent.putExtra("show_inter_ad", true);
			startActivityForResult(intent, 357);
		}
	}

	/**
	 * Only the decoded frame's size survives, because fillWithBlack turns it into a black
	 * rectangle. drawEditor uses that rectangle as the shape the photo is clipped to.
	 */
	public Bitmap decodeFrameBitmap(int frameResId) {
		return fillWithBlack(BitmapFactory.decodeResource(getResources(), frameResId));
	}

	/**
	 * The fragment opens on the unprocessed photo with effectSettings, which
	 * EditorView.setEffectSettings replaces after each applied effect.
	 */
	public void showEffectFragment() {
		effectFragment.loadImage(originalBitmap, effectSettings);
		setEffectPanelVisible(true);
	}

	/**
	 * Loads a background photo at half of maxSize, crops it to a centred square and blurs it into
	 * workingBitmap. A failed load leaves everything as it was.
	 */
	public final void loadPhotoFromPath(String path, int maxSize) {
		Bitmap photo = BitmapLoader.loadScaledBitmap(path, maxSize / 2, 0);

		if (photo != null) {
			// The previous working bitmap is released once the new one loaded, unless it is still
			// the photo itself (as set in onCreate). A failed load keeps it.
			if (workingBitmap != null && workingBitmap != originalBitmap) {
				workingBitmap.recycle();
			}
			workingBitmap = photo;

			Bitmap temp = null;

			// Crop the photo to a centred square
			if (photo.getWidth() > workingBitmap.getHeight()) {
				// Landscape example: a 400x300 photo starts at x = 200 - 150 = 50 and keeps a
				// 300x300 square. photo and workingBitmap are the same object here, so mixing them
				// in the test changes nothing.
				temp = cropBitmap(workingBitmap, photo.getWidth() / 2 - workingBitmap.getHeight() / 2, 0, workingBitmap.getHeight(), workingBitmap.getHeight(), false);
			} else if (workingBitmap.getWidth() < workingBitmap.getHeight()) {
				// Portrait example: a 300x400 photo starts at y = 50. A square photo makes no copy
				// and is kept as it is.
				temp = cropBitmap(workingBitmap, 0, photo.getHeight() / 2 - workingBitmap.getWidth() / 2, workingBitmap.getWidth(), workingBitmap.getWidth(), false);
			}

			// The uncropped load is recycled once the square copy exists.
			if (temp != null && workingBitmap != temp) {
				if (workingBitmap != null) {
					workingBitmap.recycle();
				}
				workingBitmap = temp;
			}

			if (maskBitmap != null) {
				maskBitmap.recycle();
			}
			maskBitmap = null;
			// The radius is round(9 * width / 400). A 300-pixel square gives round(6.75) = 7, and
			// a 60-pixel square gives round(1.35) = 1, which is raised to 2.
			int blurRadius = Math.round(9.0F * (float) Math.sqrt(workingBitmap.getWidth() * workingBitmap.getWidth() / 160000.0F));

			if (blurRadius < 2) {
				blurRadius = 2;
			}

			if (context != null) {
				// The blurred result becomes the background that sourceMatrix places under the
				// frame.
				workingBitmap = new BlurProcessor().blur(context, workingBitmap, blurRadius);
			}
		}

	}

	/**
	 * The action code becomes params[0] of SaveImageTask and decides what follows the write.
	 */
	public void startSaveTask(int saveAction) {
		new SaveImageTask().execute(saveAction);
	}

	/**
	 * The save screen opens only from the ad manager's completion callback, with the saved path
	 * captured.
	 */
	public void openSaveActivityAfterAd(final String path) {
		AdManager.showInterstitial(this, new AdCompletionCallback() {
			@Override
			public void onComplete() {
				openSaveActivity(path);
			}
		});
	}

	/**
	 * Each call builds a new picker wired to pickListener, replacing any previous one.
	 */
	public void initPhotoPicker() {
		photoPicker = new PhotoPicker(this);
		photoPicker.setCallback(pickListener);
	}


	/**
	 * Shows panel 0 to 4 in the flipper and highlights the matching footer button, or none for 4.
	 * The slide direction depends on the current and target panels, an index outside 0..4 changes
	 * nothing, and nothing happens before the flipper is found.
	 */
	public void switchPanel(int panelIndex) {
		if (viewFlipper != null) {
			int current = viewFlipper.getDisplayedChild();

			if (panelIndex == 0) {
				// The highlight is refreshed before the early return, so re-selecting the panel
				// already shown still marks its button.
				highlightButton(0);

				if (current == 0) {
					return;
				}

				viewFlipper.setInAnimation(slideInLeftAnim);
				viewFlipper.setOutAnimation(slideOutRightAnim);
				viewFlipper.setDisplayedChild(0);
			}

			if (panelIndex == 1) {
				highlightButton(1);

				if (current == 1) {
					return;
				}

				// Moving right from panel 0 slides in from the right; coming back from panels 2, 3
				// or 4 slides in from the left.
				if (current == 0) {
					viewFlipper.setInAnimation(slideInRightAnim);
					viewFlipper.setOutAnimation(slideOutLeftAnim);
				} else {
					viewFlipper.setInAnimation(slideInLeftAnim);
					viewFlipper.setOutAnimation(slideOutRightAnim);
				}

				viewFlipper.setDisplayedChild(1);
			}

			if (panelIndex == 2) {
				highlightButton(2);

				if (current == 2) {
					return;
				}

				// From panel 4 the move goes back, so it slides in from the left; from any other
				// panel it slides in from the right.
				if (current == 4) {
					viewFlipper.setInAnimation(slideInLeftAnim);
					viewFlipper.setOutAnimation(slideOutRightAnim);
				} else {
					viewFlipper.setInAnimation(slideInRightAnim);
					viewFlipper.setOutAnimation(slideOutLeftAnim);
				}

				viewFlipper.setDisplayedChild(2);
			}

			if (panelIndex == 3) {
				highlightButton(3);

				if (current == 3) {
					return;
				}

				if (current == 4) {
					viewFlipper.setInAnimation(slideInLeftAnim);
					viewFlipper.setOutAnimation(slideOutRightAnim);
				} else {
					viewFlipper.setInAnimation(slideInRightAnim);
					viewFlipper.setOutAnimation(slideOutLeftAnim);
				}

				viewFlipper.setDisplayedChild(3);
			}

			// Neutral state used while stickers, text or effects are being edited, with no button
			// left highlighted.
			if (panelIndex == 4) {
				highlightButton(-1);

				if (current == 4) {
					return;
				}

				viewFlipper.setInAnimation(slideInRightAnim);
				viewFlipper.setOutAnimation(slideOutLeftAnim);
				viewFlipper.setDisplayedChild(4);
			}
		}

	}

	/**
	 * Returns the previously highlighted button to its plain look, then highlights buttonIndex; -1
	 * only clears. Indices must stay within 0..3 to match the four buttons and both icon arrays.
	 */
	public final void highlightButton(int buttonIndex) {
		// The four buttons are looked up on first use and cached.
		if (pipButtons == null) {
			pipButtons = new Button[4];
			pipButtons[0] = findViewById(R.id.button_pip);
			pipButtons[1] = findViewById(R.id.button_pip_layout);
			pipButtons[2] = findViewById(R.id.button_pip_blender);
			pipButtons[3] = findViewById(R.id.button_pip_blur);
		}


		if (selectedButton >= 0) {
			pipButtons[selectedButton].setBackgroundResource(R.drawable.collage_footer_button);
			pipButtons[selectedButton].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, pinkButtonIcons[selectedButton]),
					null, null);
			pipButtons[selectedButton].setTextColor(ContextCompat.getColor(this, R.color.black_30));
		}

		if (buttonIndex >= 0) {
			pipButtons[buttonIndex].setBackgroundResource(R.color.red_main);
			pipButtons[buttonIndex].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, buttonIcons[buttonIndex]),
					null, null);
			pipButtons[buttonIndex].setTextColor(ContextCompat.getColor(this, R.color.white));
		}

		selectedButton = buttonIndex;
	}

	public void setEffectPanelVisible(boolean showEffectPanel) {
		if (showEffectPanel && effectFragment.isHidden()) {
			// commitAllowingStateLoss lets the change go through even after the activity state is
			// saved, though the change is then missing from that saved state.
			getSupportFragmentManager().beginTransaction().show(effectFragment).commitAllowingStateLoss();
		}

		if (!showEffectPanel && effectFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
		}

		// The container is raised in both cases.
		findViewById(R.id.pip_effect_fragment_container).bringToFront();
	}

	/**
	 * Rationale dialog for the storage permission. It cannot be dismissed by tapping outside, so
	 * the request continues only through proceed or cancel.
	 */
	public void showPermissionDialog(final PermissionRequest listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.proceed();
			}
		});
		builder.setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.cancel();
			}
		});
		builder.setTitle(R.string.permission_education_title);
		builder.setCancelable(false);
		builder.setMessage(R.string.permission_write_storage_rationale);
		builder.show();
	}

	/**
	 * Switches frames and lays the editor out again. Negative indices mean no frame.
	 */
	public final void applyFrame(int frame) {
		if (frame < 0) {
			frame = 0;
		}

		// No frame: the previous frame bitmaps are kept, which keeps initLayout's non-null guard
		// satisfied and lets the offsets still come from the last overlay.
		if (frame == 0) {
			selectedFrame = frame;
			if (editorView != null) {
				editorView.initLayout();
				editorView.invalidate();
			}
		} else {
			// Indices past the end are clamped to the last frame: with 10 frames, 15 becomes 9.
			selectedFrame = frame > frameItems.size() - 1 ? frameItems.size() - 1 : frame;

			if (frameOverlay != null) {
				frameOverlay.recycle();
			}
			// The overlay drawn on top comes from maskResId, and the black base comes from
			// frameResId.
			frameOverlay = BitmapFactory.decodeResource(getResources(), frameItems.get(selectedFrame).maskResId);
			if (frameBackground != null) {
				frameBackground.recycle();
			}
			frameBackground = decodeFrameBitmap(frameItems.get(selectedFrame).frameResId);
			// During the first call in onCreate the view does not exist yet, so only the bitmaps
			// are prepared; the view's constructor runs initLayout itself.
			if (editorView != null) {
				editorView.initLayout();
				editorView.invalidate();
			}

			ImageUtils.onImageUpdated(context);
		}
	}

	public void myClickHandler(View view) {
		// Any click first drops an open eraser edit without keeping it and deselects the current
		// sticker.
		closeEraser(false);
		if (stickerView != null) {
			stickerView.setViewSelected(false);
		}
		int id = view.getId();
		if (id == R.id.button_pip_replace) {
			// The third item only closes the dialog; PickSourceListener acts on items 0 and 1.
			CharSequence[] options = new CharSequence[]{getString(R.string.pip_lib_foreground), getString(R.string.pip_lib_background), "Cancel"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.pip_lib_select_image));
			builder.setItems(options, new PickSourceListener());
			builder.create().show();
			return;
		} else if (id == R.id.button_pip_sticker) {
			switchPanel(4);
			if (stickerManager != null) {
				stickerManager.openStickerGrid(hostActivity, stickerContainer, stickerContainerId, stickerListener);
			}
		} else if (id == R.id.button_pip_text) {
			switchPanel(4);
			if (textManager != null) {
				textManager.openTextEditor(hostActivity, stickerContainer, textContainerId);
			}
		} else if (id == R.id.button_pip_adj) {
			switchPanel(4);
			showEffectFragment();
		} else if (id == R.id.button_pip) {
			switchPanel(0);
		} else if (id == R.id.button_save_pip_image) {
			// Requests storage access with saveOnlyAction before anything is written.
			StoragePermissionHelper.requestStoragePermission(this, saveOnlyAction);
		} else if (id == R.id.button_cancel_pip_image) {
			showSaveDialog();
		} else if (id == R.id.button_pip_layout) {
			switchPanel(1);
		} else if (id == R.id.button_straighten_rotate_left) {
			// Transform codes: 3 turns left, 2 turns right, 4 flips horizontally, 5 flips
			// vertically and 0 resets the layout.
			editorView.applyTransform(3);
		} else if (id == R.id.button_straighten_rotate_right) {
			editorView.applyTransform(2);
		} else if (id == R.id.button_straighten_flip_horizontal) {
			editorView.applyTransform(4);
		} else if (id == R.id.button_straighten_flip_vertical) {
			editorView.applyTransform(5);
		} else if (id == R.id.nocrop_center) {
			editorView.applyTransform(0);
		} else if (id == R.id.button_pip_crop) {
			showCropFragment();
		} else if (id == R.id.button_pip_blur) {
			switchPanel(3);
		} else if (id == R.id.button_pip_blender) {
			switchPanel(2);
		} else {
			// Any other id belongs to the effect panel's buttons and is passed on only while that
			// panel is visible.
			if (effectFragment != null && effectFragment.isVisible()) {
				effectFragment.handleClick(view.getId());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The picker may be gone if the activity was recreated while the chooser was open.
			if (photoPicker == null) initPhotoPicker();
			if (requestCode == 443) {
				// pickRequest is set before the picker gets the result, because
				// PhotoResultCallback branches on it: 443 for the framed photo, 221 for the
				// background.
				pickRequest = 443;
				photoPicker.handleResult(data);
			}
			if (requestCode == 221) {
				pickRequest = 221;
				photoPicker.handleResult(data);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// While the sticker editor is on screen, back steps out one layer at a time and returns on
		// every path without leaving the activity.
		if (eraserContainer.isShown()) {
			if (transparentOptionsLayout.isShown()) {
				stickerOptionsLayout.setVisibility(View.VISIBLE);
				transparentOptionsLayout.setVisibility(View.GONE);
				return;
			}

			if (eraserOptionsLayout.isShown()) {
				closeEraser(false);
				return;
			}

			if (stickerOptionsLayout.isShown() && stickerView != null) {
				stickerView.setViewSelected(false);
			}
			return;
		} else {
			// The managers are recreated if missing so the chain below can ask them.
			if (stickerManager == null) {
				stickerManager = new StickerEditHelper();
			}
			if (textManager == null) {
				textManager = new DecorationTextRenderer();
			}

			// A visible crop fragment takes back first. Otherwise each handler is asked in turn,
			// and the first one that consumes it stops the chain.
			if (cropFragment == null || !cropFragment.isVisible()) {
				if (textManager == null || !textManager.handleBackPress(hostActivity)) {
					if (textManager == null || !textManager.dismissFragment(hostActivity)) {
						if (stickerManager == null || !stickerManager.handleBackPress()) {
							// A selected decoration is deselected first. Otherwise the effect
							// panel, then the neutral panel, then the save dialog are tried in turn.
							if (textManager == null || stickerContainer == null || !DecorationTextRenderer.clearSelection(stickerContainer)) {
								if (effectFragment != null && effectFragment.isVisible()) {
									// An effect fragment that does not consume back itself is
									// hidden.
									if (!effectFragment.handleBackPress()) {
										setEffectPanelVisible(false);
									}
								} else if (viewFlipper.getDisplayedChild() != 4) {
									// Back from a tool panel returns to the neutral panel 4, and
									// back from panel 4 offers to save.
									switchPanel(4);
								} else {
									showSaveDialog();
								}
							}
						}
					}
				}
			} else {
				cropFragment.onBackPressed();
				return;
			}
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);

		float density=getResources().getDisplayMetrics().density;

		// Initialize responsive UI layout margins
		headerHeight = 92 * density;
		// At density 2, headerHeight is 184 pixels and bottomPadding is 280.
		bottomPadding = 140*density;
		Bundle extras = getIntent().getExtras();
		// The image path, MAX_SIZE and orientation extras are read here, and the photo is scaled
		// down to MAX_SIZE on load.
		String imagePath = extras.getString("selectedImagePath");
		maxSize = extras.getInt("MAX_SIZE");
		int orientation = extras.getInt("orientationImage");
		originalBitmap = BitmapLoader.loadScaledBitmap(imagePath, maxSize, orientation);
		// On a failed load the activity finishes, and none of the views below are wired up.
		if (originalBitmap == null) {
			Toast toast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			finish();
		} else {
			// workingBitmap starts as the photo itself; drawEditor and loadPhotoFromPath treat
			// that as no background chosen yet.
			setWorkingBitmap(originalBitmap);
			WindowManager wm = getWindowManager();

			// getSize needs API 13, so older devices read the deprecated width and height.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				wm.getDefaultDisplay().getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			} else {
				Display display = wm.getDefaultDisplay();
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}

			frameRecycler = findViewById(R.id.pip_recyler);
			frameRecycler.setHasFixedSize(true);
			recyclerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
			frameRecycler.setLayoutManager(recyclerLayoutManager);

			frameItems = new ArrayList<>();
			loadFrames();
			frameAdapter = new FrameAdapter(frameItems);
			frameAdapter.setSelectionListener(new FrameSelectListener());
			// Frame 1 is decoded before EditorView exists, because the view's constructor lays out
			// against frameBackground and frameOverlay.
			applyFrame(selectedFrame);
			frameRecycler.setAdapter(frameAdapter);

			// Adapter items sit one past the incoming position, so incoming 0 selects item 1.
			// Without the extra, item 1 is selected.
			int selectedPos = extras.getInt("selected_position", -1);
			if (selectedPos == -1) {
				frameAdapter.selectFrame(1, false);
			} else {
				frameAdapter.selectFrame(selectedPos + 1, false);
				recyclerLayoutManager.scrollToPosition(selectedPos + 1);
			}

			mainLayout = findViewById(R.id.layout_pip_main);
			statusBarHeight=ImageUtils.getStatusBarHeight(this);
			// Built only after the photo, screen size, status bar height and frame bitmaps exist,
			// since its constructor reads all of them.
			editorView = new EditorView(this);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			mainLayout.addView(editorView, params);

			viewFlipper = findViewById(R.id.pip_view_flipper);
			slideInLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
			slideOutLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			slideInRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
			slideOutRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
			// The animations are loaded first because switchPanel sets them on the flipper for any
			// real switch.
			switchPanel(0);

			frameSpinnerLayout = findViewById(R.id.ll_frame_sp);
			AdManager.loadBanner(this, frameSpinnerLayout, 1);

			stickerContainer = findViewById(R.id.sticker_view_container);
			stickerContainer.bringToFront();
			// Every decoration added to the container gets a touch-up listener through
			// HierarchyListener.
			stickerContainer.setOnHierarchyChangeListener(new HierarchyListener());
			// Each bringToFront puts a view above everything raised before it, so the order of
			// these calls sets the stacking.
			viewFlipper.bringToFront();
			findViewById(R.id.rlt_pip_decoration_line).bringToFront();
			final View footerLayout = findViewById(R.id.pip_footer);
			// Reads the footer height once after the first layout, then removes itself;
			// removeOnGlobalLayoutListener only exists from API 16.
			footerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						footerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						footerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					footerHeight = footerLayout.getHeight();
				}
			});
			footerLayout.bringToFront();
			findViewById(R.id.pip_header).bringToFront();

			findViewById(R.id.rlt_collage_decoration).bringToFront();
			findViewById(textContainerId).bringToFront();
			textManager = new DecorationTextRenderer();

			findViewById(stickerContainerId).bringToFront();
			stickerManager = new StickerEditHelper();

			// After recreation, the fragments restored by the system are reattached to the sticker
			// container.
			if (savedInstanceState != null) {
				if (textManager != null) textManager.restoreFragment(hostActivity, stickerContainer, textContainerId);
				if (stickerManager != null) stickerManager.restoreFragment(hostActivity, stickerContainer);
			}

			((SeekBar) findViewById(R.id.skb_pip_foreground)).setOnSeekBarChangeListener(this.seekBarListener);
			((SeekBar) findViewById(R.id.skb_pip_background)).setOnSeekBarChangeListener(this.seekBarListener);
			((SeekBar) findViewById(R.id.pip_blur_seek_bar)).setOnSeekBarChangeListener(this.seekBarListener);
			blurValueText = findViewById(R.id.pip_blur_text_view);

			// The settings exist before initEffectFragment, which may load them into a restored
			// fragment.
			effectSettings = new EffectSettings();
			initEffectFragment();

			stickerEditContainer = findViewById(R.id.fl_sticker_edit);
			eraserContainer = findViewById(R.id.fl_eraser_sticker);
			stickerOptionsLayout = findViewById(R.id.ll_sticker_edit_option);
			eraserOptionsLayout = findViewById(R.id.ll_sticker_edit_eraser);
			transparentOptionsLayout = findViewById(R.id.ll_sticker_edit_transparent);

			opacitySeekBar = findViewById(R.id.seekbar_sticker_opacity);
			opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);
		}
	}

	@Override
	public void onDestroy() {
		// Releases the photo, background and frame bitmaps and clears their fields.
		if (workingBitmap != null) {
			workingBitmap.recycle();
		}
		workingBitmap = null;

		if (frameBackground != null) {
			frameBackground.recycle();
		}
		frameBackground = null;
		if (frameOverlay != null) {
			frameOverlay.recycle();
		}
		frameOverlay = null;

		if (originalBitmap != null) {
			originalBitmap.recycle();
		}
		originalBitmap = null;

		super.onDestroy();
	}


	/**
	 * Handles the sticker edit panel. The eraser buttons use eraserView directly, so they rely on
	 * openEraser having run.
	 */
	public void onEditStickerBtnClick(View v) {
		switch (v.getId()) {
			case R.id.btn_sticker_eraser_hardness:
				// The dialog opens with the current value and writes each change straight back to
				// the eraser.
				EraserSizeDialog.show(this, EraserSizeDialog.EraserValueType.HARDNESS, (int) eraserView.getBlurRadius(), new EraserSizeDialog.EraserValueListener() {
					@Override
					public void onValueChanged(int newValue) {
						eraserView.setBlurRadius(newValue);
					}
				});
				break;
			case R.id.btn_sticker_eraser_size:
				EraserSizeDialog.show(this, EraserSizeDialog.EraserValueType.SIZE, (int) eraserView.getStrokeWidth(), new EraserSizeDialog.EraserValueListener() {
					@Override
					public void onValueChanged(int newValue) {
						eraserView.setStrokeWidth(newValue);
					}
				});
				break;
			case R.id.btn_sticker_eraser:
				openEraser();
				break;
			case R.id.btn_sticker_transparent:
				stickerOptionsLayout.setVisibility(View.GONE);
				transparentOptionsLayout.setVisibility(View.VISIBLE);
				// The bar starts at the sticker's current alpha.
				opacitySeekBar.setProgress(stickerView.getBitmapAlpha());
				break;
			case R.id.btn_eraser_undo:
				eraserView.undo();
				break;
			case R.id.btn_eraser_redo:
				eraserView.redo();
				break;
			case R.id.btn_eraser_sticker_done:
				closeEraser(true);
				break;
			case R.id.btn_transparent_sticker_done:
				stickerOptionsLayout.setVisibility(View.VISIBLE);
				transparentOptionsLayout.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results go to StoragePermissionHelper after the platform handling.
		StoragePermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The managers and the container may be missing, so they are recreated before the text
		// state is read back.
		if (textManager == null) {
			textManager = new DecorationTextRenderer();
		}
		if (stickerManager == null) {
			stickerManager = new StickerEditHelper();
		}

		if (stickerContainer == null) {
			stickerContainer = findViewById(R.id.sticker_view_container);
			stickerContainer.bringToFront();
		}

		if (textManager != null) {
			// Text decorations are rebuilt from the bundle into the sticker container.
			textManager.restoreState(hostActivity, savedInstanceState, stickerContainer, textContainerId, null);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (textManager != null) {
			// Only the text decorations go into the bundle here.
			textManager.saveState(outState, stickerContainer, null);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the cropper on the photo as currently displayed: the processed copy when displayMode
	 * is 0 or 2 and one exists, otherwise the original. A fragment already registered under the
	 * tag is reused and given the listener and bitmap again.
	 */
	public void showCropFragment() {
		findViewById(R.id.crop_fragment_container).bringToFront();
		cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
		if (cropFragment == null) {
			cropFragment = new CropFragment();
			cropFragment.setCropListener(cropListener);

			if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
				if (displayMode == 0 || displayMode == 2) {
					cropFragment.setBitmap(filteredBitmap);
				} else {
					cropFragment.setBitmap(originalBitmap);
				}
			} else {
				cropFragment.setBitmap(originalBitmap);
			}

			// The fragment gets the activity's launch extras as its arguments.
			cropFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, cropFragment, "crop_fragment").commitAllowingStateLoss();
		} else {
			cropFragment.setCropListener(cropListener);

			if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
				if (displayMode == 0 || displayMode == 2) {
					cropFragment.setBitmap(filteredBitmap);
				} else {
					cropFragment.setBitmap(originalBitmap);
				}
			} else {
				cropFragment.setBitmap(originalBitmap);
			}
		}

	}

	/**
	 * Sets the effect fragment up once; later calls do nothing because effectFragment is already
	 * set.
	 */
	public void initEffectFragment() {
		if (effectFragment == null) {
			// After recreation the fragment manager may already hold the fragment under this tag.
			// That one gets the current photo and settings instead of new arguments.
			effectFragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
			if (effectFragment == null) {
				effectFragment = new EffectFragment();
				effectFragment.setArguments(getIntent().getExtras());
				try {
					getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container, effectFragment, "FULL_FRAGMENT").commitAllowingStateLoss();
				} catch (Exception e) {
				}

			} else {
				effectFragment.loadImage(originalBitmap, effectSettings);
			}

			try {
				// The panel starts hidden, and showEffectFragment reveals it.
				getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
			} catch (Exception e) {
			}

			effectFragment.setEffectListener(new EffectFragment.EffectListener() {
				@Override
				public void onEffectApplied(Bitmap bitmap, EffectSettings settings) {
					// The returned bitmap replaces filteredBitmap and is drawn in the photo's
					// place when displayMode is 0 or 2. The settings are copied for the next
					// opening.
					filteredBitmap = bitmap;
					editorView.setEffectSettings(settings);
					editorView.postInvalidate();
					getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
					editorView.postInvalidate();
				}

				@Override
				public void onEffectCancelled() {
					setEffectPanelVisible(false);
					editorView.postInvalidate();
				}
			});
			findViewById(R.id.pip_effect_fragment_container).bringToFront();
		}
	}

	/**
	 * Yes saves through the permission helper with saveAction, which closes the editor after the
	 * write. No only closes the dialog, and the neutral button leaves without saving.
	 */
	public final void showSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.save_image_lib_save_image_message));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StoragePermissionHelper.requestStoragePermission(FrameActivity.this, saveAction);
			}
		});
		builder.setNegativeButton(getString(R.string.negative_dialog_button), new CancelClickListener());
		builder.setNeutralButton(getString(R.string.save_image_lib_save_no), new FinishClickListener());
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs after the picker has a path and uses pickRequest to tell whether the framed photo or
	 * the background was picked.
	 */
	public class PhotoResultCallback implements PhotoPicker.PhotoPickerCallback {

		@Override
		public void onImagePicked() {
			// loadSize comes from ImageUtils.computeSize with a base of 600.
			int loadSize = ImageUtils.computeSize(context, 1, 600.0F);
			String selectedPath = photoPicker.imagePath;
			if (pickRequest == 443) {
				Bitmap tempPickedBitmap = BitmapLoader.loadScaledBitmap(selectedPath, loadSize, 0);
				// A failed load clears the pending request and leaves the current photo and layout
				// untouched.
				if (tempPickedBitmap == null) {
					pickRequest = -1;
					return;
				}

				if (originalBitmap != null) {
					originalBitmap.recycle();
				}

				originalBitmap = tempPickedBitmap;

				// The processed copy belonged to the old photo, so it is dropped.
				if (filteredBitmap != null) {
					filteredBitmap.recycle();
				}

				filteredBitmap = null;

				if (editorView != null) {
					// The blur goes with the old photo too: the bar and the photo start sharp.
					editorView.blurRadius = 0;
					((SeekBar) findViewById(R.id.pip_blur_seek_bar)).setProgress(0);
					blurValueText.setText("0");
					// The view's photo size follows the new photo, as after a crop: rotate and
					// flip pivot on its centre.
					editorView.bitmapWidth = originalBitmap.getWidth();
					editorView.bitmapHeight = originalBitmap.getHeight();
					editorView.updatePaths();
					editorView.initLayout();
					editorView.invalidate();
				}

				// Cleared here so the background branch below is skipped.
				pickRequest = -1;
			}

			if (pickRequest == 221) {
				// A background pick goes through loadPhotoFromPath, which squares it and blurs it
				// into workingBitmap.
				loadPhotoFromPath(selectedPath, loadSize);
			}

			// Both kinds of pick end with a new layout, which also rebuilds sourceMatrix for the
			// new background's width.
			if (editorView != null) {
				editorView.initLayout();
				editorView.invalidate();
			}

			pickRequest = -1;
		}
	}

	/**
	 * Re-applies a frame when the position changes, or when the adapter reports zoomed for the
	 * same position.
	 */
	public class FrameSelectListener implements FrameAdapter.SelectionListener {
		@Override
		public void onFrameSelected(int position, boolean zoomed) {
			if (selectedFrame != position || zoomed) {
				applyFrame(position);
			}
		}
	}

	/**
	 * Draws the composite and handles gestures on the activity's shared bitmaps and matrices.
	 * initLayout builds the matrices, gestures post changes to imageMatrix, and drawEditor paints
	 * either to the screen or, from saveComposite, to the output bitmap.
	 */
	public class EditorView extends View {
		/**
		 * Degrees turned with the rotate buttons, in steps of 90; cleared by initLayout.
		 */
		public int quarterTurns = 0;
		/**
		 * Top-left of the frame overlay on screen, set by initLayout.
		 */
		public float offsetX;
		public float offsetY;
		/**
		 * foregroundPaint draws the overlay or the unframed photo, backgroundPaint the black base,
		 * and maskPaint the photo clipped into the frame. The two alpha bars set the first two.
		 */
		public Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public RectF imageRect;
		/**
		 * Guide lines in photo pixels; the Screen paths hold them mapped through imageMatrix for
		 * drawing.
		 */
		public Path horizontalGuide = new Path();
		public Path horizontalGuideScreen = new Path();
		public Path verticalGuide = new Path();
		public Path verticalGuideScreen = new Path();
		/**
		 * Requested long side of the saved image, passed to ImageUtils.getMaxImageSize.
		 */
		public int targetSize = 1280;
		public float bitmapWidth = 0;
		public float bitmapHeight = 0;
		/**
		 * Editing area: the full screen width, and the screen height less bottomPadding.
		 */
		public float viewHeight;
		public float viewWidth;
		/**
		 * Screen height left for the frame after padding, status bar, header and footer.
		 */
		public float availableHeight;
		public RectF transformedBounds = new RectF();
		public RectF baseBounds = new RectF();
		/**
		 * Screen pixels per overlay pixel, shared by the overlay, the black base and the framed
		 * photo.
		 */
		public float fitScale;
		public Paint guidePaint = new Paint();
		/**
		 * Gesture angle already applied to imageMatrix during the current two-finger turn.
		 */
		public float rotation = 0;
		public boolean guideVisible = false;
		/**
		 * Snap window in degrees around each right angle.
		 */
		public float snapTolerance = 4;

		public float lastX;
		public float lastY;
		public float[] mappedPoint = new float[2];
		public RotationGesture rotationDetector;
		public int blurRadius = 0;
		public int activePointerId = MotionEvent.INVALID_POINTER_ID;
		public ScaleGestureDetector scaleDetector;
		// Snaps the rotation to right angles when it comes close to one
		public RotationGesture.RotationGestureListener rotationListener = new RotationGesture.RotationGestureListener() {
			@Override
			public void onRotation(RotationGesture rotationGesture) {
				float targetDegrees = rotationGesture.getAngle();
				// Posting rotation - targetDegrees turns the matrix by that many degrees, which
				// moves getRotationAngle by targetDegrees - rotation. So angle - rotation +
				// targetDegrees predicts the angle after this event, and within snapTolerance of
				// 0, ±90 or ±180 the target is shifted to land exactly on it.
				float angle = getRotationAngle(imageMatrix);
				// Already at a right angle: the gesture must move snapTolerance degrees from the
				// last applied angle before the image leaves it, and rotation is not updated while
				// the image is held there.
				if (angle == 0.0f || angle == 90.0f || angle == 180.0f || angle == -180.0f || angle == -90.0f) {
					if (Math.abs(rotation - targetDegrees) < snapTolerance) {
						guideVisible = true;
						return;
					}
				}

				if (Math.abs(angle - rotation + targetDegrees) < snapTolerance) {
					// Example: angle 3, rotation 10 and gesture 8 predict 3 - 10 + 8 = 1, within 4
					// of 0. targetDegrees becomes 7, and the posted 3-degree turn lands exactly on
					// 0.
					targetDegrees = rotation - angle;
					guideVisible = true;
				} else if (Math.abs(90.0f - (angle - rotation + targetDegrees)) < snapTolerance) {
					targetDegrees = (90.0f + rotation) - angle;
					guideVisible = true;
				} else if (Math.abs(180.0f - (angle - rotation + targetDegrees)) < snapTolerance) {
					targetDegrees = (180.0f + rotation) - angle;
					guideVisible = true;
				} else if (Math.abs(-180.0f - (angle - rotation + targetDegrees)) < snapTolerance) {
					targetDegrees = (rotation - 180.0f) - angle;
					guideVisible = true;
				} else if (Math.abs(-90.0f - (angle - rotation + targetDegrees)) < snapTolerance) {
					targetDegrees = (rotation - 90.0f) - angle;
					guideVisible = true;
				} else {
					guideVisible = false;
				}

				// Only the change since the last event is posted, pivoting on the photo's centre
				// on screen.
				imageMatrix.postRotate(rotation - targetDegrees, getCenterPoint().x, getCenterPoint().y);
				rotation = targetDegrees;
				invalidate();
			}
		};
		/**
		 * Scratch values for reading imageMatrix, filled by initLayout and by the pinch floor.
		 */
		public float[] matrixValues = new float[9];
		public RectF canvasBounds = new RectF();
		/**
		 * A floor for the image's scale factor after pinching.
		 */
		public float minScale = 0.05F;
		/**
		 * Set on each touch-down: a drag only moves the photo when it started inside frameBounds.
		 */
		public boolean touchOutside = true;
		/**
		 * Screen rectangle of the black frame base, used for that hit test.
		 */
		public RectF frameBounds = new RectF();
		public float[] tempPoint = new float[2];
		/**
		 * Reused by getCenterPoint, so each call overwrites the point the previous call returned.
		 */
		public PointF centerPoint = new PointF();
		/**
		 * Own copy of the screen width, refreshed by initLayout.
		 */
		public float screenWidth;

		public EditorView(Context context) {
			super(context);

			// SRC_IN keeps the photo only where the layer already has alpha and takes that alpha,
			// so the photo is cut to the black base's rectangle and opacity.
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			this.screenWidth = FrameActivity.this.screenWidth;
			this.updateViewport();
			// initLayout runs before bitmapWidth and bitmapHeight are set; it reads originalBitmap
			// directly, so it does not depend on them.
			this.initLayout();
			this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
			this.bitmapWidth = originalBitmap.getWidth();
			this.bitmapHeight = originalBitmap.getHeight();
			this.rotationDetector = new RotationGesture(this.rotationListener);
			this.imageRect = new RectF(0, 0, this.bitmapWidth, this.bitmapHeight);
			// Dash length is a fortieth of the screen width and the stroke a sixth of that: at
			// 1080 pixels, dashes and gaps are 27 pixels with a 4.5-pixel stroke. 5 is used when
			// the width is not positive.
			float lineSpace = FrameActivity.this.screenWidth / 40.0F;
			if (lineSpace <= 0) {
				lineSpace = 5.0F;
			}
			float strokeWidth = lineSpace / 6.0F;
			if (strokeWidth <= 0) {
				strokeWidth = 5.0F;
			}
			this.guidePaint.setStrokeWidth(strokeWidth);
			this.guidePaint.setPathEffect(new DashPathEffect(new float[]{lineSpace, lineSpace}, 0));
			this.guidePaint.setStyle(Paint.Style.STROKE);
			this.updatePaths();
		}

		/**
		 * Refreshes the photo's screen rectangle and re-applies the image transform to the
		 * decorations after a drag or pinch.
		 */
		public final void updateBounds() {
			transformedBounds.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
			imageMatrix.mapRect(transformedBounds);
			baseBounds.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

			FrameActivity.this.applyMatrixToStickers(getCombinedMatrix());
		}

		/**
		 * Paints in layers: background photo, then the black base and the clipped photo in one
		 * layer, then the overlay; without a frame, the photo alone. Guides come last.
		 */
		public final void drawEditor(Canvas canvas) {
			if (selectedFrame != 0) {
				canvasBounds.set(0, 0, FrameActivity.this.screenWidth, FrameActivity.this.screenHeight);
				// The background photo lies under the frame and shows where the frame paints are
				// translucent, once one was picked (until then workingBitmap is the photo itself).
				if (workingBitmap != null && workingBitmap != originalBitmap && !workingBitmap.isRecycled()) {
					canvas.drawBitmap(workingBitmap, sourceMatrix, null);
				}
				if (frameBackground != null && !frameBackground.isRecycled()) {
					// The base and the photo share one offscreen layer, so SRC_IN sees only the
					// base and not the background photo below it.
					int saveCount = canvas.saveLayer(canvasBounds, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawBitmap(frameBackground, frameMatrix, backgroundPaint);
					if (originalBitmap != null && !originalBitmap.isRecycled()) {
						if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
							if (displayMode == 0 || displayMode == 2) {
								canvas.drawBitmap(filteredBitmap, imageMatrix, maskPaint);
							} else {
								canvas.drawBitmap(originalBitmap, imageMatrix, maskPaint);
							}
						} else {
							canvas.drawBitmap(originalBitmap, imageMatrix, maskPaint);
						}
					}
					canvas.restoreToCount(saveCount);
				}

				if (frameOverlay != null && !frameOverlay.isRecycled()) {
					// The overlay is drawn last, above the photo.
					canvas.drawBitmap(frameOverlay, overlayMatrix, foregroundPaint);
				}
			} else if (originalBitmap != null && !originalBitmap.isRecycled()) {
				// No frame: the photo alone, through foregroundPaint.
				if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
					if (displayMode == 0 || displayMode == 2) {
						canvas.drawBitmap(filteredBitmap, imageMatrix, foregroundPaint);
					} else {
						canvas.drawBitmap(originalBitmap, imageMatrix, foregroundPaint);
					}
				} else {
					canvas.drawBitmap(originalBitmap, imageMatrix, foregroundPaint);
				}
			}

			if (guideVisible) {
				// The guides follow the photo's current transform and show only while a turn is
				// snapped.
				verticalGuide.transform(imageMatrix, verticalGuideScreen);
				horizontalGuide.transform(imageMatrix, horizontalGuideScreen);
				canvas.drawPath(verticalGuideScreen, guidePaint);
				canvas.drawPath(horizontalGuideScreen, guidePaint);
			}

		}

		/**
		 * Maps the photo's centre, in photo pixels, to the screen; turns and flips pivot here. The
		 * returned point is shared.
		 */
		public PointF getCenterPoint() {
			if (centerPoint == null) {
				centerPoint = new PointF();
			}

			if (tempPoint == null) {
				tempPoint = new float[2];
			}

			float x = bitmapWidth / 2;
			float y = bitmapHeight / 2;
			tempPoint[0] = x;
			tempPoint[1] = y;

			imageMatrix.mapPoints(tempPoint);
			centerPoint.set(tempPoint[0], tempPoint[1]);
			return centerPoint;
		}

		public float[] getImageCenter() {
			// Centre of the black frame base on screen. Pinches pivot here, not on the fingers'
			// focus, and the returned array is reused.
			float x = frameBackground.getWidth() / 2.0F;
			float y = frameBackground.getHeight() / 2.0F;
			mappedPoint[0] = x;
			mappedPoint[1] = y;
			frameMatrix.mapPoints(mappedPoint);
			return mappedPoint;
		}

		/**
		 * The result is rounded to a whole degree in -180..180, so exact comparisons with right
		 * angles work. A horizontal flip alone reads 180, because MSCALE_X becomes -1.
		 */
		public float getRotationAngle(Matrix m) {
			float[] matrixValues = new float[9];
			m.getValues(matrixValues);
			float scaleX = matrixValues[Matrix.MSCALE_X];
			float skewX = matrixValues[Matrix.MSKEW_X];
			// Scale cancels inside atan2, so only the direction of the first matrix row counts.
			// For a pure rotation by t degrees, MSKEW_X is -sin t, so this yields -t.
			double angle = Math.atan2(skewX, scaleX);
			angle = Math.toDegrees(angle);
			return Math.round(angle);
		}

		public boolean fitsHeight() {
			// Example: screen width 1080 and a 1000x1500 overlay give scale 1.08 and height 1620.
			// With 1500 available it does not fit, and initLayout then scales by height.
			float scale = screenWidth / frameOverlay.getWidth();
			return availableHeight >= frameOverlay.getHeight() * scale;
		}

		/**
		 * Redraws the screen composite into a bitmap whose long side is about outputSize, writes
		 * it as PNG or JPEG, and returns the path, or null when nothing was written.
		 */
		public final String saveComposite() {
			int outputSize = ImageUtils.getMaxImageSize(context, targetSize);
			Bitmap bitmap;
			Canvas canvas;
			int width;
			float x = 0;
			float y = 0;
			float scale = 0;

			if (selectedFrame == 0) {

				int bmpWidth = originalBitmap.getWidth();
				int bmpHeight = originalBitmap.getHeight();

				// Example: a 1080x1640 area and a 2000x1000 photo give min(0.54, 1.64) = 0.54, a
				// 1080x540 area at x = 0 and y = header + 550, matching initLayout's placement.
				float minScale = Math.min(viewWidth / bmpWidth, viewHeight / bmpHeight);
				x = (viewWidth - (bmpWidth * minScale)) / 2;
				y = FrameActivity.this.headerHeight + (viewHeight - (bmpHeight * minScale)) / 2;

				int tmpWidth = (int) (bmpWidth * minScale);
				int tmpHeight = (int) (bmpHeight * minScale);

				// The longer side becomes outputSize: with 1280, the 1080x540 area becomes
				// 1280x640.
				scale = (float) outputSize / Math.max(tmpWidth, tmpHeight);

				width = (int) (tmpWidth * scale);
				int height = (int) (tmpHeight * scale);

				// A size that rounds to 0 falls back to the on-screen size.
				bitmap = Bitmap.createBitmap(width > 0 ? width : tmpWidth, height > 0 ? height : tmpHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			} else {
				// Framed: the output covers the overlay's screen rectangle, starting at its
				// top-left.
				x = offsetX;
				y = offsetY;
				width = frameOverlay.getWidth();
				int height = frameOverlay.getHeight();
				if (fitsHeight()) {
					scale = Math.min(viewWidth / width, viewHeight / height);
				} else {
					scale = fitScale;
				}

				int tmpWidth = (int) (width * scale);
				int tmpHeight = (int) (height * scale);

				scale = (float) outputSize / Math.max(tmpWidth, tmpHeight);
				width = (int) (tmpWidth * scale);

				height = (int) (tmpHeight * scale);

				bitmap = Bitmap.createBitmap(width > 0 ? width : tmpWidth, height > 0 ? height : tmpHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			}

			Matrix matrix = new Matrix();
			matrix.reset();
			// Translating then scaling maps the screen point (x, y) to the output origin, so
			// drawEditor can redraw with its screen matrices.
			matrix.postTranslate(-x, -y);
			matrix.postScale(scale, scale);
			canvas.setMatrix(matrix);
			drawEditor(canvas);

			// Decorations are drawn with their own screen matrices plus the same mapping; children
			// of any other type are skipped.
			for (int i = 0; i < stickerContainer.getChildCount(); i++) {
				Matrix mat = new Matrix();
				View child = stickerContainer.getChildAt(i);

				if (child instanceof StickerView) {
					StickerView sticker = (StickerView) child;
					StickerData stickerData = sticker.getStickerData();
					mat.set(stickerData.getMatrix());

					mat.postTranslate(-x, -y);
					mat.postScale(scale, scale);
					canvas.setMatrix(mat);

					Bitmap stickerBitmap = sticker.getSavedStickerBitmap();
					if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
						canvas.drawBitmap(stickerBitmap, stickerData.left, stickerData.top, sticker.stickerPaint);
					}

				} else if (child instanceof TextDecorateView) {
					TextDecorateView textDV = (TextDecorateView) child;
					TextDecorateData textData = textDV.getTextData();
					// A text still on its default matrix is placed by the mapping alone.
					if (!textData.hasDefaultMatrix()) {
						mat.set(textData.getMatrix());
					}
					mat.postTranslate(-x, -y);
					mat.postScale(scale, scale);
					canvas.setMatrix(mat);
					DecorationTextRenderer.drawText(canvas, textData, FrameActivity.this.screenWidth);
				}
			}

			boolean isPng = false;
			// Any transparency in the frame paints switches the output to PNG so the alpha is
			// kept; an opaque save is jpg.
			fileExtension = "jpg";
			if (FrameActivity.this.editorView.foregroundPaint.getAlpha() < 255 || FrameActivity.this.editorView.backgroundPaint.getAlpha() < 255) {
				fileExtension = "png";
				isPng = true;
			}

			// File name: external storage root, the directory string, the current time in
			// milliseconds and the extension.
			String pipFilePath = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory) + String.valueOf(System
					.currentTimeMillis()) + "." + fileExtension;
			File pipFilePathToSave = new File(pipFilePath);
			// Parent folders are created if missing.
			pipFilePathToSave.getParentFile().mkdirs();
			boolean written = false;
			try (OutputStream fos = new FileOutputStream(pipFilePath)) {
				if (isPng) {
					written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} else {
					written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				}
				// The stream is closed even when flush fails. A failed write returns null, so
				// nothing is reported as saved; the bitmap is recycled either way.
				fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				written = false;
				e.printStackTrace();
			}

			bitmap.recycle();
			return written ? pipFilePath : null;
		}


		/**
		 * Negative radii count as 0, and an unchanged radius does no work.
		 */
		public void setBlurRadius(int radius) {
			if (radius < 0) {
				radius = 0;
			}

			if (blurRadius != radius) {
				// The blur starts from originalBitmap and replaces filteredBitmap, so an applied
				// effect is replaced by the next radius change.
				filteredBitmap = new BlurProcessor().blur(context, originalBitmap, radius);
				blurRadius = radius;
				postInvalidate();
			}

		}

		/**
		 * Cuts the photo and its processed copy to the given rectangle in photo pixels, then fits
		 * the result again.
		 */
		public void cropImage(int left, int top, int right, int bottom) {
			Bitmap bitmap = originalBitmap;
			// Example: an 800x600 photo with crop (100, 50, 900, 700) has right and bottom clamped
			// to 800 and 600, giving 700x550. Left and top are not clamped.
			if (right > bitmapWidth) {
				right = (int) bitmapWidth;
			}

			if (bottom > bitmapHeight) {
				bottom = (int) bitmapHeight;
			}

			int width = right - left;

			// A zero or negative size leaves the photo as it is.
			if (width > 0) {
				int height = bottom - top;
				if (height > 0) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
						originalBitmap = BlurProcessor.createBitmapCompat(bitmap, left, top, width, height, false);
					} else {
						originalBitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
					}
					// The processed bitmap has the photo's size and is drawn in its place, so it
					// is cropped the same way.
					if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
						filteredBitmap = Bitmap.createBitmap(filteredBitmap, left, top, width, height);
					}

					// Bitmap.createBitmap can hand back the source itself, so the old photo is
					// recycled only when a new bitmap was made.
					if (bitmap != originalBitmap) {
						bitmap.recycle();
					}
					bitmapHeight = originalBitmap.getHeight();
					bitmapWidth = originalBitmap.getWidth();
					imageRect.set(0, 0, bitmapWidth, bitmapHeight);
					this.updateViewport();
					updatePaths();
					// Code 0 re-runs initLayout so the cropped photo is fitted again.
					applyTransform(0);
				}
			}
		}

		/**
		 * Rebuilds every matrix from the current photo, frame and screen sizes and resets manual
		 * turns, drags and pinches. It does nothing until the frame, photo and background bitmaps
		 * all exist, and it creates imageMatrix on the first run.
		 */
		public void initLayout() {
			if (frameBackground != null && originalBitmap != null && workingBitmap != null) {

				this.updateViewport();

				quarterTurns = 0;
				screenWidth = FrameActivity.this.screenWidth;
				float frameWidth = frameBackground.getWidth();
				float frameHeight = frameBackground.getHeight();
				float bmpWidth = originalBitmap.getWidth();
				float bmpHeight = originalBitmap.getHeight();
				// Cover scale of the photo in frame pixels: an 800x800 frame and a 1600x1200 photo
				// give max(0.5, 0.667) = 0.667.
				float minScale = Math.max(frameWidth / bmpWidth, frameHeight / bmpHeight);

				float footerEstimation = FrameActivity.this.footerHeight == 0 ? getResources().getDimension(R.dimen.header_height) : FrameActivity.this
						.footerHeight;

				availableHeight = FrameActivity.this.screenHeight - getResources().getDimension(R.dimen.frame_editor_padding_bitmap) - FrameActivity
						.this.statusBarHeight - getResources().getDimension(R.dimen.header_height) - footerEstimation;

				if (fitsHeight()) {
					fitScale = screenWidth / frameOverlay.getWidth();
					// updateViewport set viewWidth to the screen width, so offsetX is 0 here.
					offsetX = (int) ((FrameActivity.this.screenWidth - viewWidth) / 2);
				} else {
					fitScale = availableHeight / frameOverlay.getHeight();
					offsetX = FrameActivity.this.screenWidth / 2.0F - frameOverlay.getWidth() * fitScale / 2.0F;
				}
				// Centres the overlay vertically on the screen, shifted down by half the status
				// bar.
				offsetY = (FrameActivity.this.screenHeight + FrameActivity.this.statusBarHeight) / 2 - frameOverlay.getHeight() * fitScale / 2;
				float maskFinalScale = fitScale;
				float newScale = minScale;

				if (selectedFrame == 0) {
					// No frame: the photo is fitted inside the editing area and centred below the
					// header.
					newScale = Math.min(viewWidth / bmpWidth, viewHeight / bmpHeight);
					if (imageMatrix == null) imageMatrix = new Matrix();
					imageMatrix.reset();
					imageMatrix.postScale(newScale, newScale);
					float x = (viewWidth - bmpWidth * newScale) / 2;
					float y = headerHeight + (viewHeight - bmpHeight * newScale) / 2;
					imageMatrix.postTranslate(x, y);
				} else {
					if (imageMatrix == null) imageMatrix = new Matrix();
					imageMatrix.reset();
					imageMatrix.postScale(newScale, newScale);
				}


				// Offsets that centre the covering photo on the base. In the example the photo is
				// 1067 wide, so imageX = -133 and imageY = 0.
				float imageX = -(bmpWidth * minScale - frameWidth) / 2;
				float imageY = -(bmpHeight * minScale - frameHeight) / 2;

				overlayMatrix = new Matrix();
				overlayMatrix.reset();
				overlayMatrix.postScale(maskFinalScale, maskFinalScale);
				overlayMatrix.postTranslate(offsetX, offsetY);

				// The background photo is scaled to the screen width and placed at the overlay's
				// top-left.
				float maskScale = screenWidth / workingBitmap.getWidth();
				sourceMatrix = new Matrix();
				sourceMatrix.reset();
				sourceMatrix.postScale(maskScale, maskScale);
				sourceMatrix.postTranslate(offsetX, offsetY);

				frameMatrix = new Matrix();
				frameMatrix.reset();
				// The base uses the overlay's scale, shifted by the frame item's ratioX and ratioY
				// in overlay pixels.
				frameMatrix.postScale(maskFinalScale, maskFinalScale);

				if (selectedFrame != 0) {
					// Framed photo: cover scale times fitScale, then moved to the base's origin
					// plus the centring offset.
					imageMatrix.postScale(maskFinalScale, maskFinalScale);
				}

				float ox = offsetX + (frameItems.get(selectedFrame).ratioX * maskFinalScale);
				float oy = offsetY + (frameItems.get(selectedFrame).ratioY * maskFinalScale);
				frameMatrix.postTranslate(ox, oy);
				if (selectedFrame != 0) {
					imageMatrix.postTranslate(ox + imageX * maskFinalScale, oy + imageY * maskFinalScale);
				}

				// Screen rectangle of the base, used for the drag hit test.
				frameBounds.set(0, 0, frameBackground.getWidth(), frameBackground.getHeight());
				frameMatrix.mapRect(frameBounds);

				FrameActivity.this.applyMatrixToStickers(getCombinedMatrix());

				imageMatrix.getValues(this.matrixValues);
			}

		}

		/**
		 * Fills the editing area with a rectangle of the given size, centred and shifted by the
		 * overlay offset; transform code 1 uses it.
		 */
		public void fitMatrix(Matrix matrix, float frameWidth, float frameHeight) {
			matrix.reset();
			float scale = Math.max(viewWidth / frameWidth, viewHeight / frameHeight);
			float ox = offsetX + (viewWidth - (frameWidth * scale)) / 2;
			float oy = offsetY + (viewHeight - (frameHeight * scale)) / 2;
			matrix.postScale(scale, scale);
			matrix.postTranslate(ox, oy);
		}

		/**
		 * Crosshair through the photo's centre, in photo pixels, reaching a fifth past each edge:
		 * for 1000x500, the vertical line runs at x = 500 from y = -100 to 600.
		 */
		public final void updatePaths() {
			horizontalGuide.reset();
			verticalGuide.reset();
			verticalGuide.moveTo(bitmapWidth / 2, -bitmapHeight / 5);
			verticalGuide.lineTo(bitmapWidth / 2, 6 * bitmapHeight / 5);
			horizontalGuide.moveTo(-bitmapWidth / 5, bitmapHeight / 2);
			horizontalGuide.lineTo(6 * bitmapWidth / 5, bitmapHeight / 2);
		}

		public void applyTransform(int direction) {
			// The pivot is read before the matrix changes, so turns and flips stay centred on the
			// photo.
			PointF currentCenter = getCenterPoint();


			if (direction == 0) {
				initLayout();
			} else if (direction == 1) {
				fitMatrix(imageMatrix, frameBackground.getWidth(), frameBackground.getHeight());
			} else if (direction == 3) {
				quarterTurns -= 90;
				imageMatrix.postRotate(-90, currentCenter.x, currentCenter.y);
			} else if (direction == 2) {
				quarterTurns += 90;
				imageMatrix.postRotate(90, currentCenter.x, currentCenter.y);
			} else if (direction == 4) {
				imageMatrix.postScale(-1, 1, currentCenter.x, currentCenter.y);
			} else if (direction == 5) {
				imageMatrix.postScale(1, -1, currentCenter.x, currentCenter.y);
			}
			FrameActivity.this.applyMatrixToStickers(getCombinedMatrix());
			postInvalidate();
		}

		@Override
		public void onDraw(Canvas canvas) {
			this.drawEditor(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			scaleDetector.onTouchEvent(event);
			rotationDetector.onTouchEvent(event);
			final int action = event.getAction();
			// No frame: returning false on the first touch means the platform sends this view no
			// more events of that gesture, so dragging, pinching and turning are all off.
			if (selectedFrame == 0) {
				return false;
			}

			float x, y;
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					y = event.getY();
					lastX = x;
					lastY = y;

					activePointerId = event.getPointerId(0);

					// Hit test against the base's screen rectangle.
					if (x >= frameBounds.left && x <= frameBounds.right) {
						if (y >= frameBounds.top && y <= frameBounds.bottom) {
							touchOutside = false;
						} else {
							touchOutside = true;
						}
					} else {
						touchOutside = true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchOutside) {
						return false;
					}
					// The active pointer is followed, so a second finger does not make the photo
					// jump.
					final int pointerIndex = event.findPointerIndex(activePointerId);
					x = event.getX(pointerIndex);
					y = event.getY(pointerIndex);
					float dx = x - lastX;
					float dy = y - lastY;
					// The finger's movement since the last event is added to the image transform.
					imageMatrix.postTranslate(dx, dy);
					updateBounds();
					lastX = x;
					lastY = y;
					invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					activePointerId = MotionEvent.INVALID_POINTER_ID;
					guideVisible = false;
					break;
				case MotionEvent.ACTION_UP:
					activePointerId = MotionEvent.INVALID_POINTER_ID;
					guideVisible = false;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// The turn so far is cleared, so the next two-finger turn starts from zero.
					rotation = 0f;
					guideVisible = false;
					final int pointerUpIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					if (event.getPointerId(pointerUpIndex) == activePointerId) {
						// This was our active pointer going up. Choose a new
						// active pointer and adjust accordingly.
						final int newPointerIndex = pointerUpIndex == 0 ? 1 : 0;
						lastX = event.getX(newPointerIndex);
						lastY = event.getY(newPointerIndex);
						activePointerId = event.getPointerId(newPointerIndex);
					}
					break;
			}
			// Decorations follow the photo after every handled event.
			FrameActivity.this.applyMatrixToStickers(getCombinedMatrix());
			postInvalidate();
			return true;
		}

		public void updateViewport() {
			// Example: a 1080x2160 screen at density 2 gives a 1080x1880 area.
			viewWidth = FrameActivity.this.screenWidth;
			viewHeight = FrameActivity.this.screenHeight - FrameActivity.this.bottomPadding;
			updatePaths();
		}

		public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = detector.getScaleFactor();
				float[] center = getImageCenter();
				// Each event's factor is kept within 0.1..5.
				float factor = Math.max(0.1f, Math.min(scale, 5.0f));
				imageMatrix.postScale(factor, factor, center[0], center[1]);

				// The floor is checked against the scale after this event, whatever the turn.
				imageMatrix.getValues(matrixValues);
				float currentScale = (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
				if (currentScale < minScale) {
					// Example: a scale of 0.04 is multiplied by 1.25 to sit exactly at 0.05.
					imageMatrix.postScale(minScale / currentScale, minScale / currentScale, center[0], center[1]);
				}
				updateBounds();
				invalidate();
				return true;
			}
		}

		public void setEffectSettings(EffectSettings settings) {
			// Keeps a copy in the activity's effectSettings, which showEffectFragment hands back
			// to the fragment the next time it opens.
			effectSettings = new EffectSettings(settings);
		}
	}


	/**
	 * Shows a progress dialog, calls saveComposite in doInBackground, then acts on the stored
	 * action code once the path is known.
	 */
	public class SaveImageTask extends AsyncTaskBase<Object, Object, Object> {
		public int action = 0;
		public String savedPath = null;
		public ProgressDialog progressDialog;

		@Override
		public Object doInBackground(Object... params) {
			if (params != null) {
				// params[0] must be an Integer action code.
				action = (Integer) params[0];
			}
			savedPath = editorView.saveComposite();

			return null;
		}

		@Override
		public void onPostExecute(Object o) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			} catch (Exception e) {

			}


			// Nothing was written: the editor stays open and says so.
			if (savedPath == null) {
				Toast.makeText(context, getString(R.string.save_image_lib_save_error), Toast.LENGTH_LONG).show();
				return;
			}

			// saveAction: confirms the save and closes the editor.
			if (action == saveAction) {
				super.onPostExecute(o);
				Toast toast = Toast.makeText(context, String.format(getString(R.string.save_image_lib_image_saved_message), getString(R.string.directory)), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
				toast.show();
				finish();
			} else if (action == shareAction) {
				// shareAction: sends the file to one fixed app package. If starting it throws, a
				// toast appears and the save screen opens instead.
				try {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/*");
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
					share.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
					share.setPackage("com.instagram.android");
					startActivity(share);
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
					openSaveActivityAfterAd(savedPath);
				}
			} else if (action == saveOnlyAction) {
				// saveOnlyAction: opens the save screen after an ad.
				openSaveActivityAfterAd(savedPath);
			}
			// Each successful write is scanned as image/jpg or image/png, following the extension
			// saveComposite chose; this still runs after finish().
			new MediaScanner(FrameActivity.this, new File(savedPath), "image/" + fileExtension).onMediaScannerConnected();
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Saving image ...");
			progressDialog.show();
		}
	}

	/**
	 * Does nothing beyond the dialog closing.
	 */
	public class CancelClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * Leaves the editor without saving.
	 */
	public class FinishClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	/**
	 * Connects to the media scanner on construction. onPostExecute then calls
	 * onMediaScannerConnected directly, which starts the scan.
	 */
	public final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		public String filePath;
		public String mimeType;
		public MediaScannerConnection con;

		public MediaScanner(Context context, File file, String mimeType) {
			filePath = file.getAbsolutePath();
			this.mimeType = mimeType;
			con = new MediaScannerConnection(context, this);
			con.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			// The scan callback disconnects this client's own connection once the file is scanned.
			MediaScannerConnection.scanFile(FrameActivity.this, new String[]{filePath}, new String[]{mimeType},
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							con.disconnect();
						}
					});
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			con.disconnect();
		}

	}

	/**
	 * Item 0 picks the framed photo with request 443, and item 1 picks the background with 221; a
	 * new picker is made before each chooser opens.
	 */
	public class PickSourceListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent;

			if (which == 0) {
				intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				initPhotoPicker();
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), 443);
			}

			if (which == 1) {
				intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				initPhotoPicker();
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), 221);
			}
		}
	}

	public class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {
		@Override
		public void onChildViewAdded(View parent, View child) {
			// Every child added to the sticker container is treated as a DecorateView, so another
			// type throws ClassCastException.
			TouchUpListener listener = new TouchUpListener();
			((DecorateView) child).setOnDecorateViewTouchUp(listener);
		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
		}

		public class TouchUpListener implements DecorateView.DecorateTouchUpListener {

			@Override
			public void onTouchUp(DecorateData data) {
				// When the user lets go of a decoration, the current image transform is stored as
				// its base matrix.
				data.setBaseMatrix(getCombinedMatrix());
			}
		}

	}

}
