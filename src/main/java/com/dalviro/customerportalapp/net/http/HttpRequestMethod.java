/*
 * Request verbs; HttpTask passes name() as the connection's method string.
 */
package com.dalviro.customerportalapp.net.http;

public enum HttpRequestMethod {
    GET, POST
}
