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

import g4.l_2;

import java.io.File;

import p4.g_2;

import x3.c_2;
import x3.d_2;

import z3.j_2;

/**
 * Like SvgRequestOptions, each method only delegates to RequestBuilder and casts the result, so
 * chains stay typed as SvgRequestBuilder. Each cast depends on the superclass returning this
 * builder or an instance of this class; otherwise ClassCastException is thrown.
 */
public class SvgRequestBuilder<TranscodeType>
extends RequestBuilder<TranscodeType> {
	/**
	 * Package-private, and created through SvgRequestManager.a with the manager's own fields.
	 */
	SvgRequestBuilder(@NonNull Glide glide,
					RequestManager requestManager,
					@NonNull Class<TranscodeType> transcodeClass,
					@NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@NonNull
	@Override
	public SvgRequestBuilder<TranscodeType> h0(@NonNull g_2<TranscodeType> requestListener) {
		// The listener is typed to TranscodeType, so it receives results of the same type this
		// builder produces.
		return (SvgRequestBuilder<TranscodeType>) super.h0(requestListener);
	}

	@NonNull
	@Override
	@CheckResult
	public SvgRequestBuilder<TranscodeType> a(@NonNull p4.a_2<?> o) {
		// Takes any option type, including the SvgRequestOptions that SvgRequestManager stores.
		return (SvgRequestBuilder<TranscodeType>) super.a(o);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> c() {
		return (SvgRequestBuilder<TranscodeType>) super.c();
	}

	@NonNull
	@Override
	@CheckResult
	public SvgRequestBuilder<TranscodeType> clone() {
		// The cast holds because Object.clone keeps the runtime class and generic types are erased
		// at runtime.
		return (SvgRequestBuilder<TranscodeType>) super.clone();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> e(@NonNull Class<?> resourceClass) {
		return (SvgRequestBuilder<TranscodeType>) super.e(resourceClass);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> f(@NonNull j_2 diskCacheStrategy) {
		return (SvgRequestBuilder<TranscodeType>) super.f(diskCacheStrategy);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> g(@NonNull l_2 downsampleStrategy) {
		return (SvgRequestBuilder<TranscodeType>) super.g(downsampleStrategy);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> h(int encodeQuality) {
		return (SvgRequestBuilder<TranscodeType>) super.h(encodeQuality);
	}

	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> u0(@Nullable Uri uri) {
		// These model setters are annotated @Nullable for their return, yet they return the cast
		// superclass result unchanged.
		return (SvgRequestBuilder<TranscodeType>) super.u0(uri);
	}

	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> v0(@Nullable File file) {
		return (SvgRequestBuilder<TranscodeType>) super.v0(file);
	}

	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> w0(@Nullable @DrawableRes Integer resourceId) {
		return (SvgRequestBuilder<TranscodeType>) super.w0(resourceId);
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> x0(@Nullable Object model) {
		// The unchecked warning is suppressed only here. Every other cast in this class has the
		// same erased form.
		return (SvgRequestBuilder<TranscodeType>) super.x0(model);
	}

	@Nullable
	@Override
	public SvgRequestBuilder<TranscodeType> y0(@Nullable String string) {
		return (SvgRequestBuilder<TranscodeType>) super.y0(string);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> L() {
		return (SvgRequestBuilder<TranscodeType>) super.L();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> M() {
		return (SvgRequestBuilder<TranscodeType>) super.M();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> N() {
		return (SvgRequestBuilder<TranscodeType>) super.N();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> O() {
		return (SvgRequestBuilder<TranscodeType>) super.O();
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> R(
			int overrideWidth, int overrideHeight)
	{
		return (SvgRequestBuilder<TranscodeType>) super.R(overrideWidth, overrideHeight);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> S(int size) {
		return (SvgRequestBuilder<TranscodeType>) super.S(size);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> T(Drawable errorDrawable) {
		return (SvgRequestBuilder<TranscodeType>) super.T(errorDrawable);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> U(
			@NonNull Priority priority)
	{
		return (SvgRequestBuilder<TranscodeType>) super.U(priority);
	}

	@NonNull
	@CheckResult
	public <T> SvgRequestBuilder<TranscodeType> Y(
			@NonNull d_2<T> option, @NonNull T value)
	{
		return (SvgRequestBuilder<TranscodeType>) super.Y(option, value);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> Z(
			@NonNull c_2 priority)
	{
		return (SvgRequestBuilder<TranscodeType>) super.Z(priority);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> a0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
		// The annotation limits sizeMultiplier to 0.0 through 1.0.
		return (SvgRequestBuilder<TranscodeType>) super.a0(sizeMultiplier);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> b0(boolean isCacheable) {
		return (SvgRequestBuilder<TranscodeType>) super.b0(isCacheable);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> e0(@NonNull x3.g_2<Bitmap> transformation) {
		return (SvgRequestBuilder<TranscodeType>) super.e0(transformation);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> D0(
			@NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions)
	{
		// The transition options must accept TranscodeType or a supertype of it.
		return (SvgRequestBuilder<TranscodeType>) super.D0(transitionOptions);
	}

	@NonNull
	@CheckResult
	public SvgRequestBuilder<TranscodeType> g0(boolean isTransformationAllowed) {
		return (SvgRequestBuilder<TranscodeType>) super.g0(isTransformationAllowed);
	}
}
