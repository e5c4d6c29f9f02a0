package com.dalnetia.janis.picking.utils;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * <p>This class is a helper to create common OkHttpClients, as used by retrofit
 * (see ApiClient for example).
 *
 * <p>When the active client allows untrusted certificates, the served OkHttpClients
 * run in "All certificates accepted" mode: they verify nothing.
 * This is defined on the client parameterization.
 */
public class OkHttpFactory {
    private static OkHttpFactory factory;

    public static OkHttpFactory getInstance() {
        if (factory == null) {
            factory = new OkHttpFactory();
        }
        return factory;
    }

    /**
     * Generates a new OkHttpClient.
     *
     * <p>Note that the generated client IS NOT RECYCLED!
     *
     * <p>Must pass context as the active client is read in order to build this client.
     * <p>
     * Note that this client has default timeout for connections / reads so if it is intended
     * to change this use the getOkHttpClient(Context, int) method.
     */
    public OkHttpClient getOkHttpClient(Context context) {
        return getOkHttpClient(context, true);
    }

    /**
     * Will call {@link #generateOkHttpClientBuilder(Context, boolean)} and return its builder's
     * build() method call.
     *
     * @return a builded OkHttpClient
     *
     * @see #getOkHttpClient(Context)
     */
    public OkHttpClient getOkHttpClient(Context context, boolean isIncludeLoggingInterceptor) {
        return generateOkHttpClientBuilder(context, isIncludeLoggingInterceptor).build();
    }

    /**
     * If needed to override timeouts for response awaiting
     *
     * @see #getOkHttpClient(Context)
     */
    public OkHttpClient getOkHttpClient(Context context, int timeoutInSeconds) {
        OkHttpClient.Builder builder = generateOkHttpClientBuilder(context, true);

        builder.connectTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        builder.writeTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        builder.readTimeout(timeoutInSeconds, TimeUnit.SECONDS);

        return builder.build();
    }

    private OkHttpClient.Builder generateOkHttpClientBuilder(Context pContext, boolean isIncludeLoggingInterceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();


        boolean allowUntrustedCertificate = (Boolean) Utils.getActiveClient(pContext).call("isAllowUntrustedCertificate");
        if (allowUntrustedCertificate) {
            setTrustManagerAllCertificates(builder);
        }

        return builder;
    }

    private void setTrustManagerAllCertificates(OkHttpClient.Builder builder) {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();


            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
        } catch (Exception e) {
            Log.d("OkHttp", "An error occurred when building TrustManager (the one used to accept all certificates).", e);

            throw new RuntimeException(e);
        }
    }
}
