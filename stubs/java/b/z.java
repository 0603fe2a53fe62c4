// Stand-in for OkHttp 3's RequestBody (okhttp3.RequestBody) under its scrambled name b.z;
// hands on to the real okhttp3 3.14.9.
package b;

import okhttp3.RequestBody;

public final class z
{
    final RequestBody body;

    private z(RequestBody body) {
        this.body = body;
    }

    /** RequestBody.create(MediaType, String) */
    public static z a(u type, String content) {
        return new z(RequestBody.create(type.type, content));
    }
}
