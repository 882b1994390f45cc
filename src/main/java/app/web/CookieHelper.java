package app.web;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import httpclient.HttpCallback;
import httpclient.MultipartParams;
import httpclient.UploadCancelable;
import httpclient.UploadRequest;
import httpcore.HttpClient;

/**
 * The session cookie of the web API, the request builders that carry it, and the caches of
 * downloaded data and images.
 */
public class CookieHelper {
    private static String cookies = "";

    /** Result of a web action. */
    public interface ActionCallback {
        void onSuccess();

        void onFailure();
    }

    public static String getCookies() {
        return cookies;
    }

    public static void setCookies(String value) {
        cookies = value == null ? "" : value;
    }

    /** Hands a cookie to the WebView cookie store for the given domain. */
    public static void setCookie(String domain, String cookie) {
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager.setCookie(domain, cookie);
        manager.flush();
    }

    /** Empties the response cache and the in-memory image caches. */
    public static void clearCache(Context context) {
        HttpClient.getRequestQueue().getCache().clear();
        CacheHolder.getInstance().getMemoryCache().evictAll();
        Glide.get(context).clearMemory();
    }

    /** Forgets what is cached for one URL. */
    public static void evictCache(String url) {
        HttpClient.getRequestQueue().getCache().remove(url);
        CacheHolder.getInstance().getMemoryCache().remove(url);
    }

    /**
     * Loads an image into an ImageView, or as the background of any other view. forceUpdate
     * skips the cached copy; cornerRadius > 0 rounds the corners.
     */
    public static void reloadView(String url, View view, int placeholderRes, int errorRes, boolean forceUpdate, int cornerRadius) {
        com.bumptech.glide.RequestBuilder<Drawable> builder = Glide.with(view).load(url).placeholder(placeholderRes).error(errorRes);
        if (forceUpdate) {
            builder = builder.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        if (cornerRadius > 0) {
            builder = builder.transform(new RoundedCorners(cornerRadius));
        }
        if (view instanceof ImageView) {
            builder.into((ImageView) view);
            return;
        }
        builder.into(new CustomViewTarget<View, Drawable>(view) {
            @Override
            protected void onResourceCleared(@Nullable Drawable placeholder) {
                getView().setBackground(placeholder);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                getView().setBackground(errorDrawable);
            }

            @Override
            protected void onResourceLoading(@Nullable Drawable placeholder) {
                getView().setBackground(placeholder);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                getView().setBackground(resource);
            }
        });
    }

    /** A GET (params == null) or POST form request that sends the session cookie. */
    public static class RequestBuilder {
        private final UploadCancelable request;

        public RequestBuilder(String url, MultipartParams params, HttpCallback callback) {
            UploadRequest config = new UploadRequest();
            config.url = url;
            config.method = params == null ? 0 : 1;
            request = create(config, params, callback);
        }

        /** A GET request. */
        public RequestBuilder(String url, HttpCallback callback) {
            this(url, null, callback);
        }

        public RequestBuilder(UploadRequest config, MultipartParams params, HttpCallback callback) {
            request = create(config, params, callback);
        }

        private static UploadCancelable create(UploadRequest config, MultipartParams params, HttpCallback callback) {
            UploadCancelable r = new UploadCancelable(config, params, callback);
            if (cookies.length() > 0) {
                r.addHeader("Cookie", cookies);
            }
            return r;
        }

        public UploadCancelable getRequest() {
            return request;
        }
    }

    /** A (multipart) upload that sends the session cookie. */
    public static class UploadTask extends UploadCancelable {
        public UploadTask(UploadRequest config, MultipartParams params, HttpCallback callback) {
            super(config, params, callback);
            if (cookies.length() > 0) {
                addHeader("Cookie", cookies);
            }
        }

        public UploadCancelable build() {
            return this;
        }
    }
}
