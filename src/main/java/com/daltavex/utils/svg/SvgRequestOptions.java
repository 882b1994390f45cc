/*
 * Request options whose fluent methods call RequestOptions and cast the result back to
 * SvgRequestOptions, so option chains keep this type. SvgRequestManager.setRequestOptions stores
 * options of this type as given and wraps all others. The class is final and adds no state.
 */
package com.daltavex.utils.svg;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Methods not overridden here, such as centerCrop, return plain RequestOptions; handing such a
 * result to SvgRequestManager.setRequestOptions gets it wrapped again.
 */
public final class SvgRequestOptions extends RequestOptions {
	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions apply(
			@NonNull com.bumptech.glide.request.BaseRequestOptions<?> o)
	{
		// SvgRequestManager.setRequestOptions uses this to copy options of another type into a new
		// SvgRequestOptions.
		return (SvgRequestOptions) super.apply(o);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions autoClone() {
		return (SvgRequestOptions) super.autoClone();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions clone() {
		return (SvgRequestOptions) super.clone();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions signature(
			@NonNull Key signature)
	{
		return (SvgRequestOptions) super.signature(signature);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
		// Factor between 0 and 1 applied to the target size; 0.25 on a 400 by 200 target loads at
		// 100 by 50.
		return (SvgRequestOptions) super.sizeMultiplier(sizeMultiplier);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions skipMemoryCache(boolean isCacheable) {
		// Passing true keeps this request out of the memory cache.
		return (SvgRequestOptions) super.skipMemoryCache(isCacheable);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions decode(@NonNull Class<?> resourceClass) {
		// The class the request decodes into; SVG.class matches the decoder that SvgModule
		// registers.
		return (SvgRequestOptions) super.decode(resourceClass);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
		return (SvgRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
		return (SvgRequestOptions) super.downsample(downsampleStrategy);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions encodeQuality(int encodeQuality) {
		// Compression quality for encoded bitmaps, from 0 to 100.
		return (SvgRequestOptions) super.encodeQuality(encodeQuality);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions optionalCenterCrop() {
		return (SvgRequestOptions) super.optionalCenterCrop();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions optionalCenterInside() {
		return (SvgRequestOptions) super.optionalCenterInside();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions optionalCircleCrop() {
		return (SvgRequestOptions) super.optionalCircleCrop();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions override(int overrideWidth, int overrideHeight) {
		// Fixes the target size in pixels; SvgStreamDecoder then sets the SVG document to that
		// width and height.
		return (SvgRequestOptions) super.override(overrideWidth, overrideHeight);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions placeholder(int resourceId) {
		// Placeholder given by resource ID; the next overload takes a Drawable instead.
		return (SvgRequestOptions) super.placeholder(resourceId);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions placeholder(Drawable drawable) {
		return (SvgRequestOptions) super.placeholder(drawable);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions priority(
			@NonNull Priority priority)
	{
		return (SvgRequestOptions) super.priority(priority);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions optionalFitCenter() {
		return (SvgRequestOptions) super.optionalFitCenter();
	}

	@Override
	@NonNull
	@CheckResult
	public <T> SvgRequestOptions set(
			@NonNull Option<T> option, @NonNull T value) {
		// Stores one typed option; the value's type must match the option's type parameter.
		return (SvgRequestOptions) super.set(option, value);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions transform(
			@NonNull Transformation<Bitmap> transformation) {
		// Adds one transformation that works on Bitmap results.
		return (SvgRequestOptions) super.transform(transformation);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions useAnimationPool(boolean useAnimationPool) {
		return (SvgRequestOptions) super.useAnimationPool(useAnimationPool);
	}
}
