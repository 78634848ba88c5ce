package ralrarex.android.math.trig;

/**
 * Sines from a table of whole degrees, linearly interpolated between them.
 */
public final class TrigTable {

    private static final float[] SIN = new float[361];

    static {
        for (int i = 0; i <= 360; i++) {
            SIN[i] = (float) Math.sin(Math.toRadians(i));
        }
    }

    private TrigTable() {
    }

    /**
     * @param degrees any angle in degrees
     */
    public static float sin(float degrees) {
        float d = degrees % 360f;
        if (d < 0) {
            d += 360f;
        }
        int i = (int) d;
        float t = d - i;
        return SIN[i] + (SIN[Math.min(i + 1, 360)] - SIN[i]) * t;
    }

    /**
     * @return the value itself when it is a finite number, else -1.
     */
    public static float validate(float value) {
        return Float.isNaN(value) || Float.isInfinite(value) ? -1 : value;
    }
}
