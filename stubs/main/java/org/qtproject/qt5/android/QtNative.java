// Stand-in for Qt for Android's QtNative (Qt is served by no registry): it hands out the delegate
// that forwards the activity's lifecycle to the Qt side.
package org.qtproject.qt5.android;

import android.util.Log;

public class QtNative {
    private static final QtActivityDelegate DELEGATE = new QtActivityDelegate();

    public static QtActivityDelegate activityDelegate() {
        return DELEGATE;
    }

    public static class QtActivityDelegate {
        public void onResume() {
            Log.d("Qt", "activityDelegate: application active");
        }

        public void onDestroy() {
            Log.d("Qt", "activityDelegate: application quit");
        }
    }
}
