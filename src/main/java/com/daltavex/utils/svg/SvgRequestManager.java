/*
 * Glide request manager that hands out SvgRequestBuilder instead of the plain builder, and wraps
 * every request options object it is given into SvgRequestOptions.
 */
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

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class SvgRequestManager extends RequestManager {
	public SvgRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	@NonNull
	@CheckResult
	public <ResourceType> SvgRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
		// Every typed builder is made here; the casts in asBitmap, asDrawable and the load
		// overloads hold as long as the superclass creates its builders through this method.
		return new SvgRequestBuilder<>(glide, this, resourceClass, context);
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Bitmap> asBitmap() {
		return (SvgRequestBuilder<Bitmap>) super.asBitmap();
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> asDrawable() {
		return (SvgRequestBuilder<Drawable>) super.asDrawable();
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> load(@Nullable Uri uri) {
		// The load overloads fix the result type to Drawable, which includes the PictureDrawable
		// that SvgModule produces for SVG.
		return (SvgRequestBuilder<Drawable>) super.load(uri);
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> load(@Nullable File file) {
		return (SvgRequestBuilder<Drawable>) super.load(file);
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> load(
			@Nullable @RawRes @DrawableRes Integer resourceId)
	{
		return (SvgRequestBuilder<Drawable>) super.load(resourceId);
	}

	@NonNull
	@CheckResult
	@Override
	public SvgRequestBuilder<Drawable> load(@Nullable String string) {
		return (SvgRequestBuilder<Drawable>) super.load(string);
	}

	@Override
	protected void setRequestOptions(@NonNull RequestOptions toSet) {
		// Options of another type are wrapped into SvgRequestOptions.
		if (toSet instanceof SvgRequestOptions) {
			// For example, a plain RequestOptions carrying centerCrop becomes a new
			// SvgRequestOptions with centerCrop applied, while an SvgRequestOptions is stored as
			// given.
			super.setRequestOptions(toSet);
		} else {
			super.setRequestOptions(new SvgRequestOptions().apply(toSet));
		}
	}

}
