package syvito.somaligabay;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Only the decode format is set on the builder.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(GlideBuilder builder) {
		// Decode images as ARGB_8888.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
