package ralrarex.android.math;

/**
 * Integer arithmetic helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * @return the integer square root of n (rounded down); 0 for n of 0 or less.
     */
    public static long sqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }
}
