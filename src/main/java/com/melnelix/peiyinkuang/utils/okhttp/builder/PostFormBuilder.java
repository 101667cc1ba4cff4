/*
 * Collects fields and files. build() picks a url-encoded form body when no file was added, and
 * otherwise a multipart form with the same fields followed by the files. It then wraps the request
 * in a RequestCall.
 */
package com.melnelix.peiyinkuang.utils.okhttp.builder;

import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.utils.okhttp.request.RequestCall;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST of form fields, or multipart when a file is added.
 */
public class PostFormBuilder {

    private String url;
    private Object tag;
    private int id;
    /**
     * Keeps insertion order for the body; adding a key twice keeps the later value in the first
     * key's place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Each entry is {part name, file name, file}; duplicates are kept and sent as separate parts.
     */
    private final List<Object[]> files = new ArrayList<>();

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostFormBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostFormBuilder id(int id) {
        this.id = id;
        return this;
    }

    public PostFormBuilder addParams(String key, String value) {
        params.put(key, value);
        return this;
    }

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new Object[]{name, filename, file});
        return this;
    }

    public RequestCall build() {
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent as an empty string.
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multi = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : params.entrySet()) {
                multi.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            for (Object[] f : files) {
                File file = (File) f[2];
                // The media type is guessed from the file name, e.g. "a.png" gives image/png. An
                // unknown extension falls back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName((String) f[1]);
                multi.addFormDataPart((String) f[0], (String) f[1],
                        RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), file));
            }
            body = multi.build();
        }
        // The URL is resolved against app.server when build() runs, not when url() is called.
        Request.Builder builder = new Request.Builder().url(OkHttpUtils.resolveUrl(url)).post(body);
        if (tag != null) {
            builder.tag(tag);
        }
        return new RequestCall(builder.build(), id);
    }
}
