package com.mivorio.dev476632.app636535;

/** The declare-styleable attribute sets the views read */
final class Styleables
{
	private Styleables() { }

	static final class Views
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
