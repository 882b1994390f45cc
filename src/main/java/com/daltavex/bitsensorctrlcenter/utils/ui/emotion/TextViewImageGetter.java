package com.daltavex.bitsensorctrlcenter.utils.ui.emotion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.emotion.EmotionImageGetter;

/**
 * Image getter for text shown in one TextView: emotion codes come from the app's icons at once;
 * web images ("http...") are fetched in the background, scaled to the view's width, and the
 * text is laid out again when they arrive.
 */
public class TextViewImageGetter implements Html.ImageGetter {
    private final TextView textView;
    private final Context context;
    private final EmotionImageGetter emotionGetter;

    public TextViewImageGetter(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
        this.emotionGetter = new EmotionImageGetter(context, 1f);
    }

    @Override
    public Drawable getDrawable(String source) {
        if (source == null || !source.startsWith("h")) {
            return emotionGetter.getDrawable(source);
        }
        final HolderDrawable holder = new HolderDrawable();
        Glide.with(context).load(source).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                int width = resource.getIntrinsicWidth();
                int height = resource.getIntrinsicHeight();
                int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                if (maxWidth > 0 && width > maxWidth) {
                    height = height * maxWidth / width;
                    width = maxWidth;
                }
                resource.setBounds(0, 0, width, height);
                holder.inner = resource;
                holder.setBounds(0, 0, width, height);
                // Setting the same text again makes the view measure the new image size.
                textView.setText(textView.getText());
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                holder.inner = null;
            }
        });
        return holder;
    }

    /**
     * Stands in the text until the real image is loaded, then draws it.
     */
    private static class HolderDrawable extends Drawable {
        Drawable inner;

        @Override
        public void draw(Canvas canvas) {
            if (inner != null) {
                inner.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            if (inner != null) {
                inner.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (inner != null) {
                inner.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
