// Stand-in for OkHttp 3's ConnectionSpec (okhttp3.ConnectionSpec) under its scrambled name b.k;
// hands on to the real okhttp3 3.14.9.
package b;

import okhttp3.ConnectionSpec;

public final class k
{
    /** ConnectionSpec.MODERN_TLS */
    public static final k b_4 = new k(ConnectionSpec.MODERN_TLS);
    /** ConnectionSpec.CLEARTEXT */
    public static final k c = new k(ConnectionSpec.CLEARTEXT);

    final ConnectionSpec spec;

    k(ConnectionSpec spec) {
        this.spec = spec;
    }

    /** ConnectionSpec.Builder */
    public static final class a_2
    {
        private final ConnectionSpec.Builder builder;

        public a_2(k spec) {
            builder = new ConnectionSpec.Builder(spec.spec);
        }

        /** build() */
        public k b() {
            return new k(builder.build());
        }
    }
}
