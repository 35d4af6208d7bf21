/*
 * Glide module that has Glide prefer decoding images as ARGB_8888, keeping full colour and alpha
 * per pixel, and registers no extra components.
 */
package com.mivorio.dev476632.app636535;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

	
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
		// Nothing to register.
	}
}
