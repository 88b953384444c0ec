package com.caltenor.qliksense.mobile;

import android.os.Build;

@SuppressWarnings("unused") // functions called from QT via JNI
public class PlatformInfo {
    static String getDeviceManufacturer() { return Build.MANUFACTURER; }
    static String getDeviceModel() { return Build.MODEL; }
    /**
     * Bytes of this VM's heap in use now, not the memory of the whole process.
     */
    static long getAppMemUse() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }
    static long getSystemMemUse() { return 0; }
    static long getSystemFreeMem() {
        // Heap headroom before the VM reaches its maximum. This is not device free memory.
        return Runtime.getRuntime().maxMemory() - getAppMemUse();
    }
}
