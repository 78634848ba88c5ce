/*
 * Battle participant that turns AI or player choices into queued int-array events and plays them
 * out one tick at a time. decideTurn fills actionQueue, through chooseAction for AI control or
 * through the actionType, targetIndex and targetSlot fields for player orders. startTurn advances
 * the sprite frame and calls processQueue, which runs the head event's phase machine and keeps
 * each event's progress in that event's own array slots. The static gameState supplies unit
 * tables, sprites, sounds and village data. The row vectors must be set through setRows or load
 * before any turn runs, and save and load stream the pending queue so an action in progress
 * resumes after a reload.
 */
package battle;

import app.battle.BattleForm;
import game.GameState;
import game.data.Animation;
import game.data.Encounter;
import game.data.Skill;
import game.data.SkillData;
import game.data.Trigger;
import game.data.Unit;
import game.data.Unit2;
import game.storage.GameUtils;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.DataStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Each queued event is an int[] whose element 0 is its kind; the remaining slots start at 0 and
 * serve as that kind's phase, counters and saved start values.
 */
public final class Fighter {
   /**
    * Three entries, each pairing a label string with a one-element int array, built in the static
    * initializer.
    */
   public static final Object[][] actionTable;
   /**
    * Shared by every fighter. The constructor fills it only when it is still null; load always
    * refetches it.
    */
   private static GameState gameState;
   public static int animTick;
   /**
    * Horizontal jitter in pixels. draw picks one entry every 4 ticks of animTick, so the sprite
    * sways -1, 0, +1 and back while certain statuses are active.
    */
   private static final int[] waveOffsets;
   /**
    * posX, posY and posZ place the fighter on screen. Effects spawned on it use posZ - 1 so they
    * draw in front.
    */
   public float posX;
   public float posY;
   public float posZ;
   /**
    * Frame within the sprite of the active slot. startTurn advances it modulo the frame count, and
    * a wrap to 0 ends any pendingSlot animation.
    */
   public int frameIndex;
   /**
    * decideTurn queues a new action only while this is 0 and increments it afterwards, so at most
    * one action is chosen per reset.
    */
   public int actionCount;
   /**
    * Player order read by decideTurn: 0 attack, 1 skill (targetIndex is the link slot, targetSlot
    * the row index), 2 queueMiss, which enqueues the kind 5 defend event.
    */
   public int actionType;
   public int targetIndex;
   public int targetSlot;
   /**
    * debugKind and debugSub are breadcrumbs set by many methods and only reported by toString;
    * they do not change behaviour.
    */
   private int debugKind = -1;
   private int debugSub = -1;
   /**
    * draw renders nothing while this is 0; the kind 14 leave event sets it there.
    */
   public byte active = 1;
   /**
    * Six stat slots, not only HP. Slot 0 is HP and slot 1 is MP (per the heal messages), slot 2
    * feeds attack power, slot 3 is halved as defence, slot 4 is compared in rollHit, and slot 5
    * holds totalStat(-1).
    */
   public int[] hp = new int[6];
   /**
    * Ceiling for each hp slot; setStat and changeMana clamp to it, and the kind 18 event raises
    * both arrays together.
    */
   public int[] maxHp = new int[6];
   /**
    * When set, decideTurn clears the queue instead of choosing anything.
    */
   public boolean needsRefresh = false;
   /**
    * When set, decideTurn returns without queuing an action for this fighter.
    */
   public boolean blocked = false;
   public boolean silenced = false;
   public boolean charging = false;
   /**
    * draw turns this into a frame offset for drawGlow: 1 gives 8, 2 gives -4, and any other value
    * gives 0.
    */
   public int stance = 0;
   public int phaseTimer;
   private Vector allyUnits = null;
   private Vector enemyUnits = null;
   /**
    * Turns left in the state entered when rage reaches 100 (isRageFull sets 3). While above 0 the
    * damage roll becomes 150 to 180 percent, crit chance starts at 30, and rage gains are blocked.
    */
   public int stunTurns = 0;
   /**
    * The defend event sets this to 0, which makes calcDamageTo raise this fighter's defence by
    * half.
    */
   public byte canAct = 1;
   /**
    * Character code appended to an enemy's display name so that several enemies of the same type
    * can be told apart.
    */
   private int labelIndex = 0;
   /**
    * Sprite id of the item flying toward this fighter in kinds 12 and 13, or -1 when none is
    * shown; effectX, effectY, effectZ and effectAlpha place and fade it.
    */
   public int effectId = -1;
   public float effectX;
   public float effectY;
   public float effectZ;
   public int effectAlpha;
   /**
    * Icon frame drawn above the fighter's head from icon set 53, or -1 for none; frame 7 is drawn
    * 12 pixels higher.
    */
   private int markerKind = -1;
   /**
    * Accumulator for rollSkillHit. It carries over between calls, so repeated attempts on the same
    * fighter grow more likely to succeed.
    */
   private int threat = 0;
   /**
    * Taken from unit.getAction() for allies and otherwise only saved and loaded.
    */
   public int savedAction = -1;
   public byte benchState = 1;
   /**
    * Set to 0 when the fighter flees through the kind 25 event.
    */
   public byte present = 1;
   /**
    * Latch for the weakened message (kind 26): 0 means it has already been shown, and a hit that
    * leaves an enemy above 30 percent HP sets it back to 1.
    */
   private byte canCast = 1;
   /**
    * Scratch flag for whole-row attacks: reset to 1 before each hit roll and set to 0 on a hit, so
    * the damage phase only hurts fighters with a value other than 1.
    */
   private byte targetable = 1;
   private BattleForm screen = null;
   /**
    * -1 makes enqueue append. processQueue sets it to 1 while an event runs, so events queued from
    * inside a handler go directly after the head in the order they were queued.
    */
   private int insertPos = -1;
   public Unit unit;
   public int side;
   public int slot;
   /**
    * Temporary animation slot that overrides slot until its frames wrap back to 0; -1 means the
    * base slot is shown.
    */
   public int pendingSlot;
   public Vector actionQueue;
   /**
    * Kept within 0..100 by the gain paths; reaching 100 triggers the aura state through
    * isRageFull.
    */
   public int rage;
   private boolean knockedOut;
   /**
    * AI profile 0..5 read by chooseAction; any other value makes chooseAction queue nothing.
    */
   public int aiStrategy;
   /**
    * Four turn counters; by their messages 0 is poison, 1 sleep, 2 paralysis and 3 confusion. A
    * value above 0 means the status is active.
    */
   public int[] statusTimers;

   public Fighter() {
   }

   /**
    * Builds a fighter from a unit. Allies keep the unit's current HP, slot 1 value and stored
    * rage, while enemies start at full stats and write them back into the unit. The rows are not
    * set here, so setRows must follow before the fighter acts.
    */
   public Fighter(int side, Unit unit, int label, BattleForm battleForm) {
      this.screen = battleForm;
      this.debugKind = 0;
      this.debugSub = 0;
      if (gameState == null) {
         gameState = GameState.getInstance();
      }

      if (side == 0) {
         this.savedAction = unit.getAction();
         this.labelIndex = 0;
      } else {
         this.labelIndex = label;
      }

      this.unit = unit;
      this.side = side;
      this.slot = 0;
      this.pendingSlot = -1;
      this.actionQueue = new Vector();
      this.debugSub = 1;
      this.hp = new int[6];
      this.maxHp = new int[6];
      // Stat slot i for i 0..4 comes from totalStat(2 * i), so slot 3 reads totalStat(6), and slot
      // 5 reads totalStat(-1).
      this.hp[0] = unit.totalStat(0);
      this.maxHp[0] = unit.totalStat(0);
      this.hp[1] = unit.totalStat(2);
      this.maxHp[1] = unit.totalStat(2);
      this.hp[2] = unit.totalStat(4);
      this.maxHp[2] = unit.totalStat(4);
      this.hp[3] = unit.totalStat(6);
      this.maxHp[3] = unit.totalStat(6);
      this.hp[4] = unit.totalStat(8);
      this.maxHp[4] = unit.totalStat(8);
      this.hp[5] = unit.totalStat(-1);
      this.maxHp[5] = unit.totalStat(-1);
      this.debugSub = 2;
      if (side == 0) {
         this.rage = unit.reserved;
      } else {
         // An enemy's starting rage is drawn between entries 0 and 1 of its type's baseStats.
         int[] rageRange = gameState.units[unit.index].baseStats;
         this.rage = GameState.randomBetween(rageRange[0], rageRange[1]);
      }

      this.stunTurns = 0;
      this.canAct = 1;
      this.debugSub = 3;
      this.knockedOut = false;
      if (side == 0) {
         // Allies resume with the HP and slot 1 value stored on the unit, so damage persists
         // between battles, and an ally at 0 HP starts knocked out.
         this.hp[0] = unit.hp;
         this.hp[1] = unit.attack;
         this.knockedOut = this.hp[0] <= 0;
         this.aiStrategy = this.unit.typeFlag;
      } else {
         // Enemies push their fresh totals into the unit so the unit record matches the fighter.
         unit.hp = this.hp[0];
         unit.attack = this.hp[1];
         this.aiStrategy = gameState.units[unit.index].typeFlag;
         // strategy 5 may flee, so re-roll it in this kind of battle
         if (this.screen.battleGroup.kind == 0 && this.aiStrategy == 5) {
            // The roll repeats until it gives anything other than 5.
            do {
               this.aiStrategy = GameState.randomOrZero(6);
            } while (this.aiStrategy == 5);
         }
      }

      // Statuses always start clear, even for allies resuming from earlier battles.
      this.statusTimers = new int[4];
      this.present = 1;
   }

   /**
    * Queues the kind 14 leave event, with its phase and spare slot at 0.
    */
   private void queueLeave() {
      this.enqueue(new int[]{14, 0, 0});
   }

   /**
    * Kind 22 only shakes the screen once and is then removed.
    */
   private void queueNotify() {
      this.enqueue(new int[]{22});
   }

   /**
    * Kind 26 shows the weakened message; phase and counter start at 0.
    */
   private void queueWeaken() {
      this.enqueue(new int[]{26, 0, 0});
   }

   /**
    * Kind 27 runs the defeat sequence and is queued when damage brings HP to 0.
    */
   private void queueAttack() {
      this.enqueue(new int[]{27, 0, 0});
   }

   /**
    * Returns indexes into unit.getLinks(), not skill ids, for every linked skill whose cost the
    * current MP (stat 1) covers; with no affordable skill the vector is empty.
    */
   private Vector usableSkills() {
      Vector result = new Vector();

      for(int i = 0; i < this.unit.getLinks().size(); ++i) {
         int skillId = ((int[])this.unit.getLinks().elementAt(i))[0];
         SkillData skill = gameState.skillData[skillId];
         if (this.getStat(1) >= skill.cost) {
            result.addElement(new Integer(i));
         }
      }

      return result;
   }

   private Vector ownRow() {
      return this.side == 0 ? allyUnits : enemyUnits;
   }

   /**
    * Makes up to table.length tries. Each picks a random row and accepts it when a roll from
    * randomOrZero(101) is at most that row's column 0, so with three rows at 30, each try passes
    * with about a 30 percent chance. It returns null when every try fails or the type has no
    * table; the kind 27 defeat event hands the result to the village.
    */
   private int[] pickAttackPattern() {
      int[][] table = gameState.units[this.unit.index].skillTable;
      if (table != null && table.length != 0) {
         for(int i = 0; i < table.length; ++i) {
            int roll = GameState.randomOrZero(table.length);
            int prob = table[roll][0];
            int d100 = GameState.randomOrZero(101);
            if (d100 <= prob) {
               int[] chosen = table[roll];
               return Encounter.buildEffect(chosen);
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Plain attack damage: no boost and element -1, so the attacker's own element decides affinity.
    */
   private int calcDamage(Fighter target) {
      return this.calcDamageTo(target, 0, -1);
   }

   /**
    * Queues one action for an AI fighter; nothing happens when enemyRow is empty. Profiles 0, 2
    * and 3 try a skill when their roll clears 70, 20 and 20; profile 1 past 50 mostly defends;
    * profile 4 uses a skill only when some ally is at half HP or less. Rolls that do not clear the
    * bar fall to the basic attack at the end.
    */
   private void chooseAction(int myRow, Vector enemyRow) {
      if (enemyRow.size() > 0) {
         if (this.aiStrategy == 0) {
            if (GameState.randomOrZero(100) > 70) {
               Vector skills = this.usableSkills();
               if (skills.size() > 0) {
                  this.chooseTarget(skills);
                  return;
               }

               this.chooseFallbackAction(myRow, enemyRow);
               return;
            }
         } else if (this.aiStrategy == 1) {
            // For profile 1 the two rolls give roughly a quarter chance of a skill attempt and a
            // quarter of defending, with a failed skill attempt also defending; rolls of 50 or
            // less attack.
            if (GameState.randomOrZero(100) > 50) {
               if (GameState.randomOrZero(100) <= 50) {
                  Vector skills = this.usableSkills();
                  if (skills.size() > 0) {
                     this.chooseTarget(skills);
                     return;
                  }

                  this.queueMiss();
                  return;
               }

               this.queueMiss();
               return;
            }
         } else if (this.aiStrategy == 2) {
            if (GameState.randomOrZero(100) > 20) {
               Vector skills = this.usableSkills();
               if (skills.size() > 0) {
                  this.chooseTarget(skills);
                  return;
               }

               this.chooseFallbackAction(myRow, enemyRow);
               return;
            }
         } else if (this.aiStrategy == 3) {
            if (GameState.randomOrZero(100) > 20) {
               Vector skills = this.usableSkills();
               if (skills.size() > 0) {
                  this.chooseTarget(skills);
                  return;
               }

               this.chooseFallbackAction(myRow, enemyRow);
               return;
            }
         } else if (this.aiStrategy == 4) {
            if (GameState.randomOrZero(100) > 20) {
               Vector skills = this.usableSkills();
               if (skills.size() > 0) {
                  Vector candidate = this.ownRow();
                  boolean heal = false;

                  for(int i = 0; i < candidate.size(); ++i) {
                     Fighter f = (Fighter)candidate.elementAt(i);
                     // Integer percent of max HP: 40 of 100 gives 40, which is at most 50, so
                     // healing is chosen.
                     if (f.getStat(0) * 100 / f.getMaxStat(0) <= 50) {
                        heal = true;
                        break;
                     }
                  }

                  if (heal) {
                     this.chooseTarget(skills);
                     return;
                  }

                  this.chooseFallbackAction(myRow, enemyRow);
                  return;
               }

               this.chooseFallbackAction(myRow, enemyRow);
               return;
            }
         } else {
            // Values outside 0..5 return without queuing anything.
            if (this.aiStrategy != 5) {
               return;
            }

            // Profile 5 flees on a roll of 10 or less by queuing kind 25 with phase 0.
            if (GameState.randomOrZero(100) <= 10) {
               this.enqueue(new int[]{25, 0});
               return;
            }

            Vector skills = this.usableSkills();
            if (skills.size() > 0 && GameState.randomOrZero(100) <= 50) {
               this.chooseTarget(skills);
               return;
            }
         }

         this.chooseFallbackAction(myRow, enemyRow);
      }
   }

   /**
    * Picks one affordable link at random and a row index for it. effectType 2 takes the first
    * knocked-out fighter of the own row, 1 the living own-row fighter with the lowest HP percent,
    * and 3 through 6 give -1. Any other type takes a random living fighter from the row the
    * skill's kind points at. A result of -1 queues the defend event instead of the skill.
    */
   private void chooseTarget(Vector availableSkills) {
      int chosenRow = 0;
      int realSlot = (Integer)availableSkills.elementAt(GameState.randomOrZero(availableSkills.size()));
      int skillId = ((int[])this.unit.getLinks().elementAt(realSlot))[0];
      SkillData skill = gameState.skillData[skillId];
      if (skill.effectType == 2) {
         // first knocked-out ally, or -1 if there is none
         while(true) {
            if (chosenRow >= this.ownRow().size()) {
               chosenRow = -1;
               break;
            }

            if (((Fighter)this.ownRow().elementAt(chosenRow)).knockedOut) {
               break;
            }

            ++chosenRow;
         }
      } else if (skill.effectType == 1) {
         // ally with the lowest HP ratio
         int lowest = Integer.MAX_VALUE;
         chosenRow = -1;

         for(int i = 0; i < this.ownRow().size(); ++i) {
            Fighter f = (Fighter)this.ownRow().elementAt(i);
            if (!f.knockedOut) {
               // Knocked-out fighters are skipped. With allies at 80 and 35 percent, index 1 wins
               // because 35 < 80.
               int percent = f.getStat(0) * 100 / f.getMaxStat(0);
               if (percent < lowest) {
                  chosenRow = i;
                  lowest = percent;
               }
            }
         }
      } else if (skill.effectType != 4 && skill.effectType != 3 && skill.effectType != 5 && skill.effectType != 6) {
         // Kind 0 aims at the opposing row: enemyUnits for side 0 and allyUnits for side 1. Any
         // other kind aims at the fighter's own row.
         Vector copy = this.side == 0 ? (skill.getKind() == 0 ? enemyUnits : allyUnits) : (skill.getKind() == 0 ? allyUnits : enemyUnits);
         chosenRow = pickLivingIndex(copy);
      } else {
         chosenRow = -1;
      }

      if (chosenRow != -1) {
         this.queueSkill(realSlot, chosenRow);
      } else {
         this.queueMiss();
      }

   }

   /**
    * While processQueue is running an event, insertPos is at least 1, so the new event lands right
    * after the head and the position advances, keeping several queued events in call order.
    */
   private void enqueue(int[] event) {
      if (this.insertPos == -1) {
         this.actionQueue.addElement(event);
      } else {
         this.actionQueue.insertElementAt(event, this.insertPos);
         ++this.insertPos;
      }

   }

   /**
    * Decides whether a thrown item (kind 12, phase 3) is taken. A first gate passes when a roll is
    * at most 100 minus the summed growth of same-type village units, floored at 5. The second gate
    * compares HP percent less 5 per active status (20 while village feature 13 is locked) with 100
    * minus this unit's growth. It also requires HP percent below a roll from randomOrZero(150).
    */
   private boolean shouldUseSkill(Skill skill) {
      int penaltyPerStatus = 5;
      boolean accepted = false;
      int growth = 0;

      for(int i = 0; i < gameState.village.buildings.size(); ++i) {
         Unit sameType = (Unit)gameState.village.buildings.elementAt(i);
         if (sameType.index == this.unit.index) {
            // Two owned units of this type with growth 30 each give 60, leaving a 40 percent gate.
            growth += gameState.units[sameType.index].growth;
         }
      }

      int chance = 100 - growth;
      if ((chance < 5 ? 5 : chance) >= GameState.randomOrZero(101)) {
         if (!gameState.village.isUnlocked(13)) {
            penaltyPerStatus = 20;
         }

         int penalty = 0;

         for(int i = 0; i < this.statusTimers.length; ++i) {
            penalty += this.statusTimers[i] > 0 ? penaltyPerStatus : 0;
         }

         int healthRatio = this.getStat(0) * 100 / this.getMaxStat(0);
         int threshold = 100 - this.unit.growth;
         int bonus;
         // A matching element adds 20 to the threshold and lifts the fallback chance from 30 to
         // 70.
         if (this.unit.elementType == skill.mode) {
            threshold += 20;
            bonus = 40;
         } else {
            bonus = 0;
         }

         // Example: HP 60 percent, one status, feature 13 locked, growth 20: 60 - 20 = 40 is at
         // most 80, so the first part holds and only the roll against 60 remains.
         if ((healthRatio - penalty <= threshold || GameState.randomOrZero(100) <= bonus + 30) && healthRatio < GameState.randomOrZero(150)) {
            accepted = true;
         }
      }

      return accepted;
   }

   /**
    * Makes up to 1000 random tries for a fighter that is not knocked out; returns -1 for an empty
    * row or when every try lands on a knocked-out fighter.
    */
   private static int pickLivingIndex(Vector group) {
      if (group.size() > 0) {
         for(int i = 0; i < 1000; ++i) {
            int r = GameState.randomOrZero(group.size());
            if (!((Fighter)group.elementAt(r)).knockedOut) {
               return r;
            }
         }
      }

      return -1;
   }

   /**
    * Queues the aura check, a single-target basic attack and the end-of-turn pause, or defends
    * when no living target is found. myRow becomes the attack's row selector, so it must name the
    * same row as enemyRow (0 for allyUnits, 1 for enemyUnits).
    */
   private void chooseFallbackAction(int myRow, Vector enemyRow) {
      int r = pickLivingIndex(enemyRow);
      if (r != -1) {
         // The aura check runs first, so a full rage bar triggers the aura state before the swing
         // is resolved.
         this.enqueue(new int[]{6});
         this.queueMove(myRow, r);
         this.queueNextTurn();
      } else {
         this.queueMiss();
      }

   }

   /**
    * Runs the head event. Events that finish at once remove themselves and continue to the next
    * one. Events still waiting return, so one call finishes any number of instant events but
    * advances a timed one by a single tick. index is the value startTurn received and is only
    * passed on to skill animations.
    */
   private void processQueue(int index, boolean isEnemyTurn) {
      while(this.actionQueue.size() > 0) {
         try {
            // Set on every pass, so events queued by this handler are inserted behind the head;
            // finally restores -1 afterwards.
            this.insertPos = 1;
            int[] top = (int[])this.actionQueue.firstElement();
            int actionKind = top[0];
            // 0: attack
            if (actionKind == 0) {
               // Attack layout: [1] row selector (0 ally, 1 enemy), [2] row index, [3] phase, [4]
               // power, [5] 0 for a crit and 1 otherwise, [6] countdown, [7] 0 for a whole-row
               // attack and 1 for a single target.
               if (top[3] == 0) {
                  Vector row;
                  if (top[1] == 0) {
                     row = this.allyUnits;
                  } else {
                     row = this.enemyUnits;
                  }

                  // A target that has left the row or is already knocked out cancels the attack
                  // silently.
                  if (!GameState.isValidIndex(row, top[2])) {
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  if (((Fighter)row.elementAt(top[2])).isKnockedOut()) {
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  if (top[1] == 0) {
                     gameState.playSound(9);
                  } else {
                     gameState.playSound(10);
                  }

                  int power = this.calcDamage((Fighter)row.elementAt(top[2]));
                  // canActNow true, meaning a skill with job 0 and rank 1 is present, turns the
                  // swing into a whole-row attack.
                  top[7] = this.canActNow() ? 0 : 1;
                  int critFlag = 0;
                  if (this.rollCrit()) {
                     // A crit multiplies power by 1.5, so 40 becomes 60; a result of 2 or less is
                     // replaced by a roll between 4 and 6.
                     power = power * 150 / 100;
                     if (power <= 2) {
                        power = GameState.randomBetween(4, 6);
                     }

                     critFlag = 3;
                  }

                  top[4] = power;
                  top[5] = critFlag == 3 ? 0 : 1;
                  if (this.hasStatus(3)) {
                     this.screen.addMessage(this.getDisplayName() + "は混乱している");
                  } else if (top[5] == 0) {
                     this.screen.addMessage(this.getDisplayName() + gameState.units[this.unit.index].memo);
                  } else {
                     this.screen.addMessage(this.getDisplayName() + "の攻撃");
                  }

                  ++top[3];
                  // A crit waits 10 ticks before the swing and a normal attack 15; phase 1 counts
                  // this down.
                  top[6] = top[5] == 0 ? 10 : 15;
                  return;
               }

               if (top[3] == 1) {
                  --top[6];
                  if (top[6] <= 0) {
                     // Crits play slot 5 and normal attacks slot 1; phase 2 waits on exactly those
                     // two slots.
                     this.setPendingSlot(top[5] == 0 ? 5 : 1);
                     ++top[3];
                  }

                  return;
               }

               if (top[3] == 2) {
                  int activeSlot = this.getActiveSlot();
                  // Waits until the attack slot is showing and the current frame's part 0 has -99
                  // in element 1, which is the frame where the hit lands.
                  if (activeSlot != 1 && activeSlot != 5 || this.getSprite().getPart(this.frameIndex, 0)[1] != -99) {
                     return;
                  }

                  Vector row;
                  if (top[1] == 0) {
                     row = this.allyUnits;
                  } else {
                     row = this.enemyUnits;
                  }

                  if (top[7] == 0) {
                     boolean hitAny = false;

                     for(int i = 0; i < row.size(); ++i) {
                        Fighter target = (Fighter)row.elementAt(i);
                        if (!target.isKnockedOut()) {
                           target.targetable = 1;
                           // A crit never misses, because the dodge branch also needs top[5] to be
                           // nonzero; a dodger plays slot 7 instead.
                           if (!this.rollHit(target) && top[5] != 0) {
                              target.queueWait(7);
                              this.screen.addMessage(target.getDisplayName() + "はすばやくよけた!");
                           } else {
                              target.targetable = 0;
                              // Landing a hit adds 5 rage (mode 1) to the attacker.
                              this.gainMorale(1);
                              // Crits use animation 11; normal hits use the one for the attacker's
                              // rank. The copy keeps this effect's state separate from the shared
                              // table entry.
                              int animIndex = top[5] == 0 ? 11 : this.unit.getRank();
                              Animation anim = gameState.animations[animIndex].copy();
                              anim.buildCommands();
                              anim.setPlacement(top[1], i, target.posX, target.posY, target.posZ - 1.0F);
                              this.screen.effects.addElement(anim);
                              hitAny = true;
                           }
                        }
                     }

                     // If every target dodged, the attack ends here without a damage phase.
                     if (hitAny) {
                        ++top[3];
                        return;
                     }

                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  Fighter target = (Fighter)row.elementAt(top[2]);
                  if (!this.rollHit(target) && top[5] != 0) {
                     target.queueWait(7);
                     this.screen.addMessage(target.getDisplayName() + "はすばやくよけた!");
                     // A dodged single-target attack is removed at once and queues no damage.
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  this.gainMorale(1);
                  int animIndex = top[5] == 0 ? 11 : this.unit.getRank();
                  Animation anim = gameState.animations[animIndex].copy();
                  anim.buildCommands();
                  anim.setPlacement(top[1], top[2], target.posX, target.posY, target.posZ - 1.0F);
                  this.screen.effects.addElement(anim);
                  ++top[3];
                  return;
               }

               // Damage is applied only after every hit effect on the screen has finished; until
               // then the handler returns at the end of this kind.
               if (top[3] == 3 && this.screen.effects.size() <= 0) {
                  Vector row;
                  if (top[1] == 0) {
                     row = this.allyUnits;
                  } else {
                     row = this.enemyUnits;
                  }

                  if (top[7] == 0) {
                     for(int i = 0; i < row.size(); ++i) {
                        Fighter counter = (Fighter)row.elementAt(i);
                        if (!counter.isKnockedOut() && counter.targetable != 1) {
                           // Whole-row damage is recomputed for each fighter hit instead of
                           // reusing top[4], and a crit gets the same 1.5 multiplier and 4 to 6
                           // floor as before.
                           int hpd = this.calcDamage(counter);
                           if (top[5] == 0) {
                              hpd = hpd * 150 / 100;
                              if (hpd <= 2) {
                                 hpd = GameState.randomBetween(4, 6);
                              }
                           }

                           if (top[5] == 0) {
                              counter.queueHitEffect(hpd, 3);
                           } else {
                              // Affinity 1 maps to damage type 4 and 2 to type 5, which select the
                              // extra damage messages; 0, 3 and 4 use the plain type 0.
                              int e = counter.unit.elementAffinity(this.unit.getElement());
                              int elm = 0;
                              if (e == 0 || e == 3 || e == 4) {
                                 elm = 0;
                              }

                              if (e == 1) {
                                 elm = 4;
                              }

                              if (e == 2) {
                                 elm = 5;
                              }

                              counter.queueHitEffect(hpd, elm);
                           }
                        }
                     }
                  } else {
                     Fighter counter = (Fighter)row.elementAt(top[2]);
                     if (top[5] == 0) {
                        counter.queueHitEffect(top[4], 3);
                     } else {
                        int e = counter.unit.elementAffinity(this.unit.getElement());
                        int elm = 0;
                        if (e == 0 || e == 3 || e == 4) {
                           elm = 0;
                        }

                        if (e == 1) {
                           elm = 4;
                        }

                        if (e == 2) {
                           elm = 5;
                        }

                        counter.queueHitEffect(top[4], elm);
                     }
                  }

                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 1: wait a number of ticks
            if (actionKind == 1) {
               // A wait of n ticks is removed on the (n + 1)th call, because removal happens only
               // once the counter drops below 0.
               top[1]--;
               if (top[1] < 0) {
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 2: take damage
            if (actionKind == 2) {
               // Damage layout: [1] amount, [2] type (2 poison, 3 crit, 4 and 5 affinity
               // messages), [3] phase, [4] counter, [5] starting HP times 100.
               if (top[3] == 0) {
                  BattleForm battleForm = this.screen;
                  int flashType = top[2] == 3 ? 0 : 1;
                  int flashX = (int)this.posX;
                  // The damage number flashes above the sprite, 20 pixels lower for allies and 10
                  // for enemies.
                  int flashY = (int)this.posY - this.unit.spriteHeight(this.side == 0);
                  battleForm.queueFlash(top[1], (byte)flashType, flashX, (this.side == 0 ? 20 : 10) + flashY);
                  // Storing HP times 100 lets the drain animate smoothly before the result is
                  // divided back down.
                  top[5] = this.getStat(0) * 100;
                  top[4] = 0;
                  if (top[2] == 2) {
                     this.screen.addMessage(this.getDisplayName() + "は毒で" + top[1] + "のダメージ");
                  } else if (top[2] == 3) {
                     this.screen.addMessage("<co=255,255,0>クリティカルヒット!!</co>");
                     this.screen.addMessage(this.getDisplayName() + "に" + top[1] + "のダメージ");
                  } else if (top[2] == 4) {
                     this.screen.addMessage(this.getDisplayName() + "に" + top[1] + "のダメージ");
                     this.screen.addMessage("<co=255,255,0>" + this.getDisplayName() + "によく効いている</co>");
                  } else if (top[2] == 5) {
                     this.screen.addMessage(this.getDisplayName() + "に" + top[1] + "のダメージ");
                     this.screen.addMessage("<co=28,255,255>" + this.getDisplayName() + "に効きにくいようだ</co>");
                  } else {
                     this.screen.addMessage(this.getDisplayName() + "に" + top[1] + "のダメージ");
                  }

                  top[3] = 1;
                  // Crits play slot 4 and other hits slot 2.
                  this.setPendingSlot(top[2] == 3 ? 4 : 2);
                  return;
               }

               if (top[3] == 1) {
                  ++top[4];
                  // Holds the hit for 11 ticks before the HP bar starts to drain.
                  if (10 < top[4]) {
                     top[4] = 0;
                     top[3] = 2;
                  }

                  return;
               }

               if (top[3] == 2) {
                  ++top[4];
                  if (top[4] <= 20) {
                     // Drains HP over 20 ticks toward start minus damage; with 50 HP and 20 damage
                     // it settles at 30, and setStat stops it at 0.
                     this.setStat(0, Interpolator.interpolateInt(top[5], top[5] - top[1] * 100, 20, top[4], 80) / 100);
                     return;
                  }

                  top[3] = 3;
                  return;
               }

               if (top[3] == 3) {
                  // HP at 0 queues the defeat sequence; the knock-out check queued below then
                  // marks the fighter down.
                  if (this.getStat(0) <= 0) {
                     this.queueAttack();
                  } else {
                     if (this.side == 1) {
                        // Enemies at 30 percent HP or less queue the weakened message; a healthier
                        // enemy re-arms it for later.
                        if (this.rollHp() <= 30) {
                           this.queueWeaken();
                        } else {
                           this.canCast = 1;
                        }
                     }

                     // Poison ticks give no rage and do not wake the fighter; any other hit gives
                     // 10 rage and clears sleep and confusion.
                     if (top[2] != 2) {
                        this.gainMorale(0);
                        if (this.hasStatus(3)) {
                           this.screen.addMessage(this.getStatusMessage(3));
                           statusTimers[3] = 0;
                        }

                        if (this.hasStatus(1)) {
                           this.screen.addMessage(this.getStatusMessage(1));
                           statusTimers[1] = 0;
                        }
                     }
                  }

                  // Queued in this order right behind the head: delay 5, knock-out check, delay 5.
                  this.queueDelay(5);
                  this.queueIdle();
                  this.queueDelay(5);
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 3: knock-out check
            if (actionKind == 3) {
               if (top[1] == 0) {
                  // A fighter still above 0 HP passes the check without any message.
                  this.knockedOut = this.getStat(0) <= 0;
                  if (!this.knockedOut) {
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  this.screen.clearText();

                  // Going down wipes every status, all rage and the stun counter.
                  for(int i = 0; i < this.statusTimers.length; ++i) {
                     this.statusTimers[i] = 0;
                  }

                  this.rage = 0;
                  this.stunTurns = 0;
                  this.screen.addMessage(this.getDisplayName() + gameState.units[this.unit.index].note);
                  // Enemy-only rewards: the experience added here and a pending march count in the
                  // village when a march is set.
                  if (this.side == 1) {
                     // Defeating an enemy adds calcReward() to the screen's experience pool. It also
                     // raises the type's link to this unit's level if that level is higher.
                     this.screen.stepCount += this.calcReward();
                     if (gameState.units[this.unit.index].link < this.unit.level) {
                        gameState.units[this.unit.index].link = (short)this.unit.level;
                     }

                     if (gameState.village.march != null) {
                        gameState.village.march.addPending(1);
                     }
                  }

                  // Phase 1 then holds the knock-out message for 11 ticks.
                  top[2] = 0;
                  top[1] = 1;
                  return;
               }

               if (top[1] == 1) {
                  ++top[2];
                  if (10 < top[2]) {
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }
               }

               return;
            }

            // 4: play an animation slot
            if (actionKind == 4) {
               // Plays slot top[1] and then waits until startTurn clears pendingSlot at the end of
               // that animation.
               if (top[2] == 0) {
                  this.setPendingSlot(top[1]);
                  ++top[2];
                  return;
               }

               if (top[2] == 1 && this.pendingSlot == -1) {
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 5: defend
            if (actionKind == 5) {
               this.screen.addMessage(this.getDisplayName() + "は守りを固めた");
               this.canAct = 0;
               // After the defend message it waits 10 ticks, then plays slot 6.
               this.queueDelay(10);
               this.queueWait(6);
               this.actionQueue.removeElementAt(0);
               continue;
            }

            // 6: aura check
            if (actionKind == 6) {
               // isRageFull also resets rage to 0 and starts the 3-turn stun, so this check has
               // side effects.
               if (this.isRageFull()) {
                  this.showAura();
                  this.queueDelay(20);
                  // Kind 7 clears the message text after the 20-tick delay.
                  this.queueFlush();
               }

               this.actionQueue.removeElementAt(0);
               continue;
            }

            if (actionKind == 7) {
               this.screen.clearText();
               this.actionQueue.removeElementAt(0);
               continue;
            }

            // 8 / 10: restore HP / MP
            if (actionKind == 8 || actionKind == 10) {
               // Heal layout: [1] amount, [2] phase, [3] counter, [4] starting value, [5] 0 for HP
               // or 1 for MP. A knocked-out fighter gets the no-effect message.
               if (top[2] == 0) {
                  if (this.isKnockedOut()) {
                     this.screen.addMessage(this.noEffectMessage());
                     this.queueDelay(10);
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  if (top[5] == 0) {
                     this.screen.addMessage(this.getDisplayName() + "のHPが" + top[1] + "回復した");
                     top[4] = this.getStat(0);
                  } else if (top[5] == 1) {
                     this.screen.addMessage(this.getDisplayName() + "のMPが" + top[1] + "回復した");
                     top[4] = this.getStat(1);
                  }

                  top[3] = 0;
                  top[2] = 1;
                  return;
               }

               if (top[2] == 1) {
                  ++top[3];
                  if (10 < top[3]) {
                     top[3] = 0;
                     top[2] = 2;
                  }

                  return;
               }

               if (top[2] == 2) {
                  ++top[3];
                  if (top[3] <= 20) {
                     if (top[5] == 0) {
                        // setStat clamps each step, so healing 40 on 30 of 50 HP stops at 50 even
                        // though the curve aims at 70.
                        this.setStat(0, Interpolator.interpolateInt(top[4], top[4] + top[1], 20, top[3], 80));
                        return;
                     }

                     this.setStat(1, Interpolator.interpolateInt(top[4], top[4] + top[1], 20, top[3], 80));
                     return;
                  }

                  this.queueDelay(10);
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 9: revive
            if (actionKind == 9) {
               // Revive layout matches healing, except that [1] is a percent of max HP and [5] the
               // amount restored. A fighter that is not knocked out gets the no-effect message.
               if (top[2] == 0) {
                  if (!this.isKnockedOut()) {
                     this.screen.addMessage(this.noEffectMessage());
                     this.queueDelay(10);
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  this.screen.addMessage(this.getStatusMessage(0));
                  if (top[1] <= 0) {
                     top[1] = 1;
                  }

                  // Percent of max HP, floored at 1 percent and 1 HP: 25 percent of 80 restores
                  // 20, and 0 percent of 80 restores 1.
                  top[5] = this.getMaxStat(0) * top[1] / 100;
                  if (top[5] <= 0) {
                     top[5] = 1;
                  }

                  top[4] = this.getStat(0);
                  top[3] = 0;
                  top[2] = 1;
                  // The flag clears at the start, so the fighter counts as standing while its bar
                  // refills.
                  this.knockedOut = false;
                  return;
               }

               if (top[2] == 1) {
                  ++top[3];
                  if (10 < top[3]) {
                     top[3] = 0;
                     top[2] = 2;
                  }

                  return;
               }

               if (top[2] == 2) {
                  ++top[3];
                  if (top[3] <= 20) {
                     this.setStat(0, Interpolator.interpolateInt(top[4], top[4] + top[5], 20, top[3], 80));
                     return;
                  }

                  this.queueDelay(10);
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 11: cure one status
            if (actionKind == 11) {
               boolean found = false;

               // Only status ids 0..3 count as found; any other id does nothing but still ends the
               // turn.
               for(int i = 0; i < this.statusTimers.length; ++i) {
                  if (top[1] == i) {
                     found = true;
                     break;
                  }
               }

               if (found) {
                  if (!this.isKnockedOut() && this.hasStatus(top[1])) {
                     if (this.statusTimers[top[1]] > 0) {
                        int code = -1;
                        // Message codes follow getStatusMessage: status 0 uses code 4 and statuses
                        // 1..3 use their own numbers.
                        if (top[1] == 0) {
                           code = 4;
                        }

                        if (top[1] == 1) {
                           code = 1;
                        }

                        if (top[1] == 2) {
                           code = 2;
                        }

                        if (top[1] == 3) {
                           code = 3;
                        }

                        this.screen.addMessage(this.getStatusMessage(code));
                        this.statusTimers[top[1]] = 0;
                     }
                  } else {
                     this.screen.addMessage(this.noEffectMessage());
                  }
               }

               this.queueNextTurn();
               this.actionQueue.removeElementAt(0);
               continue;
            }

            // 12: an item is thrown to this fighter
            if (actionKind == 12) {
               // Item layout: [1] item id into gameState.skills, [2] feeder row selector, [3]
               // feeder index, [4] phase, [5] counter, [6..8] launch position, [9] landed flag.
               Fighter feeder = (Fighter)(top[2] == 0 ? this.allyUnits : this.enemyUnits).elementAt(top[3]);
               if (top[4] == 0) {
                  this.effectId = top[1];
                  this.effectX = feeder.posX;
                  this.effectY = feeder.posY - feeder.unit.spriteHeight(top[2] == 0) * 3 / 4;
                  this.effectZ = feeder.posZ - 1.0F;
                  this.effectAlpha = 100;
                  gameState.playSound(24);
                  // The feeder plays slot 1, its throwing motion, while the item rides along.
                  feeder.queueWait(1);
                  top[4] = 1;
                  return;
               }

               if (top[4] == 1) {
                  int[] hitboxes = feeder.getSprite().getPart(feeder.frameIndex, 1);
                  int scale;
                  if (top[2] == 0) {
                     scale = 2;
                  } else {
                     scale = 1;
                  }

                  // The item follows the centre of the feeder's part 1 box, with offsets doubled
                  // for allies because scale is 2 on that side.
                  int dx = (hitboxes[6] + hitboxes[4] / 2) * scale;
                  int boxTop = hitboxes[7];
                  int dy = (hitboxes[5] + boxTop) * scale;
                  this.effectX = feeder.posX + dx;
                  this.effectY = feeder.posY - feeder.unit.spriteHeight(top[2] == 0) * 3 / 4 + dy;
                  // The feeder's release frame, the -99 marker, fixes the launch point, and the
                  // flight phase begins.
                  if (feeder.getSprite().getPart(feeder.frameIndex, 0)[1] == -99) {
                     top[6] = (int)this.effectX;
                     top[7] = (int)this.effectY;
                     top[8] = (int)this.effectZ;
                     top[5] = 0;
                     top[4] = 2;
                  }

                  return;
               }

               if (top[4] == 2) {
                  ++top[5];
                  if (top[5] <= 30) {
                     // X reaches posX - 4 within 18 ticks and Z reaches posZ within 30, while Y
                     // first rises 50 pixels over 7 ticks.
                     this.effectX = Interpolator.interpolateInt(top[6], (int)this.posX - 4, 18, top[5], 80);
                     this.effectZ = Interpolator.interpolateInt(top[8], (int)this.posZ, 30, top[5], 80);
                     if (top[5] < 7) {
                        this.effectY = Interpolator.interpolateInt(top[7], top[7] - 50, 7, top[5], 80);
                        return;
                     }

                     // After tick 7 the item falls faster each tick: 1.75 pixels at tick 8, 2.75
                     // at tick 9, and so on, clamped at the fighter's posY.
                     int temp = (top[5] - 7) * 10 / 10;
                     this.effectY = (float)(this.effectY + (temp + 0.75));
                     if ((int)this.posY < (int)this.effectY) {
                        this.effectY = this.posY;
                     }

                     // On the first tick it reaches the ground it shows marker 2 and hit effect
                     // 22; [9] keeps this from repeating.
                     if (top[9] == 0 && (int)this.effectY == (int)this.posY) {
                        top[9] = 1;
                        this.markerKind = 2;
                        this.screen.queueHitEffect(22, (int)this.posX, (int)this.posY + 2, (int)this.posZ - 1);
                     }

                     return;
                  }

                  top[5] = 0;
                  top[4] = 3;
                  return;
               }

               if (top[4] == 3) {
                  ++top[5];
                  if (10 < top[5]) {
                     top[5] = 0;
                     // After an 11-tick pause shouldUseSkill decides: acceptance plays slot 8 with
                     // marker 1 for a matching element or 4 otherwise, and refusal queues the kind
                     // 13 bounce.
                     if (this.shouldUseSkill(gameState.skills[top[1]])) {
                        top[4] = 4;
                        this.setPendingSlot(8);
                        this.markerKind = this.unit.elementType == gameState.skills[top[1]].mode ? 1 : 4;
                        return;
                     }

                     this.queueCapture(top[1]);
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }

                  return;
               }

               if (top[4] == 4) {
                  // The item fades in step with slot 8 and is removed when that animation wraps to
                  // frame 0.
                  this.effectAlpha = 100 - this.frameIndex * 100 / this.getSprite().frameCount();
                  if (this.frameIndex == 0) {
                     this.markerKind = -1;
                     this.effectAlpha = 0;
                     this.effectId = -1;
                     top[5] = 0;
                     top[4] = 5;
                  }

                  return;
               }

               if (top[4] == 5) {
                  ++top[5];
                  // startCooldown(true) runs twice, on ticks 4 and 8 of this 10-tick phase.
                  if (top[5] == 4 || top[5] == 8) {
                     this.unit.startCooldown(true);
                  }

                  if (10 <= top[5]) {
                     top[4] = 6;
                  }

                  return;
               }

               if (top[4] == 6) {
                  // A successful roll shows effect 23, the pleased message, a 20-tick delay and
                  // the leave event; a failure shows effect 24 and another message.
                  if (this.rollSkillHit(gameState.skills[top[1]])) {
                     gameState.playSound(16);
                     this.screen.queueHitEffect(23, (int)this.posX, (int)this.posY - this.unit.spriteHeight(this.side == 0), (int)this.posZ);
                     this.screen.addMessage(this.getDisplayName() + "はとても喜んだ!");
                     this.queueDelay(20);
                     this.queueLeave();
                  } else {
                     this.screen.queueHitEffect(24, (int)this.posX, (int)this.posY - this.unit.spriteHeight(this.side == 0), (int)this.posZ);
                     this.screen.addMessage("いまいちだったようだ…");
                  }

                  this.effectId = -1;
                  this.effectAlpha = 0;
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 13: the item is rejected and bounces away
            if (actionKind == 13) {
               // Rejection layout: [1] phase, [2] counter or curve position, [3..5] start
               // position, [6] item sprite id for the blink.
               if (top[1] == 0) {
                  this.markerKind = 5;
                  this.screen.addMessage("気に入らなかったようだ…");
                  this.setPendingSlot(1);
                  top[1] = 1;
                  return;
               }

               if (top[1] == 1) {
                  if (this.getSprite().getPart(this.frameIndex, 0)[1] == -99) {
                     this.markerKind = -1;
                     top[3] = (int)this.effectX;
                     top[4] = (int)this.effectY;
                     top[5] = (int)this.effectZ;
                     top[2] = 0;
                     top[1] = 2;
                  }

                  return;
               }

               if (top[1] == 2) {
                  // Curve position advances 204 per tick on a 0..4096 scale, so the arc takes 21
                  // ticks, the last one snapping to the end point.
                  top[2] += 204;
                  if (top[2] < 4096) {
                     int[] point = new int[2];
                     // The arc starts at the item's position and ends 20 left and 10 below it,
                     // using two control points.
                     Interpolator.bezierPoint(
                        top[3], top[4], top[3] - 10, top[4] - 20, top[3] - 20, top[4] + 10, top[2], point
                     );
                     this.effectX = (float)point[0];
                     this.effectY = (float)point[1];
                     return;
                  }

                  this.effectX = (float)(top[3] - 20);
                  this.effectY = (float)(top[4] + 10);
                  top[1] = 3;
                  top[2] = 0;
                  return;
               }

               if (top[1] == 3) {
                  ++top[2];
                  this.effectId = -1;
                  // Blinks three ticks on and three off, then disappears after 20 ticks.
                  if (top[2] / 3 % 2 == 0) {
                     this.effectId = top[6];
                  }

                  if (20 <= top[2]) {
                     this.effectId = -1;
                     this.effectAlpha = 0;
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }
               }

               return;
            }

            // 14: leave the battle satisfied
            if (actionKind == 14) {
               if (top[1] == 0) {
                  this.screen.clearText();
                  this.setPendingSlot(3);
                  this.screen.addMessage(this.getDisplayName() + "は満足して立ち去った");
                  top[1] = 1;
                  return;
               }

               if (top[1] == 1) {
                  // Steps diagonally away on release frames until the second-to-last frame, then
                  // holds the last frame.
                  if (this.frameIndex < this.getSprite().frameCount() - 2) {
                     if (this.getSprite().getPart(this.frameIndex, 0)[1] == -99) {
                        this.posX = (float)(this.posX + 0.5);
                        this.posY = (float)(this.posY - 0.25);
                        this.posZ = (float)(this.posZ + 0.5);
                     }

                     return;
                  }

                  this.setPendingSlot(3);
                  this.frameIndex = this.getSprite().frameCount() - 1;
                  // The departed fighter stops drawing, and its unit is reset to level 1 with no
                  // links and full stats before being listed in retiredUnits.
                  this.active = 0;
                  this.unit.level = 1;
                  this.unit.exp = 0;
                  this.unit.clearLinks();
                  this.unit.recalcStats(1);
                  this.unit.applySkills(false);
                  this.unit.hp = this.unit.totalStat(0);
                  this.unit.attack = this.unit.totalStat(2);
                  this.unit.reserved = 0;
                  this.screen.retiredUnits.addElement(this);
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 15: slide horizontally
            if (actionKind == 15) {
               // Slide layout: [1] target X, [2] duration in ticks, [3] phase, [4] tick, [5] start
               // X.
               if (top[3] == 0) {
                  top[5] = (int)this.posX;
                  top[4] = 0;
                  top[3] = 1;
                  return;
               }

               if (top[3] == 1) {
                  ++top[4];
                  if (top[4] < top[2]) {
                     // posX eases from start to target over top[2] ticks and then snaps exactly to
                     // the target.
                     this.posX = Interpolator.interpolateInt(top[5], top[1], top[2], top[4], 80);
                     return;
                  }

                  this.posX = (float)top[1];
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 16: use a skill
            if (actionKind == 16) {
               // Skill layout: [1] phase, [2] ticks, [3] link slot, [4] target row index. A link
               // slot outside the list drops the event.
               if (top[1] == 0) {
                  Vector links = this.unit.getLinks();
                  this.screen.effects.removeAllElements();
                  if (top[3] >= 0 && links.size() - 1 >= top[3]) {
                     this.setPendingSlot(10);
                     int skillId = ((int[])this.unit.getLinks().elementAt(top[3]))[0];
                     SkillData skill = gameState.skillData[skillId];
                     this.screen.addMessage(this.getDisplayName() + "は" + skill.name + "を使った");
                     this.screen.setShake(2);
                     // MP cost is paid when the skill starts, clamped at 0 by changeMana.
                     this.changeMana(-skill.cost);
                     gameState.playSound(30);
                     top[2] = 0;
                     top[1] = 1;
                     return;
                  }

                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               if (top[1] == 1) {
                  ++top[2];
                  // Waits at least 10 ticks and then until the casting slot 10 animation ends.
                  if (top[2] < 10) {
                     return;
                  }

                  top[2] = 10;
                  if (this.pendingSlot == -1) {
                     top[1] = 2;
                     int skillId = ((int[])this.unit.getLinks().elementAt(top[3]))[0];
                     SkillData skill = gameState.skillData[skillId];
                     int targetSide;
                     Vector targetRow;
                     if (this.side == 0) {
                        targetRow = skill.getKind() == 0 ? enemyUnits : allyUnits;
                        targetSide = skill.getKind() == 0 ? 1 : 0;
                     } else {
                        targetRow = skill.getKind() == 0 ? this.allyUnits : this.enemyUnits;
                        targetSide = skill.getKind() == 0 ? 0 : 1;
                     }

                     if (skill.rangeType == 0) {
                        Fighter target = null;
                        debugSub = 12;
                        // A knocked-out target is replaced by the first living one unless the
                        // skill is a revive (effectType 2).
                        if (top[4] < targetRow.size()) {
                           target = (Fighter)targetRow.elementAt(top[4]);
                           if (target.isKnockedOut() && skill.effectType != 2) {
                              target = null;
                           }
                        }

                        debugSub = 13;
                        if (target == null) {
                           for(int i = 0; i < targetRow.size(); ++i) {
                              if (!((Fighter)targetRow.elementAt(i)).isKnockedOut() || skill.effectType == 2) {
                                 top[4] = i;
                                 break;
                              }
                           }
                        }

                        Fighter dst = (Fighter)targetRow.elementAt(top[4]);
                        Animation a = skill.getIcon();
                        a.buildCommands();
                        // setTiming records the caster and skill and setPlacement the target, so
                        // the effect can resolve on the right fighter.
                        a.setTiming(this.side, index, skillId, this.posX, this.posY, this.posZ - 1.0F);
                        a.setPlacement(targetSide, top[4], dst.posX, dst.posY, dst.posZ - 1.0F);
                        this.screen.effects.addElement(a);
                        return;
                     }

                     // Area skills hit every valid fighter in the row, staggering each animation
                     // by 10 ticks per row position.
                     for(int i = 0; i < targetRow.size(); ++i) {
                        Fighter f = (Fighter)targetRow.elementAt(i);
                        if (!f.isKnockedOut() || skill.effectType == 2) {
                           Animation anim = skill.getIcon();
                           anim.buildCommands();
                           anim.addWait(i * 10);
                           anim.setTiming(this.side, index, skillId, this.posX, this.posY, this.posZ - 1.0F);
                           anim.setPlacement(targetSide, i, f.posX, f.posY, f.posZ - 1.0F);
                           this.screen.effects.addElement(anim);
                        }
                     }
                  }

                  return;
               }

               // Resolves only after all skill animations are gone: delay 10, screen shake,
               // end-of-turn pause.
               if (top[1] == 2 && this.screen.effects.size() <= 0) {
                  this.queueDelay(10);
                  this.queueNotify();
                  this.queueNextTurn();
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 17: inflict a status
            if (actionKind == 17) {
               boolean found = false;

               for(int i = 0; i < this.statusTimers.length; ++i) {
                  if (top[1] == i) {
                     found = true;
                     break;
                  }
               }

               if (found) {
                  // A status that is already active is not refreshed; that case shows the
                  // no-effect message instead.
                  if (!this.isKnockedOut() && !this.hasStatus(top[1])) {
                     String msg = this.getDisplayName() + "は";
                     if (top[1] == 0) {
                        msg = msg + "毒におかされた";
                     }

                     if (top[1] == 1) {
                        msg = msg + "眠ってしまった";
                     }

                     if (top[1] == 2) {
                        msg = msg + "痺れた";
                     }

                     if (top[1] == 3) {
                        msg = msg + "混乱した";
                     }

                     this.screen.addMessage(msg);
                     // The timer takes the turn count from top[2].
                     this.statusTimers[top[1]] = top[2];
                  } else {
                     this.screen.addMessage(this.noEffectMessage());
                  }
               }

               this.queueNextTurn();
               this.actionQueue.removeElementAt(0);
               continue;
            }

            // 18: raise or lower a stat
            if (actionKind == 18) {
               // HP and MP slots are ignored. Other slots change current and max together, floored
               // at 1, so defence 10 with -15 becomes 1 and 1.
               if (top[1] != 0 && top[1] != 1) {
                  this.hp[top[1]] += top[2];
                  this.maxHp[top[1]] += top[2];
                  if (this.hp[top[1]] <= 0) {
                     this.hp[top[1]] = 1;
                  }

                  if (this.maxHp[top[1]] <= 0) {
                     this.maxHp[top[1]] = 1;
                  }

                  String msg = this.getDisplayName() + "の";
                  if (top[1] == 2) {
                     msg = msg + Unit.statName(2, false);
                  }

                  if (top[1] == 3) {
                     msg = msg + Unit.statName(3, false);
                  }

                  if (top[1] == 4) {
                     msg = msg + Unit.statName(4, false);
                  }

                  // The message shows the size of the change; its sign picks the lowered or raised
                  // wording.
                  msg = msg + "が " + Math.abs(top[2]);
                  if (top[2] < 0) {
                     msg = msg + "下がった";
                  } else {
                     msg = msg + "上がった";
                  }

                  this.screen.addMessage(msg);
                  this.queueNextTurn();
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               this.actionQueue.removeElementAt(0);
               continue;
            }

            // 19: cure all statuses
            if (actionKind == 19) {
               if (this.isKnockedOut()) {
                  this.screen.addMessage(this.noEffectMessage());
               } else {
                  this.screen.addMessage(this.getDisplayName() + "はとてもスッキリした");

                  for(int i = 0; i < this.statusTimers.length; ++i) {
                     this.statusTimers[i] = 0;
                  }
               }

               this.queueNextTurn();
               this.actionQueue.removeElementAt(0);
               continue;
            }

            // 20: gain rage
            if (actionKind == 20) {
               // No rage gain while knocked out or stunned; otherwise rage moves by top[1] within
               // 0..100.
               if (!this.isKnockedOut() && !this.isStunned()) {
                  this.screen.addMessage(this.getDisplayName() + "の気合いがたまった");
                  this.rage += top[1];
                  if (this.rage < 0) {
                     this.rage = 0;
                  }

                  if (100 < this.rage) {
                     this.rage = 100;
                  }

                  this.queueNextTurn();
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               this.screen.addMessage(this.noEffectMessage());
               this.actionQueue.removeElementAt(0);
               continue;
            }

            // 21: end-of-turn pause
            if (actionKind == 21) {
               top[1]--;
               // Counts down top[1] + 1 ticks, but ends at once when processQueue runs with
               // isEnemyTurn true.
               if (top[1] >= 0 && !isEnemyTurn) {
                  return;
               }

               this.actionQueue.removeElementAt(0);
               continue;
            }

            if (actionKind == 22) {
               this.screen.setShake(1);
               this.actionQueue.removeElementAt(0);
               continue;
            }

            // 23: show a marker for a number of ticks
            if (actionKind == 23) {
               // Shows marker top[1] for top[2] + 1 ticks.
               this.markerKind = top[1];
               top[2]--;
               if (top[2] < 0) {
                  this.markerKind = -1;
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 24: play an animation slot, then switch to another slot
            if (actionKind == 24) {
               // Plays slot top[2] once, then makes top[3] the base slot from frame 0.
               if (top[1] == 0) {
                  this.setPendingSlot(top[2]);
                  top[1] = 1;
                  return;
               }

               if (top[1] == 1 && this.pendingSlot == -1) {
                  this.slot = top[3];
                  this.frameIndex = 0;
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               return;
            }

            // 25: flee
            if (actionKind == 25) {
               if (top[1] == 0) {
                  this.screen.clearText();
                  this.screen.addMessage("");
                  this.screen.addMessage(this.getDisplayName() + "は逃げだした");
                  this.setPendingSlot(3);
                  gameState.playSound(18);
                  top[1] = 1;
                  return;
               }

               if (top[1] == 1) {
                  if (this.pendingSlot != -1) {
                     // Moves away only on release frames while the flee animation plays; when it
                     // ends the fighter is marked absent and its whole queue is dropped.
                     if (this.getHitBoxes()[0][1] == -99) {
                        this.posX += 3.5F;
                        this.posY -= 1.5F;
                     }

                     return;
                  }

                  this.present = 0;
                  this.actionQueue.removeAllElements();
                  return;
               }

               return;
            }

            // 26: weakened
            if (actionKind == 26) {
               // Skipped when the weakened message has already been shown since canCast was last
               // reset.
               if (this.canCast == 0) {
                  this.actionQueue.removeElementAt(0);
                  continue;
               }

               if (top[1] == 0) {
                  this.screen.clearText();
                  this.screen.addMessage(this.getDisplayName() + "は弱ってきた");
                  top[1] = 1;
                  return;
               }

               if (top[1] == 1) {
                  ++top[2];
                  // Holds the message for 21 ticks and then latches canCast to 0.
                  if (20 < top[2]) {
                     this.canCast = 0;
                     this.actionQueue.removeElementAt(0);
                     continue;
                  }
               }

               return;
            }

            // 27: defeated
            if (actionKind != 27) {
               return;
            }

            if (top[1] == 0) {
               Trigger group = this.screen.battleGroup;
               // An enemy whose type index equals the group's count, outside group kind 1, first
               // plays animation 0 and waits for it to end.
               if (this.side != 0 && group.kind != 1 && this.unit.index == group.getCount()) {
                  Animation anim = gameState.animations[0].copy();
                  anim.buildCommands();
                  anim.setPlacement(1, index, this.posX, this.posY, this.posZ - 1.0F);
                  this.screen.effects.addElement(anim);
                  top[1] = 1;
                  return;
               }

               top[1] = 2;
               return;
            }

            if (top[1] == 1) {
               if (this.screen.effects.size() <= 0) {
                  top[1] = 2;
               }

               return;
            }

            if (top[1] != 2) {
               return;
            }

            gameState.playSound(24);
            // HP decides the knocked-out flag here as well, since this can run before the queued
            // knock-out check.
            this.knockedOut = this.getStat(0) <= 0;
            int[] ev = this.pickAttackPattern();
            // Only enemies pass the chosen entry to the village, marked by a hit flash just below
            // them.
            if (ev != null && this.side == 1) {
               gameState.village.queueEvent(2, ev);
               this.screen.queueHitFlash((int)this.posX, (int)this.posY + 4, (int)this.posZ + 1);
            }

            // The burst uses the sprite for slot 0 on this fighter's side.
            this.screen.queueBurst(
               this.side,
               this.unit.index,
               gameState.spans[0].range[this.side],
               (int)this.posX,
               (int)this.posY,
               (int)this.posZ
            );
            this.actionQueue.removeElementAt(0);
         } catch (Exception e) {
            throw e;
         } finally {
            // Runs after every pass, including those that continue, so insertPos is -1 whenever no
            // handler is running.
            this.insertPos = -1;
         }

         // Reached only after the defeat sequence finishes, ending this call.
         return;
      }
   }

   /**
    * Rolls whether a taken item wins the fighter over (kind 12, phase 6). threat grows by the
    * skill's selection roll (times 5 for a matching element) while below 100 - 20 * rankBonus,
    * otherwise by 2. It is cut back to twice that limit once it passes 1.5 times it, and then
    * missing-HP percent divided by rankBonus + 1 is added. Each active status lowers the roll by
    * 10, or by 5 with feature 13 unlocked, and the roll succeeds when at most threat.
    */
   private boolean rollSkillHit(Skill skill) {
      boolean hit = false;
      int allowed = 100 - this.unit.rankBonus * 20;
      int value = skill.rollSelection();
      if (this.unit.elementType == skill.mode) {
         value *= 5;
      }

      if (this.threat < allowed) {
         this.threat = value + this.threat;
      } else {
         this.threat += 2;
      }

      if (allowed * 15 / 10 < this.threat) {
         this.threat = allowed * 2;
      }

      // Example: rankBonus 1 gives a limit of 80; threat 0 plus a roll of 12, plus 50 percent
      // missing HP / 2 = 25, gives 37. A roll of 60 with one status becomes 50, which is above 37,
      // so it fails.
      this.threat = (100 - this.getStat(0) * 100 / this.getMaxStat(0)) / (this.unit.rankBonus + 1) + this.threat;
      int v = GameState.randomOrZero(101);
      value = 10;
      if (gameState.village.isUnlocked(13)) {
         value = 5;
      }

      for(int i = 0; i < this.statusTimers.length; ++i) {
         v -= this.statusTimers[i] > 0 ? value : 0;
      }

      if (v <= this.threat) {
         hit = true;
      }

      return hit;
   }

   /**
    * Compares stat 4 of attacker and target. An attacker at least as high hits on a roll of 95 or
    * less. Otherwise the chance is 90 for a gap under 50, 80 under 100, 70 under 200 and 50 beyond
    * that.
    */
   private boolean rollHit(Fighter target) {
      boolean hit = false;
      this.debugKind = 7;
      this.debugSub = 0;
      int a = this.getStat(4);
      int d = target.getStat(4);
      // A stunned target counts at 1.5 times its stat 4, so 100 becomes 150.
      if (target.isStunned()) {
         d = d * 15 / 10;
      }

      int prob = 0;
      if (d <= a) {
         prob = GameState.randomOrZero(101);
         if (prob <= 95) {
            hit = true;
         }
      } else {
         int diff = d - a;
         prob = 50;
         if (200 > diff) {
            if (100 <= diff) {
               prob = 70;
            } else if (50 <= diff) {
               prob = 80;
            } else {
               prob = 90;
            }
         }

         int r = GameState.randomOrZero(101);
         if (r <= prob) {
            hit = true;
         }
      }

      return hit;
   }

   /**
    * Clamps the new value to 0..max for that slot.
    */
   private void setStat(int type, int value) {
      this.debugKind = 10;
      this.debugSub = 0;
      this.hp[type] = value;
      if (this.hp[type] < 0) {
         this.hp[type] = 0;
      }

      if (this.maxHp[type] < this.hp[type]) {
         this.hp[type] = this.maxHp[type];
      }

   }

   /**
    * Single-target attack with [5] = 1 (not a crit) and [7] = 1; processQueue overwrites [7] from
    * canActNow when the attack starts.
    */
   private void queueMove(int skillIdx, int targetIdx) {
      this.enqueue(new int[]{0, skillIdx, targetIdx, 0, 0, 1, 0, 1});
   }

   private void queueSkill(int skillSlot, int unitSlot) {
      this.enqueue(new int[]{16, 0, 0, skillSlot, unitSlot});
   }

   /**
    * Mode 0 (taking a hit) gives 10 rage and mode 1 (landing one) gives 5. A positive bonusFor(8)
    * rescales that as a percent, so 150 turns 5 into 7, and stunned fighters gain nothing.
    */
   private void gainMorale(int mode) {
      this.debugKind = 6;
      this.debugSub = 0;
      if (!this.isStunned()) {
         int up = 0;
         if (mode == 0) {
            up = 10;
         }

         if (mode == 1) {
            up = 5;
         }

         int r = this.unit.bonusFor(8);
         if (r > 0) {
            up = up * r / 100;
         }

         this.rage += up;
         if (100 < this.rage) {
            this.rage = 100;
         }
      }

   }

   /**
    * Adds to MP and clamps it to 0..max.
    */
   private void changeMana(int delta) {
      this.debugKind = 9;
      this.debugSub = 0;
      this.hp[1] += delta;
      if (this.hp[1] < 0) {
         this.hp[1] = 0;
      }

      if (this.maxHp[1] < this.hp[1]) {
         this.hp[1] = this.maxHp[1];
      }

   }

   /**
    * Restarting at frame 0 lets callers wait for the wrap back to 0, which startTurn uses to clear
    * pendingSlot.
    */
   private void setPendingSlot(int newSlot) {
      this.pendingSlot = newSlot;
      this.frameIndex = 0;
   }

   /**
    * Kind 13 stores the item id in [6] so the bounce can blink that sprite.
    */
   private void queueCapture(int skillId) {
      this.enqueue(new int[]{13, 0, 0, 0, 0, 0, skillId});
   }

   /**
    * spans[slot].range is indexed by side, so allies and enemies use different sprite sets for the
    * same slot.
    */
   private SpriteSet getSprite() {
      this.debugKind = 20;
      this.debugSub = 0;
      int spriteIndex = gameState.spans[this.getActiveSlot()].range[this.side];
      return gameState.graphicBank.sets[spriteIndex];
   }

   private int getActiveSlot() {
      this.debugKind = 21;
      this.debugSub = 0;
      return this.pendingSlot != -1 ? this.pendingSlot : this.slot;
   }

   private String noEffectMessage() {
      return this.getDisplayName() + "に効果がなかった";
   }

   /**
    * Crit chance starts at 10 percent (30 while stunned) and adds each skill's baseHp; a roll
    * below the total crits.
    */
   private boolean rollCrit() {
      boolean crit = false;
      int rate = this.isStunned() ? 30 : 10;

      for(int i = 0; i < this.unit.getSkills().size(); ++i) {
         rate += this.unit.getSkill(i).baseHp;
      }

      if (GameState.randomOrZero(100) < rate) {
         crit = true;
      }

      return crit;
   }

   /**
    * Experience for defeating this enemy: (min(rankBonus + 1, 3) + 1) * 0.3 * lastExp * level *
    * 0.6 + 1, truncated. rankBonus 0, lastExp 10 and level 5 give 2 * 0.3 * 30 + 1 = 19.
    */
   private int calcReward() {
      float a = (float)this.unit.lastExp;
      float b = (float)this.unit.level;
      return (int)(((3 <= this.unit.rankBonus + 1 ? 3.0F : this.unit.rankBonus + 1) + 1.0F) * 0.3F * (a * (b * 0.6F)) + 1.0F);
   }

   /**
    * End-of-turn pause of 21 ticks unless it runs during an enemy turn.
    */
   private void queueNextTurn() {
      this.enqueue(new int[]{21, 20});
   }

   /**
    * Queues the kind 3 knock-out check.
    */
   private void queueIdle() {
      this.enqueue(new int[]{3, 0, 0});
   }

   /**
    * Queues the kind 5 defend event.
    */
   private void queueMiss() {
      this.enqueue(new int[]{5, 0, 0});
   }

   private void queueFlush() {
      this.enqueue(new int[]{7});
   }

   /**
    * Power is stat 2 times randomBetween(90, 110) percent, or (150, 180) while stunned. element !=
    * -1 switches to totalStat(-1) plus boost, scaled by level. hidden 0 (in a group) adds 20%.
    */
   public final int calcDamageTo(Fighter target, int boost, int element) {
      // Example: stat 2 of 50 with a roll of 100 gives 50; hidden 0 raises it to 60; affinity 1
      // doubles it to 120; a 25 percent resistance takes 30; the target's stat 3 of 20 removes 10,
      // leaving 80.
      int roll = GameState.randomBetween(90, 110);
      if (this.isStunned()) {
         roll = GameState.randomBetween(150, 180);
      }

      int power = this.getStat(2) * roll / 100;
      if (element != -1) {
         int base = roll * (this.unit.totalStat(-1) + boost) / 100;
         if (gameState.village.isUnlocked(13)) {
            // With feature 13 unlocked, elemental power also scales with level plus three times
            // totalStat(-1), and the target's defence is ignored.
            power = base + (this.unit.level + this.unit.totalStat(-1) * 3) * base * 2 / 100;
         } else {
            power = base + this.unit.level * base / 100;
         }
      }

      int def = target.getStat(3) / 2;
      if (this.unit.hidden == 0) {
         power = power * 120 / 100;
      }

      if (target.canAct == 0) {
         def = def * 15 / 10;
      }

      int affinity;
      if (element != -1) {
         affinity = target.unit.elementAffinity(element);
         if (gameState.village.isUnlocked(13)) {
            def = 0;
         }
      } else {
         affinity = target.unit.elementAffinity(this.unit.getElement());
      }

      if (affinity == 1) {
         power *= 2;
      } else if (affinity == 2) {
         power /= 2;
      } else if (affinity == 3) {
         power = power * 120 / 100;
      }

      int r = target.unit.sumSkillBonus(this.unit.getElement());
      int result = power - r * power / 100 - def;
      // Damage never drops below 1 or 2, chosen at random.
      if (result <= 0) {
         result = GameState.randomBetween(1, 2);
      }

      return result;
   }

   /**
    * Builds colour-tagged labels for active statuses in the order sleep, paralysis, poison,
    * confusion. full picks the one-character forms, and a knocked-out fighter shows only that
    * state.
    */
   public final String getStatusText(boolean full) {
      this.debugKind = 16;
      this.debugSub = 0;
      String s = "";
      if (this.knockedOut) {
         s = "<co=255,0,0>大ケガ</co>";
      } else if (full) {
         if (this.hasStatus(1)) {
            s = s + "<co=28,255,255>睡</co> ";
         }

         if (this.hasStatus(2)) {
            s = s + "<co=255,206,16>麻</co> ";
         }

         if (this.hasStatus(0)) {
            s = s + "<co=254,0,254>毒</co> ";
         }

         if (this.hasStatus(3)) {
            s = s + "<co=254,254,0>混</co> ";
         }
      } else {
         if (this.hasStatus(1)) {
            s = s + "<co=28,255,255>睡眠</co> ";
         }

         if (this.hasStatus(2)) {
            s = s + "<co=255,206,16>麻痺</co> ";
         }

         if (this.hasStatus(0)) {
            s = s + "<co=254,0,254>毒</co> ";
         }

         if (this.hasStatus(3)) {
            s = s + "<co=254,254,0>混乱</co> ";
         }
      }

      return s;
   }

   /**
    * Damage layout: [1] amount, [2] type, [3] phase, [4] counter, [5] starting HP times 100.
    */
   public final void queueHitEffect(int damage, int type) {
      this.enqueue(new int[]{2, damage, type, 0, 0, 0});
   }

   /**
    * Per-tick update: advances the frame, ends any pendingSlot animation when the frame wraps to
    * 0, then runs the queue. If either row is missing or empty, the queue is cleared instead.
    */
   public final void startTurn(int index, boolean enemyTurn) {
      this.debugKind = 18;
      this.debugSub = 0;
      SpriteSet sprite = this.getSprite();
      int frameCount = sprite.frameCount();
      this.frameIndex = (this.frameIndex + 1) % frameCount;
      if (this.frameIndex == 0) {
         this.pendingSlot = -1;
      }

      boolean enemyAlive;
      if (this.allyUnits != null && this.allyUnits.size() > 0) {
         enemyAlive = this.enemyUnits != null && this.enemyUnits.size() > 0;
      } else {
         enemyAlive = false;
      }

      if (!enemyAlive) {
         this.actionQueue.removeAllElements();
      } else {
         this.processQueue(index, enemyTurn);
      }

   }

   /**
    * Field order must mirror save exactly. Allies are stored as their index in the village unit
    * list, enemies as a full unit record. The row references come from battleForm.sides, not
    * the stream.
    */
   public final void load(InputStream in, BattleForm battleForm) {
      // Reads fields in the same order save writes them.
      gameState = GameState.getInstance();
      this.side = DataStreams.readInt(in);
      if (this.side == 0) {
         int index = DataStreams.readInt(in);
         // Allies are resolved against the current village list, so that list must hold the same
         // units at the same indexes as when the fighter was saved.
         this.unit = (Unit)gameState.village.buildings.elementAt(index);
      } else {
         this.unit = new Unit();
         this.unit.readFrom2(in);
      }

      this.posX = Float.intBitsToFloat(DataStreams.readInt(in));
      this.posY = Float.intBitsToFloat(DataStreams.readInt(in));
      this.posZ = Float.intBitsToFloat(DataStreams.readInt(in));
      this.slot = DataStreams.readInt(in);
      this.pendingSlot = DataStreams.readInt(in);
      this.frameIndex = DataStreams.readInt(in);
      this.active = DataStreams.readFully(in, 1)[0];
      this.aiStrategy = DataStreams.readInt(in);
      this.hp = GameUtils.readIntArray(in);
      this.maxHp = GameUtils.readIntArray(in);
      this.knockedOut = DataStreams.readBoolean(in);
      this.needsRefresh = DataStreams.readBoolean(in);
      this.blocked = DataStreams.readBoolean(in);
      this.silenced = DataStreams.readBoolean(in);
      this.actionCount = DataStreams.readInt(in);
      this.statusTimers = GameUtils.readIntArray(in);
      this.actionQueue = new Vector();
      int count = DataStreams.readInt(in);

      for(int i = 0; i < count; ++i) {
         this.actionQueue.addElement(GameUtils.readIntArray(in));
      }

      this.charging = DataStreams.readBoolean(in);
      this.actionType = DataStreams.readInt(in);
      this.targetIndex = DataStreams.readInt(in);
      this.targetSlot = DataStreams.readInt(in);
      this.stance = DataStreams.readInt(in);
      // Rows are rebuilt from battleForm.sides, so they must be loaded before the fighters'
      // actions run.
      this.allyUnits = battleForm.sides[0];
      this.enemyUnits = battleForm.sides[1];
      this.rage = DataStreams.readInt(in);
      this.stunTurns = DataStreams.readInt(in);
      this.canAct = DataStreams.readByte(in);
      this.labelIndex = DataStreams.readInt(in);
      this.effectId = DataStreams.readInt(in);
      this.effectX = DataStreams.readFloat(in);
      this.effectY = DataStreams.readFloat(in);
      this.effectZ = DataStreams.readFloat(in);
      this.effectAlpha = DataStreams.readInt(in);
      this.markerKind = DataStreams.readInt(in);
      this.threat = DataStreams.readInt(in);
      this.savedAction = DataStreams.readInt(in);
      this.benchState = DataStreams.readByte(in);
      this.present = DataStreams.readByte(in);
      this.canCast = DataStreams.readByte(in);
      this.targetable = DataStreams.readByte(in);
      // insertPos is restored too, so it keeps whatever value it had when saved.
      this.insertPos = DataStreams.readInt(in);
      this.screen = battleForm;
   }

   /**
    * active, canAct, benchState, present, canCast and targetable are written as single bytes and read
    * back the same way.
    */
   public final void save(OutputStream out) throws IOException {
      DataStreams.writeInt(out, this.side);
      if (this.side == 0) {
         // Allies are stored by their index in the village list instead of as full unit data.
         DataStreams.writeInt(out, gameState.village.buildings.indexOf(this.unit));
      } else {
         this.unit.writeTo2(out);
      }

      DataStreams.writeFloat(out, this.posX);
      DataStreams.writeFloat(out, this.posY);
      DataStreams.writeFloat(out, this.posZ);
      DataStreams.writeInt(out, this.slot);
      DataStreams.writeInt(out, this.pendingSlot);
      DataStreams.writeInt(out, this.frameIndex);
      out.write(this.active);
      DataStreams.writeInt(out, this.aiStrategy);
      GameUtils.writeIntArray(out, this.hp);
      GameUtils.writeIntArray(out, this.maxHp);
      DataStreams.writeBoolean(out, this.knockedOut);
      DataStreams.writeBoolean(out, this.needsRefresh);
      DataStreams.writeBoolean(out, this.blocked);
      DataStreams.writeBoolean(out, this.silenced);
      DataStreams.writeInt(out, this.actionCount);
      GameUtils.writeIntArray(out, this.statusTimers);
      DataStreams.writeInt(out, this.actionQueue.size());

      for(int i = 0; i < this.actionQueue.size(); ++i) {
         GameUtils.writeIntArray(out, (int[])this.actionQueue.elementAt(i));
      }

      DataStreams.writeBoolean(out, this.charging);
      DataStreams.writeInt(out, this.actionType);
      DataStreams.writeInt(out, this.targetIndex);
      DataStreams.writeInt(out, this.targetSlot);
      DataStreams.writeInt(out, this.stance);
      DataStreams.writeInt(out, this.rage);
      DataStreams.writeInt(out, this.stunTurns);
      out.write(this.canAct);
      DataStreams.writeInt(out, this.labelIndex);
      DataStreams.writeInt(out, this.effectId);
      DataStreams.writeFloat(out, this.effectX);
      DataStreams.writeFloat(out, this.effectY);
      DataStreams.writeFloat(out, this.effectZ);
      DataStreams.writeInt(out, this.effectAlpha);
      DataStreams.writeInt(out, this.markerKind);
      DataStreams.writeInt(out, this.threat);
      DataStreams.writeInt(out, this.savedAction);
      out.write(this.benchState);
      out.write(this.present);
      out.write(this.canCast);
      out.write(this.targetable);
      DataStreams.writeInt(out, this.insertPos);
   }

   /**
    * Must be called on a constructed fighter before decideTurn or startTurn, which read both rows.
    */
   public final void setRows(Vector allyRow, Vector enemyRow) {
      this.allyUnits = allyRow;
      this.enemyUnits = enemyRow;
   }

   /**
    * Draws nothing when inactive. An exception ends the draw quietly, and finally restores
    * SpriteSet.mirrored.
    */
   public final void draw(RenderCanvas canvas, int baseX, int baseY, boolean first) {
      this.debugKind = 1;
      this.debugSub = 0;
      if (this.active != 0) {
         boolean oldMirror = SpriteSet.mirrored;

         try {
            // wingFrame is the frame offset from stance, passed to drawGlow.
            int wingFrame = 0;
            if (this.stance == 2) {
               wingFrame = -4;
            }

            if (this.stance == 1) {
               wingFrame = 8;
            }

            this.debugSub = 1;
            int spriteIndex = gameState.spans[this.getActiveSlot()].range[this.side];
            int waveOffset = 0;
            this.debugSub = 2;
            boolean shouldWave = false;

            // Sleep, paralysis or confusion makes the sprite sway; poison alone does not.
            for(int i = 0; i < this.statusTimers.length; ++i) {
               if (this.statusTimers[i] > 0) {
                  if (i == 1) {
                     shouldWave = true;
                  }

                  if (i == 2) {
                     shouldWave = true;
                  }

                  if (i == 3) {
                     shouldWave = true;
                  }

                  if (shouldWave) {
                     waveOffset = waveOffsets[animTick / 4 % waveOffsets.length];
                  }
               }
            }

            this.debugSub = 3;
            int frame = this.frameIndex;
            // A swaying fighter in base slot 0 holds frame 0 instead of animating.
            if (shouldWave && this.getActiveSlot() == 0) {
               frame = 0;
            }

            this.debugSub = 4;
            if (this.isStunned()) {
               int auraX = 0;
               int auraY = 0;
               // Places the aura on the centre of the first part whose element 1 is not negative.
               // A part with zero width or height hides the aura, and if no part qualifies it is
               // drawn at the fighter's own position.
               int[][] hitboxes = gameState.graphicBank.sets[spriteIndex].getParts(frame);
               boolean found = true;

               for(int i = 0; i < hitboxes.length; ++i) {
                  int[] box = hitboxes[i];
                  if (box[1] >= 0) {
                     if (box[4] == 0 || box[5] == 0) {
                        found = false;
                     }

                     auraX = box[4] / 2 + box[6];
                     auraY = box[7] + box[5];
                     break;
                  }
               }

               if (found) {
                  this.screen.uiSprite.draw(canvas, auraX + ((int)this.posX + baseX + waveOffset), auraY + ((int)this.posY + baseY + 0), 3);
               }
            }

            this.debugSub = 5;
            this.unit.drawGlow(
               canvas, (int)this.posX + baseX + waveOffset, (int)this.posY + baseY + 0, wingFrame, spriteIndex, frame, first
            );
            // Status icons draw unmirrored; oldMirror is put back before the bars.
            SpriteSet.mirrored = false;

            for(int i = 0; i < this.statusTimers.length; ++i) {
               if (this.statusTimers[i] > 0) {
                  if (i == 0) {
                     gameState.iconBank.draw(
                        canvas,
                        (int)this.posX + baseX + waveOffset,
                        (int)this.posY + baseY - this.unit.spriteHeight(Unit.enabled) + 4,
                        14
                     );
                  }

                  if (i == 1) {
                     gameState.iconBank.draw(
                        canvas,
                        (int)this.posX + baseX - 4 + waveOffset,
                        (int)this.posY + baseY - this.unit.spriteHeight(Unit.enabled) + 4,
                        13
                     );
                  }

                  if (i == 2) {
                     gameState.iconBank.draw(
                        canvas,
                        (int)this.posX + baseX + waveOffset,
                        (int)this.posY + baseY - this.unit.spriteHeight(Unit.enabled) / 4,
                        11
                     );
                  }

                  if (i == 3) {
                     gameState.iconBank.draw(
                        canvas,
                        (int)this.posX + baseX + waveOffset,
                        (int)this.posY + baseY - this.unit.spriteHeight(Unit.enabled),
                        12
                     );
                  }
               }
            }

            // At 30 percent HP or less, an animated icon from set 55 is drawn beside the fighter,
            // 8 pixels further right when mirrored.
            if (this.rollHp() <= 30) {
               gameState.iconBank.draw(
                  canvas,
                  (int)this.posX + baseX + waveOffset + 12 + (oldMirror ? 8 : 0),
                  (int)this.posY + baseY - this.unit.spriteHeight(Unit.enabled) * 3 / 4,
                  55,
                  this.screen.frameCount % gameState.iconBank.sets[55].frameCount()
               );
            }

            this.debugSub = 6;
            if (this.markerKind != -1) {
               if (this.markerKind == 7) {
                  gameState.iconBank.draw(
                     canvas,
                     (int)this.posX + baseX + waveOffset,
                     (int)this.posY + baseY + 0 - this.unit.spriteHeight(Unit.enabled) + 4 - 12,
                     53,
                     this.markerKind
                  );
               } else {
                  gameState.iconBank.draw(
                     canvas,
                     (int)this.posX + baseX + waveOffset,
                     (int)this.posY + baseY + 0 - this.unit.spriteHeight(Unit.enabled) + 4,
                     53,
                     this.markerKind
                  );
               }
            }

            this.debugSub = 7;
            SpriteSet.mirrored = oldMirror;
            // Enemy bars draw only for a type once owned (battleF 0); ally bars draw only while
            // the screen is current.
            if (this.side == 1 || this.screen.isCurrent()) {
               // unit here is the type record from gameState.units, not this fighter's own unit.
               Unit unit = gameState.units[this.unit.index];
               if (unit.battleF == 0 || this.side == 0) {
                  int yOff;
                  if (this.side == 0) {
                     yOff = -3;
                  } else {
                     yOff = 0;
                  }

                  int byteX = this.getStat(0) * 100;
                  BattleForm battleForm = this.screen;
                  // During the opening phase the HP bar grows from empty over the first 40 steps
                  // of animProgress.
                  if (battleForm.phase == 0 && battleForm.animProgress < 40) {
                     byteX = Interpolator.interpolateInt(0, this.getStat(0) * 100, 40, battleForm.animProgress, 80);
                  }

                  int barX = (int)this.posX + baseX;
                  int bgY = (int)this.posY + baseY + 2 + yOff;
                  int maxW = this.getMaxStat(0) * 100;
                  int ownSide = this.side;
                  this.debugKind = 2;
                  this.debugSub = 0;
                  int bgX = barX - 14;
                  canvas.setColor(140, 180, 138);
                  canvas.fillRect((float)bgX, (float)bgY, 27.0F, 6.0F);
                  canvas.setColor(11, 86, 10);
                  canvas.fillRect((float)(bgX + 1), (float)(bgY + 1), 25.0F, 4.0F);
                  // byteW is the HP percent and barW its share of the 24-pixel track. 3 of 100 HP
                  // gives 3 percent and 0 pixels, raised to 1 so a fighter with HP left never
                  // shows an empty bar.
                  int byteW = byteX * 100 / maxW;
                  canvas.setColor(52, 0, 52);
                  canvas.fillRect((float)(bgX + 2), (float)(bgY + 2), 24.0F, 3.0F);
                  int barW = byteW * 24 / 100;
                  if (byteX > 0 && barW <= 0) {
                     barW = 1;
                  }

                  // Allies get a green fill and enemies a magenta one.
                  canvas.setColor(ownSide == 0 ? RenderCanvas.rgb(106, 227, 100) : RenderCanvas.rgb(221, 100, 227));
                  canvas.fillRect((float)(bgX + 2), (float)(bgY + 2), (float)barW, 3.0F);
                  // The type icon appears while the screen has pending actions or is current.
                  if (battleForm.pendingActions.size() > 0 || this.screen.isCurrent()) {
                     unit.drawIcon(canvas, (int)this.posX + baseX + 24 - 22 + 2, (int)this.posY + baseY + 2 - 10 + yOff);
                  }
               }
            }
         } catch (Exception e) {
            return;
         } finally {
            SpriteSet.mirrored = oldMirror;
         }

      }
   }

   /**
    * True when any skill has job 0 and rank 1; the attack event then hits the whole target row
    * instead of one fighter.
    */
   public final boolean canActNow() {
      boolean canAct = true;
      int skills = this.unit.getSkills().size();

      for(int i = 0; i < skills; ++i) {
         Unit2 skill2 = this.unit.getSkill(i);
         if (skill2 != null && skill2.job == 0 && skill2.rank == 1) {
            return canAct;
         }
      }

      canAct = false;
      return canAct;
   }

   public final boolean hasStatus(int id) {
      this.debugKind = 3;
      this.debugSub = 0;
      return this.statusTimers[id] > 0;
   }

   public final int getStat(int index) {
      this.debugKind = 8;
      this.debugSub = 0;
      return this.hp[index];
   }

   /**
    * Item event with the feeder in the ally row (selector 0) at feederIndex; the item id must
    * index gameState.skills.
    */
   public final void queueStatus(int itemId, int feederIndex) {
      this.enqueue(new int[]{12, itemId, 0, feederIndex, 0, 0, 0, 0, 0, 0});
   }

   public final boolean isStunned() {
      return this.stunTurns > 0;
   }

   public final int getMaxStat(int index) {
      this.debugKind = 11;
      this.debugSub = 0;
      return this.maxHp[index];
   }

   public final void queueInflict(int status, int turns) {
      this.enqueue(new int[]{17, status, turns});
   }

   /**
    * Unlike isRageReady, this consumes the rage: reaching 100 resets it to 0 and starts a 3-turn
    * stun.
    */
   public final boolean isRageFull() {
      boolean full = false;
      if (100 <= this.rage) {
         this.rage = 0;
         this.stunTurns = 3;
         full = true;
      }

      return full;
   }

   /**
    * Code 0 and codes 1..4 pick their message directly. Code -1 picks the first one that applies
    * in the order knocked out, sleep, paralysis, confusion, poison, and otherwise returns an empty
    * string.
    */
   public final String getStatusMessage(int code) {
      this.debugKind = 14;
      this.debugSub = 0;
      return code == 0 || this.knockedOut && code == -1 ? this.getDisplayName() + "は復帰した" : (
            (code == 1 || this.hasStatus(1) && code == -1) ? this.getDisplayName() + "は目を覚ました" : (
                  (code == 2 || this.hasStatus(2) && code == -1) ? this.getDisplayName() + "の痺れがとれた" : (
                        (code == 3 || this.hasStatus(3) && code == -1) ? this.getDisplayName() + "は正気に戻った" : (
                              (code == 4 || this.hasStatus(0) && code == -1) ? this.getDisplayName() + "から毒がきえさった" : ""
                        )
                  )
            )
      );
   }

   /**
    * Counts the stun state down by one turn, never below 0.
    */
   public final void tickStun() {
      if (this.stunTurns > 0) {
         --this.stunTurns;
      }

      if (this.stunTurns < 0) {
         this.stunTurns = 0;
      }

   }

   public final void queueStatChange(int stat, int delta) {
      this.enqueue(new int[]{18, stat, delta});
   }

   public final void showAura() {
      this.debugKind = 5;
      this.debugSub = 0;
      this.screen.clearText();
      this.screen.addMessage("");
      this.screen.addMessage(this.getDisplayName() + "はオーラを発動した!");
   }

   public final void queueDelay(int time) {
      this.enqueue(new int[]{1, time});
   }

   /**
    * msg is the animation slot to play, handled by kind 4.
    */
   public final void queueWait(int msg) {
      this.enqueue(new int[]{4, msg, 0});
   }

   /**
    * Reads rage without changing it.
    */
   public final boolean isRageReady() {
      return 100 <= this.rage;
   }

   /**
    * HP as a percent of max HP through GameState.percentOf; used for the 30 percent low-HP checks.
    */
   public final int rollHp() {
      return GameState.percentOf((long)this.hp[0], (long)this.maxHp[0]);
   }

   public final void queueHpHeal(int amount) {
      this.enqueue(new int[]{8, amount, 0, 0, 0, 0});
   }

   public final void queueMpHeal(int amount) {
      this.enqueue(new int[]{10, amount, 0, 0, 0, 1});
   }

   public final boolean isKnockedOut() {
      return this.knockedOut;
   }

   /**
    * Builds the kind 9 revive event; amount is a percent of max HP.
    */
   public final void queueDamage(int amount) {
      this.enqueue(new int[]{9, amount, 0, 0, 0, 0});
   }

   /**
    * Sleep, paralysis, confusion or being knocked out prevents acting; poison does not.
    */
   public final boolean canActNowFlag() {
      this.debugKind = 12;
      this.debugSub = 0;
      return !this.knockedOut && !this.hasStatus(1) && !this.hasStatus(2) && !this.hasStatus(3);
   }

   /**
    * Explains why the fighter cannot act, in the order knocked out, sleep, paralysis, confusion,
    * poison; empty when nothing applies.
    */
   public final String getBlockReason() {
      this.debugKind = 13;
      this.debugSub = 0;
      if (this.knockedOut) {
         return this.getDisplayName() + "は大ケガで動けない";
      } else if (this.hasStatus(1)) {
         return this.getDisplayName() + "は眠っている";
      } else if (this.hasStatus(2)) {
         return this.getDisplayName() + "は痺れて動けない";
      } else if (this.hasStatus(3)) {
         return this.getDisplayName() + "は混乱している";
      } else {
         return this.hasStatus(0) ? this.getDisplayName() + "は毒におかされている" : "";
      }
   }

   /**
    * Queues the kind 11 cure for one status id.
    */
   public final void queueRecover(int type) {
      this.enqueue(new int[]{11, type});
   }

   public final String getDisplayName() {
      this.debugKind = 15;
      this.debugSub = 0;
      // Enemies get a space and the character with code labelIndex after the name.
      return this.side == 0 ? this.unit.name : this.unit.name + " " + (char)this.labelIndex;
   }

   /**
    * Slides to targetX over 31 ticks.
    */
   public final void queueSlide(int targetX) {
      this.enqueue(new int[]{15, targetX, 31, 0, 0, 0});
   }

   /**
    * Queues the kind 20 rage change by delta.
    */
   public final void queueMorale(int delta) {
      this.enqueue(new int[]{20, delta});
   }

   public final int[][] getHitBoxes() {
      this.debugKind = 19;
      this.debugSub = 0;
      return this.getSprite().getParts(this.frameIndex);
   }

   /**
    * Returns true when this fighter has nothing left to do this turn. It clears the queue when it
    * needs a refresh or is knocked out, and keeps waiting while events remain. Sleep or paralysis
    * leaves it idle; otherwise it queues one action.
    */
   public final boolean decideTurn() {
      boolean done = true;
      this.debugKind = 22;
      this.debugSub = 0;
      if (this.needsRefresh) {
         this.actionQueue.removeAllElements();
      } else {
         this.debugSub = 1;
         if (this.knockedOut) {
            this.actionQueue.removeAllElements();
         } else {
            this.debugSub = 2;
            if (this.actionQueue.size() > 0) {
               done = false;
            } else {
               this.debugSub = 3;
               if (!this.hasStatus(1) && !this.hasStatus(2)) {
                  this.debugSub = 4;
                  if (this.hasStatus(3)) {
                     // confused: attack a random living fighter on either side
                     this.debugSub = 5;
                     if (this.actionCount == 0) {
                        this.debugSub = 6;
                        Vector row;
                        // A confused fighter picks either row with about even odds and attacks a
                        // random living member, possibly its own side. The loop retries until it
                        // finds a fighter that is not knocked out.
                        if (GameState.randomUpTo(100) <= 50) {
                           row = this.allyUnits;
                        } else {
                           row = this.enemyUnits;
                        }

                        if (row.size() <= 0) {
                           this.actionQueue.removeAllElements();
                        } else {
                           int pick = -1;
                           this.debugSub = 7;
                           Fighter target = null;

                           while(target == null) {
                              pick = GameState.randomOrZero(row.size());
                              Fighter counter = (Fighter)row.elementAt(pick);
                              if (!counter.knockedOut) {
                                 target = counter;
                              }
                           }

                           this.debugSub = 8;
                           // target.side is the row selector of the row it came from, matching the
                           // row picked above.
                           this.queueMove(target.side, pick);
                           this.queueNextTurn();
                           ++this.actionCount;
                           done = false;
                        }
                     }
                  } else {
                     this.debugSub = 9;
                     if (this.side == 0) {
                        this.debugSub = 10;
                        if (this.blocked) {
                           return done;
                        }

                        // On the current screen an ally chooses through the AI path, which raises
                        // actionCount, so the order branches below return early.
                        if (this.screen.isCurrent()) {
                           if (this.actionCount != 0) {
                              return done;
                           }

                           ++this.actionCount;
                           this.chooseAction(1, this.enemyUnits);
                        }

                        if (this.actionType == 0) {
                           this.debugSub = 11;
                           if (this.actionCount != 0) {
                              return done;
                           }

                           this.debugSub = 12;
                           Fighter target;
                           if (this.targetIndex < this.enemyUnits.size()) {
                              target = (Fighter)this.enemyUnits.elementAt(this.targetIndex);
                           } else {
                              target = null;
                           }

                           this.debugSub = 13;
                           // A missing or knocked-out target switches to the first living enemy;
                           // if none is found, targetIndex stays as it was.
                           if (target == null || target != null && target.knockedOut) {
                              for(int i = 0; i < this.enemyUnits.size(); ++i) {
                                 if (!((Fighter)this.enemyUnits.elementAt(i)).knockedOut) {
                                    this.targetIndex = i;
                                    break;
                                 }
                              }
                           }

                           this.debugSub = 14;
                           // For side 0 this always selects the enemy row.
                           this.queueMove(this.side == 0 ? 1 : 0, this.targetIndex);
                           this.queueNextTurn();
                           ++this.actionCount;
                        } else if (this.actionType == 2) {
                           this.debugSub = 15;
                           if (this.actionCount != 0) {
                              return done;
                           }

                           this.queueMiss();
                           ++this.actionCount;
                        } else if (this.actionType == 1) {
                           if (this.actionCount != 0) {
                              return done;
                           }

                           // targetIndex serves as the link slot and targetSlot as the row index.
                           this.queueSkill(this.targetIndex, this.targetSlot);
                           ++this.actionCount;
                        }
                     } else if (this.side == 1) {
                        if (this.blocked || this.actionCount != 0) {
                           return done;
                        }

                        ++this.actionCount;
                        // Enemies aim at the ally row, so selector 0 goes with allyUnits.
                        this.chooseAction(0, this.allyUnits);
                     }

                     done = false;
                  }
               }
            }
         }
      }

      return done;
   }

   public final void releaseUnit() {
      this.unit = null;
   }

   /**
    * Queues kind 19, which clears every status and then ends the turn.
    */
   public final void queueSkipTurn() {
      this.enqueue(new int[]{19});
   }

   /**
    * Shows marker 7 for 11 ticks.
    */
   public final void queueOverlay() {
      this.enqueue(new int[]{23, 7, 10});
   }

   /**
    * Plays slot 12 once and then returns to base slot 0.
    */
   public final void queueCharge() {
      this.enqueue(new int[]{24, 0, 12, 0});
   }

   @Override
   public final String toString() {
      // Reports side and the last breadcrumbs set by debugKind and debugSub.
      return "Fighter:" + this.side + "," + this.debugKind + "," + this.debugSub;
   }

   static {
      actionTable = new Object[][]{{new String("こうげき"), new int[]{4}}, {new String("とくぎ"), new int[]{5}}, {new String("ぼうぎょ"), new int[]{6}}};
      gameState = null;
      animTick = 0;
      // Pairs of values make each offset last 8 ticks of animTick, since draw steps through one
      // entry every 4 ticks.
      waveOffsets = new int[]{-1, -1, 0, 0, 1, 1, 0, 0};
   }
}
