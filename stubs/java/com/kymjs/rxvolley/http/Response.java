// Stand-in for RxVolley's Response: a parsed result with the headers it came with, or the error
// that stopped it.
package com.kymjs.rxvolley.http;

import java.util.Collections;
import java.util.Map;

public class Response<T> {
    public final T result;
    public final Map<String, String> headers;
    public final Exception error;

    private Response(T result, Map<String, String> headers, Exception error) {
        this.result = result;
        this.headers = headers != null ? headers : Collections.emptyMap();
        this.error = error;
    }

    public static <T> Response<T> success(T result, Map<String, String> headers) {
        return new Response<>(result, headers, null);
    }

    public static <T> Response<T> error(Exception error) {
        return new Response<>(null, null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
