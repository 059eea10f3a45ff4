/*
 * openTextEditor adds a TextFragment under a fixed tag. Its Done button builds a TextDecorateData
 * centred in the container and adds a TextDecorateView to it. Because the container lives only in
 * a field, a fragment recreated by the FragmentManager has none until restoreFragment, called from
 * restoreState, sets it again. saveState and restoreState carry the texts across recreation as a
 * list of bundles. drawText is the one routine that both the view and export use, so both place
 * the lines the same way.
 */
package com.editor.core.shared.lib.decorate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.editor.core.shared.lib.sticker.StickerEditHelper;

import java.util.ArrayList;

import bigolive.filters.R;

/** Adds text decorations (through a small text-entry fragment), keeps them over recreation and draws them for saving. */
public class DecorationTextRenderer {
	private static final String TAG = "decor_text_fragment", KEY = "decor_texts";

	/** Shows the text-entry fragment in fragmentContainerId; Done adds the text to container. */
	public void openTextEditor(FragmentActivity activity, FrameLayout container, int fragmentContainerId) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// The tag lookup keeps a second tap from stacking a second editor.
		if (fm.findFragmentByTag(TAG) != null) return;
		TextFragment fragment = new TextFragment();
		// Set as a field rather than passed in arguments, so it is lost when the fragment is
		// recreated; restoreFragment sets it again.
		fragment.container = container;
		fm.beginTransaction().add(fragmentContainerId, fragment, TAG).commit();
	}

	/** Removes the text fragment if it shows; true if it did. */
	public boolean handleBackPress(FragmentActivity activity) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment == null) return false;
		close(fragment);
		return true;
	}

	/** There is no second panel: always false. */
	public boolean dismissFragment(FragmentActivity activity) {
		return false;
	}

	/** Deselects the selected decorations in container; true if there was one. */
	public static boolean clearSelection(FrameLayout container) {
		boolean found = false;
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof DecorateView && ((DecorateView) child).isViewSelected()) {
				((DecorateView) child).setViewSelected(false);
				found = true;
			}
		}
		return found;
	}

	/** Re-attaches the container to a text fragment restored by the FragmentManager. */
	public void restoreFragment(FragmentActivity activity, FrameLayout container, int id) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		// Anything else under the tag, or no fragment at all, is left alone.
		if (fragment instanceof TextFragment) ((TextFragment) fragment).container = container;
	}

	/** Saves each text decoration of container (text, colour, size, position, matrix) into out. */
	public void saveState(Bundle out, FrameLayout container, Object x) {
		// Nothing is written when there is no container, so restoreState then finds no list.
		if (container == null) return;
		ArrayList<Bundle> list = new ArrayList<Bundle>();
		float[] values = new float[9];
		for (int i = 0; i < container.getChildCount(); i++) {
			// Only text decorations are saved; other DecorateView children are skipped.
			if (container.getChildAt(i) instanceof TextDecorateView) {
				TextDecorateData d = ((TextDecorateView) container.getChildAt(i)).getTextData();
				Bundle b = new Bundle();
				b.putString("text", d.text);
				b.putInt("color", d.color);
				b.putFloatArray("values", new float[]{d.textSize, d.x, d.y});
				d.getMatrix().getValues(values);
				b.putFloatArray("matrix", values);
				list.add(b);
			}
		}
		out.putParcelableArrayList(KEY, list);
	}

	/** Adds the texts saved by saveState to container again and re-attaches a restored text fragment. */
	public void restoreState(FragmentActivity activity, Bundle in, FrameLayout container, int id, Object x) {
		// Runs first, so the fragment is re-attached even when in is null or holds no texts.
		restoreFragment(activity, container, id);
		ArrayList<Bundle> list = in == null ? null : in.<Bundle>getParcelableArrayList(KEY);
		if (list == null) return;
		for (Bundle b : list) {
			float[] v = b.getFloatArray("values");
			// values holds textSize, x and y in that order, as saveState wrote them.
			TextDecorateData d = new TextDecorateData(b.getString("text"), b.getInt("color"), v[0]);
			d.x = v[1];
			d.y = v[2];
			// Restores the position, scale and rotation the user gave the text.
			d.getMatrix().setValues(b.getFloatArray("matrix"));
			addText(container, d);
		}
	}

	/** Draws the text in local coordinates, as TextDecorateView does. width is not needed: the data holds the position. */
	public static void drawText(Canvas canvas, TextDecorateData data, int width) {
		Paint paint = data.createPaint();
		String[] lines = data.getLines();
		// Centres the block of lines on data.y: start half the block's height above it, then drop
		// by -ascent to the first baseline. With spacing 40, 3 lines, ascent -30 and y 200, the
		// baselines are 170, 210 and 250.
		float y = data.y - paint.getFontSpacing() * lines.length / 2 - paint.ascent();
		for (String line : lines) {
			// data.x is the horizontal centre, because createPaint aligns text to the centre.
			canvas.drawText(line, data.x, y, paint);
			y += paint.getFontSpacing();
		}
	}

	private static TextDecorateView addText(FrameLayout container, TextDecorateData data) {
		TextDecorateView view = new TextDecorateView(container.getContext(), data);
		view.setTextAndStickerSelectedListner(StickerEditHelper.createSelectedListener(container));
		// The view fills the container, so its drawing area is the whole container.
		container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	private static void close(Fragment fragment) {
		View view = fragment.getView();
		// The keyboard is hidden while the view still has its window token.
		if (view != null) {
			((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// commit schedules the removal rather than running it at once.
		fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
	}

	/** The text entry: an EditText, Done and Cancel. */
	public static class TextFragment extends Fragment {
		/**
		 * Null after recreation until restoreFragment runs; until then Done adds nothing.
		 */
		public FrameLayout container;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.decor_text_fragment, parent, false);
			final EditText input = root.findViewById(R.id.decor_text_input);
			root.findViewById(R.id.decor_text_done).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = input.getText().toString().trim();
					// Text that is empty or only whitespace, or a missing container, closes the
					// editor without adding anything.
					if (text.length() > 0 && container != null) {
						// New texts start white at 32 dp, converted to pixels.
						TextDecorateData data = new TextDecorateData(text, Color.WHITE, 32 * getResources().getDisplayMetrics().density);
						data.x = container.getWidth() / 2f;
						data.y = container.getHeight() / 2f;
						// The new text comes selected; its matrix is still the identity, so it
						// draws at the container's centre.
						addText(container, data).setViewSelected(true);
					}
					// Done always closes the editor, whether or not a text was added.
					close(TextFragment.this);
				}
			});
			root.findViewById(R.id.decor_text_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close(TextFragment.this);
				}
			});
			return root;
		}
	}
}
