// Stand-in for the WeChat SDK's media object type: what a shared message carries.
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
