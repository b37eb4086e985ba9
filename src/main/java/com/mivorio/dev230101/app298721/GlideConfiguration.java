package com.mivorio.dev230101.app298721;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    final public void a(f_2 builder) {
        // Images are decoded with the full 32-bit ARGB_8888 format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
