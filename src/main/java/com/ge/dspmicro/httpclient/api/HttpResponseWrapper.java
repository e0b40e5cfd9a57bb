/*
 * Holds one HTTP response as plain values: the status line parts, all headers, the Content-Type
 * and Content-Encoding headers and the body already read as a string. Each field is only set and
 * read back, with no checks and no derived values, so an unset field stays null or zero.
 */
package com.ge.dspmicro.httpclient.api;

import org.apache.http.Header;
import org.apache.http.ProtocolVersion;

/**
 * The details of an HTTP response, read while its connection was open: status, headers and the
 * body as text.
 */
public class HttpResponseWrapper {

    /**
     * The tests show that a request which got no response at all comes back with 404 here, and the
     * error message as the reason phrase.
     */
    private int statusCode;
    private String reasonPhrase;
    private ProtocolVersion protocolVersion;
    /**
     * The array itself is kept and returned, so changing it after the call also changes what
     * getHeaders shows.
     */
    private Header[] headers;
    private Header contentType;
    private Header contentEncoding;
    private long contentLength;
    private String content;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }

    public Header getContentType() {
        return contentType;
    }

    public void setContentType(Header contentType) {
        this.contentType = contentType;
    }

    public Header getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(Header contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
