// Stand-in for Qt for Android's activity base class (Qt is served by no registry). The app's Qt
// activity extends Intune's MAMActivity; the Qt side itself is the native library.
package org.qtproject.qt5.android.bindings;

import com.microsoft.intune.mam.client.app.MAMActivity;

public class QtActivity extends MAMActivity {
}
