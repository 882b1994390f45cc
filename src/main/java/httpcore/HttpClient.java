package httpcore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.kymjs.rxvolley.http.NetworkResponse;

import httpclient.UploadCancelable;

/**
 * Runs requests on a small worker pool and keeps the response cache of GET requests.
 * Usage: {@code new HttpClient.HttpClientBuilder().setRequest(request).execute()}.
 */
public class HttpClient {
    private static RequestQueue requestQueue;

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue();
        }
        return requestQueue;
    }

    public static class RequestQueue {
        private final ExecutorService executor = Executors.newFixedThreadPool(4);
        private final Cache cache = new Cache();

        public Cache getCache() {
            return cache;
        }

        public void add(UploadCancelable request) {
            executor.execute(() -> request.perform(cache));
        }
    }

    /** GET responses by URL, each kept until its max-age runs out (LRU, 64 entries). */
    public static class Cache {
        private final Map<String, Object[]> entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > 64;
            }
        };

        public synchronized NetworkResponse get(String url) {
            Object[] e = entries.get(url);
            if (e == null) return null;
            if ((Long) e[1] < System.currentTimeMillis()) {
                entries.remove(url);
                return null;
            }
            return (NetworkResponse) e[0];
        }

        /** With serverControl the entry lives as long as Cache-Control max-age says; otherwise it is not kept. */
        public synchronized void put(String url, NetworkResponse response, boolean serverControl) {
            long maxAge = serverControl ? maxAgeSeconds(response.headers.get("Cache-Control")) : 0;
            if (maxAge > 0) {
                entries.put(url, new Object[]{response, System.currentTimeMillis() + maxAge * 1000});
            }
        }

        public synchronized void remove(String url) {
            entries.remove(url);
        }

        public synchronized void clear() {
            entries.clear();
        }

        private static long maxAgeSeconds(String cacheControl) {
            if (cacheControl == null || cacheControl.contains("no-cache") || cacheControl.contains("no-store")) return 0;
            for (String part : cacheControl.split("[,;]")) {
                part = part.trim();
                if (part.startsWith("max-age=")) {
                    try {
                        return Long.parseLong(part.substring(8).trim());
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
            return 0;
        }
    }

    public static class HttpClientBuilder {
        private UploadCancelable request;

        public HttpClientBuilder setRequest(UploadCancelable request) {
            this.request = request;
            return this;
        }

        public void execute() {
            getRequestQueue().add(request);
        }
    }
}
