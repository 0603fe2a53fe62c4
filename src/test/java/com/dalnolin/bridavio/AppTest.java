/*
 * Sets up and tears down each Robolectric test of the app. A new BackendServer is started for
 * every test, and its URL is published through the api.server system property. Static state in
 * PlanDatabase, PurchaseHistoryFragment and ApiUrls is then put back to how a new process has it.
 * The helpers below drive the app from launch through registration to the home screen. The wait
 * helpers pump the main looper in a polling loop, so work posted back by the app's threads only
 * shows up while a wait runs. Subclasses override networkNumber to change the number the server is
 * built with.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import backend.BackendServer;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.fragment.PurchaseHistoryFragment;
import com.bridavio.flextplan.utils.ApiUrls;
import com.bridavio.flextplan.verification.PinApi;
import com.bridavio.flextplan.verification.PinVerifier;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the app's tests: a fresh backend stand-in per test with the app pointed at it, the app's
 * process-wide state as a new process has it, and waits that let the app's threads and the main
 * looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The registered number used by register and startHome. Tests expect the app to show it as
     * 01711000001.
     */
    protected static final String NUMBER = "8801711000001";

    protected BackendServer server;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        // Because a new server is built for every test, settings, SMS and recharges recorded by an
        // earlier test are not seen here.
        server = new BackendServer(networkNumber());
        server.start();
        // Set before any activity is built, so the app's API calls go to this server. It is
        // cleared again in stopBackend.
        System.setProperty("api.server", server.url());
        context = RuntimeEnvironment.getApplication();
        // Static state that a new process would not carry over from an earlier test
        setStatic(PlanDatabase.class, "instance", null);
        setStatic(PurchaseHistoryFragment.class, "purchases", null);
        // These ApiUrls flags are plain static fields, so each one is set back explicitly rather
        // than left with what the previous test ended on.
        ApiUrls.launchExtrasHandled = true;
        ApiUrls.planScreenShown = false;
        ApiUrls.buyingForOtherNumber = false;
    }

    @After
    public void stopBackend() {
        // Runs after every test, failed or not, as @After does; the property is cleared only after
        // the server has stopped.
        server.stop();
        System.clearProperty("api.server");
    }

    /** The number the mobile network attaches to myphone_number; none by default. */
    protected String networkNumber() {
        return null;
    }

    /**
     * Writes a private static field by reflection. getDeclaredField throws NoSuchFieldException
     * when the name is not declared on that exact class, which fails the setup.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. register writes verify and registered_number to this file, and
        // tests read last_sync_hash from the same file.
        return context.getSharedPreferences("dalnolin", 0);
    }

    /** Runs the main looper, delayed tasks included, until the condition holds (at most 30 s). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, so a condition that never holds fails the test after 30
        // s instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Queued and delayed main-looper tasks run before each check, so results posted back
            // from background threads get delivered. Because the check comes before the deadline
            // test, the condition is always tried at least once.
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives the app's threads time to finish their network calls
                // between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's threads and the main looper run for a while. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition only turns true after 500 ms, so waitFor pumps the looper repeatedly for
        // that span rather than once.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the activity to start another one and builds that one as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        // A one-element array lets the lambda keep the intent it found, because captured locals
        // must be effectively final.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a second next on the same
        // activity waits for a further start.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            // The cast is unchecked. If the started class is not the caller's T, the
            // ClassCastException appears at the caller's assignment, not here.
            Class<T> type = (Class<T>) Class.forName(started[0].getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible, so the returned activity
            // already has its views laid out.
            return Robolectric.buildActivity(type, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as the launcher does: MyApplication, then the manifest's launcher activity. */
    protected Activity launch(Intent extras) {
        // The launch intent comes from the manifest. assertNotNull fails at once when the package
        // declares no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(intent);
        if (extras != null) {
            // Both extras and data are copied, because notification links arrive as extras and
            // dynamic links as the data URI. An Intent built only for its data carries no extras.
            intent.putExtras(extras);
            intent.setData(extras.getData());
        }
        // The activity class is fixed to FPSplashActivity here, so the component in the launch
        // intent does not choose it.
        return Robolectric.buildActivity(FPSplashActivity.class, intent).setup().get();
    }

    /** Registers NUMBER with the backend by its PIN, as the PIN screen does, and keeps it as the app does. */
    protected void register() {
        // The PIN request makes the server record an SMS for NUMBER. The four characters at
        // offsets 74 to 77 of that SMS are then used as the PIN.
        new PinApi().requestPin(NUMBER, "1");
        String sms = server.lastSms(NUMBER);
        new PinVerifier().verifyPin(NUMBER, sms.substring(74, 78), "1");
        // commit writes synchronously, so both keys are stored before the splash is built and
        // reads them.
        prefs().edit().putBoolean("verify", true).putString("registered_number", NUMBER).commit();
    }

    /** A registered user opens the app: the splash syncs and moves on to the home screen. */
    protected HomeActivity startHome() {
        register();
        // Launches with no extras; next waits for the splash to start the home activity.
        HomeActivity home = next(launch(null));
        settle();
        return home;
    }

    /** The SweetAlertDialog on screen, if any. */
    protected static SweetAlertDialog sweetAlert() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing filters out dialogs that were shown and later dismissed, because
            // getShownDialogs still lists those.
            if (dialog instanceof SweetAlertDialog && dialog.isShowing()) {
                return (SweetAlertDialog) dialog;
            }
        }
        // Returns null when no SweetAlertDialog is showing.
        return null;
    }
}
