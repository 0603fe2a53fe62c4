// Stand-in for OkHttp 3's Request (okhttp3.Request) under its scrambled name b.y;
// hands on to the real okhttp3 3.14.9.
package b;

import okhttp3.Request;

public final class y
{
    final Request request;

    private y(Request request) {
        this.request = request;
    }

    /** Request.Builder */
    public static final class a_2
    {
        private final Request.Builder builder = new Request.Builder();

        /** url(String) */
        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        /** header(String, String) */
        public a_2 b(String name, String value) {
            builder.header(name, value);
            return this;
        }

        /** method(String, RequestBody) */
        public a_2 a(String method, z body) {
            builder.method(method, body.body);
            return this;
        }

        /** build() */
        public y a() {
            return new y(builder.build());
        }
    }
}
