/*
 * Caches one Retrofit client for each timeout profile, each built with a scalars converter so that
 * calls exchange raw strings. A getter rebuilds its client when Plotline's current endpoint no
 * longer matches the cached base URL, and both getters are synchronized on the class.
 */
package so.plotline.insights.Network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import so.plotline.insights.Plotline;

/**
 * Retrofit clients for the API at Plotline's endpoint. Each is rebuilt when the endpoint changes.
 * The secondary client carries the page capture uploads, so it waits longer.
 */
public class ApiClients {
    private static Retrofit client;
    private static Retrofit secondaryClient;

    public static synchronized Retrofit getClient() {
        // Compares against the slash-normalised endpoint, so an unchanged endpoint reuses the
        // cached client instead of rebuilding it on every call.
        if (client == null || !client.baseUrl().toString().equals(baseUrl())) {
            client = build(new OkHttpClient());
        }
        return client;
    }

    public static synchronized Retrofit getSecondaryClient() {
        if (secondaryClient == null || !secondaryClient.baseUrl().toString().equals(baseUrl())) {
            secondaryClient = build(new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build());
        }
        return secondaryClient;
    }

    private static String baseUrl() {
        String endpoint = Plotline.getInstance().getEndpoint();
        // Retrofit rejects a base URL whose path lacks a trailing slash, so one is appended when
        // missing.
        return endpoint.endsWith("/") ? endpoint : endpoint + "/";
    }

    private static Retrofit build(OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
