// Stand-in for OkHttp 3's MediaType (okhttp3.MediaType) under its scrambled name b.u;
// hands on to the real okhttp3 3.14.9.
package b;

import okhttp3.MediaType;

public final class u
{
    final MediaType type;

    private u(MediaType type) {
        this.type = type;
    }

    /** MediaType.parse(String) */
    public static u a(String type) {
        return new u(MediaType.parse(type));
    }
}
