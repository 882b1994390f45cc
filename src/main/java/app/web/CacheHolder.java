package app.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;

import httpclient.HttpCallback;
import httpclient.UploadCancelable;
import httpclient.UploadRequest;
import httpcore.HttpClient;

/** Downloaded bitmaps by URL, and a loader that fills an ImageView from the web. */
public class CacheHolder {
    private static CacheHolder instance;
    private final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public static synchronized CacheHolder getInstance() {
        if (instance == null) {
            instance = new CacheHolder();
        }
        return instance;
    }

    public LruCache<String, Bitmap> getMemoryCache() {
        return memoryCache;
    }

    public static class ImageLoaderBuilder {
        private boolean useCache = true;
        private ImageView imageView;
        private String url;
        private HttpCallback callback;

        public ImageLoaderBuilder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public ImageLoaderBuilder setImageView(ImageView imageView) {
            this.imageView = imageView;
            return this;
        }

        public ImageLoaderBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ImageLoaderBuilder setCallback(HttpCallback callback) {
            this.callback = callback;
            return this;
        }

        /** Shows the cached bitmap, or downloads, decodes, caches and shows it. */
        public void load() {
            final LruCache<String, Bitmap> cache = getInstance().getMemoryCache();
            if (useCache) {
                Bitmap cached = cache.get(url);
                if (cached != null) {
                    if (imageView != null) imageView.setImageBitmap(cached);
                    return;
                }
            }
            UploadRequest config = new UploadRequest();
            config.url = url;
            config.shouldCache = useCache;
            new HttpClient.HttpClientBuilder().setRequest(new UploadCancelable(config, null, new HttpCallback() {
                @Override
                public void onSuccessBytes(Map<String, String> headers, byte[] bytes) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        onFailure(-1, "not an image");
                        return;
                    }
                    if (useCache) cache.put(url, bitmap);
                    if (imageView != null) imageView.setImageBitmap(bitmap);
                    if (callback != null) callback.onImageLoaded(headers, bitmap);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    if (callback != null) callback.onFailure(errorNo, strMsg);
                }

                @Override
                public void onFinish() {
                    if (callback != null) callback.onFinish();
                }
            })).execute();
        }
    }
}
