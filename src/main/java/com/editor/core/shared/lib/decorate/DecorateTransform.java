/*
 * A plain Matrix subclass that adds only two constructors, one empty and one copying another
 * matrix.
 */
package com.editor.core.shared.lib.decorate;

import android.graphics.Matrix;

/** A decoration's matrix. */
public class DecorateTransform extends Matrix {
	public DecorateTransform() {
	}

	public DecorateTransform(Matrix src) {
		super(src);
	}
}
