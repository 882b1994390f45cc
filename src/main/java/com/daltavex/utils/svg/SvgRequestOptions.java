package com.daltavex.utils.svg;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;

import g4.l_2;

import p4.h_2;

import x3.c_2;
import x3.d_2;
import x3.g_2;

import z3.j_2;

/**
 * Every override just calls the superclass and casts the result, so chained option calls keep the
 * SvgRequestOptions type. Each cast holds only while the superclass returns this object or an
 * instance of this class; anything else throws ClassCastException.
 */
public final class SvgRequestOptions extends h_2 {
	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions a(
			@NonNull p4.a_2<?> o)
	{
		// SvgRequestManager.x uses this to copy options of another type into a new
		// SvgRequestOptions.
		return (SvgRequestOptions) super.a(o);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions b() {
		return (SvgRequestOptions) super.b();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions clone() {
		// The cast holds because Object.clone keeps the runtime class.
		return (SvgRequestOptions) super.clone();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions Z(
			@NonNull c_2 priority)
	{
		return (SvgRequestOptions) super.Z(priority);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions a0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
		// The annotation limits sizeMultiplier to 0.0 through 1.0.
		return (SvgRequestOptions) super.a0(sizeMultiplier);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions b0(boolean isCacheable) {
		return (SvgRequestOptions) super.b0(isCacheable);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions e(@NonNull Class<?> resourceClass) {
		return (SvgRequestOptions) super.e(resourceClass);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions f(@NonNull j_2 diskCacheStrategy) {
		return (SvgRequestOptions) super.f(diskCacheStrategy);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions g(@NonNull l_2 downsampleStrategy) {
		return (SvgRequestOptions) super.g(downsampleStrategy);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions h(int encodeQuality) {
		return (SvgRequestOptions) super.h(encodeQuality);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions L() {
		return (SvgRequestOptions) super.L();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions M() {
		return (SvgRequestOptions) super.M();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions N() {
		return (SvgRequestOptions) super.N();
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions R(int overrideWidth, int overrideHeight) {
		return (SvgRequestOptions) super.R(overrideWidth, overrideHeight);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions S(int size) {
		return (SvgRequestOptions) super.S(size);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions T(Drawable errorDrawable) {
		return (SvgRequestOptions) super.T(errorDrawable);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions U(
			@NonNull Priority priority)
	{
		return (SvgRequestOptions) super.U(priority);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions O() {
		return (SvgRequestOptions) super.O();
	}

	@Override
	@NonNull
	@CheckResult
	public <T> SvgRequestOptions Y(
			@NonNull d_2<T> option, @NonNull T value) {
		// The option's type parameter ties value to the option, so a mismatched pair fails at
		// compile time.
		return (SvgRequestOptions) super.Y(option, value);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions e0(
			@NonNull g_2<Bitmap> transformation) {
		return (SvgRequestOptions) super.e0(transformation);
	}

	@Override
	@NonNull
	@CheckResult
	public SvgRequestOptions g0(boolean isTransformationAllowed) {
		return (SvgRequestOptions) super.g0(isTransformationAllowed);
	}
}
