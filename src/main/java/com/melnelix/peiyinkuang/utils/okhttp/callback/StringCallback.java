package com.melnelix.peiyinkuang.utils.okhttp.callback;

import okhttp3.Response;

/**
 * Delivers the answer body as a String.
 */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body() == null ? "" : response.body().string();
    }
}
