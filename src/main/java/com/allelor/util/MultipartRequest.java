/*
 * Subclasses override getStringParams and getFileParams, which are empty by default, and getBody
 * writes each entry as one part. Text parts come first, then file parts, then the closing
 * delimiter. getBodyContentType and getBody use the same per-instance boundary, which is how the
 * server finds where each part ends. The reply bytes are decoded as UTF-8 and handed to the
 * listener.
 */
package com.allelor.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request with a multipart/form-data body: the text fields of getStringParams() and the
 * files of getFileParams(), each under its map key. The reply is delivered as UTF-8 text.
 */
public class MultipartRequest extends Request<String> implements RequestParams {
    /**
     * Fixed when the request is created, so the header and the body always carry the same value.
     */
    private final String boundary = "----AllelorFormBoundary" + System.nanoTime();
    private final Response.Listener<String> listener;

    public MultipartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public Map<String, String> getStringParams() {
        // Empty by default, which makes a body with no parts.
        return new HashMap<String, String>();
    }

    @Override
    public Map<String, File> getFileParams() {
        return new HashMap<String, File>();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * A file that cannot be read fails the request through the error listener.
     */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> entry : getStringParams().entrySet()) {
                // A text part is the boundary line, the disposition line with its field name, a
                // blank line, and then the value.
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n");
            }
            for (Map.Entry<String, File> entry : getFileParams().entrySet()) {
                File file = entry.getValue();
                // The type is guessed from the file extension, for example "a.jpg" gives
                // image/jpeg; an unknown extension is sent as application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                        + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
                InputStream in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                // The file is copied in 8 KB chunks into the in-memory body.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                write(out, "\r\n");
            }
            // The trailing "--" marks the last part. With both maps empty, the body is only this
            // line.
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // Field names, file names and values are all encoded as UTF-8.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Any charset named in the reply headers is ignored; the bytes are always decoded as
        // UTF-8.
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
