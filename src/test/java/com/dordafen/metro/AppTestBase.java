package com.dordafen.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Runs the app under Robolectric with the stub server up; activities it launches are destroyed after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() {
        StubServer.start();
    }

    /** Launches an activity as the system would (create, start, resume, visible) and lets the main looper settle. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle(1000);
        return controller.get();
    }

    /** The launcher activity past the intro, showing the five tabs. */
    protected MainIntroActivity launchMain() {
        MainIntroActivity.skipIntro = true;
        return launch(MainIntroActivity.class, null);
    }

    /** Leaves an activity launched here: pause, stop, destroy. */
    protected void close(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) controller.pause().stop().destroy();
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }
}
