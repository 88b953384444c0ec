package com.caltenor.qliksense.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.natives.QtNativeLibrary;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each test starts the app as the start command does, then goes on from there. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainUscActivity> app;
    MainUscActivity activity;

    @Before
    public void launch() throws Exception {
        MainUscActivity.setJniReady(false);
        app = Host.launch();
        activity = app.get();
    }

    static void assertQt(String call) {
        assertTrue("Qt received " + QtNativeLibrary.CALLS, QtNativeLibrary.CALLS.contains(call));
    }

    /** A message that the activity or the push service broadcast to Qt. */
    static String message(String json) {
        return "broadcastFromAndroidNativeToQt " + json;
    }
}
