package com.allelor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.allelor.ui.HelloActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app in its host: Robolectric starts MyApplication and HelloActivity, pointed at the server given by
 * -Dserver (the ServerAddress setting, as AlterServerActivity's custom address writes it), and prints each
 * screen it reaches. Run it with `mvn test-compile exec:exec@start -Dserver=http://127.0.0.1:8080`.
 */
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Screens.pointAt(app, System.getProperty("server"));
            Activity screen = Robolectric.buildActivity(HelloActivity.class).setup().get();
            System.out.println("screen: " + screen.getClass().getSimpleName());
            for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 8000; ) {
                Intent next = Screens.nextStarted(app, 500);
                if (next != null && next.getComponent() != null) {
                    screen = Screens.open(next);
                    System.out.println("screen: " + screen.getClass().getSimpleName());
                    quiet = System.currentTimeMillis();
                }
            }
        }
    }
}
