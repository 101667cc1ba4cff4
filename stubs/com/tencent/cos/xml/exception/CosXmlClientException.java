// Stand-in for Tencent COS (com.tencent.cos.xml): an upload that failed on this side (file unreadable, folder not set).
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public CosXmlClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
