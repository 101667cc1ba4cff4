/*
 * Serves a media file from an AssetFileDescriptor to the ijk player as an in-memory data source.
 * getSize loads the whole stream into a byte array on its first call, readAt copies ranges out of
 * that array, and close releases both the descriptor and the bytes.
 */
package com.xiao.nicevideoplayer;

import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class RawDataSourceProvider implements IMediaDataSource {
    private AssetFileDescriptor mDescriptor;
    private byte[] mMediaBytes;

    public RawDataSourceProvider(AssetFileDescriptor descriptor) {
        mDescriptor = descriptor;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        // Until getSize has loaded the bytes, every read returns -1.
        if (mMediaBytes == null) {
            return -1;
        }

        if (position >= mMediaBytes.length) {
            return -1;
        }

        // Clamps the size to the remaining bytes, capped at the buffer length. With 100 bytes,
        // position 90 and size 20, maxSize is 10, so 10 bytes are copied and 10 is returned.
        if (position + size >= mMediaBytes.length) {
            int maxSize = (int) (mMediaBytes.length - position);
            if (maxSize > buffer.length) {
                maxSize = buffer.length;
            }
            size = maxSize;
        }

        System.arraycopy(mMediaBytes, (int) position, buffer, offset, size);
        return size;
    }

    @Override
    public long getSize() throws IOException {
        // Returns the descriptor's length, and the first call also loads the bytes that readAt
        // serves.
        long length = mDescriptor.getLength();
        if (mMediaBytes == null) {
            mMediaBytes = readBytes(mDescriptor.createInputStream());
        }
        return length;
    }

    @Override
    public void close() throws IOException {
        if (mDescriptor != null)
            mDescriptor.close();
        mDescriptor = null;
        mMediaBytes = null;
    }

    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
