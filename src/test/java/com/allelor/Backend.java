package com.allelor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** Test helper: the replacement server in this JVM on a free port, and data made through its own endpoints. */
public class Backend {
    public final StubServer server = StubServer.start(0);

    public String url() {
        return server.url();
    }

    /** A form-encoded call as the app makes it; returns the reply's text. */
    public String call(String method, String path, String token, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=')
                    .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "/api/v2" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", token);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /** Registers an account with the SMS code the server sends; userType "1" owner, "2" driver. */
    public void register(String mobile, String password, String userType) throws Exception {
        call("POST", "/get_mobile_captcha", null, "mobile", mobile, "type", "1");
        call("POST", "/users", null, "mobile", mobile, "password", password, "password_confirm", password,
                "user_type", userType, "captcha", server.store.lastSms.get(mobile));
    }
}
