package com.caltenor.qliksense.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.natives.QtNativeLibrary;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in Robolectric as Android would, printing the app's log and each call
 * that reaches Qt, then pauses, stops and destroys it. Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainUscActivity> app = Host.launch();
        System.out.println("-- launched; pausing, stopping, destroying");
        app.pause().stop().destroy();
        System.out.println("-- Qt received " + QtNativeLibrary.CALLS.size() + " calls");
    }
}
