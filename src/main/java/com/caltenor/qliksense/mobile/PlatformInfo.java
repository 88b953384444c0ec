/*
 * Static helpers that report the device maker and model, JVM heap use, and system memory use read
 * from /proc/meminfo.
 */
package com.caltenor.qliksense.mobile;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

@SuppressWarnings("unused") // functions called from QT via JNI
public class PlatformInfo {
    static String getDeviceManufacturer() { return Build.MANUFACTURER; }
    static String getDeviceModel() { return Build.MODEL; }
    static long getAppMemUse() {
        Runtime rt = Runtime.getRuntime();
        // Heap the JVM has claimed minus its free part: bytes of live or not yet collected
        // objects.
        return rt.totalMemory() - rt.freeMemory();
    }
    /**
     * Bytes of the device's memory in use: MemTotal less MemAvailable in /proc/meminfo, or 0 when
     * it can't be read.
     */
    static long getSystemMemUse() {
        long total = 0;
        long available = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.split("\\s+");
                // If either key is absent its value stays 0, so a missing MemAvailable reports the
                // whole MemTotal as used.
                if (fields[0].equals("MemTotal:"))
                    total = Long.parseLong(fields[1]);
                else if (fields[0].equals("MemAvailable:"))
                    available = Long.parseLong(fields[1]);
            }
        } catch (IOException e) {
            return 0;
        }
        // /proc/meminfo reports kB, hence the factor: MemTotal 4000000 and MemAvailable 1500000
        // give 2,560,000,000 bytes.
        return (total - available) * 1024;
    }
    static long getSystemFreeMem() {
        // Heap headroom left before the JVM limit, not free memory of the device.
        return Runtime.getRuntime().maxMemory() - getAppMemUse();
    }
}
