package com.Melrador.newalbum;

/**
 * Resource ids that views read without going through R directly.
 */
public final class ResourceIds {

	public static final class Styleable {
		/** Indexes: 0 aspectRatio flags, 1 heightRatio, 2 ratioParent, 3 widthRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
