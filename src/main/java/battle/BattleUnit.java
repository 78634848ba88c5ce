/*
 * Runs one march across an encounter strip. init lays out script pages along owner.height, and
 * update moves posX forward by 1.625 per tick. When nothing else is pending and the walker nears
 * the closest row of the first page, update fires that page's script and queues opcodes 4 and 6.
 * Work flows through actionQueue, a list of int arrays whose element 0 picks a case in runActions;
 * the head can stay in place over many ticks by keeping its stage in its own slots. Effects and
 * markers are short-lived int arrays that update ages and draw paints. init must run before update
 * or draw, restart stops the unit, and save and load must keep the same field order.
 */
package battle;

import game.GameState;
import app.effects.GameHud;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;
import game.data.City;
import game.data.Encounter;
import game.data.SkillScript;
import game.data.Unit;
import game.data.Facility;
import app.battle.BattleForm;
import app.battle.Dialog;
import app.battle.FrameTimer;
import game.storage.GameUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class BattleUnit
{

    /**
     * Shared by all instances and reassigned by each constructor; load builds its unit first, so
     * this reference is set before game.encounters is read.
     */
    private static GameState game=null;
    private Encounter owner;
    /**
     * 1 means stopped: draw and update return at once and isRunning is false. init and resetState
     * set 0, restart sets 1.
     */
    private byte state=1;

    /**
     * Each element is Object[]{Integer script id, int[][] rows}. In a row, column 0 is the kind, 1
     * and 2 are x and y, 3 is a frame or gauge counter and 5 is a hidden flag that draw honours;
     * update also reads columns 6, 7 and 9. Only element 0 is live: runActions and the trigger
     * test read it, and opcode 6 drops it.
     */
    public Vector pages=new Vector();
    /**
     * Walk animation set, chosen in init from owner.width: 1 for width 0 and 18 for width 1.
     */
    public int startFrame;
    public int frameIndex;
    /**
     * Animation set override; -1 means the walk set (see getClipPosition). Many opcodes set it for
     * their own animation and put back -1 when they finish.
     */
    public int targetFrame=-1;

    /**
     * Set to 0 by opcode 25 once the last page is done; the gauge and getProgress then report 100.
     */
    public byte finished=1;
    public float posX;
    public float posY;
    private float drawOffset;

    /**
     * Ten-step vertical bob cycle, halved at most uses, indexed by posX divided by a speed.
     */
    private static final int[] swayOffsets = {0,-1,-2,-2,-1,0,1,2,2,1};
    /**
     * Lift curve for bouncing items; callers index it by an effect counter minus 11, so a bounce
     * starts 11 ticks after its effect appears.
     */
    public static final int[] bounceOffsets = {-2,-8,-13,-17,-20,-22,-23,-24,-24,-23,-22,-20,-17,-13,-8,-1,0};
    /**
     * Per-slot lift used by drawDigits; each slot reads it two ticks behind the one before.
     */
    private static final int[] shakeOffsets = {2,4,6,8,10,11,10,8,6,4,2,0};

    /**
     * Drops by one per walked step in tickTimer, starting at getBaseHp(); draw shows
     * timer*100/getBaseHp() as a fill bar. Going below 0 leads to a refill (opcode 17) or to the
     * end of the march (opcode 18).
     */
    public int timer=0;
    /**
     * Panel phase 0..3 driven by update; phaseTime counts ticks inside a slide phase and stops at
     * 20.
     */
    private int phase;
    private int phaseTime;
    /**
     * How far the panel has slid in, 0..41; draw subtracts it from localY.
     */
    public int scrollY;
    /**
     * Ticks until the next marker spawns, reloaded from calcTickRate.
     */
    private int tickCount;
    public SpriteSheet sprite=null;
    /**
     * Pending opcodes. Each int[] holds the opcode at [0] and its stage and counters in later
     * slots, which runActions changes in place.
     */
    private Vector actionQueue=new Vector();
    /**
     * -1 outside runActions. While an action runs, it is the index where pushAction inserts,
     * starting just after the head.
     */
    private int queueMark=-1;
    /**
     * Transient visuals, each an int[] with its kind at [0]; update ages them and draw paints
     * them, and the add helpers below give the slot layouts.
     */
    private Vector effects=new Vector();
    /**
     * 1 while marching. It becomes 0 after setDone(true); then isReady is true, update stops aging
     * effects, and phase 1 moves on to phase 2.
     */
    private byte hungerFlag=1;
    /**
     * Moving pickups laid out as {side, x, y, trigger id, amount, frame counter, pending}. Side 0
     * spawns 240 px ahead of posX and moves 6 px left per tick; side 1 spawns 240 px behind and
     * moves right. pending drops to 0 when a marker reaches the walker.
     */
    private Vector markers=new Vector();
    /**
     * Decoration x positions, built lazily by draw with random gaps of 30..90 until they pass
     * owner.height. The list is not saved, so a loaded unit builds a new one.
     */
    private Vector trail =new Vector();
    /**
     * Reward used by opcode 10 when its slot 6 is not 1.
     */
    public int[] subPath=null;
    /**
     * Deep copies of page row matrices taken by opcodes 26 and 27. draw paints them every frame,
     * and update drops one once all its rows have trailed far enough behind.
     */
    private Vector snapshots=new Vector();
    /**
     * Integer ids recorded by addPending: opcode 7 adds 3, 4 or 5 by the first row's kind, and
     * init starts with an empty list.
     */
    public Vector pendingIds=new Vector();
    /**
     * update sets it to 1 before each runActions pass, and opcode 25 sets it to 0 when the
     * encounter completes. Phase 3 reads it to choose between the city notice and a plain restart.
     */
    public byte done =1;
    /**
     * 1 after restart, 0 after init.
     */
    public byte active=0;
    /**
     * Yes/no dialog opened by opcode 33 and read back on that opcode's next pass.
     */
    private Dialog dialog=null;

    public BattleUnit()
    {
        game=GameState.getInstance();
    }

    public BattleUnit(Encounter sp3)
    {
        game=GameState.getInstance();
        // Only this constructor sets owner; the no-argument form relies on load to fill it.
        owner=sp3;
    }

    /**
     * Rebuilds a unit from a stream in exactly the order save writes. A field added to one method
     * must be added to the other at the same position.
     */
    public static BattleUnit load(InputStream stream)
    {
        BattleUnit unit=new BattleUnit();
        int id=DataStreams.readInt(stream);
        System.out.println("ID="+id);
        // The saved owner.index is looked up in game.encounters, so the encounter table must be
        // loaded first.
        unit.owner=game.encounters[id];
        unit.state=DataStreams.readByte(stream);

        unit.pages=new Vector();
        int pageCount=DataStreams.readInt(stream);
        for (int i=0;i<pageCount;i++)
        {
            int scriptId=DataStreams.readInt(stream);
            int[][] data=GameUtils.readIntMatrix(stream);
            // The same Object[]{Integer, int[][]} shape that init builds and runActions casts
            // back.
            unit.pages.addElement(new Object[]{new Integer(scriptId),data});
        }

        unit.posX=DataStreams.readFloat(stream);
        unit.posY=DataStreams.readFloat(stream);
        unit.timer=DataStreams.readInt(stream);
        unit.phase=DataStreams.readInt(stream);
        unit.phaseTime=DataStreams.readInt(stream);
        unit.scrollY=DataStreams.readInt(stream);
        unit.queueMark=DataStreams.readInt(stream);

        int actionCount=DataStreams.readInt(stream);
        unit.actionQueue=new Vector();
        for (int i=0;i<actionCount;i++)
            unit.actionQueue.addElement(GameUtils.readIntArray(stream));

        int effectCount=DataStreams.readInt(stream);
        unit.effects=new Vector();
        for (int i=0;i<effectCount;i++)
            unit.effects.addElement(GameUtils.readIntArray(stream));

        unit.startFrame=DataStreams.readInt(stream);
        unit.frameIndex=DataStreams.readInt(stream);
        unit.targetFrame=DataStreams.readInt(stream);
        unit.subPath=GameUtils.readIntArray(stream);

        int markerCount=DataStreams.readInt(stream);
        unit.markers=new Vector();
        for (int i=0;i<markerCount;i++)
            unit.markers.addElement(GameUtils.readIntArray(stream));

        unit.tickCount=DataStreams.readInt(stream);

        int snapshotCount=DataStreams.readInt(stream);
        unit.snapshots=new Vector();
        for (int i=0;i<snapshotCount;i++)
            unit.snapshots.addElement(GameUtils.readIntMatrix(stream));

        // finished and hungerFlag take one byte each, matching the os.write calls in save.
        unit.finished=DataStreams.readByte(stream);
        unit.hungerFlag=DataStreams.readByte(stream);

        int pendingCount=DataStreams.readInt(stream);
        unit.pendingIds=new Vector();
        for (int i=0;i<pendingCount;i++)
            unit.pendingIds.addElement(new Integer(DataStreams.readInt(stream)));

        unit.done=DataStreams.readByte(stream);
        unit.active=DataStreams.readByte(stream);
        return unit;
    }

    // queues the "page finished" action
    private void pushFinishPage()
    {
        pushAction(new int[]{6});
    }

    private void insertWait()
    {
        // Puts a 30-tick opcode 1 pause at the head, ahead of whatever is running.
        actionQueue.insertElementAt(new int[]{1,30},0);
    }

    public final Encounter getOwner()
    {
        return owner;
    }

    /**
     * Opcode 0: replaces any status icon above the walker with icon skillId.
     */
    public final void pushSelect(int skillId)
    {
        pushAction(new int[]{0,skillId});
    }

    /**
     * Opcode 1: holds the queue for skillId ticks.
     */
    public final void pushPause(int skillId)
    {
        pushAction(new int[]{1,skillId});
    }

    /**
     * Opcode 7: plays animation set param, drops three puffs, hits the first row and awards a
     * weighted drop. Slots 3..7 hold its counters and the chosen drop.
     */
    public final void pushRush(int param)
    {
        pushAction(new int[]{7,0,param,0,0,0,0,0});
    }

    /**
     * Opcode 13: shows a notice dialog built from the two values.
     */
    public final void pushTrigger(int first, int second)
    {
        pushAction(new int[]{13,first,second});
    }

    /**
     * Opcode 14: shows a labeled notice dialog built from the two values.
     */
    public final void pushAttack(int first, int second)
    {
        pushAction(new int[]{14,first,second});
    }

    /**
     * Opcode 15 for one row of the first page. The row's x and y are copied into slots 3 and 4,
     * and the case launches the row along a curve through queueHit.
     */
    public final void pushKill(int index)
    {
        int[] data=((int[][])((Object[])pages.elementAt(0))[1])[index];
        pushAction(new int[]{15,index,0,data[1],data[2]});
    }

    /**
     * Opcode 23: wears equipment first by second durability points.
     */
    public final void pushUse(int first, int second)
    {
        pushAction(new int[]{23, first, second});
    }

    /**
     * Opcode 19: starts a battle form against trigger itemId with amount -1 and waits for it to
     * finish.
     */
    public final void pushPlay(int itemId)
    {
        pushAction(new int[]{19,itemId,-1,0});
    }

    /**
     * Opcode 29: shows a notice dialog for skillId.
     */
    public final void pushAnimate(int skillId)
    {
        pushAction(new int[]{29, skillId});
    }

    /**
     * Opcode 2: plays set 33, picks a target at frame 40, then starts a battle once that target's
     * bounce reaches tick 25.
     */
    public final void pushDefend()
    {
        pushAction(new int[]{2,0,0,0,0});
    }

    /**
     * Opcode 12: fires event eventId, plus its follow-up event where one is mapped.
     */
    public final void pushStop(int eventId)
    {
        pushAction(new int[]{12,eventId});
    }

    /**
     * Opcode 5: empties the queue and ends the march this tick.
     */
    public final void pushEnd()
    {
        pushAction(new int[]{5});
    }

    /**
     * Opcode 8: plays set 33, then awards a weighted resource from owner.steps.
     */
    public final void pushHeal()
    {
        pushAction(new int[]{8,0,0,0});
    }

    /**
     * Opcode 32: shows a message dialog built from the two values.
     */
    public final void pushMark(int first, int second)
    {
        pushAction(new int[]{32, first, second});
    }

    /**
     * Records an id without queuing any action.
     */
    public final void addPending(int id)
    {
        pendingIds.addElement(new Integer(id));
    }

    /**
     * Opcode 9: plays set 41 and rolls owner.spawn; if row 0 is of kind 7 or 14, it hands over to
     * opcode 10 instead.
     */
    public final void pushRetreat()
    {
        pushAction(new int[]{9, 0, 0, -1});
    }

    /**
     * Opcode 10 with slot 6 at 0, so its reward comes from subPath.
     */
    public final void pushSlash()
    {
        pushAction(new int[]{10, 0, 0, 0, 0, 0, 0, 0});
    }

    /**
     * Opcode 18: ends the march like opcode 5, but removes only itself.
     */
    public final void pushCharge()
    {
        pushAction(new int[]{18});
    }

    /**
     * Opcode 21: flags rows of kind 5 and 12, so update animates kind-5 rows with set 37.
     */
    public final void pushSpecial()
    {
        pushAction(new int[]{21});
    }

    /**
     * Opcode 22: walks to row 0, plays set 26 twice and raises the hp and attack of open workers.
     */
    public final void pushCast()
    {
        pushAction(new int[]{22,0,0,0});
    }

    /**
     * Opcode 24: walks to 16 px before row 0, launches a target and starts a battle at tick 22.
     */
    public final void pushJump()
    {
        pushAction(new int[]{24,0,0,0,0});
    }

    /**
     * Opcode 26: walks until 16 px past row 0, then snapshots the page rows.
     */
    public final void pushBurst()
    {
       pushAction(new int[]{26,0,0,0,0,0});
    }

    /**
     * Opcode 27: hops 36 px along a curve whose speed depends on the linked city's tier, then
     * snapshots the page rows. Its case keeps the stage in slot 3, not slot 1.
     */
    public final void pushFlash()
    {
        pushAction(new int[]{27,1,0,0,0,0,0});
    }

    /**
     * Opcode 33: asks whether to spend resource 0 to level up the linked city.
     */
    public final void pushRecover()
    {
        pushAction(new int[]{33, 0});
    }

    public final void clearEffects()
    {
        // Opcodes 6, 26 and 27 call this; opcode 6 first waits for the list to empty by itself.
        if (effects!=null)
            effects.removeAllElements();
    }

    public final boolean isReady()
    {
        // True once setDone(true) has halted the march.
        return hungerFlag==0;
    }

    /**
     * Ends the wait of opcode 19 once the battle it started is over.
     */
    public final void finish()
    {
        if (actionQueue.size()>0 && ((int[])actionQueue.firstElement())[0]==19)
            actionQueue.removeElementAt(0);
    }

    /**
     * A march set done stops for good: update slides it out, and isReady then lets VillageState
     * release it and stop the hero.
     */
    public final void setDone(boolean halted)
    {
        // true writes 0 and false writes 1; update reads the flag every tick, so the change takes
        // effect on the next call.
        hungerFlag=(byte)(halted?0:1);
    }

    public final boolean isRunning()
    {
        // True from init or resetState until the next restart.
        return state==0;
    }

    /**
     * Writes the saved fields in the order load reads them. state, finished, hungerFlag, done and
     * active go out as single bytes through os.write; the rest go through DataStreams and
     * GameUtils.
     */
    public final void save(OutputStream os) throws IOException
    {
        DataStreams.writeInt(os,owner.index);
        os.write(state);

        // Each page is written as its script id followed by its row matrix, after the page count.
        DataStreams.writeInt(os,pages.size());
        for (int i=0;i<pages.size();i++)
        {
            Object[] obj=(Object[])pages.elementAt(i);
            int scriptId=((Integer)obj[0]).intValue();
            int[][] data=((int[][])((Object[])obj)[1]);

            DataStreams.writeInt(os,scriptId);
            GameUtils.writeIntMatrix(os,data);
        }

        DataStreams.writeFloat(os,posX);
        DataStreams.writeFloat(os,posY);
        DataStreams.writeInt(os,timer);
        DataStreams.writeInt(os,phase);
        DataStreams.writeInt(os,phaseTime);
        DataStreams.writeInt(os,scrollY);
        DataStreams.writeInt(os,queueMark);

        DataStreams.writeInt(os,actionQueue.size());
        for (int i=0;i<actionQueue.size();i++)
        {
            GameUtils.writeIntArray(os,(int[])actionQueue.elementAt(i));
        }

        DataStreams.writeInt(os,effects.size());
        for (int i=0;i<effects.size();i++)
        {
            GameUtils.writeIntArray(os,(int[])effects.elementAt(i));
        }

        DataStreams.writeInt(os,startFrame);
        DataStreams.writeInt(os,frameIndex);
        DataStreams.writeInt(os,targetFrame);
        GameUtils.writeIntArray(os,subPath);

        DataStreams.writeInt(os,markers.size());
        for (int i=0;i<markers.size();i++)
        {
            GameUtils.writeIntArray(os,(int[])markers.elementAt(i));
        }

        DataStreams.writeInt(os,tickCount);

        DataStreams.writeInt(os,snapshots.size());
        for (int i=0;i<snapshots.size();i++)
        {
            GameUtils.writeIntMatrix(os,(int[][])snapshots.elementAt(i));
        }

        os.write(finished);
        os.write(hungerFlag);

        DataStreams.writeInt(os,pendingIds.size());
        for (int i=0;i<pendingIds.size();i++)
            DataStreams.writeInt(os, ((Integer)pendingIds.elementAt(i)).intValue());

        os.write(done);
        os.write(active);

    }

    /**
     * Paints the strip at localY minus scrollY, in this order: background and decoration layers
     * with parallax, page rows and snapshots, the walker, markers, effects, a foreground layer,
     * then the progress gauge and the timer bar. localX and deltaX place the panel sideways, and
     * contentWidth bounds how far down it may paint.
     */
    public final void draw(RenderCanvas canvas, int localX, int localY, int deltaX, int contentWidth)
    {
        // A stopped unit is not painted, which hides the panel from restart until the next init or
        // resetState.
        if (state==1) return;

        localY-=scrollY;
        // The strip sprite is built on the first draw and kept until releaseSprite.
        if (sprite==null) sprite=owner.buildIcon();

        // A panel whose top is at or past contentWidth is off the visible area, so nothing is
        // drawn.
        if (contentWidth<=localY) {drawOffset=0; return;}

        int scrollW=GameHud.getInstance().getScaledWidth();
        // A 1 px top line and a 31 px body form the strip; the layers that follow are clipped to
        // it.
        canvas.setColor(11,200,243);
        canvas.drawLine(0,localY,scrollW,localY);
        canvas.setColor(84,108,112);
        canvas.fillRect(0,localY+1,scrollW-1,31);
        canvas.setColor(11,157,186);
        canvas.drawLine(0,localY+1,localX+scrollW,localY+1);

        canvas.clipRect(0,localY+1,scrollW,31);

        int curY=owner.height;
        // The walker's position in strip pixels, as an integer.
        int scrolledPercent=(int)posX;

        // Camera offset: 0 until posX passes 40, then -(posX-40), clamped between 0 and height-180
        // before negation. With height 500, posX 100 gives -60, and posX 400 gives -320 instead of
        // -360.
        int scrollOffset2=40<scrolledPercent?-GameState.clampInt(scrolledPercent-40,0,curY-90-40-50):0;
        // Negative positions, such as the -40 set by init, count as 0 for the bob animation.
        int animTick=scrolledPercent<0?0:scrolledPercent;

        // The background moves at two thirds of the camera: an offset of -60 scrolls it by -40.
        GameState.drawScrolling(canvas,sprite,scrollOffset2*10/15,localY+2,0,localX+scrollW);

        // Built once per trail. Each step adds 30..90, so the last entry may lie beyond
        // owner.height.
        if (trail.size()<=0)
        {
            int totalX=0;
            int totalY=owner.height;
            while (totalX<totalY)
            {
                totalX+=GameState.randomBetween(30,90);
                trail.addElement(new int[]{totalX});
            }
        }

        for (int i=0;i<trail.size();i++)
        {
            int x=((int[])trail.elementAt(i))[0];

            // Even decorations bob every 16 px of travel and odd ones every 8, so neighbours move
            // out of step.
            int animSpeed=(i%2==0?16:8);

            // Decorations scroll at 5/4 of the camera (the offset plus a quarter of it); only
            // encounters of width 0 or 1 draw them.
            if (owner.width==1)
                sprite.draw(canvas,x+localX+scrollOffset2+scrollOffset2/4+30,
                                   swayOffsets[(animTick/animSpeed)%swayOffsets.length]/2+localY+2,0,0,1);
            else if (owner.width==0)
                sprite.draw(canvas,localX+x+scrollOffset2+scrollOffset2/4+30,localY,0,0,1);
        }

        game.sceneSprite.draw(canvas, 100);
        // Page rows and snapshots may extend past the strip; this clip reaches down to
        // contentWidth-11.
        canvas.clipRect(0,0,scrollW,contentWidth-11);

        int effectOffsetX=localX+30+scrollOffset2;
        int effectOffsetY=localY+30;
        for (int ei=0;ei<pages.size();ei++)
        {
            Object[] info=(Object[])pages.elementAt(ei);
            int[][] actions=(int[][])info[1];

            for (int i=0;i<actions.length;i++)
            {
                // Column 5 at 1 hides a row. Opcodes set it when they consume the row, and
                // resetState clears it.
                if ((actions[i][5]!=1))
                {
                    SkillScript.drawEffect(canvas, actions[i], effectOffsetX, effectOffsetY, owner);
                }
            }
        }

        // Snapshot rows are drawn without the hidden check.
        for (int ei=0;ei<snapshots.size();ei++)
        {
            int[][] arr=((int[][])snapshots.elementAt(ei));
            for (int ii=0;ii<arr.length;ii++)
            {
                SkillScript.drawEffect(canvas,arr[ii],effectOffsetX,effectOffsetY,owner);
            }
        }
        canvas.clipRect(0,localY+1,scrollW,31);

        // When the house is present, animation set 33 is drawn 20 px behind the walker.
        boolean fresh=VillageState.hasHouse();

        // The walker sits 30 px in from the panel edge plus posX, shifted by the camera.
        int drawX=localX+30+scrollOffset2+scrolledPercent;
        // posY is set by init, resetState, load and opcode 27's hop.
        int drawY=(int)posY+localY+30;
        int ef_ready=game.animationBank.sets[33].frameCount();
        int j=0;
        // The overlay frame follows frameIndex only while walk set 1 or 18 is showing; otherwise
        // it stays at 0.
        if (getClipPosition()==1 || getClipPosition()==18) j=frameIndex%ef_ready;
        // Encounters of width 1 bob the walker every 4 px of travel.
        if (owner.width==1)
        {
            if (fresh) game.animationBank.draw(canvas,drawX-20,
                                             swayOffsets[(animTick/4)%swayOffsets.length]/2+drawY,33,j);
            game.unitSprites[game.village.hero.index].draw(canvas,drawX,drawY+
                        swayOffsets[(animTick/4)%swayOffsets.length]/2,getClipPosition(),frameIndex);
        }
        else
        {
            if (fresh) game.animationBank.draw(canvas,drawX-20,
                                               drawY,33,j);
            game.unitSprites[game.village.hero.index].draw(canvas,drawX,drawY,getClipPosition(),frameIndex);
        }

        canvas.resetClip();

        // Markers and effects may extend past the strip, down to contentWidth-9.
        canvas.clipRect(0,0,scrollW,contentWidth-9);
        int markerBaseX=localX+30+scrollOffset2;
        int markerBaseY=localY+30;
        // The frame count of set 5 paces the three marker sub-frames.
        int stepD=game.cellCount(5);

        // Reverse order paints newer markers underneath older ones.
        for (int i=markers.size()-1;i>=0;i--)
        {
            int[] data=(int[])markers.elementAt(i);
            // Side 0 markers travel left, so their trailing frame sits 10 px to the right; side 1
            // mirrors this and switches to drawing mode 2 around its frames.
            int j2=data[0]==0?1:-1;
            if (data[0]==1)
                canvas.setMode(2);
            game.drawFrame(canvas,data[1]+markerBaseX-j2*10,data[2]+markerBaseY-2-data[5]%stepD/2,data[0]+5,
                               (data[5]+4+stepD)%stepD);
            if (data[0]==1)
                canvas.setMode(0);
            // The marker's unit comes from its trigger's count, the same lookup the bounce effects
            // use.
            Unit markerUnit=game.units[game.triggers[data[3]].getCount()];
            int markerFrame=data[5]%game.graphicBank.sets[data[0]+18].frameCount();
            markerUnit.drawWithFrame(canvas,data[1]+markerBaseX,data[2]+markerBaseY,0,data[0]+18,markerFrame);
            if (data[0]==1)
                canvas.setMode(2);
            game.drawFrame(canvas,data[1]+markerBaseX,data[2]+markerBaseY,data[0]+5,(data[5]+stepD)%stepD);
            game.drawFrame(canvas,j2*8+(data[1]+markerBaseX),data[2]+markerBaseY+2-data[5]%stepD,
                        data[0]+5,(data[5]*2+stepD)%stepD);
            if (data[0]==1)
                canvas.setMode(0);
        }

        markerBaseX=localX+30+scrollOffset2;
        // Effects are painted newest first, so older ones end up on top. Each branch below handles
        // one kind, and every position is relative to the panel origin at 30 px in.
        for (int ei=effects.size()-1;ei>=0;ei--)
        {
            int[] data=(int[])effects.elementAt(ei);

            // Kind 0 is the status icon above the walker; it bobs 1 px every 4 ticks of its
            // counter.
            if (data[0]==0)
            {
                // -99 selects a separate icon instead of an entry in icon set 53.
                if (data[1]!=-99)
                    game.iconBank.draw(canvas,(int)posX+markerBaseX,markerBaseY-19-data[3]/4%2,
                                       53,data[1]);
                else
                    game.drawIcon(canvas,24,(int)posX+markerBaseX,markerBaseY-19-data[3]/4%2);
            }
            else if (data[0]==1)
            {
                game.drawFrame(canvas,data[1]+markerBaseX,data[2]+markerBaseY,0,data[3]);
            }
            else if (data[0]==2)
            {
                // Kind 2 frames are anchored 40 px left and 30 px up, like the other frame-set-1
                // bursts below.
                game.drawFrame(canvas,data[1]+markerBaseX-40,data[2]+markerBaseY-30,1,data[3]);
            }
            else if (data[0]==3)
            {
                int count=game.cellCount(1);
                // The bounce starts at tick 11 and runs through the table's 17 steps, while the
                // burst shows during the first cellCount(1) ticks.
                int index=data[3]-11;
                if (index>=0 && index<bounceOffsets.length)
                    game.units[data[4]].drawWithFrame(canvas,data[1]+markerBaseX,data[2]+markerBaseY,bounceOffsets[index],
                            3,0);
                if (data[3]<count)
                    game.drawFrame(canvas,data[1]+markerBaseX-40,data[2]+markerBaseY-30,1,data[3]);
            }
            else if (data[0]==4)
            {
                // Kind 4 flies a live page row along a curve from (data[4],data[5]) through points
                // offset by (+60,-160) and (+120,+120), at parameter data[1] in 0..4096. The row
                // is patched for this one draw and then restored, because the page still owns it.
                int[] action=((int[][])(((Object[])pages.elementAt(data[2]))[1]))[data[3]];
                int[] point=new int[2];
                Interpolator.bezierPoint(data[4],data[5],data[4]+60,data[5]-160,
                        data[4]+120,data[5]+120,data[1],point);
                int xTmp=action[1];
                int yTmp=action[2];
                int hiddenTmp=action[5];
                action[1]=point[0];
                action[2]=point[1];
                action[5]=0;
                SkillScript.drawEffect(canvas,action,markerBaseX,markerBaseY,owner);
                action[1]=xTmp;
                action[2]=yTmp;
                action[5]=hiddenTmp;
            }
            else if (data[0]==5)
            {
                game.drawFrame(canvas,data[2]+markerBaseX,data[3]+markerBaseY,data[1],data[4]);
            }
            else if (data[0]==6)
            {
                int count=game.cellCount(1);

                // Kind 6 shows its digits from tick 12, passing data[5]-11 as the animation tick,
                // while the burst covers the first cellCount(1) ticks.
                if (data[5]-11>0)
                    drawDigits(canvas,data[3]+markerBaseX,data[4]+markerBaseY,data[1],data[2],data[5]-11);
                if (data[5]<count)
                    game.drawFrame(canvas,data[3]+markerBaseX-40,data[4]+markerBaseY-30,1,data[5]);
            }
            else if (data[0]==7)
            {
                // Kind 7 slot 6 chooses the motion: 0 bounces like kind 3, and any other value
                // makes the item rise along a curve and then show a set-19 sparkle.
                if (data[6]==0)
                {
                    int count=game.cellCount(1);
                    int jump=data[3]-11;
                    if (jump>=0)
                    {
                        // Past the end of the table, the item holds the last bounce step.
                        jump=bounceOffsets.length-1<jump?bounceOffsets.length-1:jump;
                        game.animationBank.draw(canvas,data[1]+markerBaseX,bounceOffsets[jump]+
                                            (data[2]+markerBaseY),35,0);
                    }
                    if (data[3]<count)
                        game.drawFrame(canvas,data[1]+markerBaseX-40,data[2]+markerBaseY-30,1,data[3]);
                }
                else
                {
                    int count=game.cellCount(1);
                    int jump=data[3]-11;
                    if (jump>=0)
                    {
                        // 204 per tick spreads about 20 ticks over the 0..4096 curve parameter:
                        // jump 10 gives 2040, and jump 21 or more caps at 4096.
                        jump=jump*204;
                        if (4096<jump) jump=4096;
                        int[] point=Interpolator.bezierPoint(0,-2,0,-48,0,-17,jump,null);

                        game.animationBank.draw(canvas,data[1]+markerBaseX,point[1]+
                                            (data[2]+markerBaseY),35,0);
                    }
                    if (data[3]<count)
                        game.drawFrame(canvas,data[1]+markerBaseX-40,data[2]+markerBaseY-30,1,data[3]);
                    // update turns slot 4 on. The sparkle frame advances every two ticks of slot
                    // 5, and an extra icon appears after frame 2.
                    if (data[4]==1)
                    {
                        game.drawFrame(canvas,data[1]+markerBaseX,data[2]+markerBaseY-17-6,19,data[5]/2);
                        if (2<data[5]/2)
                            game.iconBank.draw(canvas,data[1]+markerBaseX-15,data[2]+markerBaseY-17-6-6+2,12);
                    }
                }
            }
            else if (data[0]==8)
            {
                game.animationBank.draw(canvas,data[1]+markerBaseX,data[2]+markerBaseY,35,1);

                // Slot 4 chooses the payload: 0 draws a number with icon data[5] and value
                // data[6], and 5 bounces the unit of trigger data[5].
                if (data[4]==0)
                    drawDigits(canvas, data[1]+markerBaseX,data[2]+markerBaseY-5, data[5], data[6], data[3]);
                if (data[4]==5)
                {
                    int tier=game.triggers[data[5]].getCount();
                    int dy=0;
                    if (data[3]<bounceOffsets.length)
                        dy=bounceOffsets[data[3]];
                    game.units[tier].drawWithFrame(canvas,data[1]+markerBaseX,data[2]+markerBaseY,dy,3,0);
                }
            }
            else if (data[0]==9)
            {
                game.iconBank.draw(canvas,data[2]+markerBaseX,data[3]+markerBaseY,53,data[1]);
            }
            else if (data[0]==10)
            {
                int[] point=new int[2];

                // Kind 10 lifts a unit along a curve from 0 through -90 to -30, at parameter
                // data[3].
                Interpolator.bezierPoint(0,0,0,-90,0,-30,data[3],point);

                game.units[data[4]].drawWithFrame(canvas,
                                      data[1]+markerBaseX,
                                      data[2]+markerBaseY+30,
                                      point[1],3,0);
            }
            else if (data[0]==11)
            {
                // Kind 11 uses the draw overload that takes no frame.
                game.animationBank.draw(canvas,data[1]+markerBaseX,data[2]+markerBaseY+4,31);
            }
            else if (data[0]==12)
            {
                // Item 14 uses set 35; any other item uses set 26.
                game.animationBank.draw(canvas,data[1]+markerBaseX,data[2]+markerBaseY,data[6]==14?
                                    35:26,0);
                if (data[3]==1)
                {
                    if (data[4]<game.cellCount(19)*2)
                        game.drawFrame(canvas,data[1]+markerBaseX,data[2]+markerBaseY-17,19,data[4]/2);
                    if (2<data[4]/2)
                        game.iconBank.draw(canvas,data[1]+markerBaseX-15,data[2]+markerBaseY-17-6+2,12);
                }
            }
            else if (data[0]==13)
            {
                // Kind 13 plays set 19 at half speed for 2*cellCount(19) ticks.
                if (data[3]<game.cellCount(19)*2)
                {
                    game.drawFrame(canvas,data[1]+markerBaseX,data[2]+markerBaseY,19,data[3]/2);
                    if (2<data[3]/2)
                        game.iconBank.draw(canvas,data[1]-24+markerBaseX,data[2]-6+markerBaseY,16);
                }
            }
        }

        canvas.clipRect(0,localY+1,scrollW,31);
        // The foreground layer scrolls at twice the camera speed; width 1 adds a bob every 8
        // ticks.
        if (owner.width==1)
            GameState.drawScrolling(canvas, sprite,scrollOffset2*20/10-(int)(drawOffset/10),
                        swayOffsets[(animTick/8)%swayOffsets.length]+(localY+2),2,scrollW);
        else if (owner.width==0)
            GameState.drawScrolling(canvas, sprite, scrollOffset2*20/10,localY+2+1,2,scrollW);
        canvas.resetClip();

        int gravity;
        // Gauge percent is posX*100/height, so posX 250 on a 500 strip shows 50.
        if (scrolledPercent>0 && curY>0)
            gravity=scrolledPercent*100/curY;
        else gravity=0;

        // A finished march, or one with no pages left, shows a full gauge.
        if (finished==0 || pages.size()==0) gravity=100;
        if (100<gravity) gravity=100;
        GameState.drawGauge(canvas,game.animationBank,localY+33,gravity,scrollW);

        game.iconBank.draw(canvas,localX+deltaX-12,localY+33-1,52,10);

        game.drawNumber(canvas, 52, gravity, localX+deltaX-14, localY+33-1, 0, 4);

        // Timer bar: a timer of 150 against a base of 300 fills 50 percent.
        int percent=timer*100/getBaseHp();
        // Part 0 of set 42 is the frame; each later part is a fill that rises from its bottom
        // edge.
        int[][] parts=game.animationBank.sets[42].getParts(0);
        for (int i=0;i<parts.length;i++)
        {
            int[] part=parts[i];
            if (i==0)
            {
                game.animationBank.draw(canvas,localX,localY,42,0,0);
            }
            else
            {
                // A part 40 px high at 50 percent fills 20 px. Both the source y and the
                // destination y move down by the 20 unfilled pixels.
                int fillHeight=part[5]*percent/100;
                // A nonzero timer always shows at least 1 px.
                if (fillHeight<=0 && timer>0) fillHeight=1;

                canvas.drawRegion(
                game.animationBank.images[part[1]],
                part[6]+localX,part[7]+localY+(part[5]-fillHeight),
                part[2],part[3]+(part[5]-fillHeight),part[4],fillHeight);
            }
        }

    }

    /**
     * Draws an icon, a separator glyph and the decimal digits of number in one row. Each slot is
     * lifted by shakeOffsets, two ticks behind the slot before it.
     */
    public static void drawDigits(RenderCanvas canvas, int localX, int localY, int icon, int number, int animTick)
    {
        // Two extra slots hold the icon and the separator.
        int digitMax=GameState.countDigits(number)+2;

        int ww=0;
        String strVal=""+number;

        for (int i=0;i<digitMax;i++)
        {
            // With animTick 4, slot 0 reads step 4 (lift 10), slot 1 step 2 (lift 6), slot 2 step
            // 0 (lift 2), and later slots are not lifted yet.
            int index=animTick-i*2;
            int x=localX+ww-8;
            int y=localY-16;
            if (index>=0 && index<shakeOffsets.length)
                y-=shakeOffsets[index];

            // Slot widths are 16 for the icon, 9 for the separator and 8 for each digit.
            if (i==0)
            {
                game.iconBank.draw(canvas,x,y-4,44,icon);
                ww+=16;
            }
            else if (i==1)
            {
                game.iconBank.draw(canvas,x,y,24,10);
                ww+=9;
            }
            else
            {
                // Each digit character becomes frame 0..9 of icon set 24.
                game.iconBank.draw(canvas,x,y,24,strVal.charAt(i-2)-'0');
                ww+=8;
            }
        }
    }

    // consumes one tick of the timer; returns true when it ran out
    private boolean tickTimer()
    {
        boolean expired=true;
        timer--;
        if (timer<0)
        {
            game.scripts[0].play();
            // A refill is possible only when resource 0 covers calcStep(); opcode 17 then pays
            // that amount.
            if (calcStep()<=game.village.getResourceCount(0))
            {
                timer=0;
                // Both recovery opcodes go to the head, so they run before anything already
                // queued.
                actionQueue.insertElementAt(new int[]{17,0},0);
            }
            else
            {
                game.scripts[1].play();
                // Opcode 18 makes runActions return false, which sends update to phase 2.
                actionQueue.insertElementAt(new int[]{18},0);
            }
        }
        else expired=false;
        return expired;
    }

    /**
     * Works the queue head repeatedly within one tick. A case that finishes removes its action and
     * the loop goes on to the next head; a case that must wait returns true; returning false ends
     * the march. With no pages it returns false, and with an empty queue it returns true.
     */
    private boolean runActions()
    {
        if (pages.size()<=0) return false;
        while (actionQueue.size()>0 && pages.size()>0)
        {
            try
            {
                // While a case runs, pushAction inserts from slot 1 onward, so actions it queues
                // run right after it, in push order.
                queueMark=1;
                int[] action=(int[])actionQueue.firstElement();
                Object[] obj=(Object[])pages.firstElement();

                // Every case acts on the first page: ppp is its row matrix and emiter is its
                // script.
                int scriptId=(Integer)obj[0];

                int[][] ppp=(int[][])obj[1];
                SkillScript emiter=game.skillScripts[scriptId];
                switch (action[0])
                {
                    // Opcode 0 swaps the status icon and finishes at once.
                    case 0:
                    {
                        removeIconEffects();
                        addEffect0(action[1]);
                        actionQueue.removeElementAt(0);
                    }break;

                    case 1:
                    {
                        // A count of 30 holds the queue for 29 calls; the 30th call removes the
                        // action and goes on to the next one.
                        action[1]--;
                        if (action[1]<=0)
                            actionQueue.removeElementAt(0);
                        else return true;
                    }break;

                    // Opcode 2 keeps its stage in slot 1: 0 starts set 33, 1 plays it, 2 waits on
                    // the bounce, 3 cleans up. Slots 2 and 3 hold the picked trigger and amount.
                    case 2:
                    {
                        if (action[1]==0)
                        {
                            targetFrame=33;
                            action[4]=0;
                            frameIndex=0;
                            action[1]++;
                            return true;
                        }
                        else if (action[1]==1)
                        {
                            frameIndex=(frameIndex +1)%game.animationBank.sets[targetFrame].frameCount();
                            // Frame 40 reveals the target: the first row is hidden, and its unit's
                            // bounce is added at that row's x.
                            if (frameIndex==40)
                            {
                                action[4]=0;
                                int[] target=owner.pickTarget();
                                action[2]=target[0];
                                action[3]=target[1];
                                ppp[0][5]=1;
                                addEffect3(game.triggers[action[2]].getCount(),ppp[0][1]);
                            }
                            // A wrap to frame 0 ends the animation; the last frame is held while
                            // stage 2 waits.
                            if (frameIndex==0)
                            {
                                frameIndex=game.animationBank.sets[targetFrame].frameCount()-1;
                                action[1]++;
                            }
                            return true;
                        }
                        else if (action[1]==2)
                        {
                            // Finds the first kind-3 effect, whose slot 3 update advances by one
                            // per tick.
                            int i=0;
                            int[] found=null;

                            while (i<effects.size())
                            {
                                found=(int[])effects.elementAt(i);
                                if (found[0]==3) break;
                                found=null;
                                i++;
                            }
                            if (found==null)
                            {
                                // insertEffect19 puts the battle ahead of this action, so continue
                                // runs the battle first, and stage 3 cleans up after the battle
                                // leaves the queue.
                                insertEffect19(action[2],action[3]);
                                action[1]=3;
                                continue;
                            }
                            // Tick 22 of the bounce shows icon 3, and tick 25 starts the battle.
                            if (22==found[3])
                                addEffect0(3);
                            if (25==found[3])
                            {
                                insertEffect19(action[2],action[3]);
                                action[1]=3;
                                continue;
                            }
                            return true;
                        }
                        else if (action[1]==3)
                        {
                            frameIndex=0;
                            targetFrame=-1;
                            actionQueue.removeElementAt(0);
                        }
                        else return true;
                    }break;

                    // Opcode 3 plays set action[1] once, keeps its frame in slot 2, and finishes
                    // when the frame wraps to 0.
                    case 3:
                    {
                        targetFrame=action[1];
                        frameIndex=action[2]=(action[2]+1)%game.animationBank.sets[action[1]].frameCount();
                        if (action[2]==0)
                        {
                            targetFrame=-1;
                            actionQueue.removeElementAt(0);
                        }
                        else return true;
                    }break;

                    case 4:
                    {
                        // A script that cannot apply is cancelled. One that completes also gets
                        // opcode 31, which queueMark places before the opcode 6 queued along with
                        // this action.
                        if (emiter.canApply(this))
                        {
                            emiter.complete(this);
                            pushAction(new int[]{31});
                        }
                        else emiter.cancel(this);
                        actionQueue.removeElementAt(0);
                    }break;

                    case 5:
                    {
                        // Opcodes 5 and 18 both end the march; this one also drops every queued
                        // action.
                        actionQueue.removeAllElements();
                        return false;
                    }

                    case 6:
                    {
                        // Waits until every effect has expired.
                        if (effects.size()>0) return true;

                        targetFrame=-1;
                        frameIndex=0;
                        clearEffects();

                        // The next page becomes live. On the last page, opcode 25 runs the
                        // completion sequence instead.
                        if (1<pages.size())
                            pages.removeElementAt(0);
                        else
                            pushAction(new int[]{25,0,0,0});
                        actionQueue.removeElementAt(0);
                    }break;

                    // Opcode 7 keeps its stage in slot 1: 0 starts set action[2], 1 steps through
                    // tiles dropping puffs, 2 plays the strike, 3 waits on the reward, 4 cleans
                    // up.
                    case 7:
                    {
                        if (action[1]==0)
                        {
                            removeIconEffects();
                            targetFrame=action[2];
                            frameIndex=0;
                            action[1]=1;
                            return true;
                        }
                        else if (action[1]==1)
                        {

                            // getNextTile returns the next frame and a flag. Each 0 flag drops a
                            // frame-set-2 puff within 8 px of row 0, and the third puff ends the
                            // stage.
                            int[] step=game.village.getNextTile(targetFrame,frameIndex);
                            frameIndex=step[0];

                            if (step[1]==0)
                            {
                                addEffect5(2,ppp[0][1]+GameState.randomBetween(-8,8),
                                           GameState.randomBetween(-8,8)-8);
                                action[4]++;

                                if (3<=action[4])
                                    action[1]=2;
                            }

                            return true;
                        }
                        else if (action[1]==2)
                        {
                            int max=game.animationBank.sets[targetFrame].frameCount();
                            frameIndex=(frameIndex+1)%max;

                            // Two frames before the end, the hit lands on the first row of kind 2,
                            // 3 or 10, or on row 0 if no row matches.
                            if (max-2==frameIndex)
                            {
                                int index=0;
                                for (int i=0;i<ppp.length;i++)
                                {
                                    int kind=ppp[i][0];
                                    if ((kind==2 ||
                                         kind==3 ||
                                         kind==10))
                                    {
                                        index=i;
                                        break;
                                    }
                                }

                                queueHit(index);
                                addEffect5(4,ppp[0][1],-8);
                            }

                            if (frameIndex==0)
                            {
                                frameIndex=game.animationBank.sets[targetFrame].frameCount()-1;
                                action[3]=0;
                                action[1]++;

                                int[] bitems=null;
                                // The first row's kind picks the weighted table and the pending
                                // id: kind 2 uses hits and 3, kind 3 uses guards and 4, kind 10
                                // uses rewards and 5.
                                if (ppp[0][0]==2)
                                {
                                    bitems=Encounter.pickWeighted(owner.hits);
                                    addPending(3);
                                }
                                if (ppp[0][0]==3)
                                {
                                    bitems=Encounter.pickWeighted(owner.guards);
                                    addPending(4);
                                }
                                if (ppp[0][0]==10)
                                {
                                    bitems=Encounter.pickWeighted(owner.rewards);
                                    addPending(5);
                                }

                                if (bitems!=null)
                                {
                                    action[5]=bitems[0];

                                    // Drop type 0 is a resource shown as a number, type 5 is a
                                    // trigger shown as a bounce, and any other type goes to the
                                    // village queue with a kind-12 effect.
                                    if (action[5]==0)
                                    {
                                        action[6]=bitems[1];
                                        action[7]=bitems[2];

                                        addEffect6(action[6],action[7],ppp[0][1]);
                                    }
                                    else if (action[5]==5)
                                    {
                                        action[6]=bitems[1];
                                        addEffect3(game.triggers[action[6]].getCount(),ppp[0][1]);

                                    }
                                    else
                                    {
                                        game.village.queueEvent(1,bitems);
                                        addEffect12(ppp[0][1],7);
                                    }
                                    return true;
                                }
                                else
                                {
                                    // With no drop, the action ends here.
                                    actionQueue.removeElementAt(0);
                                    break;
                                }
                            }
                            return true;
                        }
                        else if (action[1]==3)
                        {
                            // Slot 3 counts the ticks of the reward wait.
                            action[3]++;

                            if (action[5]==0)
                            {
                                // The resource is credited only after its number effect has
                                // finished.
                                if (countEffects(6)==0)
                                {
                                    game.village.addResource(1,action[6],action[7]);
                                    action[1]++;

                                }
                                return true;
                            }
                            else if (action[5]==5)
                            {
                                // Same 22/25 tick timing as opcode 2. The battle is inserted after
                                // this action has left the queue, so no cleanup stage follows.
                                if (action[3]==22) addEffect0(3);
                                if (action[3]==25)
                                {
                                    frameIndex=0;
                                    targetFrame=-1;
                                    int itemId=action[6];
                                    actionQueue.removeElementAt(0);

                                    insertEffect19(itemId,-1);
                                    break;
                                }
                                return true;
                            }

                            // Village drops wait for the kind-12 effect to finish.
                            if (countEffects(12)==0)
                                action[1]++;

                            return true;
                        }
                        else if (action[1]==4)
                        {
                            frameIndex=0;
                            targetFrame=-1;
                            actionQueue.removeElementAt(0);
                        }
                        else return true;
                    }break;

                    // Opcode 8 stages: 0 picks a reward, 1 plays set 33 and reveals the reward at
                    // frame 40, 2 credits it once the number is gone.
                    case 8:
                    {
                        if (action[1]==0)
                        {
                            int index=-1;
                            int[][] steps=owner.steps;

                            // Rejection sampling: take a random row, and drop it again when a
                            // randomOrZero(101) roll exceeds its column 0, so rows with higher
                            // weights survive more often.
                            while (index==-1)
                            {
                                index=GameState.randomOrZero(steps.length);
                                int i2=steps[index][0];
                                if (GameState.randomOrZero(101)>i2) index=-1;
                            }

                            // Column 1 is the resource id, and columns 2 and 3 bound the amount.
                            action[2]=steps[index][1];
                            action[3]=GameState.randomBetween(steps[index][2],steps[index][3]);
                            targetFrame=33;
                            frameIndex=0;
                            action[1]=1;
                            return true;
                        }
                        else if (action[1]==1)
                        {
                            frameIndex=(frameIndex +1)%game.animationBank.sets[targetFrame].frameCount();
                            if (frameIndex==40)
                            {
                                ppp[0][5]=1;
                                addEffect6(action[2],action[3],ppp[0][1]);
                            }
                            if (frameIndex==0)
                            {
                                frameIndex=game.animationBank.sets[targetFrame].frameCount()-1;
                                action[1]++;
                            }
                            return true;
                        }
                        else if (action[1]==2 && countEffects(6)==0)
                        {
                            // Stage 2 credits only after no number effect remains; until then the
                            // final else keeps waiting.
                            game.village.addResource(1,action[2],action[3]);
                            frameIndex=0;
                            targetFrame=-1;
                            actionQueue.removeElementAt(0);
                        }
                        else return true;
                    }break;

                    // Opcode 9 stages: 0 starts, 1 rolls 3 frames before the end, 2 pauses
                    // briefly, 3 waits for the item, 4 counts up to the battle.
                    case 9:
                    {
                        if (action[1]==0)
                        {
                            // Rows of kind 7 or 14 are handled by opcode 10 instead.
                            if (ppp[0][0]!=7 && ppp[0][0]!=14)
                            {
                                targetFrame=41;
                                frameIndex=0;
                                action[1]=1;
                                return true;
                            }
                            else
                            {
                                removeIconEffects();
                                // queueMark puts this after the current action, which is then
                                // removed, so opcode 10 becomes the head. Slot 6 at 1 makes it
                                // take the reward from owner.getSpawnEffect.
                                pushAction(new int[]{10,0,0,0,0,0,1,0});
                                actionQueue.removeElementAt(0);
                            }
                        }
                        else if (action[1]==1)
                        {
                            frameIndex=(frameIndex +1)%game.animationBank.sets[targetFrame].frameCount();

                            if (frameIndex==game.animationBank.sets[targetFrame].frameCount()-3)
                            {
                                action[2]=10;
                                ppp[0][5]=1;
                                int[] bbb=Encounter.pickWeighted(owner.spawn);

                                if (bbb!=null)
                                {
                                    action[3]=-1;
                                    // A trigger drop keeps its id in slot 3 for the battle; any
                                    // other drop goes to the village, and slot 3 stays -1.
                                    if (bbb[0]!=5)
                                    {
                                        game.village.queueEvent(1,bbb);
                                        action[3]=-1;
                                    }
                                    else
                                    {
                                        action[3]=bbb[1];
                                    }
                                    // Kind-7 effect: slot 6 at 0 bounces a trigger item, and 1
                                    // makes a village item rise.
                                    effects.addElement(new int[]
                                            {7,ppp[0][1],0,0,0,0,
                                    bbb[0]==5 ? 0 : 1});
                                    frameIndex=game.animationBank.sets[targetFrame].frameCount()-1;
                                    action[1]++;
                                }
                                else
                                {
                                    actionQueue.removeElementAt(0);
                                    break;
                                }
                            }
                            return true;
                        }
                        else if (action[1]==2)
                        {
                            // Slot 2 was set to 10 at the roll, so it already exceeds 5 on the
                            // first tick and stage 3 follows at once.
                            action[2]++;

                            if (5<action[2])
                            {
                                action[2]=0;
                                action[1]++;
                            }
                            return true;
                        }
                        else if (action[1]==3)
                        {
                            // Waits for the item effect to finish; -1 means no battle follows.
                            if (countEffects(7)==0)
                            {
                                if (action[3]==-1)
                                {
                                    frameIndex=0;
                                    targetFrame=-1;
                                    actionQueue.removeElementAt(0);
                                    break;
                                }
                                else
                                {
                                    ppp[0][5]=1;

                                    int x=ppp[0][1];
                                    int[] tail=new int[]{5,action[3]};

                                    // Builds {8, x, 0, 0, 5, trigger}. Slot 4 at 5 tells draw to
                                    // bounce the trigger's unit, and update never expires such an
                                    // entry by its counter.
                                    Vector vector=new Vector();
                                    vector.addElement(new Integer(8));
                                    vector.addElement(new Integer(x));
                                    vector.addElement(new Integer(0));
                                    vector.addElement(new Integer(0));
                                    for (int i=0;i<tail.length;i++)
                                        vector.addElement(new Integer(tail[i]));

                                    int[] dat=new int[vector.size()];
                                    for (int i=0;i<dat.length;i++)
                                        dat[i]=((Integer)vector.elementAt(i)).intValue();

                                    effects.addElement(dat);

                                    action[1]=4;
                                }
                            }
                            return true;

                        }
                        else if (action[1]==4)
                        {
                            // Slot 2 restarts at 0 here; tick 14 shows icon 3 and tick 15 starts
                            // the battle.
                            action[2]++;
                            if (action[2]==14)
                                addEffect0(3);

                            if (action[2]==15)
                            {
                                frameIndex=0;
                                targetFrame=-1;
                                actionQueue.removeElementAt(0);

                                insertEffect19(action[3],-1);
                                break;
                            }
                            else return true;
                        }
                        else return true;
                    }break;

                    // Opcode 10 stages: 0 walks to the first row of kind 7 or 14 and opens it, 1
                    // waits for the reward, 2 cleans up.
                    case 10:
                    {
                        if (action[1]==0)
                        {
                            int index=-1;
                            for (int i=0;i<ppp.length;i++)
                            {
                                int v=ppp[i][0];
                                if (v==7 || v==14)
                                {
                                    index=i;
                                    break;
                                }
                            }

                            if (index==-1)
                            {
                                actionQueue.removeElementAt(0);
                                continue;
                            }

                            // Within 16 px the walker stops, and slot 7 makes it wait 10 ticks
                            // before opening.
                            if (Math.abs(posX-ppp[index][1])<=16)
                            {
                                action[7]++;

                                if (action[7]<10) return true;

                                targetFrame=36;
                                frameIndex=0;

                                int[] bbb;
                                // Slot 6 at 1 takes the reward from the owner; any other value
                                // takes subPath.
                                if (action[6]==1)
                                    bbb=owner.getSpawnEffect();
                                else
                                    bbb=subPath;

                                if (bbb!=null)
                                {
                                    action[3]=bbb[0];

                                    // Type 5 is a trigger shown as a bounce. Anything else goes to
                                    // the village, on channel 1 when the first row is of kind 14
                                    // and channel 0 otherwise.
                                    if (action[3]==5)
                                    {
                                        action[5]=bbb[1];
                                        addEffect3(game.triggers[action[5]].getCount(),ppp[0][1]);
                                    }
                                    else
                                    {
                                        int ccc=ppp[0][0]==14 ? 1 : 0;
                                        game.village.queueEvent(ccc,bbb);
                                        // Passing the row kind as the item makes draw use set 35
                                        // for kind 14 and set 26 otherwise.
                                        addEffect12(ppp[0][1],ppp[0][0]);
                                    }
                                    action[2]=0;
                                    action[1]=1;
                                    ppp[0][5]=1;
                                    return true;
                                }
                                else
                                {
                                    actionQueue.removeElementAt(0);
                                    continue;
                                }

                            }
                            else
                            {
                                // One walk step of 1.625 px per tick, so 16 px take about 10
                                // ticks, with the walk set advancing one frame each tick.
                                posX+=1.625F;
                                targetFrame=startFrame;
                                int count=game.animationBank.sets[startFrame].frameCount();
                                frameIndex=(frameIndex +1+count)%count;
                                return true;
                            }
                        }
                        else if (action[1]==1)
                        {
                            action[2]++;

                            // Trigger rewards use the 14/15 tick timing. The battle is inserted at
                            // the head, and stage 2 runs after it has gone.
                            if (action[3]==5)
                            {
                                if (action[2]==14)
                                    addEffect0(3);

                                if (action[2]==15)
                                {
                                    insertEffect19(action[5],-1);
                                    action[1]++;
                                    break;
                                }
                                else return true;
                            }
                            // Other rewards wait for the kind-12 effect.
                            if (countEffects(12)==0)
                                action[1]++;

                            return true;
                        }
                        else if (action[1]==2)
                        {
                            frameIndex=0;
                            targetFrame=-1;
                            actionQueue.removeElementAt(0);
                        }
                        else return true;

                    }break;

                    // Opcode 12 fires an event. When that reports true and village flag 0 is
                    // unlocked, ids 163..168 also fire id+6; for example, 165 is followed by 171.
                    case 12:
                    {
                        boolean unlocked=game.triggerEvent(action[1],"");
                        int next=-1;
                        if (unlocked && game.village.isUnlocked(0))
                        {
                            if (action[1]==163) next=169;
                            if (action[1]==164) next=170;
                            if (action[1]==165) next=171;
                            if (action[1]==166) next=172;
                            if (action[1]==167) next=173;
                            if (action[1]==168) next=174;
                            if (next!=-1) game.triggerEvent(next,"");
                        }
                        actionQueue.removeElementAt(0);
                    }break;

                    // Dialog opcodes remove themselves and return true, so nothing else runs this
                    // tick.
                    case 13:
                    {
                        GameState.showDialog(Dialog.createNotice(action[1],4,action[2]));
                        actionQueue.removeElementAt(0);
                        return true;
                    }

                    case 14:
                    {
                        GameState.showDialog(Dialog.createLabeledNotice(action[1],5,action[2],""));
                        actionQueue.removeElementAt(0);
                        return true;
                    }

                    case 15:
                    {
                        // Adds a kind-4 effect that flies this row of the first page.
                        queueHit(action[1]);
                        actionQueue.removeElementAt(0);
                    }break;

                    // Opcode 16 handles a marker that reached the walker: slot 1 is its index, 2
                    // and 3 are the trigger and amount, and 4 is the stage.
                    case 16:
                    {
                        int[] mItem=(int[])markers.elementAt(action[1]);
                        if (action[4]==0)
                        {
                            // Frame-set-4 burst 8 px toward the side the marker came from.
                            addEffect5(4,mItem[0]==0 ? mItem[1]-8 : mItem[1]+8,-8);
                            action[4]=1;
                            return true;
                        }
                        else if (action[4]==1)
                        {
                            if (countEffects(5)==0)
                            {
                                int dx=mItem[0]==0 ? mItem[1]-8 : mItem[1]+8;
                                // Kind-9 icon 7, shown for 5 ticks.
                                effects.addElement(new int[]{9,7,dx,-8,5});
                                action[4]=2;
                            }
                            return true;
                        }
                        else if (action[4]==2)
                        {
                            // The marker is removed by the index captured when this action was
                            // queued.
                            markers.removeElementAt(action[1]);
                            actionQueue.removeElementAt(0);

                            insertEffect19(action[2],action[3]);
                            break;

                        }
                        else return true;
                    }

                    // Opcode 17 pays for a refilled timer.
                    case 17:
                    {
                        if (action[1]==0)
                        {
                            // Each insert goes to the head, so these run in reverse: icon -99, a
                            // 30-tick wait, animation 39 or 47, icon 1, another 30-tick wait, and
                            // then this action's second stage.
                            insertWait();
                            insertAnimate(1);
                            Facility ppppp=VillageState.findBuildingByType(6);

                            // 39 when a facility of type 6 exists and is active, 47 otherwise.
                            int reg_fail = ppppp != null && ppppp.active == 1 ? 39 : 47;
                            actionQueue.insertElementAt(new int[]{3,reg_fail,0},
                                                        0);

                            insertWait();
                            insertAnimate(-99);
                            action[1]=1;
                            return true;
                        }
                        else
                        {
                            // Spends calcStep() of resource 0, the same amount tickTimer checked.
                            game.village.addResource(1,0,-calcStep());

                            Facility oo=VillageState.findBuildingByType(6);
                            if (oo!=null && oo.active==1)
                            {
                                // With the facility, the refill is its power as a percent of the
                                // base (power 60 on base 300 gives 180). Opcode 23 then wears
                                // game.equipment at the facility's index by 1.
                                timer=getBaseHp()*oo.getPower()/100;
                                pushUse(oo.index,1);
                            }
                            else
                            {
                                // Without the facility the refill is 30 percent of the base, so 90
                                // on base 300.
                                timer=getBaseHp()*30/100;
                            }
                            actionQueue.removeElementAt(0);
                            break;
                        }
                    }

                    // Opcode 18 ends the march.
                    case 18:
                    {
                        actionQueue.removeElementAt(0);
                        return false;
                    }

                    // Opcode 19 runs a battle form against trigger action[1] with amount
                    // action[2]; slot 3 is its stage.
                    case 19:
                    {
                        if (action[3]==0)
                        {
                            // Category 0 items, or mode 1, queue the form through FrameTimer.
                            // Others start it at once in pendingTrade, and stage 1 waits until
                            // that is cleared.
                            if ((game.triggers[action[1]].kind==0 || game.village.mode==1))
                            {
                                // The local named timer hides the field of the same name; the
                                // walker's timer is not touched here.
                                FrameTimer timer= FrameTimer.acquireLock();
                                game.battleForm=new BattleForm();
                                game.battleForm.setEncounter(owner,game.triggers[action[1]],action[2]);
                                timer.addTask(game.battleForm);

                            }
                            else
                            {
                                game.village.pendingTrade=new BattleForm();
                                game.village.pendingTrade.setEncounter(owner,game.triggers[action[1]],action[2]);
                                game.village.pendingTrade.canExecute();
                            }

                            action[3]++;
                            return true;
                        }

                        // update skips runActions while pendingTrade is set, so this check passes
                        // on the first tick after it is cleared; mode 1 ends the wait at once.
                        // finish() can also remove this action.
                        if (action[3]==1)
                        {
                            if ((game.village.mode==1 || game.village.pendingTrade==null))
                                actionQueue.removeElementAt(0);
                            else return true;
                        }
                        else return true;
                    }break;

                    // Opcode 21 sets column 9 on rows of kind 5 and 12.
                    case 21:
                    {
                        for (int i=0;i<ppp.length;i++)
                        {
                            if (ppp[i][0]==5 || ppp[i][0]==12)
                                ppp[i][9]=1;
                        }
                        actionQueue.removeElementAt(0);
                    }break;

                    // Opcode 22 stages: 0 checks the workers and walks, 1 plays set 26 twice, 2
                    // applies the boost.
                    case 22:
                    {
                        if (action[1]==0)
                        {
                            Vector ppLists=game.village.getOpenWorkers();

                            boolean f=true;
                            for (int j=0;j<ppLists.size();j++)
                            {
                                Unit aaa=(Unit)ppLists.elementAt(j);

                                // f stays true only if every open worker is dead or meets its
                                // requirements; in that case the action does nothing.
                                f=(aaa.isDead() || aaa.meetsRequirements()) ? f : false;
                            }

                            if (f)
                            {
                                actionQueue.removeElementAt(0);
                            }
                            else
                            {
                                action[3]=0;

                                // Stops when within 1 px of the first row.
                                if (Math.abs(posX-ppp[0][1])<=1)
                                {
                                    targetFrame=26;
                                    frameIndex=0;
                                    action[1]++;
                                    return true;
                                }
                                else
                                {
                                    posX+=1.625F;
                                    targetFrame=startFrame;
                                    int count=game.animationBank.sets[startFrame].frameCount();
                                    frameIndex=(frameIndex +1+count)%count;
                                    return true;
                                }
                            }
                        }
                        else if (action[1]==1)
                        {
                            int count=game.animationBank.sets[targetFrame].frameCount();
                            frameIndex=(frameIndex +1)%count;

                            if (frameIndex==0)
                            {
                                action[3]++;

                                // Slot 3 counts completed loops; the second loop ends the stage.
                                if (2<=action[3])
                                    action[1]=2;
                            }
                            return true;
                        }
                        else if (action[1]==2)
                        {
                            Vector pvect=game.village.getOpenWorkers();

                            Facility promote=VillageState.findBuildingByType(4);

                            int amount=0;

                            // The boost is the power of facility type 4, or 5 without that
                            // facility. Attack gains a quarter of it, so 5 gives +5 hp and +1
                            // attack.
                            if (promote==null)
                                amount=5;
                            else
                                amount=promote.getPower();

                            for (int i=0;i<pvect.size();i++)
                            {
                                Unit onePlayer=(Unit)pvect.elementAt(i);

                                if (!onePlayer.isDead())
                                {
                                    onePlayer.hp+=amount;
                                    onePlayer.attack+=amount/4;

                                    // Both stats are capped at the unit's totals.
                                    if (onePlayer.totalStat(0)<onePlayer.hp)
                                        onePlayer.hp=onePlayer.totalStat(0);

                                    if (onePlayer.totalStat(2)<onePlayer.attack)
                                        onePlayer.attack=onePlayer.totalStat(2);
                                }
                            }

                            actionQueue.removeElementAt(0);

                        }
                        else return true;

                    }break;

                    // Opcode 23 wears game.equipment[action[1]] by action[2] while it is active.
                    case 23:
                    {
                        if (game.equipment[action[1]].active==1)
                        {
                            Facility w_b=game.equipment[action[1]];
                            int dura=action[2];

                            boolean t=false;

                            if (w_b.active==0)
                                t=true;
                            else
                            {
                                w_b.durability=w_b.durability-dura;

                                // At 0 durability the item is deactivated, a sound plays and a
                                // message naming the equipment is posted.
                                if (w_b.durability<=0)
                                {
                                    w_b.durability=0;
                                    w_b.active=0;

                                    t=true;
                                }
                            }

                            if (t)
                            {
                                game.scripts[135].play();
                                game.addMessage(game.equipment[action[1]].name+"が壊れました",game.village.hero.index);
                            }
                        }
                        actionQueue.removeElementAt(0);
                    }break;

                    // Opcode 24 walks every tick and snaps to 16 px before row 0 once within 16
                    // px; slot 1 is its stage.
                    case 24:
                    {
                        posX+=1.625F;
                        targetFrame=startFrame;
                        int count=game.animationBank.sets[startFrame].frameCount();
                        frameIndex=(frameIndex +1+count)%count;
                        if (Math.abs(ppp[0][1]-posX)<=16)
                        {
                            posX=ppp[0][1]-16;
                            frameIndex=0;
                        }

                        if (action[1]==0)
                        {
                            int[] b5=owner.pickTarget();
                            action[3]=b5[0];
                            action[4]=b5[1];

                            int pt=game.triggers[action[3]].getCount();

                            int x=ppp[0][1];
                            int y=ppp[0][2];
                            // Kind-10 effect that lifts the target's unit at row 0.
                            effects.addElement(new int[]{10,x,y,0,pt});
                            action[1]=1;
                            return true;
                        }
                        else if (action[1]==1)
                        {
                            action[2]++;

                            // Slot 2 counts ticks: the icon shows at 20 and the battle for the
                            // picked target and amount starts at 22.
                            if (20==action[2])
                                addEffect0(3);

                            if (22==action[2])
                            {
                                insertEffect19(action[3],action[4]);

                                action[1]=2;
                            }
                            else return true;
                        }
                        else if (action[1]==2)
                        {
                            frameIndex=0;
                            targetFrame=-1;
                            actionQueue.removeElementAt(0);
                        }
                        else return true;

                    }break;

                    // Opcode 25 completes the encounter: 0 hides every row, 1 waits 21 ticks and
                    // shows the result, 2 waits 11 ticks, 3 plays set 42 three times.
                    case 25:
                    {
                        if (action[1]==0)
                        {
                            // The linked city's ready flag is set as soon as completion starts.
                            owner.getLinkedAction().ready=1;
                            for (int j=0;j<ppp.length;j++)
                                ppp[j][5]=1;

                            frameIndex=0;
                            action[1]=1;
                            action[2]=0;
                            return true;
                        }
                        else if (action[1]==1)
                        {
                            action[2]++;
                            // After more than 20 ticks, finished becomes 0 and a kind-11 effect is
                            // added. update does not age kind 11, so it stays until the effects
                            // list is cleared.
                            if (20<action[2])
                            {
                                finished=0;
                                int dx=(int)posX+16;
                                effects.addElement(new int[]{11,dx,0});
                                action[2]=0;
                                action[1]=2;
                                GameState.showDialog(Dialog.createResult(this));
                            }
                            return true;
                        }
                        else if (action[1]==2)
                        {
                            action[2]++;
                            if (10<action[2])
                            {
                                targetFrame=42;
                                frameIndex=0;

                                action[1]=3;
                                action[2]=0;
                            }
                            return true;
                        }
                        else if (action[1]==3)
                        {
                            frameIndex=(frameIndex +1)%game.animationBank.sets[targetFrame].frameCount();
                            if (frameIndex==0)
                            {
                                action[2]++;
                                // Slot 2 counts loops of set 42; the third wrap ends the sequence.
                                if (2<action[2])
                                {
                                    // done at 0 makes phase 3 show the city notice. Clearing the
                                    // pages and returning false moves update to phase 2.
                                    done=0;
                                    pages.removeAllElements();
                                    actionQueue.removeAllElements();
                                    return false;
                                }
                            }
                            return true;
                        }
                        else return true;
                    }

                    // Opcode 26 walks until posX is at least 16 px past row 0.
                    case 26:
                    {
                        posX+=1.625F;
                        targetFrame=startFrame;
                        int count=game.animationBank.sets[targetFrame].frameCount();
                        frameIndex=(frameIndex +1)%count;

                        int d=ppp[0][1];
                        if (16<=posX-d)
                        {
                            // Deep copy, so later changes to the page rows do not reach the
                            // snapshot, and update can rewrite the copy's column 2.
                            int[][] att=new int[ppp.length][];
                            for (int i=0;i<ppp.length;i++)
                            {
                                att[i]=new int[ppp[i].length];
                                System.arraycopy(ppp[i],0,att[i],0,ppp[i].length);
                            }

                            snapshots.addElement(att);
                            clearEffects();
                            actionQueue.removeElementAt(0);
                        }
                        else return true;
                    }break;

                    // Opcode 27 advances the walk frame and the timer each tick. If the timer runs
                    // out this tick, the refill or end opcode inserted at the head takes over.
                    case 27:
                    {
                        targetFrame=startFrame;
                        frameIndex=(frameIndex+1)%game.animationBank.sets[targetFrame].frameCount();
                        if (tickTimer()) return true;

                        // The stage is in slot 3, slots 4 and 5 hold the start point, and slot 2
                        // holds the curve parameter.
                        if (action[3]==0)
                        {
                            action[4]=(int)posX;
                            action[5]=(int)posY;

                            action[2]=0;
                            action[6]=0;
                            action[3]++;
                            return true;
                        }
                        else
                        {
                            if (action[3]==1)
                            {
                                // The step is 4096/(96*(tier+1)). Tier 0 gives 42 per tick, so the
                                // parameter passes 4096 on tick 98 and is capped.
                                int totalRate=owner.getLinkedAction().getTier()*96+96;
                                int progress=action[2];
                                action[2]=4096/totalRate+progress;

                                if (4096<action[2])
                                {
                                    action[2]=4096;
                                    action[3]++;
                                }

                                int[] point=new int[2];
                                // Curve from the start to 36 px right, through (+16,+10).
                                Interpolator.bezierPoint(action[4],action[5],
                                                            action[4]+16,action[5]+10,
                                                            action[4]+36,action[5],
                                                            action[2],point);

                                posX=point[0];
                                posY=point[1];
                                return true;
                            }
                            else if (action[3]==2)
                            {
                                int[][] att=new int[ppp.length][];
                                for (int i=0;i<ppp.length;i++)
                                {
                                    att[i]=new int[ppp[i].length];
                                    System.arraycopy(ppp[i],0,att[i],0,ppp[i].length);
                                }

                                snapshots.addElement(att);
                                clearEffects();
                                actionQueue.removeElementAt(0);
                            }
                            else return true;
                        }
                    }break;

                    // Opcode 28 grows the linked city. It needs a facility of type 5, plays set 45
                    // once, then feeds eased increments for 30 ticks.
                    case 28:
                    {
                        if (action[1]==0)
                        {
                            Facility b5=VillageState.findBuildingByType(5);
                            if (b5==null)
                            {
                                actionQueue.removeElementAt(0);
                                break;
                            }

                            // Slot 3 holds the total growth, taken from the facility's power.
                            action[3]=b5.getPower();
                            targetFrame=45;
                            frameIndex=0;
                            action[1]=1;
                            return true;
                        }
                        else if (action[1]==1)
                        {
                            frameIndex=(frameIndex +1)%game.animationBank.sets[targetFrame].frameCount();

                            if (frameIndex==0)
                            {
                                action[2]=0;
                                action[1]=2;
                            }
                            return true;
                        }
                        else if (action[1]==2)
                        {
                            action[2]++;

                            // For 30 ticks, the growth from 0 to power is eased over 20 steps, and
                            // each tick's increase is offered to grow. The first success while
                            // column 4 is 1 shows a marker.
                            if (action[2]>0 && action[2]<=30)
                            {
                                int prevY=Interpolator.interpolateInt(0,action[3],
                                                                      20,action[2]-1,80);
                                int delta=Interpolator.interpolateInt(0,action[3],
                                                                      20,action[2],80)-prevY;

                                // A negative step breaks out of the switch with the action still
                                // at the head, so the loop runs it again at once with the next
                                // tick count.
                                if (delta<0)
                                {
                                    break;
                                }

                                // Slot 4 is 1 when opcode 33 queued this action.
                                if (owner.getLinkedAction().grow(delta) && action[4]==1)
                                {
                                    action[4]=0;
                                    int x=ppp[0][1];
                                    int y=ppp[0][2]-20;
                                    effects.addElement(new int[]{13,x,y,0});

                                }
                                return true;
                            }
                            else
                            {
                                targetFrame=-1;
                                frameIndex=0;
                                actionQueue.removeElementAt(0);
                            }
                        }
                        else return true;

                    }break;

                    // Opcode 29 shows a notice with -99 as its second value.
                    case 29:
                    {
                        GameState.showDialog(Dialog.createNotice(action[1],-99,0));
                        actionQueue.removeElementAt(0);
                        return true;
                    }

                    case 30:
                    {
                        // Opcode 30 drops its own code and passes the remaining values to the
                        // village event queue on channel 0.
                        int[] params=new int[action.length-1];
                        for (int i=1;i<action.length;i++)
                            params[i-1]=action[i];
                        game.village.queueEvent(0,params);
                        actionQueue.removeElementAt(0);
                        return true;
                    }

                    case 31:
                    {
                        // Once this counter is nonzero, init leaves a target-type-0 script out of
                        // the fixed pages.
                        emiter.counter++;
                        actionQueue.removeElementAt(0);
                    }break;

                    case 32:
                    {
                        GameState.showDialog(Dialog.createMessage(action[1],action[2]));
                        actionQueue.removeElementAt(0);
                        return true;
                    }

                    // Opcode 33 asks to level up the linked city. The cost is 4 per level, capped
                    // at 999, so level 10 costs 40.
                    case 33:
                    {
                        City city=owner.getLinkedAction();
                        int cost;
                        if (999<city.level*4)
                            cost=999;
                        else
                            cost=city.level*4;

                        if (action[1]==0)
                        {
                            // A city at level 99 or more cannot grow.
                            if (99<=city.level)
                            {
                                game.addMessage(city.name+"のLvは最大です",game.village.hero.index);
                                // clearQueue resets queueMark to 0, so the page-finish opcode goes
                                // to index 0 of the now empty queue; inserting at 1 would throw.
                                clearQueue();
                                pushFinishPage();
                                break;
                            }

                            if (game.village.getResourceCount(0)<cost)
                            {
                                game.addMessage("成長に必要な"+VillageState.resourceName(0)
                                        +"が足りません",game.village.hero.index);
                                clearQueue();
                                emiter.cancel(this);
                                pushFinishPage();
                                break;
                            }

                            // Yes/no dialog naming the cost in red tags and the city.
                            dialog=Dialog.createDialog("<co=255,50,50>"+cost+"</co>個の"+VillageState.resourceName(0)
                                    +"を消費して\n"+city.name+"を成長しますか","はい\tいいえ");
                            GameState.showDialog(dialog);
                            action[1]=1;
                            return true;
                        }

                        if (action[1]==1 && dialog!=null)
                        {
                            // Index 0 is the first choice. It pays the cost and queues opcode 28
                            // with slot 4 at 1, which becomes the head once this action is
                            // removed.
                            int answer=dialog.selectedIndex;
                            dialog=null;
                            if (answer==0)
                            {
                                game.village.addResource(1,0,-cost);
                                pushAction(new int[]{28,0,0,0,1});
                                actionQueue.removeElementAt(0);
                                break;
                            }
                            // Any other answer cancels the script and finishes the page.
                            clearQueue();
                            emiter.cancel(this);
                            pushFinishPage();
                            break;
                        }
                        return true;
                    }

                    // An unknown opcode stays at the head and is retried every tick.
                    default:
                        return true;
                }
            }
            finally
            {
                // Runs on every exit from the iteration, including returns and continues.
                queueMark=-1;
            }
        }
        // With an empty queue the march goes on.
        return true;
    }

    /**
     * Stops the unit and resets its walk state. flag decides whether the hero and party are shown,
     * or which return dialog appears when a secondary village exists.
     */
    public final void restart(boolean flag)
    {
        // state 1 stops update and draw until init or resetState runs.
        active=1;
        state=1;

        actionQueue.removeAllElements();
        effects.removeAllElements();

        // battle.Unit here is a different type from the imported game.data.Unit used elsewhere in
        // this class.
        battle.Unit pp=game.village.hero;
        pp.setDirection((byte)1);

        if (!game.village.hasSecondaryVillage())
        {
            pp.setVisible(flag);

            for (int i=0;i<game.unitLists[2].size();i++)
            {
                battle.Unit pp2=(battle.Unit)game.unitLists[2].elementAt(i);

                if (!pp2.base.hasAction()) continue;

                // Party members get staggered delays: index 0 waits 10 and index 1 waits 20.
                // Members whose base has no action are skipped but still take up an index.
                pp2.setDelay(i*10+10);
                pp2.setDirection((byte)1);
                pp2.setVisible(flag);
           }
        }
        else
        {
            // The return dialog receives the negation of flag.
            if (flag)
                GameState.showDialog(Dialog.createReturn(false));
            else
            {
                if (game.village.hasSecondaryVillage() && !flag)
                {
                    GameState.showDialog(Dialog.createReturn(true));
                }
            }
        }

        markers.removeAllElements();

        tickCount=calcTickRate();
        game.village.level=0;

        targetFrame=-1;
        frameIndex=0;
        phase=0;
        phaseTime=0;
        scrollY=0;
    }

    /**
     * Wraps raw values as opcode 30; {4,7} becomes {30,4,7}.
     */
    public final void pushCommand(int[] newCmd)
    {
        int[] newarr=new int[newCmd.length+1];
        newarr[0]=30;
        for (int i=1;i<newarr.length;i++)
            newarr[i]=newCmd[i-1];
        pushAction(newarr);
    }

    /**
     * Prepares a fresh march: resets flags, position and lists, then builds the pages. Fixed
     * entries from owner.chanceTable and random ones from owner.rateTable are sorted by a position
     * key and then spaced evenly along owner.height.
     */
    public final void init()
    {
        pendingIds=new Vector();

        active=0;
        finished=1;
        state=0;
        done =1;

        if (owner.width==0)
            startFrame=1;
        else if (owner.width==1)
            startFrame=18;

        // The walker starts 40 px before the strip origin.
        posX=-40;
        posY=0;
        timer=getBaseHp();

        actionQueue=new Vector();
        pages=new Vector();
        effects=new Vector();

        markers=new Vector();

        tickCount=calcTickRate();

        // Each entry is {position key, script id}; the key is on a 0..10000 scale shared with the
        // random entries and is used only for ordering.
        Vector chanceList=new Vector();
        for (int i=0;i<owner.chanceTable.length;i++)
        {
            int base=owner.chanceTable[i][0]*100;
            int scriptId=owner.chanceTable[i][1];
            // Optional column 2 is a minimum city level; without it the minimum is -1.
            int level=2<owner.chanceTable[i].length ? owner.chanceTable[i][2] : -1;
            SkillScript emiter=game.skillScripts[scriptId];

            if (owner.getLinkedAction().level>=level)
            {
                // Scripts of target type 0 are added only while their counter is 0, that is, until
                // opcode 31 has counted them. Type 1 is added every time, and other types never.
                if (emiter.counter==0 && emiter.targetType==0)
                    chanceList.addElement(new int[]{base,scriptId});
                else if (emiter.targetType==1)
                    chanceList.addElement(new int[]{base,scriptId});
            }
        }

        // total is the page count to reach, and spacing spreads the random keys evenly: total 4
        // gives 2000, 4000, 6000 and 8000.
        int total=GameState.randomBetween(owner.tags[0],owner.tags[1]);
        int spacing=10000/(total+1);
        Vector pickList=new Vector();

        for (int i=0;i<owner.rateTable.length;i++)
        {
            int level=2<owner.rateTable[i].length ? owner.rateTable[i][2] : -1;
            if (owner.getLinkedAction().level>=level)
                pickList.addElement(owner.rateTable[i]);
        }

        // mm numbers the random slots; fixed entries do not use slots.
        int mm=1;
        while (chanceList.size()<total)
        {
            // Random entries come in batches of owner.ids[0]..ids[1] picks, with at least 1 per
            // batch.
            int count=GameState.randomBetween(owner.ids[0],owner.ids[1]);
            if (count==0) count=1;

            for (int i=0;i<count;i++)
            {
                if (chanceList.size()<total && pickList.size()>0)
                {
                    int scriptId=-1;
                    // Scans the pick list in order and takes the first row whose randomOrZero(100)
                    // roll does not exceed its weight, scanning again until a row is taken.
                    while (scriptId==-1)
                    {
                        for (int j=0;j<pickList.size();j++)
                        {
                            int[] data=(int[])pickList.elementAt(j);

                            if (GameState.randomOrZero(100)<=data[0])
                            {
                                scriptId=data[1];
                                break;
                            }
                        }
                    }
                    chanceList.addElement(new int[]{mm*spacing,scriptId});
                    mm++;
                }
            }
            // A batch that still leaves the list short is followed by one script-0 filler; update
            // fires script-0 pages from 50 px away.
            if (chanceList.size()<total)
            {
                chanceList.addElement(new int[]{mm*spacing,0});mm++;
            }
        }

        // Exchange sort by key, ascending.
        for (int i=0;i<chanceList.size()-1;i++)
        {
            for (int j=chanceList.size()-1;j>i;j--)
            {
                int[] first=(int[])chanceList.elementAt(i);
                int[] second=(int[])chanceList.elementAt(j);
                if (first[0]>second[0])
                {
                    chanceList.setElementAt(second,i);
                    chanceList.setElementAt(first,j);
                }
            }
        }

        for (int i=0;i<chanceList.size();i++)
        {
            int scriptId=((int[])chanceList.elementAt(i))[1];
            // Pages are placed by rank, not by key: 4 pages on a 600 strip are expanded at 150,
            // 300, 450 and 600.
            int position=owner.height*((i+1)*100/chanceList.size())/100;

            pages.addElement(new Object[]{new Integer(scriptId),
                    game.skillScripts[scriptId].expandActions(position)});

        }
    }

    /**
     * Restarts the march on the same pages: moves posX back 20, refills the timer, clears the
     * queue, effects and markers, and unhides every row.
     */
    public final void resetState()
    {
        state=0;
        posX-=20;
        posY=0;
        timer=getBaseHp();
        actionQueue.removeAllElements();
        effects.removeAllElements();
        phase=0;
        phaseTime=0;
        scrollY=0;
        targetFrame=-1;
        frameIndex=0;
        markers.removeAllElements();
        tickCount=calcTickRate();
        for (int i=0;i<pages.size();i++)
        {
            int[][] actions=(int[][])((Object[])pages.elementAt(i))[1];
            for (int j=0;j<actions.length;j++)
                actions[j][5]=0;
        }
    }

    /**
     * Same percent as the gauge but without the cap at 100; posX 550 on a 500 strip gives 110, and
     * a negative posX gives 0.
     */
    public final int getProgress()
    {
        int va;

        if(finished==0) va=100;
        else
        {
            int curY=owner.height;
            int r=(int)posX;

            va=r>0 && curY>0 ? r*100/curY : 0;
        }
        return va;
    }

    /**
     * Drives the unit one tick. It does nothing while stopped (state 1) or while a battle form
     * result is pending in player.pendingTrade. Phase 0 slides the panel in, phase 1 walks and runs
     * actions, phase 2 slides it out, and phase 3 restarts. It returns true only on the tick phase
     * 3 completes.
     */
    public final boolean update()
    {
        boolean comp_flag=false;

        if (game.village.pendingTrade!=null || state==1) return comp_flag;

        // A halted unit freezes its animations.
        if (hungerFlag!=0)
        {
            for (int i = snapshots.size() - 1; i >= 0; i--) {
                int[][] effects = (int[][]) snapshots.elementAt(i);
                boolean clearable = true;

                for (int j = 0; j < effects.length; j++) {
                    int[] effect = effects[j];
                    // Column 2 (the row's y) grows by a quarter of the distance behind the walker.
                    // A row at x 100 reaches 60 when posX is 356, and once every row of a snapshot
                    // reaches 60 the snapshot is dropped.
                    effect[2] = ((int) posX - 16 - effect[1]) / 4;
                    if (effect[2] < 60) clearable = false;
                }

                if (clearable) snapshots.removeElementAt(i);
            }

            for (int i = 0; i < pages.size(); i++) {
                Object[] enemy = (Object[]) pages.elementAt(i);
                int[][] effects = (int[][]) enemy[1];

                for (int j = 0; j < effects.length; j++) {
                    int[] effect = effects[j];
                    int t = effect[0];

                    // Kinds 0 and 1: column 7 at 0 arms column 6, and armed rows get a column-3
                    // frame that depends on distance and on the walker's current animation.
                    if (t == 0 || t == 1) {
                        if (effect[7] == 0)
                            effect[6] = 1;

                        if (effect[6] == 1) {
                            if (targetFrame == -1) {
                                int d = Math.abs((int) posX - effect[1]);

                                // Distance is mapped to 0..100: 48 px or less gives 100, 84 px
                                // gives 50 and 120 px gives 0. Column 3 then runs from 20 far away
                                // down to 10 up close.
                                int val = d - 48;

                                int val2 = 100 - val * 100 / 72;

                                if (95 <= val2) val2 = 100;

                                if (val2 < 0) val2 = 0;

                                effect[3] = 20 - val2 * 10 / 100;
                            } else if (targetFrame == 33) {
                                // During set 33 the frame drops by one every 4 walker frames, down
                                // to 0.
                                effect[3] -= frameIndex % 4 == 0 ? 1 : 0;

                                if (effect[3] < 0) effect[3] = 0;
                            } else if (targetFrame == 41) {
                                // During set 41 it drops by 5 on frames whose first part has -99
                                // in column 1.
                                int[] frame = game.animationBank.sets[targetFrame].getPart(frameIndex, 0);

                                if (frame[1] == -99)
                                    effect[3] -= 5;
                                if (effect[3] < 0) effect[3] = 0;
                            }
                        }
                    } else if (t == 4) {
                       effect[3] = (effect[3] + 1) % game.graphicBank.sets[3].frameCount();
                    } else if (t == 5) {
                        // Kind 5 rows use set 37 once opcode 21 has set column 9, and set 40
                        // otherwise.
                        int motion = 37;
                        if (effect[9] == 0) motion = 40;

                        int ani_max = game.animationBank.sets[motion].frameCount();
                        effect[3] = (effect[3] + 1) % ani_max;
                    }
                }
            }

            // Reverse iteration keeps removals from skipping entries; the branches below set each
            // kind's lifetime.
            for (int i = effects.size() - 1; i >= 0; i--) {
                int[] effect = (int[]) effects.elementAt(i);

                if (effect[0] == 0) {
                    // Kind 0 lasts 31 ticks.
                    effect[3]++;

                    if (30 < effect[3])
                        effects.removeElementAt(i);
                } else if (effect[0] == 1) {
                    // Kinds 1 and 2 play one pass of their frame set.
                    effect[3] = (effect[3] + 1) % game.cellCount(0);

                    if (effect[3] == 0)
                        effects.removeElementAt(i);
                } else if (effect[0] == 2) {
                    effect[3] = (effect[3] + 1) % game.cellCount(1);

                    if (effect[3] == 0)
                        effects.removeElementAt(i);
                } else if (effect[0] == 3) {
                    int max = game.cellCount(1);
                    effect[3]++;

                    // The 17 extra ticks cover the bounce that starts at tick 11.
                    if (max + bounceOffsets.length < effect[3])
                        effects.removeElementAt(i);
                } else if (effect[0] == 4) {
                    ((int[][]) (((Object[]) pages.elementAt(effect[2]))[1]))[effect[3]][5] = 1;

                    // The flying row is re-hidden every tick. The sound plays on the first tick,
                    // the parameter grows by 146 per tick, and the effect ends on tick 29 (4234 >
                    // 4096).
                    if (effect[1] == 0) game.playSound(24);

                    effect[1] += 146;

                    if (4096 < effect[1]) {
                        effect[1] = 4096;
                        effects.removeElementAt(i);
                    }
                } else if (effect[0] == 5) {
                    int max = game.cellCount(effect[1]);
                    // Kind 5 plays frame set effect[1] once.
                    effect[4]++;

                    if (max - 1 < effect[4])
                        effects.removeElementAt(i);
                } else if (effect[0] == 6) {
                    // Kind 6 lasts (digits+2)*12 ticks, so 60 for a 3-digit number.
                    int max = GameState.countDigits(effect[2]) + 2;
                    effect[5]++;

                    if (max * shakeOffsets.length < effect[5])
                        effects.removeElementAt(i);
                } else if (effect[0] == 7) {
                    if (effect[6] == 0) {
                        int max = game.cellCount(1);
                        effect[3]++;

                        if (max + bounceOffsets.length < effect[3])
                            effects.removeElementAt(i);
                    } else {
                        int max = game.cellCount(1);
                        effect[3]++;
                        // Rising items turn slot 4 on after cellCount(1)+6 ticks, then run the
                        // set-19 sparkle for 2*cellCount(19) ticks.
                        if (max + 20 - 14 < effect[3])
                            effect[4] = 1;
                        if (effect[4] == 1) {
                            effect[5]++;

                            if (game.cellCount(19) * 2 <= effect[5])
                                effects.removeElementAt(i);
                        }
                    }
                } else if (effect[0] == 8) {
                    effect[3]++;

                    // Only number payloads expire here; an entry whose slot 4 is not 0 stays until
                    // the list is cleared.
                    if (effect[4] == 0 && GameState.countDigits(effect[6]) * shakeOffsets.length < effect[3])
                        effects.removeElementAt(i);
                } else if (effect[0] == 9) {
                    // Kind 9 counts slot 4 down, so the 5 stored by opcode 16 lasts 5 ticks.
                    effect[4]--;

                    if (effect[4] <= 0) effects.removeElementAt(i);
                } else if (effect[0] == 10) {
                    // 170 per tick ends the effect after 25 ticks.
                    effect[3] += 170;

                    if (4096 < effect[3])
                        effects.removeElementAt(i);
                } else if (effect[0] == 12) {
                    // Kind 12 also drives the walker's animation. Ticks 1..9 hold set 36 frame 0,
                    // then slot 4 runs for 9 ticks easing slot 2 from 0 to -17. A sound marks the
                    // switch to state 1, which lasts 2*cellCount(19)+20 ticks before the walk set
                    // returns.
                    effect[5]++;

                    if (effect[5] < 10) {
                        frameIndex = 0;
                        targetFrame = 36;
                    }
                    else if (effect[3]==0)
                    {
                        effect[4]++;

                        if (effect[4]==1)
                        {
                            frameIndex=1;
                            targetFrame=36;
                        }

                        if (effect[4]<10)
                        {
                            effect[2]=Interpolator.interpolateInt(0,-17,10,effect[4],0);
                        }
                        else
                        {
                            game.playSound(15);
                            effect[4]=0;
                            effect[3]=1;
                        }
                    }
                    else if (effect[3]==1)
                    {
                        effect[4]++;
                        if (game.cellCount(19)*2+20<=effect[4])
                        {
                            frameIndex=0;
                            targetFrame=-1;
                            effects.removeElementAt(i);
                        }
                    }
                }
                else if (effect[0]==13)
                {
                    // Kind 13 ends after 2*cellCount(19) ticks.
                    effect[3]++;

                    if (game.cellCount(19)*2<effect[3])
                    {
                        effects.removeElementAt(i);
                    }
                }
            }
        }

        // Phase 0 eases scrollY toward 41 over 20 ticks and snaps it once within 2.
        if (phase == 0) {
            phaseTime++;

            if (phaseTime < 20) {
                scrollY = Interpolator.interpolateInt(scrollY, 41, 20, phaseTime, 50);

                if (Math.abs((41 - scrollY)) <= 2) scrollY = 41;
            } else {
                phaseTime = 20;
                phase = 1;
            }
        } else if (phase == 1) {
            // A halted march goes straight to the slide-out.
            if (hungerFlag == 0) {
                phaseTime = 0;
                phase = 2;
            } else {
                try {
                    int curY = owner.height;
                    int r = (int) posX;
                    boolean t = false;

                    // t is set when a marker is still pending or has just reached the unit
                    markerCheck:
                    if (pages.size() > 1 && 90 > GameState.percentOf(r, curY)) {
                        for (int i = markers.size() - 1; i >= 0; i--) {
                            int[] mItem = (int[]) markers.elementAt(i);

                            if (mItem[6] == 0) {
                                t = true;
                                break markerCheck;
                            }
                        }

                        // parentId 0 never spawns markers; calcTickRate also returns MAX_VALUE for
                        // it.
                        if (owner.parentId != 0) {
                            tickCount--;

                            if (tickCount <= 0) {
                                tickCount = calcTickRate();

                                // The side is chosen at roughly even odds.
                                int v = GameState.randomOrZero(100) <= 50 ? 0 : 1;

                                int dx = (v == 0 ? 240 : -240) + (int) posX;

                                int[] target = owner.pickTarget();

                                int itemId = target[0];
                                int amount = target[1];

                                // New marker 240 px from the walker, carrying the picked trigger
                                // and amount, and pending.
                                markers.addElement(new int[]{v, dx, 0, itemId, amount, 0, 1});
                            }
                        }

                        for (int i = markers.size() - 1; i >= 0; i--) {
                            int[] val = (int[]) markers.elementAt(i);
                            int x = val[1];

                            x = (val[0] == 0 ? -1 : 1) * 6 + x;

                            val[1] = x;
                            // The frame counter wraps to 0 at Integer.MAX_VALUE instead of
                            // overflowing to a negative value.
                            val[5] = (val[5] + 1) % Integer.MAX_VALUE;

                            // Within 16 px the marker stops pending, and opcode 16 goes to the
                            // head with this index. The labelled break skips the remaining
                            // markers, and t also blocks the walk this tick.
                            if (Math.abs(posX - x) <= 16) {
                                val[6] = 0;

                                int itemId = val[3];
                                int amount = val[4];
                                actionQueue.insertElementAt(new int[]{16, i, itemId, amount, 0}, 0);

                                t = true;
                                break markerCheck;
                            }
                        }
                    } else
                        markers.removeAllElements();

                    // The walker steps only when nothing is pending: no marker hit, an empty queue
                    // and no effects.
                    if (!t && actionQueue.size() <= 0 && pages.size() > 0 && effects.size() <= 0) {
                        posX += 1.625F;

                        curY = owner.height;
                        r = (int) posX;

                        int pgg = r * 100 / curY;

                        // At 120 percent of the strip (posX 600 on 500), the throw sends control
                        // to the catch, which restarts the unit.
                        if (120 <= pgg) throw new Exception("通り過ぎ");

                        // A tick that exhausts the timer skips the trigger test; the recovery
                        // opcode it inserted runs in runActions below.
                        if (!tickTimer()) {
                            Object[] obj = (Object[]) pages.firstElement();
                            int scriptId = (Integer) obj[0];
                            int[][] ppp = (int[][]) obj[1];

                            int min = Integer.MAX_VALUE;
                            int index = 0;
                            // Nearest row of the live page by |posX - x|; on a tie the earlier row
                            // wins.
                            for (int i = 0; i < ppp.length; i++) {
                                int dist = Math.abs((int) posX - ppp[i][1]);
                                if (dist < min) {
                                    min = dist;
                                    index = i;
                                }
                            }

                            // Within 72 px every row's column 7 is cleared, which arms the rows in
                            // the animation pass.
                            if (Math.abs(posX - ppp[index][1]) <= 72) {
                                for (int j = 0; j < ppp.length; j++) {
                                    ppp[j][7] = 0;
                                }
                            }

                            // Filler pages (script 0) fire from 50 px away, others from 16 px.
                            int range = scriptId == 0 ? 50 : 16;

                            if (Math.abs(posX - ppp[index][1]) <= range) {
                                SkillScript emiter = game.skillScripts[scriptId];

                                // The script runs its entry hook; opcode 4 then applies or cancels
                                // it, and opcode 6 waits for the effects to end and moves to the
                                // next page.
                                emiter.runOnUse(this);

                                pushAction(new int[]{4});
                                pushFinishPage();
                            }
                        }
                    }

                    // done is reset on each pass, so it is 0 only when opcode 25 has just returned
                    // false.
                    done = 1;
                    if (!runActions()) {
                        phaseTime = 0;
                        phase = 2;
                    }

                    // The idle walk animates only while the queue is empty; a queued action holds
                    // frame 0.
                    if (targetFrame == -1) {
                        if (actionQueue.size() == 0) {
                            int max = game.animationBank.sets[startFrame].frameCount();
                            frameIndex = (frameIndex + 1 + max) % max;
                        } else
                            frameIndex = 0;
                    }
                } catch (Exception e) {
                    // Any exception in phase 1 plays a sound, restarts with the hero shown, and
                    // drops all pages.
                    game.scripts[6].play();

                    restart(true);

                    pages.removeAllElements();
                }
            }
        } else if (phase == 2) {
            phaseTime++;

            // Phase 2 eases scrollY back to 0 over 20 ticks.
            if (phaseTime < 20) {
                scrollY = Interpolator.interpolateInt(scrollY, 0, 20, phaseTime, 50);
            } else {
                phaseTime = 20;
                phase = 3;
            }
        } else if (phase == 3) {
            // After a completion, phase 3 shows the city info when its notice flag is 1. Otherwise
            // the restart flag follows hasSecondaryVillage.
            if (done == 0) {
                City ut = owner.getLinkedAction();
                if (ut.notice == 1)
                    GameState.showDialog(Dialog.cityInfo(ut));
            } else {
                comp_flag = game.village.hasSecondaryVillage();
            }

            restart(comp_flag);

            // A completed march with a secondary village also queues idle 8 for the hero.
            if (done == 0 &&
                game.village.hasSecondaryVillage())
                game.village.hero.queueIdle(8);

            done = 1;
            // Returning true tells the caller that phase 3 has ended.
            comp_flag = true;
        }
        return comp_flag;
    }

    /**
     * Empties the queue. Inside runActions it also moves queueMark to 0, so later pushes start at
     * the front.
     */
    private void clearQueue()
    {
        actionQueue.removeAllElements();
        if (queueMark!=-1) queueMark=0;
    }

    // removes the status icons shown above the unit
    private void removeIconEffects()
    {
        for (int i=effects.size()-1;i>=0;i--)
        {
            if (((int[])effects.elementAt(i))[0]==0)
            {
                effects.removeElementAt(i);
            }
        }
    }

    /**
     * Counts effects of one kind; the waiting stages poll it until a kind has finished.
     */
    private int countEffects(int type)
    {
        int count=0;

        for (int i=0;i<effects.size();i++)
        {
            if (((int[])effects.elementAt(i))[0]==type)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Timer capacity: 300 plus the power of facility type 9, so 350 with power 50.
     */
    private static int getBaseHp()
    {
        Facility ring=VillageState.findBuildingByType(9);

        return ring!=null ? ring.getPower()+300 : 300;
    }

    /**
     * Cost of a refill: 1 plus, for each open worker, level/8 with a minimum of 1. Levels 5, 16
     * and 30 give 1+1+2+3 = 7.
     */
    private static int calcStep()
    {
        Vector vector=game.village.getOpenWorkers();
        int speed=1;
        for (int i=0;i<vector.size();i++)
        {
            Unit sk=(Unit)vector.elementAt(i);
            speed+=sk.level/8<=0 ? 1 : sk.level/8;
        }

        return speed;
    }

    /**
     * Marker interval from parentId: MAX_VALUE for 0, otherwise a value between 2000/p and
     * 2000/(p+1), which is 500 and 400 for p = 4.
     */
    private int calcTickRate()
    {
        return owner.parentId==0 ? Integer.MAX_VALUE :
                GameState.randomBetween(2000/owner.parentId,
                                        2000/(owner.parentId+1));
    }

    /**
     * The animation set the walker is drawn with.
     */
    private int getClipPosition()
    {
        return targetFrame!=-1 ? targetFrame : startFrame;
    }

    /**
     * draw rebuilds the sprite on its next call.
     */
    public final void releaseSprite()
    {
        if (sprite!=null) sprite.release();
        sprite =null;
    }

    /**
     * Appends when called outside runActions. Inside, it inserts at queueMark and advances it, so
     * several pushes keep their order right after the running head.
     */
    private void pushAction(int[] newItem)
    {
        if (queueMark==-1) actionQueue.addElement(newItem);
        else
        {
            actionQueue.insertElementAt(newItem,queueMark);
            queueMark++;
        }
    }

    /**
     * {0, icon, 0, counter}; update removes it once the counter passes 30.
     */
    private void addEffect0(int item)
    {
        effects.addElement(new int[]{0,item,0,0});
    }

    /**
     * {5, frame set, x, y, frame}.
     */
    private void addEffect5(int frameSet, int x, int y)
    {
        effects.addElement(new int[]{5,frameSet,x,y,0});
    }

    /**
     * {6, icon, number, x, y, counter}, with y starting at 0.
     */
    private void addEffect6(int icon, int number, int x)
    {
        effects.addElement(new int[]{6,icon,number,x,0,0});
    }

    /**
     * {3, x, y, counter, unit index}; callers pass a trigger's count as the index.
     */
    private void addEffect3(int tier, int x)
    {
        effects.addElement(new int[]{3,x,0,0,tier});
    }

    /**
     * {12, x, y offset, state, counter, tick, item}.
     */
    private void addEffect12(int x, int item)
    {
        effects.addElement(new int[]{12,x,0,0,0,0,item});
    }

    /**
     * Opcode 19 at the head, ahead of the action that called this, so the battle runs before the
     * caller continues.
     */
    private void insertEffect19(int item, int amount)
    {
        actionQueue.insertElementAt(new int[]{19,item,amount,0},0);
    }

    /**
     * Opcode 0 at the head.
     */
    private void insertAnimate(int punchingAni)
    {
        actionQueue.insertElementAt(new int[]{0,punchingAni},0);
    }

    /**
     * Kind-4 effect for a row of the first page: {4, curve parameter, page 0, row, start x, start
     * y}.
     */
    private void queueHit(int index)
    {
        int[] action=((int[][])(((Object[])pages.elementAt(0))[1]))[index];
        effects.addElement(new int[]{4,0,0,index,action[1],action[2]});
    }
}
