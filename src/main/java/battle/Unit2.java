/*
 * Drives one unit through a cycle of modes using a queue of int[] commands. planCommands fills the
 * empty queue for the current mode, and runCommands is called once per tick to execute the head
 * command, expand high-level commands into lower ones, then advance animation, facing and
 * movement. Each plan that completes ends with an opcode 2 command that sets the next mode, so
 * modes run 0 → 1 → 2 → 0. Modes 0 and 2 move the unit on the field map through targetX/targetY
 * and stepX/stepY; other modes use posX/posY, velX/velY and lift on the battle map. The draw
 * methods render whichever of the two positions matches the mode, and save/load persist the queue
 * together with its in-progress counters.
 */
package battle;

import game.GameState;
import game.data.Card;
import game.data.Effect;
import game.data.Structure;
import game.data.Resource;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.math.trig.TrigTable;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;
import game.storage.GameUtils;
import app.battle.Dialog;

public final class Unit2 {

    // Fields
    public int tileX;
    /**
     * tileX above and tileY hold posX/posY after smoothPosition has averaged and rounded them.
     */
    public int tileY;
    public int typeId;                // slot index
    public int ownerId;               // town index
    public int variant;
    /**
     * 0 and 2 are the field modes tested by isFieldMode, 1 is the battle mode. It is changed
     * through setMode (opcode 2, placeAtSpawn) or by load.
     */
    public int mode;
    /**
     * Battle-map position in pixels. It is moved by velX/velY at the end of runCommands and set
     * directly by opcode 3 and by the opcode 9 and 18 state machines.
     */
    public float posX;
    public float posY;
    /**
     * Height above the ground on the battle map. Opcodes 3, 16 and 18 set it, and the battle draw
     * methods shift the sprite and its sort depth by it.
     */
    public float lift;
    /**
     * Field-mode position despite the name. It is moved by stepX/stepY, used as the start of
     * opcode 0 routes, and read by the field draw methods.
     */
    public float targetX;
    public float targetY;
    public float fade;                // field mode: fade amount 0..40
    /**
     * Per-tick battle-map velocity. stepToward writes it, and the end of runCommands adds it to
     * posX/posY and clears it, so a moving command must set it again every tick.
     */
    public float velX;
    public float velY;
    public float stepX;               // field mode movement
    public float stepY;               // field mode movement
    public int facing;                // direction 0..3
    /**
     * Animation counter. Entity types 1 and 2 add speedScale*1000 per tick and draw frame/4000,
     * type 3 toggles between 0 and 1, and type 4 counts up but is held at 0 during opcode 16.
     */
    public int frame;
    public Vector trail = null;
    /**
     * Saved and loaded as a single byte.
     */
    public byte flags = 1;
    /**
     * Command queue. Each element is an int[] whose [0] is the opcode handled in runCommands; the
     * other slots are arguments or per-command counters that the handler changes in place.
     */
    public Vector commands = new Vector();
    /**
     * runCommands sets this to 1 while handling the head, so commands queued by a handler land
     * right after the head in call order, and resets it to -1 afterwards.
     */
    private int insertAt = 0;          // insert position for queued commands, -1 appends
    /**
     * Restarted by setMode.
     */
    private int stepCount = 0;
    /**
     * Field-map column and row of the tile that mode 2 paths back to; placeAtSpawn sets them.
     */
    public int goalCol = 0;
    public int goalRow = 0;
    /**
     * Stays -1 until opcode 12 assigns a slot. The unit at 0 performs the action and the others
     * wait behind it.
     */
    public int segment = -1;           // queue position at the target cell
    /**
     * Tile coordinates of the cell targeted by opcode 11; resetTarget sets them back to -1.
     */
    public int cellX = -1;
    public int cellY = -1;
    public int cellType = -1;          // card of the target cell
    public int carried = -1;           // effect index dropped first by entity type 4
    /**
     * history is a two-entry ring. historyIndex is the next slot to write and historyCount is how
     * many entries are valid, at most 2.
     */
    private int historyIndex = 0;
    private int historyCount = 0;
    private float[][] history = null;  // 2x2 array [index][0=x,1=y]
    private Vector dustA = new Vector();   // trail points drawn in field mode
    private Vector dustB = new Vector();   // trail points drawn on the battle map
    private float savedVelX = 0.0f;
    private float savedVelY = 0.0f;
    /**
     * stepToward raises or lowers it by 0.025 per tick. It scales the speeds of kinds 1 and 2 in
     * getStopRadius and getBaseSpeed, and the frame rate of entity types 1 and 2.
     */
    private float speedScale;         // movement speed factor (0.5..1.0)
    /**
     * Reused by opcode 12 to hold its queue-slot target without allocating each tick.
     */
    private int[] tmpPos = new int[2];

    /**
     * Vertical bob for entity type 4 in drawShadow. It is indexed by frame/4, so each value holds
     * for four ticks and the cycle repeats every 32.
     */
    private static final int[] wiggleOffsets = {
        -1, -2, -1, 0, 1, 2, 1, 0
    };

    /**
     * Shared by every instance; the first constructor call fetches it.
     */
    private static GameState game = null;

    public Unit2() {
        if (Unit2.game == null) Unit2.game = GameState.getInstance();
        this.history = new float[2][2];
    }

    public Unit2(int typeId, int ownerId) {
        if (Unit2.game == null) Unit2.game = GameState.getInstance();
        this.typeId = typeId;
        this.ownerId = ownerId;
        this.history = new float[2][2];
    }

    /**
     * Also restarts stepCount and the animation frame, so the new mode starts from frame 0.
     */
    private void setMode(int mode) {
        this.mode = mode;
        this.stepCount = 0;
        this.frame = 0;
    }

    /**
     * Opcode 1 moves straight to (x, y). slot becomes stepToward's decelFlag: 0 accelerates, 1
     * slows near the end, any other value runs at full speed.
     */
    private void queueMoveTo(int x, int y, int slot) {
        int[] command = new int[4];
        command[0] = 1;
        command[1] = x;
        command[2] = y;
        command[3] = slot;
        this.queueCommand(command);
    }

    /**
     * Creates a projectile for the effect at a cell. It is added to effectLists[1], counted and
     * played only when the map has resource tiles and at least one is closer than 5 to the
     * drop by GameState.distance; otherwise the new Unit is dropped.
     */
    private void spawnProjectile(Effect effect, int srcX, int srcY, int offX, int offY, int slot) {
        // The new unit carries the effect's index and the tile it was dropped on.
        Unit unit = new Unit(1, effect.index);
        unit.destX = (short)srcX;
        unit.destY = (short)srcY;
        unit.map = Unit2.game.village.getMap();
        int[] point = TileMap.tileToScreen(srcX, srcY);
        // Kind 1 places it 8 pixels above the tile's screen point with third argument 0; other
        // kinds place it 8 pixels below with 2.
        if (this.getType().kind == 1) {
            unit.setPosition((float)(point[0] + offX), (float)(point[1] - 8 + offY), 0);
        } else {
            unit.setPosition((float)(point[0] + offX), (float)(point[1] + 8 + offY), 2);
        }
        unit.slotIndex = slot;
        // Its count comes from the owner town's getPositionY.
        unit.count = (short)Unit2.game.towns[this.ownerId].getPositionY();
        Vector resources = Unit2.game.village.getMap().resourceTiles;
        Vector nearby = new Vector();
        int i = 0;
        // Collects the resource tiles within distance 5 of the drop tile; only these decide
        // whether the projectile is kept.
        while (i < resources.size()) {
            MapCell cell = (MapCell)resources.elementAt(i);
            if (GameState.distance(cell.getPosX() - srcX, cell.getPosY() - srcY) < 5) {
                nearby.addElement(cell);
            }
            ++i;
        }
        if (resources.size() > 0 && nearby.size() > 0) {
            unit.queueIdle(0);
            Unit2.game.village.totalMoves++;
            Unit2.game.village.moveCounts[0]++;
            Unit2.game.village.moveCounts[1]++;
            // Script 137 runs once: the dialog shows only while it has not yet run.
            if (!Unit2.game.scripts[137].hasRun()) {
                GameState.showDialog(Dialog.create((int)unit.posX, (int)unit.posY));
                Unit2.game.scripts[137].play();
            }
            Unit2.game.playSound(9);
            Unit2.game.unitLists[1].addElement(unit);
        }
    }

    /**
     * Example: with insertAt 1 and queue [A, B], queuing C then D gives [A, C, D, B]. With
     * insertAt -1 the result would be [A, B, C, D].
     */
    private void queueCommand(int[] commandLine) {
        if (this.insertAt == -1) {
            this.commands.addElement(commandLine);
        } else {
            this.commands.insertElementAt(commandLine, this.insertAt);
            this.insertAt += 1;
        }
    }

    /**
     * Sets this tick's motion toward the target and returns true once within half a pixel; callers
     * keep the command at the head while it returns false. Field modes measure from
     * targetX/targetY, force speedScale to 1 and write stepX/stepY. Battle mode measures from
     * posX/posY, adjusts speedScale by decelFlag, and writes velX/velY, mirrored into
     * savedVelX/savedVelY.
     */
    private boolean stepToward(float targetX, float targetY, int decelFlag) {
        float dx = targetX - this.posX;
        float dy = targetY - this.posY;
        if (this.isFieldMode()) {
            dx = targetX - this.targetX;
            dy = targetY - this.targetY;
            this.speedScale = 1.0f;
        } else if (decelFlag == 0) {
            // Accelerating adds 0.025 per tick, so a speedScale of 0.5 reaches the 1.0 cap after
            // 20 ticks.
            this.speedScale = (float)(this.speedScale + 0.025);
            if (1.0f <= this.speedScale) {
                this.speedScale = 1.0f;
            }
        } else if (decelFlag == 1) {
            // Slows only within a Manhattan distance of 90 pixels, with a floor of 0.5; farther
            // away the speed is full again.
            if (Math.abs(dx) + Math.abs(dy) < 90.0f) {
                this.speedScale = (float)(this.speedScale - 0.025);
                if (this.speedScale <= 0.5f) {
                    this.speedScale = 0.5f;
                }
            } else {
                this.speedScale = 1.0f;
            }
        } else {
            this.speedScale = 1.0f;
        }
        int n = 0;
        // Field modes use getStopRadius as the per-tick speed, battle mode uses getBaseSpeed.
        float speed = this.isFieldMode() ? this.getStopRadius() : this.getBaseSpeed();
        // A negative speed snaps to the target in one tick. In battle mode the smoothing history
        // is emptied first, so tileX/tileY jump with it instead of averaging with the old spot.
        if (speed < 0.0f) {
            if (this.isFieldMode()) {
                this.targetX = targetX;
                this.targetY = targetY;
            } else {
                this.posX = targetX;
                this.posY = targetY;
                this.historyCount = 0;
                this.smoothPosition();
            }
            n = 1;
        } else {
            float distSq = dx * dx + dy * dy;
            // 0.25 is 0.5 squared: closer than half a pixel counts as arrived without moving.
            if (distSq < 0.25f) {
                n = 1;
            } else {
                float magnitude = (float)Math.sqrt(distSq);
                // Clamps the last step to the remaining distance so it lands on the target instead
                // of overshooting, when TrigTable.validate accepts distSq.
                if (magnitude < speed && TrigTable.validate(distSq) >= 0) {
                    speed = magnitude;
                }
                if (this.isFieldMode()) {
                    this.stepX = dx * speed / magnitude;
                    this.stepY = dy * speed / magnitude;
                } else {
                    // Example: kind 1 at level 1 with speedScale 1 gives speed 4.46. With dx=30
                    // and dy=40 the magnitude is 50, so velX=2.676 and velY=3.568.
                    this.savedVelX = this.velX = dx * speed / magnitude;
                    this.savedVelY = this.velY = dy * speed / magnitude;
                }
            }
        }
        return n != 0;
    }

    /**
     * Returns level and tier of the first neighbour, tried right, up, down, left, that is inside
     * the grid and whose weapon has tier 0 or weight 0; level is used as column and tier as row.
     * With no such neighbour the result is {0, 0}. Example: for a tile at (3, 5), (4, 5) is tested
     * first, then (3, 4).
     */
    private static int[] findNearbyTile(Equipment tile) {
        int[] result = new int[2];
        int[][] dirs = new int[][]{{1, 0}, {0, -1}, {0, 1}, {-1, 0}};
        Equipment[][] grid = game.tileMap.tiles;
        int i = 0;
        while (i < dirs.length) {
            int nx = tile.getLevel() + dirs[i][0];
            int ny = tile.getTier() + dirs[i][1];
            if (ny >= 0 && ny < grid.length && nx >= 0 && nx < grid[ny].length
                    && (grid[ny][nx].getWeapon().tier == 0 || grid[ny][nx].getWeapon().weight == 0)) {
                result[0] = grid[ny][nx].getLevel();
                result[1] = grid[ny][nx].getTier();
                break;
            }
            ++i;
        }
        return result;
    }

    /**
     * Opcode 2 calls setMode(cmd[1]) when executed, so duration becomes the new mode; it takes no
     * ticks.
     */
    private void queueWait(int duration) {
        int[] commandLine = new int[2];
        commandLine[0] = 2;
        commandLine[1] = duration;
        this.queueCommand(commandLine);
    }

    /**
     * Opcode 3 places the unit at battle pixel (x, y) with the given lift, within the same tick.
     */
    private void queueTeleport(int x, int y, int lift) {
        int[] commandLine = new int[4];
        commandLine[0] = 3;
        commandLine[1] = x;
        commandLine[2] = y;
        commandLine[3] = lift;
        this.queueCommand(commandLine);
    }

    /**
     * Opcode 0 expands, when executed, into opcode 1 moves along Unit.computeRoute starting from
     * the field position.
     */
    private void queuePathTo(int x, int y) {
        int[] commandLine = new int[3];
        commandLine[0] = 0;
        commandLine[1] = x;
        commandLine[2] = y;
        this.queueCommand(commandLine);
    }

    /**
     * Opcode 7 is a single straight battle-map move, handled like opcode 1.
     */
    private void queueSlideTo(int x, int y, int slot) {
        int[] commandLine = new int[4];
        commandLine[0] = 7;
        commandLine[1] = x;
        commandLine[2] = y;
        commandLine[3] = slot;
        this.queueCommand(commandLine);
    }

    /**
     * Opcode 6 expands into battle-map moves along Unit.computeRouteOnMap starting from posX/posY.
     */
    private void queueRouteTo(int x, int y) {
        int[] commandLine = new int[3];
        commandLine[0] = 6;
        commandLine[1] = x;
        commandLine[2] = y;
        this.queueCommand(commandLine);
    }

    /**
     * Opcode 8 splits one route step into up to two opcode 7 moves through the corner returned by
     * GameState.resolveCell.
     */
    private void queueAttackAt(int x, int y, int slot) {
        int[] commandLine = new int[4];
        commandLine[0] = 8;
        commandLine[1] = x;
        commandLine[2] = y;
        commandLine[3] = slot;
        this.queueCommand(commandLine);
    }

    /**
     * Opcode 11 targets cell (x, y): it routes there, then queues opcode 12 to wait in line at the
     * cell.
     */
    private void queueUseTile(int x, int y, int slot) {
        int[] commandLine = new int[4];
        commandLine[0] = 11;
        commandLine[1] = x;
        commandLine[2] = y;
        commandLine[3] = slot;
        this.queueCommand(commandLine);
    }

    /**
     * Modes 0 and 2 use the field position and step; every other mode uses the battle position and
     * velocity.
     */
    private boolean isFieldMode() {
        return this.mode == 0 || this.mode == 2;
    }

    /**
     * Route cost argument per structure kind: 0 gives 4, 1 gives 16, 2 gives 32, 3 gives 8, any
     * other kind 2. Opcode 0 in runCommands repeats the same table inline.
     */
    private int getTerrainCost() {
        int cost = 2;
        Structure model = game.structures[this.typeId];
        if (model.kind == 2) {
            cost = 32;
        } else if (model.kind == 1) {
            cost = 16;
        } else if (model.kind == 0) {
            cost = 4;
        } else if (model.kind == 3) {
            cost = 8;
        }
        return cost;
    }

    /**
     * Field-mode speed per tick, also used as the turning threshold in field modes. Kind 0 gives
     * 0.5575. Kinds 1 and 2 give speedScale times 1.115 at level 1, or times 0.5575 otherwise.
     * Kind 3 gives 0.5575 at level 1, 4.46 at level 2 and 0.27875 at other levels. Any other kind
     * gives 2.23.
     */
    private float getStopRadius() {
        float radius = 0.5575f;
        Structure model = game.structures[this.typeId];
        if (model.kind != 0) {
            if (model.kind == 1) {
                radius = this.speedScale * (model.level == 1 ? 1.115f : 0.5575f);
            } else if (model.kind == 2) {
                radius = this.speedScale * (model.level == 1 ? 1.115f : 0.5575f);
            } else if (model.kind == 3) {
                if (model.level != 1) {
                    radius = model.level == 2 ? 4.46f : 0.27875f;
                }
            } else {
                radius = 2.23f;
            }
        }
        return radius;
    }

    /**
     * Battle-mode speed per tick, also the turning threshold in battle mode. Kind 0 gives 2.23.
     * Kinds 1 and 2 give speedScale times 4.46 at level 1, or times 2.23 otherwise. Kind 3 gives
     * 2.23 at level 1, 8.92 at level 2 and 1.784 at other levels. Any other kind gives 2.23.
     */
    private float getBaseSpeed() {
        float speed = 2.23f;
        Structure model = game.structures[this.typeId];
        if (model.kind != 0) {
            if (model.kind == 1) {
                speed = this.speedScale * (model.level == 1 ? 4.46f : 2.23f);
            } else if (model.kind == 2) {
                speed = this.speedScale * (model.level == 1 ? 4.46f : 2.23f);
            } else if (model.kind == 3 && model.level != 1) {
                speed = model.level == 2 ? 8.92f : 1.784f;
            }
        }
        return speed;
    }

    /**
     * Opcode 4 moves fade toward 40 over 40 ticks; cmd[1] counts the ticks.
     */
    private void queueFadeIn() {
        int[] commandLine = new int[2];
        commandLine[0] = 4;
        commandLine[1] = 0;
        this.queueCommand(commandLine);
    }

    /**
     * Opcode 5 moves fade toward 0 over 40 ticks, counting in cmd[1] like opcode 4.
     */
    private void queueFadeOut() {
        int[] commandLine = new int[2];
        commandLine[0] = 5;
        commandLine[1] = 0;
        this.queueCommand(commandLine);
    }

    /**
     * Opcode 13 clears the cell target within the same tick.
     */
    private void queueClearTarget() {
        int[] commandLine = new int[1];
        commandLine[0] = 13;
        this.queueCommand(commandLine);
    }

    /**
     * Finds the battle-map cell under posX/posY; drawShadow and drawBody return early when it is
     * null.
     */
    private MapCell getCurrentCell() {
        TileMap map = game.village.getMap();
        int[] coords = TileMap.screenToTile(this.posX, this.posY);
        return map.getTile(coords[0], coords[1], true);
    }

    /**
     * -1 in all four fields marks "no target"; opcode 12 relies on segment -1 to assign a fresh
     * queue slot.
     */
    private void resetTarget() {
        this.segment = -1;
        this.cellX = -1;
        this.cellY = -1;
        this.cellType = -1;
    }

    // Field mode: draws the unit at its field position
    public final void drawFieldEntity(int originX, int originY) {
        if (!this.isFieldMode()) return;
        Structure model = game.structures[this.typeId];
        int sx = (int)this.targetX + originX;
        int sy = (int)this.targetY + originY;
        // Type 0 sorts by its screen y (sy + 5 - 5). Types 3 and 4 sort by the terrain tile under
        // the field position, or 0 when there is none. Other entity types are not queued here.
        if (model.entityType == 0) {
            game.enqueueDraw(10, this.typeId, sy + 5 - 5, 0, 0, sx, sy, this.facing);
        } else if (model.entityType == 4 || model.entityType == 3) {
            // depth from the terrain height at the unit's position
            int[] tile = TileMap2.pixelToTile(this.targetX, this.targetY);
            Equipment found = game.tileMap.getTileAt(tile[0], tile[1]);
            int depth = found != null
                ? found.getDefenseValue() + originY + 5 - TileMap2.heightOffsets[found.kind] + found.kind
                : 0;
            game.enqueueDraw(10, this.typeId, depth, 0, 0, sx, sy, this.facing);
        }
    }

    // load from serialized stream
    public final void load(InputStream stream) {
        // Reads fields in exactly the order save writes them, so a change to one must be mirrored
        // in the other. posX through stepY are read as ints and converted with
        // Float.intBitsToFloat, while speedScale uses readFloat. The smoothing history, trails,
        // tileX/tileY and saved velocities are not read and keep their current values.
        this.typeId = DataStreams.readInt(stream);
        this.ownerId = DataStreams.readInt(stream);
        this.variant = DataStreams.readInt(stream);
        this.mode = DataStreams.readInt(stream);
        this.posX = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.posY = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.lift = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.targetX = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.targetY = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.fade = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.velX = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.velY = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.stepX = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.stepY = Float.intBitsToFloat(DataStreams.readInt(stream));
        this.facing = DataStreams.readInt(stream);
        this.frame = DataStreams.readInt(stream);
        this.flags = DataStreams.readFully(stream, 1)[0];
        // Each command comes back with its in-progress counters, so a half-finished state machine
        // resumes where it stopped.
        int count = DataStreams.readInt(stream);
        this.commands = new Vector();
        for (int n = 0; n < count; ++n) {
            this.commands.addElement(GameUtils.readIntArray(stream));
        }
        this.insertAt = DataStreams.readInt(stream);
        this.stepCount = DataStreams.readInt(stream);
        this.goalCol = DataStreams.readInt(stream);
        this.goalRow = DataStreams.readInt(stream);
        this.speedScale = DataStreams.readFloat(stream);
        this.segment = DataStreams.readInt(stream);
        this.cellX = DataStreams.readInt(stream);
        this.cellY = DataStreams.readInt(stream);
        this.cellType = DataStreams.readInt(stream);
        this.carried = DataStreams.readInt(stream);
    }

    // save to output stream
    public final void save(OutputStream stream) throws IOException {
        // Field order must match load.
        DataStreams.writeInt(stream, this.typeId);
        DataStreams.writeInt(stream, this.ownerId);
        DataStreams.writeInt(stream, this.variant);
        DataStreams.writeInt(stream, this.mode);
        DataStreams.writeFloat(stream, this.posX);
        DataStreams.writeFloat(stream, this.posY);
        DataStreams.writeFloat(stream, this.lift);
        DataStreams.writeFloat(stream, this.targetX);
        DataStreams.writeFloat(stream, this.targetY);
        DataStreams.writeFloat(stream, this.fade);
        DataStreams.writeFloat(stream, this.velX);
        DataStreams.writeFloat(stream, this.velY);
        DataStreams.writeFloat(stream, this.stepX);
        DataStreams.writeFloat(stream, this.stepY);
        DataStreams.writeInt(stream, this.facing);
        DataStreams.writeInt(stream, this.frame);
        // flags is written as one raw byte, matching load's single-byte read.
        stream.write(this.flags);
        DataStreams.writeInt(stream, this.commands.size());
        for (int n = 0; n < this.commands.size(); ++n) {
            GameUtils.writeIntArray(stream, (int[])this.commands.elementAt(n));
        }
        DataStreams.writeInt(stream, this.insertAt);
        DataStreams.writeInt(stream, this.stepCount);
        DataStreams.writeInt(stream, this.goalCol);
        DataStreams.writeInt(stream, this.goalRow);
        DataStreams.writeFloat(stream, this.speedScale);
        DataStreams.writeInt(stream, this.segment);
        DataStreams.writeInt(stream, this.cellX);
        DataStreams.writeInt(stream, this.cellY);
        DataStreams.writeInt(stream, this.cellType);
        DataStreams.writeInt(stream, this.carried);
    }

    // field mode rendering: trail (dustA) with alpha blend + unit body at current pos
    public final void draw(RenderCanvas canvas, int originX, int originY) {
        if (!this.isFieldMode()) return;
        Structure model = game.structures[this.typeId];
        int sx = (int)this.targetX + originX;
        int sy = (int)this.targetY + originY;
        // Types 1 and 2 show frame/4000, which at speedScale 1 advances every 4 ticks.
        if (model.entityType == 1) {
            model.draw(canvas, sx, sy, 0, this.frame / 4000, this.facing);
        } else if (model.entityType == 2) {
            // raised above the highest terrain step
            model.draw(canvas, sx, sy - TileMap2.heightOffsets[TileMap2.heightOffsets.length - 1] - 4, 0, this.frame / 4000, this.facing);
        } else if (model.entityType == 4) {
            // Types 4 and 3 pass fade, 0 to 40, as the fade amount of the drawing.
            model.drawFaded(canvas, sx, sy, (int)this.fade, 0, 0, 1);
        } else if (model.entityType == 3) {
            model.drawFaded(canvas, sx, sy, (int)this.fade, this.frame, this.facing, 1);
        } else if (model.entityType == 5) {
            // trail: draw each point blended by its remaining life
            int pointCount = dustA.size();
            int i = 0;
            while (i < pointCount) {
                float[] dp = (float[])dustA.elementAt(i);
                // Point life runs from 5 down to 1, so alpha runs from 200 down to 40 as the point
                // ages; the cast applies before the multiplication.
                int stepAlpha = (int)dp[4] * 40;
                if (stepAlpha != 0) {
                    canvas.setBlend(1, stepAlpha, 255 - stepAlpha);
                    model.draw(canvas, (int)dp[0] + originX, (int)dp[1] + originY, (int)dp[2], 0, (int)dp[3]);
                    canvas.resetBlend();
                }
                i += 1;
            }
            // The body is drawn last, so it sits over its trail.
            model.draw(canvas, sx, sy, (int)this.fade, 0, this.facing);
        }
    }

    /**
     * Puts the unit on the field map at a start tile and enters mode 0. Kind 2 takes the first
     * tile of collectTilesByFlag(false), kind 1 the last of collectTilesByFlag(true), and any
     * other kind the tile found by its ownerId. When no tile is found it returns false, leaving
     * posX/posY at 0 and the mode unchanged.
     */
    public final boolean placeAtSpawn() {
        this.posX = 0.0f;
        this.posY = 0.0f;
        Structure model = game.structures[this.typeId];
        Equipment tile = null;
        if (model.kind == 2 || model.kind == 1) {
            Vector options = game.tileMap.collectTilesByFlag(model.kind == 1);
            if (model.kind == 2 && options.size() > 0) {
                tile = (Equipment)options.firstElement();
            }
            if (model.kind == 1 && options.size() > 0) {
                tile = (Equipment)options.lastElement();
            }
        } else {
            tile = game.tileMap.findByObjectId(this.ownerId);
        }
        if (tile == null) {
            return false;
        }
        // The field position is the tile's attack and defense values offset by (10, 5).
        this.targetX = tile.getAttackValue() + 10;
        this.targetY = tile.getDefenseValue() + 5;
        // Kinds other than 1, 2 and 3 later return to a free neighbour of the tile in mode 2;
        // those three kinds return to the tile itself.
        if (model.kind != 2 && model.kind != 1 && model.kind != 3) {
            int[] nearby = Unit2.findNearbyTile(tile);
            this.goalCol = nearby[0];
            this.goalRow = nearby[1];
        } else {
            this.goalCol = tile.getLevel();
            this.goalRow = tile.getTier();
        }
        this.setMode(0);
        return true;
    }

    /**
     * Averages the current posX/posY with the previous sample in the two-slot ring, falling back
     * to the raw value after a jump of more than 6 in x or 3 in y. It then rounds half away from
     * zero into tileX/tileY. Example: previous (100, 50) and current (103, 51) average to (101.5,
     * 50.5), which is within the limits, giving tileX=102 and tileY=51.
     */
    public final void smoothPosition() {
        int histIndex = this.historyIndex;
        // store current position
        this.history[histIndex][0] = this.posX;
        this.history[histIndex][1] = this.posY;
        ++this.historyCount;
        if (this.historyCount > this.history.length) {
            this.historyCount = this.history.length;
        }
        // Advancing before averaging makes historyIndex - 1 the sample just written.
        this.historyIndex = (this.historyIndex + 1) % this.history.length;
        float smoothX = 0.0f;
        float smoothY = 0.0f;
        int i = 0;
        while (i < this.historyCount) {
            // Walks back from the newest sample over historyCount entries.
            smoothX += this.history[(this.historyIndex + this.history.length - i - 1) % this.history.length][0];
            smoothY += this.history[(this.historyIndex + this.history.length - i - 1) % this.history.length][1];
            ++i;
        }
        if (this.historyCount > 0) {
            smoothX /= this.historyCount;
            smoothY /= this.historyCount;
        }
        // drop the average after a large jump
        if (smoothX - this.posX < -6.0f || 6.0f < smoothX - this.posX) {
            smoothX = this.posX;
        }
        if (smoothY - this.posY < -3.0f || 3.0f < smoothY - this.posY) {
            smoothY = this.posY;
        }
        // round to the nearest whole value
        if (0.5f <= smoothX - (int)smoothX) {
            smoothX += 1.0f;
        }
        if (smoothX - (int)smoothX <= -0.5f) {
            smoothX -= 1.0f;
        }
        float finalY = smoothY;
        if (0.5f <= smoothY - (int)smoothY) {
            finalY = smoothY + 1.0f;
        }
        if (finalY - (int)finalY <= -0.5f) {
            finalY = smoothY - 1.0f;
        }
        this.tileX = (int)smoothX;
        this.tileY = (int)finalY;
    }

    // battle map rendering of the unit, with its trail for entity type 5
    public final void drawShadow(int originX, int originY) {
        // Battle-map drawing only, and only while the village's primary view is selected.
        if (this.isFieldMode()) return;
        if (!game.village.isPrimarySelected()) return;
        MapCell cell = this.getCurrentCell();
        Structure model = game.structures[this.typeId];
        if (cell == null) return;
        int sx = (int)this.posX + originX;
        int sy = (int)this.posY + originY;
        // The cell level's elevation raises the sprite and deepens its sort key egPos.
        int elevation = Card.levelThresholds[cell.getLevel()];
        int egPos = (int)this.posY + elevation + originY;
        if (this.commands.size() > 0) {
            this.commands.elementAt(0);
        }
        if (model.entityType == 0) {
            game.drawUnitType(this.typeId, egPos, sx, sy, 0, this.frame, this.facing);
        } else if (model.entityType == 1) {
            game.drawUnitType(this.typeId, egPos, sx, sy - elevation, 0, this.frame / 4000, this.facing);
        } else if (model.entityType == 2) {
            // effect at offset: +9 past baseline, -2 for offset horizontal
            game.drawUnitType(this.typeId, egPos + 9, sx + 8 - 2, sy - elevation + 4 - 1, 0, this.frame / 4000, this.facing);
        } else if (model.entityType == 4) {
            // Type 4 bobs by wiggleOffsets times 2, that is -4 to +4 pixels on top of lift, and
            // passes the carried effect index.
            game.drawUnitTypeExtra(this.typeId, egPos + (int)this.lift, sx, sy + 0,
                (int)this.lift + wiggleOffsets[this.frame / 4 % wiggleOffsets.length] * 2, 0, this.facing, this.carried);
        } else if (model.entityType == 3) {
            game.drawUnitType(this.typeId, egPos + (int)this.lift, sx, sy - elevation, (int)this.lift, this.frame, this.facing);
        } else if (model.entityType == 5) {
            // draw trail, then body at top
            int dustCount = dustB.size();
            int i = 0;
            while (i < dustCount) {
                float[] point = (float[])dustB.elementAt(i);
                // Alpha is life times 40, as in draw.
                int alpha = (int)point[4] * 40;
                if (alpha != 0) {
                    // spread by depth (i * 5)
                    game.drawUnitTypeExtra(this.typeId, egPos + (int)point[2] - i * 5,
                        (int)point[0] + originX, (int)point[1] + originY + 0,
                        (int)point[2], this.frame, (int)point[3], alpha);
                }
                i += 1;
            }
            game.drawUnitType(this.typeId, egPos + (int)this.lift, sx, sy + 0, (int)this.lift, this.frame, this.facing);
        }
    }

    // draws the effect thrown by entity type 3 while command 18 is in flight
    public final void drawBody(RenderCanvas canvas, int originX, int originY) {
        // Draws only while opcode 18 is in sub-state 2 (held, frame parameter cmd[5]=2) or 3 (in
        // flight, cmd[5]=8). cmd[7], cmd[8] and cmd[9] hold the throw's x, y and height, and the
        // height raises the effect above the ground.
        if (this.isFieldMode()) return;
        if (!game.village.isPrimarySelected()) return;
        MapCell cell = this.getCurrentCell();
        Structure model = game.structures[this.typeId];
        if (cell == null) return;
        int elevation = Card.levelThresholds[cell.getLevel()];
        int[] cmd = null;
        if (this.commands.size() > 0) {
            cmd = (int[])this.commands.elementAt(0);
        }
        if (model.entityType == 3 && cmd != null && cmd[0] == 18 && (cmd[1] == 2 || cmd[1] == 3)) {
            game.effects[cmd[4]].drawFrame(canvas, cmd[7] + originX, cmd[8] - cmd[9] - elevation + originY, cmd[5], cmd[6]);
        }
    }

    public final Structure getType() {
        return Unit2.game.structures[this.typeId];
    }

    // runs queued commands for one tick, then advances animation and movement
    public final void runCommands() {
        TileMap map = Unit2.game.village.getMap();
        // Each pass handles the head command. A handler that finishes removes it and continues, so
        // instant commands such as expansions, mode changes and teleports chain within one tick. A
        // handler still in progress falls to the break below, so at most one ongoing command runs
        // per tick.
        while (this.commands.size() > 0) {
            // While the head runs, commands queued by its handler go right after it in order, and
            // removing the head then puts them first. Opcode 12 depends on this to run its action
            // before the mode change planCommands queued behind it.
            this.insertAt = 1;
            try {
                int[] cmd = (int[])this.commands.firstElement();
                if (cmd[0] == 0) {
                    // Opcode 0 routes from the field position, not the battle position.
                    int fx = (int)this.targetX;
                    int fy = (int)this.targetY;
                    int tx = cmd[1];
                    int ty = cmd[2];
                    int segType = 0;
                    Structure model2 = Unit2.game.structures[this.typeId];
                    int cost = 2;
                    if (model2.kind == 2) {
                        cost = 32;
                    } else if (model2.kind == 1) {
                        cost = 16;
                    } else if (model2.kind == 0) {
                        cost = 4;
                    } else if (model2.kind == 3) {
                        cost = 8;
                    }
                    Vector path = Unit.computeRoute(fx, fy, tx, ty, segType, cost);
                    int ci = 0;
                    while (ci < path.size()) {
                        int[] pt = (int[])path.elementAt(ci);
                        int n = -1;
                        // The first step gets slot 0 (accelerate), the last gets 1 (slow down),
                        // and the others get -1. A one-step route gets 1 because the last check
                        // wins.
                        if (ci == 0) {
                            n = 0;
                        }
                        if (ci == path.size() - 1) {
                            n = 1;
                        }
                        this.queueMoveTo(pt[0], pt[1], n);
                        ++ci;
                    }
                    this.commands.removeElementAt(0);
                    continue;
                } else if (cmd[0] == 1) {
                    // Opcode 1 stays at the head until stepToward reports arrival.
                    if (this.stepToward(cmd[1], cmd[2], cmd[3])) {
                        this.commands.removeElementAt(0);
                        continue;
                    }
                } else if (cmd[0] == 2) {
                    // Opcode 2 changes mode at once and, through setMode, resets frame and
                    // stepCount.
                    this.setMode(cmd[1]);
                    this.commands.removeElementAt(0);
                    continue;
                } else if (cmd[0] == 3) {
                    this.posX = cmd[1];
                    this.posY = cmd[2];
                    this.lift = cmd[3];
                    this.commands.removeElementAt(0);
                    continue;
                } else if (cmd[0] == 4) {
                    // cmd[1] counts ticks 1 to 39 while interpolating; on the 40th tick fade is
                    // pinned to 40 and the command ends.
                    cmd[1] = cmd[1] + 1;
                    if (cmd[1] >= 40) {
                        this.fade = 40.0f;
                        this.commands.removeElementAt(0);
                        continue;
                    }
                    this.fade = Interpolator.interpolateFloat(this.fade, 40.0f, 40.0f, cmd[1], 0.0f);
                } else if (cmd[0] == 5) {
                    cmd[1] = cmd[1] + 1;
                    if (cmd[1] >= 40) {
                        this.fade = 0.0f;
                        this.commands.removeElementAt(0);
                        continue;
                    }
                    this.fade = Interpolator.interpolateFloat(this.fade, 0.0f, 40.0f, cmd[1], 0.0f);
                } else if (cmd[0] == 6) {
                    TileMap routeMap = Unit2.game.village.getMap();
                    int cost = this.getTerrainCost();
                    int prevX = (int)this.posX;
                    int prevY = (int)this.posY;
                    int tx = cmd[1];
                    int ty = cmd[2];
                    int facing = this.facing;
                    this.getBaseSpeed();
                    // Routes on the battle map from posX/posY with the current facing.
                    Vector path = Unit.computeRouteOnMap(routeMap, false, cost, prevX, prevY, tx, ty, facing, 0);
                    prevX = (int)this.posX;
                    prevY = (int)this.posY;
                    int pi = 0;
                    while (pi < path.size()) {
                        int n4 = -1;
                        if (pi == 0) {
                            n4 = 0;
                        }
                        if (pi == path.size() - 1) {
                            n4 = 1;
                        }
                        int[] pt = (int[])path.elementAt(pi);
                        // Example: dx=40 and dy=20 give |20-20|=0, a direct slide; dx=40 and dy=0
                        // give 20, so opcode 8 goes through a corner. dx/2 is integer division.
                        int dx = pt[0] - prevX;
                        int dy = pt[1] - prevY;
                        // near-diagonal steps slide directly, others go through a corner
                        if (Math.abs(Math.abs(dx / 2) - Math.abs(dy)) <= 4) {
                            this.queueSlideTo(pt[0], pt[1], n4);
                        } else {
                            this.queueAttackAt(pt[0], pt[1], n4);
                        }
                        // The next step is measured from this route point, not from the unit's
                        // current position.
                        prevX = pt[0];
                        prevY = pt[1];
                        ++pi;
                    }
                    this.commands.removeElementAt(0);
                    continue;
                } else if (cmd[0] == 7) {
                    if (this.stepToward(cmd[1], cmd[2], cmd[3])) {
                        this.commands.removeElementAt(0);
                        continue;
                    }
                } else if (cmd[0] == 8) {
                    // isLeft is true for facing 1 or 3 and is handed to resolveCell with the start
                    // and end points.
                    boolean isLeft = this.facing == 3 || this.facing == 1;
                    int prevX = (int)this.posX;
                    int prevY = (int)this.posY;
                    int fx = cmd[1];
                    int fy = cmd[2];
                    int eCell = cmd[3];
                    int[] resolved = Unit2.game.resolveCell(prevX, prevY, fx, fy, isLeft);
                    // Moves to the corner only if it differs from the start, and to the end only
                    // if it differs from the corner, so a straight step yields one slide. Both
                    // slides come before anything that followed this command.
                    if (resolved[0] != prevX || resolved[1] != prevY) {
                        this.queueSlideTo(resolved[0], resolved[1], eCell);
                    }
                    if (resolved[0] != fx || resolved[1] != fy) {
                        this.queueSlideTo(fx, fy, eCell);
                    }
                    this.commands.removeElementAt(0);
                    continue;
                } else if (cmd[0] == 9) {
                    // Opcode 9 is entity type 0's action: cmd = {9, state, timer, startX*10,
                    // startY*10, count, endX*10, endY*10, facing, direction}. A stored facing
                    // other than -1 is reapplied at the start of every tick.
                    if (cmd[8] != -1) {
                        this.facing = cmd[8];
                    }
                    if (cmd[1] == 0) {
                        cmd[8] = this.facing;
                        // Positions are kept times 10, so integer interpolation keeps tenths of a
                        // pixel until the final division by 10.
                        cmd[3] = (int)this.posX * 10;
                        cmd[4] = (int)this.posY * 10;
                        cmd[5] = Unit2.game.towns[this.ownerId].getPositionX();
                        // Finds the first neighbour of the target cell whose stage matches kind
                        // 14. Its direction index goes to cmd[9] and picks an end point ±80/±40
                        // tenths away: direction 3 is (-,-), 1 is (+,+), 0 is (+,-) and 2 is
                        // (-,+).
                        int[][] neighbors = GameState.directionOffsets;
                        MapCell center = map.getTileAt(this.cellX, this.cellY);
                        int ni = 0;
                        while (ni < neighbors.length) {
                            MapCell neighbor = map.getTileAt(center.getPosX() + neighbors[ni][0], center.getPosY() + neighbors[ni][1]);
                            if (neighbor != null && neighbor.getStage().matchesKind(14)) {
                                cmd[9] = ni;
                                if (ni == 3) {
                                    cmd[6] = cmd[3] - 80;
                                    cmd[7] = cmd[4] - 40;
                                } else if (ni == 1) {
                                    cmd[6] = cmd[3] + 80;
                                    cmd[7] = cmd[4] + 40;
                                } else if (ni == 0) {
                                    cmd[6] = cmd[3] + 80;
                                    cmd[7] = cmd[4] - 40;
                                } else if (ni == 2) {
                                    cmd[6] = cmd[3] - 80;
                                    cmd[7] = cmd[4] + 40;
                                }
                                break;
                            }
                            ++ni;
                        }
                        cmd[2] = 0;
                        cmd[1] = 1;
                    } else if (cmd[1] == 1) {
                        // State 1 slides from start to end over 20 ticks.
                        cmd[2] = cmd[2] + 1;
                        if (cmd[2] <= 20) {
                            this.posX = Interpolator.interpolateInt(cmd[3], cmd[6], 20, cmd[2], 0) / 10;
                            this.posY = Interpolator.interpolateInt(cmd[4], cmd[7], 20, cmd[2], 0) / 10;
                        } else {
                            cmd[2] = 0;
                            cmd[1] = 2;
                        }
                    } else if (cmd[1] == 2) {
                        // State 2 starts with the timer at 0, so the first drop happens on the
                        // next tick and then one every 11 ticks (10 down to -1) until count runs
                        // out. Drops land on the neighbour cell in direction cmd[9].
                        cmd[2] = cmd[2] - 1;
                        if (cmd[2] < 0) {
                            cmd[2] = 10;
                            if (cmd[5] > 0) {
                                cmd[5] = cmd[5] - 1;
                                Vector act = Unit2.game.towns[this.ownerId].listIdle();
                                if (act.size() > 0) {
                                    Effect effect = (Effect)act.elementAt(GameState.randomOrZero(act.size()));
                                    MapCell c = this.getCurrentCell();
                                    int col = c.getPosX() + GameState.directionOffsets[cmd[9]][0];
                                    int row = c.getPosY();
                                    this.spawnProjectile(effect, col, GameState.directionOffsets[cmd[9]][1] + row, 0, 0, this.typeId);
                                }
                            } else {
                                cmd[2] = 0;
                                cmd[1] = 3;
                            }
                        }
                    } else if (cmd[1] == 3) {
                        // State 3 lasts one tick, since the timer was left at 0.
                        cmd[2] = cmd[2] - 1;
                        if (cmd[2] < 0) {
                            cmd[1] = 4;
                        }
                    } else if (cmd[1] == 4) {
                        // State 4 slides back from end to start over 20 ticks, then leaves for an
                        // edge cell chosen by the stored facing. Facing 0 or any unlisted value
                        // uses tiles[0][last column]; facings 1, 2 and 3 use tiles[length-2][last
                        // column].
                        cmd[2] = cmd[2] + 1;
                        if (cmd[2] > 20) {
                            this.queueClearTarget();
                            MapCell[][] tiles = Unit2.game.village.getMap().tiles;
                            MapCell target = tiles[0][tiles[0].length - 1];
                            if (cmd[8] == 3) {
                                target = tiles[tiles.length - 2][tiles[0].length - 1];
                            } else if (cmd[8] == 1) {
                                target = tiles[tiles.length - 2][tiles[0].length - 1];
                            } else if (cmd[8] == 0) {
                                target = tiles[0][tiles[0].length - 1];
                            } else if (cmd[8] == 2) {
                                target = tiles[tiles.length - 2][tiles[0].length - 1];
                            }
                            // Route and teleport targets are the cell's getDelta/getRange offset
                            // by (30, 15), the same offset planCommands uses.
                            this.queueRouteTo(target.getDelta() + 30, target.getRange() + 15);
                            this.commands.removeElementAt(0);
                            continue;
                        }
                        this.posX = Interpolator.interpolateInt(cmd[6], cmd[3], 20, cmd[2], 0) / 10;
                        this.posY = Interpolator.interpolateInt(cmd[7], cmd[4], 20, cmd[2], 0) / 10;
                    }
                } else if (cmd[0] == 10) {
                    // Opcode 10 is a countdown: {10, 20} ends on its 20th tick.
                    cmd[1] = cmd[1] - 1;
                    if (cmd[1] <= 0) {
                        this.commands.removeElementAt(0);
                        continue;
                    }
                } else if (cmd[0] == 11) {
                    // Opcode 11 records the target cell and its current stage index, routes to the
                    // cell's screen point, then queues opcode 12 after the route.
                    int tx = cmd[1];
                    int ty = cmd[2];
                    int segType = cmd[3];
                    this.resetTarget();
                    this.cellType = Unit2.game.village.getMap().tiles[ty][tx].getStageIndex();
                    this.cellX = tx;
                    this.cellY = ty;
                    this.segment = -1;
                    int[] target = TileMap.tileToScreen(tx, ty);
                    TileMap routeMap = Unit2.game.village.getMap();
                    int cost = this.getTerrainCost();
                    int prevX = (int)this.posX;
                    int prevY = (int)this.posY;
                    int tmpX = target[0];
                    int tmpY = target[1];
                    this.getBaseSpeed();
                    // -1 is passed in the facing position here, where opcode 6 passes the current
                    // facing.
                    Vector route = Unit.computeRouteOnMap(routeMap, false, cost, prevX, prevY, tmpX, tmpY, -1, 0);
                    int prevX2 = (int)this.posX;
                    prevY = (int)this.posY;
                    // smoothPath adjusts the route from the current position before its steps are
                    // split into slides.
                    Unit.smoothPath(route, prevX2, prevY);
                    int ri = 0;
                    while (ri < route.size()) {
                        int n5 = -1;
                        if (ri == 0) {
                            n5 = 0;
                        }
                        if (ri == route.size() - 1) {
                            n5 = 1;
                        }
                        int[] pt = (int[])route.elementAt(ri);
                        int dx = pt[0] - prevX2;
                        int dy = pt[1] - prevY;
                        if (Math.abs(Math.abs(dx / 2) - Math.abs(dy)) <= 4) {
                            this.queueSlideTo(pt[0], pt[1], n5);
                        } else {
                            this.queueAttackAt(pt[0], pt[1], n5);
                        }
                        prevX2 = pt[0];
                        prevY = pt[1];
                        ++ri;
                    }
                    // Queued after all route steps, so waiting at the cell begins only once the
                    // unit arrives.
                    int[] cmd2 = new int[]{12, segType};
                    this.queueCommand(cmd2);
                    this.commands.removeElementAt(0);
                    continue;
                } else if (cmd[0] == 12) {
                    // Opcode 12 holds while the cell exists, still has the recorded stage and has
                    // no living unit; otherwise the whole plan is dropped.
                    MapCell cell = Unit2.game.village.getMap().getTile(this.cellX, this.cellY, true);
                    if (cell != null && cell.getStageIndex() == this.cellType && (cell.unit == null || !cell.unit.isAlive())) {
                        if (this.segment == -1) {
                            // take the next free queue position at the cell
                            int highest = -1;
                            int nx = this.cellX;
                            int ny = this.cellY;
                            int j = 0;
                            // Scans village.messages, whose entries are Unit2 instances. An entry
                            // with segment -1 never raises the maximum, so the first unit to
                            // arrive gets slot 0.
                            while (j < Unit2.game.village.messages.size()) {
                                Unit2 u = (Unit2)Unit2.game.village.messages.elementAt(j);
                                if (nx == u.cellX && ny == u.cellY && highest < u.segment) {
                                    highest = u.segment;
                                }
                                ++j;
                            }
                            this.segment = highest + 1;
                        }
                        int[] pt = TileMap.tileToScreen(this.cellX, this.cellY);
                        // Each slot sits 48 pixels left and 24 pixels down per step of segment:
                        // segment 2 gives offset 12, so x-96 and y+48.
                        int offset = this.segment * 6;
                        this.tmpPos[0] = pt[0] + 0 - offset * 8;
                        this.tmpPos[1] = pt[1] + 0 + offset * 4;
                        int[] target = this.tmpPos;
                        if (this.stepToward(target[0], target[1], 0)) {
                            // At the front, in mode 1, queue the entity type's action (opcode 9
                            // with facing slot -1, 14, 15, 16 or 18), then clear the target and
                            // switch to mode 2 with opcode 2. These land right after this command,
                            // so removing it makes the action next.
                            if (this.segment == 0) {
                                Structure model = Unit2.game.structures[this.typeId];
                                Unit2.game.village.getMap();
                                if (this.mode == 1) {
                                    if (model.entityType == 0) {
                                        this.queueCommand(new int[]{9, 0, 0, 0, 0, 0, 0, 0, -1, 0});
                                    } else if (model.entityType == 1) {
                                        this.queueCommand(new int[]{14, 0, 0, 0});
                                    } else if (model.entityType == 2) {
                                        this.queueCommand(new int[]{15, 0, 0, 0});
                                    } else if (model.entityType == 4 || model.entityType == 5) {
                                        this.queueCommand(new int[]{16, 0, 0, 0});
                                    } else if (model.entityType == 3) {
                                        this.queueCommand(new int[]{18, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                                    }
                                    this.queueClearTarget();
                                    this.queueWait(2);
                                }
                                if (this.commands.size() > 0) {
                                    this.commands.removeElementAt(0);
                                }
                                continue;
                            }
                            // move up when the position ahead is free
                            Vector units = Unit2.game.village.messages;
                            int n6 = units.size();
                            boolean canMove = true;
                            int ui = 0;
                            while (ui < n6) {
                                Unit2 u = (Unit2)units.elementAt(ui);
                                if (u.cellX == this.cellX && u.cellY == this.cellY && u.segment == this.segment - 1) {
                                    canMove = false;
                                }
                                ++ui;
                            }
                            // Moving up also shifts every unit behind this one forward by one, so
                            // slots stay contiguous; the unit walks to its new slot on later
                            // ticks.
                            if (canMove) {
                                ui = 0;
                                while (ui < n6) {
                                    Unit2 u = (Unit2)units.elementAt(ui);
                                    if (u.cellX == this.cellX && u.cellY == this.cellY && u.segment > this.segment) {
                                        u.segment = u.segment - 1;
                                    }
                                    ++ui;
                                }
                                this.segment = this.segment - 1;
                            }
                        }
                    } else {
                        // insertAt is 1 at this point, which would be past the end of the now
                        // empty Vector, and insertElementAt throws on an index beyond the size. It
                        // is therefore reset to 0 so the mode-2 command goes first.
                        this.resetTarget();
                        this.commands.removeAllElements();
                        if (this.insertAt != -1) {
                            this.insertAt = 0;
                        }
                        this.queueWait(2);
                    }
                } else if (cmd[0] == 13) {
                    this.resetTarget();
                    this.commands.removeElementAt(0);
                    continue;
                } else if (cmd[0] == 14 || cmd[0] == 15) {
                    // Opcodes 14 (entity type 1) and 15 (type 2) use cmd = {op, state, count,
                    // timer}. State 0 reads count from the owner town's getPositionX.
                    if (cmd[1] == 0) {
                        cmd[2] = Unit2.game.towns[this.ownerId].getPositionX();
                        cmd[3] = 0;
                        cmd[1] = 1;
                    } else if (cmd[1] == 1) {
                        // State 1 drops one idle effect on the current cell every 11 ticks, the
                        // first on the following tick; opcode 15 offsets each drop by (4, 2). The
                        // count drops even when no idle effect exists.
                        cmd[3] = cmd[3] - 1;
                        if (cmd[3] < 0) {
                            cmd[3] = 10;
                            if (cmd[2] > 0) {
                                cmd[2] = cmd[2] - 1;
                                Vector act = Unit2.game.towns[this.ownerId].listIdle();
                                if (act.size() > 0) {
                                    Effect effect = (Effect)act.elementAt(GameState.randomOrZero(act.size()));
                                    MapCell c = this.getCurrentCell();
                                    int offX = 0;
                                    int offY = 0;
                                    if (cmd[0] == 15) {
                                        offX = 4;
                                        offY = 2;
                                    }
                                    this.spawnProjectile(effect, c.getPosX(), c.getPosY(), offX, offY, this.typeId);
                                }
                            } else {
                                cmd[3] = 0;
                                cmd[1] = 2;
                            }
                        }
                    } else if (cmd[1] == 2) {
                        // State 2 only adds one tick before leaving.
                        cmd[1] = 3;
                    } else if (cmd[1] == 3) {
                        this.queueClearTarget();
                        // Opcode 14 leaves toward the cell in the last row and last column; opcode
                        // 15 leaves toward the first cell in row 0 whose stage matches kind 27.
                        if (cmd[0] == 14) {
                            MapCell[][] tiles = Unit2.game.village.getMap().tiles;
                            MapCell target = tiles[tiles.length - 1][tiles[0].length - 1];
                            this.queueRouteTo(target.getDelta() + 30, target.getRange() + 15);
                        } else {
                            MapCell target = null;
                            int ti = 0;
                            while (ti < map.tiles[0].length && target == null) {
                                MapCell c = map.tiles[0][ti];
                                if (c.getStage().matchesKind(27)) {
                                    target = c;
                                }
                                ++ti;
                            }
                            this.queueRouteTo(target.getDelta() + 30, target.getRange() + 15);
                        }
                        this.commands.removeElementAt(0);
                        continue;
                    }
                } else if (cmd[0] == 16) {
                    // Opcode 16 (entity types 4 and 5): state 1 lowers lift from 60 toward the
                    // cell's height over 30 ticks, state 2 drops effects every 11 ticks, and state
                    // 3 raises lift back toward 60 and then leaves for a random open cell.
                    int heightOffset = 0;
                    MapCell c = this.getCurrentCell();
                    if (c != null) {
                        heightOffset = Card.levelThresholds[c.getLevel()];
                    }
                    if (cmd[1] == 0) {
                        cmd[2] = Unit2.game.towns[this.ownerId].getPositionX();
                        cmd[3] = 0;
                        cmd[1] = 1;
                    } else if (cmd[1] == 1) {
                        cmd[3] = cmd[3] + 1;
                        if (cmd[3] < 30) {
                            this.lift = Interpolator.interpolateInt(60, heightOffset, 30, cmd[3], 30);
                        } else {
                            cmd[3] = 30;
                            cmd[1] = 2;
                        }
                    } else if (cmd[1] == 2) {
                        cmd[3] = cmd[3] - 1;
                        if (cmd[3] < 0) {
                            cmd[3] = 10;
                            if (cmd[2] > 0) {
                                cmd[2] = cmd[2] - 1;
                                // The carried effect, if any, is dropped first and only once;
                                // later drops come from the town's idle list.
                                if (this.carried != -1) {
                                    Effect effect = Unit2.game.effects[this.carried];
                                    MapCell c2 = this.getCurrentCell();
                                    this.spawnProjectile(effect, c2.getPosX(), c2.getPosY(), 0, 0, this.typeId);
                                    this.carried = -1;
                                } else {
                                    Vector act = Unit2.game.towns[this.ownerId].listIdle();
                                    if (act.size() > 0) {
                                        Effect effect = (Effect)act.elementAt(GameState.randomOrZero(act.size()));
                                        MapCell c3 = this.getCurrentCell();
                                        this.spawnProjectile(effect, c3.getPosX(), c3.getPosY(), 0, 0, this.typeId);
                                    }
                                }
                            } else {
                                cmd[3] = 0;
                                cmd[1] = 3;
                            }
                        }
                    } else if (cmd[1] == 3) {
                        cmd[3] = cmd[3] + 1;
                        if (cmd[3] >= 30) {
                            this.queueClearTarget();
                            Vector cells = map.getOpenCells();
                            if (cells.size() > 0) {
                                MapCell target = (MapCell)cells.elementAt(GameState.randomOrZero(cells.size()));
                                this.queueRouteTo(target.getDelta() + 30, target.getRange() + 15);
                            }
                            this.commands.removeElementAt(0);
                            continue;
                        }
                        this.lift = Interpolator.interpolateInt(heightOffset, 60, 30, cmd[3], 30);
                    }
                } else if (cmd[0] == 17) {
                    // level up to the next slot of the same kind
                    Resource owner = Unit2.game.towns[this.ownerId];
                    Structure model = Unit2.game.structures[this.typeId];
                    int maxLevel = -1;
                    // The upgrade cap for each kind comes from the owner's savedA to savedD.
                    // Example: kind 1 at level 2 with savedB 3 switches typeId to the first
                    // structure of kind 1 and level 3. At level 3, or with no such structure,
                    // typeId stays.
                    if (model.kind == 0) {
                        maxLevel = owner.savedA;
                    }
                    if (model.kind == 1) {
                        maxLevel = owner.savedB;
                    }
                    if (model.kind == 2) {
                        maxLevel = owner.savedC;
                    }
                    if (model.kind == 3) {
                        maxLevel = owner.savedD;
                    }
                    if (model.level < maxLevel) {
                        int si = 0;
                        while (si < Unit2.game.structures.length) {
                            Structure nextModel = Unit2.game.structures[si];
                            if (nextModel.kind == model.kind && model.level + 1 == nextModel.level) {
                                this.typeId = si;
                                break;
                            }
                            ++si;
                        }
                    }
                    this.commands.removeElementAt(0);
                    continue;
                } else if (cmd[0] == 18) {
                    // throw state machine (sub-state in cmd[1])
                    if (cmd[1] == 0) {
                        // State 0 spends 30 ticks lowering lift from 120, the height planCommands
                        // teleports type 3 in at, toward 60, and nudges posX/posY by (2, 1) on its
                        // first two ticks. Then count is read from the town's getPositionX.
                        cmd[3] = cmd[3] + 1;
                        if (cmd[3] < 3) {
                            this.posX = (float)(this.posX + 2.0f);
                            this.posY = (float)(this.posY + 1.0f);
                        }
                        if (cmd[3] < 30) {
                            this.lift = Interpolator.interpolateInt(120, 60, 30, cmd[3], 30);
                        } else {
                            cmd[2] = Unit2.game.towns[this.ownerId].getPositionX();
                            cmd[1] = 1;
                        }
                    } else if (cmd[1] == 1) {
                        // pick the next effect to throw
                        if (cmd[2] > 0) {
                            // With no idle effect the count is still spent and the state stays 1,
                            // trying again next tick. A pick stores the effect index in cmd[4],
                            // frame parameters in cmd[5]/cmd[6], and the start x, y and height in
                            // cmd[7] to cmd[9] for drawBody.
                            cmd[2] = cmd[2] - 1;
                            Vector act = Unit2.game.towns[this.ownerId].listIdle();
                            if (act.size() > 0) {
                                cmd[4] = ((Effect)act.elementAt(GameState.randomOrZero(act.size()))).index;
                                cmd[5] = 2;
                                cmd[6] = 0;
                                cmd[7] = (int)this.posX - 4;
                                cmd[8] = (int)this.posY;
                                cmd[9] = (int)this.lift;
                                cmd[3] = 0;
                                cmd[1] = 2;
                            }
                        } else {
                            cmd[1] = 4;
                            cmd[3] = 0;
                        }
                    } else if (cmd[1] == 2) {
                        // State 2 holds for 11 ticks with frame parameter 2, then switches it to
                        // 8.
                        cmd[3] = cmd[3] + 1;
                        if (10 < cmd[3]) {
                            cmd[5] = 8;
                            cmd[3] = 0;
                            cmd[1] = 3;
                        }
                    } else if (cmd[1] == 3) {
                        // effect in flight
                        cmd[3] = cmd[3] + 1;
                        // progress is in units of 1/4096, and 204 per tick gives 20 ticks of
                        // flight (20*204=4080, 21*204=4284).
                        int progress = cmd[3] * 204;
                        if (progress < 4096) {
                            // curve between lift, lift+60, lift-60
                            cmd[9] = Interpolator.bezierPoint(
                                0L, (int)this.lift, 0L, (int)this.lift + 60, 0L, (int)this.lift - 60,
                                progress, null)[1];
                        } else {
                            // Landing spawns the effect on the current cell and returns to state 1
                            // for the next throw.
                            Effect effect = Unit2.game.effects[cmd[4]];
                            MapCell c = this.getCurrentCell();
                            this.spawnProjectile(effect, c.getPosX(), c.getPosY(), 0, 0, this.typeId);
                            cmd[1] = 1;
                        }
                    } else if (cmd[1] == 4) {
                        // State 4 raises lift from 60 back to 120 over 30 ticks, then the command
                        // ends.
                        cmd[3] = cmd[3] + 1;
                        if (cmd[3] >= 30) {
                            this.commands.removeElementAt(0);
                            continue;
                        }
                        this.lift = Interpolator.interpolateInt(60, 120, 30, cmd[3], 30);
                    }
                }
            } catch (Exception e) {
                throw e;
            } finally {
                this.insertAt = -1;
            }
            break;
        }
        // advance the animation frame
        Structure model = Unit2.game.structures[this.typeId];
        // Reads the head opcode after the loop, so type 4 holds frame 0 while opcode 16 is
        // current.
        int typeIndex = -1;
        if (this.commands.size() > 0) {
            typeIndex = ((int[])this.commands.elementAt(0))[0];
        }
        if (model.entityType == 1 || model.entityType == 2) {
            this.frame = (int)((float)this.frame + this.speedScale * 1000.0f);
        } else if (model.entityType == 4) {
            if (typeIndex == 16) {
                this.frame = 0;
            } else {
                // The modulo wraps frame to 0 on reaching Integer.MAX_VALUE instead of
                // overflowing.
                this.frame = (this.frame + 1) % Integer.MAX_VALUE;
            }
        } else if (model.entityType == 3) {
            // Type 3 alternates between frames 0 and 1 each tick.
            this.frame = (this.frame + 1) % 2;
        } else if (model.entityType == 5) {
            // age field mode trail points
            int di = this.dustA.size() - 1;
            while (di >= 0) {
                float[] dp = (float[])this.dustA.elementAt(di);
                dp[4] = (float)(dp[4] - 1.0f);
                if (dp[4] <= 0.0f) {
                    this.dustA.removeElementAt(di);
                }
                --di;
            }
            // A point is added only on ticks with movement, so the trail of a standing unit fades
            // out.
            if (this.stepX != 0.0f || this.stepY != 0.0f) {
                this.dustA.addElement(new float[]{this.targetX, this.targetY, this.fade, this.facing, 5.0f, this.stepX, this.stepY});
            }
            di = this.dustB.size() - 1;
            while (di >= 0) {
                float[] dp = (float[])this.dustB.elementAt(di);
                dp[4] = (float)(dp[4] - 1.0f);
                if (dp[4] <= 0.0f) {
                    this.dustB.removeElementAt(di);
                }
                --di;
            }
            if (this.velX != 0.0f || this.velY != 0.0f) {
                this.dustB.addElement(new float[]{this.posX, this.posY, this.lift, this.facing, 5.0f, this.velX, this.velY});
            }
        }
        // turn toward the movement direction
        float radius = this.isFieldMode() ? this.getStopRadius() : this.getBaseSpeed();
        float dx = this.velX;
        float dy = this.velY;
        boolean turn = true;
        if (this.isFieldMode()) {
            dx = this.stepX;
            dy = this.stepY;
        } else if (Unit2.game.structures[this.typeId].entityType == 0
                && (this.commands.size() <= 0 ? -1 : ((int[])this.commands.firstElement())[0]) == 12) {
            // waiting in a cell queue keeps facing 0
            this.facing = 0;
            turn = false;
        }
        if (turn && dx * dx + dy * dy >= radius * radius / 4.0f) {
            // Projects the step onto the two map axes (ax = dx + 2dy, ay = dy - dx/2) and faces
            // along the larger one. Examples: (4, 2) gives ax=8 and facing 1; (-4, 2) gives ay=4
            // and facing 2; (4, -2) gives ay=-4 and facing 0; (-4, -2) gives ax=-8 and facing 3.
            // Equal magnitudes keep the old facing.
            float ax = dx + dy * 10.0f / 5.0f;
            float ay = dy - dx * 5.0f / 10.0f;
            float aax = ax >= 0.0f ? ax : -ax;
            float aay = ay >= 0.0f ? ay : -ay;
            if (aax > aay) {
                this.facing = ax < 0.0f ? 3 : 1;
            } else if (aax < aay) {
                this.facing = ay < 0.0f ? 0 : 2;
            }
        }
        // apply and clear this tick's movement
        this.posX += this.velX;
        this.posY += this.velY;
        this.velX = 0.0f;
        this.velY = 0.0f;
        this.targetX += this.stepX;
        this.targetY += this.stepY;
        this.stepX = 0.0f;
        this.stepY = 0.0f;
    }

    // queue commands to get unit ready to act for the turn
    public final void planCommands() {
        // Runs only on an empty queue, so a plan in progress is never replaced. Mode 0 travels on
        // the field map and teleports into the battle map. Mode 1 targets a battle cell to act on.
        // Mode 2 returns to the goal tile and upgrades.
        if (this.commands.size() > 0) return;
        // opposite and sideIndex are used only by mode 1 for entity type 0.
        int opposite = 3;
        int sideIndex = 0;
        Structure model = Unit2.game.structures[this.typeId];
        TileMap map = Unit2.game.village.getMap();
        try {
            if (this.mode == 0) {
                if (model.entityType == 0) {
                    // Type 0 walks to a free neighbour of the tile found by the active map's
                    // index, then enters the battle map at the cell one in from the last row and
                    // last column.
                    Equipment spawn = Unit2.game.tileMap.findByObjectId(Unit2.game.village.getActiveMap().index);
                    int[] coords = Unit2.findNearbyTile(spawn);
                    int[] targetPos = TileMap2.tileToPixel(coords[0], coords[1]);
                    this.queuePathTo(targetPos[0], targetPos[1]);
                    MapCell cell = map.tiles[map.tiles.length - 2][map.tiles[0].length - 2];
                    this.queueTeleport(cell.getDelta() + 30, cell.getRange() + 15, 0);
                } else if (model.entityType == 1) {
                    // With no flagged tile, type 1 plans no movement but still gets the mode
                    // change.
                    Vector spawns = Unit2.game.tileMap.collectTilesByFlag(true);
                    if (spawns.size() > 0) {
                        Equipment spawn = (Equipment)Unit2.game.tileMap.collectTilesByFlag(true).firstElement();
                        int[] targetPos = TileMap2.tileToPixel(spawn.getLevel(), spawn.getTier());
                        this.queuePathTo(targetPos[0], targetPos[1]);
                        MapCell cell = map.tiles[map.tiles.length - 1][map.tiles[0].length - 1];
                        this.queueTeleport(cell.getDelta() + 30, cell.getRange() + 15, 0);
                    }
                } else if (model.entityType == 2) {
                    Vector spawns = Unit2.game.tileMap.collectTilesByFlag(false);
                    // Type 2 uses the second-to-last tile of collectTilesByFlag(false) and enters
                    // at the first row-0 cell whose stage matches kind 27.
                    Equipment spawn = (Equipment)spawns.elementAt(spawns.size() - 2);
                    int[] targetPos = TileMap2.tileToPixel(spawn.getLevel(), spawn.getTier());
                    this.queuePathTo(targetPos[0], targetPos[1]);
                    MapCell cell = null;
                    int i = 0;
                    while (i < map.tiles[0].length && cell == null) {
                        MapCell c = map.tiles[0][i];
                        if (c.getStage().matchesKind(27)) {
                            cell = c;
                        }
                        ++i;
                    }
                    this.queueTeleport(cell.getDelta() + 30, cell.getRange() + 15, 0);
                } else if (model.entityType != 4 && model.entityType != 5) {
                    // Type 3 runs opcode 4, a straight move and opcode 5. It then enters at lift
                    // 120, where opcode 18 starts, on a random cell of bucket 2, or of bucket 1
                    // when bucket 2 is empty.
                    if (model.entityType == 3) {
                        Equipment spawn = Unit2.game.tileMap.findByObjectId(Unit2.game.village.getActiveMap().index);
                        int[] targetPos = TileMap2.tileToPixel(spawn.getLevel(), spawn.getTier());
                        this.queueFadeIn();
                        this.queueMoveTo(targetPos[0], targetPos[1], -1);
                        this.queueFadeOut();
                        Vector story = map.tileBuckets[2];
                        if (story.size() > 0) {
                            MapCell c = (MapCell)story.elementAt(GameState.randomOrZero(story.size()));
                            this.queueTeleport(c.getDelta() + 30, c.getRange() + 15, 120);
                        } else {
                            story = map.tileBuckets[1];
                            if (story.size() > 0) {
                                MapCell c = (MapCell)story.elementAt(GameState.randomOrZero(story.size()));
                                this.queueTeleport(c.getDelta() + 30, c.getRange() + 15, 120);
                            }
                        }
                    }
                } else {
                    // Types 4 and 5 enter at lift 60, the height opcode 16 starts from, on a
                    // random open cell, or at (30, 15) when there is none.
                    this.queueFadeIn();
                    Equipment spawn = Unit2.game.tileMap.findByObjectId(Unit2.game.village.getActiveMap().index);
                    int[] targetPos = TileMap2.tileToPixel(spawn.getLevel(), spawn.getTier());
                    this.queueMoveTo(targetPos[0], targetPos[1], -1);
                    this.queueFadeOut();
                    Vector story = map.getOpenCells();
                    if (story.size() > 0) {
                        MapCell c = (MapCell)story.elementAt(GameState.randomOrZero(story.size()));
                        this.queueTeleport(c.getDelta() + 30, c.getRange() + 15, 60);
                    } else {
                        this.queueTeleport(30, 15, 60);
                    }
                    // Type 4 picks a random owned effect to carry and drop first in opcode 16, or
                    // -1 when the town owns none.
                    if (model.entityType == 4) {
                        this.carried = -1;
                        Vector owned = Unit2.game.towns[this.ownerId].listOwned();
                        if (owned.size() > 0) {
                            this.carried = ((Effect)owned.elementAt(GameState.randomOrZero(owned.size()))).index;
                        }
                    }
                }
                // Sets mode 1 once everything before it has run.
                this.queueWait(1);
            } else if (this.mode == 1) {
                if (model.entityType == 0) {
                    // Type 0 picks a random cell from bucket 1 and targets its neighbour opposite
                    // the first neighbour whose stage matches kind 7.
                    Vector story = map.tileBuckets[1];
                    if (story.size() > 0) {
                        MapCell c = (MapCell)story.elementAt(GameState.randomOrZero(story.size()));
                        int[][] offsets = GameState.directionOffsets;
                        int i = 0;
                        while (i < offsets.length) {
                            MapCell neighbor = map.getTileAt(c.getPosX() + offsets[i][0], c.getPosY() + offsets[i][1]);
                            if (neighbor != null && neighbor.getStage().matchesKind(7)) {
                                // use the side opposite the matching neighbour
                                int candidate = i == 3 ? 1 : 0;
                                if (i != 1) {
                                    opposite = candidate;
                                }
                                if (i == 0) {
                                    opposite = 2;
                                }
                                if (i != 2) {
                                    sideIndex = opposite;
                                }
                                break;
                            }
                            ++i;
                        }
                        this.queueUseTile(c.getPosX() + offsets[sideIndex][0], c.getPosY() + offsets[sideIndex][1], 0);
                    }
                } else if (model.entityType == 1) {
                    Vector story = map.tileBuckets[3];
                    if (story.size() > 0) {
                        MapCell c = (MapCell)story.firstElement();
                        this.queueUseTile(c.getPosX(), c.getPosY(), 0);
                    }
                } else if (model.entityType == 2) {
                    Vector story = map.tileBuckets[4];
                    if (story.size() > 0) {
                        MapCell c = (MapCell)story.firstElement();
                        this.queueUseTile(c.getPosX(), c.getPosY(), 0);
                    }
                } else if (model.entityType == 4 || model.entityType == 5) {
                    Vector story = map.tileBuckets[2];
                    if (story.size() > 0) {
                        MapCell c = (MapCell)story.elementAt(GameState.randomOrZero(story.size()));
                        this.queueUseTile(c.getPosX(), c.getPosY(), 0);
                    } else {
                        story = map.tileBuckets[1];
                        if (story.size() > 0) {
                            MapCell c = (MapCell)story.elementAt(GameState.randomOrZero(story.size()));
                            this.queueUseTile(c.getPosX(), c.getPosY(), 0);
                        }
                    }
                } else if (model.entityType == 3) {
                    // Type 3 targets the cell it stands on, with 3 as the third argument.
                    int[] tile = TileMap.screenToTile(this.posX, this.posY);
                    this.queueUseTile(tile[0], tile[1], 3);
                }
                // Mode 2 follows once the targeted action and its opcode 12 additions have run.
                this.queueWait(2);
            } else if (this.mode == 2) {
                // Mode 2 returns to the goal tile, by route for kinds other than 3 and by fade,
                // straight move and fade for kind 3. Then opcode 17 upgrades, opcode 10 waits 20
                // ticks and opcode 2 returns to mode 0.
                int[] pixel = TileMap2.tileToPixel(this.goalCol, this.goalRow);
                if (model.kind != 3) {
                    this.queuePathTo(pixel[0], pixel[1]);
                } else {
                    this.queueFadeIn();
                    this.queueMoveTo(pixel[0], pixel[1], -1);
                    this.queueFadeOut();
                }
                int[] cmd = new int[]{17};
                this.queueCommand(cmd);
                cmd = new int[]{10, 20};
                this.queueCommand(cmd);
                this.queueWait(0);
            }
        }
        catch (Exception e) {
            // On any exception, the commands queued before it stay in place and only the mode and
            // model name are printed.
            System.out.println("state=" + this.mode + " model=" + model.name);
        }
    }
}
