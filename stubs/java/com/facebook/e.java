// Stand-in for the Facebook SDK's CallbackManager, under its scrambled name: a(...) is
// onActivityResult, handing a result to the callback registered for its request code.
package com.facebook;

import android.content.Intent;

public interface e {
    void a(int requestCode, int resultCode, Intent data);
}
