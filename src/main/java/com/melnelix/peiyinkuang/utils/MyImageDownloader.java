/*
 * Fetches images for Universal Image Loader over HttpURLConnection. It applies the base class's
 * connect and read timeouts and, for HTTPS connections, installs the default SSL socket factory
 * and hostname verifier taken when the object was created. On any failure it closes the error
 * stream, disconnects, and rethrows the original throwable unchanged.
 */
package com.melnelix.peiyinkuang.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;


import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class MyImageDownloader extends BaseImageDownloader {

    private SSLSocketFactory mSSLSocketFactory;

    /**
     * Captured once per instance, so a later change to the JVM default verifier does not reach
     * existing downloaders.
     */
    final HostnameVerifier HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public MyImageDownloader(Context context) {
        super(context);
        mSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public MyImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
        //设置访问图片的请求证书
        mSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) {
        URL url = null;
        try {
            url = new URL(imageUri);
        } catch (MalformedURLException e) {
            LogUtil.e("imageLoader:" + e.toString());
            // The checked MalformedURLException propagates unwrapped through rethrow.
            throw rethrow(e);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(mSSLSocketFactory);
                ((HttpsURLConnection) conn).setHostnameVerifier(HOSTNAME_VERIFIER);
            }
            // The response is wrapped with the base class's BUFFER_SIZE; the caller reads and
            // closes this stream.
            return new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
        } catch (Throwable e) {
            if (conn != null) {
                // On failure the error stream is closed and the connection dropped before the
                // throwable propagates.
                IoUtils.closeSilently(conn.getErrorStream());
                conn.disconnect();
            }
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original object is thrown
        // as is. The RuntimeException return type lets callers write "throw rethrow(e)" so the
        // compiler sees control end there.
        throw (T) thrown;
    }
}
