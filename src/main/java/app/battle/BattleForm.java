/*
 * Runs one battle between the village party and a rolled enemy group as a screen with its own
 * per-frame state machine. canExecute builds the sides, fighters and sprite sheets; load does the
 * same for a saved battle. perform then calls advanceFrame once or twice a frame, which ages
 * queued effects and messages, advances skill animations and resolves their hits, ticks each
 * fighter, drains actionQueue through processActions and, once that queue is empty, runs the logic
 * of the current phase, which mostly queues more actions. Drawing goes through execute or drawAll:
 * each pass fills drawCommands through the queue helpers, sorts them by depth and paints them in
 * drawEffects. save and load write and read the same fields in the same order, and stage with
 * dbgcur record progress for toString.
 */
package app.battle;

import game.storage.GameUtils;
import game.GameState;
import battle.BattleCommand;
import battle.Fighter;
import battle.TileMap;
import battle.VillageState;
import app.effects.GameHud;
import app.effects.LayoutInfo;
import game.data.Animation;
import game.data.Trigger;
import game.data.Encounter;
import game.data.Skill;
import game.data.SkillData;
import game.data.Terrain;
import game.data.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.interp.Interpolator;
import ralrarex.android.io.RecordStorage;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.StringUtil;

public final class BattleForm extends BaseScreen {
   /**
    * Each row is a pair of track numbers: the first is played when the battle starts, and perform
    * switches to the second once the first's sound state reports 3. Row 1 is used when
    * battleGroup.level is 0 and row 0 for every other level.
    */
   private static int[][] BGM_TABLE = new int[][]{{2, 1}, {2, 0}};
   /**
    * Static, so it is shared by every instance. Each draw pass that finds it positive decrements
    * it by one and lays a half-blended white rectangle over the battle area. canExecute sets it to
    * 0, and save and load carry it like an instance field.
    */
   public static int flashFrames = 0;
   private static final int[] HOP_OFFSETS = new int[]{0, 3, 5, 8, 8, 5, 3};
   private static final int[] BOUNCE_OFFSETS = new int[]{0, 6, 8, 10, 11, 11, 10, 8, 6, 2, 1, 2, 3, 2, 1};
   /**
    * Bounce table handed to GameState.drawBouncingNumber. Its length also bounds how long a damage
    * number lives: advanceFrame drops a kind-0 effect once its step exceeds digits times 4 plus
    * 16, so a three-digit number lasts until step 29.
    */
   private static final int[] NUMBER_BOUNCE = new int[]{1, 1, 0, 0};
   /**
    * The three slide offsets shift the layers during the opening. rightSlideX moves the
    * cursorSprite tile row, centerSlideX moves the bgSprite row, the overlay and the enemies, and
    * leftSlideX moves the party and the nameSprite row. canExecute starts them at 20, -81 and 180,
    * and opening action 0 eases all three to 0.
    */
   private int centerSlideX;
   private int leftSlideX;
   private int fadeStep;
   /**
    * -1 means no fade. 1 darkens from clear to black as fadeStep climbs 0 to 5, and any other
    * value runs the blend the other way. Phase 11 sets it to 1 to fade the battle out.
    */
   private int fadeDirection;
   private int[] activeBgm;
   /**
    * Queue of int[] scripts; element 0 is the action type and the rest is per-type state that
    * processActions changes in place, for example a step counter. Only the head is worked on, and
    * it stays at the head until its type decides it is done.
    */
   private Vector actionQueue;
   /**
    * Frame counter for the one to three flee dots; drawBattle resets it to 0 whenever canFlee is
    * false.
    */
   private int dotCounter;
   /**
    * Party index that updateTurnOrder is ticking statuses for. It equals the party size once no
    * further member with a running timer is left.
    */
   private int selectedIndex;
   /**
    * Battle phase 0 to 12, read by advanceFrame's phase logic. It is changed at once by setPhase,
    * or in queue order by queuePhase through action type 1.
    */
   public int phase;
   public int frameCount;
   /**
    * Carried through save and load; the shown code only sets it to 0 in canExecute.
    */
   public int stepCount;
   /**
    * When set, command action 2 skips its dialog and goes straight to phase 3. The phase 5 prompt
    * and canFlee read it too, and phase 5 clears it when GameState.isPlayable(25) is true.
    */
   public boolean canEscape;
   /**
    * Skill animations in flight. advanceFrame reads their frame and layer as the target's side and
    * slot, delay and repeat as the user's, and ease as a skillData index.
    */
   public Vector effects;
   /**
    * Fighters set aside during the battle. Type 9 actions remove them from the enemy side and the
    * turn order, and isCancelable hands their units to the village.
    */
   public Vector retiredUnits;
   private int rightSlideX;
   private int stage;
   private int dbgcur;
   public Encounter encounter;
   public Trigger battleGroup;
   private SpriteSheet cursorSprite;
   private SpriteSheet bgSprite;
   private SpriteSheet overlaySprite;
   private SpriteSheet nameSprite;
   public SpriteSheet uiSprite;
   /**
    * Two lists: index 0 is the party and index 1 the enemies. Each index loop in this form walks
    * both, and isCancelable sets the array to null when the battle is torn down.
    */
   public Vector[] sides;
   /**
    * Turn order for one round. Phase 4 rebuilds it from standing fighters and sorts it by stat 4,
    * and phase 5 uses subPhase as the index of the fighter whose turn it is.
    */
   public Vector targetUnits;
   /**
    * Every fighter built from the village's units, including those whose getAction() is 3 or more
    * and so never join sides[0]. save writes these in full and stores the party only as indices
    * into this list.
    */
   public Vector allUnits;
   /**
    * Sub-step of the current phase; setPhase resets it to 0. In phase 0 it also holds the opening
    * sweep step of action 0, and in phase 5 it is the turn-order index.
    */
   private int subPhase;
   /**
    * Each entry is Object[]{text, int[]{y offset}}. The offset array is shared and is changed in
    * place by the scroll in advanceFrame.
    */
   private Vector messages;
   /**
    * One-shot flag set by setPhase. The next execute call clears it and draws nothing, so the
    * frame of a phase change is skipped.
    */
   private boolean skipDraw;
   /**
    * Outcome read in phases 11 and 12: phase 9 stores 0 after a wipe and phase 10 stores 2 on
    * escape. Phase 12 counts a loss for 0 and treats anything other than 1 as resuming the march.
    */
   public int result;
   private boolean musicSwitched;
   /**
    * Timed effects as int[] with the kind in element 0. Kind 0 is a damage number {0, 1, value,
    * color, x, y, step, delay}, kind 1 a frame animation {1, effect, x, y, depth, frame}, kind 2 a
    * unit thrown on an arc {2, direction, unitType, frame, x, y, x, y, depth, curve, tick}, and
    * kind 3 a hit marker {3, x, y, depth, timer, step}.
    */
   private Vector effectQueue;
   /**
    * One int[]{type} per enemy created, so nextLabel can count how many enemies of the same type
    * came earlier.
    */
   private Vector labelLetters;
   /**
    * -1 makes addAction append. processActions sets it to 1 while it works on the head, so actions
    * queued during that step go right after the head and in the order they were added. The finally
    * block puts it back to -1.
    */
   private int insertIndex;
   /**
    * Stack of BattleCommand windows. queueDialog inserts at index 0, so the newest command is the
    * one drawn, updated and given the cursor.
    */
   public Vector pendingActions;
   /**
    * Refreshed from village.isFinished at setup, after the party dialog and in phases 5 and 6, and
    * carried through save and load.
    */
   private boolean battleOverFlag;
   /**
    * 0 is a normal start. 1 gives the enemies slot 11 at setup, lets the enemy side make its
    * entrance, and limits the first turn order to the party. 2 does the same with the sides
    * swapped and skips the command phase. Phase 4 sets it back to 0 after the first turn order.
    */
   private int surpriseMode;
   /**
    * Set each frame in phase 5 from key code 1048576 being held, and false in every other phase.
    * It makes canFlee true.
    */
   public boolean fastForward;
   /**
    * -1 for none. Values 0 to 3 choose the prefix on the appearance messages, the sound script of
    * action 7 and the icon frame drawn in the corner.
    */
   private int traitType;
   /**
    * When true, canExecute keeps the state that load restored and only restarts the music.
    */
   public boolean isResumed;
   /**
    * One entry per scan line of the opening sweep, holding the x where that line's colored bar
    * ends. Its length is the larger of the scaled width and height.
    */
   private int[] sweepLines;
   /**
    * Counts 0 to 40 during the opening. It drives the layer slides and the HP and MP count-up in
    * the party panel, and pressing key code 1048576 jumps it to 39.
    */
   public int animProgress;
   /**
    * True while messages are on screen and waiting for input; drawMessages then shows the advance
    * icon.
    */
   private boolean showingMessages;
   /**
    * One-shot: while true, drawBattle skips the party panel, and tryDrawMessage clears it and
    * reports the message area as drawn, so that frame shows neither panel.
    */
   private boolean skipPanel;
   // 描画コマンド: 種類, 番号, 奥行き, x, y, フラグ, フレーム
   private int[][] drawCommands;
   private int cmdCount;
   /**
    * shakeMode 2 raises shakeAmount by one per frame up to 5, mode 1 lowers it to 0, and mode 0
    * leaves it as it is. drawShade turns the amount into a black overlay.
    */
   private int shakeMode;
   private int shakeAmount;
   private KeyInput screenManager;
   private GameHud inputHandler;

   @SuppressWarnings("unchecked")
   public BattleForm() {
      super(3);
      this.stage = -1;
      this.dbgcur = -1;
      this.encounter = null;
      this.battleGroup = null;
      this.cursorSprite = null;
      this.bgSprite = null;
      this.overlaySprite = null;
      this.nameSprite = null;
      this.uiSprite = null;
      this.sides = null;
      this.targetUnits = null;
      this.allUnits = null;
      this.subPhase = 0;
      this.messages = new Vector();
      this.skipDraw = false;
      this.result = 0;
      this.musicSwitched = false;
      this.effectQueue = new Vector();
      this.labelLetters = new Vector();
      this.insertIndex = -1;
      this.pendingActions = new Vector();
      this.battleOverFlag = false;
      this.surpriseMode = 0;
      this.fastForward = false;
      this.traitType = -1;
      this.isResumed = false;
      this.sweepLines = null;
      this.animProgress = 0;
      this.showingMessages = false;
      this.skipPanel = false;
      this.drawCommands = new int[100][7];
      this.cmdCount = 0;
      this.shakeMode = 0;
      this.shakeAmount = 0;
   }

   /**
    * Releases any sheets loaded earlier before loading again, so load can call this on a form that
    * already holds sheets. The four terrain sheets come from the current encounter's terrain, and
    * a -1 source leaves that sheet null.
    */
   private void loadSprites() {
      if (this.uiSprite != null) {
         this.uiSprite.release();
      }

      this.uiSprite = new SpriteSheet();
      this.uiSprite.load(RecordStorage.read(1, 17));
      Terrain terrain = this.gameState.terrains[this.encounter.terrainIndex];
      // The array holds copies of the field references, so the assignments at the end of the loop
      // are what store each new sheet back into its field.
      SpriteSheet[] sheets = new SpriteSheet[]{this.cursorSprite, this.bgSprite, this.overlaySprite, this.nameSprite};
      int[][] sources = new int[][]{{terrain.moveCost, 13}, {terrain.defenseBonus, 14}, {terrain.hitBonus, 15}, {terrain.avoidBonus, 16}};

      for(int i = 0; i < sheets.length; ++i) {
         if (sheets[i] != null) {
            sheets[i].release();
         }

         sheets[i] = null;
         if (sources[i][0] != -1) {
            // The terrain number is padded to two digits to build both file names, so 7 gives
            // "img07.inf" and "seb07.inf".
            String number = StringUtil.padLeft("" + sources[i][0], 2, '0');
            sheets[i] = new SpriteSheet("img" + number + ".inf", "seb" + number + ".inf");
            sheets[i].load(RecordStorage.read(1, sources[i][1]));
         }

         if (i == 0) {
            this.cursorSprite = sheets[i];
         }

         if (i == 1) {
            this.bgSprite = sheets[i];
         }

         if (i == 2) {
            this.overlaySprite = sheets[i];
         }

         if (i == 3) {
            this.nameSprite = sheets[i];
         }
      }
   }

   /**
    * Queues a kind-5 command, which draws an effectQueue entry. The flag lands in element 5, where
    * a 1 keeps drawEffects from mirroring it.
    */
   private void queueFloatDraw(int index, float depth, float x, float y, byte flag) {
      this.queueDrawCommand(5, index, depth, x, y, flag, 0);
   }

   /**
    * Queues a kind-4 command: a skill sprite drawn scaled with the given frame value.
    */
   private void queueSpriteDraw(int index, float depth, float x, float y, int frame) {
      this.queueDrawCommand(4, index, depth, x, y, (byte)0, frame);
   }

   private void queueEffectDraw(int type, int index, float depth, float x, float y) {
      this.queueDrawCommand(type, index, depth, x, y, (byte)0, 0);
   }

   /**
    * Stores one command row, growing the table by 50 rows when it is full. When cmdCount reaches
    * 100, a 150-row table is made with the old rows kept in place. The float depth and coordinates
    * are cast to int, so fractions are dropped toward zero.
    */
   private void queueDrawCommand(int type, int index, float depth, float x, float y, byte flag, int frame) {
      if (this.drawCommands.length <= this.cmdCount) {
         int[][] grown = new int[this.drawCommands.length + 50][];

         for(int i = 0; i < grown.length; ++i) {
            if (i < this.drawCommands.length) {
               grown[i] = this.drawCommands[i];
            } else {
               grown[i] = new int[7];
            }
         }

         this.drawCommands = grown;
      }

      int[] command = this.drawCommands[this.cmdCount];
      command[0] = type;
      command[1] = index;
      command[2] = (int)depth;
      command[3] = (int)x;
      command[4] = (int)y;
      command[5] = flag;
      command[6] = frame;
      ++this.cmdCount;
   }

   /**
    * Repeats the first part of sheet set 0 across the width. region[4] is the step between copies,
    * and the start is moved to -step < x <= 0 so the left edge is covered. With a step of 64, x =
    * 70 gives 6 and then -58; a negative x such as -10 keeps its sign under % and is used as it
    * is.
    */
   private void drawTiles(RenderCanvas canvas, SpriteSheet sheet, int x, int y) {
      this.stage = 8;
      this.dbgcur = 0;
      int[] region = sheet.sets[0].getPart(0, 0);
      int tileX = x % region[4];
      if (tileX > 0) {
         tileX -= region[4];
      }

      for(; tileX < this.keyHandler.getScaledWidth(); tileX = region[4] + tileX) {
         canvas.drawRegion(sheet.images[region[1]], region[6] + tileX, region[7] + y, region[2], region[3], region[4], region[5]);
      }
   }

   /**
    * With insertIndex at -1 the action is appended. Otherwise it goes in at insertIndex, which
    * then moves on by one, so several actions added in one step keep their order behind the head.
    */
   private void addAction(int[] action) {
      if (this.insertIndex == -1) {
         this.actionQueue.addElement(action);
      } else {
         this.actionQueue.insertElementAt(action, this.insertIndex);
         ++this.insertIndex;
      }
   }

   /**
    * Draws the battle scene at a caller-given origin for drawAll. It uses the same layer order as
    * drawBattle but with no clip, no party panel and no command markers. Any exception is caught
    * and ends the pass silently.
    */
   private void drawScene(RenderCanvas canvas, int x, int y) {
      try {
         this.stage = 7;
         this.dbgcur = 0;
         this.cmdCount = 0;
         this.dbgcur = 1;
         int[] sky = this.gameState.sceneSprite.getSkyColors();
         int red = sky[0];
         int green = sky[1];
         int blue = sky[2];

         // Sky gradient: 22 bands of 4 pixels at 2-pixel steps, each channel eased down from the
         // sky color and clamped at 0 so dark skies do not wrap to negative values.
         for(int line = 0; line < 44; line += 2) {
            int r = Interpolator.interpolateInt(red, red - 44, 44, line, 30);
            int g = Interpolator.interpolateInt(green, green - 80, 44, line, 30);
            int b = Interpolator.interpolateInt(blue, blue - 44, 44, line, 30);
            if (r < 0) {
               r = 0;
            }

            if (g < 0) {
               g = 0;
            }

            if (b < 0) {
               b = 0;
            }

            canvas.setColor(r, g, b);
            canvas.fillRect(0.0F, y + line, this.keyHandler.getScaledWidth(), 4.0F);
         }

         this.dbgcur = 2;
         canvas.setBlend(1, 216, 39);
         this.drawTiles(canvas, this.cursorSprite, this.rightSlideX + x, y + 43);
         canvas.resetBlend();
         this.drawTiles(canvas, this.bgSprite, this.centerSlideX + x, y + 43);
         this.dbgcur = 3;
         this.overlaySprite.draw(canvas, this.centerSlideX + x > 0 ? 0.0F : this.centerSlideX + x, y + 81, 0);
         this.dbgcur = 4;
         this.gameState.sceneSprite.draw(canvas, 100);
         this.dbgcur = 5;
         this.drawShade(canvas, y, this.keyHandler.getScaledWidth(), 113);
         // Centers the 240-pixel battle field. A scaled width of 400 with a scroll offset of 0
         // gives (400 - 0 - 240) / 2 = 80.
         int baseX = x + (this.keyHandler.getScaledWidth() - this.keyHandler.getScrollOffset() * 2 - 240) / 2;

         // The enemy side is queued before the party. Final order comes from the depth sort, and
         // the queue order only matters between equal depths.
         for(int side = this.sides.length - 1; side >= 0; --side) {
            this.dbgcur = 6;
            Vector members = this.sides[side];

            for(int index = 0; index < members.size(); ++index) {
               this.dbgcur = 7;
               Fighter fighter = (Fighter)members.elementAt(index);
               if (!fighter.isKnockedOut()) {
                  int offsetY;
                  int offsetX;
                  if (side == 0) {
                     offsetX = this.leftSlideX;
                     // Party fighters are dropped 12 pixels per tier unless this form is current,
                     // in which case all of them stay on one line.
                     if (this.isCurrent()) {
                        offsetY = 0;
                     } else {
                        offsetY = fighter.unit.tier * 12;
                     }
                  } else {
                     offsetY = 0;
                     offsetX = 0;
                  }

                  if (side == 1) {
                     offsetX = this.centerSlideX;
                  }

                  this.dbgcur = 8;
                  this.queueEffectDraw(side == 0 ? 0 : 1, index, fighter.posZ, (float)(offsetX + baseX), (float)(y - 52 + offsetY));
                  if (fighter.effectId != -1) {
                     this.dbgcur = 9;
                     this.queueSpriteDraw(fighter.effectId, fighter.effectZ, fighter.effectX + baseX, fighter.effectY + (y - 52), fighter.effectAlpha);
                  }
               }
            }
         }

         this.dbgcur = 10;

         // Kind-2 commands carry the animation's index, and drawEffects looks the animation up
         // again by that index, so effects must not change between queuing and drawing.
         for(int index = this.effects.size() - 1; index >= 0; --index) {
            this.queueEffectDraw(2, index, ((Animation)this.effects.elementAt(index)).scale, baseX + 0.0F, y - 52 + 0.0F);
         }

         this.dbgcur = 11;
         this.dbgcur = 12;
         this.queueHitEffects(baseX, y - 52);
         this.dbgcur = 13;
         this.sortDrawCommands();
         this.dbgcur = 14;
         this.drawEffects(canvas);
         this.dbgcur = 15;
         if (flashFrames > 0) {
            --flashFrames;
            canvas.setColor(255, 255, 255);
            canvas.setBlend(1, 128, 127);
            canvas.fillRect(0.0F, y, this.keyHandler.getScaledWidth(), 112.0F);
            canvas.resetBlend();
         }

         if (this.traitType != -1) {
            this.gameState.iconBank.draw(canvas, x + 4, y + 4, 12, this.traitType);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Darkens the scene by shakeAmount: 0 to 5 is mapped to an alpha of 0 to 128, and nothing is
    * drawn at 0.
    */
   private void drawShade(RenderCanvas canvas, int y, int width, int height) {
      if (this.shakeMode != 0) {
         int alpha = Interpolator.interpolateInt(0, 128, 5, this.shakeAmount, 0);
         if (alpha != 0) {
            canvas.setBlend(1, alpha, 255 - alpha);
            canvas.setColor(0, 0, 0);
            canvas.fillRect(0.0F, y, width, height);
            canvas.resetBlend();
         }
      }
   }

   /**
    * Draws the opening sweep for sub-steps 1 to 3 and always returns false. The colors work out to
    * green (50, 255, 50) for surpriseMode 1, red (255, 50, 50) for 2 and blue (50, 50, 255) for 0.
    */
   private boolean drawWaves(RenderCanvas canvas, int y) {
      int red = 255;
      int blue = 50;
      if (this.sweepLines != null) {
         int size;
         if (this.keyHandler.getScaledWidth() < this.keyHandler.getScaledHeight()) {
            size = this.keyHandler.getScaledHeight();
         } else {
            size = this.keyHandler.getScaledWidth();
         }

         int half = this.sweepLines.length / 2;
         int tint;
         int green;
         if (this.surpriseMode == 1) {
            tint = 50;
            green = 255;
         } else {
            tint = 255;
            green = 50;
         }

         if (this.surpriseMode == 2) {
            green = 50;
         } else {
            red = 50;
            blue = tint;
         }

         if (this.subPhase == 1) {
            for(int line = 0; line < this.sweepLines.length; ++line) {
               int distance = line - half;
               if (distance < 0) {
                  distance = -distance;
               }

               int level = 100 - distance * 100 / half;
               canvas.setColor(red * level / 100, green * level / 100, level * blue / 100);
               canvas.drawLine(size, line + y, this.sweepLines[line], line + y);
            }
         }

         // Sub-step 2 fills every line from 0 to size, covering the screen while the appearance
         // messages are queued.
         if (this.subPhase == 2) {
            for(int line = 0; line < size; ++line) {
               int distance = line - half;
               if (distance < 0) {
                  distance = -distance;
               }

               int level = 100 - distance * 100 / half;
               canvas.setColor(red * level / 100, green * level / 100, level * blue / 100);
               canvas.drawLine(0.0F, line + y, size, line + y);
            }
         }

         // Sub-step 3 draws bars from the left edge out to their shrinking sweep values; lines
         // already below 0 are skipped, which uncovers the scene underneath.
         if (this.subPhase == 3) {
            for(int line = 0; line < this.sweepLines.length; ++line) {
               if (this.sweepLines[line] >= 0) {
                  int distance = line - half;
                  if (distance < 0) {
                     distance = -distance;
                  }

                  int level = 100 - distance * 100 / half;
                  canvas.setColor(red * level / 100, green * level / 100, level * blue / 100);
                  canvas.drawLine(0.0F, line + y, this.sweepLines[line], line + y);
               }
            }
         }
      }

      return false;
   }

   /**
    * Changes the phase at once, unlike queuePhase, and resets subPhase, each party fighter's
    * phaseTimer and the message list. skipDraw makes the next execute call draw nothing.
    */
   public final void setPhase(int newPhase) {
      this.stage = 1;
      this.dbgcur = 0;
      this.skipDraw = true;
      this.phase = newPhase;
      this.subPhase = 0;
      this.dbgcur = 1;

      for(int i = 0; i < this.sides[0].size(); ++i) {
         ((Fighter)this.sides[0].elementAt(i)).phaseTimer = 0;
      }

      this.messages.removeAllElements();
   }

   /**
    * Main draw for the 240-pixel layout. It draws the scene clipped to the field, command markers,
    * the party panel at the top, then the message or command window, flee dots, trait icon and
    * buttons. Exceptions anywhere are swallowed, and the finally blocks restore the translation
    * first.
    */
   private void drawBattle(RenderCanvas canvas) {
      try {
         int originX = canvas.translateX();
         int originY = canvas.translateY();
         // When the scaled height is under 240, the scene is moved up by the difference; a taller
         // screen gives a negative shift, which is clamped to 0.
         int shift = 240 - this.keyHandler.getScaledHeight();

         try {
            if (shift < 0) {
               shift = 0;
            }

            canvas.translate(originX, originY - shift);
            this.stage = 7;
            this.dbgcur = 0;
            this.cmdCount = 0;
            this.dbgcur = 1;
            int[] sky = this.gameState.sceneSprite.getSkyColors();
            int red = sky[0];
            int green = sky[1];
            int blue = sky[2];
            int scroll = this.scrollOffset();

            // The sky grows upward by the scroll offset: scroll + 44 lines starting at y = 52 -
            // scroll, so a taller screen shows more sky above the field.
            for(int line = 0; line < scroll + 44; line += 2) {
               int r = Interpolator.interpolateInt(red, red - 44, scroll + 44, line, 30);
               int g = Interpolator.interpolateInt(green, green - 80, scroll + 44, line, 30);
               int b = Interpolator.interpolateInt(blue, blue - 44, scroll + 44, line, 30);
               if (r < 0) {
                  r = 0;
               }

               if (g < 0) {
                  g = 0;
               }

               if (b < 0) {
                  b = 0;
               }

               canvas.setColor(r, g, b);
               canvas.fillRect(0.0F, line + 52 - scroll, 240.0F, 4.0F);
            }

            canvas.setClip(0.0F, 52 - this.scrollOffset(), 240.0F, this.scrollOffset() + 112);
            this.dbgcur = 2;
            this.drawTiles(canvas, this.cursorSprite, this.rightSlideX + 0, 95);
            this.drawTiles(canvas, this.bgSprite, this.centerSlideX + 0, 95);
            this.dbgcur = 3;
            this.overlaySprite.draw(canvas, this.centerSlideX + 0, 133.0F, 0);
            this.dbgcur = 4;
            // The scene sprite is only drawn here when staging flag 6 is 1, shifted up by the
            // scroll offset and then moved back.
            if (this.gameState.staging.ints[6] == 1) {
               int sceneX = canvas.translateX();
               int sceneY = canvas.translateY();
               canvas.translate(sceneX, sceneY - this.scrollOffset());
               this.gameState.sceneSprite.draw(canvas, 100);
               canvas.translate(sceneX, sceneY);
            }

            this.dbgcur = 5;
            this.drawShade(canvas, 52 - scroll, 240, scroll + 113);

            for(int side = this.sides.length - 1; side >= 0; --side) {
               this.dbgcur = 6;
               Vector members = this.sides[side];

               for(int index = 0; index < members.size(); ++index) {
                  this.dbgcur = 7;
                  Fighter fighter = (Fighter)members.elementAt(index);
                  if (!fighter.isKnockedOut()) {
                     int offsetY;
                     int offsetX;
                     if (side == 0) {
                        offsetX = this.leftSlideX;
                        offsetY = fighter.unit.tier * 12;
                     } else {
                        offsetY = 0;
                        offsetX = 0;
                     }

                     if (side == 1) {
                        offsetX = this.centerSlideX;
                     }

                     this.dbgcur = 8;
                     this.queueEffectDraw(side == 0 ? 0 : 1, index, fighter.posZ, (float)offsetX, (float)offsetY);
                     if (fighter.effectId != -1) {
                        this.dbgcur = 9;
                        this.queueSpriteDraw(fighter.effectId, fighter.effectZ, fighter.effectX, fighter.effectY, fighter.effectAlpha);
                     }
                  }
               }
            }

            this.dbgcur = 10;

            for(int index = this.effects.size() - 1; index >= 0; --index) {
               this.queueEffectDraw(2, index, ((Animation)this.effects.elementAt(index)).scale, 0.0F, 0.0F);
            }

            this.dbgcur = 11;
            // Only the front pending command's actions are drawn, matching the single command that
            // updateMessages updates.
            if (this.pendingActions.size() > 0) {
               BattleCommand command = (BattleCommand)this.pendingActions.firstElement();

               for(int index = command.actions.size() - 1; index >= 0; --index) {
                  this.queueEffectDraw(3, index, ((Animation)command.actions.elementAt(index)).scale, 0.0F, 0.0F);
               }
            }

            this.dbgcur = 12;
            this.queueHitEffects(0, 0);
            this.dbgcur = 13;
            this.sortDrawCommands();
            canvas.resetClip();
            this.dbgcur = 14;
            this.drawEffects(canvas);
            this.dbgcur = 15;
            canvas.resetClip();
            this.drawTiles(canvas, this.nameSprite, this.leftSlideX + 0, 164);
            if (flashFrames > 0) {
               --flashFrames;
               canvas.setColor(255, 255, 255);
               canvas.setBlend(1, 128, 127);
               canvas.fillRect(0.0F, 52 - this.scrollOffset(), this.keyHandler.getScaledWidth(), this.scrollOffset() + 112);
               canvas.resetBlend();
            }

            if (this.pendingActions.size() > 0) {
               this.dbgcur = 16;
               BattleCommand command = (BattleCommand)this.pendingActions.firstElement();

               for(int index = command.pendingEntries.size() - 1; index >= 0; --index) {
                  this.dbgcur = 17;
                  int[] entry = (int[])command.pendingEntries.elementAt(index);
                  this.dbgcur = 18;
                  Fighter fighter = (Fighter)this.sides[entry[0]].elementAt(entry[1]);
                  // Party markers sit inside the fighter by tier: 25 percent of the part height
                  // for tier 0 and 60 percent for tier 1, while tier 2 keeps the full height. With
                  // a height of 40 that gives 10, 24 and 40, and any other tier gets 0.
                  if (entry[0] == 0) {
                     this.dbgcur = 19;
                     SpriteSet layer = this.uiSprite.sets[1];
                     int offset = 0;
                     int height = layer.getParts(0)[0][7];
                     if (fighter.unit.tier == 0) {
                        offset = height * 25 / 100;
                     }

                     if (fighter.unit.tier == 1) {
                        offset = height * 60 / 100;
                     }

                     if (fighter.unit.tier != 2) {
                        height = offset;
                     }

                     this.uiSprite.draw(canvas, (int)fighter.posX, height + (int)fighter.posY, 1);
                  } else if (entry[0] == 1) {
                     this.dbgcur = 20;
                     this.uiSprite.draw(canvas, (int)fighter.posX, (int)fighter.posY + 4, 0);
                  }
               }
            }
         } finally {
            canvas.translate(originX, originY);
         }

         this.dbgcur = 21;
         this.stage = 9;
         this.dbgcur = 0;
         if (!this.skipPanel) {
            int panelX = canvas.translateX();
            int panelY = canvas.translateY();

            try {
               // The party panel is 240 by 52 at the top and is shifted up with the scroll offset.
               // With touch mode 1 the march view is drawn behind it first.
               canvas.translate(panelX, panelY - this.scrollOffset());
               if (this.touchHandler.getMode() == 1) {
                  this.gameState.village.drawMarch(canvas, 0, 0, 240, this.keyHandler.getScaledHeight());
                  if (41 == this.gameState.village.animValue) {
                     this.gameState.sceneSprite.drawAt(canvas, 0, -33);
                  }
               }

               GameState.prepareGradient();

               for(int line = 0; line < 52; line += 2) {
                  canvas.setColor(Interpolator.interpolateInt(1, 20, 52, line, 0), Interpolator.interpolateInt(2, 43, 52, line, 0), Interpolator.interpolateInt(5, 73, 52, line, 0));
                  canvas.fillRect(0.0F, line, 240.0F, 2.0F);
               }

               this.dbgcur = 1;
               canvas.setColor(66, 194, 226);
               canvas.drawRect(0.0F, 0.0F, 239.0F, 51.0F);
               canvas.setColor(69, 156, 174);
               canvas.drawRect(1.0F, 1.0F, 237.0F, 49.0F);
               Vector party = this.sides[0];

               // Three slot frames 79 pixels apart starting at x = 2, with bright dividers after
               // the first two.
               for(int slot = 0; slot < 3; ++slot) {
                  canvas.setColor(69, 156, 174);
                  canvas.drawRect(slot * 79 + 2, 1.0F, 77.0F, 49.0F);
                  canvas.setColor(21, 104, 112);
                  canvas.drawRect(slot * 79 + 3, 2.0F, 75.0F, 47.0F);
                  if (slot < 2) {
                     canvas.setColor(66, 194, 226);
                     canvas.fillRect(slot * 79 + 80, 1.0F, 1.0F, 50.0F);
                  }
               }

               this.dbgcur = 2;
               // Slots named by the front command's pending entries for side 0 get a blue gradient
               // marking them as selected.
               if (this.pendingActions.size() > 0) {
                  BattleCommand command = (BattleCommand)this.pendingActions.firstElement();

                  for(int index = command.pendingEntries.size() - 1; index >= 0; --index) {
                     int[] entry = (int[])command.pendingEntries.elementAt(index);
                     if (entry[0] == 0) {
                        GameState.prepareGradient();

                        for(int line = 0; line < 48; line += 2) {
                           canvas.setColor(Interpolator.interpolateInt(0, 30, 48, line, 0), Interpolator.interpolateInt(10, 30, 48, line, 0), Interpolator.interpolateInt(140, 255, 48, line, 0));
                           canvas.fillRect(entry[1] * 79 + 3, line + 2, 76.0F, 2.0F);
                        }
                     }
                  }
               }

               this.dbgcur = 3;

               for(int slot = 0; slot < 3; ++slot) {
                  // Slots past the party size are dimmed in 80-pixel blocks, so a two-member party
                  // shows a dark third slot.
                  if (slot >= party.size()) {
                     canvas.setBlend(1, 180, 75);
                     canvas.setColor(0, 0, 0);
                     canvas.fillRect(slot * 80, 0.0F, 80.0F, 52.0F);
                     canvas.resetBlend();
                  } else {
                     Fighter fighter = (Fighter)party.elementAt(slot);
                     Unit unit = fighter.unit;
                     int left = slot * 79 + 2;
                     this.dbgcur = 4;
                     // A knocked-out member gets a red frame and a dark-red gradient. The middle
                     // slot redraws its whole outline, while slots 0 and 2 repaint only the outer
                     // edge strip.
                     if (fighter.isKnockedOut()) {
                        canvas.setColor(205, 79, 23);
                        canvas.drawRect(left, 0.0F, 77.0F, 51.0F);
                        canvas.setColor(155, 70, 35);
                        canvas.drawRect(left, 1.0F, 77.0F, 49.0F);
                        canvas.setColor(103, 22, 0);
                        canvas.drawRect(left + 1, 2.0F, 75.0F, 47.0F);
                        GameState.prepareGradient();

                        for(int line = 0; line < 46; line += 2) {
                           canvas.setColor(Interpolator.interpolateInt(3, 53, 46, line, 0), Interpolator.interpolateInt(3, 22, 46, line, 0), Interpolator.interpolateInt(2, 0, 46, line, 0));
                           canvas.fillRect(left + 2, line + 3, 74.0F, 2.0F);
                        }

                        if (slot != 0 && slot != 2) {
                           canvas.setColor(205, 79, 23);
                           canvas.drawRect(80.0F, 0.0F, 79.0F, 51.0F);
                        } else {
                           canvas.setColor(205, 79, 23);
                           canvas.fillRect(slot == 0 ? 0.0F : 238.0F, 0.0F, 2.0F, 52.0F);
                           canvas.setColor(155, 70, 35);
                           canvas.fillRect(slot == 0 ? 1.0F : 239.0F, 1.0F, 1.0F, 50.0F);
                        }
                     }

                     this.dbgcur = 5;
                     canvas.setColor(fighter.isKnockedOut() ? RenderCanvas.rgb(131, 66, 22) : RenderCanvas.rgb(164, 164, 164));
                     canvas.drawText(unit.name, left + 20 - 4 - 2, 5.0F);
                     if (!fighter.isKnockedOut()) {
                        unit.drawIcon(canvas, left + 7 - 2 - 2, 6);
                        if (unit.hidden == 0 && this.frameCount / 20 % 2 == 0) {
                           this.gameState.iconBank.draw(canvas, left + 7 - 2 - 2, 6.0F, 64, 1);
                        }

                        this.dbgcur = 6;
                        canvas.setColor(107, 166, 178);
                        canvas.drawText("HP", left + 7 - 2 - 2, 20.0F);
                        canvas.drawText("MP", left + 7 - 2 - 2, 36.0F);
                        // HP and MP are kept times 100 so that, while phase is 0 and animProgress
                        // is under 40, the interpolated count-up keeps fractions; the shown
                        // numbers divide by 100 again.
                        int hp = fighter.getStat(0) * 100;
                        int mp = fighter.getStat(1) * 100;
                        int maxHp = fighter.getMaxStat(0);
                        int maxMp = fighter.getMaxStat(1);
                        if (this.phase == 0 && this.animProgress < 40) {
                           hp = Interpolator.interpolateInt(0, fighter.getStat(0) * 100, 40, this.animProgress, 80);
                           mp = Interpolator.interpolateInt(0, fighter.getStat(1) * 100, 40, this.animProgress, 80);
                        }

                        // Low HP is 30 percent of the maximum or less; 25 of 100 is red and 31 of
                        // 100 is not.
                        boolean low = fighter.getStat(0) * 100 / maxHp <= 30;
                        this.gameState.drawNumber(canvas, low ? 54 : 49, (long)(hp / 100), left + 25 - 1 - 2, 19);
                        this.dbgcur = 7;
                        // Bar width out of 57 pixels: a shown HP of 45 (4500) against a maximum of
                        // 90 gives 4500 * 100 / 9000 = 50 percent, so 28 pixels.
                        int hpRate = hp * 100 / (maxHp * 100);
                        canvas.setColor(77, 77, 77);
                        canvas.fillRect(left + 21 - 1 - 2 - 3, 30.0F, 57.0F, 2.0F);
                        canvas.setColor(low ? RenderCanvas.rgb(251, 78, 22) : RenderCanvas.rgb(26, 255, 174));
                        canvas.fillRect(left + 21 - 1 - 2 - 3, 30.0F, hpRate * 57 / 100, 2.0F);
                        this.gameState.drawNumber(canvas, 49, (long)(mp / 100), left + 25 - 1 - 2, 34);
                        int mpRate = mp * 100 / (maxMp * 100);
                        canvas.setColor(77, 77, 77);
                        canvas.fillRect(left + 21 - 1 - 2 - 3, 45.0F, 57.0F, 2.0F);
                        canvas.setColor(26, 255, 174);
                        canvas.fillRect(left + 21 - 1 - 2 - 3, 45.0F, mpRate * 57 / 100, 2.0F);
                        this.dbgcur = 8;
                        // Rage gauge out of 47 pixels: a rage of 50 gives 23. A stunned fighter
                        // shows its stun turns out of 3 instead, so 2 turns give 66 * 47 / 100 =
                        // 31, and the bar blinks every 8 frames.
                        int rage = fighter.rage * 100 / 100;
                        canvas.setColor(0, 0, 0);
                        canvas.fillRect(left + 76 - 2, 3.0F, 3.0F, 47.0F);
                        int gauge = rage * 47 / 100;
                        boolean alert = fighter.isStunned() || fighter.isRageReady();
                        boolean visible = true;
                        if (fighter.isStunned()) {
                           gauge = fighter.stunTurns * 100 / 3 * 47 / 100;
                           visible = this.frameCount / 8 % 2 == 0;
                        }

                        if (visible) {
                           canvas.setColor(alert ? RenderCanvas.rgb(247, 12, 0) : RenderCanvas.rgb(49, 101, 173));
                           canvas.fillRect(left + 76 - 2, 47 - gauge + 3, 3.0F, gauge);
                           // The lighter inner strip is 2 pixels narrower and 2 pixels shorter, so
                           // it is only drawn when the gauge is taller than 2 pixels.
                           if (gauge - 2 > 0) {
                              canvas.setColor(alert ? RenderCanvas.rgb(255, 63, 52) : RenderCanvas.rgb(64, 133, 230));
                              float top = 47 - gauge + 5 - 1;
                              gauge -= 2;
                              canvas.fillRect(left + 76 - 2, top, 2.0F, gauge);
                           }
                        }
                     }
                  }
               }
            } catch (Exception e) {
               throw e;
            } finally {
               canvas.translate(panelX, panelY);
            }
         }

         this.dbgcur = 22;
         int panelTop;
         // The wide layout lifts the lower panel by 240 minus the scaled height, the same shift
         // the scene got.
         if (this.isWideLayout()) {
            panelTop = 164 - (240 - this.keyHandler.getScaledHeight());
         } else {
            panelTop = 164;
         }

         // The plain message panel and HUD are drawn only when tryDrawMessage did not draw a
         // command window or consume skipPanel.
         if (!this.tryDrawMessage(canvas, panelTop)) {
            GameState.prepareGradient();

            for(int line = 0; line < 70; line += 2) {
               canvas.setColor(Interpolator.interpolateInt(1, 20, 52, line, 50), Interpolator.interpolateInt(2, 43, 52, line, 50), Interpolator.interpolateInt(5, 73, 52, line, 50));
               canvas.fillRect(0.0F, panelTop + 3 + line, 240.0F, 2.0F);
            }

            canvas.setColor(11, 62, 99);
            canvas.drawRect(-1.0F, panelTop + 0, 241.0F, 75.0F);
            canvas.drawRect(0.0F, panelTop + 2, 239.0F, 71.0F);
            canvas.setColor(126, 193, 241);
            ++panelTop;
            canvas.drawRect(-1.0F, panelTop, 241.0F, 73.0F);
            this.drawHud(canvas);
         }

         this.dbgcur = 23;
         // While canFlee holds, one to three dots cycle every 12 frames near the bottom left.
         if (this.canFlee()) {
            this.dotCounter = (this.dotCounter + 1) % Integer.MAX_VALUE;
            int dots = this.dotCounter / 12 % 3 + 1;

            for(int dot = 0; dot < dots; ++dot) {
               this.gameState.iconBank.draw(canvas, dot * 5 + 4, 230 - shift, 19, 1);
            }
         } else {
            this.dotCounter = 0;
         }

         if (this.traitType != -1) {
            this.gameState.iconBank.draw(canvas, 4.0F, 56.0F, 12, this.traitType);
         }

         // Phases 9 and 7 put button 4 on the HUD.
         if (this.phase == 9 || this.phase == 7) {
            GameHud.createButton(4);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Returns true when it consumed skipPanel or drew the front command's window, which happens
    * when that command's counter is 1 or 2. Dropping the counter from 2 back to 1 pairs with
    * updateMessages, which raises 1 to 2 after each update, so the counter stays in the running
    * range.
    */
   private boolean tryDrawMessage(RenderCanvas canvas, int y) {
      try {
         if (this.skipPanel) {
            this.skipPanel = false;
            return true;
         }

         if (this.pendingActions.size() > 0) {
            BattleCommand command = (BattleCommand)this.pendingActions.firstElement();
            if (command.counter == 2 || command.counter == 1) {
               GameState.prepareGradient();

               for(int line = 0; line < 70; line += 2) {
                  canvas.setColor(Interpolator.interpolateInt(1, 20, 52, line, 50), Interpolator.interpolateInt(2, 43, 52, line, 50), Interpolator.interpolateInt(5, 73, 52, line, 50));
                  canvas.fillRect(0.0F, y + 3 + line, 240.0F, 2.0F);
               }

               canvas.setColor(11, 62, 99);
               canvas.drawRect(-1.0F, y + 0, 241.0F, 75.0F);
               canvas.drawRect(0.0F, y + 2, 239.0F, 71.0F);
               canvas.setColor(126, 193, 241);
               canvas.drawRect(-1.0F, y + 1, 241.0F, 73.0F);
               command.draw(canvas, y);
               if (command.counter == 2) {
                  command.counter = 1;
               }

               return true;
            }
         }
      } catch (Exception e) {
      }

      return false;
   }

   /**
    * Returns 'A' for the first enemy of a type, 'B' for the second and so on, capped at 'Z', then
    * records this type for later calls.
    */
   private char nextLabel(int type) {
      this.stage = 3;
      this.dbgcur = 0;
      char label = 'A';

      for(int i = 0; i < this.labelLetters.size(); ++i) {
         if (((int[])this.labelLetters.elementAt(i))[0] == type) {
            ++label;
            if ('Z' < label) {
               label = 'Z';
            }
         }
      }

      this.labelLetters.addElement(new int[]{type});
      return label;
   }

   /**
    * Letter for a script speaker: counts reward entries of the same type among the first limit
    * entries. With reward types [5, 7, 5], limit 2 and type 5, the count is 1, which gives 'B'. It
    * counts reward entries, not spawned enemies.
    */
   private char labelFor(int type, int limit) {
      int count = 0;
      this.stage = 4;
      this.dbgcur = 0;
      int sameType = 0;

      for(int i = 0; i < this.battleGroup.rewards.length && i < limit; ++i) {
         if (this.battleGroup.rewards[i][0] == type) {
            ++sameType;
         }
      }

      int letter = 65;

      for(; count < sameType; ++count) {
         ++letter;
         letter = (char)letter;
         if (90 < letter) {
            letter = 90;
         }
      }

      return (char)letter;
   }

   /**
    * Draws the sorted commands. Kinds: 0 party fighter, 1 enemy fighter, 2 an entry of effects, 3
    * an action of the front pending command, 4 a skill sprite, 5 an effectQueue entry.
    * SpriteSet.mirrored and Unit.enabled are statics. They are reset in the finally after every
    * command so that one mirrored fighter does not mirror the next draw.
    */
   private void drawEffects(RenderCanvas canvas) {
      for(int i = 0; i < this.cmdCount; ++i) {
         int[] command = this.drawCommands[i];

         try {
            // Mirroring applies only when this form is not current, the command has flag 0 and
            // depth under 10. Party fighters at depth 0 are mirrored, enemies at 42 are not, and
            // damage numbers carry flag 1.
            SpriteSet.mirrored = !this.isCurrent() && command[5] == 0 && command[2] < 10;
            if (command[0] != 0 && command[0] != 1) {
               if (command[0] == 2) {
                  Animation animation = (Animation)this.effects.elementAt(command[1]);
                  int drawX = (int)animation.offsetX + command[3];
                  int drawY = (int)animation.offsetY;
                  animation.draw(canvas, drawX, command[4] + drawY);
               } else if (command[0] == 3) {
                  if (this.pendingActions.size() > 0) {
                     ((Animation)((BattleCommand)this.pendingActions.firstElement()).actions.elementAt(command[1])).draw(canvas, command[3], command[4]);
                  }
               } else if (command[0] == 4) {
                  this.gameState.skills[command[1]].drawScaled(canvas, command[3], command[4], command[6]);
               } else if (command[0] == 5) {
                  int index = command[1];
                  int baseX = command[3];
                  int baseY = command[4];
                  this.stage = 14;
                  this.dbgcur = 0;

                  try {
                     int[] effect = (int[])this.effectQueue.elementAt(index);
                     if (effect[0] == 0) {
                        // A damage number appears once its delay has run out. Step 5 and on uses
                        // sprite variant 1, step 7 lifts it by one pixel and step 9 lowers it by
                        // one. Color 0 picks font 55, and any other color picks 49.
                        if (effect[7] <= 0) {
                           int variant = 0;
                           int lift = 0;
                           if (5 <= effect[6]) {
                              variant = 1;
                           }

                           if (effect[6] == 7) {
                              lift = 1;
                           }

                           int offset = effect[6] == 9 ? -1 : lift;
                           this.uiSprite.draw(canvas, effect[4] + baseX, offset + effect[5] + baseY, 2, variant);
                           int[] bounce = NUMBER_BOUNCE;
                           int font = 49;
                           if (effect[3] == 0) {
                              font = 55;
                           }

                           GameState.drawBouncingNumber(canvas, "" + effect[2], font, effect[4] + baseX, effect[5] - 11 - 5 + 2 + baseY, bounce, effect[6]);
                        }
                     } else if (effect[0] == 1) {
                        this.gameState.drawFrame(canvas, effect[2] + baseX, effect[3] + baseY, effect[1], effect[5]);
                     } else if (effect[0] == 2) {
                        // The thrown unit follows a curve from its start through (x + reach, y -
                        // 240) to (x + 2 * reach, y), where reach is -120 for direction 0 and 120
                        // otherwise. The curve parameter is element 9, which starts negative, so
                        // the unit waits at its start until the parameter reaches 0.
                        int reach;
                        if (effect[1] == 0) {
                           reach = -120;
                        } else {
                           reach = 120;
                        }

                        int[] point = new int[]{effect[4], effect[5]};
                        if (effect[9] >= 0) {
                           Interpolator.bezierPoint(effect[4], effect[5], effect[4] + reach, effect[5] - 240, reach * 2 + effect[4], effect[5], effect[9], point);
                        }

                        this.gameState.units[effect[2]].drawWithFrame(canvas, point[0] + baseX, effect[5] + baseY, point[1] - effect[5], effect[3], 0);
                        this.gameState.drawFrame(canvas, effect[4] + baseX, effect[5] + 4 + baseY, 16, effect[10]);
                     } else if (effect[0] == 3) {
                        this.gameState.iconBank.draw(canvas, effect[1] + baseX, effect[2] + baseY, 54, 0);
                        // A hit marker's icon is drawn from the start. Once its timer goes below
                        // 0, frame step / 2 of set 19 is drawn above it for two draw passes per
                        // frame, plus a second icon from frame 3 on.
                        if (effect[4] < 0 && effect[5] < this.gameState.cellCount(19) * 2) {
                           this.gameState.drawFrame(canvas, effect[1] + baseX, effect[2] - 17 - 6 + baseY, 19, effect[5] / 2);
                           if (2 < effect[5] / 2) {
                              this.gameState.iconBank.draw(canvas, effect[1] - 15 + baseX, effect[2] - 17 - 6 - 6 + 2 + baseY, 12);
                           }
                        }
                     }
                  } catch (Exception e) {
                  }
               }
            } else {
               // Fighter kinds 0 and 1 pick the side, and Unit.enabled copies the mirroring
               // decision so the fighter's own drawing mirrors as well.
               Fighter fighter = (Fighter)this.sides[command[0] == 0 ? 0 : 1].elementAt(command[1]);
               Unit.enabled = SpriteSet.mirrored;
               fighter.draw(canvas, command[3], command[4], this.gameState.terrains[this.encounter.terrainIndex].isPassable());
            }
         } finally {
            SpriteSet.mirrored = false;
            Unit.enabled = false;
         }
      }
   }

   /**
    * Queues entrance action 6 for a side, in state 0 with element 2 set to 1; state 0 resets
    * element 2 to 0 before using it.
    */
   private void queueEntrance(int side) {
      this.addAction(new int[]{6, 0, 1, side});
   }

   /**
    * Damage numbers get depth -100 so the descending sort draws them last, on top. Frame
    * animations and hit markers take their depth from the entry, and thrown units from element 8.
    */
   private void queueHitEffects(int x, int y) {
      this.stage = 13;
      this.dbgcur = 0;

      for(int i = this.effectQueue.size() - 1; i >= 0; --i) {
         int[] effect = (int[])this.effectQueue.elementAt(i);
         if (effect[0] == 0) {
            this.dbgcur = 1;
            this.queueFloatDraw(i, -100.0F, x + 0, y + 0, (byte)1);
         } else if (effect[0] == 1) {
            this.dbgcur = 2;
            this.queueEffectDraw(5, i, (float)effect[4], (float)(x + 0), (float)(y + 0));
         } else if (effect[0] == 2) {
            this.dbgcur = 3;
            this.queueFloatDraw(i, (float)effect[8], (float)(x + 0), (float)(y + 0), (byte)0);
         } else if (effect[0] == 3) {
            this.dbgcur = 4;
            this.queueEffectDraw(5, i, (float)effect[3], (float)(x + 0), (float)(y + 0));
         }
      }
   }

   /**
    * Builds a fresh battle: sprite sheets, the party from village units that have an action,
    * rolled enemies from battleGroup's reward entries, their positions and rows, surprise mode and
    * music. It needs encounter and battleGroup from setEncounter, and it is called from
    * canExecute.
    */
   private void setupBattle() {
      this.stage = 2;
      this.dbgcur = 0;

      try {
         this.dbgcur = 1;
         this.loadSprites();
         this.dbgcur = 2;
         this.labelLetters = new Vector();
         this.targetUnits = new Vector();
         this.allUnits = new Vector();
         // Three fresh members of one element fight as a group (Unit.hidden 0).
         this.gameState.village.tryFormGroup();
         Vector members = this.gameState.village.buildings;

         for(int i = 0; i < members.size(); ++i) {
            Unit member = (Unit)members.elementAt(i);
            if (member.hasAction()) {
               this.allUnits.addElement(new Fighter(0, member, 0, this));
            }
         }

         // allUnits is sorted by priority before the party is picked, so the order of sides[0] and
         // the slot each member draws in follow that sort.
         Unit.sortByPriority(this.allUnits);
         this.dbgcur = 3;
         this.sides = new Vector[2];
         this.sides[0] = new Vector();
         this.sides[1] = new Vector();

         for(int i = 0; i < this.allUnits.size(); ++i) {
            Fighter fighter = (Fighter)this.allUnits.elementAt(i);
            if (fighter.unit.getAction() < 3) {
               fighter.benchState = 0;
               this.sides[0].addElement(fighter);
            }
         }

         this.dbgcur = 4;
         // Members are 58 pixels apart and centered in room for three. Two members give a margin
         // of 29, so posX is 47 and 105.
         int margin = (3 - this.sides[0].size()) * 58 / 2;

         for(int index = 0; index < this.sides[0].size(); ++index) {
            Fighter fighter = (Fighter)this.sides[0].elementAt(index);
            fighter.posX = index * 58 + 26 + margin - 8;
            int top;
            if (this.isCurrent()) {
               top = -25;
            } else {
               top = 0;
            }

            top += 157;
            fighter.posY = top;
            fighter.posZ = 0.0F;
         }

         this.dbgcur = 5;

         for(int entry = 0; entry < this.battleGroup.rewards.length; ++entry) {
            int type = this.battleGroup.rewards[entry][0];
            // Each reward entry rolls its count between elements 1 and 2. Each enemy's level is
            // within one of the linked action's level, or of encounter.timer when there is no
            // link, clamped to 1 to 99.
            int count = GameState.randomBetween(this.battleGroup.rewards[entry][1], this.battleGroup.rewards[entry][2]);

            for(int n = 0; n < count; ++n) {
               int level;
               if (this.encounter.getLinkedAction() != null) {
                  level = GameState.clampInt(GameState.randomBetween(this.encounter.getLinkedAction().level - 1, this.encounter.getLinkedAction().level + 1), 1, 99);
               } else {
                  level = GameState.clampInt(GameState.randomBetween(this.encounter.timer - 1, this.encounter.timer + 1), 1, 99);
               }

               this.dbgcur = 6;
               Unit unit = this.gameState.units[type].copyAtLevel(level);
               unit.lastExp = this.gameState.units[type].exp;
               this.dbgcur = 7;
               if (this.encounter.getLinkedAction() != null) {
                  unit.rankBonus = Unit.randomGrade(this.encounter.getLinkedAction().level);
               } else {
                  unit.rankBonus = Unit.randomGrade(this.encounter.timer);
               }

               // Stat scale in percent: 100 plus rankBonus times 10 to 15, plus 10 to 15 more when
               // the element matches the encounter, plus half the base level, plus -10 to 10. Rank
               // 2 with a roll of 12 gives 124, a match with 10 gives 134, base level 20 adds 10
               // to make 144, and a roll of -5 leaves 139.
               int rate = unit.rankBonus * GameState.randomBetween(10, 15) + 100;
               this.dbgcur = 8;
               int elementRate = unit.elementType == this.encounter.element ? rate + GameState.randomBetween(10, 15) : rate;
               int levelRate = (this.encounter.getLinkedAction() != null ? this.encounter.getLinkedAction().level * 5 / 10 : this.encounter.timer * 5 / 10) + elementRate;
               int scale = GameState.randomBetween(-10, 10) + levelRate;
               int[] stats = unit.getStats();

               for(int s = 0; s < stats.length; ++s) {
                  stats[s] = stats[s] * scale / 100;
               }

               this.dbgcur = 9;
               // Stats are recalculated twice, at the rolled level and then at base / 3 + level.
               // With village flag 13 that second level gets 10 added, then half of itself and the
               // base again. Base 20 and level 21 give 27, or 37 + 18 + 20 = 75 with the flag.
               unit.recalcStats(level);
               int statLevel;
               int baseLevel;
               if (this.encounter.getLinkedAction() != null) {
                  statLevel = this.encounter.getLinkedAction().level / 3 + level;
                  baseLevel = this.encounter.getLinkedAction().level;
               } else {
                  statLevel = this.encounter.timer / 3 + level;
                  baseLevel = this.encounter.timer;
               }

               if (this.gameState.village.isUnlocked(13)) {
                  statLevel += 10;
                  statLevel = statLevel + statLevel / 2 + baseLevel;
               }

               this.dbgcur = 10;
               unit.recalcStats(statLevel);
               this.dbgcur = 11;
               unit.applySkills(false);
               this.dbgcur = 12;
               unit.setStat(-1, GameState.randomBetween(1, (unit.rankBonus + 1) * 2));
               this.dbgcur = 13;
               // cap starts near rank = rankBonus + 1 from a roll of 0 to 100: under 5 gives rank
               // + 1, under 15 gives rank - 2, under 70 gives rank - 1, under 95 gives rank - 1 or
               // rank, and the rest give rank.
               int roll = GameState.randomOrZero(101);
               int rank = unit.rankBonus + 1;
               if (roll < 5) {
                  unit.cap = rank + 1;
               } else if (roll < 15) {
                  unit.cap = rank - 2;
               } else if (roll < 70) {
                  unit.cap = rank - 1;
               } else if (roll < 95) {
                  unit.cap = GameState.randomBetween(rank - 1, rank);
               } else {
                  unit.cap = rank;
               }

               // Ranks of 3 and up then have a 25, 50, 70 or 100 percent chance of dropping to
               // rank - 1, or to rank - 2 on a further roll for rank 4 and up. Lower ranks with
               // cap under rank have a 25 or 50 percent chance of rising back to rank.
               if (3 <= rank) {
                  int chance = 100;
                  if (rank == 3) {
                     chance = 25;
                  }

                  if (rank == 4) {
                     chance = 50;
                  }

                  if (rank == 5) {
                     chance = 70;
                  }

                  if (GameState.randomOrZero(101) <= chance) {
                     if (4 <= rank && GameState.randomOrZero(101) <= 70) {
                        unit.cap = rank - 2;
                     } else {
                        unit.cap = rank - 1;
                     }
                  }
               } else if (rank < 3 && unit.cap < rank) {
                  int chance = 100;
                  if (rank == 1) {
                     chance = 25;
                  }

                  if (rank == 2) {
                     chance = 50;
                  }

                  if (GameState.randomOrZero(101) <= chance) {
                     unit.cap = rank;
                  }
               }

               // The result is clamped to 1 to 5. Rank 1 with a roll of 50 gives 0, which ends at
               // 1 whether or not the raise roll hits.
               if (unit.cap <= 0) {
                  unit.cap = 1;
               }

               if (5 < unit.cap) {
                  unit.cap = 5;
               }

               // With a link, the link is recorded on both the unit and its type, so the type
               // keeps the last link seen. Without one, only the type's seen flag battleE is cleared.
               if (this.encounter.getLinkedAction() != null) {
                  this.gameState.units[type].battleA = unit.linkA = this.encounter.getLinkedAction().getItem().index;
                  this.gameState.units[type].battleB = unit.linkB = this.encounter.getLinkedAction().index;
               } else {
                  this.gameState.units[type].battleE = 0;
               }

               this.dbgcur = 14;
               // The type keeps the highest level and rankBonus ever rolled for it.
               if (this.gameState.units[type].battleC < unit.level) {
                  this.gameState.units[type].battleC = unit.level;
               }

               if (this.gameState.units[type].battleD < unit.rankBonus) {
                  this.gameState.units[type].battleD = unit.rankBonus;
               }

               this.sides[1].addElement(new Fighter(1, unit, this.nextLabel(type), this));
            }
         }

         this.dbgcur = 15;
         Vector enemies = this.sides[1];
         // Enemies are 32 pixels apart starting near x = 160, centered in room for three. A lone
         // enemy gets a margin of 32 and stands at 192, and depth 42 puts it behind the party at
         // 0.
         int enemyMargin = (3 - enemies.size()) * 32 / 2;

         for(int index = 0; index < enemies.size(); ++index) {
            Fighter fighter = (Fighter)enemies.elementAt(index);
            fighter.posX = index * 32 + 136 + 12 + 12 + enemyMargin;
            fighter.posY = 115.0F;
            fighter.posZ = 42.0F;
         }

         this.dbgcur = 16;

         // Rows are set from allUnits and then from both sides; party fighters are in both lists
         // and so get setRows twice.
         for(int i = 0; i < this.allUnits.size(); ++i) {
            ((Fighter)this.allUnits.elementAt(i)).setRows(this.sides[0], this.sides[1]);
         }

         this.dbgcur = 17;

         for(int side = 0; side < this.sides.length; ++side) {
            for(int index = 0; index < this.sides[side].size(); ++index) {
               ((Fighter)this.sides[side].elementAt(index)).setRows(this.sides[0], this.sides[1]);
            }
         }

         this.messages = new Vector();
         this.battleOverFlag = this.gameState.village.isFinished();
         this.dbgcur = 18;
         // Group kind 1 can roll a surprise: when randomOrZero(100) exceeds 80, a second roll of
         // 50 or less gives mode 1 and the rest give mode 2. The music chosen here is replaced at
         // the end, where the track row depends only on battleGroup.level.
         if (this.battleGroup.kind == 1) {
            this.activeBgm = BGM_TABLE[0];
            this.gameState.playBgm(this.activeBgm[0]);
            if (GameState.randomOrZero(100) > 80) {
               if (GameState.randomOrZero(100) <= 50) {
                  this.surpriseMode = 1;

                  for(int i = 0; i < this.sides[1].size(); ++i) {
                     Fighter fighter = (Fighter)this.sides[1].elementAt(i);
                     if (!fighter.isKnockedOut()) {
                        fighter.slot = 11;
                     }
                  }
               } else {
                  this.surpriseMode = 2;

                  for(int i = 0; i < this.sides[0].size(); ++i) {
                     Fighter fighter = (Fighter)this.sides[0].elementAt(i);
                     if (!fighter.isKnockedOut()) {
                        fighter.slot = 11;
                     }
                  }
               }
            } else {
               this.surpriseMode = 0;
            }
         } else {
            this.surpriseMode = 0;
         }

         this.dbgcur = 19;
         this.activeBgm = BGM_TABLE[this.battleGroup.level == 0 ? 1 : 0];
         this.gameState.playBgm(this.activeBgm[0]);
      } catch (Exception e) {
         throw e;
      }
   }

   // 行動キューを先頭から処理する。待ちが生じたら false を返す。
   private boolean processActions() {
      // The head is handled by type. Each branch either removes it and continues with the next
      // head in the same frame, or breaks and leaves it for the next frame. advanceFrame runs the
      // phase logic only once the queue is empty.
      this.stage = 3;
      this.dbgcur = 0;

      while(this.actionQueue.size() > 0) {
         this.insertIndex = 1;

         try {
            this.dbgcur = 1;
            int[] action = (int[])this.actionQueue.firstElement();
            int type = action[0];
            // Type 0 is the opening. Sub-step 0 starts each sweep line between size and 2 * size,
            // sub-step 1 pulls them in by 40 per frame until all reach 0, sub-step 2 restarts them
            // and sub-step 3 pulls them out again. With a size of 320, a line starting at 640
            // reaches 0 in 16 frames.
            if (type == 0) {
               this.dbgcur = 2;
               this.stage = 10;
               this.dbgcur = 0;
               int size;
               if (this.keyHandler.getScaledWidth() < this.keyHandler.getScaledHeight()) {
                  size = this.keyHandler.getScaledHeight();
               } else {
                  size = this.keyHandler.getScaledWidth();
               }

               int half = size / 2;
               if (this.subPhase == 0) {
                  this.dbgcur = 1;
                  this.animProgress = 0;
                  this.sweepLines = new int[size];

                  for(int i = 0; i < this.sweepLines.length; ++i) {
                     this.sweepLines[i] = GameState.randomBetween(-half, half) + size + half;
                  }

                  this.subPhase = 1;
               } else if (this.subPhase == 1) {
                  this.dbgcur = 2;
                  boolean done = true;

                  for(int i = 0; i < this.sweepLines.length; ++i) {
                     this.sweepLines[i] -= 40;
                     if (this.sweepLines[i] > 0) {
                        done = false;
                     }

                     if (this.sweepLines[i] < 0) {
                        this.sweepLines[i] = 0;
                     }
                  }

                  if (done) {
                     // When the first sweep closes, the screen is covered and the intro lines are
                     // queued: one appearance line per enemy with the trait phrase in yellow
                     // markup, or two lines for a surprise start.
                     if (this.surpriseMode == 0) {
                        this.dbgcur = 3;
                        String trait = "";
                        if (this.traitType == 0) {
                           trait = "朝型体質の";
                        }

                        if (this.traitType == 1) {
                           trait = "健康的な";
                        }

                        if (this.traitType == 2) {
                           trait = "夕暮好きの";
                        }

                        String prefix = this.traitType == 3 ? "夜行性の" : trait;

                        for(int i = 0; i < this.sides[1].size(); ++i) {
                           this.addMessage("<co=255,255,0>" + prefix + "</co>" + ((Fighter)this.sides[1].elementAt(i)).getDisplayName() + "があらわれた!");
                        }
                     } else if (this.surpriseMode == 1) {
                        this.addMessage("");
                        this.addMessage("先制攻撃のチャンスだ!");
                     } else if (this.surpriseMode == 2) {
                        this.addMessage("");
                        this.addMessage("不意を突かれた!");
                     }

                     this.subPhase = 2;
                  }
               } else if (this.subPhase == 2) {
                  this.dbgcur = 4;
                  this.subPhase = 3;

                  for(int i = 0; i < this.sweepLines.length; ++i) {
                     this.sweepLines[i] = GameState.randomBetween(-half, half) + size + half;
                  }
               } else if (this.subPhase == 3) {
                  this.dbgcur = 4;

                  for(int i = 0; i < this.sweepLines.length; ++i) {
                     this.sweepLines[i] -= 40;
                  }
               }

               this.dbgcur = 5;
               boolean finished;
               // From sub-step 2, animProgress counts to 40 while the layers slide in. Reaching 40
               // zeroes the slides and subPhase and finishes the action, and key code 1048576
               // skips to frame 39.
               if (2 <= this.subPhase) {
                  ++this.animProgress;
                  if (this.animProgress >= 40) {
                     this.rightSlideX = 0;
                     this.centerSlideX = 0;
                     this.leftSlideX = 0;
                     this.subPhase = 0;
                     finished = true;
                  } else {
                     if (this.screenManager.isPressed(1048576)) {
                        this.animProgress = 39;
                     }

                     this.rightSlideX = Interpolator.interpolateInt(20, 0, 40, this.animProgress, 80);
                     this.centerSlideX = Interpolator.interpolateInt(-180, 0, 40, this.animProgress, 80);
                     this.leftSlideX = Interpolator.interpolateInt(180, 0, 40, this.animProgress, 80);
                     finished = false;
                  }
               } else {
                  finished = false;
               }

               if (finished) {
                  this.actionQueue.removeElementAt(0);
                  continue;
               }
               break;
            }

            // Type 1 applies a phase change that queuePhase queued, in order with the other
            // actions.
            if (type == 1) {
               this.dbgcur = 3;
               this.setPhase(action[1]);
               this.actionQueue.removeElementAt(0);
               continue;
            }

            // Type 2 is the command menu. With canEscape set, it resets targets and queues phase 3
            // at once. Otherwise it pushes a BattleCommand(0) and waits in state 1 until
            // updateMessages reports no running command.
            if (type == 2) {
               this.dbgcur = 4;
               if (action[1] == 0) {
                  if (this.canEscape) {
                     this.dbgcur = 5;
                     this.resetTargets();
                     this.queuePhase(3);
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  this.dbgcur = 6;
                  this.queueDialog(new BattleCommand(0));
                  action[1] = 1;
                  break;
               }

               if (action[1] == 1) {
                  this.dbgcur = 7;
                  if (!this.updateMessages()) {
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }
               }
               break;
            }

            // Type 3 is item use: skill index in element 2 and target in element 3. It opens a
            // BattleCommand(3) and marks the party for refresh, then waits like type 2.
            if (type == 3) {
               this.dbgcur = 8;
               if (action[1] == 0) {
                  this.dbgcur = 9;
                  BattleCommand command = new BattleCommand(3);
                  command.selectedItem = this.gameState.skills[action[2]];
                  command.selectedTarget = action[3];
                  this.dbgcur = 10;
                  this.queueDialog(command);
                  action[1] = 1;
                  this.dbgcur = 11;

                  for(int i = 0; i < this.sides[0].size(); ++i) {
                     ((Fighter)this.sides[0].elementAt(i)).needsRefresh = true;
                  }
                  break;
               }

               if (action[1] == 1) {
                  this.dbgcur = 12;
                  if (!this.updateMessages()) {
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }
               }
               break;
            }

            // Type 4 opens a BattleCommand(4). When it closes, the party is marked for refresh and
            // battleOverFlag is read again.
            if (type == 4) {
               this.dbgcur = 13;
               if (action[1] == 0) {
                  this.dbgcur = 14;
                  this.queueDialog(new BattleCommand(4));
                  action[1] = 1;
                  break;
               }

               if (action[1] == 1) {
                  this.dbgcur = 15;
                  if (!this.updateMessages()) {
                     this.dbgcur = 16;

                     for(int i = 0; i < this.sides[0].size(); ++i) {
                        ((Fighter)this.sides[0].elementAt(i)).needsRefresh = true;
                     }

                     this.dbgcur = 17;
                     this.battleOverFlag = this.gameState.village.isFinished();
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }
               }
               break;
            }

            // Type 5 opens the result window. When this form is current, it goes through
            // GameState.showDialog instead and then continues as state 1, so with no pending
            // command the action ends in the same pass.
            if (type == 5) {
               this.dbgcur = 18;
               if (this.isCurrent()) {
                  if (action[1] != 0) {
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  action[1] = 1;
                  GameState.showDialog(Dialog.fromWindow(new BattleCommand(5)));
               }

               if (action[1] == 0) {
                  this.queueDialog(new BattleCommand(5));
                  action[1] = 1;
                  break;
               }

               if (action[1] == 1) {
                  this.dbgcur = 19;
                  if (!this.updateMessages()) {
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }
               }
               break;
            }

            // Type 6 is a side's entrance. State 0 queues an overlay on each standing fighter,
            // state 1 waits 11 frames, and state 2 charges fighter counter / 5 whenever the
            // counter is a multiple of 5. Three fighters are charged at 0, 5 and 10, and the
            // action ends at 15.
            if (type == 6) {
               this.dbgcur = 20;
               if (action[1] == 0) {
                  this.dbgcur = 21;
                  action[1] = 1;
                  action[2] = 0;

                  for(int i = 0; i < this.sides[action[3]].size(); ++i) {
                     Fighter fighter = (Fighter)this.sides[action[3]].elementAt(i);
                     if (!fighter.isKnockedOut()) {
                        fighter.queueOverlay();
                     }
                  }
                  break;
               }

               if (action[1] == 1) {
                  ++action[2];
                  if (10 < action[2]) {
                     action[1] = 2;
                     action[2] = 0;
                  }
                  break;
               }

               if (action[1] == 2) {
                  this.dbgcur = 22;
                  if (action[2] / 5 < this.sides[action[3]].size()) {
                     if (action[2] % 5 == 0) {
                        ((Fighter)this.sides[action[3]].elementAt(action[2] / 5)).queueCharge();
                     }

                     ++action[2];
                     break;
                  }

                  this.actionQueue.removeElementAt(0);
                  continue;
               }
               break;
            }

            if (type != 7 && type != 8) {
               // Type 9 finishes a capture item. It returns true while any standing fighter still
               // has queued actions. Then it drops retired fighters from the enemies and the turn
               // order and takes one of item element 1.
               if (type == 9) {
                  for(int side = 0; side < this.sides.length; ++side) {
                     for(int index = 0; index < this.sides[side].size(); ++index) {
                        Fighter fighter = (Fighter)this.sides[side].elementAt(index);
                        if (!fighter.isKnockedOut() && fighter.actionQueue.size() > 0) {
                           return true;
                        }
                     }
                  }

                  for(int i = 0; i < this.retiredUnits.size(); ++i) {
                     Fighter fighter = (Fighter)this.retiredUnits.elementAt(i);
                     this.sides[1].removeElement(fighter);
                     this.targetUnits.removeElement(fighter);
                  }

                  this.gameState.skills[action[1]].addAmount(-1);
                  this.actionQueue.removeElementAt(0);
                  continue;
               }
               break;
            }

            this.dbgcur = 23;
            // Type 7 plays the trait's sound script and script 139 when a building of type 8
            // exists. Then, like type 8, it steps through battleGroup's script lines; type 7 only
            // does so for formatVersion 1.
            if (type == 7) {
               this.dbgcur = 24;
               int sound;
               if (this.traitType == 0) {
                  sound = 157;
               } else {
                  sound = -1;
               }

               if (this.traitType == 1) {
                  sound = 160;
               }

               if (this.traitType == 2) {
                  sound = 158;
               }

               if (this.traitType == 3) {
                  sound = 159;
               }

               if (sound != -1) {
                  this.gameState.scripts[sound].play();
               }

               if (VillageState.findBuildingByType(8) != null) {
                  this.gameState.scripts[139].play();
               }
            }

            if (this.battleGroup.formatVersion != 1 && type != 8) {
               this.actionQueue.removeElementAt(0);
               continue;
            }

            this.dbgcur = 25;
            int[][] script = this.battleGroup.requirements;
            if (type == 8) {
               script = this.battleGroup.effects;
            }

            this.dbgcur = 26;
            // One line per call: element 1 is the next line index and is advanced before the
            // dialog opens, so the action stays at the head until the index reaches the end. A
            // speaker index of -1 uses battleGroup.getCount() as the unit, and other indices name
            // a reward entry with its letter.
            if (action[1] < script.length) {
               this.dbgcur = 27;
               int[] line = script[action[1]];
               Unit speaker;
               String speakerName;
               if (line[1] == -1) {
                  this.dbgcur = 28;
                  speaker = this.gameState.units[this.battleGroup.getCount()];
                  speakerName = speaker.name;
               } else {
                  this.dbgcur = 29;
                  speaker = this.gameState.units[this.battleGroup.rewards[line[1]][0]];
                  speakerName = speaker.name + this.labelFor(this.battleGroup.rewards[line[1]][0], line[1]);
               }

               ++action[1];
               this.dbgcur = 30;
               Dialog dialog;
               if (this.gameState.items2[line[0]].getFirstValue() == -99) {
                  dialog = Dialog.create(line[0], 5, speaker.index, "", speakerName);
               } else {
                  dialog = Dialog.createNotice(line[0], -99, 0);
               }

               // When current, the result of GameState.showDialog is returned. Otherwise the
               // dialog is chained and true is returned, which ends this frame's processing.
               if (this.isCurrent()) {
                  return GameState.showDialog(dialog);
               }

               this.chain(dialog);
               return true;
            }

            this.actionQueue.removeElementAt(0);
         } catch (Exception e) {
            throw e;
         } finally {
            this.insertIndex = -1;
         }
      }

      return false;
   }

   /**
    * Returns {target, items} only when this form is the active form, village.itemMode is not 1,
    * some item of effect type 6 (capture) has a positive counter, and exactly one enemy is standing with
    * rollHp() of 30 or less. Any exception yields null.
    */
   private Object[] findAutoItem() {
      Object[] found = null;

      try {
         if (!this.isCurrent()) {
            found = null;
         } else if (this.gameState.village.itemMode == 1) {
            found = null;
         } else {
            Vector items = new Vector();

            for(int i = 0; i < this.gameState.skills.length; ++i) {
               Skill item = this.gameState.skills[i];
               if (item.effectType == 6 && item.getCounter() > 0) {
                  items.addElement(item);
               }
            }

            if (items.size() <= 0) {
               found = null;
            } else {
               Vector alive = new Vector();

               for(int i = 0; i < this.sides[1].size(); ++i) {
                  Fighter fighter = (Fighter)this.sides[1].elementAt(i);
                  if (!fighter.isKnockedOut()) {
                     alive.addElement(fighter);
                  }
               }

               if (alive.size() != 1) {
                  found = null;
               } else {
                  Fighter target = (Fighter)alive.elementAt(0);
                  found = target.rollHp() <= 30 ? new Object[]{target, items} : null;
               }
            }
         }
      } catch (Exception e) {
      }

      return found;
   }

   /**
    * Touch mode 2 is the wide layout: execute centers the 240-pixel field horizontally and the
    * lower panel moves up.
    */
   private boolean isWideLayout() {
      return this.touchHandler.getMode() == 2;
   }

   /**
    * Extra height above 240 in touch mode 0, or above 281 in mode 1, capped at 30 and floored at
    * 0; mode 2 gives 0. A height of 256 in mode 0 gives 16, 300 gives 30 and 220 gives 0.
    */
   private int scrollOffset() {
      int limit = 30;
      int fallback = 0;
      int mode = this.touchHandler.getMode();
      int extra;
      if (mode == 0) {
         extra = this.keyHandler.getScaledHeight() - 240;
      } else if (mode == 1) {
         extra = this.keyHandler.getScaledHeight() - 240 - 41;
      } else {
         extra = 0;
      }

      if (30 >= extra) {
         limit = extra;
      }

      return limit >= 0 ? limit : fallback;
   }

   // 状態異常の残りターンを減らし、切れたものを解除する。
   private boolean updateTurnOrder() {
      boolean done = true;
      this.stage = 11;
      this.dbgcur = 0;
      // Sub-step 0 finds the first standing party member with any positive status timer, going to
      // sub-step 1 if there is one and to 3 if not.
      if (this.subPhase == 0) {
         this.dbgcur = 1;
         Vector party = this.sides[0];
         this.selectedIndex = -1;
         this.dbgcur = 2;
         int index = 0;

         while(true) {
            if (index < party.size()) {
               Fighter fighter = (Fighter)party.elementAt(index);
               if (fighter.isKnockedOut()) {
                  ++index;
                  continue;
               }

               for(int status = 0; status < fighter.statusTimers.length; ++status) {
                  if (fighter.statusTimers[status] > 0 && this.selectedIndex == -1) {
                     this.selectedIndex = index;
                  }
               }

               if (this.selectedIndex == -1) {
                  ++index;
                  continue;
               }
            }

            if (this.selectedIndex != -1) {
               this.subPhase = 1;
               break;
            }

            this.subPhase = 3;
            break;
         }
      } else if (this.subPhase == 1) {
         // Sub-step 1 lowers each timer of the chosen member by one, floored at 0. For each timer
         // that was running and whose status hasStatus now reports off, a message is added; status
         // 0 uses message 4.
         this.dbgcur = 4;
         if (this.selectedIndex < this.sides[0].size()) {
            this.dbgcur = 5;
            Fighter fighter = (Fighter)this.sides[0].elementAt(this.selectedIndex);

            for(int status = 0; status < fighter.statusTimers.length; ++status) {
               boolean active = fighter.statusTimers[status] > 0;
               --fighter.statusTimers[status];
               if (fighter.statusTimers[status] < 0) {
                  fighter.statusTimers[status] = 0;
               }

               if (active) {
                  if (status == 1 && !fighter.hasStatus(status)) {
                     this.addMessage(fighter.getStatusMessage(1));
                  }

                  if (status == 2 && !fighter.hasStatus(status)) {
                     this.addMessage(fighter.getStatusMessage(2));
                  }

                  if (status == 3 && !fighter.hasStatus(status)) {
                     this.addMessage(fighter.getStatusMessage(3));
                  }

                  if (status == 0 && !fighter.hasStatus(status)) {
                     this.addMessage(fighter.getStatusMessage(4));
                  }
               }
            }

            this.subPhase = 2;
         } else {
            this.subPhase = 3;
         }
      } else if (this.subPhase == 2) {
         // Sub-step 2 waits for canAdvance, then moves on to the next standing member with a
         // running timer. If none is left, selectedIndex ends at the party size and sub-step 1
         // goes straight to 3.
         this.dbgcur = 6;
         if (this.canAdvance()) {
            this.dbgcur = 7;
            this.messages.removeAllElements();
            ++this.selectedIndex;
            this.dbgcur = 8;

            search:
            while(this.selectedIndex < this.sides[0].size()) {
               Fighter fighter = (Fighter)this.sides[0].elementAt(this.selectedIndex);
               if (fighter.isKnockedOut()) {
                  ++this.selectedIndex;
                  continue;
               }

               int status = 0;

               while(true) {
                  boolean hasTimer;
                  if (status < fighter.statusTimers.length) {
                     if (fighter.statusTimers[status] <= 0) {
                        ++status;
                        continue;
                     }

                     hasTimer = true;
                  } else {
                     hasTimer = false;
                  }

                  if (!hasTimer) {
                     ++this.selectedIndex;
                     continue search;
                  }
                  break;
               }
               break;
            }

            this.subPhase = 1;
         }
      } else if (this.subPhase == 3) {
         // Sub-step 3 ticks every standing enemy's timers without messages and returns true. Every
         // earlier sub-step returns false, so phase 7 moves on to phase 2 only after this.
         this.dbgcur = 9;
         Vector enemies = this.sides[1];

         for(int index = 0; index < enemies.size(); ++index) {
            Fighter fighter = (Fighter)enemies.elementAt(index);
            if (!fighter.isKnockedOut()) {
               for(int status = 0; status < fighter.statusTimers.length; ++status) {
                  --fighter.statusTimers[status];
                  if (fighter.statusTimers[status] < 0) {
                     fighter.statusTimers[status] = 0;
                  }
               }
            }
         }

         return done;
      }

      return false;
   }

   /**
    * Counter values: 0 queued, 1 and 2 running, 3 closed by finishPending. Closed commands are
    * removed, new ones are started, and only the front one is updated. Returns true while the
    * front command is running, which is what actions 2 to 5 wait on.
    */
   private boolean updateMessages() {
      // Closed commands are removed from the back so the remaining indices stay valid, and each
      // one's selection is cleared first.
      for(int i = this.pendingActions.size() - 1; i >= 0; --i) {
         BattleCommand command = (BattleCommand)this.pendingActions.elementAt(i);
         if (command.counter == 3) {
            command.clearSelection();
            this.pendingActions.removeElementAt(i);
         }
      }

      for(int i = this.pendingActions.size() - 1; i >= 0; --i) {
         BattleCommand command = (BattleCommand)this.pendingActions.elementAt(i);
         if (command.counter == 0) {
            command.start();
            command.counter = 1;
         }
      }

      if (this.pendingActions.size() > 0) {
         BattleCommand command = (BattleCommand)this.pendingActions.firstElement();
         if (command.counter == 1 || command.counter == 2) {
            command.update();
            if (command.counter == 1) {
               command.counter = 2;
            }

            return true;
         }
      }

      return false;
   }

   // 奥行きの大きい順に並べ替える。
   private void sortDrawCommands() {
      // Swaps only on a strictly greater depth, so equal depths keep their queue order. Enemies at
      // 42, party at 0 and numbers at -100 are drawn in that order, with the deepest first.
      int[][] commands = this.drawCommands;
      int count = this.cmdCount;

      for(int i = 0; i < count - 1; ++i) {
         for(int j = count - 1; j > i; --j) {
            if (commands[j][2] > commands[j - 1][2]) {
               int[] swap = commands[j];
               commands[j] = commands[j - 1];
               commands[j - 1] = swap;
            }
         }
      }
   }

   /**
    * Changes the phase through action 1, so the change happens after the actions queued before it.
    */
   public final void queuePhase(int next) {
      this.addAction(new int[]{1, next});
   }

   /**
    * Adds a kind-0 damage number whose first step comes after a 3-frame delay. Color 0 draws it in
    * a different font.
    */
   public final void queueFlash(int value, byte color, int x, int y) {
      this.effectQueue.addElement(new int[]{0, 1, value, color, x, y, 0, 3});
   }

   public final void useItem(int skill, int target) {
      this.addAction(new int[]{3, 0, skill, target});
   }

   /**
    * Adds a kind-3 hit marker: the third argument is stored as its draw depth, and its timer
    * starts at 20 frames.
    */
   public final void queueHitFlash(int x, int y, int delay) {
      this.effectQueue.addElement(new int[]{3, x, y, delay, 20, 0});
   }

   /**
    * Adds a kind-1 frame animation that plays once through its cells and is then removed.
    */
   public final void queueHitEffect(int effect, int x, int y, int depth) {
      this.effectQueue.addElement(new int[]{1, effect, x, y, depth, 0});
   }

   /**
    * Adds a kind-2 thrown unit whose curve parameter starts at -113 and rises by 170 per frame. It
    * starts moving on the first frame (57) and is removed on the 25th, when it would pass 4096.
    */
   public final void queueBurst(int direction, int unitType, int frame, int x, int y, int depth) {
      this.effectQueue.addElement(new int[]{2, direction, unitType, frame, x, y, x, y, depth, -113, 0});
   }

   /**
    * Must be called before canExecute starts a new battle, since setupBattle reads all three
    * values.
    */
   public final void setEncounter(Encounter encounter, Trigger battleGroup, int traitType) {
      this.encounter = encounter;
      this.battleGroup = battleGroup;
      this.traitType = traitType;
   }

   /**
    * Rebuilds a battle saved by save, reading fields in exactly the order save writes them, and
    * fetches the singletons first. The first byte chooses an encounter from gameState.encounters
    * by index (0) or a new one built from four ints.
    */
   public final void load(InputStream stream) {
      this.gameState = GameState.getInstance();
      this.screenManager = KeyInput.getInstance();
      this.keyHandler = GameHud.getInstance();
      this.touchHandler = LayoutInfo.getInstance();

      try {
         if (DataStreams.readFully(stream, 1)[0] == 0) {
            this.encounter = this.gameState.encounters[DataStreams.readInt(stream)];
         } else {
            this.encounter = new Encounter();
            this.encounter.timer = DataStreams.readInt(stream);
            this.encounter.element = DataStreams.readInt(stream);
            this.encounter.terrainIndex = DataStreams.readInt(stream);
            this.encounter.areaType = DataStreams.readInt(stream);
         }

         this.battleGroup = this.gameState.triggers[DataStreams.readInt(stream)];
         this.sides = new Vector[2];
         this.sides[0] = new Vector();
         this.sides[1] = new Vector();
         int unitCount = DataStreams.readInt(stream);
         this.allUnits = new Vector();

         for(int i = 0; i < unitCount; ++i) {
            Fighter fighter = new Fighter();
            fighter.load(stream, this);
            this.allUnits.addElement(fighter);
         }

         // Party members are stored as indices into allUnits, so they are the same objects and not
         // copies.
         int partyCount = DataStreams.readInt(stream);

         for(int i = 0; i < partyCount; ++i) {
            this.sides[0].addElement(this.allUnits.elementAt(DataStreams.readInt(stream)));
         }

         int enemyCount = DataStreams.readInt(stream);

         for(int i = 0; i < enemyCount; ++i) {
            Fighter fighter = new Fighter();
            fighter.load(stream, this);
            this.sides[1].addElement(fighter);
         }

         // Each turn-order entry has one position per side, with -1 on the side it is not on, so
         // each entry adds one fighter.
         int orderCount = DataStreams.readInt(stream);
         this.targetUnits = new Vector();

         for(int i = 0; i < orderCount; ++i) {
            for(int side = 0; side < this.sides.length; ++side) {
               int position = DataStreams.readInt(stream);
               if (position >= 0) {
                  this.targetUnits.addElement(this.sides[side].elementAt(position));
               }
            }
         }

         this.phase = DataStreams.readInt(stream);
         this.subPhase = DataStreams.readInt(stream);
         this.rightSlideX = DataStreams.readInt(stream);
         this.centerSlideX = DataStreams.readInt(stream);
         this.leftSlideX = DataStreams.readInt(stream);
         int messageCount = DataStreams.readInt(stream);
         this.messages = new Vector();

         for(int i = 0; i < messageCount; ++i) {
            String text = DataStreams.readString(stream);
            int offset = DataStreams.readInt(stream);
            this.messages.addElement(new Object[]{text, new int[]{offset}});
         }

         this.frameCount = DataStreams.readInt(stream);
         this.stepCount = DataStreams.readInt(stream);
         this.fadeStep = DataStreams.readInt(stream);
         this.fadeDirection = DataStreams.readInt(stream);
         this.canEscape = DataStreams.readBoolean(stream);
         this.skipDraw = DataStreams.readBoolean(stream);
         this.result = DataStreams.readInt(stream);
         this.activeBgm = GameUtils.readIntArray(stream);
         this.musicSwitched = DataStreams.readBoolean(stream);
         int effectCount = DataStreams.readInt(stream);
         this.effectQueue = new Vector();

         for(int i = 0; i < effectCount; ++i) {
            this.effectQueue.addElement(GameUtils.readIntArray(stream));
         }

         int labelCount = DataStreams.readInt(stream);
         this.labelLetters = new Vector();

         for(int i = 0; i < labelCount; ++i) {
            int label = DataStreams.readInt(stream);
            this.labelLetters.addElement(new int[]{label});
         }

         this.insertIndex = DataStreams.readInt(stream);
         int actionCount = DataStreams.readInt(stream);
         this.actionQueue = new Vector();

         for(int i = 0; i < actionCount; ++i) {
            this.actionQueue.addElement(GameUtils.readIntArray(stream));
         }

         int animationCount = DataStreams.readInt(stream);
         this.effects = new Vector();

         for(int i = 0; i < animationCount; ++i) {
            Animation animation = new Animation();
            animation.read(stream);
            this.effects.addElement(animation);
         }

         // A retired fighter is stored as its enemy index, or as -1 followed by the full fighter
         // when it is no longer on the enemy side.
         int retiredCount = DataStreams.readInt(stream);
         this.retiredUnits = new Vector();

         for(int i = 0; i < retiredCount; ++i) {
            int position = DataStreams.readInt(stream);
            if (position == -1) {
               Fighter fighter = new Fighter();
               fighter.load(stream, this);
               this.retiredUnits.addElement(fighter);
            } else {
               this.retiredUnits.addElement(this.sides[1].elementAt(position));
            }
         }

         this.battleOverFlag = DataStreams.readBoolean(stream);
         this.surpriseMode = DataStreams.readInt(stream);
         this.fastForward = DataStreams.readBoolean(stream);
         flashFrames = DataStreams.readInt(stream);
         this.traitType = DataStreams.readInt(stream);
         this.shakeMode = DataStreams.readInt(stream);
         this.shakeAmount = DataStreams.readInt(stream);
         this.selectedIndex = DataStreams.readInt(stream);
         this.sweepLines = GameUtils.readIntArray(stream);
         this.animProgress = DataStreams.readInt(stream);
         // Sheets are loaded last because loadSprites needs the encounter's terrain read above.
         this.loadSprites();
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Mirror of load. An encounter with a linked action is saved only as its index in
    * gameState.encounters, and any other encounter is saved as its four fields.
    */
   public final void save(OutputStream stream) throws IOException {
      int encounterKind;
      if (this.encounter.getLinkedAction() != null) {
         encounterKind = 0;
      } else {
         encounterKind = 1;
      }

      stream.write(encounterKind);
      if (encounterKind == 0) {
         DataStreams.writeInt(stream, GameState.indexOfObject(this.gameState.encounters, this.encounter));
      } else {
         DataStreams.writeInt(stream, this.encounter.timer);
         DataStreams.writeInt(stream, this.encounter.element);
         DataStreams.writeInt(stream, this.encounter.terrainIndex);
         DataStreams.writeInt(stream, this.encounter.areaType);
      }

      DataStreams.writeInt(stream, GameState.indexOfObject(this.gameState.triggers, this.battleGroup));
      DataStreams.writeInt(stream, this.allUnits.size());

      for(int i = 0; i < this.allUnits.size(); ++i) {
         ((Fighter)this.allUnits.elementAt(i)).save(stream);
      }

      DataStreams.writeInt(stream, this.sides[0].size());

      for(int i = 0; i < this.sides[0].size(); ++i) {
         Fighter fighter = (Fighter)this.sides[0].elementAt(i);
         DataStreams.writeInt(stream, this.allUnits.indexOf(fighter));
      }

      DataStreams.writeInt(stream, this.sides[1].size());

      for(int i = 0; i < this.sides[1].size(); ++i) {
         ((Fighter)this.sides[1].elementAt(i)).save(stream);
      }

      DataStreams.writeInt(stream, this.targetUnits.size());

      for(int i = 0; i < this.targetUnits.size(); ++i) {
         Fighter fighter = (Fighter)this.targetUnits.elementAt(i);

         for(int side = 0; side < this.sides.length; ++side) {
            DataStreams.writeInt(stream, this.sides[side].indexOf(fighter));
         }
      }

      DataStreams.writeInt(stream, this.phase);
      DataStreams.writeInt(stream, this.subPhase);
      DataStreams.writeInt(stream, this.rightSlideX);
      DataStreams.writeInt(stream, this.centerSlideX);
      DataStreams.writeInt(stream, this.leftSlideX);
      DataStreams.writeInt(stream, this.messages.size());

      for(int i = 0; i < this.messages.size(); ++i) {
         Object[] entry = (Object[])this.messages.elementAt(i);
         DataStreams.writeString(stream, (String)entry[0]);
         DataStreams.writeInt(stream, ((int[])entry[1])[0]);
      }

      DataStreams.writeInt(stream, this.frameCount);
      DataStreams.writeInt(stream, this.stepCount);
      DataStreams.writeInt(stream, this.fadeStep);
      DataStreams.writeInt(stream, this.fadeDirection);
      DataStreams.writeBoolean(stream, this.canEscape);
      DataStreams.writeBoolean(stream, this.skipDraw);
      DataStreams.writeInt(stream, this.result);
      GameUtils.writeIntArray(stream, this.activeBgm);
      DataStreams.writeBoolean(stream, this.musicSwitched);
      DataStreams.writeInt(stream, this.effectQueue.size());

      for(int i = 0; i < this.effectQueue.size(); ++i) {
         GameUtils.writeIntArray(stream, (int[])this.effectQueue.elementAt(i));
      }

      DataStreams.writeInt(stream, this.labelLetters.size());

      for(int i = 0; i < this.labelLetters.size(); ++i) {
         DataStreams.writeInt(stream, ((int[])this.labelLetters.elementAt(i))[0]);
      }

      DataStreams.writeInt(stream, this.insertIndex);
      DataStreams.writeInt(stream, this.actionQueue.size());

      for(int i = 0; i < this.actionQueue.size(); ++i) {
         GameUtils.writeIntArray(stream, (int[])this.actionQueue.elementAt(i));
      }

      DataStreams.writeInt(stream, this.effects.size());

      for(int i = 0; i < this.effects.size(); ++i) {
         ((Animation)this.effects.elementAt(i)).write(stream);
      }

      DataStreams.writeInt(stream, this.retiredUnits.size());

      for(int i = 0; i < this.retiredUnits.size(); ++i) {
         int position = this.sides[1].indexOf(this.retiredUnits.elementAt(i));
         DataStreams.writeInt(stream, position);
         if (position == -1) {
            ((Fighter)this.retiredUnits.elementAt(i)).save(stream);
         }
      }

      DataStreams.writeBoolean(stream, this.battleOverFlag);
      DataStreams.writeInt(stream, this.surpriseMode);
      DataStreams.writeBoolean(stream, this.fastForward);
      DataStreams.writeInt(stream, flashFrames);
      DataStreams.writeInt(stream, this.traitType);
      DataStreams.writeInt(stream, this.shakeMode);
      DataStreams.writeInt(stream, this.shakeAmount);
      DataStreams.writeInt(stream, this.selectedIndex);
      GameUtils.writeIntArray(stream, this.sweepLines);
      DataStreams.writeInt(stream, this.animProgress);
   }

   /**
    * Each new message is placed 16 pixels below the current offset of the last one, or at 0 when
    * the list is empty, so lines keep stacking while older ones scroll.
    */
   public final void addMessage(String text) {
      this.stage = 15;
      this.dbgcur = 0;
      int offset = this.messages.size() > 0 ? ((int[])((Object[])this.messages.lastElement())[1])[0] + 16 : 0;
      this.messages.addElement(new Object[]{new String(text), new int[]{offset}});
   }

   /**
    * Frame entry point. It consumes skipDraw, clears to black and translates so the 240-pixel
    * field is centered in the wide layout or bottom-aligned otherwise, then draws and fades. The
    * finally block restores the translation.
    */
   @Override
   public final void execute(RenderCanvas canvas) {
      this.stage = 6;
      this.dbgcur = 0;
      if (this.skipDraw) {
         this.skipDraw = false;
      } else {
         super.execute(canvas);
         canvas.setColor(0, 0, 0);
         canvas.fillRect(0.0F, 0.0F, this.keyHandler.getScaledWidth(), this.keyHandler.getScaledHeight());
         int originX = canvas.translateX();
         int originY = canvas.translateY();
         boolean wide = this.touchHandler.getMode() == 2;
         if (wide) {
            canvas.translate((this.keyHandler.getScaledWidth() - 240) / 2, 0);
         } else {
            canvas.translate(0, this.keyHandler.getScaledHeight() - 240);
         }

         try {
            // In phase 0, subPhase is the opening sweep step, so the battle is only drawn under
            // the sweep from step 3. In the wide layout the sweep is drawn with the original
            // translation so it spans the whole screen.
            if (this.phase == 0) {
               if (this.subPhase == 3) {
                  this.dbgcur = 7;
                  this.drawBattle(canvas);
               }

               this.dbgcur = 8;
               if (wide) {
                  canvas.translate(originX, originY);
               }

               this.drawWaves(canvas, -this.scrollOffset());
               if (wide) {
                  canvas.translate((this.keyHandler.getScaledWidth() - 240) / 2, 0);
               }
            } else {
               this.dbgcur = 9;
               this.drawBattle(canvas);
            }

            // Pending entries are cleared after every draw, so markers show only for frames in
            // which something queued them again.
            if (this.pendingActions.size() > 0) {
               this.dbgcur = 10;
               ((BattleCommand)this.pendingActions.firstElement()).pendingEntries.removeAllElements();
            }

            this.dbgcur = 11;
            if (this.fadeDirection != -1) {
               int alpha;
               if (this.fadeDirection == 1) {
                  alpha = Interpolator.interpolateInt(0, 255, 5, this.fadeStep, 0);
               } else {
                  alpha = Interpolator.interpolateInt(255, 0, 5, this.fadeStep, 0);
               }

               if (alpha != 0) {
                  canvas.setBlend(1, alpha, 255 - alpha);
                  canvas.setColor(0, 0, 0);
                  canvas.fillRect(0.0F, -this.scrollOffset(), this.keyHandler.getScaledWidth(), this.keyHandler.getScaledHeight());
                  canvas.resetBlend();
               }
            }
         } finally {
            canvas.translate(originX, originY);
         }
      }
   }

   /**
    * Draws at most the first four messages, centered on x = 120 inside a 226 by 50 clip. While
    * input is awaited, the advance icon goes at the bottom right, lifted by the same shift as the
    * panel.
    */
   public final void drawMessages(RenderCanvas canvas, int y) {
      int shift = 0;
      this.stage = 17;
      this.dbgcur = 0;
      canvas.setClip(7.0F, y + 3, 226.0F, 50.0F);

      for(int i = 0; i < this.messages.size(); ++i) {
         if (i < 4) {
            Object[] entry = (Object[])this.messages.elementAt(i);
            String text = (String)entry[0];
            int[] offset = (int[])entry[1];
            canvas.setColor(255, 255, 255);
            canvas.drawText(text, 120.0F, offset[0] + (y + 6), 2);
         }
      }

      canvas.resetClip();
      if (this.showingMessages) {
         if (this.isWideLayout()) {
            int overflow = 240 - this.keyHandler.getScaledHeight();
            if (overflow >= 0) {
               shift = overflow;
            }
         }

         this.gameState.iconBank.draw(canvas, 220.0F, 228 - shift, 56);
      }
   }

   /**
    * Draw entry for a caller-chosen origin. It has the same phase handling as execute but uses
    * drawScene, does no black clear and no translation, and resets the clip at the end.
    */
   public final void drawAll(RenderCanvas canvas, int x, int y) {
      this.stage = 21;
      this.dbgcur = 0;

      try {
         super.execute(canvas);
         if (this.phase == 0) {
            if (this.subPhase == 3) {
               this.dbgcur = 7;
               this.drawScene(canvas, x, y);
            }

            this.dbgcur = 8;
            this.drawWaves(canvas, y);
         } else {
            this.dbgcur = 9;
            this.drawScene(canvas, x, y);
         }

         if (this.pendingActions.size() > 0) {
            this.dbgcur = 10;
            ((BattleCommand)this.pendingActions.firstElement()).pendingEntries.removeAllElements();
         }

         this.dbgcur = 11;
         if (this.fadeDirection != -1) {
            int alpha;
            if (this.fadeDirection == 1) {
               alpha = Interpolator.interpolateInt(0, 255, 5, this.fadeStep, 0);
            } else {
               alpha = Interpolator.interpolateInt(255, 0, 5, this.fadeStep, 0);
            }

            if (alpha != 0) {
               canvas.setBlend(1, alpha, 255 - alpha);
               canvas.setColor(0, 0, 0);
               canvas.fillRect(0.0F, 0.0F, this.keyHandler.getScaledWidth(), this.keyHandler.getScaledHeight());
               canvas.resetBlend();
            }
         }
      } finally {
         canvas.resetClip();
      }
   }

   @Override
   public final boolean canExecute() {
      // Always clears input and flashFrames. A fresh start sets the slide offsets and the fade,
      // applies the stored volumes, creates the queues, builds the battle and enters phase 0. A
      // resumed battle only restarts the level's music.
      this.stage = 0;
      this.dbgcur = 0;
      super.canExecute();
      this.screenManager = KeyInput.getInstance();
      this.keyHandler = GameHud.getInstance();
      this.screenManager.resetInput();
      this.screenManager.clearPressed();
      this.screenManager.clearHeld();
      flashFrames = 0;
      if (!this.isResumed) {
         this.rightSlideX = 20;
         this.centerSlideX = -81;
         this.leftSlideX = 180;
         this.stepCount = 0;
         this.fadeDirection = -1;
         this.canEscape = false;
         this.dbgcur = 1;
         SoundPlayer player = SoundPlayer.getInstance();
         // Stored volume levels are multiplied by 51, so 3 gives 153 and 5 gives 255, and 0 mutes
         // the channel.
         player.setVolume(0, this.gameState.record.ints[3] * 51);
         player.setMuted(0, this.gameState.record.ints[3] == 0);
         player.setVolume(1, this.gameState.record.ints[4] * 51);
         player.setMuted(1, this.gameState.record.ints[4] == 0);
         this.pendingActions = new Vector();
         this.actionQueue = new Vector();
         this.effects = new Vector();
         this.retiredUnits = new Vector();
         this.dbgcur = 2;
         this.setupBattle();
         this.setPhase(0);
      } else {
         this.activeBgm = BGM_TABLE[this.battleGroup.level == 0 ? 1 : 0];
         this.gameState.playBgm(this.activeBgm[0]);
      }

      return true;
   }

   /**
    * The new command goes to the front and becomes the only one drawn, updated and given cursor
    * keys.
    */
   public final boolean queueDialog(BattleCommand command) {
      this.pendingActions.insertElementAt(command, 0);
      return true;
   }

   @Override
   public final int getSettingValue(int key, int value) {
      // Clears the low 16 bits of the key. Key 1638400 returns the front command's selection, or
      // -1 with no command; other keys go to the base class with the masked key.
      int masked = ~0xffff & key;
      int setting;
      switch(masked) {
      case 1638400:
         setting = this.pendingActions.size() > 0 ? ((BattleCommand)this.pendingActions.firstElement()).selection : -1;
         break;
      default:
         setting = super.getSettingValue(masked, value);
         break;
      }

      return setting;
   }

   /**
    * Queues action 4, which opens the party window and refreshes the party when it closes.
    */
   public final void rebuildParty() {
      this.addAction(new int[]{4, 0});
   }

   /**
    * Mode 0 also zeroes the amount so the shade vanishes at once; modes 1 and 2 let advanceFrame
    * fade it out or in over five frames.
    */
   public final void setShake(int mode) {
      this.shakeMode = mode;
      if (mode == 0) {
         this.shakeAmount = 0;
      }
   }

   /**
    * Lifts the message area by the same amount as the lower panel in the wide layout.
    */
   public final void drawHud(RenderCanvas canvas) {
      int shift = 0;
      if (this.isWideLayout()) {
         int overflow = 240 - this.keyHandler.getScaledHeight();
         if (overflow >= 0) {
            shift = overflow;
         }
      }

      this.drawMessages(canvas, 177 - shift);
   }

   @Override
   public final void setSettingValue(int key, int value) {
      // The front command gets the key first through setCursor; the base class sees the masked key
      // only when there is no command or it declines.
      int masked = key & ~0xffff;
      BattleCommand command = null;
      if (this.pendingActions.size() > 0) {
         command = (BattleCommand)this.pendingActions.firstElement();
      }

      if (command == null || !command.setCursor(masked, value)) {
         super.setSettingValue(masked, value);
      }
   }

   @Override
   public final boolean perform() throws Exception {
      int step = 0;
      super.perform();
      // Switches to the second track of the pair once, when the first track's sound state reaches
      // 3.
      if (!this.musicSwitched && this.gameState.soundBank.sounds[this.activeBgm[0]].getState() == 3) {
         this.gameState.playBgm(this.activeBgm[1]);
         this.musicSwitched = true;
      }

      // While canFlee holds and the frame rate is under 30, two logic steps run per frame. The
      // second step is skipped when the first returns false.
      int steps = this.canFlee() && this.frameTimer.getFps() < 30 ? 2 : 1;

      for(; step < steps && this.advanceFrame(); ++step) {
      }

      return true;
   }

   /**
    * One logic step. It ages effects, scrolls messages, updates the shade, advances animations and
    * resolves any that ended, ticks sprite sets and fighters, runs queued actions and then the
    * phase logic. It returns false when the battle hands control back in phase 11 or 12.
    */
   public final boolean advanceFrame() throws Exception {
      boolean keepRunning = true;
      this.stage = 4;
      this.dbgcur = 0;
      this.frameCount = (this.frameCount + 1) % Integer.MAX_VALUE;
      this.uiSprite.sets[0].advance();
      this.dbgcur = 1;
      this.stage = 12;
      this.dbgcur = 0;

      for(int i = this.effectQueue.size() - 1; i >= 0; --i) {
         this.dbgcur = 1;
         int[] effect = (int[])this.effectQueue.elementAt(i);
         // Kind 0 steps once its delay runs out and lives for digits times 4 plus 16 steps. Kind 1
         // is removed when its frame wraps to 0. Kind 2 is removed when its curve parameter passes
         // 4096. Kind 3 counts down its timer, then steps until cellCount(19) * 2 + 5.
         if (effect[0] == 0) {
            this.dbgcur = 2;
            --effect[7];
            if (effect[7] <= 0) {
               ++effect[6];
               if (GameState.countDigits((long)effect[2]) * NUMBER_BOUNCE.length + 16 < effect[6]) {
                  this.effectQueue.removeElementAt(i);
               }
            }
         } else if (effect[0] == 1) {
            this.dbgcur = 3;
            int frames = this.gameState.cellCount(effect[1]);
            effect[5] = (effect[5] + 1) % frames;
            if (effect[5] == 0) {
               this.effectQueue.removeElementAt(i);
            }
         } else if (effect[0] == 2) {
            this.dbgcur = 4;
            ++effect[10];
            effect[9] += 170;
            if (4096 < effect[9]) {
               effect[9] = 4096;
               this.effectQueue.removeElementAt(i);
            }
         } else if (effect[0] == 3) {
            this.dbgcur = 5;
            --effect[4];
            if (effect[4] < 0) {
               ++effect[5];
               if (this.gameState.cellCount(19) * 2 + 5 <= effect[5]) {
                  this.effectQueue.removeElementAt(i);
               }
            }
         }
      }

      this.dbgcur = 2;
      this.stage = 16;
      this.dbgcur = 0;
      this.showingMessages = false;
      this.gameState.iconBank.sets[56].advance();
      // Only with more than three messages, every message scrolls up 2 pixels per frame and is
      // dropped at -16. Below four, the rest snap to i * 16: four lines at 0, 16, 32 and 48 lose
      // the top after 8 frames.
      if (3 < this.messages.size()) {
         for(int i = this.messages.size() - 1; i >= 0; --i) {
            int[] offset = (int[])((Object[])this.messages.elementAt(i))[1];
            offset[0] -= 2;
            if (offset[0] <= -16) {
               this.messages.removeElementAt(i);
            }
         }

         if (this.messages.size() < 4) {
            for(int i = this.messages.size() - 1; i >= 0; --i) {
               int[] offset = (int[])((Object[])this.messages.elementAt(i))[1];
               if (offset[0] != i * 16) {
                  offset[0] = i * 16;
               }
            }
         }
      }

      this.dbgcur = 3;
      if (this.shakeMode == 2) {
         ++this.shakeAmount;
         if (5 < this.shakeAmount) {
            this.shakeAmount = 5;
         }
      } else if (this.shakeMode == 1) {
         --this.shakeAmount;
         if (this.shakeAmount < 0) {
            this.shakeAmount = 0;
         }
      }

      this.dbgcur = 4;
      this.stage = 19;
      this.dbgcur = 0;
      Animation finished = null;

      // The animation's frame and layer give the target's side and slot, delay and repeat give
      // the user's, and ease is the skillData index, or -1 for an animation without a skill.
      // Entries whose target or user no longer exists are discarded. The scan stops at the first
      // animation that ends, so entries before it in the list are not advanced this frame.
      for(int i = this.effects.size() - 1; i >= 0; --i) {
         Animation animation = (Animation)this.effects.elementAt(i);
         boolean ended = animation.advance();
         boolean valid = GameState.isValidIndex(this.sides, animation.frame);
         if (valid && !GameState.isValidIndex(this.sides[animation.frame], animation.layer)) {
            valid = false;
         }

         if (!valid) {
            this.effects.removeElementAt(i);
         } else {
            if (animation.ease != -1) {
               boolean userValid = GameState.isValidIndex(this.sides, animation.delay);
               if (userValid && !GameState.isValidIndex(this.sides[animation.delay], animation.repeat)) {
                  userValid = false;
               }

               if (!userValid) {
                  System.out.println("skill user err type=" + animation.delay + " index=" + animation.repeat);
                  this.effects.removeElementAt(i);
                  continue;
               }
            }

            // While a looping animation plays on a fighter, that fighter's unit restarts its
            // cooldown every frame.
            if (animation.looping && animation.frame != -1 && animation.layer != -1) {
               this.dbgcur = 1;
               ((Fighter)this.sides[animation.frame].elementAt(animation.layer)).unit.startCooldown(true);
            }

            if (ended) {
               this.effects.removeElementAt(i);
               finished = animation;
               break;
            }
         }
      }

      this.dbgcur = 2;
      if (finished != null && finished.ease != -1) {
         this.dbgcur = 3;
         Fighter target = (Fighter)this.sides[finished.frame].elementAt(finished.layer);
         this.dbgcur = 4;
         Fighter user = (Fighter)this.sides[finished.delay].elementAt(finished.repeat);
         SkillData skill = this.gameState.skillData[finished.ease];
         // A roll above the skill's rate is a dodge, so a rate of 100 leaves only the roll of 100
         // to dodge if the roll covers 0 to 100. On a hit, the branch is chosen by effectType.
         if (GameState.randomOrZero(101) > skill.rate) {
            target.queueWait(7);
            this.addMessage(target.getDisplayName() + "はすばやくよけた!");
         } else if (skill.effectType == 0) {
            this.dbgcur = 5;
            int damage = user.calcDamageTo(target, skill.rollValue(), skill.attribute);
            // Element affinity picks the hit style passed along with the damage: 2 gives 5, 1
            // gives 4 and any other value gives 0.
            int affinity = target.unit.elementAffinity(skill.attribute);
            target.queueHitEffect(damage, affinity == 2 ? 5 : (affinity == 1 ? 4 : 0));
         } else if (skill.effectType == 1) {
            this.dbgcur = 6;
            int base = skill.rollValue() + user.unit.totalStat(-1);
            // The heal is the roll plus the user's capacity, with 0 raised to 1, then scaled by 90
            // to 110 percent. A base of 40 gives about 36 to 44. With village flag 13 it is raised
            // by capacity percent and level / 2 * 3 is added.
            int amount = (base == 0 ? 1 : base) * GameState.randomBetween(90, 110) / 100;
            if (this.gameState.village.isUnlocked(13)) {
               int boosted = amount + user.unit.totalStat(-1) * amount / 100;
               amount = user.unit.level / 2 * 3 + boosted;
            }

            target.queueHpHeal(amount);
         } else if (skill.effectType == 2) {
            this.dbgcur = 6;
            int amount = skill.rollValue();
            target.queueDamage(amount == 0 ? 1 : amount);
         } else if (skill.effectType == 3 || skill.effectType == 4 || skill.effectType == 5 || skill.effectType == 6) {
            this.dbgcur = 7;
            // Recovery types map to status slots: 3 to 0, 6 to 1, 5 to 2 and 4 to 3.
            int status = skill.effectType == 3 ? 0 : -1;
            status = skill.effectType == 6 ? 1 : status;
            status = skill.effectType == 5 ? 2 : status;
            target.queueRecover(skill.effectType == 4 ? 3 : status);
         } else if (skill.effectType == 7 || skill.effectType == 8 || skill.effectType == 9 || skill.effectType == 10) {
            this.dbgcur = 8;
            // Inflict types use the same slot order: 7 to 0, 10 to 1, 9 to 2 and 8 to 3, with the
            // rolled value as strength.
            int status = skill.effectType == 7 ? 0 : -1;
            status = skill.effectType == 10 ? 1 : status;
            status = skill.effectType == 9 ? 2 : status;
            target.queueInflict(skill.effectType == 8 ? 3 : status, skill.rollValue());
         } else if (skill.effectType == 11 || skill.effectType == 12 || skill.effectType == 13) {
            this.dbgcur = 9;
            int stat = -1;
            if (skill.effectType == 11) {
               stat = 2;
            }

            if (skill.effectType == 12) {
               stat = 3;
            }

            if (skill.effectType == 13) {
               stat = 4;
            }

            // With village flag 13, buffs and debuffs grow by capacity percent plus level / 5 * 2.
            // An amount of 10 with capacity 20 and level 30 becomes 12 + 12 = 24.
            int amount = skill.rollValue();
            if (this.gameState.village.isUnlocked(13)) {
               int boosted = amount + user.unit.totalStat(-1) * amount / 100;
               amount = user.unit.level / 5 * 2 + boosted;
            }

            target.queueStatChange(stat, amount);
         } else if (skill.effectType == 14 || skill.effectType == 15 || skill.effectType == 16) {
            this.dbgcur = 10;
            int stat = -1;
            if (skill.effectType == 14) {
               stat = 2;
            }

            if (skill.effectType == 15) {
               stat = 3;
            }

            if (skill.effectType == 16) {
               stat = 4;
            }

            int amount = skill.rollValue();
            if (this.gameState.village.isUnlocked(13)) {
               int boosted = amount + user.unit.totalStat(-1) * amount / 100;
               amount = user.unit.level / 5 * 2 + boosted;
            }

            target.queueStatChange(stat, -amount);
         } else if (skill.effectType == 17) {
            target.queueSkipTurn();
         } else if (skill.effectType == 18) {
            target.queueMorale(skill.rollValue());
         }
      }

      this.dbgcur = 5;
      this.gameState.mapBank.sets[11].advance();
      this.gameState.mapBank.sets[12].advance();
      this.gameState.mapBank.sets[13].advance();
      this.gameState.mapBank.sets[14].advance();
      Fighter.animTick = (Fighter.animTick + 1) % Integer.MAX_VALUE;
      this.uiSprite.sets[3].advance();
      this.gameState.iconBank.sets[5].advance();
      this.gameState.iconBank.sets[6].advance();
      this.uiSprite.sets[1].advance();
      boolean held = this.screenManager.isHeld(1048576);
      this.dbgcur = 6;

      for(int side = 0; side < this.sides.length; ++side) {
         Vector members = this.sides[side];

         // Each fighter ticks through startTurn. Enemies whose present drops to 0 are removed from
         // their side and the turn order, back to front so no index is skipped.
         for(int index = members.size() - 1; index >= 0; --index) {
            Fighter fighter = (Fighter)members.elementAt(index);
            fighter.startTurn(index, held);
            if (side == 1 && fighter.present == 0) {
               members.removeElementAt(index);
               this.targetUnits.removeElement(fighter);
            }
         }
      }

      this.dbgcur = 7;
      if (this.phase == 5) {
         this.fastForward = held;
      } else {
         this.fastForward = false;
      }

      this.dbgcur = 8;
      // Phase logic runs only when no action is left. Phase 0 queues the opening, phase 1 and
      // script 7, and phase 1 queues entrances by surprise mode.
      if (!this.processActions() && this.actionQueue.size() <= 0) {
         try {
            if (this.phase == 0) {
               this.dbgcur = 9;
               this.addAction(new int[]{0});
               this.queuePhase(1);
               this.addAction(new int[]{7, 0});
            } else if (this.phase == 1) {
               this.dbgcur = 10;
               if (this.surpriseMode == 1) {
                  this.queueEntrance(1);
                  this.queuePhase(2);
               } else if (this.surpriseMode == 2) {
                  this.queueEntrance(0);
                  this.queuePhase(3);
               } else {
                  this.queuePhase(2);
               }
            } else if (this.phase == 2) {
               this.dbgcur = 11;
               // When current, the command phase is automatic: if findAutoItem finds a chance, a
               // random standing party member throws the best capture item and action 9 finishes
               // it. Either way the battle moves to phase 3.
               if (this.isCurrent()) {
                  Object[] chance = this.findAutoItem();
                  if (chance != null) {
                     Fighter target = (Fighter)chance[0];
                     Vector items = (Vector)chance[1];
                     int userIndex = -1;

                     while(userIndex == -1) {
                        int pick = GameState.randomOrZero(this.sides[0].size());
                        if (!((Fighter)this.sides[0].elementAt(pick)).isKnockedOut()) {
                           userIndex = pick;
                        }
                     }

                     Skill best = null;

                     for(int i = 0; i < items.size(); ++i) {
                        Skill item = (Skill)items.elementAt(i);
                        // Items matching the target's element are preferred; among them the one
                        // with the higher rollSelection result wins. With no match, all items are
                        // compared the same way.
                        if (target.unit.elementType == item.mode && (best == null || best.rollSelection() < item.rollSelection())) {
                           best = item;
                        }
                     }

                     if (best == null) {
                        for(int i = 0; i < items.size(); ++i) {
                           Skill item = (Skill)items.elementAt(i);
                           if (best == null || best.rollSelection() < item.rollSelection()) {
                              best = item;
                           }
                        }
                     }

                     target.queueStatus(best.index, userIndex);

                     for(int i = 0; i < this.sides[0].size(); ++i) {
                        ((Fighter)this.sides[0].elementAt(i)).needsRefresh = true;
                     }

                     this.addAction(new int[]{9, best.index});
                  }

                  this.queuePhase(3);
               } else {
                  this.addAction(new int[]{2, 0});
               }
            } else if (this.phase == 3) {
               this.dbgcur = 12;
               if (this.sides[1].size() > 0) {
                  this.setPhase(4);
               } else {
                  this.setPhase(8);
               }
            } else if (this.phase == 4) {
               this.dbgcur = 13;
               // The turn order is built from standing fighters. The first turn after a surprise
               // has only the side that got the chance.
               this.targetUnits = new Vector();
               if (this.surpriseMode == 1) {
                  this.dbgcur = 14;
                  this.surpriseMode = 0;

                  for(int i = 0; i < this.sides[0].size(); ++i) {
                     Fighter fighter = (Fighter)this.sides[0].elementAt(i);
                     if (!fighter.isKnockedOut()) {
                        this.targetUnits.addElement(fighter);
                     }
                  }
               } else if (this.surpriseMode == 2) {
                  this.dbgcur = 15;
                  this.surpriseMode = 0;

                  for(int i = 0; i < this.sides[1].size(); ++i) {
                     Fighter fighter = (Fighter)this.sides[1].elementAt(i);
                     if (!fighter.isKnockedOut()) {
                        this.targetUnits.addElement(fighter);
                     }
                  }
               } else {
                  this.dbgcur = 16;

                  for(int side = 0; side < this.sides.length; ++side) {
                     for(int index = 0; index < this.sides[side].size(); ++index) {
                        Fighter fighter = (Fighter)this.sides[side].elementAt(index);
                        if (!fighter.isKnockedOut()) {
                           this.targetUnits.addElement(fighter);
                        }
                     }
                  }
               }

               this.dbgcur = 17;
               Vector order = this.targetUnits;

               // Sorts by stat 4, highest first, by swapping entries, so equal values may change
               // places. Stats 5, 9 and 7 give 9, 7, 5.
               for(int i = 0; i < order.size() - 1; ++i) {
                  for(int j = order.size() - 1; j > i; --j) {
                     Fighter first = (Fighter)order.elementAt(i);
                     Fighter second = (Fighter)order.elementAt(j);
                     if (first.getStat(4) < second.getStat(4)) {
                        order.setElementAt(second, i);
                        order.setElementAt(first, j);
                     }
                  }
               }

               this.dbgcur = 18;

               for(int i = 0; i < order.size(); ++i) {
                  Fighter fighter = (Fighter)order.elementAt(i);
                  fighter.actionCount = 0;
                  fighter.blocked = !fighter.canActNowFlag();
                  fighter.silenced = false;
               }

               this.setPhase(5);
            } else if (this.phase == 5) {
               this.dbgcur = 19;
               if (this.canEscape) {
                  this.showMessage(GameState.emptyStrings[25], GameState.emptyStrings[0]);
               } else {
                  this.showMessage(GameState.emptyStrings[0], GameState.emptyStrings[0]);
               }

               if (GameState.isPlayable(25)) {
                  this.canEscape = false;
               }

               // Turns start only when no timed effect is left, no side is empty and no fighter
               // still has queued actions.
               if (this.effectQueue.size() <= 0) {
                  this.dbgcur = 20;

                  for(int side = 0; side < this.sides.length; ++side) {
                     if (this.sides[side].size() <= 0) {
                        this.setPhase(6);
                        return keepRunning;
                     }
                  }

                  this.dbgcur = 21;

                  for(int side = 0; side < this.sides.length; ++side) {
                     for(int index = 0; index < this.sides[side].size(); ++index) {
                        if (((Fighter)this.sides[side].elementAt(index)).actionQueue.size() > 0) {
                           return keepRunning;
                        }
                     }
                  }

                  this.dbgcur = 22;
                  if (this.subPhase < this.targetUnits.size()) {
                     this.dbgcur = 23;
                     Fighter actor = (Fighter)this.targetUnits.elementAt(this.subPhase);
                     // decideTurn returning true ends that fighter's turn. A standing fighter with
                     // status 0 first takes 5 percent of its max HP, varied 90 to 110 percent,
                     // once per turn through silenced.
                     if (actor.decideTurn()) {
                        this.dbgcur = 24;
                        this.messages.removeAllElements();
                        this.dbgcur = 25;
                        if (!actor.isKnockedOut() && !actor.silenced && actor.hasStatus(0)) {
                           actor.silenced = true;
                           // The integer division comes first, so a max HP of 200 gives 10 and
                           // then 9 to 11, while 150 gives only 5. A result under 5 is replaced by
                           // 1 to 5.
                           int damage = actor.getMaxStat(0) / 100 * 5 * GameState.randomBetween(90, 110) / 100;
                           actor.queueHitEffect(damage < 5 ? GameState.randomBetween(1, 5) : damage, 2);
                           return keepRunning;
                        }

                        this.dbgcur = 26;
                        this.battleOverFlag = this.gameState.village.isFinished();
                        this.dbgcur = 27;

                        for(int side = 0; side < this.sides.length; ++side) {
                           int alive = 0;

                           for(int index = 0; index < this.sides[side].size(); ++index) {
                              alive += ((Fighter)this.sides[side].elementAt(index)).isKnockedOut() ? 0 : 1;
                           }

                           if (alive == 0) {
                              this.setPhase(6);
                              return keepRunning;
                           }
                        }

                        ++this.subPhase;
                        return keepRunning;
                     }

                     return keepRunning;
                  }

                  this.setPhase(6);
                  return keepRunning;
               }
            } else if (this.phase == 6) {
               // Phase 6 ends the round: it clears each fighter's turn state and queues. The party
               // is checked first, so when both sides are down it goes to defeat phase 9; enemies
               // down go to 8, and anything else to 7.
               this.dbgcur = 28;
               this.messages.removeAllElements();
               this.dbgcur = 29;
               this.battleOverFlag = this.gameState.village.isFinished();
               this.dbgcur = 30;

               for(int side = 0; side < this.sides.length; ++side) {
                  this.dbgcur = 31;
                  int alive = 0;

                  for(int index = 0; index < this.sides[side].size(); ++index) {
                     this.dbgcur = 32;
                     Fighter fighter = (Fighter)this.sides[side].elementAt(index);
                     alive = (fighter.isKnockedOut() ? 0 : 1) + alive;
                     fighter.canAct = 1;
                     fighter.tickStun();
                     fighter.needsRefresh = false;
                     fighter.actionQueue.removeAllElements();
                  }

                  if (alive == 0) {
                     if (side == 0) {
                        this.setPhase(9);
                        return keepRunning;
                     }

                     if (side == 1) {
                        this.setPhase(8);
                        return keepRunning;
                     }
                  }
               }

               this.setPhase(7);
            } else if (this.phase == 7) {
               this.dbgcur = 33;
               if (this.updateTurnOrder()) {
                  this.setPhase(2);
               }
            } else if (this.phase == 8) {
               // Victory queues script 8 and the result window, then the exit fade; it does not
               // set result itself.
               this.dbgcur = 34;
               this.addAction(new int[]{8, 0});
               this.addAction(new int[]{5, 0});
               this.queuePhase(11);
            } else if (this.phase == 9) {
               // Defeat stops the music, plays sound 14 and shows the message. After more than 10
               // frames and input it sets result 0 and fades out.
               this.dbgcur = 35;
               if (this.subPhase == 0) {
                  this.gameState.playBgm(-1);
                  this.gameState.playSound(14);
                  this.addMessage("");
                  this.addMessage("全滅しました…");
               }

               ++this.subPhase;
               if (10 < this.subPhase && this.canAdvance()) {
                  this.result = 0;
                  this.setPhase(11);
               }
            } else if (this.phase == 10) {
               // Escape gives each standing member a delay 5 frames apart and a wait, then sets
               // result 2 and ends once no standing member has queued actions. Members whose first
               // hit box value is -99 are nudged left and down each frame.
               this.dbgcur = 36;
               if (this.subPhase == 0) {
                  this.subPhase = 1;
                  this.dbgcur = 37;

                  for(int i = 0; i < this.sides[0].size(); ++i) {
                     Fighter fighter = (Fighter)this.sides[0].elementAt(i);
                     if (!fighter.isKnockedOut()) {
                        fighter.queueDelay(i * 5);
                        fighter.queueWait(3);
                     }
                  }

                  this.addMessage("");
                  this.addMessage("逃げだしました");
                  this.gameState.playSound(18);
               } else if (this.subPhase == 1) {
                  this.dbgcur = 38;
                  this.result = 2;
                  boolean allGone = true;

                  for(int i = 0; i < this.sides[0].size(); ++i) {
                     Fighter fighter = (Fighter)this.sides[0].elementAt(i);
                     if (!fighter.isKnockedOut() && fighter.actionQueue.size() != 0) {
                        this.dbgcur = 39;
                        if (fighter.getHitBoxes()[0][1] == -99) {
                           fighter.posX -= 10.0F;
                           fighter.posY += 5.0F;
                        }

                        allGone = false;
                     }
                  }

                  if (allGone) {
                     this.setPhase(11);
                  }
               }
            } else if (this.phase == 11) {
               this.dbgcur = 40;
               if (this.subPhase == 0) {
                  this.fadeDirection = 1;
                  this.fadeStep = 0;
                  ++this.subPhase;
               }

               // The fade runs 6 frames. Then phase 12 is set, the exit script is picked by result
               // and link, and the step returns false when this form is not current.
               if (this.fadeDirection != -1 && ++this.fadeStep > 5) {
                  this.setPhase(12);
                  if (this.result == 0) {
                     this.dbgcur = 41;
                     if (this.encounter.getLinkedAction() != null) {
                        if (this.gameState.village.events.size() <= 0) {
                           this.gameState.scripts[2].play();
                        } else {
                           this.gameState.scripts[3].play();
                        }
                     } else {
                        this.gameState.scripts[182].play();
                     }
                  } else if (this.result == 2) {
                     this.gameState.scripts[4].play();
                  }

                  if (!this.isCurrent()) {
                     keepRunning = false;
                  }
               }
            } else if (this.phase == 12) {
               this.dbgcur = 42;
               // Phase 12 writes the party's stats back, then either finishes the march (linked
               // encounter) or resets the hero and the map units. It returns false when this form
               // is current.
               this.storeStats();
               if (this.encounter.getLinkedAction() != null) {
                  this.dbgcur = 43;
                  boolean resume;
                  if (this.gameState.village.march != null) {
                     this.gameState.village.march.finish();
                     resume = this.result != 1;
                  } else {
                     resume = false;
                  }

                  this.dbgcur = 44;
                  if (this.result == 0) {
                     ++this.gameState.village.lossCount;
                     this.gameState.village.onBattleLost();
                  }

                  this.dbgcur = 45;
                  if (!this.isCurrent()) {
                     this.gameState.sceneSprite.prepare();
                     this.frameTimer.removeTask(this.gameState.sceneSprite);
                  }

                  if (resume) {
                     this.dbgcur = 46;
                     this.gameState.village.march.setDone(true);
                     int[] position = TileMap.tileToScreen(this.gameState.village.hero.destX, this.gameState.village.hero.destY);
                     this.gameState.village.setTarget(0, position[0], position[1]);
                  }

                  if (this.isCurrent()) {
                     keepRunning = false;
                  }
               } else {
                  this.dbgcur = 47;
                  boolean resume = this.result != 1;
                  if (this.result == 0) {
                     ++this.gameState.village.lossCount;
                  }

                  this.dbgcur = 48;
                  if (!this.isCurrent()) {
                     this.gameState.sceneSprite.prepare();
                     this.frameTimer.removeTask(this.gameState.sceneSprite);
                  }

                  this.dbgcur = 49;
                  if (resume) {
                     this.dbgcur = 50;
                     this.gameState.village.hero.reset();
                     this.gameState.village.hero.setVisible(true);
                     this.gameState.village.hero.state = 0;
                     this.dbgcur = 51;

                     // Map units with an action reappear one after another, 10 frames apart
                     // starting at 10, all facing direction 1.
                     for(int i = 0; i < this.gameState.unitLists[2].size(); ++i) {
                        battle.Unit mapUnit = (battle.Unit)this.gameState.unitLists[2].elementAt(i);
                        if (mapUnit.base.hasAction()) {
                           mapUnit.reset();
                           mapUnit.setDelay(i * 10 + 10);
                           mapUnit.setDirection((byte)1);
                           mapUnit.setVisible(true);
                        }
                     }

                     this.dbgcur = 52;
                     this.gameState.village.mode = 0;
                     this.gameState.village.recalcCaps();
                     this.dbgcur = 53;
                     if (this.gameState.sceneSprite.transition != null) {
                        this.gameState.sceneSprite.transition.release();
                        this.gameState.sceneSprite.transition = null;
                     }

                     GameState.showDialog(Dialog.createReturn(false));
                  }

                  if (this.isCurrent()) {
                     keepRunning = false;
                  }
               }
            }
         } catch (Exception e) {
            throw new Exception(this.toString());
         }
      }

      return keepRunning;
   }

   /**
    * Copies each party member's current stat 0, stat 1 and rage back into its unit, with HP
    * floored at 0 so a knocked-out member is stored as 0.
    */
   public final void storeStats() {
      this.stage = 5;
      this.dbgcur = 0;

      for(int i = 0; i < this.sides[0].size(); ++i) {
         this.dbgcur = 1;
         Fighter fighter = (Fighter)this.sides[0].elementAt(i);
         Unit unit = fighter.unit;
         this.dbgcur = 2;
         unit.hp = fighter.getStat(0);
         unit.attack = fighter.getStat(1);
         unit.reserved = fighter.rage;
         if (unit.hp <= 0) {
            unit.hp = 0;
         }
      }
   }

   public final void clearText() {
      this.messages.removeAllElements();
   }

   // メッセージ表示中の場合、入力があればメッセージを消去する。
   public final boolean canAdvance() {
      // With no messages, it returns true. With messages, it returns true and clears them when any
      // of five key codes is pressed or the form is current; otherwise it returns false and keeps
      // the advance icon on.
      boolean ready = true;
      if (this.messages.size() <= 0) {
         this.showingMessages = false;
      } else {
         this.showingMessages = true;
         if (!this.screenManager.isPressed(1048576) && !this.screenManager.isPressed(131072) && !this.screenManager.isPressed(524288) && !this.screenManager.isPressed(65536) && !this.screenManager.isPressed(262144) && !this.isCurrent()) {
            ready = false;
         } else {
            this.showingMessages = false;
            this.messages.removeAllElements();
         }
      }

      return ready;
   }

   /**
    * Marks the front command closed (counter 3); the next updateMessages removes it.
    */
   public final boolean finishPending() {
      if (this.pendingActions.size() > 0) {
         ((BattleCommand)this.pendingActions.firstElement()).counter = 3;
      }

      return true;
   }

   /**
    * Gives each party member action 0 aimed at enemy 0, moved to the first standing enemy when
    * enemy 0 is down or absent. If every enemy is down, the target stays 0.
    */
   public final void resetTargets() {
      this.stage = 18;
      this.dbgcur = 0;

      for(int i = 0; i < this.sides[0].size(); ++i) {
         Fighter fighter = (Fighter)this.sides[0].elementAt(i);
         fighter.actionType = 0;
         fighter.targetIndex = 0;
         Fighter current = null;
         if (fighter.targetIndex < this.sides[1].size()) {
            current = (Fighter)this.sides[1].elementAt(fighter.targetIndex);
         }

         if (current == null || current != null && current.isKnockedOut()) {
            for(int j = 0; j < this.sides[1].size(); ++j) {
               if (!((Fighter)this.sides[1].elementAt(j)).isKnockedOut()) {
                  fighter.targetIndex = j;
                  break;
               }
            }
         }
      }
   }

   /**
    * Tears the battle down. Retired fighters' units go to village.extraBuildings, last retired
    * first. Every sheet is released, every fighter disposed, and sides becomes null, so no draw or
    * frame may run on this form afterwards.
    */
   @Override
   public final boolean isCancelable() {
      this.stage = 20;
      this.dbgcur = 0;
      super.isCancelable();
      this.stage = 21;
      this.gameState.village.extraBuildings.removeAllElements();

      // Retired units are taken from the back, so the last retired is added to extraBuildings
      // first.
      for(int i = this.retiredUnits.size() - 1; i >= 0; --i) {
         Fighter fighter = (Fighter)this.retiredUnits.elementAt(i);
         this.gameState.village.extraBuildings.addElement(fighter.unit);
         this.retiredUnits.removeElementAt(i);
      }

      this.stage = 22;
      if (this.cursorSprite != null) {
         this.cursorSprite.release();
      }

      this.cursorSprite = null;
      if (this.bgSprite != null) {
         this.bgSprite.release();
      }

      this.bgSprite = null;
      if (this.overlaySprite != null) {
         this.overlaySprite.release();
      }

      this.overlaySprite = null;
      if (this.nameSprite != null) {
         this.nameSprite.release();
      }

      this.nameSprite = null;
      if (this.uiSprite != null) {
         this.uiSprite.release();
      }

      this.uiSprite = null;
      this.stage = 23;

      for(int side = 0; side < this.sides.length; ++side) {
         for(int index = 0; index < this.sides[side].size(); ++index) {
            ((Fighter)this.sides[side].elementAt(index)).releaseUnit();
         }

         this.sides[side].removeAllElements();
      }

      this.sides = null;
      return true;
   }

   @Override
   public final boolean isRetryable() {
      return true;
   }

   /**
    * True only in phase 5 with fast forward held or escape set. It also drives the flee dots and
    * the double logic step.
    */
   public final boolean canFlee() {
      return this.phase == 5 && (this.fastForward || this.canEscape);
   }

   /**
    * True while the village's pendingTrade refers to this form. The code then picks commands and
    * items by itself, advances messages without input and keeps the party on one line.
    */
   public final boolean isCurrent() {
      return this.gameState.village.pendingTrade == this;
   }

   @Override
   public final String toString() {
      // Lists stage and dbgcur, then every fighter and pending command. advanceFrame uses this
      // text as the message when its phase logic throws.
      String text = "BattleForm:" + this.stage + "," + this.dbgcur + "\n";
      if (this.sides != null) {
         for(int side = 0; side < this.sides.length; ++side) {
            if (this.sides[side] != null) {
               for(int index = 0; index < this.sides[side].size(); ++index) {
                  text = text + side + ":" + index + ":" + (Fighter)this.sides[side].elementAt(index) + "\n";
               }
            }
         }
      }

      if (this.pendingActions != null) {
         for(int i = 0; i < this.pendingActions.size(); ++i) {
            text = text + (BattleCommand)this.pendingActions.elementAt(i);
         }
      }

      return text;
   }
}
