package ralrarex.platform.device;

import android.os.Build;

/**
 * 端末の情報。
 */
public final class Platform {
    private static String deviceName;

    private Platform() {
    }

    /**
     * Reads the device information once; later calls keep what the first one read.
     */
    public static void init() {
        if (deviceName == null) {
            deviceName = Build.MODEL == null ? "" : Build.MODEL;
        }
    }

    /**
     * The device model name, such as "Pixel 5"; never null.
     */
    public static String getDeviceName() {
        init();
        return deviceName;
    }
}
