// Stand-in for CWAC camera's DeviceProfile (com.commonsware.cwac:camera, no registry serves it): facts about the
// device that change how the camera is driven.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class DeviceProfile {

    private static DeviceProfile instance;

    private final boolean cyanogenMod;

    private DeviceProfile() {
        String version = System.getProperty("os.version", "");
        cyanogenMod = (version + " " + Build.HOST).toLowerCase(Locale.ROOT).contains("cyanogenmod");
    }

    public static synchronized DeviceProfile getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceProfile();
        }
        return instance;
    }

    /** CyanogenMod builds take no callback buffers and no JPEG quality setting. */
    public boolean isCyanogenMod() {
        return cyanogenMod;
    }
}
