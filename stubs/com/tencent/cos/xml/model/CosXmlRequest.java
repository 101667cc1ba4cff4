// Stand-in for Tencent COS (com.tencent.cos.xml): the request handed back to result listeners.
package com.tencent.cos.xml.model;

public abstract class CosXmlRequest {
}
