package com.dalnetia.janis.picking.utils;

import com.dalnetia.janis.picking.JanisPickingApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Sends the app's server requests with OkHttp and reports through the caller's Callback, off the
 * main thread. GET parameters go in the query string; POST and PATCH send a JSON body (parameters
 * become a JSON object), or a multipart form when a file goes along. Every request carries the
 * given headers plus Janis-Signature: the hex HMAC-SHA256, keyed with the client's secret key, of
 * "METHOD\nURL\nBODY" (BODY is the JSON text, empty for GET).
 */
public class Request {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String SIGNATURE_HEADER = "Janis-Signature";

    public static void get(String url, Map<String, String> parameters, Map<String, String> headers, String secretKey, Callback callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                urlBuilder.addQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        String fullUrl = urlBuilder.build().toString();
        send(builder(fullUrl, headers, secretKey, "GET", "").get(), callback);
    }

    public static void post(String url, Map<String, String> parameters, Map<String, String> headers, String secretKey, Callback callback) {
        post(url, parameters == null ? null : new JSONObject(parameters), headers, secretKey, callback);
    }

    public static void post(String url, JSONObject data, Map<String, String> headers, String secretKey, Callback callback) {
        String body = data == null ? "" : data.toString();
        send(builder(url, headers, secretKey, "POST", body).post(RequestBody.create(JSON, body)), callback);
    }

    public static void patch(String url, JSONObject data, Map<String, String> headers, String secretKey, Callback callback) {
        String body = data == null ? "" : data.toString();
        send(builder(url, headers, secretKey, "PATCH", body).patch(RequestBody.create(JSON, body)), callback);
    }

    /**
     * Multipart form: one text part per key of data and the file under "file".
     */
    public static void post(String url, JSONObject data, String filePath, Map<String, String> headers, String secretKey, Callback callback) {
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String body = data == null ? "" : data.toString();
        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                multipart.addFormDataPart(key, data.opt(key).toString());
            }
        }
        File file = new File(filePath);
        multipart.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(mediaTypeOf(file)), file));
        send(builder(url, headers, secretKey, "POST", body).post(multipart.build()), callback);
    }

    private static okhttp3.Request.Builder builder(String url, Map<String, String> headers, String secretKey, String method, String body) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // OkHttp takes no null value, so a missing value (e.g. no employee yet) goes as "null".
                builder.header(header.getKey(), String.valueOf(header.getValue()));
            }
        }
        builder.header(SIGNATURE_HEADER, sign(secretKey, method + "\n" + url + "\n" + body));
        return builder;
    }

    private static void send(okhttp3.Request.Builder builder, Callback callback) {
        OkHttpFactory.getInstance()
                .getOkHttpClient(JanisPickingApp.get().getApplicationContext())
                .newCall(builder.build())
                .enqueue(callback);
    }

    private static String sign(String secretKey, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(secretKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mediaTypeOf(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".jpeg") || name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
