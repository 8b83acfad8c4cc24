package com.alvilia.djminangremixfullbassviraloffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images with full ARGB_8888 quality
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
