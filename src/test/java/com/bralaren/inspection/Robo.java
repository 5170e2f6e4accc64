/*
 * Shared test plumbing: resetting the app's static state before each test, running Robolectric's
 * paused main looper, starting activities from their recorded Intents, and turning a React Native
 * promise into a value a test can compare.
 */
package com.bralaren.inspection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.facebook.react.bridge.PromiseImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Test helpers: the process-wide state the app keeps, the main looper, activities and promises. */
public final class Robo {
    private Robo() { }

    /** Robolectric keeps the app's static state between tests: start each from a fresh process. */
    public static void freshProcess() throws Exception {
        set(WifiConnector.class, "instance", null);
        set(ResultActivity.class, "inspectedThisSession", false);
        BralaRenRuntime.get().dispose();
        PendingInspection.frame = null;
        PendingInspection.lastResult = null;
        // Granted in every test, so code that needs location or external storage permission is
        // allowed.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The bitmap an ImageView shows, or null. */
    public static Bitmap shown(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Looks up a static field by name through reflection, so renaming a field that freshProcess
     * resets makes tests fail with NoSuchFieldException. The null receiver fails for instance
     * fields, and a static final field cannot be set this way.
     */
    public static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until {@code done} holds, for work that other threads post to it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 30 second wall-clock limit; the sleep between passes gives worker threads time to post
        // their results.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    public static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the activity that {@code from} last asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launched(Activity from, Class<T> type) throws Exception {
        // getNextStartedActivity removes the Intent it returns, so each call consumes the next
        // start request; the class is matched by name.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the promise settles to, the value or "REJECT code: message"; the main looper's clock runs meanwhile. */
    public static Object settle(Consumer<com.facebook.react.bridge.Promise> call) throws Exception {
        CompletableFuture<Object> out = new CompletableFuture<>();
        // A resolve completes the future with its first argument; a reject completes it with the
        // code and message joined.
        call.accept(new PromiseImpl(args -> out.complete(args[0]),
                args -> out.complete("REJECT " + args[0] + ": " + args[1])));
        long end = System.currentTimeMillis() + 30_000;
        while (!out.isDone()) {
            // idleFor also moves the looper clock on by 100 ms each pass, so delayed posts such as
            // timeouts fire, which idle() alone would not do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) throw new AssertionError("promise never settled");
            Thread.sleep(10);
        }
        // The future is already complete here; the one second limit only bounds get.
        return out.get(1, TimeUnit.SECONDS);
    }
}
