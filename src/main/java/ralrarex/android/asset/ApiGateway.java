package ralrarex.android.asset;

/**
 * Named data files from the APK assets (system.dat, load.dat, banner.dat, ...).
 */
public final class ApiGateway {

    /** The "studio/app" name the game gives at start-up. */
    private static String appName;

    public static void configure(String name) {
        appName = name;
    }

    /**
     * @return the bytes of the asset, or null when there is none; the same as
     *         {@link AssetLoader#readBytes(String)}.
     */
    public static byte[] lookup(String name) {
        return AssetLoader.readBytes(name);
    }
}
