/*
 * Pools Particle objects for reuse and keeps the list of active ones that OverlayScreen draws and
 * prunes. A single lazily created instance is shared.
 */
package app.effects;

import ralrarex.android.scene.Sprite;
import ralrarex.android.scene.Timing;
import ralrarex.android.util.GrowableList;

public final class ParticleManager
{
    protected static ParticleManager instance;
    public GrowableList<Particle> active = new GrowableList<Particle>();
    /**
     * free holds every particle ever created, and active is the subset in use; an entry is
     * reusable when active does not contain it.
     */
    private GrowableList<Particle> free = new GrowableList<Particle>();

    public static ParticleManager getInstance()
    {
        if (instance != null) return instance;
        return instance = new ParticleManager();
    }

    private ParticleManager() {}

    public final Particle spawn(Sprite target, int type, float ox, float oy, Timing tween, Object payload)
    {
        Particle p = null;
        // The search takes the first pooled particle that is not active, and a new particle is
        // created and pooled only when every one is busy.
        for (int i = 0; i < free.size; i++)
        {
            p = (Particle) free.items[i];
            if (!active.contains(p))
                break;
            p = null;
        }
        if (p == null)
            free.add(p = new Particle());
        p.reset(target, type, ox, oy, tween, payload);
        active.add(p);
        return p;
    }

    public final void removeByAnchor(Sprite target)
    {
        // The list is walked backwards so that removeAt does not skip entries.
        for (int i = active.size - 1; i >= 0; i--)
            if (((Particle) active.items[i]).anchor == target)
                active.removeAt(i);
    }
}
