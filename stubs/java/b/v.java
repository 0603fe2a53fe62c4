// Stand-in for OkHttp 3's OkHttpClient (okhttp3.OkHttpClient) under its scrambled name b.v;
// hands on to the real okhttp3 3.14.9.
package b;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public final class v
{
    /** The callers' timeouts lost their number; this one stands for it. */
    static final long TIMEOUT = 30;

    final OkHttpClient client;

    private v(OkHttpClient client) {
        this.client = client;
    }

    /** OkHttpClient.Builder */
    public static final class a_2
    {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** connectTimeout(TIMEOUT, unit) */
        public a_2 a(TimeUnit unit) {
            builder.connectTimeout(TIMEOUT, unit);
            return this;
        }

        /** readTimeout(TIMEOUT, unit) */
        public a_2 b(TimeUnit unit) {
            builder.readTimeout(TIMEOUT, unit);
            return this;
        }

        /** connectionSpecs(List) */
        public a_2 a(List<k> specs) {
            List<ConnectionSpec> list = new ArrayList<>();
            for (k spec : specs) {
                list.add(spec.spec);
            }
            builder.connectionSpecs(list);
            return this;
        }

        /** build() */
        public v a() {
            return new v(builder.build());
        }
    }
}
