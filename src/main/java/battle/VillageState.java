/*
 * Holds the player's village-wide state: the home and visited tile maps, the hero and workers
 * placed on them, money and the three stocks with shadow copies and flow tallies, unlock flags,
 * placements, a march with its queued events, and a fixed-point flight animation between tiles.
 * The byte constructor starts a new game and stores the shared GameState in the static field that
 * the static helpers and most methods read. The no-argument constructor leaves the state to be
 * filled by readState, which must read fields in exactly the order writeState writes them. Within
 * the class, money and stocks change outside loading only through addMoney and addResource, which
 * verify the shadow copies first and resync them after. Per-frame code drives tickHold, tickPhase,
 * stepAnim and updateTask, while enterMap and enterEncounter set loadState to 1 and
 * loadSecondaryVillage builds villages[1] from mapIndex.
 */
package battle;

import app.battle.BattleForm;
import app.battle.Dialog;
import app.battle.ScreenLayout;
import app.billing.PurchaseManager;
import game.GameState;
import game.data.CharacterView;
import game.data.Resource;
import game.data.Facility;
import game.storage.GameUtils;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.math.MathUtil;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.util.ByteUtil;
import ralrarex.android.util.DataStreams;
import ralrarex.game.server.ServerApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

public final class VillageState {
   /**
    * Assigned only by the byte constructor, so static helpers such as getHouseCapacity or drawAt
    * dereference null until one instance has been built that way; a later such instance replaces
    * it for all.
    */
   private static GameState game = null;
   /**
    * Slot 0 is the home map, set by both the byte constructor and readState; slot 1 is the visited
    * map or null; slot 2 is read by the cursor code but never assigned in this class.
    */
   public TileMap[] villages;
   /**
    * Chooses the map getMap returns and the cursor that getSelectedPosition reads and moveTarget
    * writes: 0 home, 1 visited, 2 third slot.
    */
   public int activeSlot;
   /**
    * 0 means idle and lets tickHold count; enterMap and enterEncounter set 1; addWorker treats 2
    * differently when placing a worker.
    */
   public int loadState;
   /**
    * Town index of the map to visit, -1 for none; getSecondaryMap and loadSecondaryVillage read
    * it.
    */
   public int mapIndex;
   /**
    * Encounter index, -1 for none; resetPending puts it back to -1.
    */
   public int groupIndex;
   public Unit hero;
   /**
    * Selects the ease target of stepAnim: 0 moves animValue toward 41, 1 back toward 0.
    */
   public int animMode;
   public int animValue;
   public int animFrame;
   /**
    * DamageInfo entries; writeState stores each with kind as a single byte and label as a string.
    */
   public Vector commandQueue;
   /**
    * Active expedition or null; updateTask releases its sprite and drops it once it finishes or
    * runs out of pages.
    */
   public BattleUnit march;
   public Vector extraBuildings;
   /**
    * Object[]{Integer type, int[] payload} pairs appended by queueEvent; resetPending and
    * onBattleLost empty it.
    */
   public Vector events;
   private Vector unitsBuffer;
   /**
    * Seventeen bytes, 0 unlocked and 1 locked; isUnlocked answers four indices from the global
    * record instead of these bytes.
    */
   private byte[] unlockFlags;
   public float offsetX;
   public float offsetY;
   public int targetX;
   public int targetY;
   /**
    * Flight state read by tickPhase and drawPhaseSprites: 0 none, 1 the outward trip from
    * startInvestment, 2 the return trip from beginMove; other values make both do nothing.
    */
   public int phase;
   public int phaseTarget;
   /**
    * Sub-step of a flight: 0 spin-up, 1 climb, 2 glide, 3 descent, 4 spin-down.
    */
   public int phaseStep;
   /**
    * startX, startY and startHeight are the sprite's current position in 1/4096-pixel fixed point;
    * destX, destY and destHeight hold the target in the same units, height negative above the
    * ground.
    */
   public int startX;
   public int startY;
   public int startHeight;
   public int spriteIndex;
   public int stepCounter;
   public int destX;
   public int destY;
   public int destHeight;
   /**
    * Argument stored by startInvestment and carried through save and load.
    */
   public int pendingArg;
   public int viewState;
   public int selectionState;
   public int lastAction;
   public Vector messages;
   /**
    * Index of the home town found by getHomeTown, -1 until found.
    */
   private int cachedIndex;
   /**
    * Frames counted by tickHold while the hero stands in the visited map with no load pending.
    */
   public int holdFrames;
   public int holdX;
   public int holdY;
   /**
    * short[7] entries: anchor index, anchor x, anchor y, dock x, two fields starting at -1 that
    * findPlacementAt matches, and the id in field 6.
    */
   private Vector placements;
   public int[] lastPosition;
   public Vector reports;
   public int selectedSlot;
   public int stockA;
   public int stockB;
   public Vector buildings;
   public int nextId;
   /**
    * Read through getMoney and changed through addMoney so the shadow copy stays in step.
    */
   private long money;
   /**
    * Three stocks indexed as resourceName labels them: 0 food, 1 wood, 2 medals; addResource keeps
    * each between 0 and getResourceCap.
    */
   private int[] resources;
   // Shadow copies of money and resources, used to detect tampering.
   private byte[] moneyCheck;
   private byte[][] resourceChecks;
   /**
    * Static, so one mismatch in any instance sets it; nothing in this class clears it.
    */
   private static boolean cheatDetected;
   /**
    * Capacity from food storage tiles, computed by recalcCaps; getResourceCap adds 50 to it, and
    * woodCap works the same for wood.
    */
   private int foodCap;
   private int woodCap;
   /**
    * Flow tallies indexed [productId 0..2][two rows][flow 0 gain, 1 spend]; addResource adds food
    * to gainTotals, wood to gainCounts and medals to spendTotals, and addMoney uses moneyTotals,
    * each adding the same absolute amount to both rows.
    */
   public int[][][] gainTotals;
   public int[][][] gainCounts;
   public int[][][] spendTotals;
   public long[][][] moneyTotals;
   /**
    * Names already used; isNameNew checks it and readState swaps stored names for localized values
    * where one exists.
    */
   public Vector<String> names;
   /**
    * Form advanced one frame per closeTrade call until it stops advancing; null when no trade is
    * open.
    */
   public BattleForm pendingTrade;
   public byte menuState;
   public byte menuLevel;
   /**
    * {conditionIndex, 0, 0} entries that tickHold refills from satisfied conditions whenever the
    * list is empty.
    */
   public Vector spawnPoints;
   /**
    * Shared by every instance and returned by getSelectedPosition, so callers copy the two values
    * before the next call.
    */
   private static int[] positionBuffer = new int[2];
   /**
    * The hero's index in unitLists[0] as read by readState; restoreSelectedUnit uses it, -1 when
    * none was loaded.
    */
   private int savedPlaceIndex;
   /**
    * Returned by getNextTile and overwritten on each call.
    */
   private int[] indexBuffer;
   public String villageName;
   // The founding member named at a new game; messages show its name for "<name>".
   private game.data.Unit leader;
   public int mode;
   public int itemMode;
   public int level;
   /** Battles lost (wiped out); BattleForm counts them and calls onBattleLost. */
   public int lossCount;
   // Items dropped by visitors: all of them, and the two tallies Unit2 keeps beside.
   public int totalMoves;
   public int[] moveCounts = new int[2];
   // Event-script points of type 0, 1 and 2 (pointsOf).
   public int visitCount;
   public int moveCount;
   public int actionCount;

   /**
    * Sets only defaults and the collections readState either replaces or needs in place, such as
    * unlockFlags; money, resources, buildings, villages, the tallies and messages stay null, and
    * the static game is left as it was, so readState must run before other methods.
    */
   public VillageState() {
      this.activeSlot = 0;
      this.loadState = 0;
      this.mapIndex = -1;
      this.groupIndex = -1;
      this.hero = null;
      this.animMode = 1;
      this.animValue = 0;
      this.animFrame = 0;
      this.commandQueue = new Vector();
      this.march = null;
      this.extraBuildings = new Vector();
      this.events = new Vector();
      this.unlockFlags = new byte[17];
      this.cachedIndex = -1;
      this.holdFrames = 0;
      this.spawnPoints = new Vector();
      this.stockA = 0;
      this.stockB = 0;
      this.placements = new Vector();
      this.reports = new Vector();
      this.selectedSlot = -1;
      this.lastPosition = new int[2];
      this.names = new Vector();
      this.menuState = 1;
      this.menuLevel = 1;
      this.pendingTrade = null;
      this.savedPlaceIndex = -1;
      this.indexBuffer = new int[2];
      this.phaseTarget = -1;
      this.villageName = "とこなつ島";
   }

   /**
    * Starts a new game with 50 money, 30 food, 30 wood and 5 medals, the home map built from the
    * first town whose nameMode is 0, no visited map and no pending encounter.
    */
   public VillageState(byte unused) {
      this.activeSlot = 0;
      this.loadState = 0;
      this.mapIndex = -1;
      this.groupIndex = -1;
      this.hero = null;
      this.animMode = 1;
      this.animValue = 0;
      this.animFrame = 0;
      this.commandQueue = new Vector();
      this.march = null;
      this.extraBuildings = new Vector();
      this.events = new Vector();
      this.unlockFlags = new byte[17];
      this.cachedIndex = -1;
      this.holdFrames = 0;
      this.spawnPoints = new Vector();
      this.stockA = 0;
      this.stockB = 0;
      this.placements = new Vector();
      this.reports = new Vector();
      this.selectedSlot = -1;
      this.lastPosition = new int[2];
      this.names = new Vector();
      this.menuState = 1;
      this.menuLevel = 1;
      this.pendingTrade = null;
      this.savedPlaceIndex = -1;
      this.indexBuffer = new int[2];
      this.villageName = "とこなつ島";
      // Must come before every step below that reads game, including addMoney and the unlock loop.
      game = GameState.getInstance();
      this.buildings = new Vector();
      this.nextId = 0;
      this.money = 50L;
      this.resources = new int[3];
      this.resources[0] = 30;
      this.resources[1] = 30;
      this.resources[2] = 5;
      // The shadow arrays must exist before addMoney, whose first step compares against them.
      this.syncChecksums();
      // A zero deposit that runs addMoney's record check against the starting money; it runs
      // before the tally arrays below are created.
      this.addMoney(2, 0L);
      this.gainTotals = (int[][][])Array.newInstance(int.class, new int[]{3, 2, 2});
      this.gainCounts = (int[][][])Array.newInstance(int.class, new int[]{3, 2, 2});
      this.spendTotals = (int[][][])Array.newInstance(int.class, new int[]{3, 2, 2});
      this.moneyTotals = (long[][][])Array.newInstance(long.class, new int[]{3, 2, 2});
      this.activeSlot = 0;
      this.villages = new TileMap[3];
      // Stays 0 when no town has nameMode 0, so the first town becomes home.
      int tokonatsuSlot = 0;

      for(int i = 0; i < game.towns.length; ++i) {
         Resource town = game.towns[i];
         if (town.nameMode == 0) {
            tokonatsuSlot = i;
            break;
         }
      }

      this.villages[0] = TileMap.createMap(tokonatsuSlot, true);
      this.villages[1] = null;
      this.loadState = 0;
      this.mapIndex = tokonatsuSlot;
      this.groupIndex = -1;
      this.unlockFlags = new byte[17];

      // 1 means locked and 0 means unlocked. Flags 12 and 10 start from game.record.ints[11] and
      // [15], the same global flags isUnlocked reads for them.
      for(int i = 0; i < this.unlockFlags.length; ++i) {
         this.unlockFlags[i] = 1;
         if (i == 12 && game.record.ints[11] == 1) {
            this.unlockFlags[i] = 0;
         }

         if (i == 10 && game.record.ints[15] == 1) {
            this.unlockFlags[i] = 0;
         }
      }

      this.viewState = 0;
      this.selectionState = 0;
      this.lastAction = 0;
      this.phase = 0;
      this.phaseTarget = -1;
      this.phaseStep = 0;
      this.startX = 0;
      this.startY = 0;
      this.startHeight = 0;
      this.spriteIndex = 0;
      this.stepCounter = 0;
      this.destX = 0;
      this.destY = 0;
      this.destHeight = 0;
      this.pendingArg = 0;
      this.messages = new Vector();
   }

   /**
    * Writes money as 8 bytes and each stock as 4 bytes into the shadow arrays, allocating them on
    * first use; resourceChecks takes its length from resources at that moment.
    */
   private void syncChecksums() {
      if (this.moneyCheck == null) {
         this.moneyCheck = new byte[8];
      }

      if (this.resourceChecks == null) {
         this.resourceChecks = new byte[this.resources.length][4];
      }

      ByteUtil.writeLong(this.money, this.moneyCheck);

      for(int i = 0; i < this.resourceChecks.length; ++i) {
         ByteUtil.writeInt(this.resources[i], this.resourceChecks[i]);
      }

   }

   /**
    * Compares each shadow copy with its live value. A money mismatch reports check_money and a
    * stock mismatch reports check_food, check_wood or check_medal through ServerApi.countPlay, and
    * either sets cheatDetected. Reporting errors are swallowed so play goes on, the live values
    * are left as found, and the shadow copies are then rewritten from them.
    */
   private void verifyChecksums() {
      boolean modified = false;
      if (ByteUtil.readLong(this.moneyCheck) != this.money) {
         cheatDetected = true;
         try {
            ServerApi.countPlay("check_money");
         } catch (Exception e) {
         }

         modified = true;
      }

      for(int i = 0; i < this.resourceChecks.length; ++i) {
         if (ByteUtil.readInt(this.resourceChecks[i]) != this.resources[i]) {
            cheatDetected = true;
            String key = "";
            if (i == 0) {
               key = "food";
            }

            if (i == 1) {
               key = "wood";
            }

            if (i == 2) {
               key = "medal";
            }

            try {
               ServerApi.countPlay("check_" + key);
            } catch (Exception e) {
            }
         }

         modified = true;
      }

      if (modified) {
         this.syncChecksums();
      }

   }

   /**
    * Display name for a stock index matching resources[]: 2 medals, 1 wood, 0 food, and an empty
    * string for any other index.
    */
   public static String resourceName(int index) {
      return index == 2 ? "ﾒﾀﾞﾙ" : (index == 1 ? "木材" : (index == 0 ? "食料" : ""));
   }

   /**
    * Draws the character view of game.village's hero, so that hero must be set.
    */
   public static void drawAt(RenderCanvas canvas, int x, int y, int width, int height) {
      game.views[game.village.hero.index].drawFrame(canvas, x, y, width, height);
   }

   /**
    * First facility whose power equals buildingType and whose state is not 1, in equipment order;
    * null when none.
    */
   public static Facility findBuildingByType(int buildingType) {
      Facility result = null;
      for(int i = 0; i < game.equipment.length; ++i) {
         Facility troop = game.equipment[i];
         if (troop.state != 1 && troop.power == buildingType) {
            result = troop;
            break;
         }
      }
      return result;
   }

   public static CharacterView getCurrentView() {
      return game.views[game.village.hero.index];
   }

   /**
    * Starts at 3 and adds stats[0] of the current level of every facility with power 8 whose state
    * is not 1. Example: two such houses with stats[0] of 2 and 4 give 3 + 2 + 4 = 9.
    */
   public static int getHouseCapacity() {
      int level = 3;
      for(int i = 0; i < game.equipment.length; ++i) {
         Facility troop = game.equipment[i];
         if (troop.state != 1 && troop.power == 8) {
            level += troop.getCurrentLevel().stats[0];
         }
      }
      return level;
   }

   /**
    * Maps the level index of the first power-15 facility 0, 1, 2 to 1, 2, 3; any other index, or
    * no such facility, gives 0.
    */
   public static int getWorkerLevel() {
      int level = 0;
      Facility troop = VillageState.findBuildingByType(15);
      if (troop != null) {
         int levelIdx = troop.getLevelIndex();
         if (levelIdx == 0) {
            level = 1;
         } else if (levelIdx == 1) {
            level = 2;
         } else if (levelIdx == 2) {
            level = 3;
         }
      }
      return level;
   }

   /**
    * True when any facility with power 8 has a state other than 1, the same test getHouseCapacity
    * counts with.
    */
   public static boolean hasHouse() {
      boolean result = false;
      for(int i = 0; i < game.equipment.length; ++i) {
         Facility troop = game.equipment[i];
         if (troop.state != 1 && troop.power == 8) {
            result = true;
            break;
         }
      }
      return result;
   }

   /**
    * Runs three checks each frame and returns true as soon as one reports work: the hold timer,
    * the spawn-point refill, and the stage list.
    */
   public final boolean tickHold() {
      // Counts only while the visited map is the hero's level and no load is pending; anywhere
      // else the count restarts from 0.
      if (this.hasSecondaryVillage() && this.loadState == 0) {
         ++this.holdFrames;
         // Fires on the 24th counted frame, plays script 184 and opens the dialog, then the count
         // starts over.
         if (23 < this.holdFrames) {
            this.holdFrames = 0;
            game.scripts[184].play();
            return GameState.showDialog(Dialog.create(true));
         }
      } else {
         this.holdFrames = 0;
      }

      // Refilled only when empty, with one {index, 0, 0} entry for each condition satisfied at
      // this moment.
      if (this.spawnPoints.size() <= 0) {
         for(int i = 0; i < game.conditions.length; ++i) {
            if (game.conditions[i].isSatisfied()) {
               this.spawnPoints.addElement(new int[]{i, 0, 0});
            }
         }
      }

      // Stages advance only once the home map has door tiles; the first stage whose advance
      // returns true ends the call, so later stages wait for the next frame.
      if (this.villages[0].doorTiles.size() > 0) {
         for(int i = 0; i < game.stages.length; ++i) {
            if (game.stages[i].advance()) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Sets up the return flight: the previous destination becomes the start and the focus tile
    * becomes the new destination. Positions are pixel values shifted by 10 in x and 5 in y, times
    * 4096. Example: attack value 20 gives destX (20 + 10) * 4096 = 122880.
    */
   public final void beginMove() {
      Equipment tile = game.tileMap.focusTile;
      this.phase = 2;
      this.phaseTarget = -1;
      this.phaseStep = 0;
      this.startX = this.destX;
      this.startY = this.destY;
      this.startHeight = this.destHeight;
      this.spriteIndex = 0;
      this.stepCounter = 0;
      this.destX = (tile.getAttackValue() + 10) * 4096;
      this.destY = (tile.getDefenseValue() + 5) * 4096;
      // Height is negative above the ground: the tile's lift. Example: kind 1 lifts 2 pixels,
      // -2 * 4096 = -8192.
      this.destHeight = -TileMap2.heightOffsets[tile.kind] * 4096;
   }

   /**
    * Sets up the outward flight from the focus tile to target; phaseTarget takes the index of
    * target's armor and pendingArg keeps arg.
    */
   public final void startInvestment(Equipment target, int arg) {
      Equipment tile = game.tileMap.focusTile;
      this.phase = 1;
      this.phaseTarget = target.getArmor().index;
      this.phaseStep = 0;
      this.startX = (tile.getAttackValue() + 10) * 4096;
      this.startY = (tile.getDefenseValue() + 5) * 4096;
      this.startHeight = -TileMap2.heightOffsets[tile.kind] * 4096;
      this.spriteIndex = 0;
      this.stepCounter = 0;
      this.destX = (target.getAttackValue() + 10) * 4096;
      this.destY = (target.getDefenseValue() + 5) * 4096;
      this.destHeight = -TileMap2.heightOffsets[target.kind] * 4096;
      this.pendingArg = arg;
   }

   /**
    * Advances a flight by one frame through sub-steps 0 to 4 and returns true only when the
    * outward flight ends and showDialog reports true; phase 0 or any value other than 1 and 2
    * returns false at once.
    */
   public final boolean tickPhase() {
      if (this.phase == 0) {
         return false;
      } else if (this.phase != 1 && this.phase != 2) {
         return false;
      } else {
         boolean advance = false;
         if (this.phaseStep == 0) {
            ++this.stepCounter;
            if (this.stepCounter <= 50) {
               // Spin-up delay falls as the count rises: 6 for frames 1 to 9, 5 for 10 to 19, down
               // to 1 at frame 50, so frames change faster and faster.
               int animDelay = 5 - this.stepCounter / 10 + 1;
               if (this.stepCounter % animDelay == 0) {
                  this.spriteIndex = (this.spriteIndex + 1) % game.animationBank.sets[38].frameCount();
               }
            } else {
               this.stepCounter = 0;
               this.phaseStep = 1;
            }
         } else if (this.phaseStep == 1) {
            this.spriteIndex = (this.spriteIndex + 1) % game.animationBank.sets[38].frameCount();
            ++this.stepCounter;
            if (this.stepCounter <= 40) {
               // Climbs toward -163840, which is -40 pixels, over 40 frames.
               this.startHeight = Interpolator.interpolateInt(this.startHeight, -163840, 40, this.stepCounter, 30);
            } else {
               this.stepCounter = 0;
               this.phaseStep = 2;
            }
         } else if (this.phaseStep == 2) {
            this.spriteIndex = (this.spriteIndex + 1) % game.animationBank.sets[38].frameCount();
            // The delta uses whole pixels, so sub-pixel parts of start and dest are dropped; it is
            // recomputed each frame toward the fixed destination.
            long dx = this.destX / 4096 - this.startX / 4096;
            long dy = this.destY / 4096 - this.startY / 4096;
            // Distance back in fixed point, so dx * 4096 * velocity / dist is one step of velocity
            // length, half a pixel. Example: dx 30 and dy 40 give dist 204800 and steps of 1228 in
            // x and 1638 in y.
            long dist = MathUtil.sqrt(dx * dx + dy * dy) * 4096L;
            long velocity = 2048L;
            // Within half a pixel the glide ends without snapping to dest; the residue stays in
            // startX and startY.
            if (dist <= velocity) {
               this.phaseStep = 3;
            } else {
               this.startX = (int)((long)this.startX + dx * 4096L * velocity / dist);
               this.startY = (int)((long)this.startY + dy * 4096L * velocity / dist);
            }
         } else if (this.phaseStep == 3) {
            this.spriteIndex = (this.spriteIndex + 1) % game.animationBank.sets[38].frameCount();
            ++this.stepCounter;
            if (this.stepCounter <= 80) {
               // Descends from the climb height to destHeight over 80 frames.
               this.startHeight = Interpolator.interpolateInt(this.startHeight, this.destHeight, 80, this.stepCounter, 30);
            } else {
               this.stepCounter = 0;
               this.phaseStep = 4;
            }
         } else if (this.phaseStep == 4) {
            ++this.stepCounter;
            if (this.stepCounter <= 50) {
               // Spin-down mirrors the spin-up: the delay grows from 1 to 6, so the frames slow.
               int animDelay = this.stepCounter / 10 + 1;
               if (this.stepCounter % animDelay == 0) {
                  this.spriteIndex = (this.spriteIndex + 1) % game.animationBank.sets[38].frameCount();
               }
            } else {
               this.stepCounter = 0;
               // The outward flight ends by opening dialog 47; the return flight clears phase and
               // shows a return message.
               if (this.phase == 1) {
                  advance = GameState.showDialog(new Dialog(47));
               } else {
                  this.phase = 0;
                  game.showMessage("投資先から帰還しました");
               }
            }
         }

         return advance;
      }
   }

   /**
    * True while a visited map is loaded and shares the hero's level.
    */
   public final boolean hasSecondaryVillage() {
      return this.villages[1] != null && this.villages[1].levelIndex == this.hero.map.levelIndex;
   }

   public final TileMap getSecondaryVillage() {
      return this.villages[1];
   }

   /**
    * True while the hero's map shares the home map's level.
    */
   public final boolean isPrimaryActive() {
      return this.villages[0] != null && this.villages[0].levelIndex == this.hero.map.levelIndex;
   }

   public final TileMap getPrimaryVillage() {
      return this.villages[0];
   }

   /**
    * Town record for whichever map getMap returns.
    */
   public final Resource getActiveMap() {
      return game.towns[this.getMap().levelIndex];
   }

   /**
    * Finds and caches the first town with nameMode 0; when none exists it returns null and
    * searches again on the next call.
    */
   public final Resource getHomeTown() {
      if (this.cachedIndex == -1) {
         for(int i = 0; i < game.towns.length; ++i) {
            Resource town = game.towns[i];
            if (town.nameMode == 0) {
               this.cachedIndex = i;
               return town;
            }
         }

         return null;
      }

      return game.towns[this.cachedIndex];
   }

   public final Resource getSecondaryMap() {
      return this.mapIndex == -1 ? null : game.towns[this.mapIndex];
   }

   public final game.data.Encounter getGroup() {
      return this.groupIndex == -1 ? null : game.encounters[this.groupIndex];
   }

   /**
    * Needs at least one house tile; the hero is placed on the first one. The tile's unit.groupId is
    * set to the hero's serial to mark it occupied.
    */
   public final void placeHero() throws Exception {
      TileMap home = this.villages[0];
      if (home.doorTiles.size() <= 0) {
         throw new Exception("住居がありません");
      }

      MapCell house = (MapCell)home.doorTiles.elementAt(0);
      this.hero = new Unit(0, 0);
      this.hero.destX = (short)house.getPosX();
      this.hero.destY = (short)house.getPosY();
      int[] pos = TileMap.tileToScreen(house.getPosX(), house.getPosY());
      this.hero.setPosition((float)pos[0], (float)pos[1], 2);
      game.staging.ints[4] = pos[0];
      game.staging.ints[5] = pos[1] - ScreenLayout.headerHeight;
      house.unit.groupId = this.hero.serial;
      this.hero.setMode(1);
      this.hero.setMap(home);
      game.unitLists[0].addElement(this.hero);
   }

   /**
    * Drops the current visited map and requests a load of town mapIdx: the hero's target and
    * actions are cleared with idle 6 queued, and every field worker whose base has an action gets
    * idle 4. loadSecondaryVillage builds the map from mapIndex.
    */
   public final void enterMap(int mapIdx) {
      if (this.villages[1] != null) {
         this.villages[1].release();
      }

      // Target goes to the origin; loadSecondaryVillage sets it from the new map's cursor.
      this.targetX = 0;
      this.targetY = 0;
      this.mapIndex = mapIdx;
      this.hero.clearTarget();
      this.hero.clearActions();
      this.hero.resetTarget();
      this.hero.queueIdle(6);

      for(int i = 0; i < game.unitLists[2].size(); ++i) {
         Unit unit = (Unit)game.unitLists[2].elementAt(i);
         if (unit.base.hasAction()) {
            unit.clearTarget();
            unit.clearActions();
            unit.resetTarget();
            unit.queueIdle(4);
         }
      }

      this.loadState = 1;
   }

   /**
    * Exact, case-sensitive comparison against names; true for a name not yet listed, including
    * when names is empty.
    */
   public final boolean isNameNew(String name) {
      for(int i = 0; i < this.names.size(); ++i) {
         String current = this.names.elementAt(i);
         if (current.equals(name)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Records an encounter and the town of its linked action's item as the place to go, then
    * requests a load the way enterMap does. The march is rebuilt only when either index differs
    * from the current ones, so entering the same encounter again keeps its progress. Any exception
    * sets loadState back to 0 and clears pending events.
    */
   public final void enterEncounter(game.data.Encounter group) {
      try {
         int encounterIdx = group.index;
         int village = group.getLinkedAction().getItem().index;
         if (this.groupIndex != encounterIdx || this.mapIndex != village) {
            // Clears groupIndex and queued events before the new march is made.
            this.resetPending();
            game.data.Encounter battleGroup = encounterIdx == -1 ? null : game.encounters[encounterIdx];
            if (battleGroup != null) {
               if (this.march != null) {
                  // Releases the old march's sprite before replacing it.
                  this.march.releaseSprite();
               }

               this.march = new BattleUnit(battleGroup);
            }
         }

         this.groupIndex = encounterIdx;
         this.mapIndex = village;
         this.hero.clearTarget();
         this.hero.clearActions();
         this.hero.resetTarget();
         this.hero.queueIdle(7);

         for(int i = 0; i < game.unitLists[2].size(); ++i) {
            Unit unit = (Unit)game.unitLists[2].elementAt(i);
            if (unit.base.hasAction()) {
               unit.clearTarget();
               unit.clearActions();
               unit.resetTarget();
               unit.queueIdle(2);
            }
         }

         this.loadState = 1;
      } catch (Exception e) {
         this.loadState = 0;
         this.resetPending();
      }

   }

   /**
    * Puts a field Unit for member unit on the home map unless one with that base already exists.
    * It tries a random unassigned action tile and claims it with the worker's serial; else up to
    * 1000 random cells within 2 tiles of the hero that are not of kind 20 or 34; else the hero's
    * cell. The 8-pixel y offset matches spawnUnit.
    */
   public final void addWorker(game.data.Unit unit) {
      TileMap vs = this.villages[0];

      for(int i = 0; i < game.unitLists[2].size(); ++i) {
         Unit member = (Unit)game.unitLists[2].elementAt(i);
         if (member.base == unit) {
            return;
         }
      }

      unit.setMode(0);
      Unit worker = new Unit(2, unit.actionId);
      game.unitLists[2].addElement(worker);
      worker.destX = -1;
      worker.destY = -1;
      worker.cellX = -1;
      worker.cellY = -1;
      worker.base = unit;
      // Budget starts full, at the worker's capacity.
      worker.budget = worker.getCapacity();
      worker.setMode(0);
      worker.setMap(vs);

      try {
         Vector list = new Vector();

         MapCell tile;
         for(int i = 0; i < vs.actionTiles.size(); ++i) {
            tile = (MapCell)vs.actionTiles.elementAt(i);
            if (tile.unit.isUnassigned()) {
               list.addElement(tile);
            }
         }

         int[] pos;
         if (list.size() > 0) {
            tile = (MapCell)list.elementAt(GameState.randomOrZero(list.size()));
            worker.destX = (short)tile.getPosX();
            worker.destY = (short)tile.getPosY();
            pos = TileMap.tileToScreen(tile.getPosX(), tile.getPosY());
            worker.setPosition((float)pos[0], (float)(pos[1] + 8), 2);
            // Re-fetches the map's own tile and marks it with the worker's serial so no other unit
            // claims it.
            tile = vs.getTileAt(tile.getPosX(), tile.getPosY());
            tile.unit.groupId = worker.serial;
         } else {
            MapCell candidate = null;

            // Unlike the first branch, a cell found here is not claimed and destX and destY stay
            // -1.
            for(int i = 0; i < 1000; ++i) {
               candidate = vs.getTileAt(GameState.randomBetween(this.hero.destX - 2, this.hero.destX + 2), GameState.randomBetween(this.hero.destY - 2, this.hero.destY + 2));
               if (candidate != null && !candidate.getStage().matchesKind(20) && !candidate.getStage().matchesKind(34)) {
                  break;
               }

               candidate = null;
            }

            if (candidate != null) {
               pos = TileMap.tileToScreen(candidate.getPosX(), candidate.getPosY());
               worker.setPosition((float)pos[0], (float)(pos[1] + 8), 2);
            } else {
               pos = TileMap.tileToScreen(this.hero.destX, this.hero.destY);
               worker.setPosition((float)pos[0], (float)(pos[1] + 8), 2);
            }
         }

         // && binds tighter than ||. The method returns early when the unit has no action. It also
         // returns early when game.village.loadState is not 2 and the hero is in the home village
         // with moveType 0.
         if (game.village.loadState != 2 && this.isSameVillage(this.hero.map) && this.hero.moveType == 0 || !unit.hasAction()) {
            return;
         }

         // Joins the hero's position when the hero is home with moveType 0; otherwise starts at
         // the first tile of bucket 1 if there is one, with mode 4 and stance 1.
         if (this.isSameVillage(this.hero.map) && this.hero.moveType == 0) {
            worker.setPosition(this.hero.posX, this.hero.posY, 2);
         } else {
            Vector entrances = this.villages[0].tileBuckets[1];
            if (entrances.size() > 0) {
               tile = (MapCell)entrances.elementAt(0);
               pos = TileMap.tileToScreen(tile.getPosX(), tile.getPosY());
               worker.setPosition((float)pos[0], (float)(pos[1] + 8), 2);
            }

            worker.mode = 4;
            worker.stance = 1;
         }

         worker.enabled = 0;
      } catch (Exception e) {
         // Any failure leaves the worker unplaced, with -1 cells and mode 0, standing on the hero;
         // it stays in unitLists[2].
         worker.destX = -1;
         worker.destY = -1;
         worker.cellX = -1;
         worker.cellY = -1;
         worker.setMode(0);
         worker.setPosition(this.hero.posX, this.hero.posY, 2);
      }

   }

   /**
    * Reads fields in the exact order writeState writes them, so a change to one needs the same
    * change to the other. The visited map is rebuilt fresh from its level index rather than read,
    * and the hero is not set here: its list index goes to savedPlaceIndex for restoreSelectedUnit.
    */
   public final void readState(InputStream in) throws IOException {
      this.money = DataStreams.readLong(in);
      this.resources = GameUtils.readIntArray(in);
      this.buildings = new Vector();
      int count = DataStreams.readInt(in);

      for(int i = 0; i < count; ++i) {
         game.data.Unit building = new game.data.Unit();
         building.readFrom2(in);
         this.buildings.addElement(building);
      }

      this.nextId = DataStreams.readInt(in);
      this.villages = new TileMap[3];
      this.villages[0] = TileMap.readMap(in);
      int v2Idx = DataStreams.readInt(in);
      this.villages[1] = null;
      if (v2Idx != -1) {
         this.villages[1] = TileMap.createMap(v2Idx, false);
      }

      this.activeSlot = DataStreams.readInt(in);
      this.loadState = DataStreams.readInt(in);
      this.mapIndex = DataStreams.readInt(in);
      this.groupIndex = DataStreams.readInt(in);
      this.savedPlaceIndex = DataStreams.readInt(in);
      this.offsetX = DataStreams.readFloat(in);
      this.offsetY = DataStreams.readFloat(in);
      this.animMode = DataStreams.readInt(in);
      this.animValue = DataStreams.readInt(in);
      this.animFrame = DataStreams.readInt(in);
      this.commandQueue = new Vector();
      count = DataStreams.readInt(in);

      for(int i = 0; i < count; ++i) {
         DamageInfo slot = new DamageInfo();
         slot.amount = DataStreams.readInt(in);
         slot.extra = DataStreams.readInt(in);
         slot.kind = DataStreams.readByte(in);
         slot.bonus = DataStreams.readInt(in);
         slot.value = DataStreams.readInt(in);
         slot.priority = DataStreams.readInt(in);
         slot.label = DataStreams.readString(in);
         this.commandQueue.addElement(slot);
      }

      // 0 marks a saved march; otherwise march is left as it was.
      if (DataStreams.readByte(in) == 0) {
         this.march = BattleUnit.load(in);
      }

      count = DataStreams.readInt(in);
      this.events = new Vector();

      for(int i = 0; i < count; ++i) {
         int eventId = DataStreams.readInt(in);
         int[] data = GameUtils.readIntArray(in);
         this.events.addElement(new Object[]{new Integer(eventId), data});
      }

      count = DataStreams.readInt(in);

      // Reads at most as many flags as unlockFlags holds.
      for(int i = 0; i < count && i < this.unlockFlags.length; ++i) {
         this.unlockFlags[i] = DataStreams.readByte(in);
      }

      count = DataStreams.readInt(in);
      this.extraBuildings = new Vector();

      for(int i = 0; i < count; ++i) {
         game.data.Unit building = new game.data.Unit();
         building.readFrom2(in);
         this.extraBuildings.addElement(building);
      }

      this.phase = DataStreams.readInt(in);
      this.phaseTarget = DataStreams.readInt(in);
      this.phaseStep = DataStreams.readInt(in);
      this.startX = DataStreams.readInt(in);
      this.startY = DataStreams.readInt(in);
      this.startHeight = DataStreams.readInt(in);
      this.spriteIndex = DataStreams.readInt(in);
      this.stepCounter = DataStreams.readInt(in);
      this.destX = DataStreams.readInt(in);
      this.destY = DataStreams.readInt(in);
      this.destHeight = DataStreams.readInt(in);
      this.pendingArg = DataStreams.readInt(in);
      this.targetX = DataStreams.readInt(in);
      this.targetY = DataStreams.readInt(in);
      this.viewState = DataStreams.readInt(in);
      this.selectionState = DataStreams.readInt(in);
      this.lastAction = DataStreams.readInt(in);
      count = DataStreams.readInt(in);
      this.messages = new Vector();

      for(int i = 0; i < count; ++i) {
         Unit2 msg = new Unit2();
         msg.load(in);
         this.messages.addElement(msg);
      }

      this.holdFrames = DataStreams.readInt(in);
      this.holdX = DataStreams.readInt(in);
      this.holdY = DataStreams.readInt(in);
      this.spawnPoints = new Vector();
      count = DataStreams.readInt(in);

      for(int i = 0; i < count; ++i) {
         this.spawnPoints.addElement(GameUtils.readIntArray(in));
      }

      this.gainTotals = (int[][][])Array.newInstance(int.class, new int[]{3, 2, 2});
      this.gainCounts = (int[][][])Array.newInstance(int.class, new int[]{3, 2, 2});
      this.spendTotals = (int[][][])Array.newInstance(int.class, new int[]{3, 2, 2});

      // Each product reads its food, wood and medal tallies in turn, the same order writeState
      // uses.
      for(int i = 0; i < this.gainTotals.length; ++i) {
         this.gainTotals[i] = GameUtils.readIntMatrix(in);
         this.gainCounts[i] = GameUtils.readIntMatrix(in);
         this.spendTotals[i] = GameUtils.readIntMatrix(in);
      }

      this.moneyTotals = (long[][][])Array.newInstance(long.class, new int[]{3, 2, 2});

      for(int i = 0; i < this.moneyTotals.length; ++i) {
         this.moneyTotals[i] = GameUtils.readLongMatrix(in);
      }

      this.stockA = DataStreams.readInt(in);
      this.stockB = DataStreams.readInt(in);
      this.placements = new Vector();
      count = DataStreams.readInt(in);

      for(int i = 0; i < count; ++i) {
         this.placements.addElement(GameUtils.readShortArray(in));
      }

      this.reports = new Vector();
      count = DataStreams.readInt(in);

      for(int i = 0; i < count; ++i) {
         this.reports.addElement(GameUtils.readIntArray(in));
      }

      this.selectedSlot = DataStreams.readInt(in);
      this.villageName = DataStreams.readString(in);
      this.lastPosition = GameUtils.readIntArray(in);
      this.names = new Vector();
      // available() > 0 is the test for whether a names block follows.
      if (in.available() > 0) {
         count = DataStreams.readInt(in);

         for(int i = 0; i < count; ++i) {
            this.names.addElement(DataStreams.readString(in));
         }
      }

      // Replaces each stored name by its localized value when one exists, keeping its position.
      for(int i = 0; i < this.names.size(); ++i) {
         String name = this.names.elementAt(i);
         String translated = GameState.findLocalizedValue(name);
         if (translated != null) {
            this.names.removeElementAt(i);
            this.names.insertElementAt(translated, i);
         }
      }

      this.menuState = DataStreams.readByte(in);
      byte mark = DataStreams.readByte(in);
      this.pendingTrade = null;
      // 0 marks a saved trade form, as writeState writes it.
      if (mark == 0) {
         this.pendingTrade = new BattleForm();
         this.pendingTrade.load(in);
      }

      this.menuLevel = DataStreams.readByte(in);
      int leaderIndex = DataStreams.readInt(in);
      // The leader is stored as its index in buildings; -1 means none.
      this.leader = leaderIndex == -1 ? null : (game.data.Unit)this.buildings.elementAt(leaderIndex);
      this.lossCount = DataStreams.readInt(in);
      this.totalMoves = DataStreams.readInt(in);
      this.moveCounts = GameUtils.readIntArray(in);
      this.visitCount = DataStreams.readInt(in);
      this.moveCount = DataStreams.readInt(in);
      this.actionCount = DataStreams.readInt(in);
      // Makes the loaded values the new baseline so the next verifyChecksums does not report them.
      this.syncChecksums();
   }

   /**
    * Writes the state that readState reads back; the visited map goes out only as its level index,
    * -1 when absent, and the hero as its index in unitLists[0], -1 when not in that list.
    */
   public final void writeState(OutputStream out) throws IOException {
      DataStreams.writeLong(out, this.money);
      GameUtils.writeIntArray(out, this.resources);
      DataStreams.writeInt(out, this.buildings.size());

      int i;
      for(i = 0; i < this.buildings.size(); ++i) {
         game.data.Unit building = (game.data.Unit)this.buildings.elementAt(i);
         building.writeTo2(out);
      }

      DataStreams.writeInt(out, this.nextId);
      this.villages[0].save(out);
      DataStreams.writeInt(out, this.villages[1] != null ? this.villages[1].levelIndex : -1);
      DataStreams.writeInt(out, this.activeSlot);
      DataStreams.writeInt(out, this.loadState);
      DataStreams.writeInt(out, this.mapIndex);
      DataStreams.writeInt(out, this.groupIndex);
      DataStreams.writeInt(out, game.unitLists[0].indexOf(this.hero));
      DataStreams.writeFloat(out, this.offsetX);
      DataStreams.writeFloat(out, this.offsetY);
      DataStreams.writeInt(out, this.animMode);
      DataStreams.writeInt(out, this.animValue);
      DataStreams.writeInt(out, this.animFrame);
      DataStreams.writeInt(out, this.commandQueue.size());

      for(i = 0; i < this.commandQueue.size(); ++i) {
         DamageInfo slot = (DamageInfo)this.commandQueue.elementAt(i);
         DataStreams.writeInt(out, slot.amount);
         DataStreams.writeInt(out, slot.extra);
         // kind goes out as one byte, matching readByte in readState.
         out.write(slot.kind);
         DataStreams.writeInt(out, slot.bonus);
         DataStreams.writeInt(out, slot.value);
         DataStreams.writeInt(out, slot.priority);
         DataStreams.writeString(out, slot.label);
      }

      // 0 followed by the march, or 1 for none.
      if (this.march != null) {
         out.write(0);
         this.march.save(out);
      } else {
         out.write(1);
      }

      DataStreams.writeInt(out, this.events.size());

      for(i = 0; i < this.events.size(); ++i) {
         Object[] entry = (Object[])this.events.elementAt(i);
         Integer key = (Integer)entry[0];
         int[] data = (int[])entry[1];
         DataStreams.writeInt(out, key);
         GameUtils.writeIntArray(out, data);
      }

      DataStreams.writeInt(out, this.unlockFlags.length);

      for(i = 0; i < this.unlockFlags.length; ++i) {
         out.write(this.unlockFlags[i]);
      }

      DataStreams.writeInt(out, this.extraBuildings.size());

      for(i = 0; i < this.extraBuildings.size(); ++i) {
         game.data.Unit building = (game.data.Unit)this.extraBuildings.elementAt(i);
         building.writeTo2(out);
      }

      DataStreams.writeInt(out, this.phase);
      DataStreams.writeInt(out, this.phaseTarget);
      DataStreams.writeInt(out, this.phaseStep);
      DataStreams.writeInt(out, this.startX);
      DataStreams.writeInt(out, this.startY);
      DataStreams.writeInt(out, this.startHeight);
      DataStreams.writeInt(out, this.spriteIndex);
      DataStreams.writeInt(out, this.stepCounter);
      DataStreams.writeInt(out, this.destX);
      DataStreams.writeInt(out, this.destY);
      DataStreams.writeInt(out, this.destHeight);
      DataStreams.writeInt(out, this.pendingArg);
      DataStreams.writeInt(out, this.targetX);
      DataStreams.writeInt(out, this.targetY);
      DataStreams.writeInt(out, this.viewState);
      DataStreams.writeInt(out, this.selectionState);
      DataStreams.writeInt(out, this.lastAction);
      DataStreams.writeInt(out, this.messages.size());

      for(i = 0; i < this.messages.size(); ++i) {
         Unit2 message = (Unit2)this.messages.elementAt(i);
         message.save(out);
      }

      DataStreams.writeInt(out, this.holdFrames);
      DataStreams.writeInt(out, this.holdX);
      DataStreams.writeInt(out, this.holdY);
      DataStreams.writeInt(out, this.spawnPoints.size());

      for(i = 0; i < this.spawnPoints.size(); ++i) {
         GameUtils.writeIntArray(out, (int[])this.spawnPoints.elementAt(i));
      }

      for(i = 0; i < this.gainTotals.length; ++i) {
         GameUtils.writeIntMatrix(out, this.gainTotals[i]);
         GameUtils.writeIntMatrix(out, this.gainCounts[i]);
         GameUtils.writeIntMatrix(out, this.spendTotals[i]);
      }

      for(i = 0; i < this.moneyTotals.length; ++i) {
         GameUtils.writeLongMatrix(out, this.moneyTotals[i]);
      }

      DataStreams.writeInt(out, this.stockA);
      DataStreams.writeInt(out, this.stockB);
      DataStreams.writeInt(out, this.placements.size());

      for(i = 0; i < this.placements.size(); ++i) {
         GameUtils.writeShortArray(out, (short[])this.placements.elementAt(i));
      }

      DataStreams.writeInt(out, this.reports.size());

      for(i = 0; i < this.reports.size(); ++i) {
         GameUtils.writeIntArray(out, (int[])this.reports.elementAt(i));
      }

      DataStreams.writeInt(out, this.selectedSlot);
      DataStreams.writeString(out, this.villageName);
      GameUtils.writeIntArray(out, this.lastPosition);
      DataStreams.writeInt(out, this.names.size());

      for(i = 0; i < this.names.size(); ++i) {
         DataStreams.writeString(out, this.names.elementAt(i));
      }

      out.write(this.menuState);
      byte mark = (byte)(this.pendingTrade == null ? 1 : 0);
      out.write(mark);
      if (mark == 0) {
         this.pendingTrade.save(out);
      }

      out.write(this.menuLevel);
      // indexOf gives -1 when the leader is null or not among buildings, which readState turns
      // back into null.
      DataStreams.writeInt(out, this.buildings.indexOf(this.leader));
      DataStreams.writeInt(out, this.lossCount);
      DataStreams.writeInt(out, this.totalMoves);
      GameUtils.writeIntArray(out, this.moveCounts);
      DataStreams.writeInt(out, this.visitCount);
      DataStreams.writeInt(out, this.moveCount);
      DataStreams.writeInt(out, this.actionCount);
   }

   public final void drawMarch(RenderCanvas canvas, int drawX, int drawY, int width, int height) {
      if (this.march != null) {
         this.march.draw(canvas, drawX, drawY, width, height);
      }

   }

   /**
    * Draws the flight sprite while phase is 1 or 2, using set 38 drawn flipped when heading left
    * and set 37 otherwise. Part 1 is drawn at the flight height only when isReturn is false; every
    * other part only when isReturn is true, raised by the ground height of the tile under the
    * sprite.
    */
   public final void drawPhaseSprites(RenderCanvas canvas, int drawX, int drawY, boolean isReturn) {
      if (this.phase == 1 || this.phase == 2) {
         int frameId = 37;
         if (this.destX < this.startX) {
            frameId = 38;
         }

         int[][] frames = game.animationBank.sets[frameId].getParts(this.spriteIndex);
         RenderImage[] sprites = game.animationBank.images;
         boolean flip = frameId == 38;

         for(int i = 0; i < frames.length; ++i) {
            int[] frame = frames[i];
            // Parts with a negative image index are skipped.
            if (frame[1] >= 0) {
               int yOffset = 0;
               boolean shouldDraw = false;
               if (i == 1) {
                  yOffset = this.startHeight / 4096;
                  shouldDraw = true;
                  if (isReturn) {
                     shouldDraw = false;
                  }
               } else if (isReturn) {
                  shouldDraw = true;
                  int[] tile = TileMap2.pixelToTile(this.startX / 4096, this.startY / 4096);
                  Equipment info = game.tileMap.getTileAt(tile[0], tile[1]);
                  if (info != null) {
                     yOffset = -TileMap2.heightOffsets[info.kind];
                  }
               }

               if (shouldDraw) {
                  if (flip) {
                     canvas.setFlip(1);
                  }

                  canvas.drawRegion(sprites[frame[1]], frame[6] + this.startX / 4096 + drawX + 0, frame[7] + this.startY / 4096 + yOffset + drawY, frame[2], frame[3], frame[4], frame[5]);
                  // Flip is turned off right after drawing so later drawing is unaffected.
                  if (flip) {
                     canvas.setFlip(0);
                  }
               }
            }
         }
      }

   }

   /**
    * True when map shares the home map's level; false for null.
    */
   public final boolean isSameVillage(TileMap map) {
      return map != null && map.levelIndex == this.villages[0].levelIndex;
   }

   /**
    * Adds a placement unless one already has the same anchor index, x, y and dock x, in which case
    * script 154 plays instead. A new one unlocks script 151 with name, or with the unit's name
    * when name is null or empty.
    */
   public final void addPlacement(int slotIdx, String name, int anchorIdx, int anchorX, int anchorY, int dockX) {
      boolean isNew = true;

      for(int i = 0; i < this.placements.size(); ++i) {
         short[] entry = (short[])this.placements.elementAt(i);
         if (entry[0] == anchorIdx && entry[1] == anchorX && entry[2] == anchorY && entry[3] == dockX) {
            isNew = false;
            break;
         }
      }

      if (isNew) {
         String n = name == null || name.length() <= 0 ? game.units[anchorIdx].name : name;
         game.scripts[151].unlock(n);
         short id = (short)slotIdx;
         if (id == -1) {
            // Take the lowest id below 30 that no placement uses yet.
            for(int candidate = 0; candidate < 30; ++candidate) {
               boolean free = true;

               for(int j = 0; j < this.placements.size(); ++j) {
                  if (((short[])this.placements.elementAt(j))[6] == candidate) {
                     free = false;
                     break;
                  }
               }

               if (free) {
                  id = (short)candidate;
                  break;
               }
            }
         }

         // All 30 ids taken: falls back to the list size. Example: with ids 0 to 29 used by 30
         // entries, the new id is 30.
         if (id == -1) {
            id = (short)this.placements.size();
         }

         // Fields 4 and 5 start at -1, so findPlacementAt does not match the entry until they are
         // set.
         this.placements.addElement(new short[]{(short)anchorIdx, (short)anchorX, (short)anchorY, (short)dockX, -1, -1, id});
      } else {
         game.scripts[154].play();
      }
   }

   /**
    * Matches fields 4 and 5, not the anchor fields; returns the first match or null.
    */
   public final short[] findPlacementAt(int anchorX, int anchorY) {
      for(int i = 0; i < this.placements.size(); ++i) {
         short[] entry = (short[])this.placements.elementAt(i);
         if (entry[4] == anchorX && entry[5] == anchorY) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Compares by identity; -1 when target is not held.
    */
   public final int indexOfVillage(TileMap target) {
      for(int i = 0; i < this.villages.length; ++i) {
         if (this.villages[i] == target) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the live list, so a caller's changes affect this state.
    */
   public final Vector getPlacements() {
      return this.placements;
   }

   /**
    * Adds a type-0 unit at a random usable cell within 2 tiles of the hero, or on the hero's cell
    * after 1000 misses, then sends it to the flagged tile nearest its screen position and claims
    * that tile. Unlike addWorker it goes into unitLists[0] and does not check for duplicates.
    */
   public final void spawnUnit(int typeIndex) {
      TileMap vs = this.villages[0];
      Unit worker = new Unit(0, typeIndex);
      worker.destX = -1;
      worker.destY = -1;
      worker.budget = 0;
      worker.cellX = -1;
      worker.cellY = -1;
      worker.setMode(1);
      worker.budget = worker.getCapacity();
      worker.setMap(vs);
      MapCell targetTile = null;

      for(int i = 0; i < 1000; ++i) {
         targetTile = vs.getTileAt(GameState.randomBetween(this.hero.destX - 2, this.hero.destX + 2), GameState.randomBetween(this.hero.destY - 2, this.hero.destY + 2));
         if (targetTile != null && !targetTile.getStage().matchesKind(20) && !targetTile.getStage().matchesKind(34)) {
            break;
         }

         targetTile = null;
      }

      int[] pos;
      if (targetTile != null) {
         pos = TileMap.tileToScreen(targetTile.getPosX(), targetTile.getPosY());
         worker.setPosition((float)pos[0], (float)(pos[1] + 8), 2);
      } else {
         pos = TileMap.tileToScreen(this.hero.destX, this.hero.destY);
         worker.setPosition((float)pos[0], (float)(pos[1] + 8), 2);
      }

      targetTile = vs.findNearestFlagged(pos[0], pos[1]);
      if (targetTile != null) {
         worker.destX = (short)targetTile.getPosX();
         worker.destY = (short)targetTile.getPosY();
         targetTile.unit.groupId = worker.serial;
      }

      game.unitLists[0].addElement(worker);
   }

   /**
    * Returns the shared buffer {next row, 1} for route set table, or {jump target, 0} when the
    * next row is a -99 jump. At the last row the index stays put. Example: count 5 and index 4
    * give {4, 1}.
    */
   public final int[] getNextTile(int table, int index) {
      SpriteSet route = game.animationBank.sets[table];
      int count = route.frameCount();
      this.indexBuffer[0] = 0;
      this.indexBuffer[1] = 1;
      if (index + 1 < count) {
         ++index;
         int[] entry = route.getPart(index, 0);
         // -99 marks a jump to the row given in entry[2]
         if (entry[1] == -99) {
            index = entry[2];
            this.indexBuffer[1] = 0;
         }
      }

      this.indexBuffer[0] = index;
      return this.indexBuffer;
   }

   /**
    * Reads the cursor of the active slot: slot 0 from game.staging.ints[4] and [5], slot 1 from
    * targetX and targetY, slot 2 from the third map's cursor. With slot 2 empty or any other slot,
    * the buffer keeps what the last call left.
    */
   public final int[] getSelectedPosition() {
      if (this.activeSlot == 0) {
         positionBuffer[0] = game.staging.ints[4];
         positionBuffer[1] = game.staging.ints[5];
      } else if (this.activeSlot == 1) {
         positionBuffer[0] = this.targetX;
         positionBuffer[1] = this.targetY;
      } else if (this.activeSlot == 2 && this.villages[2] != null) {
         positionBuffer[0] = this.villages[2].cursorX;
         positionBuffer[1] = this.villages[2].cursorY;
      }

      return positionBuffer;
   }

   /**
    * Writes the same three cursors getSelectedPosition reads, chosen by mode; other modes and an
    * empty slot 2 change nothing.
    */
   public final void setTarget(int mode, int tx, int ty) {
      if (mode == 0) {
         game.staging.ints[4] = tx;
         game.staging.ints[5] = ty;
      } else if (mode == 1) {
         this.targetX = tx;
         this.targetY = ty;
      } else if (mode == 2 && this.villages[2] != null) {
         this.villages[2].cursorX = tx;
         this.villages[2].cursorY = ty;
      }

   }

   /**
    * Adds unit to buildings with the lowest actionId not in use: a copy is sorted by actionId and
    * the first position whose id differs from its index is the gap. Example: ids 0, 1, 3 give 2;
    * ids 0, 1, 2 give 3.
    */
   public final void insertWorker(game.data.Unit unit) {
      Vector<game.data.Unit> sorted = new Vector<>();

      for(int i = 0; i < this.buildings.size(); ++i) {
         sorted.addElement((game.data.Unit) this.buildings.elementAt(i));
      }

      // Exchange sort on the copy, so buildings keeps its own order.
      for(int i = 0; i < sorted.size() - 1; ++i) {
         for(int j = sorted.size() - 1; j > i; --j) {
            game.data.Unit current = sorted.elementAt(i);
            game.data.Unit next = sorted.elementAt(j);
            if (current.actionId > next.actionId) {
               sorted.setElementAt(next, i);
               sorted.setElementAt(current, j);
            }
         }
      }

      int emptySlot = -1;

      for(int i = 0; i < sorted.size(); ++i) {
         if (sorted.elementAt(i).actionId != i) {
            emptySlot = i;
            break;
         }
      }

      unit.actionId = emptySlot == -1 ? sorted.size() : emptySlot;
      this.buildings.addElement(unit);
   }

   /**
    * index refers to game.village.buildings, not this.buildings.
    */
   public final void removeWorker(int index) {
      // Clears the member's skills, frees the tile of every field unit built on it, removes those
      // units, then removes the member.
      game.data.Unit unit = (game.data.Unit) game.village.buildings.elementAt(index);
      unit.clearSkills();

      MapCell tile;
      // Walks backward so removing an entry does not skip the next one.
      for(int i = game.unitLists[2].size() - 1; i >= 0; --i) {
         Unit member = (Unit)game.unitLists[2].elementAt(i);
         if (member.base == unit) {
            tile = this.villages[0].getTile(member.destX, member.destY, true);
            if (tile != null) {
               tile.unit.groupId = -1;
            }

            this.villages[0].refreshTile(tile);
            game.unitLists[2].removeElementAt(i);
         }
      }

      game.village.buildings.removeElementAt(index);
   }

   public final void moveTarget(int sx, int sy) {
      this.setTarget(this.activeSlot, sx, sy);
   }

   /**
    * Verifies, adds and resyncs in that order, so an outside mismatch is reported before the sum
    * is taken. While flag 11 is locked and money exceeds game.playTimeSeconds(), the village name
    * and money go to the record. Tallies take the absolute amount: -30 adds 30 to both rows at
    * flow 1.
    */
   public final void addMoney(int productId, long amount) {
      this.verifyChecksums();
      this.money += amount;
      this.syncChecksums();
      if (!this.isUnlocked(11)) {
         long t = game.playTimeSeconds();
         if (t < this.money) {
            game.record.strings[1] = this.villageName;
            game.setRecordMoney(this.money);
         }
      }

      if (GameState.isValidIndex(this.moneyTotals, productId)) {
         int flowIdx = amount < 0L ? 1 : 0;
         this.moneyTotals[productId][0][flowIdx] += Math.abs(amount);
         this.moneyTotals[productId][1][flowIdx] += Math.abs(amount);
      }

   }

   public final long getMoney() {
      // Verifies before reading, so a mismatch is reported on every read path.
      this.verifyChecksums();
      return this.money;
   }

   /**
    * Looks up the id in field 6; null when absent.
    */
   public final short[] findPlacementById(int placementId) {
      for(int i = 0; i < this.placements.size(); ++i) {
         short[] entry = (short[])this.placements.elementAt(i);
         if (placementId == entry[6]) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Removes only the first entry with that id.
    */
   public final void removePlacement(int placementId) {
      for(int i = 0; i < this.placements.size(); ++i) {
         short[] entry = (short[])this.placements.elementAt(i);
         if (placementId == entry[6]) {
            this.placements.removeElementAt(i);
            break;
         }
      }

   }

   /**
    * Needs savedPlaceIndex from readState and unitLists[0] holding the units in the saved order.
    */
   public final void restoreSelectedUnit() {
      if (this.savedPlaceIndex != -1) {
         this.hero = (Unit)game.unitLists[0].elementAt(this.savedPlaceIndex);
      }

   }

   public final int countPlacements() {
      return this.placements.size();
   }

   /**
    * Adds 2 to the march's pending count when a march exists, then appends the event.
    */
   public final void queueEvent(int eventType, int[] payload) {
      if (this.march != null) {
         this.march.addPending(2);
      }

      this.events.addElement(new Object[]{new Integer(eventType), payload});
   }

   /**
    * When the march's update reports a change: a ready march clears pending state, stops the hero
    * if in mode 1 and is dropped; a march with no pages left is dropped after clearing pending
    * state.
    */
   public final void updateTask() {
      if (this.march != null && this.march.update()) {
         if (this.march.isReady()) {
            this.resetPending();
            if (this.hero.mode == 1) {
               this.hero.actions.removeAllElements();
               this.hero.stop();
            }

            this.march.releaseSprite();
            this.march = null;
         } else if (this.march.pages.size() <= 0) {
            this.resetPending();
            this.march.releaseSprite();
            this.march = null;
         }
      }

   }

   public final void resetPending() {
      this.groupIndex = -1;
      this.events.removeAllElements();
   }

   /**
    * Returns false when no trade is open; otherwise advances it one frame and returns true,
    * dropping the form on the frame advanceFrame returns false.
    */
   public final boolean closeTrade() throws Exception {
      if (this.pendingTrade == null) {
         return false;
      } else {
         if (!this.pendingTrade.advanceFrame()) {
            this.pendingTrade.isCancelable();
            this.pendingTrade = null;
         }

         return true;
      }
   }

   public final void resetAnim() {
      this.animMode = 1;
      this.animFrame = 0;
      this.animValue = 0;
   }

   /**
    * True while mode 0 is selected, regardless of how far the frames have run.
    */
   public final boolean isAnimDone() {
      return this.animMode == 0;
   }

   /**
    * Eases animValue over 80 frames: mode 0 toward 41, snapping once within 2, mode 1 toward 0.
    * Past frame 80 the counter holds and the value stops changing.
    */
   public final void stepAnim() {
      ++this.animFrame;
      if (this.animFrame < 80) {
         if (this.animMode == 0) {
            this.animValue = Interpolator.interpolateInt(this.animValue, 41, 80, this.animFrame, 50);
            if (Math.abs(41 - this.animValue) <= 2) {
               this.animValue = 41;
            }
         } else if (this.animMode == 1) {
            this.animValue = Interpolator.interpolateInt(this.animValue, 0, 80, this.animFrame, 50);
         }
      } else {
         this.animFrame = 80;
      }

   }

   /**
    * Restarting the frame count restarts the ease from the current value.
    */
   public final void setAnimMode(int mode) {
      this.animMode = mode;
      this.animFrame = 0;
   }

   /**
    * Resets a march that still has pages and initializes one that has none; does nothing without a
    * march.
    */
   public final void tickTrain() {
      if (this.march != null) {
         if (this.march.pages.size() > 0) {
            this.march.resetState();
         } else {
            this.march.init();
         }
      }

   }

   /**
    * Food and wood allow 50 plus the capacity from recalcCaps, medals 999, any other index 100,
    * all clamped to 999. Example: foodCap 130 gives 180; foodCap 1000 gives 999.
    */
   public final int getResourceCap(int target) {
      int cap = 100;
      if (target == 0) {
         cap = 50 + this.foodCap;
      }

      if (target == 1) {
         cap = 50 + this.woodCap;
      }

      if (target == 2) {
         cap = 999;
      }

      if (999 < cap) {
         cap = 999;
      }

      return cap;
   }

   /**
    * Medals add the records reported by the purchase manager to the stored count, so the result
    * can exceed resources[2].
    */
   public final int getResourceCount(int target) {
      this.verifyChecksums();
      int amount = this.resources[target];
      if (target == 2) {
         PurchaseManager manager = PurchaseManager.awaitResult();
         amount += manager.reportRecords();
      }

      return amount;
   }

   /**
    * Flags 10, 12, 14 and 15 are answered from game.record.ints[15], [11], [17] and [16].
    * unlockFlag still writes the local byte, but it is not consulted for these. Every other flag
    * counts as unlocked when its byte is 0. Out-of-range indices return false.
    */
   public final boolean isUnlocked(int flagType) {
      boolean result = false;
      if (GameState.isValidIndex(this.unlockFlags, flagType)) {
         if (flagType == 12) {
            if (game.record.ints[11] == 1) {
               result = true;
            }
         } else if (flagType == 10) {
            if (game.record.ints[15] == 1) {
               result = true;
            }
         } else if (flagType == 15) {
            if (game.record.ints[16] == 1) {
               result = true;
            }
         } else if (flagType == 14) {
            if (game.record.ints[17] == 1) {
               result = true;
            }
         } else if (this.unlockFlags[flagType] == 0) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Unlocks an in-range flag; 10, 12, 14 and 15 also set their record entries, which isUnlocked
    * reads instead of the local byte. Out-of-range indices are ignored.
    */
   public final void unlockFlag(int flagType) {
      if (GameState.isValidIndex(this.unlockFlags, flagType)) {
         if (flagType == 12) {
            game.record.ints[11] = 1;
         }

         if (flagType == 10) {
            game.record.ints[15] = 1;
         }

         if (flagType == 15) {
            game.record.ints[16] = 1;
         }

         if (flagType == 14) {
            game.record.ints[17] = 1;
         }

         this.unlockFlags[flagType] = 0;
      }

   }

   /**
    * Verifies, applies the change, clamps to 0 through the cap, resyncs, then tallies. Medal
    * spending first goes through applyEffects, whose result is the amount actually taken. Tallies
    * use the requested amount, not the clamped change: with wood at 90 of cap 100, adding 30
    * stores 100 but tallies 30.
    */
   public final void addResource(int productId, int resourceType, int amount) {
      this.verifyChecksums();
      PurchaseManager manager = PurchaseManager.awaitResult();
      if (resourceType == 2 && amount < 0) {
         amount = -manager.applyEffects(-amount);
      }

      this.resources[resourceType] += amount;
      if (this.getResourceCap(resourceType) < this.resources[resourceType]) {
         this.resources[resourceType] = this.getResourceCap(resourceType);
      }

      if (this.resources[resourceType] < 0) {
         this.resources[resourceType] = 0;
      }

      this.syncChecksums();
      // Flow index 0 is a gain, 1 a spend, matching addMoney.
      int flowIdx = amount < 0 ? 1 : 0;
      int[][][] bucket = null;
      if (resourceType == 0) {
         bucket = this.gainTotals;
      }

      if (resourceType == 1) {
         bucket = this.gainCounts;
      }

      if (resourceType == 2) {
         bucket = this.spendTotals;
      }

      if (GameState.isValidIndex(bucket, productId)) {
         bucket[productId][0][flowIdx] += Math.abs(amount);
         bucket[productId][1][flowIdx] += Math.abs(amount);
      }

   }

   /**
    * Rebuilds every loaded map, then sums capacity over the home map's storage tiles: hover tiles
    * for food, click tiles for wood, 30 for kind 10 or 11 and 100 otherwise. Example: one food
    * tile of kind 10 and one of another kind give foodCap 130.
    */
   public final void recalcCaps() {
      for(int i = 0; i < this.villages.length; ++i) {
         if (this.villages[i] != null) {
            this.villages[i].rebuild(false);
         }
      }

      this.foodCap = 0;

      for(int i = 0; i < this.villages[0].hoverTiles.size(); ++i) {
         MapCell tile = (MapCell)this.villages[0].hoverTiles.elementAt(i);
         if (tile.getStage().matchesKind(10)) {
            this.foodCap += 30;
         } else {
            this.foodCap += 100;
         }
      }

      this.woodCap = 0;

      for(int i = 0; i < this.villages[0].clickTiles.size(); ++i) {
         MapCell tile = (MapCell)this.villages[0].clickTiles.elementAt(i);
         if (tile.getStage().matchesKind(11)) {
            this.woodCap += 30;
         } else {
            this.woodCap += 100;
         }
      }

      // Zero additions re-clamp wood and food to the new caps, so the caps must be set before
      // them.
      this.addResource(1, 1, 0);
      this.addResource(1, 0, 0);
      game.tileMap.computeBounds();
      game.sceneSprite.refresh();
   }

   /**
    * Integer percent, capped at 100. Example: 45 food with cap 180 gives 4500 / 180 = 25.
    */
   public final int getResourcePercent(int target) {
      int result = this.resources[target] * 100 / this.getResourceCap(target);
      if (100 < result) {
         result = 100;
      }

      return result;
   }

   public final TileMap getVillage(int slot) {
      return this.villages[slot];
   }

   /**
    * Falls back to the home map when the active slot is empty.
    */
   public final TileMap getMap() {
      return this.villages[this.activeSlot] == null ? this.villages[0] : this.villages[this.activeSlot];
   }

   public final boolean isPrimarySelected() {
      return this.getMap().levelIndex == this.villages[0].levelIndex;
   }

   /**
    * Builds the visited map fresh from mapIndex, rebuilds it, and copies its cursor into targetX
    * and targetY; null when mapIndex is -1.
    */
   public final TileMap loadSecondaryVillage() {
      if (this.mapIndex == -1) {
         return null;
      } else {
         this.villages[1] = TileMap.createMap(this.mapIndex, false);
         this.villages[1].rebuild(false);
         this.targetX = this.villages[1].cursorX;
         this.targetY = this.villages[1].cursorY;
         return this.villages[1];
      }
   }

   /**
    * Marks every member hidden, then checks the open workers: it succeeds only when exactly three
    * are fresh, none of those is dead, and all three share one elementType. On success those three
    * are unhidden and the rest stay hidden, and only then is the result true.
    */
   public final boolean tryFormGroup() {
      boolean result = false;

      for(int i = 0; i < this.buildings.size(); ++i) {
         game.data.Unit candidate = (game.data.Unit) this.buildings.elementAt(i);
         candidate.hidden = 1;
      }

      Vector workers = this.getOpenWorkers();
      int freshCount = 0;
      int groupingType = -1;
      boolean allCompatible = false;

      for(int i = 0; i < workers.size(); ++i) {
         game.data.Unit candidate = (game.data.Unit)workers.elementAt(i);
         if (candidate.isFresh()) {
            ++freshCount;
            if (candidate.isDead() || groupingType != -1 && groupingType != candidate.elementType) {
               allCompatible = false;
               break;
            }

            if (groupingType == -1) {
               groupingType = candidate.elementType;
               allCompatible = true;
            } else {
               allCompatible = true;
            }
         }
      }

      if (allCompatible && freshCount == 3) {
         for(int i = 0; i < workers.size(); ++i) {
            game.data.Unit member = (game.data.Unit)workers.elementAt(i);
            if (member.isFresh()) {
               member.hidden = 0;
            } else {
               member.hidden = 1;
            }
         }

         result = allCompatible;
      } else {
         for(int i = 0; i < this.buildings.size(); ++i) {
            game.data.Unit candidate = (game.data.Unit) this.buildings.elementAt(i);
            candidate.hidden = 1;
         }
      }

      return result;
   }

   /**
    * Members that have an action, in ascending getAction order by exchange sort.
    */
   public final Vector getOpenWorkers() {
      Vector result = new Vector();

      int i;
      for(i = 0; i < this.buildings.size(); ++i) {
         game.data.Unit candidate = (game.data.Unit) this.buildings.elementAt(i);
         if (candidate.hasAction()) {
            result.addElement(candidate);
         }
      }

      for(i = 0; i < result.size() - 1; ++i) {
         for(int j = result.size() - 1; j > i; --j) {
            game.data.Unit left = (game.data.Unit)result.elementAt(i);
            game.data.Unit right = (game.data.Unit)result.elementAt(j);
            if (left.getAction() > right.getAction()) {
               result.setElementAt(right, i);
               result.setElementAt(left, j);
            }
         }
      }

      return result;
   }

   /**
    * BattleForm calls it where a march's battle ended with the party wiped out (result 0): the
    * finds of the march are lost.
    */
   public final void onBattleLost() {
      this.events.removeAllElements();
   }

   public final void setLeader(game.data.Unit unit) {
      this.leader = unit;
   }

   public final game.data.Unit getLeader() {
      return this.leader;
   }

   /**
    * True when no member of the party (getOpenWorkers) can still fight.
    */
   public final boolean isFinished() {
      // An empty party counts as finished.
      Vector party = this.getOpenWorkers();
      for(int i = 0; i < party.size(); ++i) {
         if (!((game.data.Unit)party.elementAt(i)).isDead()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Any type other than 0 or 1 returns actionCount.
    */
   public final int pointsOf(int type) {
      return type == 0 ? this.visitCount : (type == 1 ? this.moveCount : this.actionCount);
   }

   public final int totalPoints() {
      return this.visitCount + this.moveCount + this.actionCount;
   }
}
