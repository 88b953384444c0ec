package com.caltenor.qliksense.mobile;

import android.content.Intent;

import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.Map;

import androidkeystore.AndroidKeyStoreProvider;
import org.qtproject.qt5.android.natives.QtNativeLibrary;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, standing for Android: a new app process (WorkManager's initializer provider,
 * the keystore provider), then MainUscActivity launched from the launcher through create, start
 * and resume.
 */
public final class Host {
    public static ActivityController<MainUscActivity> launch() throws ReflectiveOperationException {
        QtNativeLibrary.CALLS.clear();
        // Robolectric keeps static fields from one run to the next; a new process has no WorkManager
        // yet, and no FileProvider paths cached for another files directory.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            staticField(WorkManagerImpl.class, name).set(null, null);
        }
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        Security.addProvider(new AndroidKeyStoreProvider());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainUscActivity.class);
        return Robolectric.buildActivity(MainUscActivity.class, launcher).setup();
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
