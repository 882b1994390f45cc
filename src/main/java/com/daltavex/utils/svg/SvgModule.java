package com.daltavex.utils.svg;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

public class SvgModule extends n4.a_2 {
	@Override
	@SuppressWarnings("unchecked")
	public void a(@NonNull Context context, @NonNull Glide glide,
					@NonNull Registry registry)
	{
		// Chains InputStream to SVG through SvgStreamDecoder, then SVG to PictureDrawable through
		// n3.a_2.
		registry.q(SVG.class, PictureDrawable.class, new n3.a_2())
				.a(InputStream.class, SVG.class, new SvgStreamDecoder());
	}

	@Override
	public boolean c() {
		// Always returns false.
		return false;
	}
}
