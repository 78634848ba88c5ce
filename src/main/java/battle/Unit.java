package battle;

import game.GameState;
import game.data.Card;
import game.storage.GameUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;

/**
 * A walker on an island map (TileMap): the hero and the units placed beside him (team 0), an item
 * dropped by a visitor (team 1), or the worker of a village member (team 2). destX/destY is the
 * cell the unit belongs to, whose UnitState.groupId holds the unit's serial; cellX/cellY is the
 * cell it is walking to and route the pixel points still ahead. GameState keeps the units in its
 * unit pools and saves them with writeTo, readFrom and afterLoad.
 */
public final class Unit {

    private static GameState game = null;

    public int team;
    /**
     * The id given at construction: the unit type for team 0, the effect for team 1 and the
     * member's action slot for team 2.
     */
    public int index;
    /**
     * Occupancy key, taken from VillageState.nextId so that it stays unique across saves.
     */
    public int serial;
    public game.data.Unit base = null;
    public TileMap map = null;
    public short destX = -1;
    public short destY = -1;
    public int cellX = -1;
    public int cellY = -1;
    public float posX;
    public float posY;
    /**
     * Facing 0..3, in the order Unit2 uses.
     */
    public int stance;
    public int mode;
    /**
     * 0 while the unit takes part in the map; anything else keeps it out of canAct.
     */
    public int state;
    public int enabled = 1;
    public int moveType;
    public int budget;
    public int slotIndex;
    /**
     * The visitor level a dropped item carries (team 1).
     */
    public short count;
    public int firstVisit;
    /**
     * Frames to wait before the next order.
     */
    public int delay;
    public boolean visible = true;
    /**
     * Orders, each an int array whose first element is the order code, as Unit2's commands are.
     */
    public Vector actions = new Vector();
    /**
     * Pixel points {x, y} still to walk, nearest first.
     */
    public Vector route = new Vector();
    /**
     * Where draw last put the unit on the screen.
     */
    public int[] screenPos = new int[2];
    // Indices read by readFrom and resolved by afterLoad, once the village is loaded.
    private int mapIndex = -1;
    private int baseIndex = -1;

    public Unit() {
        if (game == null) {
            game = GameState.getInstance();
        }
    }

    public Unit(int team, int index) {
        this();
        this.team = team;
        this.index = index;
        this.serial = game.village.nextId++;
    }

    public final void setPosition(float x, float y, int direction) {
        this.posX = x;
        this.posY = y;
        this.stance = direction;
    }

    public final void setDirection(byte direction) {
        this.stance = direction;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setMap(TileMap map) {
        this.map = map;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setDelay(int frames) {
        this.delay = frames;
    }

    /**
     * Queues an order by its code (VillageState sends 6 before a map change and 7 before an
     * expedition, BattleUnit 8 when one ends in town).
     */
    public final void queueIdle(int order) {
        this.actions.addElement(new int[]{order});
    }

    public final void clearActions() {
        this.actions.removeAllElements();
    }

    /**
     * Forgets the cell the unit was walking to.
     */
    public final void clearTarget() {
        this.cellX = -1;
        this.cellY = -1;
    }

    /**
     * Forgets the route toward the target.
     */
    public final void resetTarget() {
        this.route.removeAllElements();
    }

    /**
     * Halts the unit where it stands.
     */
    public final void stop() {
        this.resetTarget();
        this.clearTarget();
    }

    public final void reset() {
        this.stop();
        this.clearActions();
        this.delay = 0;
    }

    public final boolean canAct() {
        return this.visible && this.state == 0;
    }

    /**
     * One frame of the walker: it waits out its delay, walks its route, then holds on its next
     * order while the village changes map or the party is away (order 8 leaves the hero in the
     * town, mode 8). A worker (team 2) with no order keeps a vacant site under way, or else a
     * vacant workplace (an action cell), whose groupId holds the worker's serial, walks to it and
     * builds or labours there. Hidden walkers and dropped items stand still.
     */
    public final void update() {
        if (!this.canAct() || this.team == 1) {
            return;
        }
        if (this.delay > 0) {
            this.delay--;
        } else if (this.route.size() > 0) {
            this.walk();
        } else if (this.actions.size() > 0) {
            if (((int[]) this.actions.elementAt(0))[0] == 8) {
                this.setMode(8);
            }
            if (game.village.loadState == 0) {
                this.actions.removeElementAt(0);
            }
        } else if (this.team == 2) {
            MapCell cell = this.map.getTile(this.destX, this.destY, true);
            if (cell == null || cell.unit == null || cell.unit.groupId != this.serial) {
                // a free site under way comes before a free workplace
                cell = TileMap.findNearestTile(this.map.occupiedTiles, (int) this.posX, (int) this.posY);
                if (cell == null) {
                    cell = this.map.findNearestActionable((int) this.posX, (int) this.posY);
                }
                if (cell == null) {
                    return;
                }
                cell.unit.groupId = this.serial;
                this.destX = (short) cell.getPosX();
                this.destY = (short) cell.getPosY();
            }
            int[] spot = TileMap.tileToScreen(this.destX, this.destY);
            int spotX = spot[0];
            int spotY = spot[1] + 8;
            if ((int) this.posX != spotX || (int) this.posY != spotY) {
                // the cells the map's search passes, then the worker's own spot on its workplace
                this.route = computeRouteOnMap(this.map, true, 1, (int) this.posX, (int) this.posY, spotX, spotY, -1, 8);
                this.route.addElement(new int[]{spotX, spotY});
                this.cellX = this.destX;
                this.cellY = this.destY;
            } else if (cell.unit.isAlive()) {
                this.build(cell);
            } else if (cell.getStage().hasEnemies()) {
                this.enabled = 1;
                this.labour(cell);
            }
        }
    }

    /** One step, one pixel a frame, toward the next point of the route. */
    private void walk() {
        int[] point = (int[]) this.route.elementAt(0);
        float dx = point[0] - this.posX;
        float dy = point[1] - this.posY;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length <= 1.0F) {
            this.posX = point[0];
            this.posY = point[1];
            this.route.removeElementAt(0);
        } else {
            this.posX += dx / length;
            this.posY += dy / length;
        }
    }

    /**
     * A strike a second at the workplace: its progress rises by one and the village's worker level.
     * At 100% the cell yields its harvest and starts anew.
     */
    private void labour(MapCell cell) {
        this.setDelay(20);
        cell.unit.addProgress(1 + VillageState.getWorkerLevel());
        game.addHitEffect(0, (int) this.posX, (int) this.posY - 16);
        if (cell.unit.getProgressPercent() >= 100) {
            this.harvest(cell);
            // anew and free: the worker takes it again unless a site is waiting
            cell.rebuild(this.map, cell.getStageIndex(), false);
            this.map.refreshTile(cell);
        }
    }

    /**
     * A strike a second at a site: its shots rise by one, stepping its frames (getRankTier). At
     * the card's count of shots it stands (state 1), free, and the maps' lists and the caps are
     * made anew, so that it is worked or stores from then on.
     */
    private void build(MapCell cell) {
        this.setDelay(20);
        cell.unit.shots++;
        game.addHitEffect(0, (int) this.posX, (int) this.posY - 16);
        if (cell.unit.shots >= cell.unit.getDivisor()) {
            cell.unit.state = 1;
            cell.unit.groupId = -1;
            game.village.recalcCaps();
            this.map.refreshTile(cell);
            game.addFlash((int) this.posX, (int) this.posY - 8);
        }
    }

    /**
     * Rolls the workplace's harvest: an entry of its card, a drop of that entry's tile and the
     * resources of that drop, each raised by the harvest amount of the facilities that stand.
     */
    private void harvest(MapCell cell) {
        Card card = cell.getStage();
        int entry = card.rollEntry();
        int[][] yields = game.tiles[card.enemyEntries[entry][1]].getOptions(card.rollDrop(entry));
        int[] spot = TileMap.tileToScreen(cell.getPosX(), cell.getPosY());
        int x = spot[0];
        int y = spot[1];
        for (int i = 0; i < yields.length; i++) {
            int amount = yields[i][1];
            for (int f = 0; f < game.equipment.length; f++) {
                int[] bonus = game.equipment[f].getBonus();
                amount += game.equipment[f].getAttack() + GameState.randomBetween(bonus[0], bonus[1]);
            }
            game.village.addResource(0, yields[i][0], amount);
            game.addStatusPopup(yields[i][0], amount, x, y, i * 10);
        }
        game.addFlash(x, y);
    }

    /**
     * The data record the walker stands for: the village member, or else its unit type.
     */
    public final game.data.Unit getFaction() {
        return this.base != null ? this.base : game.units[this.index];
    }

    /**
     * A full budget is the record's HP.
     */
    public final int getCapacity() {
        return this.getFaction().totalStat(0);
    }

    /**
     * Draws the unit at a screen point and remembers that point in screenPos.
     */
    public final void draw(RenderCanvas canvas, int x, int y) {
        this.screenPos[0] = x;
        this.screenPos[1] = y;
        if (!this.visible) {
            return;
        }
        if (this.team == 1) {
            game.effects[this.index].drawDefault(canvas, x, y);
        } else {
            this.getFaction().draw(canvas, x, y, 0);
        }
    }

    /**
     * The member and the map are written as their indices in the village, so afterLoad must run
     * once the village has been read.
     */
    public final void writeTo(OutputStream out) throws IOException {
        DataStreams.writeInt(out, this.team);
        DataStreams.writeInt(out, this.index);
        DataStreams.writeInt(out, this.serial);
        DataStreams.writeInt(out, game.village.buildings.indexOf(this.base));
        DataStreams.writeInt(out, this.map == null ? -1 : game.village.indexOfVillage(this.map));
        DataStreams.writeShort(out, this.destX);
        DataStreams.writeShort(out, this.destY);
        DataStreams.writeInt(out, this.cellX);
        DataStreams.writeInt(out, this.cellY);
        DataStreams.writeFloat(out, this.posX);
        DataStreams.writeFloat(out, this.posY);
        DataStreams.writeInt(out, this.stance);
        DataStreams.writeInt(out, this.mode);
        DataStreams.writeInt(out, this.state);
        DataStreams.writeInt(out, this.enabled);
        DataStreams.writeInt(out, this.moveType);
        DataStreams.writeInt(out, this.budget);
        DataStreams.writeInt(out, this.slotIndex);
        DataStreams.writeShort(out, this.count);
        DataStreams.writeInt(out, this.firstVisit);
        DataStreams.writeInt(out, this.delay);
        DataStreams.writeBoolean(out, this.visible);
        Vector[] lists = {this.actions, this.route};
        for (int i = 0; i < lists.length; i++) {
            DataStreams.writeInt(out, lists[i].size());
            for (int j = 0; j < lists[i].size(); j++) {
                GameUtils.writeIntArray(out, (int[]) lists[i].elementAt(j));
            }
        }
    }

    /**
     * Reads what writeTo writes, in the same order.
     */
    public final void readFrom(InputStream in) {
        this.team = DataStreams.readInt(in);
        this.index = DataStreams.readInt(in);
        this.serial = DataStreams.readInt(in);
        this.baseIndex = DataStreams.readInt(in);
        this.mapIndex = DataStreams.readInt(in);
        this.destX = DataStreams.readShort(in);
        this.destY = DataStreams.readShort(in);
        this.cellX = DataStreams.readInt(in);
        this.cellY = DataStreams.readInt(in);
        this.posX = DataStreams.readFloat(in);
        this.posY = DataStreams.readFloat(in);
        this.stance = DataStreams.readInt(in);
        this.mode = DataStreams.readInt(in);
        this.state = DataStreams.readInt(in);
        this.enabled = DataStreams.readInt(in);
        this.moveType = DataStreams.readInt(in);
        this.budget = DataStreams.readInt(in);
        this.slotIndex = DataStreams.readInt(in);
        this.count = DataStreams.readShort(in);
        this.firstVisit = DataStreams.readInt(in);
        this.delay = DataStreams.readInt(in);
        this.visible = DataStreams.readBoolean(in);
        Vector[] lists = {this.actions, this.route};
        for (int i = 0; i < lists.length; i++) {
            lists[i].removeAllElements();
            int size = DataStreams.readInt(in);
            for (int j = 0; j < size; j++) {
                lists[i].addElement(GameUtils.readIntArray(in));
            }
        }
    }

    public final void afterLoad() {
        this.map = this.mapIndex == -1 ? null : game.village.getVillage(this.mapIndex);
        this.base = this.baseIndex == -1 ? null : (game.data.Unit) game.village.buildings.elementAt(this.baseIndex);
    }

    /**
     * Route on the world map between two field pixel points, as the field points of the tiles to
     * pass, start excluded. mode is the TileMap2 search mode; the goal tile is always let in. When
     * the goal cannot be reached the route ends next to it, and it is empty when nothing can.
     */
    public static Vector computeRoute(int fromX, int fromY, int toX, int toY, int yOffset, int mode) {
        TileMap2 world = game.tileMap;
        int[] tile = TileMap2.pixelToTile(fromX, fromY);
        int col = tile[0];
        int row = tile[1];
        tile = TileMap2.pixelToTile(toX, toY);
        world.focusCol = tile[0];
        world.focusRow = tile[1];
        int[][][] costs = world.findPath(mode, col, row, tile[0], tile[1]);
        int[] node = costs[tile[1]][tile[0]];
        if (node[0] == Integer.MAX_VALUE) {
            node = TileMap2.findMinNeighbor(costs, tile[0], tile[1]);
        }
        Vector route = new Vector();
        // [2]/[3] hold the tile and [4]/[5] its parent, -1 at the start.
        for (int n = 0; node != null && node[4] != -1 && n < costs.length * costs[0].length; n++) {
            int[] point = TileMap2.tileToPixel(node[2], node[3]);
            route.insertElementAt(new int[]{point[0], point[1] + yOffset}, 0);
            node = costs[node[5]][node[4]];
        }
        return route;
    }

    /**
     * Route on an island map between two map pixel points, as the points of the cells to pass
     * (TileMap.tileToScreen, yOffset added), start excluded. mode, direction and bypass are
     * TileMap.findPathWith's. The route ends at the cell the search settled on, which may be next to
     * the goal, and is empty when there is none.
     */
    public static Vector computeRouteOnMap(TileMap map, boolean bypass, int mode, int fromX, int fromY, int toX, int toY, int direction, int yOffset) {
        int[] cell = TileMap.screenToTileIndex(fromX, fromY);
        int col = cell[0];
        int row = cell[1];
        cell = TileMap.screenToTileIndex(toX, toY);
        PathNode[][] nodes = map.findPathWith(mode, col, row, cell[0], cell[1], direction, bypass);
        // The search marks the cell it settled on with bit 8.
        PathNode node = null;
        for (int r = 0; r < nodes.length; r++) {
            for (int c = 0; c < nodes[r].length; c++) {
                if ((nodes[r][c].visited & 8) != 0) {
                    node = nodes[r][c];
                }
            }
        }
        Vector route = new Vector();
        for (int n = 0; node != null && node.prevCol != -1 && n < nodes.length * nodes[0].length; n++) {
            int[] point = TileMap.tileToScreen(node.col, node.row);
            route.insertElementAt(new int[]{point[0], point[1] + yOffset}, 0);
            node = nodes[node.prevRow][node.prevCol];
        }
        return route;
    }

    /**
     * Drops every point that only continues the straight leg before it, so a route keeps its
     * corners and its end.
     */
    public static void smoothPath(Vector route, int fromX, int fromY) {
        int i = 0;
        while (i + 1 < route.size()) {
            int[] a = i == 0 ? new int[]{fromX, fromY} : (int[]) route.elementAt(i - 1);
            int[] b = (int[]) route.elementAt(i);
            int[] c = (int[]) route.elementAt(i + 1);
            int dx1 = b[0] - a[0];
            int dy1 = b[1] - a[1];
            int dx2 = c[0] - b[0];
            int dy2 = c[1] - b[1];
            if (dx1 * dy2 == dy1 * dx2 && dx1 * dx2 + dy1 * dy2 > 0) {
                route.removeElementAt(i);
            } else {
                i++;
            }
        }
    }
}
