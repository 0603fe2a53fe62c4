// Stand-in for the Facebook SDK's CallbackManager: onActivityResult hands a result to the callback
// registered for its request code.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
