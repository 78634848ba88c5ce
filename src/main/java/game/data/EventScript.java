/*
 * Loads event scripts, each a list of condition rows and an action program of int rows, from token
 * rows in load. checkConditions tests every condition row against the shared GameState and, if all
 * pass, puts a DamageInfo naming this script at index 0 of the village command queue;
 * enqueueCommand does the same with no tests, and execute runs the program at once. step
 * interprets the action rows and keeps its place in the DamageInfo (extra is the next row, bonus a
 * wait counter, kind 1 means finished), so a run can stop at a dialog or a wait and resume on a
 * later call. runCount is the only saved state, and it lets a script whose oneShot is 0 run just
 * once.
 */
package game.data;

import app.battle.Dialog;
import game.GameState;
import battle.DamageInfo;
import battle.TileMap;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Tokenizer;

/**
 * Event script: conditions + sequence of actions.
 *
 * <p>Scripts are loaded from resource rows ({@link Tokenizer}).</p>
 */
public final class EventScript extends GameObject {

    public static final int[] groupAIds = { 39, 40, 41, 42, 43 };
    public static final int[] groupBIds = { 44, 45, 46 };
    /**
     * Assigned only in load, so step, execute and checkConditions need at least one script or tile
     * to have been loaded first.
     */
    private static GameState game = null;

    /** Condition rows; all of them must hold. See {@link #checkConditions(boolean)}. */
    public int[][] conditions;
    /** Action program: [command, args...]. See {@link #execute(int, int, String)}. */
    public int[][] actions;
    /** Repeat guard: 0 = run only once, any other value = run every time. */
    public byte  oneShot;
    /** Number of times this script has run (used for the repeat guard). */
    public int   runCount;

    /** Compare two values using operator code (0..5). */
    private static boolean compare(long lhs, int op, long rhs) {
        boolean result;
        // Codes: 0 <, 1 <=, 2 >=, 3 >, 4 ==, 5 !=; any other code yields false, so a condition
        // using it always fails. Callers pass the row's constant as lhs, e.g. {6, 500, 1} passes
        // when 500 <= total points.
        switch (op) {
            case 0:
                result = lhs < rhs;
                break;
            case 1:
                result = lhs <= rhs;
                break;
            case 2:
                result = lhs >= rhs;
                break;
            case 3:
                result = lhs > rhs;
                break;
            case 4:
                result = lhs == rhs;
                break;
            case 5:
                result = lhs != rhs;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Runs the script referenced by the given state until a command yields a dialog.
     * When {@code advanceWait} is {@code true} the wait counter is decremented first.
     */
    public static Dialog step(DamageInfo effect, boolean advanceWait) {
        // Never reassigned, so the method returns null when nothing runs, on a wait and when the
        // program ends.
        Dialog dialog = null;

        if (advanceWait)
            effect.bonus--;

        // Clamping keeps the counter at 0 after a wait ends, so extra decrements cannot push it
        // below the <= 0 test.
        if (effect.bonus < 0)
            effect.bonus = 0;

        // kind 1 marks a finished run, and a positive bonus means a wait is still pending; either
        // case skips execution.
        if (effect.kind != 1 && effect.bonus <= 0) {
            String label = effect.label;
            // effect.amount selects the script whose program runs, and effect.extra is the row to
            // run next.
            int[][] actions = game.scripts[effect.amount].actions;
            int i = -1;
            // i and j keep the last command and row so the error report can name them.
            int j = -1;

            try {
                // Commands that yield a dialog return it; the next call resumes at the following row.
                while (effect.extra < actions.length) {
                    int[] commands = actions[effect.extra];
                    i = commands[0];
                    // extra advances before the command runs, so a call that returns a dialog
                    // resumes at the following row on the next call.
                    j = effect.extra++;

                    if (i == 0) {
                        return Dialog.messageWith(commands[1], effect.value, effect.priority, label);
                    }
                    if (i == 1) {
                        /* 待ち */
                        effect.bonus = commands[1];
                        return null;

                    }
                    if (i == 2) {
                        return Dialog.textFor(commands[1], label);

                    }
                    if (i == 3) {
                        return Dialog.cityInfo(game.cities[commands[1]]);

                    }
                    if (i == 4) {
                        // The string's second comma field picks the result: 0 or 1 show the text,
                        // 3 and 4 offer a choice of kind 1 or 2 (e.g. 4 gives choiceFor(id, 2,
                        // "")), and any other value moves on to the next row.
                        String[] shops = StringUtil.split(game.strings[commands[1]], ",", true, true);
                        Integer.parseInt(shops[0]);
                        int warpIndex = Integer.parseInt(shops[1]);
                        if (warpIndex == 0 || warpIndex == 1)
                            return Dialog.textFor(commands[1], label);

                        int k = -1;
                        if (warpIndex == 3) k = 1;
                        if (warpIndex == 4) k = 2;
                        if (k != -1)
                            return Dialog.choiceFor(commands[1], k, "");

                    } else if (i == 5) {
                        game.cards[commands[1]].statusFlag = 1;

                    } else if (i == 6) {
                        game.conditions[commands[1]].state = 0;

                    } else if (i == 7) {
                        game.cities[commands[1]].locked = 0;
                        // Runs after the unlock so the recalculation sees the city's new state.
                        game.village.recalcCaps();
                        app.battle.FrameTimer.acquireLock().markDirty();

                    } else if (i == 8) {
                        game.towns[commands[1]].phaseA = 1;

                    } else if (i == 9) {
                        return Dialog.create(game.towns[commands[1]].getStatusText());

                    } else if (i == 10) {
                        game.towns[commands[1]].goalDone[commands[2]] = 0;

                    } else if (i == 11) {
                        // Each run raises offsetX by one and scans owned entries below it; the
                        // first with mode 1 is cleared and returned as a reward, so one call hands
                        // out at most one reward, e.g. offsetX 2 becomes 3 and indexes 0 to 2 are
                        // scanned.
                        Resource town2 = game.towns[commands[1]];
                        town2.offsetX++;

                        Vector effects2 = town2.listOwned();
                        int iEffectIndex = 0;

                        for (iEffectIndex = 0; iEffectIndex < town2.offsetX && iEffectIndex < effects2.size(); ++iEffectIndex) {
                            Effect effect3 = (Effect) effects2.elementAt(iEffectIndex);
                            if (effect3.mode == 1) {
                                effect3.mode = 0;
                                int messageId = commands[2];
                                int ownedIndex = effect3.index;
                                return Dialog.rewardFor(messageId, ownedIndex);
                            }
                        }
                    } else if (i == 12) {
                        game.towns[commands[1]].offsetY++;

                    } else if (i == 13) {
                        Resource town1 = game.towns[commands[1]];
                        // Commands 13, 14, 16 and 18 reset one of savedA to savedD; 15, 17 and 19
                        // then count savedB, savedC and savedD up.
                        town1.savedA = 0;
                        town1.addEntry(0);

                    } else if (i == 14) {
                        Resource town1 = game.towns[commands[1]];
                        town1.savedB = 0;
                        return Dialog.townMessage(0, town1.level, town1.index);

                    } else if (i == 15) {
                        ++game.towns[commands[1]].savedB;

                        // The first trigger whose kind is 1 and whose count equals the new counter
                        // yields a message, e.g. savedB 4 becoming 5 matches a kind-1 trigger with
                        // count 5; if none matches, the next row runs.
                        for (int h = 0; h < game.triggers.length; ++h) {
                            if (game.triggers[h].kind ==    1 && game.triggers[h].getCount() ==    game.towns[commands[1]].savedB) {
                                return Dialog.messageIndexed(commands[2], h, game.towns[commands[1]].getName());
                            }
                        }

                    } else if (i == 16) {
                        Resource town5 = game.towns[commands[1]];
                        town5.savedC = 0;
                        return Dialog.townMessage(1, town5.level, town5.index);

                    } else if (i == 17) {
                        ++game.towns[commands[1]].savedC;

                        for (int h = 0; h < game.triggers.length; ++h) {
                            if (game.triggers[h].kind ==    2 && game.triggers[h].getCount() ==    game.towns[commands[1]].savedC) {
                                return Dialog.messageIndexed(commands[2], h, game.towns[commands[1]].getName());
                            }
                        }

                    } else if (i == 18) {
                        Resource town6 = game.towns[commands[1]];
                        town6.savedD = 0;
                        town6.addEntry(3);
                        return Dialog.choiceFor(commands[2], 3, town6.getName());

                    } else if (i == 19) {
                        ++game.towns[commands[1]].savedD;

                        for (int h = 0; h < game.triggers.length; ++h) {
                            if (game.triggers[h].kind ==    3 && game.triggers[h].getCount() ==    game.towns[commands[1]].savedD) {
                                return Dialog.messageIndexed(commands[2], h, game.towns[commands[1]].getName());
                            }
                        }

                    } else if (i == 20) {
                        ++game.village.visitCount;

                    } else if (i == 21) {
                        ++game.village.moveCount;

                    } else if (i == 22) {
                        ++game.village.actionCount;

                    } else if (i == 23) {
                        return Dialog.rangeMessage(commands[1], commands[2]);

                    } else if (i == 24) {
                        City lst = game.cities[commands[1]];

                        // Grows the city by commands[2] levels, capped at 99; the inner loop calls
                        // grow(1) until it reports success.
                        for (int k = 0; k < commands[2] && lst.level < 99; ++k) {
                            while (lst.level < 99 && !lst.grow(1)) {
                                ;
                            }
                        }

                    } else if (i != 25 && i != 26 && i != 27 && i != 28) {
                        if (i == 29) {
                            // With a third field the dialog gets message id commands[2] and amount
                            // commands[1] and nothing is added here; otherwise the formatted
                            // amount is shown with a fixed suffix and then added as money of kind
                            // 2.
                            if (2 < commands.length) {
                                return Dialog.fallbackMessage(commands[2], commands[1]);
                            }
                            game.showMessage(GameState.formatWithCommas((long) commands[1]) + '\uff27' + '\u5165' + '\u624b' + '\u3057' + '\u307e' + '\u3057' + '\u305f');
                            game.village.addMoney(2, (long) commands[1]);
                        }
                    } else {
                        // Optional fields: amount at [2], defaulting to 1 and forced to 1 when not
                        // positive, and message id at [3]. With a message id the dialog is
                        // returned and the gain below is skipped, e.g. {26, 4, 0, 7} gives
                        // effectDialog(7, 26, 4, 1).
                        int messageId = -1;
                        int amount = 1;

                        if (2 < commands.length)
                            amount = commands[2];

                        if (3 < commands.length)
                            messageId = commands[3];

                        if (amount <= 0)
                            amount = 1;

                        if (messageId != -1)
                            return Dialog.effectDialog(messageId, i, commands[1], amount);

                        if (i == 25)
                            game.stages[commands[1]].pendingGain += amount;

                        if (i == 26)
                            game.unit2s[commands[1]].addAp(amount);

                        if (i == 27)
                            game.skills[commands[1]].addAmount(amount);

                        if (i == 28)
                            game.village.addResource(1, commands[1], amount);
                    }
                }
            } catch (Exception e) {
                // Logs the last command and row and rethrows; kind stays unfinished and extra
                // already points past the failing row.
                System.out.println("err scr=" + i + " line=" + j);
                throw e;
            }

            // Reached only when the loop runs off the end of the program, so later calls on this
            // state do nothing.
            effect.kind = 1;
        }

        return dialog;
    }

    public EventScript() {
    }

    /**
     * Fields are read in the order index, oneShot, conditions, actions, matching the token row
     * layout.
     */
    public static EventScript load(String source) {
        if (game == null)
            game = GameState.getInstance();

        Tokenizer t = new Tokenizer(source);
        EventScript script = new EventScript();
        script.index = t.nextInt();
        script.oneShot = t.nextByte();
        script.conditions = t.nextIntMatrix();
        script.actions = t.nextIntMatrix();
        return script;
    }

    /**
     * Steps a new state for this script inline, showing each dialog, until step returns null. If
     * that null came from a wait, the state goes to the front of the command queue to resume
     * later. Returns false only when the repeat guard blocks the run.
     */
    private boolean execute(int percent, int stageId, String title) {
        // For oneShot 0 the first call sees runCount 0, runs and sets it to 1; every later call
        // returns false until reset.
        if (oneShot != 0 || 0 >= runCount) {
            ++runCount;
            DamageInfo effect = new DamageInfo(index, percent, stageId, title);

            while (true) {
                Dialog mes = step(effect, true);
                if (mes == null) {
                    if (effect.kind != 1)
                        game.village.commandQueue.insertElementAt(effect, 0);
                    return true;
                }

                GameState.showDialog(mes);
            }
        } else {
            return false;
        }
    }

    /**
     * runCount is the only persisted field: readFrom and writeTo must each handle exactly one int,
     * in step with each other.
     */
    @Override public void reset() { runCount = 0; }
    @Override public void readFrom(InputStream in) { runCount = DataStreams.readInt(in); }
    @Override public void writeTo(OutputStream out) throws IOException { DataStreams.writeInt(out, runCount); }

    /**
     * Applies the same repeat guard as execute but only queues a new state at index 0, ahead of
     * entries already queued, without stepping it.
     */
    public boolean enqueueCommand(int percent, int stageId, String title) {
        if (oneShot != 0 || 0 >= runCount) {
            ++runCount;
            DamageInfo effect = new DamageInfo(index, percent, stageId, title);
            game.village.commandQueue.insertElementAt(effect, 0);
            return true;
        } else {
            return false;
        }
    }

    public boolean checkConditions(boolean save) {
        // With save false nothing is evaluated and runCount is left unchanged.
        if (!save) {
            return false;
        } else if (oneShot == 0 && 0 < runCount) {
            return false;
        } else {
            boolean satisfied = false;
            int[][] conditions2 = conditions;
            // A null or empty condition list never passes, so such scripts can only start through
            // the other entry points.
            if (conditions2 != null && conditions2.length > 0) {
                boolean flag = true;
                // A failing clause sets flag false and breaks out of evaluate; types 1 and 2 use a
                // plain break that leaves the while loop with flag false, with the same result.
                // Reaching the end sets flag true.
                evaluate: {
                    int cond = 0;

                    while (true) {
                        if (cond >= conditions2.length) {
                            flag = true;
                            break evaluate;
                        }

                        int[] cond2 = conditions2[cond];
                        int type = cond2[0];
                        clause_label: {
                            if (type == 0) {
                                if (game.cities[cond2[1]].locked == 1) {
                                    flag = false;
                                    break evaluate;
                                }
                            } else if (type == 1) {
                                flag = false;
                                // Passes only while the hero is in mode 8 on a map whose
                                // levelIndex equals the given town's typeId.
                                if (game.village.hero.mode == 8 && game.village.hero.map != null && game.village.hero.map.levelIndex == game.towns[cond2[1]].typeId) {
                                    flag = true;
                                }

                                if (!flag) {
                                    break;
                                }
                            } else if (type == 2) {
                                TileMap cell = game.village.getMap();
                                flag = false;

                                for (int k = 0; k < game.towns.length; ++k) {
                                    // Type 2 passes when the current map's levelIndex equals the
                                    // typeId of any town.
                                    if (cell.levelIndex == game.towns[k].typeId) {
                                        flag = true;
                                        break;
                                    }
                                }

                                if (!flag) {
                                    break;
                                }
                            } else if (type == 3) {
                                if (game.staging.ints[1] != cond2[1]) {
                                    flag = false;
                                    break evaluate;
                                }
                            } else if (type == 4) {
                                if (game.staging.ints[2] != cond2[1]) {
                                    flag = false;
                                    break evaluate;
                                }
                            } else if (type == 5) {
                                // Integer division, e.g. 7300 / 3600 is 2, so any value from 7200
                                // to 10799 matches a row of {5, 2}.
                                if (game.staging.ints[3] / 3600 != cond2[1]) {
                                    flag = false;
                                    break evaluate;
                                }
                            } else if (type == 6) {
                                if (!compare(cond2[1], cond2[2], game.village.totalPoints())) {
                                    flag = false;
                                    break evaluate;
                                }
                            } else if (type == 7) {
                                // Here [1] chooses whose points are read, [2] is the constant and
                                // [3] the operator.
                                if (!compare(cond2[2], cond2[3], game.village.pointsOf(cond2[1]))) {
                                    flag = false;
                                    break evaluate;
                                }
                            } else if (type == 8) {
                                if (!compare(cond2[1], cond2[2], game.unitLists[2].size())) {
                                    flag = false;
                                    break evaluate;
                                }
                            } else if (type == 9) {
                                // Requires another script, chosen by index, to have run at least
                                // once.
                                if (!game.scripts[cond2[1]].hasRun()) {
                                    flag = false;
                                    break evaluate;
                                }
                            } else if (type == 10) {
                                if (!game.village.isUnlocked(13)) {
                                    flag = false;
                                    break evaluate;
                                }
                            } else {
                                if (type != 11) {
                                    // Unknown condition types skip to the next row, so they count
                                    // as satisfied.
                                    break clause_label;
                                }

                                Vector units = game.village.buildings;
                                flag = false;

                                // Passes when at least one building's level satisfies the
                                // comparison.
                                for (int k = 0; k < units.size(); ++k) {
                                    Unit hitTest = (Unit) units.elementAt(k);
                                    if (compare(cond2[1], cond2[2], hitTest.level)) {
                                        flag = true;
                                        break;
                                    }
                                }

                                if (!flag) {
                                    break evaluate;
                                }
                            }
                        }

                        ++cond;
                    }
                }

                satisfied = flag;
            } else {
                satisfied = false;
            }

            if (!satisfied) {
                return false;
            } else {
                // runCount rises as soon as the script is queued, so a oneShot 0 script cannot
                // queue twice.
                ++runCount;
                DamageInfo eff = new DamageInfo(index);
                game.village.commandQueue.insertElementAt(eff, 0);
                return true;
            }
        }
    }

    /**
     * Used by condition type 9 to chain scripts.
     */
    public boolean hasRun() { return 0 < runCount; }

    public boolean runImmediate(int percent, int stageId, String title) { return execute(percent, stageId, title); }

    /**
     * unlock and play pass the fixed values -99 and 0 to execute.
     */
    public boolean unlock(String title) { return execute(-99, 0, title); }

    public boolean play() { return execute(-99, 0, ""); }
}
