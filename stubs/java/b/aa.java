// Stand-in for OkHttp 3's Response (okhttp3.Response) under its scrambled name b.aa, with its
// body in g; hands on to the real okhttp3 3.14.9.
package b;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class aa
{
    /** body() */
    public final Body g;

    aa(Response response) {
        g = new Body(response.body());
    }

    /** ResponseBody */
    public static final class Body
    {
        private final ResponseBody body;

        Body(ResponseBody body) {
            this.body = body;
        }

        /** string(): the whole body as text. */
        public String d() throws IOException {
            return body.string();
        }
    }
}
