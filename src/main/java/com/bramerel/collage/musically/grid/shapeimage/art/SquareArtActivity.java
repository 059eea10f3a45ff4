/*
 * Hosts a photo editor that places one source image in a square or original-ratio frame over a
 * plain, patterned or blurred background, with movable stickers and text on top, and writes the
 * result to a JPEG. onCreate loads the image from the intent extras and builds the inner
 * SquareCanvasView, which owns the image matrix and the drawing. Bottom panels switch through a
 * ViewFlipper via showPanel and the footer buttons. Crop, blur and effect fragments, plus the
 * gallery, cut and save screens, hand bitmaps back through listeners and onActivityResult,
 * replacing sourceBitmap, overlayBitmap or blurredBitmap on the canvas. Every change to the image
 * matrix is pushed to the sticker container through applyMatrixToStickers, and SaveImageTask
 * renders the visible crop area off screen before finishing, sharing or opening the save screen.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import bigolive.filters.R;

import com.editor.core.shared.lib.adapter.HairColorAdapter;
import com.editor.core.shared.lib.adapter.PatternAdapter;
import app.ads.config.AdCompletionCallback;
import app.ads.config.AdManager;
import app.ui.eraser.BlurFragment;
import com.editor.core.shared.lib.common.AdPolicy;
import com.editor.core.shared.lib.common.AsyncTaskBase;
import com.editor.core.shared.lib.config.ColorPalette;
import com.editor.core.shared.lib.config.StoragePaths;
import com.editor.core.shared.lib.crop.CropFragment;
import com.editor.core.shared.lib.decorate.DecorateData;
import com.editor.core.shared.lib.decorate.DecorateTransform;
import com.editor.core.shared.lib.decorate.DecorationTextRenderer;
import com.editor.core.shared.lib.decorate.TextDecorateData;
import com.editor.core.shared.lib.decorate.TextDecorateView;
import com.editor.core.shared.lib.effect.BlurProcessor;
import com.editor.core.shared.lib.effect.EffectFragment;
import com.editor.core.shared.lib.image.ImageUtils;
import com.editor.core.shared.lib.image.RotationGesture;
import com.editor.core.shared.lib.pattern.PatternManager;
import com.editor.core.shared.lib.permission.gallery.PickerLauncher;
import com.editor.core.shared.lib.picker.BitmapLoader;
import com.editor.core.shared.lib.picker.PhotoPicker;
import com.editor.core.shared.lib.sticker.PatternItem;
import com.editor.core.shared.lib.sticker.StickerData;
import com.editor.core.shared.lib.sticker.StickerEditHelper;
import com.editor.core.shared.lib.sticker.StickerView;
import com.editor.core.shared.lib.sticker.eraser.EraserSizeDialog;
import com.editor.core.shared.lib.sticker.eraser.EraserView;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor state lives in public fields shared by the inner classes; the canvas view, listeners and
 * tasks read and write them directly, so the order of steps in onCreate decides which fields are
 * ready when each is used.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SquareArtActivity extends FragmentActivity {
	static {
		// The photofilters Filter used in applyColorEffect needs this native library, so it is
		// loaded once when the class is initialised, before any instance exists.
		System.loadLibrary("NativeImageProcessor");
	}

	// footer icons shown while a button is not selected
	public static final int[] pinkIconIds = new int[]{
			R.drawable.square_tools_pink,
			R.drawable.background_icon_pink,
			R.drawable.collage_blur_pink,
			R.drawable.lib_frame_pink,
			R.drawable.collage_blur_pink,
			R.drawable.collage_adjustment_pink,
			R.drawable.collage_cascade_pink,
			R.drawable.ic_background_pink
	};
	// footer icons shown on the selected button
	public static final int[] iconIds = new int[]{
			R.drawable.square_tools,
			R.drawable.background_icon,
			R.drawable.collage_blur,
			R.drawable.lib_frame,
			R.drawable.collage_blur,
			R.drawable.collage_adjustment,
			R.drawable.collage_cascade,
			R.drawable.ic_background
	};

	/**
	 * Slide animations loaded in onCreate; showPanel pairs one in and one out animation to move
	 * the flipper left or right.
	 */
	public Animation slideInLeftAnim;
	public Animation slideOutLeftAnim;
	public Animation slideInRightAnim;
	public Animation slideOutRightAnim;
	/**
	 * The image being edited. onCreate loads it; setBaseBitmap, cropImage and setSourceBitmap
	 * replace it; SquareCanvasView draws it through imageMatrix; onDestroy recycles it.
	 */
	public Bitmap sourceBitmap;
	public StickerEditHelper stickerEditHelper;
	public Button[] footerButtons;
	public FrameLayout stickerContainer;
	public DecorationTextRenderer decorationRenderer;
	/**
	 * Pixel heights reserved above and below the crop area, set in onCreate from the screen
	 * density before the canvas is built; density 3 gives 276 and 420.
	 */
	public float headerOffset;
	public float footerOffset;
	public ViewFlipper panelFlipper;
	public AlertDialog saveDialog;
	public LinearLayout squareSpLayout;
	public LinearLayout hairColorLayout;
	public HairColorAdapter hairColorAdapter;
	/**
	 * Colour layer made by applyColorEffect; each call replaces it and onDestroy recycles the last
	 * one.
	 */
	public Bitmap tempBitmap;
	public FrameLayout stickerEditLayout;
	public FrameLayout eraserLayout;
	public LinearLayout stickerEditOptions;
	public LinearLayout eraserOptions;
	public LinearLayout transparentOptions;
	public RelativeLayout motionBlurOptions;
	public LinearLayout blurOptions;
	public RelativeLayout focalZoomOptions;
	public SeekBar opacitySeekBar;
	public SeekBar motionDistanceSeekBar;
	public TextView blurValueText;
	public SeekBar motionAngleSeekBar;
	public LinearLayout colorContainer;
	public SeekBar stickerBlurSeekBar;
	/**
	 * Colours passed to PatternManager, read from resources in onCreate before setupPatternPicker
	 * runs.
	 */
	public int bgColor;
	public EraserView eraserView;
	public int selectedColor;
	/**
	 * Sticker currently in edit mode, set by onEditStart and cleared by onEditEnd; the sticker
	 * option buttons, the eraser and the sticker seek bars act on it.
	 */
	public StickerView stickerView;
	public SeekBar focalHorizontalSeekBar;
	public CropFragment cropFragment;
	public SeekBar focalVerticalSeekBar;
	/**
	 * Created in setupHairColorList; applyColorEffect needs it to exist.
	 */
	public GPUImage gpuImage;
	public ImageView backFrameView;
	public EffectFragment effectFragment;
	public ScaleGestureDetector scaleDetector;
	public PatternAdapter patternAdapter;
	public PhotoPicker photoPicker;
	public SquareCanvasView canvasView;
	/**
	 * Category folder names under the cut asset folder, filled by findFirstCutAsset or
	 * buildPatternItems; applyPatternItem indexes it with position - 1.
	 */
	public String[] cutAssetNames;
	public RelativeLayout nocropLayout;
	public RecyclerView patternRecycler;
	public Button screenModeButton;
	public int orientation;
	public PatternManager patternManager;
	public RecyclerView colorRecycler;
	public SeekBar blurSeekBar;
	public SeekBar cascadeBlurSeekBar;
	public BlurFragment blurFragment;
	public SeekBar cascadeNumberSeekBar;
	public View overlayView;
	/**
	 * Action codes handed to SaveImageTask; onPostExecute compares against them to choose between
	 * closing the editor, sending to a sharing app or opening the save screen.
	 */
	public int saveCode = 4;
	public int instagramCode = 5;
	public int shareCode = 3;
	/**
	 * Three typed references to this same activity, so inner classes and helpers can take
	 * whichever type they need.
	 */
	public Activity activity = this;
	public FragmentActivity fragmentActivity = this;
	public Context appContext = this;

	/**
	 * Receives the crop fragment's result. Both paths remove the fragment; a crop first cuts the
	 * canvas source image.
	 */
	public CropFragment.CropListener cropListener = new CropFragment.CropListener() {
		@Override
		public void onCancel() {
			getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
		}

		@Override
		public void onCrop(int x1, int y1, int x2, int y2) {
			// cropImage may recycle the previous source bitmap, the one openCropPanel passed to
			// this fragment, so the fragment is given null right after.
			canvasView.cropImage(x1, y1, x2, y2);
			cropFragment.setBitmap(null);
			getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
		}
	};

	/**
	 * Index of the highlighted footer button, -1 for none; set only by selectFooterButton and
	 * checked by returnToMainPanel.
	 */
	public int currentTab = 0;
	/**
	 * A single handler serves every seek bar and tells them apart by view id.
	 */
	public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarChangeHandler();
	/**
	 * Checked in onBackPressed, which hides overlayView and clears the flag.
	 */
	public boolean overlayShown = false;
	/**
	 * Both ids name the same container, so the text fragment and the sticker grid share one host
	 * view.
	 */
	public int stickerGridId = R.id.sticker_grid_fragment_container;
	public int stickerFragmentId = R.id.sticker_grid_fragment_container;
	/**
	 * Button currently drawn as selected, -1 for none; selectFooterButton restyles it back before
	 * marking a new one.
	 */
	public int selectedFooter = -1;
	/**
	 * Picker for the cut flow started with request 2407; its callback opens CutActivity.
	 */
	public PhotoPicker sourcePicker = new PhotoPicker(this);
	/**
	 * True while the cut pattern list shows categories rather than one category's patterns;
	 * applyPatternItem reads it to decide what a click means.
	 */
	public boolean firstOpen = true;
	/**
	 * Rotation read from the picked file's EXIF data in onActivityResult, then applied or
	 * forwarded once a picker reports the image.
	 */
	public int exifRotation = 0;

	/**
	 * Enables and disables the eraser undo and redo buttons as the eraser history changes;
	 * openEraser disables both first.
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
	 * Opening a sticker for editing resets the edit area to its main option row, hiding every
	 * sub-panel an earlier edit left open.
	 */
	public StickerView.StickerViewEditListener stickerViewEditListener = new StickerView.StickerViewEditListener() {
		@Override
		public void onEditStart(StickerView view) {
			// Switches the flipper to child 6 and clears the footer highlight before the edit
			// layout is shown.
			showPanel(6);
			hairColorLayout.setVisibility(View.GONE);
			stickerView = view;
			stickerEditLayout.setVisibility(View.VISIBLE);
			stickerEditOptions.setVisibility(View.VISIBLE);
			eraserOptions.setVisibility(View.GONE);
			transparentOptions.setVisibility(View.GONE);
			motionBlurOptions.setVisibility(View.GONE);
			blurOptions.setVisibility(View.GONE);
			focalZoomOptions.setVisibility(View.GONE);
			// Marks the sticker's stored colour index in the hair colour list.
			syncHairColor();
			stickerEditLayout.bringToFront();
		}

		@Override
		public void onEditEnd(StickerView view) {
			// With stickerView null, the seek bar handlers skip sticker updates until another edit
			// starts.
			stickerView = null;
			stickerEditLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Applying replaces the canvas source image with the fragment's output and resets the image
	 * transform through setSourceBitmap; both paths remove the fragment.
	 */
	public BlurFragment.BlurListener blurListener = new BlurFragment.BlurListener() {
		@Override
		public void onApply(Bitmap bitmap) {
			canvasView.setSourceBitmap(bitmap);
			blurFragment.setBitmap(null);
			getSupportFragmentManager().beginTransaction().remove(blurFragment).commit();
		}

		@Override
		public void onCancel() {
			getSupportFragmentManager().beginTransaction().remove(blurFragment).commit();
		}
	};

	/**
	 * Reuses the fragment found by tag when there is one, otherwise creates and adds it; either
	 * way the listener and input bitmap are set again, so a found fragment gets the current
	 * listener and image.
	 */
	public final void openBlurPanel() {
		findViewById(R.id.blur_fragment_container).bringToFront();
		blurFragment = (BlurFragment) getSupportFragmentManager().findFragmentByTag("blur_fragment");

		if (blurFragment == null) {
			blurFragment = BlurFragment.newInstance("blur");
			blurFragment.setBlurListener(blurListener);
			// prefer the filtered bitmap when there is one
			if (canvasView.overlayBitmap == null || canvasView.overlayBitmap.isRecycled()) {
				blurFragment.setBitmap(sourceBitmap);
			} else {
				blurFragment.setBitmap(canvasView.overlayBitmap);
			}
			blurFragment.setArguments(getIntent().getExtras());
			// commitAllowingStateLoss lets the add go through even after the activity state was
			// saved, at the cost of that change not being in the saved state.
			getSupportFragmentManager().beginTransaction().add(R.id.blur_fragment_container, blurFragment, "blur_fragment").commitAllowingStateLoss();
		} else {
			blurFragment.setBlurListener(blurListener);
			if (canvasView.overlayBitmap == null || canvasView.overlayBitmap.isRecycled()) {
				blurFragment.setBitmap(sourceBitmap);
			} else {
				blurFragment.setBitmap(canvasView.overlayBitmap);
			}
		}
	}

	/**
	 * Same find-or-add pattern as openBlurPanel, but the crop always starts from sourceBitmap and
	 * ignores any filtered overlay.
	 */
	public void openCropPanel() {
		findViewById(R.id.crop_fragment_container).bringToFront();

		cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");

		if (cropFragment == null) {
			cropFragment = new CropFragment();
			cropFragment.setCropListener(cropListener);
			cropFragment.setBitmap(sourceBitmap);
			cropFragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, cropFragment, "crop_fragment").commitAllowingStateLoss();
		} else {
			cropFragment.setCropListener(cropListener);
			cropFragment.setBitmap(sourceBitmap);
		}
	}

	/**
	 * Does nothing once effectFragment is set. Otherwise it looks the fragment up by tag, creates
	 * an embedded one without toolbar if absent, and attaches EffectBitmapReceiver, which puts
	 * filtered results on the canvas as overlayBitmap. showPanel, setSourceBitmap and cropImage
	 * use effectFragment without a null check, so this must run first; onCreate calls it.
	 */
	public void openEffectPanel() {
		if (effectFragment == null) {
			effectFragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");

			if (effectFragment == null) {
				effectFragment = new EffectFragment();
				effectFragment.setEmbedded(true);
				effectFragment.setShowToolbar(false);
				effectFragment.setBitmap(sourceBitmap);

				effectFragment.setArguments(getIntent().getExtras());

				getSupportFragmentManager().beginTransaction()
						.add(R.id.square_effect_fragment_container, effectFragment, "MY_FRAGMENT")
						.commit();
			} else {
				effectFragment.setBitmap(sourceBitmap);
				effectFragment.setShowToolbar(false);
				// A fragment found by tag is put back on its first tab.
				effectFragment.setSelectedTab(0);
			}

			effectFragment.setEffectBitmapListener(new EffectBitmapReceiver());
		}
	}

	/**
	 * Tints a sticker bitmap with a palette colour. Index 0 means no tint and returns the input
	 * itself; index n uses ColorPalette.colors[n - 1], so list position 3 picks palette entry 2. A
	 * same-size bitmap filled with the colour is the second input of a GPUImage colour blend, and
	 * the blended copy is brightened by 50 with the photofilters Filter.
	 */
	public Bitmap applyColorEffect(Bitmap input, int index) {
		if (index == 0) {
			return input;
		}
		int color = ColorPalette.colors[index - 1];

		gpuImage.setImage(input);
		// The colour layer is stored in tempBitmap, replacing the previous one.
		tempBitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas colorCanvas = new Canvas(tempBitmap);
		GPUImageTwoInputFilter gpuImageColor = new GPUImageColorBlendFilter();
		gpuImageColor.setBitmap(tempBitmap);
		gpuImage.setFilter(gpuImageColor);

		colorCanvas.drawColor(color);
		Bitmap returnBitmap = gpuImage.getBitmapWithFilterApplied().copy(Bitmap.Config.ARGB_8888, true);

		// brighten the result so it is not too dark
		Filter brightnessFilter = new Filter();
		brightnessFilter.addSubFilter(new BrightnessSubFilter(50));
		// The brightness filter runs on a fresh mutable copy, so returnBitmap itself is left as it
		// was.
		return brightnessFilter.processFilter(returnBitmap.copy(Bitmap.Config.ARGB_8888, true));
	}

	/**
	 * Three choices: the positive button saves with saveCode, which closes the editor after a
	 * successful write; the negative one only closes the dialog; the neutral one closes the editor
	 * without saving through ExitConfirmListener.
	 */
	public final void showCancelDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
		dialogBuilder.setMessage(R.string.square_lib_save_message);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(getString(R.string.positive_dialog_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new SaveImageTask().execute(saveCode);
					}
				});
		dialogBuilder.setNegativeButton(getString(R.string.negative_dialog_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialogBuilder.setNeutralButton(R.string.square_lib_save_no, new ExitConfirmListener());
		saveDialog = dialogBuilder.create();
		saveDialog.show();
	}

	/**
	 * Re-places every decoration after the image moves. Each child must be a DecorateView. A child
	 * is first set to the base transform from its data, then given the data's matrix with the new
	 * image matrix appended. Children without a base transform stay where they are; a null matrix
	 * or an empty container does nothing.
	 */
	public void applyMatrixToStickers(Matrix matrix) {
		if (matrix != null && stickerContainer != null && stickerContainer.getChildCount() > 0) {
			int count = stickerContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				DecorateView childView = (DecorateView) stickerContainer.getChildAt(i);
				DecorateData data = childView.getData();
				DecorateTransform baseTransform = data.getBaseTransform();
				if (baseTransform != null) {
					childView.setMatrix(baseTransform);

					DecorateTransform updated = new DecorateTransform(data.getMatrix());
					// postConcat applies the image matrix after the decoration's own matrix, so
					// the decoration moves, scales and rotates together with the image.
					updated.postConcat(matrix);
					childView.setMatrix(updated);
					childView.postInvalidate();
				}
			}
		}
	}

	/**
	 * Returns to flipper child 6 only when the highlighted footer is 3 or 4 and the effect
	 * fragment shows its child 0 or 1; otherwise the panels stay. The fragment is read before the
	 * tab check, so effectFragment must exist.
	 */
	public final void returnToMainPanel() {
		int displayedFlipper = effectFragment.getDisplayedChild();
		if (currentTab != 4 && currentTab != 3) {
			return;
		}
		if (displayedFlipper == 0 || displayedFlipper == 1) {
			showMainFlipper();
		}
	}

	/**
	 * Jumps to child 6 with whichever animations the flipper last received, and clears the footer
	 * highlight.
	 */
	public void showMainFlipper() {
		panelFlipper.setDisplayedChild(6);
		selectFooterButton(-1);
	}

	/**
	 * Closes the eraser, if one is open. With used true the erased bitmap becomes the sticker's
	 * source and its effect values are reset to zero; with false the sticker keeps its old bitmap.
	 * Either way its alpha is copied back from the eraser, replacing the 0 set by openEraser, and
	 * the main option row returns. myClickHandler calls this with false on every click, so tapping
	 * elsewhere discards an erase.
	 */
	public final void finishEraser(boolean used) {
		if (eraserView == null) return;

		if (used) {
			stickerView.setStickerSource(eraserView.getSourceBitmap());
			stickerView.updateEffects(0.0F, 0.0F, 0, 0, 0);
		}
		stickerView.setBitmapAlpha(eraserView.getBitmapAlpha());
		eraserLayout.removeView(eraserView);
		eraserView = null;
		eraserOptions.setVisibility(View.GONE);
		stickerEditOptions.setVisibility(View.VISIBLE);
	}

	/**
	 * Lays an EraserView for the current sticker over the edit area and sets the sticker's alpha
	 * to 0 so only the eraser copy is seen; stickerView must be set. Undo and redo start disabled,
	 * and eraserStageListener enables them as the history builds.
	 */
	public final void openEraser() {
		eraserView = new EraserView(this, stickerView);
		eraserView.setUndoRedoStageChangeListener(eraserStageListener);
		eraserLayout.addView(eraserView);
		stickerView.setBitmapAlpha(0);

		eraserOptions.setVisibility(View.VISIBLE);
		stickerEditOptions.setVisibility(View.GONE);

		findViewById(R.id.btn_eraser_undo).setEnabled(false);
		findViewById(R.id.btn_eraser_redo).setEnabled(false);
	}

	/**
	 * Returns the path of the first file in the first category folder under cut, in the form
	 * cut/category/file, and fills cutAssetNames. An IOException on one category moves on to the
	 * next; an empty category throws an index exception that the outer catch takes, ending with
	 * null, as does a missing or empty cut folder.
	 */
	public final String findFirstCutAsset() {
		try {
			cutAssetNames = getAssets().list("cut");
			if (cutAssetNames != null && cutAssetNames.length > 0) {
				for (int i = 0; i < cutAssetNames.length; i++) {
					try {
						String[] categoryAssets = getAssets().list("cut/" + cutAssetNames[i]);
						return "cut/" + cutAssetNames[i] + "/" + categoryAssets[0];
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Decodes an asset into a bitmap; a failed open is swallowed and gives null, as does data that
	 * cannot be decoded. The stream is closed in finally on every path.
	 */
	public final Bitmap loadAssetBitmap(String assetPath) {
		AssetManager manager = appContext.getAssets();
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {
			inputStream = manager.open(assetPath);
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (IOException e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Lists every file of one category as a pattern item with its full asset path, and shows the
	 * back button that leads back to the category list. A folder that cannot be listed yields an
	 * empty list.
	 */
	public final List<PatternItem> loadCutPatterns(String categoryName) {
		backFrameView.setVisibility(View.VISIBLE);
		List<PatternItem> patternItems = new ArrayList<PatternItem>();
		try {
			String[] categoryAssets = getAssets().list("cut/" + categoryName);
			for (String assetName : categoryAssets) {
				PatternItem patternItem = new PatternItem("cut/" + categoryName + "/" + assetName);
				patternItems.add(patternItem);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return patternItems;
	}

	/**
	 * Maps seek bar progress to a blur radius, progress / 4 held to 0..25: progress 60 gives 15,
	 * and 100 or more gives 25.
	 */
	public final float progressToBlur(int progress) {
		float blur = progress / 4.0f;
		if (blur > 25) {
			blur = 25;
		}
		if (blur < 0) {
			blur = 0;
		}
		return blur;
	}

	/**
	 * Inverse of progressToBlur for whole radii: 10 gives 40, 25 or more gives 100, 0 or less
	 * gives 0.
	 */
	public final int blurToProgress(int blur) {
		if (blur >= 25)
			return 100;
		else if (blur <= 0)
			return 0;

		return blur * 4;
	}

	/**
	 * Builds the top-level category list, one item per category pointing at its first file, and
	 * hides the back button. Folders that fail to list are skipped; an empty category throws out
	 * to the outer catch, and the items built so far are returned.
	 */
	public final List<PatternItem> buildPatternItems() {
		backFrameView.setVisibility(View.GONE);
		List<PatternItem> items = new ArrayList<PatternItem>();
		try {
			cutAssetNames = getAssets().list("cut");
			if (cutAssetNames != null && cutAssetNames.length > 0) {
				for (int i = 0; i < cutAssetNames.length; i++) {
					try {
						String[] categoryAssets = getAssets().list("cut/" + cutAssetNames[i]);
						PatternItem patternItem = new PatternItem("cut/" + cutAssetNames[i] + "/" + categoryAssets[0]);
						items.add(patternItem);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
		return items;
	}

	/**
	 * The container is looked up on first use; INVISIBLE keeps its space in the layout, unlike
	 * GONE.
	 */
	public final void hideColorContainer() {
		if (colorContainer == null) {
			colorContainer = findViewById(R.id.color_container);
		}
		colorContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Creates the GPUImage that applyColorEffect needs and fills the horizontal colour list.
	 * Picking position p stores p on the sticker and sets its colour bitmap to
	 * applyColorEffect(originalBitmap, p), so p = 0 restores the untinted original.
	 */
	public final void setupHairColorList() {
		gpuImage = new GPUImage(this);
		RecyclerView recyclerView = findViewById(R.id.rcv_frame_hair_color);
		hairColorAdapter = new HairColorAdapter(this);
		hairColorAdapter.setSelectable(true);
		hairColorAdapter.setHairColorListener(new HairColorAdapter.HairColorListener() {
			@Override
			public void onColorSelected(int position) {
				stickerView.setColorStickerIndex(position);
				stickerView.setColorBitmap(applyColorEffect(stickerView.originalBitmap, position));
			}
		});
		recyclerView.setAdapter(hairColorAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		recyclerView.setVerticalFadingEdgeEnabled(true);
	}

	/**
	 * Handles a click in the cut pattern list. While firstOpen is true the list holds the add item
	 * at 0 followed by categories: 0 opens the gallery with request 2607, and position p opens
	 * category cutAssetNames[p - 1] and leaves category mode. Otherwise the clicked pattern's
	 * asset becomes the base image and the canvas is rebuilt.
	 */
	public final void applyPatternItem(PatternItem pItem, int position) {
		if (firstOpen) {
			switch (position) {
				case 0:
					photoPicker = new PhotoPicker(this);
					photoPicker.setCallback(new PhotoPicker.PhotoPickerCallback() {
						@Override
						public void onImagePicked() {
							// Runs once photoPicker reports the image that onActivityResult handed
							// it for request 2607; the add item stays highlighted.
							patternAdapter.setSelectedPosition(0);
							try {
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inMutable = true;
								Bitmap newbitmap = BitmapFactory.decodeFile(photoPicker.imagePath, options);
								// Images wider than 1500 pixels go through ImageUtils.scaleDown
								// before the EXIF rotation stored in onActivityResult is applied.
								if (newbitmap.getWidth() > 1500) {
									newbitmap = ImageUtils.scaleDown(newbitmap);
								}
								Bitmap source = ImageUtils.rotateBitmap(newbitmap, exifRotation);
								setBaseBitmap(source);
								refreshCanvas(-1, null, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					pickImageFromGallery(2607);
					break;
				default:
					firstOpen = false;
					// Categories start after the add item at 0, hence position - 1.
					showPatternList(loadCutPatterns(cutAssetNames[position - 1]), false);
					break;
			}
		} else {
			setBaseBitmap(loadAssetBitmap(pItem.getPath()));
			patternAdapter.setSelectedPosition(position);
			refreshCanvas(position, null, null);
		}
	}

	/**
	 * Wraps a bitmap in a StickerView with delete and scale handle icons, wires selection across
	 * the container and the shared edit listener, and adds it to stickerContainer, which triggers
	 * StickerHierarchyListener. A null bitmap shows an error toast instead.
	 */
	public final void addStickerView(Bitmap bitmap, boolean doSave) {
		if (bitmap != null) {
			Bitmap deleteBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text);
			Bitmap flipBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text);

			final StickerView mCurrentView = new StickerView(this, bitmap, null, deleteBitmap, flipBitmap, -1, null);
			mCurrentView.setTextAndStickerSelectedListner(StickerEditHelper.createSelectedListener(stickerContainer));
			mCurrentView.setStickerViewEditModeListener(stickerViewEditListener);
			// true fits the sticker into the container. It is used for fresh cut results, while
			// the temp.png sticker loaded at start keeps its own size, centred.
			if (doSave) {
				ImageUtils.fitStickerInContainer(mCurrentView, stickerContainer);
			} else {
				ImageUtils.centerStickerInContainer(mCurrentView, stickerContainer);
			}
			stickerContainer.addView(mCurrentView);
		} else {
			Toast.makeText(this, getString(R.string.sticker_loading_error_message), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens a chooser for any image content; the result comes back to onActivityResult under the
	 * given request code, and a toast appears when no app can handle it.
	 */
	public void pickImageFromGallery(int code) {
		Intent imagePicker = new Intent();
		imagePicker.setType("image/*");
		imagePicker.setAction(Intent.ACTION_GET_CONTENT);
		try {
			startActivityForResult(Intent.createChooser(imagePicker, "Select Picture"), code);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a new PatternManager on every call, wired to PatternOperationListener so pattern,
	 * colour and image choices reach the canvas. colorRecycler is looked up and given a horizontal
	 * layout only the first time.
	 */
	public void setupPatternPicker() {
		if (colorRecycler == null) {
			colorRecycler = findViewById(R.id.recyclerView_color);
			LinearLayoutManager colorlayoutManager = new LinearLayoutManager(appContext);
			colorlayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			colorRecycler.setLayoutManager(colorlayoutManager);
		}

		patternManager = new PatternManager(this, new PatternOperationListener(), colorContainer, colorRecycler, bgColor, selectedColor);
		patternManager.init(this, bgColor, selectedColor);
	}

	/**
	 * Shows items in the cut pattern list. With showAdd the add-photo item is inserted at 0 of the
	 * passed list itself, shifting all others by one, which applyPatternItem allows for. The
	 * fall-down layout animation is used only for one category's own patterns, when firstOpen is
	 * false.
	 */
	public final void showPatternList(List<PatternItem> items, boolean showAdd) {

		if (showAdd)
			items.add(0, new PatternItem(R.drawable.add_photo));

		patternAdapter = new PatternAdapter(items, this, R.layout.item_overlay_pattern);

		patternAdapter.setShowTitle(false);

		patternAdapter.setHighlightSelection(true);
		patternAdapter.setPatternClickListener(new PatternAdapter.PatternClickListener() {
			@Override
			public void onPatternClick(PatternItem item, int position) {
				applyPatternItem(item, position);
			}
		});

		LinearLayoutManager patternLayoutManager = new LinearLayoutManager(appContext);
		patternLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);

		patternRecycler = findViewById(R.id.recyclerView_pattern_cut);
		patternRecycler.setLayoutManager(patternLayoutManager);
		if (!firstOpen)
			patternRecycler.setLayoutAnimation(controller);

		patternRecycler.setAdapter(patternAdapter);
		patternRecycler.setItemAnimator(new DefaultItemAnimator());
	}

	/**
	 * Starts SaveActivity with request 1346 after the interstitial completes, passing the file
	 * path, folder name, share text and the ad flags. A null path does nothing.
	 */
	public void openSaveScreen(String path, boolean appThumbnail) {
		if (path != null) {
			final Intent spIntent = new Intent(appContext, SaveActivity.class);
			spIntent.putExtra("imagePath", path);
			spIntent.putExtra("folder", getString(R.string.directory));
			spIntent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
			spIntent.putExtra("should_show_ads", !AdPolicy.isAdFree(appContext));
			spIntent.putExtra("show_inter_ad", !AdPolicy.isAdFree(appContext));

			AdManager.showInterstitial(this, new AdCompletionCallback() {
				@Override
				public void onComplete() {
					startActivityForResult(spIntent, 1346);
				}
			});
		}
	}

	/**
	 * Shows child 6, then StickerEditHelper opens the sticker grid; new stickers go into
	 * stickerContainer with the shared edit listener.
	 */
	public final void openStickerEditor() {
		showPanel(6);
		stickerEditHelper.openStickerGrid(fragmentActivity, stickerContainer, stickerGridId, stickerViewEditListener);
	}

	/**
	 * Runs only when both a sticker is in edit mode and the adapter exists.
	 */
	public final void syncHairColor() {
		if (stickerView != null && hairColorAdapter != null) {
			hairColorAdapter.setSelectedIndex(stickerView.getColorStickerIndex());
		}
	}

	/**
	 * Switches the bottom flipper and the footer highlight. Index to child and footer: 0 to 0 and
	 * 0, 1 to 1 and 1, 2 to 2 and 2, 3 to 3 and 5, 4 to 4 and 6, 5 to 5 and 7, 7 to 3 and 3, 6 to
	 * 6 and none. The slide direction depends on the previous child; if the target child is
	 * already shown, only the highlight and the effect fragment settings change.
	 */
	public void showPanel(int index) {
		if (panelFlipper == null)
			return;

		// Footer 0 is highlighted first; every index except 0 then overrides it.
		selectFooterButton(0);

		int lastIndex = panelFlipper.getDisplayedChild();

		// The colour container keeps its state only when child 1 was the one shown before this
		// call.
		if (lastIndex != 1)
			hideColorContainer();

		if (index == 0) {
			if (lastIndex == 0)
				return;

			panelFlipper.setInAnimation(slideInLeftAnim);
			panelFlipper.setOutAnimation(slideOutRightAnim);
			panelFlipper.setDisplayedChild(0);
		}

		if (index == 1) {
			selectFooterButton(1);

			if (lastIndex == 1)
				return;
			if (lastIndex == 0) {
				panelFlipper.setInAnimation(slideInRightAnim);
				panelFlipper.setOutAnimation(slideOutLeftAnim);
			} else {
				panelFlipper.setInAnimation(slideInLeftAnim);
				panelFlipper.setOutAnimation(slideOutRightAnim);
			}
			panelFlipper.setDisplayedChild(1);
		}

		if (index == 2) {
			selectFooterButton(2);

			if (lastIndex == 2)
				return;

			panelFlipper.setInAnimation(slideInRightAnim);
			panelFlipper.setOutAnimation(slideOutLeftAnim);
			panelFlipper.setDisplayedChild(2);
		}

		// Index 3 opens the effect fragment's adjust panel and highlights footer 5.
		if (index == 3) {
			selectFooterButton(5);
			effectFragment.showAdjustPanel();

			if (lastIndex == 3)
				return;

			panelFlipper.setInAnimation(slideInRightAnim);
			panelFlipper.setOutAnimation(slideOutLeftAnim);
			panelFlipper.setDisplayedChild(3);
		}

		if (index == 4) {
			selectFooterButton(6);

			if (lastIndex == 4)
				return;

			panelFlipper.setInAnimation(slideInRightAnim);
			panelFlipper.setOutAnimation(slideOutLeftAnim);
			panelFlipper.setDisplayedChild(4);
		}

		if (index == 5) {
			selectFooterButton(7);

			if (lastIndex == 5)
				return;

			if (lastIndex == 6) {
				panelFlipper.setInAnimation(slideInLeftAnim);
				panelFlipper.setOutAnimation(slideOutRightAnim);
			} else {
				panelFlipper.setInAnimation(slideInRightAnim);
				panelFlipper.setOutAnimation(slideOutLeftAnim);
			}
			panelFlipper.setDisplayedChild(5);
		}

		// Index 7 shares child 3 with index 3 but selects the effect fragment's tab 1 and
		// highlights footer 3; coming from child 2 it slides the other way.
		if (index == 7) {
			selectFooterButton(3);
			effectFragment.setSelectedTab(1);

			if (lastIndex == 3)
				return;

			if (lastIndex == 2) {
				panelFlipper.setInAnimation(slideInLeftAnim);
				panelFlipper.setOutAnimation(slideOutRightAnim);
			} else {
				panelFlipper.setInAnimation(slideInRightAnim);
				panelFlipper.setOutAnimation(slideOutLeftAnim);
			}
			panelFlipper.setDisplayedChild(3);
		}

		if (index == 6) {
			selectFooterButton(-1);

			if (lastIndex != 6) {
				panelFlipper.setInAnimation(slideInRightAnim);
				panelFlipper.setOutAnimation(slideOutLeftAnim);
				panelFlipper.setDisplayedChild(6);
			}
		}
	}

	/**
	 * Marks one of the eight footer buttons, or none with -1. The array is filled on first use in
	 * a fixed order that pinkIconIds and iconIds follow. The old selection gets its plain
	 * background, pink icon and grey text back before the new one is drawn red with a white icon
	 * and text; an index above 7 throws.
	 */
	public final void selectFooterButton(int buttonIndex) {
		currentTab = buttonIndex;

		if (footerButtons == null) {
			footerButtons = new Button[8];
			footerButtons[0] = findViewById(R.id.button_square_layout);
			footerButtons[1] = findViewById(R.id.button_square_background);
			footerButtons[2] = findViewById(R.id.button_square_blur);
			footerButtons[3] = findViewById(R.id.button_square_frame);
			footerButtons[4] = findViewById(R.id.button_square_fx);
			footerButtons[5] = findViewById(R.id.button_square_adj);
			footerButtons[6] = findViewById(R.id.button_square_cascade);
			footerButtons[7] = findViewById(R.id.button_pip);
		}

		if (selectedFooter >= 0) {
			footerButtons[selectedFooter].setBackgroundResource(R.drawable.collage_footer_button);
			footerButtons[selectedFooter].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, pinkIconIds[selectedFooter]), null, null);
			footerButtons[selectedFooter].setTextColor(ContextCompat.getColor(activity, R.color.black_30));
		}

		if (buttonIndex >= 0) {
			footerButtons[buttonIndex].setBackgroundResource(R.color.red_main);
			footerButtons[buttonIndex].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, iconIds[buttonIndex]), null, null);
			footerButtons[buttonIndex].setTextColor(ContextCompat.getColor(activity, R.color.white));
		}

		selectedFooter = buttonIndex;
	}

	/**
	 * Points sourceBitmap, the canvas overlay and the blurred background at the same bitmap and
	 * copies its size to the canvas. imageMatrix is not rebuilt here; refreshCanvas does that
	 * afterwards through updateLayout.
	 */
	public final void setBaseBitmap(Bitmap bmp) {
		sourceBitmap = bmp;
		canvasView.overlayBitmap = bmp;
		canvasView.blurredBitmap = bmp;
		canvasView.imageWidth = sourceBitmap.getWidth();
		canvasView.imageHeight = sourceBitmap.getHeight();
	}

	/**
	 * Rebuilds the blurred background at the current blurLevel in non-cascade mode, which sets
	 * blurMode to 1, then lays out the crop area and image again and redraws.
	 */
	public final void refreshCanvas(int position, Bitmap screenBitmap, final Bitmap croppedBitmap) {
		if (canvasView != null) {
			canvasView.applyBlurEffect(canvasView.blurLevel, false);
			canvasView.updateLayout();
			canvasView.invalidate();
		}

		ImageUtils.onImageUpdated(appContext);
	}

	/**
	 * Dispatches clicks by view id in two if chains that run one after the other. First any open
	 * eraser is closed without keeping its strokes and the edited sticker is deselected. Ids with
	 * no match in the second chain, including the transform, crop, blur and sticker buttons, fall
	 * into its final else and go to the effect fragment, which may also send the panels back to
	 * child 6.
	 */
	public void myClickHandler(View v) {
		finishEraser(false);
		if (stickerView != null) stickerView.setViewSelected(false);

		int id = v.getId();
		if (id == R.id.nocrop_fit) {
			// Transform modes: 0 fits inside, 1 fills, 2 and 3 rotate by 90 and -90 degrees, 4
			// mirrors left to right, 5 top to bottom.
			canvasView.applyTransformMode(0);
		} else if (id == R.id.nocrop_center) {
			canvasView.applyTransformMode(1);
		} else if (id == R.id.button_straighten_rotate_left) {
			canvasView.applyTransformMode(3);
		} else if (id == R.id.button_straighten_rotate_right) {
			canvasView.applyTransformMode(2);
		} else if (id == R.id.button_straighten_flip_horizontal) {
			canvasView.applyTransformMode(4);
		} else if (id == R.id.button_straighten_flip_vertical) {
			canvasView.applyTransformMode(5);
		} else if (id == R.id.button_crop) {
			openCropPanel();
		} else if (id == R.id.button_square_blur) {
			showPanel(6);
			openBlurPanel();
		} else if (id == R.id.button_square_cascade) {
			// Cascade keeps blurLevel unchanged and sets blurMode 2 before its panel opens.
			canvasView.applyBlurEffect(canvasView.blurLevel, true);
			showPanel(4);
		} else if (id == R.id.button_save_square_image) {
			new SaveImageTask().execute(shareCode);
		} else if (id == R.id.button_cancel_square_image) {
			showCancelDialog();
		} else if (id == R.id.hide_color_container) {
			hideColorContainer();
		} else if (id == R.id.button_mirror_text) {
			showPanel(6);

			if (decorationRenderer != null) {
				decorationRenderer.openTextEditor(fragmentActivity, stickerContainer, stickerFragmentId);
			}

			showMainFlipper();
		} else if (id == R.id.button_mirror_sticker) {
			openStickerEditor();
		} else if (id == R.id.button_square_background) {
			showPanel(1);
		}

		if (id == R.id.button_square_layout) {
			showPanel(0);
		} else if (id == R.id.button_square_background) {
			showPanel(1);
		} else if (id == R.id.button_square_adj) {
			showPanel(3);
		} else if (id == R.id.button_square_fx) {
			showPanel(6);
		} else if (id == R.id.button_square_frame) {
			showPanel(7);
		} else if (id == R.id.button_save_square_instagram) {
			new SaveImageTask().execute(instagramCode);
		} else if (id == R.id.button_square_screen_mode) {
			canvasView.toggleCropMode();
			if (screenModeButton == null)
				screenModeButton = findViewById(R.id.button_square_screen_mode);

			String btName;
			// aspectMode is already toggled here: 0 means square now, so the button offers the
			// original ratio and the toast names the square mode with 1:1.
			if (canvasView.aspectMode == 0) {
				screenModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.collage_mode_original_pink, 0, 0);
				btName = getString(R.string.instagram);
				screenModeButton.setText(R.string.hdr_fx_original);
				btName += " 1:1";
			} else {
				screenModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.square_mode_instagram, 0, 0);
				btName = getString(R.string.hdr_fx_original);
				screenModeButton.setText(R.string.instagram);
			}

			Toast toast = Toast.makeText(appContext, btName, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		} else if (id == R.id.button_square_pattern_download) {
			// Builds the pattern picker only if none exists; an existing one is left as it is.
			if (patternManager == null) {
				setupPatternPicker();
			}
		} else if (id == R.id.button_collage_pattern_image) {
			Intent pickIntent = new Intent();
			pickIntent.setType("image/*");
			pickIntent.setAction(Intent.ACTION_GET_CONTENT);
			// patternManager is informed through onPickImage before the chooser starts; request
			// 244 brings the image back to onActivityResult.
			patternManager.onPickImage();
			startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"), 244);
		} else if (id == R.id.button_pip_cut) {
			showPanel(6);
			// Request 2407 continues the cut flow in onActivityResult.
			PickerLauncher.openGallery(this, 2407);
		} else if (id == R.id.button_pip) {
			showPanel(5);
		} else {
			if (effectFragment != null) {
				effectFragment.handleClick(id);
			}

			if (id == R.id.button_lib_cancel ||
					id == R.id.button_apply_filter) {
				returnToMainPanel();
			}
		}
	}

	/**
	 * Routes results by request code. 470 follows the share intent and shows an interstitial
	 * whatever the result. 244 hands a background image to PatternManager and shows panel 2. 2407
	 * reads the EXIF rotation and lets sourcePicker resolve the image, whose callback opens
	 * CutActivity with request 2507. 2507 adds the cut result as a sticker. 2607 stores the
	 * rotation for the image chosen from the pattern list and hands the result to photoPicker.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 470) {
			AdManager.showInterstitial(activity, null);
		}

		if (requestCode == 244 && resultCode == RESULT_OK) {

			if (patternManager == null) {
				setupPatternPicker();
			}

			if (patternManager != null) {
				patternManager.handleActivityResult(resultCode, data);
				showPanel(2);
			}
		} else if (requestCode == 2407 && resultCode == RESULT_OK) {
			if (data.getData() != null) {
				// exifRotation is set before handleResult, so the picker callback, whenever it
				// runs, sees this image's value.
				String path = UriPathResolver.getPath(this, data.getData());
				try {
					exifRotation = ImageUtils.getExifOrientation(path);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			sourcePicker.setCallback(new PhotoPicker.PhotoPickerCallback() {
				@Override
				public void onImagePicked() {
					Intent cut_intent = new Intent(getApplicationContext(), CutActivity.class);
					cut_intent.putExtra("path", sourcePicker.imagePath);
					cut_intent.putExtra("orientationImage", exifRotation);
					// The cut screen gets the path, the rotation and a from value of -2, and its
					// result returns under request 2507.
					cut_intent.putExtra("from", -2);
					startActivityForResult(cut_intent, 2507);
				}
			});
			sourcePicker.handleResult(data);
		} else if (requestCode == 2507 && resultCode == RESULT_OK) {
			try {
				// The result is read from the app's private file temp.png, not from the returned
				// intent, and fitted to the container; an IOException leaves the stickers
				// unchanged.
				FileInputStream fis = openFileInput("temp.png");
				Bitmap bmp = BitmapFactory.decodeStream(fis);
				fis.close();
				addStickerView(bmp, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 2607 && resultCode == RESULT_OK) {
			if (data.getData() != null) {
				String path = UriPathResolver.getPath(this, data.getData());
				try {
					exifRotation = ImageUtils.getExifOrientation(path);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			photoPicker.handleResult(data);
		}
	}

	/**
	 * Back is consumed by the first layer that can close. While eraserLayout is shown, it steps
	 * back from an open sub-panel to the main option row, ends an erase without keeping it, or
	 * deselects the sticker, and never goes further. Otherwise crop, patterns, text and sticker
	 * fragments, a selected decoration, the effect panel, blur, colour container and overlay are
	 * tried in order, then any panel other than 6, and only then the exit dialog.
	 */
	@Override
	public void onBackPressed() {
		// sticker edit panels
		if (eraserLayout.isShown()) {
			if (transparentOptions.isShown()) {
				stickerEditOptions.setVisibility(View.VISIBLE);
				transparentOptions.setVisibility(View.GONE);
			} else if (motionBlurOptions.isShown()) {
				stickerEditOptions.setVisibility(View.VISIBLE);
				motionBlurOptions.setVisibility(View.GONE);
			} else if (focalZoomOptions.isShown()) {
				stickerEditOptions.setVisibility(View.VISIBLE);
				focalZoomOptions.setVisibility(View.GONE);
			} else if (blurOptions.isShown()) {
				stickerEditOptions.setVisibility(View.VISIBLE);
				blurOptions.setVisibility(View.GONE);
			} else if (eraserOptions.isShown()) {
				finishEraser(false);
			} else if (stickerEditOptions.isShown()) {
				if (stickerView != null) {
					stickerView.setViewSelected(false);
				}
			} else if (hairColorLayout.isShown()) {
				stickerEditOptions.setVisibility(View.VISIBLE);
				hairColorLayout.setVisibility(View.GONE);
			}
			return;
		}

		// Helpers are created if missing so the handler chain below can call them.
		if (stickerEditHelper == null)
			stickerEditHelper = new StickerEditHelper();
		if (decorationRenderer == null)
			decorationRenderer = new DecorationTextRenderer();

		// Each handler in this chain returns true when it took the press; the empty bodies mean
		// nothing else is needed.
		if (cropFragment != null && cropFragment.isVisible()) {
			cropFragment.onBackPressed();
		} else if (PatternManager.handleBackPress(this)) {
		} else if (decorationRenderer.handleBackPress(fragmentActivity)) {
		} else if (decorationRenderer != null && decorationRenderer.dismissFragment(fragmentActivity)) {
		} else if (stickerEditHelper != null && stickerEditHelper.handleBackPress()) {
		} else if (stickerContainer != null && DecorationTextRenderer.clearSelection(stickerContainer)) {
		} else if (panelFlipper.getDisplayedChild() == 3) {
			returnToMainPanel();
			// If the effect fragment does not take back, the flipper goes to child 6 and the
			// footer highlight is cleared.
			if (!effectFragment.handleBackPress()) {
				showMainFlipper();
			}
		} else if (blurFragment != null && blurFragment.isVisible()) {
			blurFragment.onBackPressed();
		} else if (colorContainer.getVisibility() == View.VISIBLE) {
			hideColorContainer();
		} else if (overlayShown) {
			overlayView.setVisibility(View.INVISIBLE);
			overlayShown = false;
		} else if (panelFlipper != null && panelFlipper.getDisplayedChild() != 6) {
			showPanel(6);
		} else {
			showCancelDialog();
		}
	}

	/**
	 * Order matters: headerOffset, footerOffset and sourceBitmap must be set before
	 * SquareCanvasView is built because its constructor reads them, and openEffectPanel must run
	 * before anything calls showPanel(3) or showPanel(7). fromFrame 0 loads selectedImagePath
	 * scaled to MAX_SIZE with the given orientation, -3 uses the first cut asset and later adds
	 * temp.png as a sticker, and any other value decodes the file at background.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		bgColor = ContextCompat.getColor(this, R.color.item_view_flipper_background);
		selectedColor = ContextCompat.getColor(this, R.color.red_main);
		Display display = getWindowManager().getDefaultDisplay();
		// The display size in pixels bounds the canvas, for example 1080 by 1920.
		int width = display.getWidth();
		int height = display.getHeight();
		float density = getResources().getDisplayMetrics().density;
		// With density 3 the header takes 276 px and the footer 420 px, so a 1920 px screen leaves
		// 1500 px for the crop area.
		headerOffset = 92 * density;
		footerOffset = density * 140;

		setContentView(R.layout.activity_square_art);

		Bundle loadedArgs = getIntent().getExtras();

		// getExtras must not be null; missing keys default to fromFrame 0 and openTab -1.
		int fromFrame = loadedArgs.getInt("fromFrame", 0);
		int openTab = loadedArgs.getInt("OpenTab", -1);

		if (fromFrame == 0) {
			orientation = loadedArgs.getInt("orientationImage");
			sourceBitmap = BitmapLoader.loadScaledBitmap(loadedArgs.getString("selectedImagePath"), loadedArgs.getInt("MAX_SIZE"), orientation);
		} else if (fromFrame == -3) {
			sourceBitmap = loadAssetBitmap(findFirstCutAsset());
		} else {
			sourceBitmap = BitmapFactory.decodeFile(loadedArgs.getString("background"));
		}

		// nothing to edit without a source image
		if (sourceBitmap == null) {
			Toast toast = Toast.makeText(appContext, R.string.square_lib_load_error, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();

			finish();

			return;
		}

		nocropLayout = findViewById(R.id.nocrop_main_layout);
		// Built only after sourceBitmap is known to be non-null, because the constructor reads its
		// size.
		canvasView = new SquareCanvasView(this, width, height);
		nocropLayout.addView(canvasView);

		panelFlipper = findViewById(R.id.square_view_flipper);
		// Child 6 is the starting panel, matching the state with no footer highlighted.
		panelFlipper.setDisplayedChild(6);

		stickerContainer = findViewById(R.id.sticker_view_container);
		// Every view later added to the container gets a touch-up listener, stickers restored
		// after recreation included.
		stickerContainer.setOnHierarchyChangeListener(new StickerHierarchyListener());

		RecyclerView recyclerView = findViewById(R.id.recyclerView_pattern);
		LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		colorContainer = findViewById(R.id.color_container);

		recyclerView.setLayoutManager(layoutManager);

		// PatternManager is created here so its adapter can fill the pattern list below.
		setupPatternPicker();
		recyclerView.setAdapter(patternManager.patternAdapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		colorRecycler = findViewById(R.id.recyclerView_color);
		LinearLayoutManager colorLayoutManager = new LinearLayoutManager(appContext);
		colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		colorRecycler.setLayoutManager(colorLayoutManager);

		findViewById(R.id.rlt_square_decoration_line).bringToFront();
		final HorizontalScrollView footer = findViewById(R.id.square_footer);
		footer.bringToFront();

		// Scrolls the footer to its far end after 350 ms and back to the start one second later,
		// once the row has been measured.
		footer.postDelayed(new Runnable() {
			@Override
			public void run() {
				footer.scrollTo(footer.getChildAt(0).getMeasuredWidth(), 0);
			}
		}, 350);
		footer.postDelayed(new Runnable() {
			@Override
			public void run() {
				footer.fullScroll(View.FOCUS_LEFT);
			}
		}, 1350);

		slideInLeftAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
		slideOutLeftAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
		slideInRightAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
		slideOutRightAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);

		openEffectPanel();
		squareSpLayout = findViewById(R.id.ll_square_sp);
		// The banner goes into squareSpLayout, which is then brought above the canvas.
		AdManager.loadBanner(this, squareSpLayout, 1);

		squareSpLayout.bringToFront();
		panelFlipper = findViewById(R.id.square_view_flipper);
		// bringToFront moves a view to the top of its parent's drawing order, so this sequence of
		// calls decides which layers overlap; the last one called ends on top.
		panelFlipper.bringToFront();
		blurValueText = findViewById(R.id.square_blur_text_view);
		blurSeekBar = findViewById(R.id.nocrop_blur_seek_bar);
		blurSeekBar.setOnSeekBarChangeListener(seekBarListener);
		cascadeBlurSeekBar = findViewById(R.id.seekbar_square_cascade_blur);
		cascadeBlurSeekBar.setOnSeekBarChangeListener(seekBarListener);
		cascadeNumberSeekBar = findViewById(R.id.seekbar_square_cascade_number);
		cascadeNumberSeekBar.setOnSeekBarChangeListener(seekBarListener);
		stickerContainer.bringToFront();

		findViewById(R.id.square_header).bringToFront();
		findViewById(R.id.rlt_square_decoration_line_header).bringToFront();
		footer.bringToFront();
		panelFlipper.bringToFront();
		findViewById(stickerFragmentId).bringToFront();

		decorationRenderer = new DecorationTextRenderer();
		findViewById(stickerGridId).bringToFront();
		stickerEditHelper = new StickerEditHelper();

		// restore text and sticker fragments after recreation
		if (savedInstanceState != null) {
			// When the activity is recreated, text and sticker fragments left by the system are
			// reattached to the container.
			if (decorationRenderer != null)
				decorationRenderer.restoreFragment(fragmentActivity, stickerContainer, stickerFragmentId);
			if (stickerEditHelper != null)
				stickerEditHelper.restoreFragment(fragmentActivity, stickerContainer);
		}

		if (canvasView != null) {
			// Builds the first blurred background at blurLevel 14 and sets blurMode 1, so a new
			// editor opens with the blur behind the image.
			canvasView.applyBlurEffect(canvasView.blurLevel, false);
		}

		stickerEditLayout = findViewById(R.id.fl_sticker_edit);
		eraserLayout = findViewById(R.id.fl_eraser_sticker);
		stickerEditOptions = findViewById(R.id.ll_sticker_edit_option);
		eraserOptions = findViewById(R.id.ll_sticker_edit_eraser);
		transparentOptions = findViewById(R.id.ll_sticker_edit_transparent);
		motionBlurOptions = findViewById(R.id.ll_sticker_edit_motion_blur);
		blurOptions = findViewById(R.id.ll_sticker_edit_blur);
		focalZoomOptions = findViewById(R.id.ll_sticker_edit_focal_zoom);
		opacitySeekBar = findViewById(R.id.seekbar_sticker_opacity);
		opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);
		motionDistanceSeekBar = findViewById(R.id.seekbar_sticker_motion_blur_distance);
		motionDistanceSeekBar.setOnSeekBarChangeListener(seekBarListener);
		motionAngleSeekBar = findViewById(R.id.seekbar_sticker_motion_blur_angle);
		motionAngleSeekBar.setOnSeekBarChangeListener(seekBarListener);
		focalHorizontalSeekBar = findViewById(R.id.seekbar_sticker_focal_zoom_horizontal);
		focalHorizontalSeekBar.setOnSeekBarChangeListener(seekBarListener);
		focalVerticalSeekBar = findViewById(R.id.seekbar_sticker_focal_zoom_vertical);
		focalVerticalSeekBar.setOnSeekBarChangeListener(seekBarListener);
		stickerBlurSeekBar = findViewById(R.id.seekbar_sticker_blur);
		stickerBlurSeekBar.setOnSeekBarChangeListener(seekBarListener);

		hairColorLayout = findViewById(R.id.ll_sticker_hair_color);
		setupHairColorList();

		// openTab 1 starts in the blur tool; 2 turns on the cut-pattern mode with its two footer
		// buttons, the back button and the category list on panel 5; any other value opens the
		// sticker grid while the stored launch count is below 5.
		if (openTab == 1) {
			showPanel(6);
			openBlurPanel();
		} else if (openTab == 2) {
			backFrameView = findViewById(R.id.back_frame);
			findViewById(R.id.button_pip).setVisibility(View.VISIBLE);
			findViewById(R.id.button_pip_cut).setVisibility(View.VISIBLE);
			backFrameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					firstOpen = true;
					showPatternList(buildPatternItems(), true);
				}
			});
			showPatternList(buildPatternItems(), true);
			showPanel(5);
		} else {
			// open the sticker grid for the first few launches
			int usageNumber = LaunchCounter.getCount(this);
			if (usageNumber < 5) {
				LaunchCounter.saveCount(this, usageNumber);
				openStickerEditor();
			}
		}

		// For fromFrame -3 the image in temp.png is added at its own size, centred, over the cut
		// background.
		if (fromFrame == -3) {
			try {
				FileInputStream fis = openFileInput("temp.png");
				Bitmap bmp = BitmapFactory.decodeStream(fis);
				fis.close();
				addStickerView(bmp, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recycles the bitmaps held by the activity, its canvas and PatternManager, and releases the
	 * blur processor.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
		}
		if (canvasView != null) {
			if (canvasView.overlayBitmap != null) {
				canvasView.overlayBitmap.recycle();
			}
			if (canvasView.blurredBitmap != null) {
				canvasView.blurredBitmap.recycle();
			}
		}
		if (patternManager != null && patternManager.patternBitmap != null) {
			patternManager.patternBitmap.recycle();
		}
		if (canvasView != null && canvasView.blurProcessor != null) {
			canvasView.blurProcessor.release();
		}
		if (tempBitmap != null) {
			tempBitmap.recycle();
		}
	}

	/**
	 * Handles the sticker edit buttons. Each sub-panel hides the main option row and fills its
	 * controls from the sticker's current values; each done button brings the main row back. Undo,
	 * redo, hardness and size act on eraserView, so they need an open eraser.
	 */
	public void onEditStickerBtnClick(View view) {
		switch (view.getId()) {
			case R.id.btn_blur_sticker_done:
				stickerEditOptions.setVisibility(View.VISIBLE);
				blurOptions.setVisibility(View.GONE);
				break;
			case R.id.btn_eraser_redo:
				eraserView.redo();
				break;
			case R.id.btn_eraser_sticker_done:
				finishEraser(true);
				break;
			case R.id.btn_eraser_undo:
				eraserView.undo();
				break;
			case R.id.btn_focal_zoom_sticker_done:
				stickerEditOptions.setVisibility(View.VISIBLE);
				focalZoomOptions.setVisibility(View.GONE);
				break;
			case R.id.btn_frame_hair_color:
				stickerEditOptions.setVisibility(View.GONE);
				hairColorLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_frame_hair_color_back:
				stickerEditOptions.setVisibility(View.VISIBLE);
				hairColorLayout.setVisibility(View.GONE);
				break;
			case R.id.btn_motion_blur_sticker_done:
				stickerEditOptions.setVisibility(View.VISIBLE);
				motionBlurOptions.setVisibility(View.GONE);
				break;
			case R.id.btn_sticker_blur:
				stickerEditOptions.setVisibility(View.GONE);
				blurOptions.setVisibility(View.VISIBLE);
				// Blur radius r shows as progress r * 4, so 5 appears as 20.
				stickerBlurSeekBar.setProgress(blurToProgress(stickerView.getBlurSticker()));
				break;
			case R.id.btn_sticker_eraser:
				openEraser();
				break;
			case R.id.btn_sticker_eraser_hardness:
				// The dialog starts from the eraser's current value truncated to int and writes
				// every change straight back.
				EraserSizeDialog.show(this, EraserSizeDialog.EraserValueType.HARDNESS, (int) eraserView.getBlurRadius(), new EraserSizeDialog.EraserValueListener() {
					@Override
					public void onValueChanged(int value) {
						eraserView.setBlurRadius(value);
					}
				});
				break;
			case R.id.btn_sticker_eraser_size:
				EraserSizeDialog.show(this, EraserSizeDialog.EraserValueType.SIZE, (int) eraserView.getStrokeWidth(), new EraserSizeDialog.EraserValueListener() {
					@Override
					public void onValueChanged(int value) {
						eraserView.setStrokeWidth(value);
					}
				});
				break;
			case R.id.btn_sticker_focal_zoom:
				stickerEditOptions.setVisibility(View.GONE);
				focalZoomOptions.setVisibility(View.VISIBLE);
				focalHorizontalSeekBar.setProgress(stickerView.getFocalZoomHorizontal());
				focalVerticalSeekBar.setProgress(stickerView.getFocalZoomVertical());
				break;
			case R.id.btn_sticker_motion_blur:
				stickerEditOptions.setVisibility(View.GONE);
				motionBlurOptions.setVisibility(View.VISIBLE);
				// Distance and angle are shown times ten, so 2.5 appears as 25; the stop-tracking
				// handler divides by ten again.
				motionDistanceSeekBar.setProgress((int) (stickerView.getMotionBlurDistance() * 10));
				motionDistanceSeekBar.setMax(50);

				motionAngleSeekBar.setProgress((int) (stickerView.getMotionBlurAngle() * 10));
				motionAngleSeekBar.setMax(50);
				break;
			case R.id.btn_sticker_transparent:
				stickerEditOptions.setVisibility(View.GONE);
				transparentOptions.setVisibility(View.VISIBLE);
				opacitySeekBar.setProgress(stickerView.getBitmapAlpha());
				break;
			case R.id.btn_transparent_sticker_done:
				stickerEditOptions.setVisibility(View.VISIBLE);
				transparentOptions.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The permission result is forwarded to PickerLauncher after the framework handles it.
		PickerLauncher.handlePermissionResult(this, requestCode, grantResults);
	}

	/**
	 * Makes sure the helpers and the sticker container with its layer order exist, then restores
	 * the saved text decorations into the container.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (decorationRenderer == null)
			decorationRenderer = new DecorationTextRenderer();
		if (stickerEditHelper == null)
			stickerEditHelper = new StickerEditHelper();

		if (stickerContainer == null) {
			stickerContainer = findViewById(R.id.sticker_view_container);
			stickerContainer.bringToFront();
			View header = findViewById(R.id.square_header);
			if (null != header) {
				header.bringToFront();
			}
			findViewById(R.id.rlt_square_decoration_line_header).bringToFront();
			findViewById(R.id.rlt_square_decoration_line).bringToFront();

			HorizontalScrollView footer = findViewById(R.id.square_footer);
			if (null != footer) {
				footer.bringToFront();
			}

			if (panelFlipper == null) {
				panelFlipper = findViewById(R.id.square_view_flipper);
			}
			if (null != panelFlipper) {
				panelFlipper.bringToFront();
			}
		}

		if (decorationRenderer != null) {
			decorationRenderer.restoreState(fragmentActivity, savedInstanceState, stickerContainer, stickerFragmentId, null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Writes the text decorations in the container into outState, which onRestoreInstanceState
	 * reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (decorationRenderer == null) {
			decorationRenderer = new DecorationTextRenderer();
		}
		if (decorationRenderer != null) {
			decorationRenderer.saveState(outState, stickerContainer, null);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Saves the canvas off the main thread and then acts on the action code given to execute. A
	 * progress dialog covers the save; savedPath stays null when the write fails.
	 */
	public class SaveImageTask extends AsyncTaskBase<Object, Object, Object> {
		public ProgressDialog dialog;
		public int action = 0;
		public String savedPath = null;

		@Override
		public Object doInBackground(Object... params) {
			if (params != null) {
				// params[0] must be an Integer action code: saveCode, instagramCode or shareCode.
				action = (Integer) params[0];
			}
			savedPath = canvasView.saveImage();
			return null;
		}

		@Override
		public void onPostExecute(Object output) {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
			} catch (final Exception e) {
			}

			ImageUtils.onImageUpdated(appContext);

			// Nothing was written: the editor stays open and says so.
			if (savedPath == null) {
				Toast.makeText(appContext, getString(R.string.save_image_lib_save_error), Toast.LENGTH_LONG).show();
				return;
			}

			// saveCode comes only from the exit dialog, so after the toast the editor closes.
			if (action == saveCode) {
				super.onPostExecute(output);
				Toast save_toast = Toast.makeText(appContext, String.format(getString(R.string.save_image_lib_image_saved_message), getString(R.string.directory)), Toast.LENGTH_LONG);
				save_toast.setGravity(Gravity.CENTER, save_toast.getXOffset() / 2, save_toast.getYOffset() / 2);
				save_toast.show();
				SquareArtActivity.this.finish();
			} else if (action == instagramCode) {
				try {
					// Sends the saved file to one named package, with the result returning under
					// 470 for the interstitial. If starting it throws, for example when that app
					// is missing, a toast and the save screen follow instead.
					Intent instagramIntent = new Intent(Intent.ACTION_SEND);
					instagramIntent.setType("image/*");
					instagramIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
					instagramIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
					instagramIntent.setPackage("com.instagram.android");
					startActivityForResult(instagramIntent, 470);
				} catch (Exception e) {
					Toast save_toast = Toast.makeText(appContext, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
					save_toast.setGravity(Gravity.CENTER, save_toast.getXOffset() / 2, save_toast.getYOffset() / 2);
					save_toast.show();
					openSaveScreen(savedPath, false);
				}
			} else if (action == shareCode) {
				openSaveScreen(savedPath, true);
			}

			// Starts a media scan of the saved JPEG so gallery apps can list it.
			new MediaScanClient(SquareArtActivity.this, new File(savedPath), "image/jpeg").onMediaScannerConnected();
		}

		@Override
		public void onPreExecute() {
			dialog = new ProgressDialog(appContext);
			dialog.setMessage(getString(R.string.save_image_lib_saving_message));
			dialog.show();
		}
	}

	/**
	 * Puts each filtered bitmap from the effect fragment on the canvas as the overlay drawn above
	 * the source; sourceBitmap stays the unfiltered base.
	 */
	public class EffectBitmapReceiver implements EffectFragment.EffectBitmapListener {

		@Override
		public void onBitmapReady(Bitmap b) {
			canvasView.overlayBitmap = b;
			canvasView.postInvalidate();
		}
	}

	/**
	 * Passes PatternManager choices to the canvas: none selected shows the plain fill, a loaded
	 * image becomes the blurred background, a pattern becomes a tiled shader and a colour becomes
	 * a solid fill.
	 */
	public class PatternOperationListener implements PatternManager.PatternCallback {

		@Override
		public void onNoneSelected() {
			canvasView.blurMode = 0;
		}

		@Override
		public void onImageLoaded(Bitmap bitmap) {
			// A new image recycles the current blurred background; applyBlurEffect then rebuilds
			// it, taking patternManager.patternBitmap as input when that is present.
			if (bitmap != null) {
				if (canvasView != null) {
					if (canvasView.blurredBitmap != null) {
						canvasView.blurredBitmap.recycle();
					}
				}
				if (canvasView != null) {
					canvasView.applyBlurEffect(canvasView.blurLevel, false);
					canvasView.blurMode = 1;
					canvasView.invalidate();
				}
			}
		}

		@Override
		public void onPatternSelected(int position, Bitmap bitmap) {
			canvasView.setPatternShader(position, bitmap);
		}

		@Override
		public void onColorSelected(int color) {
			canvasView.setPatternColor(color);
		}
	}

	/**
	 * Draws the editor image inside a crop area, a square or the image's own ratio, centred under
	 * the header. imageMatrix maps image pixels to view pixels and changes with drags, pinches,
	 * two-finger turns and the transform buttons; overlayMatrix and cropRect place the blurred
	 * background. Drawing goes back to front: fill or blurred background, cascade copies, source,
	 * filter overlay, snap guides, then the screen colour over everything outside the crop area.
	 */
	public class SquareCanvasView extends View {
		public float lastTouchX;
		public float lastTouchY;
		/**
		 * Top-left corner of the crop area in view pixels, set by updateLayout.
		 */
		public int offsetX;
		public int offsetY;
		public Bitmap patternBitmap;
		public Bitmap blurredBitmap;
		public BlurProcessor blurProcessor;
		public Bitmap overlayBitmap;
		// 0 plain background, 1 blurred background, 2 cascade
		public int blurMode = 0;
		/**
		 * Radius last used by BlurProcessor, reused whenever the background is rebuilt.
		 */
		public int blurLevel = 14;
		/**
		 * Part of blurredBitmap drawn into each cascade rectangle, set by computeCropRect.
		 */
		public Rect cropRect = new Rect();
		/**
		 * Number of nested blurred copies in cascade mode; cascadeRects holds four rectangles, so
		 * the count must stay between 0 and 4.
		 */
		public int cascadeCount = 4;
		public float cascadeCellWidth = 120.0F;
		public float cascadeCellHeight = 120.0F;
		public RectF[] cascadeRects = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};
		public PointF pivot = new PointF();
		public Paint borderPaint = new Paint();
		public Path horizontalGuideTransformed = new Path();
		public Path verticalGuideTransformed = new Path();
		/**
		 * Degrees within which a rotation snaps to 0, ±90 or 180.
		 */
		public float snapThreshold = 4.0F;
		public float[] mapPoint = new float[2];
		public float rotation = 0.0F;
		/**
		 * True while the rotation is held at a right angle; onDraw shows the guides only then.
		 */
		public boolean snapped;
		/**
		 * Pointer id followed by drags, -1 when no finger is down.
		 */
		public int activePointer;
		public float scaleFactor;
		public float[] touchPoint;
		public RectF imageBounds;
		public RotationGesture.RotationGestureListener rotationListener;
		public float[] matrixValues;
		// 0 square, 1 original ratio
		public int aspectMode;
		public int viewWidth;
		/**
		 * Screen height minus footerOffset: the space the crop area is fitted into.
		 */
		public int availableHeight;
		public int viewHeight;
		public Paint bitmapPaint;
		public Matrix imageMatrix;
		/**
		 * Crop area size in view pixels; saveImage scales it up to the output size.
		 */
		public int cropWidth;
		public int cropHeight;
		/**
		 * Size of sourceBitmap, kept here for transforms and guides and updated whenever the
		 * source changes.
		 */
		public float imageWidth;
		public float imageHeight;
		public Path verticalGuide;
		public Path horizontalGuide;
		public RotationGesture rotationGesture;
		public Paint backgroundPaint;
		public Paint guidePaint;
		public Matrix overlayMatrix;
		public Paint fillPaint;

		/**
		 * Reads sourceBitmap, footerOffset and headerOffset from the activity, so those must be
		 * set first. Starts in square mode with the image fitted inside by updateLayout, and
		 * creates the pinch and rotation detectors.
		 */
		public SquareCanvasView(Context c, int screenWidth, int screenHeight) {
			super(c);
			snapped = false;
			activePointer = -1;
			scaleFactor = 1.0F;
			touchPoint = new float[2];
			imageBounds = new RectF();
			rotationListener = new RotationSnapListener();
			matrixValues = new float[9];
			aspectMode = 0;

			viewWidth = screenWidth;
			availableHeight = (int) (screenHeight - footerOffset);
			viewHeight = screenHeight;

			bitmapPaint = new Paint();

			imageMatrix = new Matrix();

			cropWidth = cropHeight = Math.min(screenWidth, screenHeight);

			imageWidth = sourceBitmap.getWidth();
			imageHeight = sourceBitmap.getHeight();
			imageBounds.set(0, 0, imageWidth, imageHeight);

			// The dashed guide line scales with the view: a 1080 px wide view gives 27 px dashes
			// and gaps and a 4.5 px stroke; non-positive sizes fall back to 5.
			float dashLength = viewWidth / 40.0F;
			if (dashLength <= 0)
				dashLength = 5.0F;
			float strokeWidth = dashLength / 6.0F;
			if (strokeWidth <= 0)
				strokeWidth = 5.0F;
			borderPaint.setStrokeWidth(strokeWidth);
			borderPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0));

			verticalGuide = new Path();
			horizontalGuide = new Path();

			updateLayout();

			scaleDetector = new ScaleGestureDetector(c, new PinchZoomListener());
			rotationGesture = new RotationGesture(rotationListener);

			backgroundPaint = new Paint();
			backgroundPaint.setColor(ContextCompat.getColor(SquareArtActivity.this, R.color.background_main));

			guidePaint = new Paint();
			guidePaint.setColor(Color.YELLOW);
			guidePaint.setStrokeWidth(20);

			overlayMatrix = new Matrix();

			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setColor(Color.WHITE);
			borderPaint.setStyle(Paint.Style.STROKE);

			updateGuides();
		}

		/**
		 * Flips between square and original ratio; updateLayout rebuilds the crop area and resets
		 * imageMatrix to fit, dropping drags and rotations, and the decorations follow.
		 */
		public void toggleCropMode() {
			aspectMode = (aspectMode == 0) ? 1 : 0;
			updateLayout();
			applyMatrixToStickers(imageMatrix);
		}

		// center of the image in view coordinates
		public PointF getPivot() {
			// Returns one shared PointF that the next call overwrites, so callers read it at once.
			// Rotation, zoom and flips use it, so they turn about the image centre, not about the
			// fingers.
			if (pivot == null) {
				pivot = new PointF();
			}
			if (mapPoint == null) {
				mapPoint = new float[2];
			}
			mapPoint[0] = imageWidth / 2.0f;
			mapPoint[1] = imageHeight / 2.0f;
			imageMatrix.mapPoints(mapPoint);
			pivot.set(mapPoint[0], mapPoint[1]);
			return pivot;
		}

		public float getRotationDegrees(Matrix m) {
			m.getValues(matrixValues);
			// Converts the matrix angle to whole degrees. The rounding lets
			// RotationSnapListener compare it exactly with 0, ±90 and 180. For an unrotated matrix
			// MSKEW_X is 0 and MSCALE_X is positive, giving 0. After postRotate(90), MSKEW_X is -1
			// and MSCALE_X is 0, giving -90, so the sign is the opposite of postRotate's angle.
			return Math.round(Math.toDegrees(Math.atan2(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_X])));
		}

		/**
		 * Tests a view point against the bounding box of the transformed image; for a rotated
		 * image that box is larger than the image, so points near its corners count too.
		 */
		public boolean containsPoint(float x, float y) {
			imageBounds.set(0, 0, imageWidth, imageHeight);
			touchPoint[0] = x;
			touchPoint[1] = y;
			imageMatrix.mapRect(imageBounds);
			return imageBounds.contains(x, y);
		}

		// renders the visible square with stickers and texts into a JPEG file and returns its path
		public final String saveImage() {
			// The longer crop side is scaled to ImageUtils.getMaxImageSize with 2048 as argument;
			// if that returns 2048 for a 1080 px square, scale is about 1.896 and the bitmap is
			// 2048 by 2048. A size that truncates to 0 falls back to the crop size.
			float maxSide = Math.max(cropHeight, cropWidth);
			float scale = ImageUtils.getMaxImageSize(appContext, 2048.0F) / maxSide;
			int scaledWidth = (int) (cropWidth * scale);
			int scaledHeight = (int) (cropHeight * scale);
			Bitmap bitmap = Bitmap.createBitmap(scaledWidth > 0 ? scaledWidth : cropWidth, scaledHeight > 0 ? scaledHeight : cropHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Matrix matrix = new Matrix();
			matrix.reset();
			// Moving by -offset and then scaling maps the crop area's top-left to the bitmap
			// origin, so everything is drawn with its on-screen coordinates.
			matrix.postTranslate(-offsetX, -offsetY);
			matrix.postScale(scale, scale);
			canvas.setMatrix(matrix);
			if (blurMode == 0) {
				canvas.drawRect(offsetX, offsetY, offsetX + cropWidth, offsetY + cropHeight, fillPaint);
			}
			if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
				if (blurMode == 1 || blurMode == 2) {
					canvas.drawBitmap(blurredBitmap, overlayMatrix, bitmapPaint);
					if (blurMode == 2) {
						for (int i = 0; i < cascadeCount; i++) {
							canvas.drawBitmap(blurredBitmap, cropRect, cascadeRects[i], bitmapPaint);
						}
					}
				}
			}
			canvas.drawBitmap(sourceBitmap, imageMatrix, bitmapPaint);
			if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
				canvas.drawBitmap(overlayBitmap, imageMatrix, bitmapPaint);
			}
			// Decorations are drawn with their own matrices followed by the same offset and scale;
			// other child types are skipped, and a text with a default matrix gets only the offset
			// and scale.
			for (int i = 0; i < stickerContainer.getChildCount(); i++) {
				Matrix childMatrix = new Matrix();
				View child = stickerContainer.getChildAt(i);
				if (child instanceof StickerView) {
					StickerView sticker = (StickerView) child;
					StickerData stickerData = sticker.getStickerData();
					childMatrix.set(stickerData.getMatrix());
					childMatrix.postTranslate(-offsetX, -offsetY);
					childMatrix.postScale(scale, scale);
					canvas.setMatrix(childMatrix);
					Bitmap savedStickerBitmap = sticker.getSavedStickerBitmap();
					if (savedStickerBitmap != null && !savedStickerBitmap.isRecycled()) {
						canvas.drawBitmap(savedStickerBitmap, stickerData.left, stickerData.top, sticker.stickerPaint);
					}
				} else if (child instanceof TextDecorateView) {
					TextDecorateData textData = ((TextDecorateView) child).getTextData();
					if (!textData.hasDefaultMatrix()) {
						childMatrix.set(textData.getMatrix());
					}
					childMatrix.postTranslate(-offsetX, -offsetY);
					childMatrix.postScale(scale, scale);
					canvas.setMatrix(childMatrix);
					DecorationTextRenderer.drawText(canvas, textData, viewWidth);
				}
			}
			// Files are named by the current time in milliseconds with a .jpg ending, and the save
			// folder is created if missing.
			String path = StoragePaths.getSaveFolder(SquareArtActivity.this) + String.valueOf(System.currentTimeMillis()) + ".jpg";
			new File(path).getParentFile().mkdirs();
			// A failed write returns null, so nothing is reported as saved.
			boolean written = false;
			try (OutputStream stream = new FileOutputStream(path)) {
				// compress returns false when encoding fails; that, or any exception, leaves
				// written false.
				written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				stream.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				written = false;
				e.printStackTrace();
			}
			bitmap.recycle();
			return written ? path : null;
		}

		/**
		 * Rebuilds blurredBitmap and sets blurMode to 2 for cascade, else 1. With a live pattern
		 * image, value 0 uses that image unblurred and sets blurLevel 0, and any other value blurs
		 * it; without one, sourceBitmap is blurred. The result is then placed to cover the crop
		 * area and cropRect is recomputed from its size.
		 */
		public void applyBlurEffect(int value, boolean isCascade) {
			if (blurProcessor == null) {
				blurProcessor = new BlurProcessor();
			}

			if (isCascade) {
				blurMode = 2;
			} else {
				blurMode = 1;
			}

			// a picked background image replaces the source image as blur input
			if (patternManager != null && patternManager.patternBitmap != null && !patternManager.patternBitmap.isRecycled() && value == 0) {
				// blurredBitmap then refers to PatternManager's own bitmap object.
				blurredBitmap = patternManager.patternBitmap;
				blurLevel = 0;
			} else if (patternManager != null && patternManager.patternBitmap != null && !patternManager.patternBitmap.isRecycled()) {
				blurredBitmap = blurProcessor.blur(SquareArtActivity.this, patternManager.patternBitmap, value);
				blurLevel = blurProcessor.getBlurLevel();
			} else {
				blurredBitmap = blurProcessor.blur(SquareArtActivity.this, sourceBitmap, value);
				blurLevel = blurProcessor.getBlurLevel();
			}

			fitMatrix(overlayMatrix, blurredBitmap.getWidth(), blurredBitmap.getHeight());

			computeCropRect(blurredBitmap.getWidth(), blurredBitmap.getHeight());

			postInvalidate();
		}

		/**
		 * Runs when the blur tool applies its result: replaces the image, hands it to the effect
		 * fragment and resets the transform to fit inside the crop area. The crop area size and
		 * the guides stay as they were.
		 */
		public void setSourceBitmap(Bitmap bitmap) {
			sourceBitmap = bitmap;
			effectFragment.setBitmap(bitmap);
			effectFragment.refresh();
			imageHeight = sourceBitmap.getHeight();
			imageWidth = sourceBitmap.getWidth();
			applyTransformMode(0);
		}

		/**
		 * Square mode takes the largest centred square: 800 by 600 gives (100, 0, 700, 600).
		 * Original mode takes the largest centred region with the image's ratio: a 2:1 image over
		 * an 800 by 600 background gives height 400, so (0, 100, 800, 500).
		 */
		public void computeCropRect(float srcWidth, float srcHeight) {
			if (aspectMode == 0) {
				float side = Math.min(srcWidth, srcHeight);
				int left = (int) ((srcWidth - side) / 2.0f);
				int top = (int) ((srcHeight - side) / 2.0f);
				cropRect.set(left, top, (int) (left + side), (int) (top + side));
				return;
			}
			float srcRatio = imageWidth / imageHeight;
			int left = 0;
			int right;
			int bottom;
			int top;
			if (srcRatio < srcWidth / srcHeight) {
				float newWidth = srcRatio * srcHeight;
				left = (int) ((srcWidth - newWidth) / 2.0f);
				right = (int) (left + newWidth);
				bottom = (int) srcHeight;
				top = 0;
			} else {
				float newHeight = srcWidth / srcRatio;
				top = (int) ((srcHeight - newHeight) / 2.0f);
				right = (int) srcWidth;
				bottom = (int) (top + newHeight);
			}
			cropRect.set(left, top, right, bottom);
		}

		/**
		 * Cuts the source to a rectangle in image pixels. Right and bottom are clipped to the
		 * image, and a zero or negative width or height changes nothing. The old source is
		 * recycled only when a new bitmap was made. Size, bounds, layout and guides are then
		 * refreshed and the image is fitted inside.
		 */
		public void cropImage(int left, int top, int right, int bottom) {
			Bitmap bmpOriginal = sourceBitmap;
			if (right > imageWidth)
				right = (int) imageWidth;
			if (bottom > imageHeight)
				bottom = (int) imageHeight;
			if (right - left <= 0 || bottom - top <= 0)
				return;

			// Below API 12 the copy comes from BlurProcessor.createBitmapCompat.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
				sourceBitmap = BlurProcessor.createBitmapCompat(bmpOriginal, left, top, right - left, bottom - top, false);
			else
				sourceBitmap = Bitmap.createBitmap(bmpOriginal, left, top, right - left, bottom - top);
			effectFragment.setBitmap(sourceBitmap);
			effectFragment.refresh();

			if (bmpOriginal != sourceBitmap)
				bmpOriginal.recycle();

			imageHeight = sourceBitmap.getHeight();
			imageWidth = sourceBitmap.getWidth();
			imageBounds.set(0, 0, imageWidth, imageHeight);

			updateLayout();
			updateGuides();
			applyTransformMode(0);
		}

		// scales the image so that it covers the crop area and centers it
		public void fitMatrix(Matrix matrix, float widthOfImage, float heightOfImage) {
			// The larger zoom leaves no gap: a 2000 by 1000 image in a 1080 square gives zoom
			// 1.08, a 2160 px wide result and dx = offsetX - 540, so 540 px are cut off each side.
			matrix.reset();
			float zoomX = cropWidth / widthOfImage;
			float zoomY = cropHeight / heightOfImage;
			float zoom = Math.max(zoomX, zoomY);

			float dx = offsetX + (cropWidth - widthOfImage * zoom) / 2.0f;
			float dy = offsetY + (cropHeight - heightOfImage * zoom) / 2.0f;

			matrix.postScale(zoom, zoom);
			matrix.postTranslate(dx, dy);
		}

		// snap guide lines through the image center
		public final void updateGuides() {
			// Guides are in image pixels and reach 20% past each edge; onDraw maps them through
			// imageMatrix so they turn with the image. A 1000 by 500 image gets a vertical line at
			// x 500 from -100 to 600.
			verticalGuide.reset();
			horizontalGuide.reset();
			verticalGuide.moveTo(imageWidth / 2.0f, -imageHeight / 5.0f);
			verticalGuide.lineTo(imageWidth / 2.0f, imageHeight * 6.0f / 5.0f);
			horizontalGuide.moveTo(-imageWidth / 5.0f, imageHeight / 2.0f);
			horizontalGuide.lineTo(imageWidth * 6.0f / 5.0f, imageHeight / 2.0f);
		}

		/**
		 * Position -1 clears the shader back to plain white; a null or recycled pattern leaves the
		 * paint as it is. The shader tiles from the canvas origin, not from the crop area.
		 */
		public void setPatternShader(int position, Bitmap pattern) {
			if (fillPaint == null) {
				fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				fillPaint.setColor(Color.WHITE);
			}
			if (position == -1) {
				fillPaint.setShader(null);
				fillPaint.setColor(Color.WHITE);
			} else {
				if (pattern == null || pattern.isRecycled())
					return;

				patternBitmap = pattern;
				fillPaint.setShader(new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			}
			postInvalidate();
		}

		/**
		 * A colour removes any pattern shader.
		 */
		public void setPatternColor(int paintColor) {
			if (fillPaint == null) {
				fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			}
			fillPaint.setShader(null);
			fillPaint.setColor(paintColor);
			postInvalidate();
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Cascade cells are a quarter of the crop size by integer division, so a 1080 px
			// square gives 270.
			cascadeCellWidth = cropWidth / 4;
			cascadeCellHeight = cropHeight / 4;

			if (blurMode == 0) {
				canvas.drawRect(offsetX, offsetY, offsetX + cropWidth, offsetY + cropHeight, fillPaint);
			}

			if (blurMode == 2) {
				// Each copy is inset one more step, a step being the cell size over count + 1:
				// with 270 and four copies the step is 54, so the insets are 54, 108, 162 and 216
				// px.
				float stepWidth = cascadeCellWidth / (cascadeCount + 1);
				float stepHeight = cascadeCellHeight / (cascadeCount + 1);
				for (int i = 0; i < cascadeCount; i++) {
					float step = i + 1;
					cascadeRects[i].set(offsetX + step * stepWidth, offsetY + step * stepHeight, offsetX + cropWidth - step * stepWidth, offsetY + cropHeight - step * stepHeight);
				}
			}

			if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
				if (blurMode == 1 || blurMode == 2) {
					canvas.drawBitmap(blurredBitmap, overlayMatrix, bitmapPaint);
					if (blurMode == 2) {
						for (int i = 0; i < cascadeCount; i++) {
							// Each cascade rectangle shows the same cropRect part of the
							// background, later ones drawn over earlier ones.
							canvas.drawBitmap(blurredBitmap, cropRect, cascadeRects[i], bitmapPaint);
						}
					}
				}
			}
			canvas.drawBitmap(sourceBitmap, imageMatrix, bitmapPaint);

			if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
				canvas.drawBitmap(overlayBitmap, imageMatrix, bitmapPaint);
			}

			// draw guides while rotation is snapped
			if (snapped) {
				verticalGuide.transform(imageMatrix, verticalGuideTransformed);
				horizontalGuide.transform(imageMatrix, horizontalGuideTransformed);
				canvas.drawPath(verticalGuideTransformed, borderPaint);
				canvas.drawPath(horizontalGuideTransformed, borderPaint);
			}

			// cover everything outside the crop area
			canvas.drawRect(0, 0, viewWidth, offsetY, backgroundPaint);
			// Top strip over the full width, then bottom from offsetX rightward, left over the
			// full height and the right side; together they leave only the crop area open.
			canvas.drawRect(offsetX, offsetY + cropHeight, viewWidth, viewHeight, backgroundPaint);
			canvas.drawRect(0, 0, offsetX, viewHeight, backgroundPaint);
			canvas.drawRect(offsetX + cropWidth, offsetY, viewWidth, viewHeight, backgroundPaint);
		}

		/**
		 * Both gesture detectors see each event first; this method then handles one-finger drags,
		 * and after every handled event realigns the decorations and redraws.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			scaleDetector.onTouchEvent(event);

			rotationGesture.onTouchEvent(event);

			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					final float x = event.getX();
					final float y = event.getY();

					// A DOWN outside the image returns false, so the view gets none of that
					// gesture.
					if (!containsPoint(x, y)) {
						return false;
					}
					lastTouchX = x;
					lastTouchY = y;
					activePointer = event.getPointerId(0);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					final int pointerIndex = event.findPointerIndex(activePointer);

					final float x = event.getX(pointerIndex);
					final float y = event.getY(pointerIndex);

					// The drag is appended after the current matrix, so it moves the image in
					// screen pixels whatever its scale or rotation.
					imageMatrix.postTranslate(x - lastTouchX, y - lastTouchY);

					lastTouchX = x;
					lastTouchY = y;
					break;
				}

				case MotionEvent.ACTION_UP: {
					snapped = false;
					activePointer = -1;
				}
				break;

				case MotionEvent.ACTION_CANCEL: {
					snapped = false;
					activePointer = -1;
				}
				break;

				case MotionEvent.ACTION_POINTER_UP: {
					snapped = false;
					// Resetting rotation makes the next two-finger turn start from angle 0.
					rotation = 0;
					final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					// the active pointer went up: continue with the other one
					if (event.getPointerId(pointerIndex) == activePointer) {
						// The drag continues with pointer 1 when pointer 0 lifts, otherwise with
						// pointer 0.
						final int activePointerIndex = pointerIndex == 0 ? 1 : 0;
						lastTouchX = event.getX(activePointerIndex);
						lastTouchY = event.getY(activePointerIndex);
						activePointer = event.getPointerId(activePointerIndex);
					}
				}
				break;
			}

			applyMatrixToStickers(imageMatrix);

			postInvalidate();

			return true;
		}

		/**
		 * Type 0 fits the image inside the crop area using the smaller ratio, e.g. 0.54 for 2000
		 * by 1000 in 1080, giving height 540 and dy = offsetY + 270; 1 covers it through
		 * fitMatrix; 2 and 3 rotate by 90 and -90 about the image centre; 4 and 5 mirror
		 * horizontally and vertically. Other values change nothing but still realign and redraw.
		 */
		public void applyTransformMode(int type) {
			PointF pivot = getPivot();
			if (type == 0) {
				imageMatrix.reset();
				float zoom = Math.min(cropWidth / imageWidth, cropHeight / imageHeight);
				float dx = offsetX + (cropWidth - imageWidth * zoom) / 2.0f;
				float dy = offsetY + (cropHeight - imageHeight * zoom) / 2.0f;
				imageMatrix.postScale(zoom, zoom);
				imageMatrix.postTranslate(dx, dy);
			} else if (type == 1) {
				fitMatrix(imageMatrix, imageWidth, imageHeight);
			} else if (type == 3)
				imageMatrix.postRotate(-90, pivot.x, pivot.y);
			else if (type == 2)
				imageMatrix.postRotate(90, pivot.x, pivot.y);
			else if (type == 4)
				imageMatrix.postScale(-1, 1, pivot.x, pivot.y);
			else if (type == 5)
				imageMatrix.postScale(1, -1, pivot.x, pivot.y);
			applyMatrixToStickers(imageMatrix);
			postInvalidate();
		}

		/**
		 * Sizes and centres the crop area and refits the image inside it, dropping any user
		 * transform. Square mode takes min(width, availableHeight): 1080 and 1500 give 1080 with
		 * offsets 0 and 276 + 210 = 486. Original mode scales the image to fit: 2000 by 1000 gives
		 * 1080 by 540 at y 276 + 480 = 756. The blurred background is refitted too.
		 */
		public void updateLayout() {
			if (aspectMode == 0) {
				int size = Math.min(viewWidth, availableHeight);
				cropWidth = size;
				cropHeight = size;
			} else if (aspectMode == 1) {
				float baseScale = Math.min(viewWidth / imageWidth, availableHeight / imageHeight);
				cropWidth = (int) (imageWidth * baseScale);
				cropHeight = (int) (imageHeight * baseScale);
			}

			// center the crop area below the header
			offsetX = Math.abs(viewWidth - cropWidth) / 2;
			offsetY = (int) (headerOffset + Math.abs(availableHeight - cropHeight) / 2);

			float baseScale = Math.min(cropWidth / imageWidth, cropHeight / imageHeight);
			float dx = offsetX + (cropWidth - imageWidth * baseScale) / 2.0f;
			float dy = offsetY + (cropHeight - imageHeight * baseScale) / 2.0f;

			imageMatrix.reset();
			imageMatrix.postScale(baseScale, baseScale);
			imageMatrix.postTranslate(dx, dy);

			updateGuides();

			if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
				fitMatrix(overlayMatrix, blurredBitmap.getWidth(), blurredBitmap.getHeight());
				computeCropRect(blurredBitmap.getWidth(), blurredBitmap.getHeight());
			}

			invalidate();
		}

		/**
		 * Turns the image with a two-finger gesture and snaps it to right angles. rotation holds
		 * the gesture angle already applied, so each event rotates by the difference. As
		 * getRotationDegrees has the opposite sign to postRotate, the angle after this step would
		 * be currentRotation - rotation + angle; if that lands within snapThreshold of 0, ±90 or
		 * 180, angle is changed so it lands exactly there.
		 */
		public class RotationSnapListener implements RotationGesture.RotationGestureListener {
			@Override
			public void onRotation(RotationGesture gesture) {
				float angle = gesture.getAngle();

				float currentRotation = getRotationDegrees(imageMatrix);

				// Already on a right angle, a move of less than 4 degrees from the applied angle
				// is ignored and rotation is not updated, so turning must pass 4 degrees from
				// where it stopped: rotation 10 with angle 12 keeps the image still, angle 15 goes
				// on.
				if (currentRotation == 0 || currentRotation == 90 || currentRotation == 180 || currentRotation == -180 || currentRotation == -90) {
					if (Math.abs(rotation - angle) < snapThreshold) {
						snapped = true;
						return;
					}
				}

				// snap to the nearest multiple of 90 degrees
				if (Math.abs(currentRotation - rotation + angle) < snapThreshold) {
					angle = rotation - currentRotation;
					snapped = true;
				} else if (Math.abs(90 - (currentRotation - rotation + angle)) < snapThreshold) {
					angle = rotation + 90 - currentRotation;
					snapped = true;
				} else if (Math.abs(180 - (currentRotation - rotation + angle)) < snapThreshold) {
					angle = rotation + 180 - currentRotation;
					snapped = true;
				} else if (Math.abs(-180 - (currentRotation - rotation + angle)) < snapThreshold) {
					angle = rotation - 180 - currentRotation;
					snapped = true;
				} else if (Math.abs(-90 - (currentRotation - rotation + angle)) < snapThreshold) {
					// E.g. current -87, rotation 0 and angle -1.5 predict -88.5, so angle becomes
					// -3 and postRotate(3) brings the matrix to -90.
					angle = rotation - 90 - currentRotation;
					snapped = true;
				} else {
					snapped = false;
				}

				PointF pivot = getPivot();
				// Rotates by the change since the last event, around the image centre.
				imageMatrix.postRotate(-angle + rotation, pivot.x, pivot.y);

				// Storing the possibly snapped angle makes the next event measure from it.
				rotation = angle;
				invalidate();
			}
		}

		/**
		 * Applies each event's scale factor, held to 0.1..5, around the image centre rather than
		 * the fingers' focus point; factors compound across events.
		 */
		public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scaleFactor = detector.getScaleFactor();

				scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));

				PointF pivot = getPivot();
				imageMatrix.postScale(scaleFactor, scaleFactor, pivot.x, pivot.y);

				invalidate();

				return true;
			}
		}
	}

	/**
	 * Connects to the media scanner on construction; scanFile adds the file to the media store,
	 * and its completion callback disconnects.
	 */
	public final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
		public String path;
		public String mimeType;
		public MediaScannerConnection connection;

		public MediaScanClient(Context context, File file, String mimeType) {
			path = file.getAbsolutePath();
			this.mimeType = mimeType;
			connection = new MediaScannerConnection(context, this);
			connection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			MediaScannerConnection.scanFile(SquareArtActivity.this, new String[]{path}, new String[]{mimeType},
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String scannedPath, Uri uri) {
							connection.disconnect();
						}
					});
		}

		@Override
		public void onScanCompleted(String scannedPath, Uri uri) {
			connection.disconnect();
		}
	}

	/**
	 * Neutral button of the exit dialog: closes the editor without saving.
	 */
	public class ExitConfirmListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	}

	/**
	 * Live changes update only light state: the blur label, cascade count, and sticker blur and
	 * opacity. Background blur, motion blur and focal zoom are applied when the finger lifts.
	 */
	public class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int id = seekBar.getId();
			if (id == R.id.nocrop_blur_seek_bar || id == R.id.seekbar_square_cascade_blur) {
				float blur = progress / 4.0f;
				// Progress 60 shows 15.
				blurValueText.setText("" + (int) blur);
			} else if (id == R.id.seekbar_square_cascade_number) {
				// Progress p draws p + 1 copies, so 0 still shows one.
				canvasView.cascadeCount = progress + 1;
				canvasView.invalidate();
			} else if (id == R.id.seekbar_sticker_blur) {
				if (stickerView != null)
					stickerView.setBlurSticker((int) progressToBlur(progress));
			} else if (id == R.id.seekbar_sticker_opacity) {
				if (stickerView != null)
					stickerView.setBitmapAlpha(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int sbId = seekBar.getId();
			if (sbId == R.id.nocrop_blur_seek_bar || sbId == R.id.seekbar_square_cascade_blur) {
				int sliderValue = seekBar.getProgress();
				float blur = progressToBlur(sliderValue);

				boolean isCascade = sbId == R.id.seekbar_square_cascade_blur;

				// keep both blur seek bars in sync
				if (isCascade) {
					// Copying the value keeps both blur bars on the same radius; setProgress fires
					// onProgressChanged, which sets the label for either bar.
					blurSeekBar.setProgress(sliderValue);
				} else {
					cascadeBlurSeekBar.setProgress(sliderValue);
					blurValueText.setText("" + (int) blur);
				}

				// Progress goes through progressToBlur and is truncated: 62 becomes 15.5, then 15.
				canvasView.applyBlurEffect((int) blur, isCascade);
			} else if (sbId == R.id.seekbar_sticker_motion_blur_distance || sbId == R.id.seekbar_sticker_motion_blur_angle) {
				if (stickerView != null) {
					// Both bars are read together, so moving either sends distance and angle:
					// progress 25 and 10 give 2.5 and 1.0.
					float distance = (float) motionDistanceSeekBar.getProgress() / 10;
					float angle = (float) motionAngleSeekBar.getProgress() / 10;
					stickerView.setMotionBlur(distance, angle);
				}
			} else if (sbId == R.id.seekbar_sticker_focal_zoom_vertical || sbId == R.id.seekbar_sticker_focal_zoom_horizontal) {
				if (stickerView != null)
					stickerView.setFocalZoom(focalHorizontalSeekBar.getProgress(), focalVerticalSeekBar.getProgress());
			}
		}
	}

	/**
	 * Each child added to the sticker container must be a DecorateView; it gets a touch-up
	 * listener that hands the canvas imageMatrix to setBaseMatrix when a touch on it ends.
	 */
	public class StickerHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

		@Override
		public void onChildViewAdded(View parent, View child) {
			((DecorateView) child).setOnDecorateViewTouchUp(new StickerTouchUpListener());
		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
		}

		public class StickerTouchUpListener implements DecorateView.DecorateTouchUpListener {

			@Override
			public void onTouchUp(DecorateData data) {
				data.setBaseMatrix(canvasView.imageMatrix);
			}
		}
	}
}
