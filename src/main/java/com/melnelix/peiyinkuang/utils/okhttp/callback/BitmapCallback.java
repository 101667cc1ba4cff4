/*
 * Turns the answer body into a Bitmap on the network thread; BitmapFactory returns null for data
 * it cannot decode, so onResponse can receive null.
 */
package com.melnelix.peiyinkuang.utils.okhttp.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.Response;

/**
 * Delivers the answer body decoded as an image.
 */
public abstract class BitmapCallback extends Callback<Bitmap> {

    @Override
    public Bitmap parseNetworkResponse(Response response, int id) throws Exception {
        return BitmapFactory.decodeStream(response.body().byteStream());
    }
}
