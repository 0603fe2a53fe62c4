/*
 * Shared OkHttp clients and blocking helpers for the app's JSON API. The two clients differ only
 * in connection specs, modern TLS versus plain http, and both pass through an interceptor that can
 * reroute every call to a server named in a system property. Each helper builds a request with its
 * endpoint's headers and returns the unread Response, which the caller owns and must close.
 */
package com.bridavio.flextplan.helper;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class ApiClient
{
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Modern TLS only, so secureClient cannot open plain http URLs unless API_SERVER reroutes
     * them.
     */
    public static ConnectionSpec TLS_SPEC = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .build();

    /**
     * Cleartext only, so cleartextClient can reach only http URLs and an https URL fails to
     * connect.
     */
    public static ConnectionSpec CLEARTEXT_SPEC = new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT)
            .build();

    /**
     * While the system property api.server (e.g. http://127.0.0.1:8089) is set, sends every
     * request there over plain http: scheme, host and port replaced, path, query, method, headers
     * and body kept. Unset, requests go where the caller says.
     */
    static final Interceptor API_SERVER = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            String server = System.getProperty("api.server");
            // The property is read on every request, so a change applies from the next call; null
            // or empty means no rerouting.
            if (server == null || server.isEmpty()) {
                return chain.proceed(chain.request());
            }
            // Only the host and port of the property's URL are used: a property with port 8089
            // sends a request for /api/v1/get_pin to that host's port 8089 over http.
            HttpUrl to = HttpUrl.get(server);
            HttpUrl url = chain.request().url().newBuilder()
                    .scheme("http")
                    .host(to.host())
                    .port(to.port())
                    .build();
            // Executes on apiServerClient instead of chain.proceed, so the calling client's
            // connection specs and any later interceptors are skipped; apiServerClient has no
            // interceptor, so the rerouted call cannot loop back here.
            return apiServerClient.newCall(chain.request().newBuilder().url(url).build()).execute();
        }
    };

    /** Sends the redirected requests: secureClient's TLS-only specs would refuse plain http. */
    static final OkHttpClient apiServerClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Must stay declared after API_SERVER: static fields initialize in source order, so moving it
     * up would add a null interceptor.
     */
    public static final OkHttpClient secureClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .connectionSpecs(Collections.singletonList(TLS_SPEC))
            .addInterceptor(API_SERVER)
            .build();

    public static final OkHttpClient cleartextClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .connectionSpecs(Collections.singletonList(CLEARTEXT_SPEC))
            .addInterceptor(API_SERVER)
            .build();

    public static Response get(String url) throws IOException {
        Request httpsRequest = new Request.Builder()
                .url(url)
                .build();

        return secureClient.newCall(httpsRequest).execute();
    }

    public static Response getWithVersion(String url, String versionCode) throws IOException {
        Request httpsRequest = new Request.Builder()
                .url(url)
                .header("platform", "android")
                .header("version_code", versionCode)
                .build();

        return secureClient.newCall(httpsRequest).execute();
    }

    public static Response postJson(String url, String json, String versionCode) throws IOException {
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);

        Request httpRequest = new Request.Builder()
                .url(url)
                .method("POST", body)
                .header("platform", "android")
                .header("version_code", versionCode)
                .build();

        return secureClient.newCall(httpRequest).execute();
    }

    /**
     * Sends only device_token, without the platform and version_code headers that the other POST
     * helpers add.
     */
    public static Response postDeviceToken(String url, String json, String deviceToken) throws IOException {
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);

        Request httpRequest = new Request.Builder()
                .url(url)
                .method("POST", body)
                .header("device_token", deviceToken)
                .build();

        return secureClient.newCall(httpRequest).execute();
    }

    /**
     * Same request as postJson but on cleartextClient, so the URL must be plain http.
     */
    public static Response postJsonCleartext(String url, String json, String versionCode) throws IOException {
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);

        Request httpRequest = new Request.Builder()
                .url(url)
                .method("POST", body)
                .header("platform", "android")
                .header("version_code", versionCode)
                .build();

        return cleartextClient.newCall(httpRequest).execute();
    }
}
