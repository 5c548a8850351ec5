/*
 * Runs one Volley request over HttpURLConnection. It applies the timeout and headers, chooses the
 * HTTP method, writes the body when the method carries one, and then collects the status and
 * response headers. Replies without a body are returned at once and the connection is closed.
 * Otherwise the HttpResponse carries the open response stream, so the connection stays in use
 * while that stream is read.
 */
package com.allelor.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Volley HTTP stack over HttpURLConnection, used for the multipart uploads. The body is sent
 * in fixed-length streaming mode, so a large upload is not buffered a second time.
 */
public class CustomHttpStack extends BaseHttpStack {
    /** Request method names by Volley's Request.Method number. */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // The request's own timeout is used for both connecting and reading.
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // The headers are copied into a new map, so the caller's map is left unchanged; where the
        // same key appears in both, the request's own header wins.
        Map<String, String> headers = new HashMap<String, String>(additionalHeaders);
        headers.putAll(request.getHeaders());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        int method = request.getMethod();
        byte[] body = request.getBody();
        // DEPRECATED_GET_OR_POST (-1) picks GET or POST by whether there is a body. Other numbers
        // index METHODS: Request.Method.PUT is 2, which gives "PUT".
        connection.setRequestMethod(method == Request.Method.DEPRECATED_GET_OR_POST
                ? (body == null ? "GET" : "POST") : METHODS[method]);
        // A body is written only for these methods, so a DELETE body is not sent.
        if (body != null && (method == Request.Method.DEPRECATED_GET_OR_POST || method == Request.Method.POST
                || method == Request.Method.PUT || method == Request.Method.PATCH)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getBodyContentType());
            // The Content-Length is fixed to the body size, for example 2048 bytes, and the bytes
            // are streamed without extra buffering.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            } catch (IOException e) {
                // The connection is closed before the write error is passed on to Volley.
                connection.disconnect();
                throw e;
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection returns -1 when the reply is not valid HTTP.
        if (status == -1) {
            throw new IOException("No response code from " + request.getUrl());
        }
        List<Header> responseHeaders = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The null key holds the status line, which is not a header.
            if (header.getKey() != null) {
                for (String value : header.getValue()) {
                    responseHeaders.add(new Header(header.getKey(), value));
                }
            }
        }
        // HEAD, 204, 304 and 1xx replies have no body, so no stream is attached.
        if (method == Request.Method.HEAD || status == HttpURLConnection.HTTP_NO_CONTENT
                || status == HttpURLConnection.HTTP_NOT_MODIFIED || (status >= 100 && status < 200)) {
            connection.disconnect();
            return new HttpResponse(status, responseHeaders);
        }
        // For statuses of 400 and above, the body comes from the error stream.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // The length is -1 when the server does not send Content-Length.
        return new HttpResponse(status, responseHeaders, connection.getContentLength(), in);
    }
}
