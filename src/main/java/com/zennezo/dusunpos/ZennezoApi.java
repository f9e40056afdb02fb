/*
 * The vendor's HTTPS JSON API. The base address is the system property dusunpos.api, whose
 * default is the vendor's server; runs and tests point it at a server on this machine.
 */
package com.zennezo.dusunpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ZennezoApi {
    private final String base = System.getProperty("dusunpos.api", "https://vendor.example/api");

    /**
     * Sends body as a JSON POST, or a GET when body is null; auth marks the sign-in calls. A reply outside 2xx throws Failure with the server's error code.
     */
    JSONObject call(boolean auth, String path, String token, JSONObject body) throws IOException, Failure {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        String text = read(stream);
        connection.disconnect();
        if (status < 200 || status >= 300) {
            String code = "error";
            try { code = new JSONObject(text).optString("error", code); } catch (Exception ignored) {}
            throw new Failure(status, code);
        }
        try { return text.isEmpty() ? new JSONObject() : new JSONObject(text); }
        catch (Exception e) { throw new IOException("bad reply", e); }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
