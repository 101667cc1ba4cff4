package com.melnelix.peiyinkuang.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.utils.okhttp.builder.PostFormBuilder;
import com.melnelix.peiyinkuang.utils.okhttp.callback.BitmapCallback;
import com.melnelix.peiyinkuang.utils.okhttp.callback.Callback;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.utils.okhttp.callback.StringCallback;
import com.melnelix.peiyinkuang.utils.okhttp.request.RequestCall;
import com.tencent.cos.xml.transfer.TransferManager;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.List;

import cheung.aescheck.Check;
import okhttp3.Call;
import okhttp3.Response;

/**
 * Sends the app's requests.
 * <p>A request is the JSON text built by ApiParams, posted as form fields: {@code json} holds it,
 * AES-encoded by AESUtil in the *Encode methods and plain in sendPost/sendPostNotResponse, and
 * {@code sign} is MD5Util.getSign(plain json, key). The *ResultDecode methods also send
 * {@code resultEncode=1}, and the answer body they get is AES-decoded before it is delivered.
 * <p>Answers reach a Handler as {@code Message(what, obj = body)} (arg1 = the position when one is
 * given). A failed request sends {@code what = 0} (obj = the error text), or, in the overloads with
 * the boolean set, {@code what = -1} with arg1 = 0 (no connection), 500 (timeout) or the HTTP
 * status, for NetRequestFailManager. The tag is the caller's request tag: OkHttpUtils.cancelTag(tag)
 * drops the pending requests of a closed screen without any message.
 */
public final class HttpUtil {

    private static TransferManager transferManager;
    private static TransferManager speedUpTransferManager;

    private HttpUtil() {
    }

    // ---- encoded requests ----

    public static void sendPostEncode(String params, String url, Handler handler, int what, long tag) {
        post(params, url, true, false, tag, new HandlerCallback(handler, what, 0, false, false));
    }

    public static void sendPostEncode(String params, String url, Handler handler, int what, int arg1, long tag) {
        post(params, url, true, false, tag, new HandlerCallback(handler, what, arg1, false, false));
    }

    public static void sendPostEncode(String params, String url, Handler handler, int what, boolean errorCode, long tag) {
        post(params, url, true, false, tag, new HandlerCallback(handler, what, 0, errorCode, false));
    }

    public static void sendPostEncode(String params, String url, long tag, StringCallback callback) {
        post(params, url, true, false, tag, callback);
    }

    public static void sendPostEncodeAndResultDecode(String params, String url, Handler handler, int what, long tag) {
        post(params, url, true, true, tag, new HandlerCallback(handler, what, 0, false, true));
    }

    public static void sendPostEncodeAndResultDecode(String params, String url, Handler handler, int what, int arg1, long tag) {
        post(params, url, true, true, tag, new HandlerCallback(handler, what, arg1, false, true));
    }

    public static void sendPostEncodeAndResultDecode(String params, String url, Handler handler, int what, boolean errorCode, long tag) {
        post(params, url, true, true, tag, new HandlerCallback(handler, what, 0, errorCode, true));
    }

    public static void sendPostEncodeNoResponse(String url, String params) {
        post(params, url, true, false, -1L, null);
    }

    /**
     * Encoded request whose answer is delivered with two caller values in the message data
     * ("param1", "param2") and arg1.
     */
    public static void sendPostEncodeForParams(String params, String url, Handler handler, int what,
                                               String param1, String param2, int arg1) {
        HandlerCallback callback = new HandlerCallback(handler, what, arg1, false, false);
        Bundle data = new Bundle();
        data.putString("param1", param1);
        data.putString("param2", param2);
        callback.data = data;
        post(params, url, true, false, -1L, callback);
    }

    /** Encoded request whose answer is an image. */
    public static void sendPostEncodeForImg(String params, String url, BitmapCallback callback, long tag) {
        post(params, url, true, false, tag, callback);
    }

    // ---- plain requests ----

    public static void sendPost(String params, String url, Handler handler, int what, long tag) {
        post(params, url, false, false, tag, new HandlerCallback(handler, what, 0, false, false));
    }

    public static void sendPost(String params, String url, Handler handler, int what, int arg1, long tag) {
        post(params, url, false, false, tag, new HandlerCallback(handler, what, arg1, false, false));
    }

    public static void sendPost(String params, String url, Handler handler, int what, boolean errorCode, long tag) {
        post(params, url, false, false, tag, new HandlerCallback(handler, what, 0, errorCode, false));
    }

    public static void sendPostNotResponse(String params, String url, long tag) {
        post(params, url, false, false, tag, null);
    }

    /** GET of the URL as it is (the caller puts the query in). */
    public static void sendGet(String url, Handler handler, int what, long tag) {
        OkHttpUtils.get().url(url).tag(tag).build().execute(new HandlerCallback(handler, what, 0, false, false));
    }

    // ---- files ----

    /** Encoded request with a file as the multipart field "file" (no file part when file is null). */
    public static void sendFileEncode(String params, String url, File file, Handler handler, int what, long tag) {
        postFile(params, url, file, tag, new HandlerCallback(handler, what, 0, false, false));
    }

    public static void sendFileEncode(String params, String url, File file, long tag, StringCallback callback) {
        postFile(params, url, file, tag, callback);
    }

    /** Saves url to destPath; the callback gets progress and the file. */
    public static RequestCall downLoadFile(String url, String destPath, MyFileCallBack callback) {
        return downLoadFile(url, destPath, callback, -1L);
    }

    public static RequestCall downLoadFile(String url, String destPath, MyFileCallBack callback, long tag) {
        if (callback != null) {
            callback.setDestPath(destPath);
        }
        RequestCall call = OkHttpUtils.get().url(url).tag(tag).build();
        call.execute(callback);
        return call;
    }

    /** Uploads one file to COS. */
    public static void sendFileByOneToQCloud(File file, UploadCallback callback) {
        new FileUploadManager(file, callback).upload();
    }

    /** Uploads several files to COS; each UploadFileInfo gets its cos path and access URL. */
    public static void sendFileByMoreToQCloud(List<UploadFileInfo> files, UploadCallback callback) {
        new FileUploadManager(files, callback).upload();
    }

    /** The COS transfer manager, one for plain and one for accelerated uploads. */
    public static synchronized TransferManager getTransferManager(boolean speedUp) {
        if (speedUp) {
            if (speedUpTransferManager == null) {
                speedUpTransferManager = new TransferManager();
            }
            return speedUpTransferManager;
        }
        if (transferManager == null) {
            transferManager = new TransferManager();
        }
        return transferManager;
    }

    // ---- sending ----

    private static PostFormBuilder form(String params, String url, boolean encode, boolean resultDecode, long tag) {
        String json = params == null ? "" : params;
        PostFormBuilder builder = OkHttpUtils.post().url(url).tag(tag)
                .addParams("json", encode ? AESUtil.aesEncode(json) : json)
                .addParams("sign", MD5Util.getSign(json, Check.getKey()));
        if (resultDecode) {
            builder.addParams("resultEncode", "1");
        }
        return builder;
    }

    private static void post(String params, String url, boolean encode, boolean resultDecode, long tag, Callback callback) {
        form(params, url, encode, resultDecode, tag).build().execute(callback);
    }

    private static void postFile(String params, String url, File file, long tag, Callback callback) {
        PostFormBuilder builder = form(params, url, true, false, tag);
        if (file != null) {
            builder.addFile("file", file.getName(), file);
        }
        builder.build().execute(callback);
    }

    /**
     * Turns an answer into a Handler message.
     */
    private static class HandlerCallback extends StringCallback {
        private final Handler handler;
        private final int what;
        private final int arg1;
        private final boolean errorCode;
        private final boolean resultDecode;
        Bundle data;

        HandlerCallback(Handler handler, int what, int arg1, boolean errorCode, boolean resultDecode) {
            this.handler = handler;
            this.what = what;
            this.arg1 = arg1;
            this.errorCode = errorCode;
            this.resultDecode = resultDecode;
        }

        @Override
        public String parseNetworkResponse(Response response, int id) throws Exception {
            String body = super.parseNetworkResponse(response, id);
            if (resultDecode) {
                String decoded = AESUtil.aesDecode(body.trim());
                // An answer that was not encoded (plain JSON) is delivered as it came.
                return decoded == null ? body : decoded;
            }
            return body;
        }

        @Override
        public void onResponse(String response, int id) {
            if (handler == null) return;
            Message msg = Message.obtain(handler, what, arg1, 0, response);
            if (data != null) {
                msg.setData(data);
            }
            msg.sendToTarget();
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            if (handler == null) return;
            if (errorCode) {
                int code;
                if (e instanceof RequestCall.HttpCodeException) {
                    code = ((RequestCall.HttpCodeException) e).getCode();
                } else if (e instanceof SocketTimeoutException) {
                    code = 500;
                } else {
                    code = 0;
                }
                Message.obtain(handler, GlobalUtil.REQUEST_CODE_ERROR, code, 0).sendToTarget();
            } else {
                Message.obtain(handler, 0, "error=" + e.getMessage()).sendToTarget();
            }
        }
    }
}
