// Stand-in for Tencent COS (com.tencent.cos.xml): an upload's result, carrying the stored object's address.
package com.tencent.cos.xml.model;

public class CosXmlResult {
    /** Address the stored object is served from. */
    public String accessUrl;
}
