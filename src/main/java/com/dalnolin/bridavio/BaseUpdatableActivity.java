package com.dalnolin.bridavio;

import android.support.v7.app.AppCompatActivity;

/**
 * Keeps MyApplication's current activity set to this one while it is started, and sets it to null
 * once it stops, unless another one has been set since.
 */
public abstract class BaseUpdatableActivity extends AppCompatActivity {
    @Override
    public void onStart() {
        super.onStart();
        MyApplication application = (MyApplication) getApplication();
        application.setCurrentActivity(this);
    }

    @Override
    public void onStop() {
        MyApplication application = (MyApplication) getApplication();
        if (application.getCurrentActivity() == this) {
            application.setCurrentActivity(null);
        }
        super.onStop();
    }
}
