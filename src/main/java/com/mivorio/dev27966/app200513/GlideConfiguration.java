package com.mivorio.dev27966.app200513;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is changed; other builder settings stay as given.
 */
public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Decode images at full ARGB_8888 quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
