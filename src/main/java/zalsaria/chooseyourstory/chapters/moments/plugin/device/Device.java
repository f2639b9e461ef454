/*
 * Reports the device's available and total memory through a lazily created singleton. Each getter
 * fetches its own MemoryInfo from the application's ActivityManager. When both figures are read
 * one after the other, they can therefore come from two different moments.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.device;

import android.app.ActivityManager;
import android.content.Context;

import zalsaria.chooseyourstory.chapters.moments.App;

/**
 * The device's memory, read from ActivityManager.MemoryInfo. Both figures are in bytes.
 */
public final class Device {

    private static Device instance = null;

    public static Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    private Device() {
    }

    /**
     * Bytes of memory the system has available now (MemoryInfo.availMem).
     */
    public long getFreeMemory() {
        return getMemoryInfo().availMem;
    }

    /**
     * Bytes of memory the kernel can use in all (MemoryInfo.totalMem).
     */
    public long getDeviceTotalRam() {
        return getMemoryInfo().totalMem;
    }

    /**
     * A new MemoryInfo is filled on every call and none is kept, so getFreeMemory reflects the
     * moment it is called rather than an earlier snapshot.
     */
    private ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}
