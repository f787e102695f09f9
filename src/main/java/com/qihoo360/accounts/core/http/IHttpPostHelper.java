/*
 * SyncStringPostRequestWrapper calls getUri, then getCookie with an empty map, then
 * getCryptedParams, and URL-encodes those pairs as the body.
 */
package com.qihoo360.accounts.core.http;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/** One passport request: where it goes, its Cookie header (null for none) and its form body. */
public interface IHttpPostHelper {
    URI getUri();

    String getCookie(Map<String, String> map);

    List<NameValuePair> getCryptedParams();
}
