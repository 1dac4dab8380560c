package com.Melrador.newalbum;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// This asks Glide to decode in full 32-bit ARGB rather than a lower-quality format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}
