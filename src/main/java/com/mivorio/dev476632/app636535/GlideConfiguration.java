package com.mivorio.dev476632.app636535;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

	
	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images as 32-bit ARGB for better colour quality, at four bytes per pixel.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
