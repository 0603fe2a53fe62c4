// Stand-in for OkHttp 3's Call (okhttp3.Call, made by OkHttpClient.newCall) under its scrambled
// name b.x; hands on to the real okhttp3 3.14.9.
// When the system property api.server (e.g. http://127.0.0.1:8089) is set, every request goes
// there over plain http: scheme, host and port are replaced, path, query, method, headers and
// body are kept. Unset, requests go where the caller says.
package b;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class x
{
    private final Call call;

    private x(Call call) {
        this.call = call;
    }

    /** client.newCall(request); the flag (web socket) is always false here. */
    public static x a(v client, y request, boolean forWebSocket) {
        OkHttpClient okClient = client.client;
        Request okRequest = request.request;
        String server = System.getProperty("api.server");
        if (server != null && !server.isEmpty()) {
            HttpUrl to = HttpUrl.get(server);
            HttpUrl url = okRequest.url().newBuilder()
                    .scheme("http")
                    .host(to.host())
                    .port(to.port())
                    .build();
            okRequest = okRequest.newBuilder().url(url).build();
            okClient = okClient.newBuilder()
                    .connectionSpecs(Collections.singletonList(ConnectionSpec.CLEARTEXT))
                    .build();
        }
        return new x(okClient.newCall(okRequest));
    }

    /** execute() */
    public aa b() throws IOException {
        return new aa(call.execute());
    }
}
