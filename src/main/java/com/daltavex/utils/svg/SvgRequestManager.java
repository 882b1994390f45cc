package com.daltavex.utils.svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

import m4.l_2;
import m4.q_2;

import p4.h_2;

/**
 * Every builder this manager hands out is a SvgRequestBuilder, so SVG-specific chains start from
 * here.
 */
public class SvgRequestManager extends RequestManager {
	public SvgRequestManager(Glide glide, l_2 lifecycle, q_2 treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	@NonNull
	@CheckResult
	public <ResourceType> SvgRequestBuilder<ResourceType> a(@NonNull Class<ResourceType> resourceClass) {
		// The other builder methods below cast to SvgRequestBuilder. Those casts hold only if the
		// superclass creates its builders through this method.
		return new SvgRequestBuilder<>(a, this, resourceClass, b);
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Bitmap> e() {
		return (SvgRequestBuilder<Bitmap>) super.e();
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> k() {
		return (SvgRequestBuilder<Drawable>) super.k();
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> p(@Nullable Uri uri) {
		return (SvgRequestBuilder<Drawable>) super.p(uri);
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> q(@Nullable File file) {
		return (SvgRequestBuilder<Drawable>) super.q(file);
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> r(
			@Nullable @RawRes @DrawableRes Integer resourceId)
	{
		return (SvgRequestBuilder<Drawable>) super.r(resourceId);
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> s(@Nullable String string) {
		return (SvgRequestBuilder<Drawable>) super.s(string);
	}

	@Override
	protected void x(@NonNull h_2 toSet) {
		// Options of another type are wrapped into SvgRequestOptions.
		if (toSet instanceof SvgRequestOptions) {
			super.x(toSet);
		} else {
			// Either branch leaves the stored options typed as SvgRequestOptions.
			super.x(new SvgRequestOptions().a(toSet));
		}
	}

}
