/*
 * Builds one overlay scene that stacks three panels (a game HUD, a layout panel and a friend
 * banner) and, on each update, lays them out for the current screen and ad state. initAll must run
 * first, because update and draw read the static panels it fills. update reads the billing result
 * to switch ServerApi.restricted, saving or restoring orientation slots in the game record. It
 * then sizes and places the panels and drops particles tied to any panel whose size changed. draw
 * paints a black background and the layers, then the short-lived particle effects from
 * ParticleManager, and finally retires the expired ones.
 */
package app.effects;

import android.graphics.Matrix;

import app.BackupManager;
import app.banner.FriendBanner;
import app.battle.FrameTimer;
import app.battle.GameForm;
import app.billing.PurchaseManager;
import game.GameState;
import battle.Unit;
import ralrarex.game.server.ServerApi;
import ralrarex.android.ads.BannerAd;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.scene.SceneController;
import ralrarex.android.loop.BaseTask;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.util.ResourceArchive;

public final class OverlayScreen extends SceneController
{
    protected static OverlayScreen instance;
    public static GameHud mainPanel;
    public static LayoutInfo subPanel;
    public static FriendBanner footerPanel;
    protected boolean reversed;

    public static void initAll()
    {
        if (instance == null)
        {
            instance = new OverlayScreen();
            final IApplication ctx = IApplication.getInstance();
            // reversed records how the starting screen shape relates to the portrait flag; update
            // compares against it at the layout test, so the first layout is taken as the
            // reference.
            if (!ctx.isPortrait()) instance.reversed = (ctx.getWidth() > ctx.getHeight());
            else instance.reversed = (ctx.getWidth() < ctx.getHeight());
            GameScreen.getInstance().addScreen(instance);
            // res starts null so the finally block releases it only if the archive opened; a load
            // failure is swallowed and the panels are still added.
            ResourceArchive res = null;
            try
            {
                res = new ResourceArchive(ApiGateway.lookup("system.dat"));
                GameHud.loadIcons(res);
                LayoutInfo.load(res);
            }
            catch(Exception e) { }
            finally { if (res != null) res.release(); }
            instance.layers.add(
               mainPanel = GameHud.getInstance());
            instance.layers.add(
               subPanel = LayoutInfo.getInstance());
            instance.layers.add(
               footerPanel = FriendBanner.getInstance());
        }
    }

    private OverlayScreen() {}

    @Override
    public final void update()
    {
        GameState state = GameState.getInstance();
        GameScreen scr = GameScreen.getInstance();
        ParticleManager pool = ParticleManager.getInstance();
        FrameTimer worker = FrameTimer.acquireLock();
        BaseTask active = worker.getTask(0);
        // A layout panel with zero height means no layout has happened yet; this later adds a
        // short pause after the first visibility change.
        boolean fresh = subPanel.getHeight() == 0;

        BackupManager.syncTime();
        PurchaseManager billing = PurchaseManager.awaitResult();
        boolean wasAdMode = ServerApi.restricted;

        if (!billing.getFirstItem().isShown())
            ServerApi.restricted = true;
        else
            ServerApi.restricted = false;

        IApplication app = IApplication.getInstance();
        // Entering ad mode saves the current rotation into slot 20, bumped by one (mod 4) when the
        // screen is wider than tall; for example, orientation 3 on a wide screen stores 0.
        if (ServerApi.restricted && !wasAdMode)
        {
            state.record.ints[20] = 0;
            app.refresh();
            int rot = app.getOrientation();
            if (app.getWidth() > app.getHeight())
            {
                rot++;
                rot = rot % 4;
            }
            state.record.ints[20] = rot;
        }
        else if (!ServerApi.restricted && wasAdMode)
        {
            // Leaving ad mode restores values[20] from values[26], with -1 passed straight to
            // setOrientation. The form, the timer and the current screen are then reset or marked
            // dirty.
            state.record.ints[20] = state.record.ints[26];
            if (state.record.ints[20] == -1) 
                app.setOrientation(-1);
            else
                app.setOrientation(app.getOrientation());
            state.sceneSprite.reset();
            worker.resetTimer();
            if (scr.getSceneController() != null)
                scr.getSceneController().setDirty(true);
        }
        scr.refresh();

        // The panel percent sets insetPref below: with normalInfo 100, insetPref is 65 in ad mode
        // and 90 otherwise.
        int panelWidthPct = ServerApi.restricted ? 65 : 90;
        LayoutInfo.panelPercent = panelWidthPct;

        if (!scr.isMeasured()) scr.measure();
        if (!scr.isLaidOut()) scr.layout();

        final int ww = app.getWidth(), wh = app.getHeight();
        int vw = GameScreen.getScreenSize();
        int vh = scr.getScreenHeight();
        int typicalW, typicalH;
        int mainPct = app.getScale();
        // subPct is 240% of the main scale, and the layout panel gets subPct/320 of it; for
        // example, scale 100 gives subPct 240 and a layout scale of 75.
        int subPct = mainPct * 240 / 100;
        mainPanel.setScale(mainPct);
        subPanel.setScale(100 * subPct / 320);
        // When the screen's current shape matches its shape at initAll, the view height takes the
        // screen size and typicalW/typicalH keep the window width and height; otherwise the two
        // are swapped.
        if ((!reversed && ((!app.isPortrait() ? (ww > wh) : (ww < wh))))
         || (reversed &&  ((!app.isPortrait() ? (ww < wh) : (ww > wh)))))
        { vh = vw; typicalW = ww; typicalH = wh; }
        else { typicalW = wh; typicalH = ww; }

        // In a wide layout under ad mode, the banner height is taken off both the usable width and
        // the view height.
        if (typicalW > typicalH && ServerApi.restricted)
        { typicalW -= BannerAd.getAdHeightPx(); vh -= BannerAd.getAdHeightPx(); }

        // The old sizes are kept so particles can be dropped later only for a panel whose size
        // actually changed.
        final int origMainW = mainPanel.getWidth();
        final int origMainH = mainPanel.getHeight();
        final int origSubW = subPanel.getWidth();
        final int origSubH = subPanel.getHeight();

        int normalHud = mainPanel.getBaseHeight();
        int normalInfo = subPanel.getBaseHeight();
        // The main panel becomes a square 240% of its base height; for example, base 50 gives 120
        // by 120.
        mainPanel.setSize(240 * normalHud / 100, 240 * normalHud / 100);
        subPanel.setSize(mainPanel.getWidth(), vh);

        // With normalInfo 100 the thresholds are 160 (required), 40 (floor) and 65 or 90
        // (preferred).
        int insetReq = normalInfo * 160 / 100;
        int insetPref = normalInfo * LayoutInfo.panelPercent / 100;
        int insetFloor = normalInfo * 40 / 100;

        int headroom = typicalW - mainPanel.getHeight();

        // Sub panel mode follows the room left beside the main panel
        int mode;
        subPanel.getMode();
        // Worked case with the numbers above: headroom 30 gives mode 2, headroom 100 gives mode 1,
        // and headroom 200 takes the mode stored in record slot 22.
        if (headroom < insetFloor)
            mode = 2;
        else if (headroom < insetReq)
            mode = 1;
        else if (state.record != null && state.record.ints != null)
            mode = state.record.ints[22];
        else mode = 0;

        if (mode != subPanel.getMode())
            subPanel.setMode(mode);

        // oy is the gap kept below the main panel: the full required inset in mode 0, and none in
        // mode 2.
        int oy = 0;
        if (mode == 0)
            oy = insetReq;
        else if (mode == 1)
        {
            // In mode 1 the gap is what is left after the measured screen part, capped at the
            // preferred inset.
            oy = headroom - scr.measure();
            if (oy >= insetPref) oy = insetPref;
        }
        else if (mode == 2)
            oy = 0;

        subPanel.setOffsetY(oy);

        // --- Panel visibility ---
        boolean gone = mode == 2;
        // Even outside mode 2, the flag is set when the main panel, the gap and the measured part
        // together exceed the usable width; a paused timer always sets it.
        if (!gone)
            gone = mainPanel.getHeight() + oy + scr.measure() > typicalW;

        if (worker.isPaused())
            gone = true;

        if (gone != scr.isPanelVisible())
        {
            scr.setPanelVisible(gone);
            if (fresh) { try { Thread.sleep(100); } catch(Exception ex) { } }
        }

        // The view size is read again because the visibility change above may have altered it.
        vw = GameScreen.getScreenSize();
        int sw = vw, sy = 0;
        vh = scr.getScreenHeight();
        if (typicalW > typicalH && ServerApi.restricted)
            vh -= BannerAd.getAdHeightPx();

        // Mode 2 gives the main panel the whole view; the other modes keep its square size and
        // position it above the gap.
        if (mode == 2)
        {
            mainPanel.setSize(vw, vh);
            mainPanel.setPosition(0, 0);
        }
        else
        {
            // tall is 310% of the base height; unless task 0 has id 2, the offset is capped at it
            // when the panel is taller than that.
            int tall = normalHud * 310 / 100;
            mainPanel.setOffsetY(vh - oy);
            if (active.getTaskId() != 2 && mainPanel.getHeight() > tall)
                mainPanel.setOffsetY(tall);
            // The main panel is centred horizontally, with its bottom edge oy above the view
            // bottom.
            mainPanel.setPosition((vw - mainPanel.getWidth()) / 2, vh - (oy + mainPanel.getHeight()));
        }

        // --- Reposition sidebar ---
        subPanel.setSize(sw, vh);
        subPanel.setPosition((vw - subPanel.getWidth()) / 2, sy);
        // A negative offset pins the main panel to the top edge.
        if (mainPanel.getOffsetY() < 0)
            mainPanel.setPosition(mainPanel.getX(), 0);

        // Particles are placed relative to their anchor panel, so a panel whose size changed loses
        // its particles.
        if (origSubW != subPanel.getWidth() || origSubH != subPanel.getHeight())
            pool.removeByAnchor(subPanel);
        if (origMainW != mainPanel.getWidth() || origMainH != mainPanel.getHeight())
            pool.removeByAnchor(mainPanel);

        // The footer sits one pixel below the view height, typicalH wide and one banner height
        // tall.
        footerPanel.setPosition(0, vh + 1);
        footerPanel.setSize(typicalH, BannerAd.getAdHeightPx());
    }

    @Override
    public final void draw(RenderCanvas g)
    {
        final GameScreen scr = GameScreen.getInstance();
        final ParticleManager pool = ParticleManager.getInstance();

        g.setColor(0,0,0);
        // The full-screen black fill clears the frame before the layers and particles are drawn
        // over it.
        g.fillRect(0.0f, 0.0f, scr.getWidth(), scr.getHeight());
        super.draw(g);

        for (int i = 0; i < pool.active.size; i++)
        {
            try
            {
                final Particle p = (Particle) pool.active.items[i];
                final float sc = p.anchor.getScale() / 100.0f;
                // gh is the particle age in 50 ms steps, which drives both fading and growth.
                final int gh = (int) (System.currentTimeMillis() - p.startTime) / 50;

                if (p.kind == 0)
                {
                    Object[] data = (Object[]) p.payload;
                    RenderImage tex = (RenderImage) data[0];
                    float[] uv = (float[]) data[1];
                    // Kind 0 fades from alpha 160 by 18 per step: 160 at step 0 and 16 at step 8,
                    // and it is not drawn once alpha reaches zero.
                    int alpha = (5 * 32) - gh * 18;
                    if (alpha > 0)
                    {
                        // The image grows by 2.5 px per step at scale 1, and half the growth is
                        // subtracted from x and y so it stays centred.
                        float expand = 2.5f * gh * sc;
                        float px = p.anchor.getX() + p.offsetX * sc - expand / 2.0f;
                        float py = p.anchor.getY() + p.offsetY * sc - expand / 2.0f;
                        // uv holds the drawn width and height in slots 0 and 1, then the source
                        // region in slots 2 to 5, which are rounded to the nearest integer.
                        float iw = uv[0] * sc, ih = uv[1] * sc;
                        g.setBlend(1, alpha, 255 - alpha);
                        g.drawScaledRegion(tex, px, py, iw + expand, ih + expand,
                            (int)(uv[2] + 0.5f), (int)(uv[3] + 0.5f),
                            (int)(uv[4] + 0.5f), (int)(uv[5] + 0.5f));
                        // The blend is reset after each draw so the following layers draw opaque.
                        g.setBlend(0, 255, 0);
                    }
                }
                else if (p.kind == 1)
                {
                    GameState gs = GameState.getInstance();
                    // Kind 1 uses part (1, 0) of icon set 2: d[1] is the image index, d[2..5] is
                    // the source rectangle and d[6..7] is the offset from the anchor.
                    int[] d = gs.iconBank.sets[2].getPart(1, 0);
                    int alpha = 180 - gh * 20;
                    if (alpha > 0)
                    {
                        float expand = gh * 3 * sc;
                        float px = p.anchor.getX() + (p.offsetX + d[6]) * sc - expand / 2.0f;
                        float py = p.anchor.getY() + (p.offsetY + d[7]) * sc - expand / 2.0f;
                        float iw = d[4] * sc, ih = d[5] * sc;
                        g.setBlend(1, alpha, 255 - alpha);
                        g.drawScaledRegion(gs.iconBank.images[d[1]], px, py, iw + expand, ih + expand,
                            d[2], d[3], d[4], d[5]);
                        g.setBlend(0, 255, 0);
                    }
                }
                else if (p.kind == 2)
                {
                    GameState gs = GameState.getInstance();
                    Unit unit = (Unit) p.payload;
                    // Kind 2 redraws a unit as a growing ghost only while it can act and is still
                    // listed in one of the unit lists.
                    if (unit.canAct())
                    {
                        boolean inside = false;
                        for (int j = 0; j < gs.unitLists.length && !inside; j++)
                            if (gs.unitLists[j].indexOf(unit) != -1) inside = true;
                        if (inside)
                        {
                            int alpha = 128 - gh * 15;
                            if (alpha > 0)
                            {
                                int[] sp = unit.screenPos;
                                Matrix saveXfm = g.getMatrix();
                                boolean saveClip = g.isSmooth();
                                // The ghost starts at 1.5 times size and grows by 0.42 per step,
                                // fading from alpha 128 by 15 per step.
                                float scaleBoost = 1.5f + 0.42f * gh;
                                try
                                {
                                    float adj = gs.sceneSprite.zoom / 100.0f;
                                    // The transform scales to the anchor scale and moves to the
                                    // anchor, then grows around the unit's screen position. It
                                    // then applies the scene zoom around the anchor and shifts by
                                    // the scroll share that the zoom removes.
                                    Matrix xm = new Matrix();
                                    xm.postScale(sc, sc);
                                    xm.postTranslate(p.anchor.getX(), p.anchor.getY());
                                    xm.postScale(scaleBoost, scaleBoost,
                                        p.anchor.getX() + (int)(sp[0] * sc),
                                        p.anchor.getY() + (int)(sp[1] * sc));
                                    xm.postScale(adj, adj, p.anchor.getX(), p.anchor.getY());
                                    xm.postTranslate(0, sc * (GameForm.scrollY * (1.0f - adj)));
                                    g.setMatrix(xm);
                                    g.setBlend(1, alpha, 255 - alpha);
                                    g.setSmooth(true);
                                    unit.draw(g, sp[0], sp[1]);
                                    g.setBlend(0, 255, 0);
                                }
                                finally
                                {
                                    g.setSmooth(saveClip);
                                    g.setMatrix(saveXfm);
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception ioob) {}
        }

        // Remove dead
        for (int i = pool.active.size - 1; i >= 0; i--)
            if (((Particle) pool.active.items[i]).advance())
                pool.active.removeAt(i);
    }

    @Override
    public final void drawIfVisible(RenderCanvas g)
    {
        // Layers are drawn only when the layout panel is visible and at least one of the two
        // panels is shown.
        if (subPanel.visible && (subPanel.isShown() || mainPanel.isShown()))
            super.drawIfVisible(g);
    }
}
