// Stand-in for Tencent COS (com.tencent.cos.xml): upload progress in bytes.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
