// Stand-in for the Intune App SDK (MAM), which no registry serves: Android's lifecycle calls reach
// the onMAM... methods, which hand on to Android's Activity.
package com.microsoft.intune.mam.client.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Routes Android's lifecycle calls through final overrides to overridable onMAM methods, which in
 * this stub only call Activity's own handlers.
 */
public class MAMActivity extends Activity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void onResume() {
        onMAMResume();
    }

    public void onMAMResume() {
        super.onResume();
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        onMAMNewIntent(intent);
    }

    public void onMAMNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        onMAMActivityResult(requestCode, resultCode, data);
    }

    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onDestroy() {
        onMAMDestroy();
    }

    public void onMAMDestroy() {
        super.onDestroy();
    }
}
