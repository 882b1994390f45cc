/*
 * Glide request builder whose fluent methods each call the superclass and cast the result back to
 * SvgRequestBuilder, so a chain that begins in SvgRequestManager keeps this type from one call to
 * the next. None of these methods adds behaviour of its own. Methods not overridden here return
 * the plain RequestBuilder type, after which later calls in the chain no longer see this class.
 */
package com.daltavex.utils.svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.io.File;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * The casts rely on the superclass returning this builder or a copy of the same runtime class; any
 * other class would raise ClassCastException at the call.
 */
public class SvgRequestBuilder<TranscodeType>
extends RequestBuilder<TranscodeType> {
	/**
	 * Package-private, and created through SvgRequestManager.as with the manager's own fields.
	 */
	SvgRequestBuilder(@NonNull Glide glide,
					RequestManager requestManager,
					@NonNull Class<TranscodeType> transcodeClass,
					@NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@NonNull
	@Override
	public SvgRequestBuilder<TranscodeType> addListener(@NonNull RequestListener<TranscodeType> requestListener) {
		// Adds a listener alongside any already set, and keeps the SVG builder type for further
		// calls.
		return (SvgRequestBuilder<TranscodeType>) super.addListener(requestListener);
	}

	@NonNull
	@Override
	@CheckResult
	public SvgRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> o) {
		// Copies the given options onto this request; any BaseRequestOptions subtype is accepted,
		// including SvgRequestOptions.
		return (SvgRequestBuilder<TranscodeType>) super.apply(o);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> centerCrop() {
		return (SvgRequestBuilder<TranscodeType>) super.centerCrop();
	}

	@NonNull
	@Override
	@CheckResult
	public SvgRequestBuilder<TranscodeType> clone() {
		return (SvgRequestBuilder<TranscodeType>) super.clone();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
		// With SVG.class, the decoder that SvgModule registers for InputStream to SVG becomes
		// eligible for this request.
		return (SvgRequestBuilder<TranscodeType>) super.decode(resourceClass);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
		return (SvgRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy downsampleStrategy) {
		return (SvgRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> encodeQuality(int encodeQuality) {
		// Quality for encoded bitmaps, in the 0 to 100 range.
		return (SvgRequestBuilder<TranscodeType>) super.encodeQuality(encodeQuality);
	}

	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> load(@Nullable Uri uri) {
		return (SvgRequestBuilder<TranscodeType>) super.load(uri);
	}

	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> load(@Nullable File file) {
		return (SvgRequestBuilder<TranscodeType>) super.load(file);
	}

	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> load(@Nullable @DrawableRes Integer resourceId) {
		return (SvgRequestBuilder<TranscodeType>) super.load(resourceId);
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> load(@Nullable Object model) {
		// The catch-all load; the other load overloads differ only in the static type of the
		// model.
		return (SvgRequestBuilder<TranscodeType>) super.load(model);
	}

	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> load(@Nullable String string) {
		return (SvgRequestBuilder<TranscodeType>) super.load(string);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> optionalCenterCrop() {
		return (SvgRequestBuilder<TranscodeType>) super.optionalCenterCrop();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> optionalCenterInside() {
		return (SvgRequestBuilder<TranscodeType>) super.optionalCenterInside();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> optionalCircleCrop() {
		return (SvgRequestBuilder<TranscodeType>) super.optionalCircleCrop();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> optionalFitCenter() {
		return (SvgRequestBuilder<TranscodeType>) super.optionalFitCenter();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> override(
			int overrideWidth, int overrideHeight)
	{
		// Target size in pixels; Glide passes it to SvgStreamDecoder as width and height, where
		// Integer.MIN_VALUE keeps the SVG's own size.
		return (SvgRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> placeholder(int resourceId) {
		// Shown while the request loads; this overload takes a resource ID, the next one a
		// Drawable.
		return (SvgRequestBuilder<TranscodeType>) super.placeholder(resourceId);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
		return (SvgRequestBuilder<TranscodeType>) super.placeholder(drawable);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> priority(
			@NonNull Priority priority)
	{
		return (SvgRequestBuilder<TranscodeType>) super.priority(priority);
	}

	@NonNull
	@CheckResult
	public <T> SvgRequestBuilder<TranscodeType> set(
			@NonNull Option<T> option, @NonNull T value)
	{
		return (SvgRequestBuilder<TranscodeType>) super.set(option, value);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> signature(
			@NonNull Key signature)
	{
		return (SvgRequestBuilder<TranscodeType>) super.signature(signature);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
		// Scales the target size by a factor between 0 and 1; for example, 0.5 halves both sides.
		return (SvgRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> skipMemoryCache(boolean isCacheable) {
		// A true argument bypasses the memory cache for this request.
		return (SvgRequestBuilder<TranscodeType>) super.skipMemoryCache(isCacheable);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
		return (SvgRequestBuilder<TranscodeType>) super.transform(transformation);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> transition(
			@NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions)
	{
		// The options must accept TranscodeType or a supertype, matching the result this builder
		// produces.
		return (SvgRequestBuilder<TranscodeType>) super.transition(transitionOptions);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> useAnimationPool(boolean useAnimationPool) {
		return (SvgRequestBuilder<TranscodeType>) super.useAnimationPool(useAnimationPool);
	}
}
