/*
 * Glide application module that adds SVG loading to Glide's registry, so requests for a
 * PictureDrawable can start from an InputStream of SVG data.
 */
package com.daltavex.utils.svg;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

import svg.transcode.SvgDrawableTranscoder;

public class SvgModule extends AppGlideModule {
	@Override
	@SuppressWarnings("unchecked")
	public void registerComponents(@NonNull Context context, @NonNull Glide glide,
					@NonNull Registry registry)
	{
		// Chains InputStream to SVG through SvgStreamDecoder, then SVG to PictureDrawable through
		// SvgDrawableTranscoder.
		registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
				.append(InputStream.class, SVG.class, new SvgStreamDecoder());
	}

	/**
	 * Returning false keeps Glide from looking for further modules declared in the Android
	 * manifest.
	 */
	@Override
	public boolean isManifestParsingEnabled() {
		return false;
	}
}
