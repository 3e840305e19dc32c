package com.dalnobex.pharis.moein3;

/**
 * The attribute sets that the custom views read.
 */
final class AttrResources {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
