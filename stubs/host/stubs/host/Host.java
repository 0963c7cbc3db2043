/*
 * Host set-up (not app code): plays Android's part for the app under Robolectric. The device has an id and
 * holds a Google account; activities the app starts are launched as Android would launch them, finished ones are destroyed,
 * after handing their result to the activity that started them for one, and the main looper runs while background
 * (network) work completes.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Host {

    /** Every intent the app started, in order (activities, views, e-mails...). */
    public static final List<Intent> started = new ArrayList<Intent>();
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<ActivityController<? extends Activity>>();
    /** Intents started for a result, then the activities they launched: who asked, and its request code. */
    private static final Map<Object, Object[]> requests = new HashMap<Object, Object[]>();
    private static long lastStep;

    /** Before the app is created: the device's id. */
    public static void beforeApp() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5e7a1c0d2b9f4e31");
    }

    /** After the app is created: a Google account, and nothing launched yet. */
    public static void setUp() {
        started.clear();
        running.clear();
        requests.clear();
        lastStep = System.currentTimeMillis();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader.user@example.com", "com.google"));
    }

    /** From the host's Activity shadow: the activity asked for a result of the intent with the request code. */
    static void requested(Intent intent, Activity from, int requestCode) {
        requests.put(intent, new Object[] {from, requestCode});
    }

    /** Launches the manifest's launcher activity. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
            running.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper with its clock moved on by the real time since the last step, launches what the app
     * started and destroys what it finished, whose result goes back to the activity that asked for it.
     */
    public static void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(next);
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                Object[] request = requests.remove(next);
                Activity launched = start(next);
                if (request != null) {
                    requests.put(launched, request);
                }
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause();
                Object[] request = requests.remove(controller.get());
                if (request != null) {
                    shadowOf((Activity) request[0]).internalCallDispatchActivityResult(null, (Integer) request[1],
                            shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                }
                controller.stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until done holds or the time is up; returns done's last answer. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Steps for the given time, letting background work land. */
    public static void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** Launches the app and runs until the tab host shows its first tab. */
    public static TabActivity launchToTabs() {
        launch();
        if (!runUntil(() -> top() instanceof TabActivity && ((TabActivity) top()).getTabHost().getCurrentView() != null, 60000)) {
            throw new AssertionError("the tab host did not open; showing " + top());
        }
        return (TabActivity) top();
    }

    /** The activity launched last that is still running. */
    public static Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** The activity of the given class launched last that is still running (the app may start others meanwhile). */
    public static <T extends Activity> T top(Class<T> type) {
        for (int i = running.size() - 1; i >= 0; i--) {
            if (type.isInstance(running.get(i).get())) {
                return type.cast(running.get(i).get());
            }
        }
        return null;
    }
}
