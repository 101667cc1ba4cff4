// Stand-in for Tencent COS (com.tencent.cos.xml): an upload the storage side refused (never raised by the local copy).
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    public CosXmlServiceException(String message) {
        super(message);
    }
}
