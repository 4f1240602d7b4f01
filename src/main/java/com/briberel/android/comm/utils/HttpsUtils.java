/*
 * Fetches a URL with a blocking HTTP GET on the calling thread and maps the UTF-8 JSON body onto a
 * caller-given class with Gson.
 */
package com.briberel.android.comm.utils;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpsUtils {
    /**
     * Used for both the connect and the read timeout, so one call can block for about 10 s to
     * connect plus up to 10 s on each stalled read.
     */
    private static final int TIME_OUT = 10 * 1000;

    /**
     * GET 请求 url，把返回的 JSON 转成 clazz；任何失败都返回 null
     */
    public static <T> T queryAdStatus(String url, Class<T> clazz) {
        HttpURLConnection connection = null;
        try {
            // The cast fails for a URL whose scheme does not open an HttpURLConnection; that
            // exception lands in the catch below and the method returns null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            // Any status other than 200 returns before the body is read, so redirects that are not
            // followed and 204 responses also give null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Try-with-resources closes the reader before the outer finally disconnects, and Gson
            // gives null when the body is empty.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, clazz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
