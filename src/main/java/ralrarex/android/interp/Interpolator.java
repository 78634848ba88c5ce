package ralrarex.android.interp;

import ralrarex.android.math.trig.TrigTable;

/**
 * Basic interpolation algorithms. Static.
 *
 */
public final class Interpolator {
    
    /**
     * Interpolation for a value over time, with a sine shaped overshoot
     * scaled by the amplitude.
     * 
     * @param f0
     *            The start value.
     * @param f1
     *            The end value.
     * @param duration
     *            The time it should take to transition.
     * @param elapsed
     *            The transition time completed so far.
     * @param amp
     *            An amplitude.
     * @return
     *            The transitional value at this point in time.
     */
    public static float interpolateFloat(
            float f0, float f1, float duration, float elapsed, float amp) {
        // Elapsed below zero yields f0, and elapsed at or past duration yields f1. A duration of
        // zero therefore never reaches the division.
        float r;
        if (elapsed < 0) {
            r = f0;
        } else if (elapsed >= duration) {
            r = f1;
        } else {
            float rt = elapsed / duration;
            // Pi cancels, so u = rt * 180, running from 0 toward 180 across the transition.
            float u = ((float)Math.PI * rt * 180.0f) / (float)Math.PI;
            // amp is scaled down by 100 pi before weighting the sine term. With amp 0 the result
            // is linear: from 0 to 100 over 10, elapsed 5 gives 50.
            float a = (amp / ((float)Math.PI * 100.0f));
            r = (rt + a * TrigTable.sin(u)) * (f1 - f0) + f0;
            // The overshoot is clipped, so the result never leaves the range between f0 and f1,
            // whichever way they are ordered.
            if (f0 < f1) {
                if (r < f0) {
                    r = f0;
                }
                if (r > f1) {
                    r = f1;
                }
            } else {
                if (r > f0) {
                    r = f0;
                }
                if (r < f1) {
                    r = f1;
                }
            }
        }
        return r;
    }
    
    /**
     * Works like interpolateFloat, but on ints. The cast truncates toward zero before clamping.
     */
    public static int interpolateInt(
            int _0, int _1, int duration, int elapsed, int amp) {
        int r;
        if (elapsed < 0) {
            r = _0;
        } else if (elapsed >= duration) {
            r = _1;
        } else {
            float rt = (float)elapsed / duration;
            float u = ((float)Math.PI * rt * 180.0f) / (float)Math.PI;
            float a = (amp / ((float)Math.PI * 100.0f));
            r = (int) ((rt + a * TrigTable.sin(u)) * (_1 - _0) + _0);
            if (_0 < _1) {
                if (r < _0) {
                    r = _0;
                }
                if (r > _1) {
                    r = _1;
                }
            } else {
                if (r > _0) {
                    r = _0;
                }
                if (r < _1) {
                    r = _1;
                }
            }
        }
        return r;
    }
    
    /**
     * Evaluates a quadratic Bezier curve in fixed point, where p is
     * the curve parameter scaled by 4096.
     * 
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param p
     * @param p2 The array to store the point in, or null to allocate one.
     * @return The point as {x, y}.
     */
    public static int[] bezierPoint(
            long x0, long y0, long x1, long y1, long x2, 
            long y2, int p, int[] p2) {
        // Fixed point: t = p / 4096, so p should lie in 0..4096. The sum is scaled by 4096 squared
        // and then divided back. Example: p 2048, x0 0, x1 100, x2 0 gives 2*100*2048*2048 /
        // 16777216 = 50.
        final long p4096 = 4096;

        // A caller-supplied array is reused to avoid allocation and must hold at least two ints.
        if (p2 == null) {
            p2 = new int[2];
        }

        // We need to calculate both. So do it twice.
        
        long _0_x, _0_y;
        _0_x = (p4096 - p) * x0;
        _0_x = (_0_x * (p4096 - p) + 2 * x1 * p * (p4096 - p) + p * x2 * p);

        _0_y = (p4096 - p) * y0;
        _0_y = (_0_y * (p4096 - p) + 2 * y1 * p * (p4096 - p) + p * y2 * p);

        p2[0] = (int) (_0_x / (p4096 * p4096));
        p2[1] = (int) (_0_y / (p4096 * p4096));

        return p2;
    }

}
