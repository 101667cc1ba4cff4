/*
 * Collects a URL, tag and id; build() turns them into an OkHttp GET wrapped in a RequestCall.
 */
package com.melnelix.peiyinkuang.utils.okhttp.builder;

import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.utils.okhttp.request.RequestCall;

import okhttp3.Request;

/**
 * GET of a URL (API calls with a query, and file downloads).
 */
public class GetBuilder {

    private String url;
    private Object tag;
    private int id;

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public GetBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public GetBuilder id(int id) {
        this.id = id;
        return this;
    }

    public RequestCall build() {
        // The URL passes through resolveUrl when build() runs, so app.server is read then. A tag
        // is set only when given, and id stays 0 unless set.
        Request.Builder builder = new Request.Builder().url(OkHttpUtils.resolveUrl(url)).get();
        if (tag != null) {
            builder.tag(tag);
        }
        return new RequestCall(builder.build(), id);
    }
}
