package com.melnelix.peiyinkuang.utils.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Callback of one request. parseNetworkResponse runs on the network thread; every other method
 * is called on the main thread.
 */
public abstract class Callback<T> {

    public void onBefore(Request request, int id) {
    }

    public void onAfter(int id) {
    }

    /**
     * @param progress fraction done, 0..1
     * @param current  bytes done so far
     * @param total    all bytes, 0 or less when unknown
     */
    public void inProgress(float progress, long current, long total, int id) {
    }

    /**
     * Whether the answer counts as a success (2xx).
     */
    public boolean validateResponse(Response response, int id) {
        return response.isSuccessful();
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public void onError(Call call, Exception e, int id) {
    }

    public void onResponse(T response, int id) {
    }

    /**
     * The request was cancelled (by tag or by RequestCall.cancel()).
     */
    public void onCancel(Call call, int id) {
    }

    public static final Callback CALLBACK_DEFAULT = new Callback() {
        @Override
        public Object parseNetworkResponse(Response response, int id) throws Exception {
            return null;
        }

        @Override
        public void onError(Call call, Exception e, int id) {
        }

        @Override
        public void onResponse(Object response, int id) {
        }
    };
}
