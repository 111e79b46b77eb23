/*
 * Pairs a status code with its response body text.
 */
package com.raldabex;

class HttpResponse {
    int code = -1; // -1 = failure
    String content = null;
}
