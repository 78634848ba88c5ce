/*
 * Holds one skill's battle script data parsed by load: a target type, rows of actions, three
 * opcode scripts and a list of equipment conditions. runOnUse, complete and cancel each feed one
 * of the three scripts to runScript, which turns every row into a queued command on the given
 * BattleUnit. expandActions turns the action rows into fresh ten-value rows against a base frame,
 * drawEffect paints a ten-value effect row, and canApply tests the condition rows against
 * equipment. Only counter is persisted through readFrom and writeTo, and reset sets it back to
 * zero.
 */
package game.data;

import game.GameState;
import battle.BattleUnit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

public final class SkillScript extends GameObject {
    /**
     * Null until the first load; drawEffect, runScript opcode 18, expandActions code 0 and
     * canApply all read it, so load must run before them.
     */
    private static GameState database = null;

    private static int[] scratch = new int[2];

    public byte targetType;
    /**
     * Each row of these matrices starts with a code; operands follow at fixed positions that
     * depend on the code.
     */
    public int[][] actions, onUseScript, conditions, onHitScript, onEndScript;

    /**
     * The only state that readFrom and writeTo carry; reset clears it.
     */
    public int counter;

    @Override
    public final void reset() {
        counter = 0;
    }

    /** Execute onUse script. */
    public final void runOnUse(BattleUnit unit) {
        runScript(unit, onUseScript);
    }

    /** Execute onHit script. */
    public final void complete(BattleUnit unit) {
        runScript(unit, onHitScript);
    }

    /** Execute onEnd script. */
    public final void cancel(BattleUnit unit) {
        runScript(unit, onEndScript);
    }

    /** Shared interpreter for onUse/onHit/onEnd scripts. */
    private static void runScript(BattleUnit unit, int[][] script) {
        // Rows run in order and each only queues work on the unit; an empty script does nothing,
        // and an opcode below 0 or above 27 is skipped.
        for (int i = 0; i < script.length; i++) {
            int[] order = script[i];
            int op = order[0];
            if (op == 0) {
                unit.pushSelect(order[1]);
            } else if (op == 1) {
                unit.pushPause(order[1]);
            } else if (op == 2) {
                unit.pushDefend();
            } else if (op == 3) {
                unit.pushHeal();
            } else if (op == 4) {
                // Opcodes 4 and 11 both call pushRetreat.
                unit.pushRetreat();
            } else if (op == 5) {
                unit.pushPlay(order[1]);
            } else if (op == 6) {
                unit.pushSpecial();
            } else if (op == 7) {
                // Operands are passed to pushAttack in reverse: order[2] first, then order[1].
                unit.pushAttack(order[2], order[1]);
            } else if (op == 8) {
                unit.pushMark(order[1], order[2]);
            } else if (op == 9) {
                unit.pushAnimate(order[1]);
            } else if (op == 10) {
                unit.pushEnd();
            } else if (op == 11) {
                unit.pushRetreat();
            } else if (op == 12) {
                // Opcodes 12, 13 and 24 differ only in the constant passed to pushRush.
                unit.pushRush(34);
            } else if (op == 13) {
                unit.pushRush(32);
            } else if (op == 14) {
                unit.pushRecover();
            } else if (op == 15) {
                // Opcode 15 has no effect.
            } else if (op == 16) {
                unit.pushKill(order[1]);
            } else if (op == 17) {
                // The whole row, opcode included, goes to Encounter.buildEffect, and the result is
                // stored on the unit before pushSlash is queued; this is the only opcode that
                // writes a unit field directly.
                unit.subPath = Encounter.buildEffect(order);
                unit.pushSlash();
            } else if (op == 18) {
                // order[2] indexes items2, and the first value of that row is passed, not the
                // index itself.
                unit.pushUse(order[1], database.items2[order[2]].getFirstValue());
            } else if (op == 19) {
                unit.pushCast();
            } else if (op == 20) {
                unit.pushTrigger(order[1], order[2]);
            } else if (op == 21) {
                unit.pushJump();
            } else if (op == 22) {
                unit.pushBurst();
            } else if (op == 23) {
                unit.pushFlash();
            } else if (op == 24) {
                unit.pushRush(44);
            } else if (op == 25) {
                unit.addPending(6);
            } else if (op == 26) {
                unit.pushStop(order[1]);
            } else if (op == 27) {
                int[] objectData = null;
                // subOp 0 takes two operands and subOps 1 to 4 take one, each packed after subOp
                // itself; for example the row 27, 2, 9 queues the command array 2, 9. Any other
                // subOp builds nothing and queues nothing.
                int subOp = order[1];

                if (subOp == 0) {
                    objectData = new int[] { subOp, order[2], order[3] };
                }
                if (subOp == 1) {
                    objectData = new int[] { subOp, order[2] };
                }
                if (subOp == 2) {
                    objectData = new int[] { subOp, order[2] };
                }
                if (subOp == 3) {
                    objectData = new int[] { subOp, order[2] };
                }
                if (subOp == 4) {
                    objectData = new int[] { subOp, order[2] };
                }

                if (objectData != null) {
                    unit.pushCommand(objectData);
                }
            }
        }
    }

    /* Only renders input. Never updates state. */
    public static void drawEffect(RenderCanvas g, int[] effect, int xx, int yy, Encounter encounter) {
        int type = effect[0];

        int x = effect[1] + xx;
        int y = effect[2] + yy;

        int k = effect[3];
        int k1 = effect[4];

        int disp = effect[6];

        int duration = effect[8];
        int mode = effect[9];

        // LEVEL is one more than the linked action's tier, so the level overlay in types 1, 2, 3
        // and 10 only appears when that tier is at least 1.
        final int BATTLE = encounter.getLinkedAction().getTier();
        final int LEVEL = BATTLE + 1;

        // A row whose sixth value is 1 draws nothing at all.
        if (effect[5] != 1) {
            if (type == 0) {
                // Types 0 and 1 draw only when the value at index 6 is non-zero; type 0 uses
                // effect[8] as the icon frame.
                if (disp != 0) {
                    database.iconBank.draw(g, x, y + 3 + effect[3], 30, duration);
                }
            } else if (type == 1) {
                if (disp != 0) {
                    database.iconBank.draw(g, x, y + effect[3], 28, 2);
                    if (1 < LEVEL) {
                        database.iconBank.draw(g, x, y - 10, 30, LEVEL);
                    }
                }
            } else if (type == 2) {
                database.iconBank.draw(g, x, y, 28, 0);
                if (1 < LEVEL) {
                    database.iconBank.draw(g, x, y - 25, 30, LEVEL);
                }
            } else if (type == 3) {
                database.iconBank.draw(g, x, y, 28, 1);
                if (1 < LEVEL) {
                    database.iconBank.draw(g, x, y - 25, 30, LEVEL);
                }
            } else if (type == 6) {
                database.iconBank.draw(g, x, y, 28, 3);
                database.drawNumber(g, 41, encounter.getLinkedAction().level, x + 10 + 1, y - 22, 0, 4);
                // The bar shows progress from the cost of the current level toward the next:
                // LEVEL_MOD is the cost spent past this level, LEVEL_DIFF the cost of the whole
                // step, and the step must be non-zero or the division throws ArithmeticException.
                final int LEVEL_DIFF = City.costForLevels(encounter.getLinkedAction().level + 1)
                        - City.costForLevels(encounter.getLinkedAction().level);
                final int LEVEL_MOD = encounter.getLinkedAction().totalCost - City.costForLevels(encounter.getLinkedAction().level);
                int BAR = LEVEL_MOD * 100 / LEVEL_DIFF;

                if (100 <= BAR) {
                    BAR = 100;
                }
                if (BAR <= 0) {
                    BAR = 0;
                }

                // The percentage, clamped to 0 to 100, is scaled to at most 11 pixels. Example:
                // costs of 200 and 300 for this and the next level with totalCost 250 give 50
                // percent, then 50 * 11 / 100 = 5.
                BAR = BAR * 11 / 100;

                if (0 < BAR) {
                    g.setColor(8, 189, 95);
                    // The dark bar grows upward from y - 12; with BAR 5 it spans y - 17 to y - 12,
                    // and the lighter inner bar is inset one pixel at top and bottom, so it is
                    // drawn only when BAR exceeds 2.
                    g.fillRect(x + 12 - 1, y - 12 - BAR, 3f, BAR);

                    if (0 < BAR - 2) {
                        g.setColor(115, 245, 100);
                        g.fillRect(x + 12 - 1, y - 12 - BAR + 1, 2f, BAR - 2);
                    }
                }
            } else if (effect[0] == 4) {
                database.unitSprites[k1].draw(g, x, y, 0, 3, k);
            } else if (effect[0] == 5) {
                Effect object = database.effects[k1];
                // mode 0 selects frame 40 and adds a marker icon; any other mode uses frame 37.
                int f = 37;
                if (mode == 0) {
                    f = 40;
                }
                object.drawFrame(g, x, y, f, k);
                if (f == 40) {
                    // k / 4 % 2 subtracts one more from y for four ticks and then returns, e.g.
                    // for non-negative k, values 0 to 3 give offset 0 and 4 to 7 give 1.
                    database.iconBank.draw(g, x, y - 19 - k / 4 % 2, 53, 0);
                }
            } else if (effect[0] == 7) {
                database.iconBank.draw(g, x, y, 26, effect[3]);
            } else if (effect[0] == 8) {
                database.iconBank.draw(g, x, y, 28, 4);
            } else if (type == 10) {
                database.iconBank.draw(g, x, y, 28, 5);
                if (1 < LEVEL) {
                    database.iconBank.draw(g, x, y - 15, 30, LEVEL);
                }
            } else if (type == 11) {
                database.iconBank.draw(g, x, y, 28, 6);
            } else if (type == 12) {
                // mode 0 draws animation frame 2, any other mode frame 0.
                final int FRAME = mode == 0 ? 2 : 0;
                database.animationBank.draw(g, x, y, FRAME);
            } else if (type == 13) {
                database.effects[k1].drawFrame(g, x, y, 37, k);
            } else if (effect[0] == 14) {
                database.iconBank.draw(g, x, y, 35, effect[3]);
            }
        }
    }

    @Override
    public final void readFrom(InputStream input) {
        // Reads the single int that writeTo writes, so the two must stay in step.
        counter = DataStreams.readInt(input);
    }

    @Override
    public final void writeTo(OutputStream output) throws IOException {
        DataStreams.writeInt(output, counter);
    }

    public final int[][] expandActions(int SKILL_FRAME) {
        // Builds new arrays on each call, leaving actions unchanged, and emits exactly one output
        // row per input row.
        int[][] ACTION = new int[actions.length][];
        for (int i = 0; i < actions.length; i++) {
            int[] action = actions[i];
            int ACTION_ID = action[0];

            int FRAME, SUB_FRAME, DISP, SIGN;

            if (ACTION_ID == 0) {
                // Only code 0 sets SIGN, from randomOrZero over the width of icon image 30, so two
                // calls can give different results.
                SIGN = GameState.randomOrZero(database.iconBank.images[30].getWidth());
                FRAME = SKILL_FRAME;
                SUB_FRAME = 0;
                DISP = 0;

            } else if (ACTION_ID == 1) {
                FRAME = SKILL_FRAME;
                DISP = 0;
                SUB_FRAME = 0;
                SIGN = 0;
            } else if (ACTION_ID == 3) {
                FRAME = SKILL_FRAME;
                DISP = 0;
                SUB_FRAME = 0;
                SIGN = 0;
            } else if (ACTION_ID == 2) {
                FRAME = SKILL_FRAME;
                DISP = 0;
                SUB_FRAME = 0;
                SIGN = 0;
            } else if (ACTION_ID == 6) {
                FRAME = SKILL_FRAME;
                DISP = 0;
                SUB_FRAME = 0;
                SIGN = 0;
            } else if (ACTION_ID == 4) {
                // Codes 4, 5 and 13 read DISP from action[1], which must exist, and add an
                // optional frame offset from action[2] and sub-frame from action[3]; missing
                // optional values count as 0. Example: base 10 and row 4, 3, 5 give frame 15,
                // sub-frame 0, DISP 3.
                FRAME = SKILL_FRAME;
                FRAME += 2 < action.length ? action[2] : 0;

                DISP = action[1];

                SUB_FRAME = 3 < action.length ? action[3] : 0;
                SIGN = 0;

                SUB_FRAME += 0;
            } else if (ACTION_ID == 5) {
                FRAME = SKILL_FRAME;
                FRAME += 2 < action.length ? action[2] : 0;

                DISP = action[1];

                SUB_FRAME = 3 < action.length ? action[3] : 0;
                SIGN = 0;

                SUB_FRAME += 0;
            } else if (ACTION_ID == 7) {
                FRAME = SKILL_FRAME;
                // Codes 7, 12 and 14 take the frame offset from action[1] and the sub-frame from
                // action[2], both optional.
                FRAME += 1 < action.length ? action[1] : 0;

                SUB_FRAME = 2 < action.length ? action[2] : 0;
                SIGN = 0;
                DISP = 0;

                SUB_FRAME += 0;
            } else if (ACTION_ID == 9) {
                FRAME = SKILL_FRAME;
                DISP = 0;
                SUB_FRAME = 0;
                SIGN = 0;
            } else if (ACTION_ID == 10) {
                FRAME = SKILL_FRAME;
                DISP = 0;
                SUB_FRAME = 0;
                SIGN = 0;
            } else if (ACTION_ID == 11) {
                FRAME = SKILL_FRAME;
                DISP = 0;
                SUB_FRAME = 0;
                SIGN = 0;
            } else if (ACTION_ID == 12) {
                FRAME = SKILL_FRAME;
                FRAME += 1 < action.length ? action[1] : 0;

                SUB_FRAME = 2 < action.length ? action[2] : 0;
                SIGN = 0;
                DISP = 0;

                SUB_FRAME += 0;
            } else if (ACTION_ID == 13) {
                FRAME = SKILL_FRAME;
                FRAME += 2 < action.length ? action[2] : 0;

                DISP = action[1];

                SUB_FRAME = 3 < action.length ? action[3] : 0;
                SIGN = 0;

                SUB_FRAME += 0;
            } else if (ACTION_ID == 14) {
                FRAME = SKILL_FRAME;
                FRAME += 1 < action.length ? action[1] : 0;

                SUB_FRAME = 2 < action.length ? action[2] : 0;
                SIGN = 0;
                DISP = 0;

                SUB_FRAME += 0;
            } else {
                // Codes 1, 2, 3, 6, 9, 10, 11 and any unlisted code keep the base frame and zero
                // for the rest.
                FRAME = SKILL_FRAME;
                DISP = 0;
                SUB_FRAME = 0;
                SIGN = 0;
            }
            // Output layout: code, frame, sub-frame, 0, DISP, 0, 0, 1, SIGN, 0.
            action = new int[] { ACTION_ID, FRAME, SUB_FRAME, 0, DISP, 0, 0, 1, SIGN, 0 };
            ACTION[i] = action;
        }
        return ACTION;
    }

    public final boolean canApply(BattleUnit UNIT) {
        // The tier of the owner's linked action is the minimum level index that condition kinds 0
        // and 1 demand.
        City group = UNIT.getOwner().getLinkedAction();

        // Conditions are checked in order and the first failure returns false; an empty list, or
        // rows whose kind is outside 0 to 3, pass.
        for (int i = 0; i < conditions.length; i++) {
            int[] c = conditions[i];

            if (c[0] == 0 || c[0] == 1 || c[0] == 2 || c[0] == 3) {
                Facility item = database.equipment[c[1]];
                // Kinds 0 to 3 fail when the equipment at c[1] has state 1 or active 0; this
                // failure plays no sound.
                if (item.state == 1 || item.active == 0) {
                    return false;
                }
            }

            if (c[0] == 0 || c[0] == 1) {
                // Kinds 0 and 1 also fail when that equipment's level index is below the tier, and
                // only this failure plays script 161.
                if (database.equipment[c[1]].getLevelIndex() < group.getTier()) {
                    database.scripts[161].play();
                    return false;
                }
            }
        }
        return true;
    }

    public static SkillScript load(String string) {
        if (database == null) {
            database = GameState.getInstance();
        }
        // Tokens are read as index, a byte target type, then five matrices in the order actions,
        // onUse, conditions, onHit, onEnd; conditions sits between onUse and onHit in the text,
        // unlike the field declaration.
        Tokenizer tokenizer = new Tokenizer(string);

        SkillScript skillScript = new SkillScript();
        skillScript.index = tokenizer.nextInt();
        skillScript.targetType = tokenizer.nextByte();
        skillScript.actions = tokenizer.nextIntMatrix();
        skillScript.onUseScript = tokenizer.nextIntMatrix();
        skillScript.conditions = tokenizer.nextIntMatrix();
        skillScript.onHitScript = tokenizer.nextIntMatrix();
        skillScript.onEndScript = tokenizer.nextIntMatrix();
        return skillScript;
    }
}
