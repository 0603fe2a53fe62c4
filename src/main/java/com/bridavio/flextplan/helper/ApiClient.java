package com.bridavio.flextplan.helper;

import b.aa;
import b.k;
import b.u;
import b.v;
import b.x;
import b.y;
import b.z;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public final class ApiClient
{
    public static final u JSON_MEDIA_TYPE = u.a("application/json; charset=utf-8");

    public static k TLS_SPEC = new k.a_2(k.b_4)
            .b();

    public static k CLEARTEXT_SPEC = new k.a_2(k.c)
            .b();

    public static final v secureClient = new v.a_2()
            .a(TimeUnit.SECONDS)
            .b(TimeUnit.SECONDS)
            .a(Collections.singletonList(TLS_SPEC))
            .a();

    public static final v cleartextClient = new v.a_2()
            .a(TimeUnit.SECONDS)
            .b(TimeUnit.SECONDS)
            .a(Collections.singletonList(CLEARTEXT_SPEC))
            .a();

    public static aa get(String url) throws IOException {
        y runHttpsCertError = new y.a_2()
                .a(url)
                .a();

        x httpsCall = x.a(secureClient, runHttpsCertError, false);

        return httpsCall.b();
    }

    public static aa getWithVersion(String url, String versionCode) throws IOException {
        y httpsRequest = new y.a_2()
                .a(url)
                .b("platform", "android")
                .b("version_code", versionCode)
                .a();

        x httpsCall = x.a(secureClient, httpsRequest, false);

        return httpsCall.b();
    }

    public static aa postJson(String url, String json, String versionCode) throws IOException {
        z body = z.a(JSON_MEDIA_TYPE, json);

        y httpRequest = new y.a_2()
                .a(url)
                .a("POST", body)
                .b("platform", "android")
                .b("version_code", versionCode)
                .a();

        x httpCall = x.a(secureClient, httpRequest, false);

        return httpCall.b();
    }

    public static aa postDeviceToken(String url, String json, String deviceToken) throws IOException {
        z body = z.a(JSON_MEDIA_TYPE, json);

        y httpRequest = new y.a_2()
                .a(url)
                .a("POST", body)
                .b("device_token", deviceToken)
                .a();

        x httpCall = x.a(secureClient, httpRequest, false);

        return httpCall.b();
    }

    public static aa postJsonCleartext(String url, String json, String versionCode) throws IOException {
        z body = z.a(JSON_MEDIA_TYPE, json);

        y httpRequest = new y.a_2()
                .a(url)
                .a("POST", body)
                .b("platform", "android")
                .b("version_code", versionCode)
                .a();

        x httpCall = x.a(cleartextClient, httpRequest, false);

        return httpCall.b();
    }
}
