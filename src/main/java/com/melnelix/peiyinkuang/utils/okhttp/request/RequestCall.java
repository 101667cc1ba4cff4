/*
 * Holds one built request and sends it asynchronously on the shared client from OkHttpUtils. It
 * turns OkHttp's outcome into Callback calls posted to the main handler: once the call is sent,
 * onBefore comes first, then exactly one of onResponse, onError or onCancel, each followed by
 * onAfter in the same runnable. Multipart bodies are wrapped so uploaded bytes are reported
 * through inProgress. cancel() may come from any thread, before or after execute().
 */
package com.melnelix.peiyinkuang.utils.okhttp.request;

import android.os.Handler;

import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.utils.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * One built request. execute() sends it; the callback is called on the main thread.
 */
public class RequestCall {

    private final Request request;
    private final int id;
    /**
     * Null until execute() creates the call; guarded together with canceled by this object's lock.
     */
    private Call call;
    private boolean canceled;

    public RequestCall(Request request, int id) {
        this.request = request;
        this.id = id;
    }

    public Request getRequest() {
        return request;
    }

    public Call getCall() {
        return call;
    }

    public void execute(final Callback callback) {
        final Callback cb = callback == null ? Callback.CALLBACK_DEFAULT : callback;
        final Handler main = OkHttpUtils.getInstance().getPostMainThread();
        Request sent = request;
        // Only multipart bodies are wrapped, so form posts and GETs report no upload progress.
        if (request.body() instanceof MultipartBody) {
            // File uploads report their progress like downloads do.
            sent = request.newBuilder().method(request.method(),
                    new CountingRequestBody(request.body(), cb, id, main)).build();
        }
        // The flag is checked and the call created under the same lock as cancel(), so a cancel
        // either stops the send here or finds the call to cancel. A RequestCall cancelled before
        // execute() returns without any callback.
        synchronized (this) {
            if (canceled) {
                return;
            }
            call = OkHttpUtils.getInstance().getOkHttpClient().newCall(sent);
        }
        // Posted before enqueue, and the handler runs posts in order, so onBefore always comes
        // before the result callbacks. It receives the unwrapped request.
        main.post(() -> cb.onBefore(request, id));
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (c.isCanceled()) {
                    main.post(() -> { cb.onCancel(c, id); cb.onAfter(id); });
                } else {
                    main.post(() -> { cb.onError(c, e, id); cb.onAfter(id); });
                }
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    // A call cancelled after the answer arrived is reported as cancelled and is
                    // not parsed.
                    if (c.isCanceled()) {
                        main.post(() -> { cb.onCancel(c, id); cb.onAfter(id); });
                        return;
                    }
                    // A rejected status, e.g. 404, gives onError with an HttpCodeException
                    // carrying 404 and a message ending in that code.
                    if (!cb.validateResponse(response, id)) {
                        IOException e = new IOException("request failed, response's code is : " + response.code());
                        final int code = response.code();
                        main.post(() -> { cb.onError(c, new HttpCodeException(code, e.getMessage()), id); cb.onAfter(id); });
                        return;
                    }
                    // Parsing runs here on the network thread, before the body is closed in
                    // finally, so a parser must read everything it needs now.
                    final Object result = cb.parseNetworkResponse(response, id);
                    main.post(() -> {
                        cb.onResponse(result, id);
                        cb.onAfter(id);
                    });
                } catch (Exception e) {
                    // A parse error caused by a cancel mid-stream is reported as onCancel.
                    if (c.isCanceled()) {
                        main.post(() -> { cb.onCancel(c, id); cb.onAfter(id); });
                    } else {
                        main.post(() -> { cb.onError(c, e, id); cb.onAfter(id); });
                    }
                } finally {
                    // The body is closed on every path, including the cancel and status branches.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    public void cancel() {
        synchronized (this) {
            canceled = true;
            if (call != null) {
                call.cancel();
            }
        }
    }

    /**
     * Request body that reports the bytes written to the callback's inProgress on the main thread.
     */
    private static class CountingRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final Callback callback;
        private final int id;
        private final Handler main;

        CountingRequestBody(RequestBody delegate, Callback callback, int id, Handler main) {
            this.delegate = delegate;
            this.callback = callback;
            this.id = id;
            this.main = main;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // A fresh counter is made on each writeTo, so a body written again starts from 0. With
            // total 200, progress is 0.25 after 50 bytes; an unknown length posts on every write
            // with progress 0.
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;
                private int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    int percent = total > 0 ? (int) (written * 100 / total) : -1;
                    if (percent != lastPercent || total <= 0) {
                        lastPercent = percent;
                        final long current = written;
                        main.post(() -> callback.inProgress(total > 0 ? current * 1.0f / total : 0f,
                                current, total, id));
                    }
                }
            });
            delegate.writeTo(counting);
            // Flushes the wrapping buffer so its last bytes reach the sink, and get counted,
            // before writeTo returns.
            counting.flush();
        }
    }

    /**
     * The answer came with an HTTP status other than 2xx.
     */
    public static class HttpCodeException extends IOException {
        private final int code;

        public HttpCodeException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
