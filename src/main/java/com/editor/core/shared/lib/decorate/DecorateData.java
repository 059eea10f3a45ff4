/*
 * Holds a decoration's live screen matrix, plus an optional snapshot of it expressed relative to
 * the photo's matrix.
 */
package com.editor.core.shared.lib.decorate;

import android.graphics.Matrix;

/** What a decoration view keeps: its matrix on screen and its matrix relative to the photo. */
public class DecorateData {
	private final DecorateTransform matrix = new DecorateTransform();
	private DecorateTransform baseTransform;

	/** The decoration's matrix on screen (the live object). */
	public Matrix getMatrix() {
		return matrix;
	}

	/** The matrix relative to the photo, null until setBaseMatrix is called. */
	public DecorateTransform getBaseTransform() {
		return baseTransform;
	}

	/** Stores the current matrix relative to the image: matrix post-concatenated with inverse(image). */
	public void setBaseMatrix(Matrix image) {
		Matrix inverse = new Matrix();
		image.invert(inverse);
		// The base is a new copy, so later changes to the live matrix leave it as it is until
		// setBaseMatrix is called again.
		baseTransform = new DecorateTransform(matrix);
		baseTransform.postConcat(inverse);
	}
}
