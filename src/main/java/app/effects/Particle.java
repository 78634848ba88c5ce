/*
 * Holds one short-lived effect tied to an anchor sprite and moves its offset by simple per-frame
 * velocity and acceleration. ParticleManager fills it through reset, and OverlayScreen calls
 * advance after each draw and removes it once advance returns true.
 */
package app.effects;

import ralrarex.android.scene.Sprite;
import ralrarex.android.scene.Timing;

public final class Particle
{
    public Sprite anchor;
    public int kind;
    public float offsetX, offsetY;
    public float velocityX, velocityY;
    public float accelX, accelY;
    protected long lastUpdate;
    public long startTime;
    public long duration;
    public Object payload;

    public final void reset(Sprite a, int k, float ox, float oy, Timing fx, Object pl)
    {
        anchor = a; kind = k;
        offsetX = ox; offsetY = oy;
        startTime = lastUpdate = System.currentTimeMillis();
        payload = pl;
        duration = fx != null ? fx.getDuration() : 0;
        velocityY = velocityX = accelY = accelX = 0;
    }

    public final boolean advance()
    {
        // Age is counted in 50 ms steps, so a particle lives for 8 steps, or about 400 ms,
        // whatever its duration field holds.
        final int age = (int) (System.currentTimeMillis() - startTime) / 50;
        if (age >= 8)
            return true;

        // The offset moves with the old velocity before the acceleration is applied (an explicit
        // Euler step), with elapsed time in seconds since the last call.
        double oldVx = velocityX, oldVy = velocityY;
        final double elapsed = (System.currentTimeMillis() - lastUpdate) / 1000.0;
        offsetX += velocityX * elapsed;
        offsetY += velocityY * elapsed;
        velocityX += accelX * elapsed;
        velocityY += accelY * elapsed;

        // Stop a velocity once its sign flips
        if ((oldVx >= 0 && velocityX < 0) || (velocityX >= 0 && oldVx < 0)) velocityX = 0;
        if ((oldVy >= 0 && velocityY < 0) || (velocityY >= 0 && oldVy < 0)) velocityY = 0;

        lastUpdate = System.currentTimeMillis();
        return false;
    }
}
