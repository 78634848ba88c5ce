package battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.battle.Dialog;
import game.GameState;
import game.data.Card;
import game.data.City;
import ralrarex.android.io.RecordStorage;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.StringUtil;

/*
  关卡地图
*/
public final class TileMap {
    /**
     * Fetched from GameState.getInstance() by the first constructor call and then shared by every
     * TileMap; script, trigger, card and drawing data are reached through it.
     */
    private static GameState game = null;

    public static int renderFlags = 20;

    // 菱形格的半径 (像素)，直径为 (1125)^(1/2)
    public static final int halfTileSize = (int)((float)Math.sqrt(1125.0)/2.0);

    // 画叉形提示符: {纵向偏移, 长度百分比}
    private static final int[][] arcOffsets = {
        { -2, 60 }, { -1, 80 }, { 0, 100 }, { 1, 80 }, { 2, 60 }};
    /**
     * Result buffers for screenToTileIndex and tileToScreen: the arrays themselves are returned,
     * so each call overwrites what an earlier caller received, and the two values must be copied
     * before converting again. Because the two buffers are separate, a tile index and a pixel
     * position can be held at the same time, as directionBetween does.
     */
    private static int[] cellBuffer=new int[2], isoBuffer=new int[2];
    private static int[][] spareGrid = new int[2][2];
    /**
     * One search node per cell, reused between searches and reallocated only when the grid's row
     * or column count changes. computePath returns this array, so a caller reads cost and walks
     * prevCol/prevRow back from the reported cell; the next search resets every node.
     */
    private PathNode [][] pathNodes;
    /**
     * Priority queue of the path search: a ring buffer of 256 slots kept in ascending estimate
     * order, where queueHead is the slot of the lowest entry and queueCount the number of live
     * entries; every index is taken modulo the array length.
     */
    private PathNode[] pathQueue;
    private int queueHead, queueCount;

    /**
     * Rule set for computePath: 1 is the normal walk, 2 makes every step free, and 4, 8, 0x10,
     * 0x20 and 64 restrict or zero step costs in their own ways. findPath writes it before
     * searching and sets it back to 1 in a finally block.
     */
    public int mode;

    // 光标位置 (像素)
    public int cursorX, cursorY;

    // 关卡编号
    public int levelIndex;

    // 逻辑地图: [行][列]
    public MapCell[][] tiles;

    // 分类项目
    public Vector[] tileBuckets;

    /**
     * Category lists rebuilt by initTileLists on every rebuild or load; they hold references to
     * cells of tiles, so they only match the grid as of the last initTileLists call.
     */
    public Vector selectableTiles,
       occupiedTiles,
       resourceTiles,
       baseTiles,
       actionTiles,
       clickTiles,
       hoverTiles,
       doorTiles,
       groundTiles,
       portalTiles,
       spawnTiles,
       buildingTiles;

    /**
     * Copy of pixelMinX, pixelMinY and the width and height that computeBounds leaves in pixelMaxX
     * and pixelMaxY.
     */
    public int boundsX,boundsY,boundsWidth,boundsHeight;

    public String label = "";

    // 像素范围
    public int pixelMinX=0;
    public int pixelMinY=0;
    /**
     * After computeBounds the max fields hold the width and height of the padded map area rather
     * than maximum coordinates; see the arithmetic at the end of computeBounds.
     */
    public int pixelMaxX=0;
    public int pixelMaxY=0;

    /**
     * Output pair for findPath: column and row of the best cell found, or -1,-1 when the search
     * found none.
     */
    private int[] pathResult;
    private int[] scratchBuffer;

    // advancing frames
    private int frameCounter;
    /**
     * Toggled by tick: 1 during the first 30 of every 60 ticks, 0 during the rest; drawTerrain
     * adds it to frame indices and renderTiles uses it as a frame, giving two-frame animations.
     */
    private int phase;  // 0,1
    private int lastPhase;

    /**
     * Raised by tick when phase differs from lastPhase.
     */
    public boolean needsRedraw;

    /**
     * Viewport last handled by updateViewport; the 0x7fffffff sentinel set here and in rebuild
     * differs from any ordinary viewport, so the next updateViewport call recomputes the visible
     * range.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    // visible tile area
    public int visibleMinCol,visibleMinRow,visibleMaxCol,visibleMaxRow;

    // 格子像素坐标的范围
    public int minTileX;
    /**
     * After computeBounds, minTileX and minTileY are the smallest cell pixel positions, while
     * maxTileX and maxTileY become spans: the horizontal spread plus 60 and the vertical spread
     * plus 29.
     */
    public int minTileY;
    public int maxTileX;
    public int maxTileY;

    /**
     * Allocates only the search queue and result buffers and puts the viewport and tile-range
     * fields into their sentinel states; tiles stays null until loadLevelFile runs, which
     * createMap and readMap do.
     */
    public TileMap() {
        pathQueue = new PathNode[256];

        frameCounter = 0;
        phase = 0;
        // -1 differs from both phase values, so the first tick raises needsRedraw.
        lastPhase = -1;

        needsRedraw = false;

        viewX = 0x7fffffff;
        viewY = 0x7fffffff;
        viewWidth = 0x7fffffff;
        viewHeight = 0x7fffffff;

        visibleMinCol = 0;
        visibleMinRow = 0;
        visibleMaxCol = 0;
        visibleMaxRow = 0;

        // Minimum fields start at Integer.MAX_VALUE and maximum fields at Integer.MIN_VALUE so the
        // first cell compared in computeBounds replaces them.
        minTileX = 0x7fffffff;
        minTileY = 0x7fffffff;
        maxTileX = 0x80000000;
        maxTileY = 0x80000000;

        pathResult = new int[2];
        scratchBuffer = new int[2];

        if(game == null) game=GameState.getInstance();
    }

    //================================================================
    //==============     从文件创建地图    ===============
    //================================================================

    public static TileMap createMap(int slot, boolean fullLoad) {
        // Builds a map for the given town slot; fullLoad is passed on to every MapCell.loadFrom
        // call.
        TileMap map = new TileMap();
        map.levelIndex = slot;
        map.loadLevelFile(slot, fullLoad);

        // Leaves the cursor on the last tile of bucket 1, offset by 30 and 15 pixels: a tile at
        // pixel 120,45 gives cursor 150,60. An empty bucket leaves the cursor at 0,0. updateCursor
        // uses the first tile of the same bucket instead.
        Vector tiles = (Vector)map.tileBuckets[1];
        for(int t = 0; t < tiles.size(); t++) {
            MapCell tile = (MapCell)tiles.elementAt(t);
            map.cursorX = 30 + tile.getDelta();
            map.cursorY = 15 + tile.getRange();
        }
        return map;
    }

    /**
     * Reads the layout written by save: an int level index, then for each cell in row-major order
     * one byte, 0 followed by that cell's unit data or any other value for no unit. The level file
     * is loaded first, so the stream only has to carry units.
     */
    public static TileMap readMap(InputStream stream) {
        TileMap map = new TileMap();
        map.levelIndex = DataStreams.readInt(stream);
        // Loading the level with full data also runs rebuild, so costs and weights exist before
        // units are restored.
        map.loadLevelFile(map.levelIndex, true);

        for(int i = 0; i < map.tiles.length; i++) {
            for(int j = 0; j < map.tiles[i].length; j++) {
                MapCell cell = map.tiles[i][j];

                // Discards any unit the level file put on the cell, so only units from the stream
                // remain.
                cell.unit = null;

                if(DataStreams.readFully(stream, 1)[0] == 0) {
                    cell.unit = new UnitState();
                    cell.unit.readFrom(stream);
                    // The restored unit keeps a back reference to its cell.
                    cell.unit.cell = cell;
                }
            }
        }

        // Units changed occupancy, so connection frames, bounds and category lists are derived
        // again; the water shape pass is skipped because the terrain is the one loadLevelFile
        // already shaped.
        map.updateTileShapes(false);
        map.computeBounds();
        map.initTileLists();
        return map;
    }

    // 有单位且未编组的格子中, 离像素点最近的一个
    public static MapCell findNearestTile(Vector candidates, int pixel_x, int pixel_y) {
        // Squared pixel distance from each cell's getDelta/getRange position keeps the same
        // ordering as true distance without a square root: offsets 3 and 4 give 25. Only cells
        // with a unit whose groupId is -1 qualify; on ties the earlier cell wins, and an empty or
        // fully filtered list returns null.
        int bestDist = 0x7fffffff;
        MapCell best = null;
        int i=0;
        for( ; i < candidates.size(); i++) {
            MapCell cell = (MapCell)candidates.elementAt(i);
            if(cell.unit == null || cell.unit.groupId != -1) continue;
            int dx = cell.getDelta() - pixel_x;
            int dy = cell.getRange() - pixel_y;
            int dist = (dx * dx) + (dy * dy);
            if(dist < bestDist) {
                bestDist = dist;
                best = cell;
            }
        }

        return best;
    }

    // ================================================================================
    // ----------------     非静态 methods              ----------------
    // ================================================================================

    private void parseMap(String text, boolean fullLoad) {
        // 第一行: <行数>, <列数>, 之后每行一个格子
        String lineSeparator = "\n";

        // Format: the first line is 'rows,cols', then rows*cols lines, one per cell in row-major
        // order. For '2,3' there are six cell lines, and the cell at row 1, column 0 reads
        // lines[4], since s equals 1 + row*cols + col.
        String[] lines = StringUtil.split(text, lineSeparator, true, false);

        String fieldSeparator = ",";

        String[] header = StringUtil.split(lines[0], fieldSeparator, true, false);
        int rows = Integer.parseInt(header[0]);
        int cols = Integer.parseInt(header[1]);

        // Every row gets the same column count; getWidth and the edge checks elsewhere read the
        // width from row 0.
        this.tiles = new MapCell[rows][];

        int s=1;
        for(int row = 0; row < rows; row++) {
            this.tiles[row] = new MapCell[cols];
            for(int col = 0; col < cols; col++) {
                // MapCell takes the column first, then the row.
                this.tiles[row][col] = new MapCell(col, row);
                this.tiles[row][col].loadFrom(lines[s], fullLoad);
                s=s+1;
            }
        }

        // Water shapes and connection frames look at neighbours, so they run only after all cells
        // are read; bounds and lists follow.
        this.updateTileShapes(true);
        this.computeBounds();
        this.initTileLists();
    }

    //绘制高亮区域
    private static void drawHighlight(RenderCanvas canvas, int xPos, int yPos, int width, int height, boolean withCross) {
        // The cross is five parallel diagonal strokes in each direction, shifted vertically by -2
        // to 2 pixels, with lengths of 60, 80, 100, 80 and 60 percent of half the width. For width
        // 20 the middle stroke runs from centre-10 to centre+10 on both axes and the outer strokes
        // reach 6 pixels each way.
        if(withCross) {
            int sx = xPos + width / 2;
            int sy = yPos + height / 2;

            // Scaling at 100 percent leaves the width unchanged, so half is simply width/2.
            int scaled = (100 * width) / 100;
            int half = (scaled) / 2;

            int n;
            for(n = 0; n < arcOffsets.length; n++) {
                int len = (arcOffsets[n][1] * half) / 100;

                canvas.drawLine(sx - len , sy - len + arcOffsets[n][0], sx + len , sy + len + arcOffsets[n][0]);
            }

            for(n = 0; n < arcOffsets.length; n++) {
                int len = (arcOffsets[n][1] * half) / 100;

                canvas.drawLine(sx + len, sy - len + arcOffsets[n][0], sx - len, sy + len + arcOffsets[n][0]);
            }
        }

        // The oval outline is drawn whether or not the cross is.
        canvas.drawOval(xPos, yPos, width, height);
    }

    public static int[] screenToTile(float x, float y) {
        // The casts truncate toward zero before conversion; the returned array is the shared
        // cellBuffer.
        return screenToTileIndex(((int)x), ((int)y));
    }

    //================================================================
    //   寻路
    //================================================================

    private PathNode[][] computePath(int startCol, int startRow, int targetCol, int targetRow, int direction, int[] result) {
        // Finds the cell of the target area that the search reaches with the lowest cost plus exit
        // cost and writes its column and row to result, or -1,-1 if none. It returns pathNodes,
        // whose cost and prevCol/prevRow fields then describe every cell the search reached. The
        // visited field is a bit set: 1 means popped from the queue, 2 currently queued, 4 part of
        // the target area, 8 the chosen cell.
        MapCell[][] tiles = this.tiles;
        int width = this.tiles[0].length;
        int height = this.tiles.length;

        // Nodes are reused between searches; a new array is made only when the grid size differs.
        if(this.pathNodes == null || this.pathNodes.length != height || this.pathNodes[0].length != width) {
            this.pathNodes = new PathNode[height][width];
        }

        // A fresh array has null entries, which is what triggers node creation here.
        if(this.pathNodes[0][0] == null) {
            for(int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    this.pathNodes[row][col] = new PathNode(col, row);
                }
            }
        }

        // prevCol -1 means no predecessor, and Integer.MAX_VALUE cost and estimate mean unreached;
        // every flag bit is cleared.
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                PathNode node = this.pathNodes[row][col];
                node.prevCol = -1;
                node.estimate = 0x7fffffff;
                node.cost = 0x7fffffff;
                node.visited = 0;
            }
        }

        // 目标区域 (目标格及其四邻)
        int areaCol = 0;
        // The target area is the 3x3 box whose top-left corner is the target column-1, row-1; only
        // its centre and four edge-adjacent positions can join it. For a target at column 5, row 7
        // the box starts at 4,6 and the candidates are 5,6, 4,7, 6,7 and 5,8.
        int areaRow = 0;
        int areaWidth;
        int areaHeight;
        // Smallest cost of entering the area through one of its edge positions; it is subtracted
        // from each exit cost later.
        int entryCost;
        MapCell targetTile;

        // With no target (targetCol -1) no node gets the area bit, best stays null and the search
        // only fills in costs.
        if(targetCol != -1 && (targetTile = tiles[targetRow][targetCol]) != null) {
            this.pathNodes[targetRow][targetCol].visited |= 4;

            areaCol = targetTile.getPosX() - 1;
            areaRow = targetTile.getPosY() - 1;

            entryCost = 0x7fffffff;
            for(int dy = 0; dy < 3; dy++) {
                for(int dx = 0; dx < 3; dx++) {
                    // 跳过四角
                    if((dy == 0 || dy == 2) && (dx == 0 || dx == 2)) continue;

                    int col = areaCol + dx;
                    int row = areaRow + dy;

                    // Positions outside the grid are skipped.
                    if(row < 0 || this.pathNodes.length <= row || col < 0 || this.pathNodes[row].length <= col) continue;

                    // The centre, which is the target itself, always belongs to the area.
                    if(dy > 0 && dy <= 1 && dx > 0 && dx <= 1) {
                        this.pathNodes[row][col].visited |= 4;
                        continue;
                    }

                    // Mode 2 reads the weighted cost layer, every other mode the base layer.
                    int costLayer = this.mode == 2 ? 1 : 0;

                    // side names the edge position: 3 for left, 1 for right, 0 for top, 2 for
                    // bottom. The neighbour examined lies one step from that position along
                    // direction (side+2)%4, and its stored cost toward side decides whether the
                    // position joins the area.
                    int side;
                    if(dx == 0) side = 3;
                    else if(dx == 2) side = 1;
                    else if(dy == 0) side = 0;
                    else side = 2;

                    MapCell neighbor = tiles[GameState.directionOffsets[(side + 2) % 4][1] + row][GameState.directionOffsets[(side + 2) % 4][0] + col];
                    short sideCost = neighbor.costs[costLayer][side];
                    // A non-negative cost means rebuild found a real cell in that direction, so
                    // the position joins the area. The candidate entry cost is 0 when the base
                    // layer cost is also non-negative, otherwise the layer cost, and the minimum
                    // over all joined positions is kept.
                    if(sideCost >= 0 && neighbor != null) {
                        this.pathNodes[row][col].visited |= 4;
                        int candidate;
                        if(neighbor.costs[0][side] >= 0) {
                            candidate = 0;
                        } else {
                            candidate = sideCost;
                        }
                        if(candidate < entryCost) {
                            entryCost = candidate;
                        }
                    }
                }
            }

            // No qualifying edge leaves the entry cost at 0 rather than the sentinel, so exit
            // costs stay finite.
            if(entryCost == 0x7fffffff) {
                entryCost = 0;
            }
            areaWidth = 3;
            areaHeight = 3;
        }
        else {
            // Without a target the area collapses to one cell at 0,0 with no member marked, and
            // entryCost keeps its sentinel; the exit-cost code below only runs for area members,
            // so neither value is read.
            areaWidth = 1;
            areaHeight = 1;
            entryCost = 0x7fffffff;
        }

        // The start costs nothing and is the only queued node.
        this.pathNodes[startRow][startCol].cost = 0;
        this.pathNodes[startRow][startCol].estimate = 0;

        this.queueHead = 0;
        this.pathQueue[this.queueHead] = this.pathNodes[startRow][startCol];
        this.queueCount = 1;

        int bestCost = 0x7fffffff;
        PathNode best = null;

        // If the start already lies in the target area, it becomes the first best candidate.
        if((this.pathNodes[startRow][startCol].visited & 4) != 0) {
            best = this.pathNodes[startRow][startCol];
            int exitCost = 0;

            // Border positions of the area add an exit cost: the left column picks side 1, the top
            // row side 2, the right column side 3, and the remaining border row side 0. When the
            // neighbour one step along that side has a negative base cost in direction (side+2)%4,
            // the exit cost is its layer cost minus entryCost; the centre adds nothing.
            if(best.col == areaCol || best.col == (areaCol + areaWidth - 1) || best.row == areaRow || best.row == (areaRow + areaHeight - 1)) {
                int side = 0;

                if(best.col == areaCol) {
                    side = 1;
                }
                else if(best.row == areaRow) {
                    side = 2;
                }
                else if(best.col == (areaCol + areaWidth - 1)) {
                    side = 3;
                }

                int costLayer = 0;
                if(this.mode == 2) costLayer = 1;

                MapCell neighbor = tiles[best.row + GameState.directionOffsets[side][1]][best.col + GameState.directionOffsets[side][0]];
                if(neighbor != null && neighbor.costs[0][(side + 2) % 4] < 0) {
                    exitCost = neighbor.costs[costLayer][(side + 2) % 4] - entryCost;
                }
            }

            bestCost = exitCost + best.cost;
        }

        int expanded = 0;
        boolean reachedArea = false;

        // Pops the lowest estimate: the head slot advances around the ring and the node moves from
        // the queued state to the expanded state.
        while (this.queueCount > 0) {
            PathNode current = this.pathQueue[this.queueHead];

            this.queueHead = (this.queueHead + 1) % this.pathQueue.length;
            --this.queueCount;

            current.visited &= ~2;
            current.visited |= 1;

            // A popped node with unreached cost means nothing reachable remains.
            if (current.cost == 0x7fffffff) break;

            // Once any area node has been popped, the search stops as soon as the popped cost is
            // no lower than the best total found so far.
            if ((current.visited & 4) != 0) reachedArea = true;
            if (bestCost <= current.cost && reachedArea) break;

            // Each step index selects an offset from GameState.directionOffsets and the matching
            // cost slot through GameState.stepDirections.
            for (int step = 0; step < GameState.directionOffsets.length; step = step + 1) {
                MapCell cell = tiles[current.row][current.col];
                Card card = cell.getStage();

                if (cell != null) {
                    // Mode 1 only tries directions whose base cost is non-negative; every mode
                    // skips a direction whose weighted cost is negative, which rebuild sets for
                    // steps off the grid (-2) or into an in-range slot without a cell (-1).
                    if ((cell.costs[0][GameState.stepDirections[step]] >= 0) || (this.mode != 1)) {
                        int stepCost = cell.costs[1][GameState.stepDirections[step]];

                        if (stepCost >= 0) {
                            // Mode 1 refuses steps that rebuild marked impassable (toward a kind
                            // 20 or 34 cell) and every step out of a kind 27 cell.
                            if ((this.mode == 1) && ((cell.passable[GameState.stepDirections[step]] == 0) || card.matchesKind(27))) {
                                continue;
                            }
                            // Mode 4 inverts mode 1's passable test: it only takes the steps
                            // marked impassable, at no cost.
                            if (this.mode == 4) {
                                if (cell.passable[GameState.stepDirections[step]] == 1) {
                                    continue;
                                }
                                stepCost = 0;
                            }
                            // Modes 0x20 and 0x10 only move out of cells of kinds 27 or 17 and of
                            // kinds 28 or 16 respectively, at no cost.
                            if (this.mode == 0x20) {
                                if (card.matchesKind(27) || card.matchesKind(17)) {
                                    stepCost = 0;
                                } else {
                                    continue;
                                }
                            }
                            if (this.mode == 0x10) {
                                if (card.matchesKind(28) || card.matchesKind(16)) {
                                    stepCost = 0;
                                } else {
                                    continue;
                                }
                            }
                            // Mode 8 keeps every allowed step but makes it free.
                            if (this.mode == 8) {
                                stepCost = 0;
                            }
                            // Mode 64 uses the mode 1 filter and gives up with -1,-1 once more
                            // than 70 nodes have been newly queued.
                            if (this.mode == 64) {
                                if ((cell.passable[GameState.stepDirections[step]] == 0) || card.matchesKind(27)) {
                                    continue;
                                }
                                if (70 < expanded) {
                                    result[1] = -1;
                                    result[0] = -1;
                                    return this.pathNodes;
                                }
                            }
                            // Mode 2 is the fallback of findPath: every step is free, so only turn
                            // penalties and the heuristic order the search.
                            if (this.mode == 2) {
                                stepCost = 0;
                            }
                            int col = current.col + GameState.directionOffsets[step][0];
                            int row = current.row + GameState.directionOffsets[step][1];

                            // 转向加一
                            if (current.prevCol != -1) {
                                // Each change of direction costs 1: a node at 3,3 reached from 2,3
                                // that steps to 3,4 changes its column step from 1 to 0 and pays
                                // the extra point. The start node has no predecessor, so it is
                                // compared with the requested direction instead, and -1 waives
                                // that check.
                                if (((col - current.col) != (current.col - current.prevCol)) || ((row - current.row) != (current.row - current.prevRow))) {
                                    stepCost++;
                                }
                            } else if ((direction != -1) && (GameState.stepDirections[step] != direction)) {
                                stepCost++;
                            }
                            int newCost = current.cost + stepCost;
                            int heur = 0;

                            // The heuristic is 30 per tile of Manhattan distance to the target: a
                            // neighbour at 6,2 with target 2,5 gets (4+3)*30 = 210. Without a
                            // target it is 0 and the search orders by cost alone.
                            if (targetCol != -1) {
                                int distCol = col - targetCol;

                                if (distCol < 0) distCol = -distCol;

                                int distRow = row - targetRow;

                                if (distRow < 0) distRow = -distRow;

                                heur = (distRow + distCol) * 10 * 3;
                            }

                            PathNode node = this.pathNodes[row][col];

                            // A node is relaxed when the new estimate is no worse than the stored
                            // one, so an equal route replaces the earlier predecessor; expanded
                            // nodes can be relaxed and queued again.
                            if ((newCost + heur) <= node.estimate) {
                                node.prevCol = current.col;
                                node.prevRow = current.row;
                                node.cost = newCost;
                                node.estimate = heur + newCost;

                                int nextBest;
                                // For an area member the total is cost plus exit cost, computed as
                                // for the start node; a strictly lower total makes this node the
                                // new best.
                                if ((node.visited & 4) != 0) {
                                    int exitCost = 0;

                                    if ((node.col == areaCol) || (node.col == ((areaCol + areaWidth) - 1)) || (node.row == areaRow) || (node.row == ((areaRow + areaHeight) - 1))) {
                                        int side = 0;

                                        if (node.col == areaCol) {
                                            side = 1;
                                        } else if (node.row == areaRow) {
                                            side = 2;
                                        } else if (node.col == ((areaCol + areaWidth) - 1)) {
                                            side = 3;
                                        }
                                        int costLayer = 0;

                                        if (this.mode == 2) costLayer = 1;

                                        MapCell neighbor = tiles[node.row + GameState.directionOffsets[side][1]][node.col + GameState.directionOffsets[side][0]];
                                        if (neighbor != null && neighbor.costs[0][(side + 2) % 4] < 0) {
                                            exitCost = neighbor.costs[costLayer][(side + 2) % 4] - entryCost;
                                        }
                                    }
                                    nextBest = exitCost + node.cost;
                                    if (nextBest < bestCost) {
                                        best = node;
                                    } else {
                                        nextBest = bestCost;
                                    }
                                } else {
                                    nextBest = bestCost;
                                }

                                // Nodes not yet queued are inserted from the tail: larger
                                // estimates shift back one slot and equal ones stay in front.
                                // Estimates 10,20,30 with a new 20 become 10,20,20,30.
                                if ((node.visited & 2) == 0) {
                                    // 按 estimate 插入队列
                                    int pos;
                                    for (pos = this.queueCount - 1; pos >= 0; --pos) {
                                        PathNode queued = this.pathQueue[(this.queueHead + pos) % this.pathQueue.length];

                                        if (node.estimate >= queued.estimate) break;

                                        this.pathQueue[(this.queueHead + pos + 1) % this.pathQueue.length] = queued;
                                    }
                                    this.pathQueue[(pos + this.queueHead + 1) % this.pathQueue.length] = node;
                                    ++this.queueCount;
                                    node.visited |= 2;
                                    bestCost = nextBest;
                                    // expanded counts new insertions; only mode 64 reads it.
                                    expanded++;
                                    continue;
                                }

                                // 已在队列中: 前移到新位置
                                int insertAt;
                                // An already queued node moves forward: find the first slot whose
                                // estimate is not lower, then the node's current slot, shift the
                                // entries between them back by one and place the node. With
                                // estimates 10,25,30,40 where the node holding 40 drops to 20, it
                                // lands at index 1, giving 10,20,25,30; the queue length is
                                // unchanged.
                                for (insertAt = 0; insertAt < this.queueCount; ++insertAt) {
                                    PathNode queued = this.pathQueue[(this.queueHead + insertAt) % this.pathQueue.length];

                                    if (node.estimate <= queued.estimate) break;
                                }

                                int pos;
                                for (pos = insertAt; pos < this.queueCount && node != this.pathQueue[(this.queueHead + pos) % this.pathQueue.length]; ++pos) {
                                }

                                for (--pos; pos >= insertAt; --pos) {
                                    this.pathQueue[(this.queueHead + pos + 1) % this.pathQueue.length] = this.pathQueue[(this.queueHead + pos) % this.pathQueue.length];
                                }

                                this.pathQueue[(insertAt + this.queueHead) % this.pathQueue.length] = node;
                                bestCost = nextBest;
                            }
                        }
                    }
                }
            }
        }

        // The result defaults to -1,-1; a found cell is written as column then row and flagged
        // with bit 8.
        result[1] = -1;
        result[0] = -1;

        if (best != null) {
            best.visited |= 8;
            result[0] = best.col;
            result[1] = best.row;
        }

        return this.pathNodes;
    }

    // --------------------------------------------------------------------------
    // ---------     关卡地图文件               
    // --------------------------------------------------------------------------

    private void loadLevelFile(int level_slot, boolean load_complete) {
        // The archive is read from record 3 of store 1 and the store is closed at once; parsing
        // works on the byte copy.
        byte[] archiveData = RecordStorage.open(1).readRecord(3);
        RecordStorage.close();
        ResourceArchive archive = null;
        try {
            archive = new ResourceArchive(archiveData);
            // list.inf names one level file per line, and the town's typeId picks the line: typeId
            // 2 loads the file named on the third line.
            String[] files = StringUtil.split(new String(DataStreams.readAll(archive.openStream("list.inf"))), "\n");

            parseMap(new String(DataStreams.readAll(archive.openStream(files[game.towns[level_slot].typeId]))), load_complete);

            // parseMap already derived shapes, bounds and lists; rebuild does so again and adds
            // the movement costs and unit weights that path searches need.
            this.rebuild(true);
        }
        finally {
            // The archive is released even when parsing throws.
            if(archive != null) {
                archive.release();
            }
        }
    }

    // --------------------------------------------------------------------------
    // ----------    起点/终点
    // --------------------------------------------------------------------------

    // start_x, start_y: 路径起点
    // end_x,end_y: 目标点,  -1,-1 如果没有终点
    // direction: 起步朝向, -1 表示不限
    // bypass_blocked: 未到达目标时, 以模式 2 再寻一次
    private PathNode[][] findPath(int mode,int start_x, int start_y, int end_x, int end_y, int direction, boolean bypass_blocked) {
        // Runs one search in the given mode and, when asked, a second one in mode 2 if a target
        // was given and the first found no cell; the second call overwrites both the result pair
        // and the node grid.
        PathNode[][] result=null;
        int[] found = this.pathResult;

        this.mode = mode;
        try {
            result = this.computePath(start_x, start_y, end_x, end_y, direction, found);
            if(bypass_blocked) {
                if(end_x != -1 && end_y != -1 && found[0] == -1) {
                    this.mode = 2;
                    result = this.computePath(start_x, start_y, end_x, end_y, direction, found);
                }
            }
        }
        finally {
            // The mode goes back to 1 even if a search throws.
            this.mode = 1;
        }
        return result;
    }

    // 19 类格子: 根据四邻和四角是否为非 20/34 类格子选择形状
    // 之后更新 21 类和 6 类格子的连接形状
    private void updateTileShapes(boolean computeShapes) {
        // Water cells (kind 19) pick a shape frame from which of their four sides and four corners
        // touch a cell that is neither kind 20 nor 34; a side or corner beyond the grid counts as
        // not touching.
        if(computeShapes) {
            boolean[] sides = new boolean[4];
            boolean[] corners = new boolean[4];
            for(int row = 0; row < this.tiles.length; row++) {
                for(int col = 0; col < this.tiles[row].length; col++) {
                    if(this.tiles[row][col].getStage().matchesKind(19)) {
                        boolean up = row - 1 >= 0;
                        boolean down = row + 1 < this.tiles.length;
                        boolean left = col - 1 >= 0;
                        boolean right = col + 1 < this.tiles[0].length;

                        sides[0] = up && !this.tiles[row - 1][col].getStage().matchesKind(20) && !this.tiles[row - 1][col].getStage().matchesKind(34);
                        sides[1] = down && !this.tiles[row + 1][col].getStage().matchesKind(20) && !this.tiles[row + 1][col].getStage().matchesKind(34);
                        sides[2] = left && !this.tiles[row][col - 1].getStage().matchesKind(20) && !this.tiles[row][col - 1].getStage().matchesKind(34);
                        sides[3] = right && !this.tiles[row][col + 1].getStage().matchesKind(20) && !this.tiles[row][col + 1].getStage().matchesKind(34);

                        // Corner order: 0 up-left, 1 up-right, 2 down-left, 3 down-right.
                        corners[0] = up && left && !this.tiles[row - 1][col - 1].getStage().matchesKind(20) && !this.tiles[row - 1][col - 1].getStage().matchesKind(34);
                        corners[1] = up && right && !this.tiles[row - 1][col + 1].getStage().matchesKind(20) && !this.tiles[row - 1][col + 1].getStage().matchesKind(34);
                        corners[2] = down && left && !this.tiles[row + 1][col - 1].getStage().matchesKind(20) && !this.tiles[row + 1][col - 1].getStage().matchesKind(34);
                        corners[3] = down && right && !this.tiles[row + 1][col + 1].getStage().matchesKind(20) && !this.tiles[row + 1][col + 1].getStage().matchesKind(34);

                        // All four sides touching: a single missing corner picks 15, 11, 9 or 13
                        // (up-left, up-right, down-left, down-right), any other corner pattern 0.
                        // One missing side picks 5, 1, 7 or 3 (up, down, left, right); two missing
                        // adjacent sides pick 23 (up, left), 19 (up, right), 17 (down, left) or 21
                        // (down, right). Opposite pairs and fewer touching sides give 0.
                        if(sides[0] && sides[1] && sides[2] && sides[3]) {
                            if(!corners[0] && corners[1] && corners[2] && corners[3]) {
                                this.tiles[row][col].setDefense(15);
                            }
                            else if(corners[0] && !corners[1] && corners[2] && corners[3]) {
                                this.tiles[row][col].setDefense(11);
                            }
                            else if(corners[0] && corners[1] && !corners[2] && corners[3]) {
                                this.tiles[row][col].setDefense(9);
                            }
                            else if(corners[0] && corners[1] && corners[2] && !corners[3]) {
                                this.tiles[row][col].setDefense(13);
                            }
                            else {
                                this.tiles[row][col].setDefense(0);
                            }
                        }
                        else if(!sides[0] && sides[1] && sides[2] && sides[3]) {
                            this.tiles[row][col].setDefense(5);
                        }
                        else if(sides[0] && !sides[1] && sides[2] && sides[3]) {
                            this.tiles[row][col].setDefense(1);
                        }
                        else if(sides[0] && sides[1] && !sides[2] && sides[3]) {
                            this.tiles[row][col].setDefense(7);
                        }
                        else if(sides[0] && sides[1] && sides[2] && !sides[3]) {
                            this.tiles[row][col].setDefense(3);
                        }
                        else if(!sides[0] && sides[1] && !sides[2] && sides[3]) {
                            this.tiles[row][col].setDefense(23);
                        }
                        else if(!sides[0] && sides[1] && sides[2] && !sides[3]) {
                            this.tiles[row][col].setDefense(19);
                        }
                        else if(sides[0] && !sides[1] && !sides[2] && sides[3]) {
                            this.tiles[row][col].setDefense(17);
                        }
                        else if(sides[0] && !sides[1] && sides[2] && !sides[3]) {
                            this.tiles[row][col].setDefense(21);
                        }
                        else {
                            this.tiles[row][col].setDefense(0);
                        }
                    }
                }
            }
        }

        // Runs whether or not the water pass did: kind 21 cells link only to same-level
        // neighbours, kind 6 cells to neighbours up to 2 levels apart.
        this.updateTileEdges(21, 0);
        this.updateTileEdges(6, 2);
    }

    private void updateTileState(MapCell tile) {
        if(tile != null) {
            UnitState unit = tile.unit;
        }

        // Requires a unit on the tile. The unit goes back to fireRate 1, moveMode 1 and attackMode
        // 0, then every trigger in triggers2 is tested against its entry unit, this map, the tile
        // and its stage; each match is disabled, and any match sets fireRate 0 with attackMode
        // 127, the countdown that tick decrements to zero.
        tile.unit.fireRate = 1;
        tile.unit.moveMode = 1;
        tile.unit.attackMode = 0;

        boolean matched = false;

        for(int n = 0; n < game.triggers2.length; ++n) {
            if(game.triggers2[n].matches(tile.unit.findEntry(), this, tile, tile.getStageIndex())) {
                game.triggers2[n].enabled = 0;
                matched = true;
            }
        }

        if(matched) {
            tile.unit.fireRate = 0;
            tile.unit.attackMode = 127;
        }
    }

    //================================================================
    //   ---------     数据转换 screen to tile, tile to screen       
    //================================================================

    // 将地图上的像素位置转换为格子索引值
    // return: cellBuffer
    public static int[] screenToTileIndex(int pixel_x, int pixel_y) {
        // 沿两条斜轴展开, 加上偏移量使除法前的值为正
        int skew_x = pixel_y * 30 / 15 + pixel_x - 30 + 3000;
        int skew_y = pixel_y - pixel_x * 15 / 30 + 15 + 1500;

        // Inverse of tileToScreen: the point is projected on both diagonal axes, the +3000 and
        // +1500 offsets (100 tiles of 30 and 15 pixels) keep the operands positive so integer
        // division rounds down, and the extra 100 is removed before halving. Pixel 60,60 gives
        // skews 3150 and 1545, then 105 and 103, then tile 2,1, which tileToScreen maps back to
        // 60,60.
        cellBuffer[0] = (skew_x / 30 - 100) / 2;
        cellBuffer[1] = (skew_y / 15 - 100) / 2;

        return cellBuffer;
    }

    // 依次尝试本格单位排队的 stage, 直到已有触发器对其生效为止
    private void applyQueuedActions(MapCell tile_n) {
        // Works through the unit's queued entries from last to first; each entry is a short[]
        // whose element 0 is a stage index. As soon as a trigger in triggers2 matches an entry,
        // the method returns, and that entry and all earlier ones stay queued. Otherwise the stage
        // is placed on the tile, the queue copy is reattached, weights are recomputed for the
        // whole map and the entry is removed. With a queue a,b,c, c is tried first; once placed, b
        // is tried next.
        if(tile_n.unit == null) return;
        if(tile_n.unit.linkedUnits == null) return;
        if(tile_n.unit.linkedUnits.size() <= 0) return;

        // Captured before placeUnit so the new unit's groupId uses the previous entry's serial, or
        // -1 when there was none.
        Unit entry = tile_n.unit.findEntry();
        int index=0;

        for(index = tile_n.unit.linkedUnits.size() - 1; index >= 0; --index) {
            short stage = ((short[])tile_n.unit.linkedUnits.elementAt(index))[0];
            int ownerId = tile_n.unit.findEntry().index;
            Vector copy = new Vector();
            // see if it already exists
            boolean contains=false;
            for(int et = 0; et < game.triggers2.length; et=et+1) {
                if(game.triggers2[et].matches(tile_n.unit.findEntry(), this, tile_n, stage)) {
                    contains=true;
                    break;
                }
            }

            if(contains) return;

            // rebuild linked list
            copy = new Vector();
            // The queue is copied as new one-element arrays before placeUnit and attached to the
            // tile's unit afterwards, so the remaining entries survive the stage change.
            for(int et = 0; et < tile_n.unit.linkedUnits.size(); et=et+1) {
                copy.addElement(new short[]{((short[])tile_n.unit.linkedUnits.elementAt(et))[0]});
            }

            // Set requested stage
            tile_n.placeUnit(stage);

            tile_n.unit.linkedUnits = copy;
            tile_n.unit.state = 1;

            this.computeTileWeights(false);
            tile_n.unit.groupId = entry == null ? -1 : entry.serial;
            tile_n.unit.flag = 20;
            game.scripts[126].play();

            // Removing by index while counting down leaves the indices still to visit unchanged.
            tile_n.unit.linkedUnits.removeElementAt(index);
        }
    }

    // 将格子索引值转换为地图上的像素位置
    // return: isoBuffer
    public static int[] tileToScreen(int cellX, int cellY) {
        // Each column step moves 30 pixels right and 15 down and each row step 30 left and 15
        // down, on top of a 30,15 offset: 0,0 gives 30,15, 1,0 gives 60,30 and 0,1 gives 0,30. The
        // returned array is the shared isoBuffer.
        isoBuffer[0] = 30 * cellX - 30 * cellY + 30 + 0;
        isoBuffer[1] = 15 * cellY + 15 * cellX + 15 + 0;
        return isoBuffer;
    }

    // 点在方块中的倾向方向, 无法判断时返回 -1
    public static int directionBetween(int x, int y) {
        // Compares the point with the screen position of the tile it falls in, along the two
        // diagonal axes: 1 or 3 by sign when the first axis dominates, 2 or 0 by sign when the
        // second dominates, and -1 on a tie, including the tile's own position.
        int direction = 1;

        //先获得点所在的格子位置及其像素坐标
        int[] posXY = screenToTileIndex(x, y);
        int[] posXYpx = tileToScreen(posXY[0], posXY[1]);

        // Worked example: point 70,60 falls in tile 2,1, whose position is 60,60; dist_x = 190-180
        // = 10 and dist_y = 25-30 = -5, so the first axis dominates and the result is 1.
        int dist_x = y * 2 + x - (posXYpx[0] + posXYpx[1] * 2);
        int dist_y = y - x / 2 - (posXYpx[1] - posXYpx[0] / 2);

        int abs_x = Math.abs(dist_x);
        int abs_y = Math.abs(dist_y);

        if(abs_x > abs_y) {
            if(dist_x <= 0) {
                direction = 3;
            }
        }
        else if(abs_x < abs_y) {
            direction = dist_y > 0 ? 2 : 0;
        }
        else {
            direction = -1;
        }

        return direction;
    }

    // --------------------------------------------------------------------------
    // ---------     构建分类清单              
    // --------------------------------------------------------------------------

    // 由 tiles 创建分类清单
    private void initTileLists() {
        int column;
        // Five buckets indexed by card.getSlot(); slot 0 is never stored, so bucket 0 stays empty,
        // and bucket 1 feeds the cursor and findNearestUnit.
        this.tileBuckets = new Vector[5];
        for(column = 0; column < this.tileBuckets.length; ++column) this.tileBuckets[column] = new Vector();

        this.selectableTiles = new Vector();
        this.occupiedTiles = new Vector();
        this.resourceTiles = new Vector();
        this.baseTiles = new Vector();
        this.actionTiles = new Vector();
        this.clickTiles = new Vector();
        this.hoverTiles = new Vector();
        this.doorTiles = new Vector();
        this.groundTiles = new Vector();

        this.portalTiles = new Vector();
        this.spawnTiles = new Vector();
        this.buildingTiles = new Vector();

        // Each cell is classified once, in row-major order, so every list keeps that order.
        for(int row = 0; row < tiles.length; ++row) {
            for(column = 0; column < this.tiles[row].length; ++column) {
                MapCell tile = this.tiles[row][column];
                Card card = tile.getStage();
                City country = tile.getCard();
                // Layer 0 cells form the ground list; baseTiles additionally leaves out cells
                // whose city is both locked (1) and able to build.
                if(tile.layer == 0) {
                    this.groundTiles.addElement(tile);
                }

                if(tile.layer == 0) {
                    if(country == null || country.locked != 1 || !country.canBuild()) {
                        this.baseTiles.addElement(tile);
                    }
                }

                // A cell with a living unit only goes into occupiedTiles; every category below is
                // filled from cells without one.
                if(tile.unit != null && tile.unit.isAlive()) {
                    this.occupiedTiles.addElement(tile);
                }
                else {
                    // A cell is bucketed only when it has no city or its city can't build.
                    if(country == null || country != null && !country.canBuild()) {
                        if(card.getSlot() != 0) {
                            this.tileBuckets[card.getSlot()].addElement(tile);
                        }
                    }

                    // Reads as: no city, or a city that can't build and isn't locked; only such
                    // cells enter the remaining lists.
                    if(country == null || !country.canBuild() && country.locked != 1) {
                        // Subtypes 95 and 35 both count as building sites; drawBuildingMarkers
                        // tells them apart again.
                        switch(card.subType) {
                            case 95: {
                                this.buildingTiles.addElement(tile);

                                break;
                            }
                            case 35: {
                                this.buildingTiles.addElement(tile);

                                break;
                            }
                        }

                        if(card.matchesKind(1)) this.selectableTiles.addElement(tile);
                        if(card.matchesKind(8)) this.actionTiles.addElement(tile);
                        if(card.matchesKind(11) || card.matchesKind(35)) {
                            this.clickTiles.addElement(tile);
                        }
                        if(card.matchesKind(10) || card.matchesKind(36)) {
                            this.hoverTiles.addElement(tile);
                        }
                        if(card.matchesKind(13)) {
                            this.doorTiles.addElement(tile);
                        }

                        // Spawn cells (kind 2) don't enter resourceTiles, even with gold.
                        if(card.matchesKind(2)) {
                            this.spawnTiles.addElement(tile);
                        }
                        else if(card.gold > 0) {
                            this.resourceTiles.addElement(tile);
                        }

                        if(card.matchesKind(29) || card.matchesKind(30) || card.matchesKind(31)) {
                            this.portalTiles.addElement(tile);
                        }
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------
    // ---------     地图范围                 
    // --------------------------------------------------------------------------
    // Get Tile extreme (bounds)
    private void computeBounds() {
        // Scans every cell except those whose city can build. Pixel extents pad each cell by 60
        // left, 29 up, 30 right and 29 down, while the tile fields keep the raw positions.
        this.pixelMinX = 0x7fffffff;
        this.pixelMinY = 0x7fffffff;
        this.pixelMaxX = 0x80000000;
        this.pixelMaxY = 0x80000000;

        this.minTileX = 0x7fffffff;
        this.minTileY = 0x7fffffff;
        this.maxTileX = 0x80000000;
        this.maxTileY = 0x80000000;

        MapCell[][] cells = this.tiles;

        for(int row = 0; row < cells.length; ++row) {
            for(int col = 0; col < cells[row].length; ++col) {
                City city=null;

                city = cells[row][col].getCard();
                if(city == null || !city.canBuild()) {
                    if(cells[row][col].getDelta() - 60 < this.pixelMinX) {
                        this.pixelMinX = cells[row][col].getDelta() - 60;
                    }
                    if(cells[row][col].getRange() - 29 < this.pixelMinY) {
                        this.pixelMinY = cells[row][col].getRange() - 29;
                    }

                    if(this.pixelMaxX < cells[row][col].getDelta() + 30) {
                        this.pixelMaxX = cells[row][col].getDelta() + 30;
                    }
                    if(this.pixelMaxY < cells[row][col].getRange() + 30 - 1) {
                        this.pixelMaxY = cells[row][col].getRange() + 30 - 1;
                    }
                    if(cells[row][col].getDelta() < this.minTileX) {
                        this.minTileX = cells[row][col].getDelta();
                    }
                    if(cells[row][col].getRange() < this.minTileY) {
                        this.minTileY = cells[row][col].getRange();
                    }
                    if(this.maxTileX < cells[row][col].getDelta()) {
                        this.maxTileX = cells[row][col].getDelta();
                    }
                    if(this.maxTileY < cells[row][col].getRange()) {
                        this.maxTileY = cells[row][col].getRange();
                    }
                }
            }
        }
        // The max fields become spans and get fixed padding: pixel width = (maxX+30) - (minX-60) +
        // 120, so positions 0 to 300 give pixelMinX -60 and width 510; pixelMinY moves up a
        // further 43 and the height gets 116 added. maxTileX becomes the spread plus 60 and
        // maxTileY the spread plus 29.
        this.maxTileX = this.maxTileX - this.minTileX;
        this.maxTileY = this.maxTileY - this.minTileY;
        this.maxTileX = this.maxTileX + 60;
        this.maxTileY = this.maxTileY + 60 - 31;
        this.pixelMaxX = this.pixelMaxX - this.pixelMinX;
        this.pixelMaxY = this.pixelMaxY - this.pixelMinY;
        this.pixelMinY = this.pixelMinY - (43 + 0);
        this.pixelMaxX = this.pixelMaxX + 120;
        this.pixelMaxY = this.pixelMaxY + 116 + 0;

        this.boundsX=this.pixelMinX;
        this.boundsY=this.pixelMinY;
        this.boundsWidth=this.pixelMaxX;
        this.boundsHeight=this.pixelMaxY;
    }

    // 为 pLayer 类格子按同类邻居 (高度差不超过 pDepth) 选择连接形状
    private void updateTileEdges(int pLayer, int pDepth) {
        boolean t = false;  // up
        boolean t2 = false; // down
        boolean t3 = false; // left
        boolean t4 = false; // right

        boolean[] linked = new boolean[4];

        for(int row = 0; row < this.tiles.length; ++row) {
            for(int col = 0; col < this.tiles[row].length; ++col) {
                if(this.tiles[row][col].getStage().matchesKind(pLayer)) {
                    // A direction links when the neighbour exists, has kind pLayer and differs in
                    // level by at most pDepth; with pDepth 0, a level 1 neighbour of a level 0
                    // cell doesn't link.
                    t = row - 1 >= 0;
                    t2 = row + 1 < this.tiles.length;
                    t3 = col - 1 >= 0;
                    t4 = col + 1 < this.tiles[0].length;
                    linked[0] = t && this.tiles[row - 1][col].getStage().matchesKind(pLayer);
                    linked[1] = t2 && this.tiles[row + 1][col].getStage().matchesKind(pLayer);
                    linked[2] = t3 && this.tiles[row][col - 1].getStage().matchesKind(pLayer);
                    linked[3] = t4 && this.tiles[row][col + 1].getStage().matchesKind(pLayer);

                    int level = this.tiles[row][col].getLevel();

                    linked[0] = linked[0] && t && Math.abs(this.tiles[row - 1][col].getLevel() - level) <= pDepth;
                    linked[1] = linked[1] && t2 && Math.abs(this.tiles[row + 1][col].getLevel() - level) <= pDepth;
                    linked[2] = linked[2] && t3 && Math.abs(this.tiles[row][col - 1].getLevel() - level) <= pDepth;
                    linked[3] = linked[3] && t4 && Math.abs(this.tiles[row][col + 1].getLevel() - level) <= pDepth;

                    // Each of the 16 link patterns maps to its own frame: 0 none, 1 left+right, 2
                    // up+down, 3 all, 4 right, 5 down, 6 left, 7 up, 8 all but left, 9 all but up,
                    // 10 all but down, 11 all but right, 12 up+right, 13 down+left, 14 down+right,
                    // 15 up+left.
                    if(!linked[0] && !linked[1] && !linked[2] && !linked[3]) {
                        this.tiles[row][col].setDefense(0);
                    }
                    else if(!linked[0] && !linked[1] && linked[2] && linked[3]) {
                        this.tiles[row][col].setDefense(1);
                    }
                    else if(linked[0] && linked[1] && !linked[2] && !linked[3]) {
                        this.tiles[row][col].setDefense(2);
                    }
                    else if(linked[0] && linked[1] && linked[2] && linked[3]) {
                        this.tiles[row][col].setDefense(3);
                    }
                    else if(!linked[0] && !linked[1] && !linked[2] && linked[3]) {
                        this.tiles[row][col].setDefense(4);
                    }
                    else if(!linked[0] && linked[1] && !linked[2] && !linked[3]) {
                        this.tiles[row][col].setDefense(5);
                    }
                    else if(!linked[0] && !linked[1] && linked[2] && !linked[3]) {
                        this.tiles[row][col].setDefense(6);
                    }
                    else if(linked[0] && !linked[1] && !linked[2] && !linked[3]) {
                        this.tiles[row][col].setDefense(7);
                    }
                    else if(linked[0] && linked[1] && !linked[2] && linked[3]) {
                        this.tiles[row][col].setDefense(8);
                    }
                    else if(!linked[0] && linked[1] && linked[2] && linked[3]) {
                        this.tiles[row][col].setDefense(9);
                    }
                    else if(linked[0] && !linked[1] && linked[2] && linked[3]) {
                        this.tiles[row][col].setDefense(10);
                    }
                    else if(linked[0] && linked[1] && linked[2] && !linked[3]) {
                        this.tiles[row][col].setDefense(11);
                    }
                    else if(linked[0] && !linked[1] && !linked[2] && linked[3]) {
                        this.tiles[row][col].setDefense(12);
                    }
                    else if(!linked[0] && linked[1] && linked[2] && !linked[3]) {
                        this.tiles[row][col].setDefense(13);
                    }
                    else if(!linked[0] && linked[1] && !linked[2] && linked[3]) {
                        this.tiles[row][col].setDefense(14);
                    }
                    else {
                        if(linked[0] && !linked[1] && linked[2] && !linked[3]) {
                            this.tiles[row][col].setDefense(15);
                        }
                    }
                }
            }
        }
    }

    //================================================================
    //    -------     便利性 API     
    //================================================================

    // 最近点, 便利性 API
    public final MapCell findNearestFlagged(int pixel_x, int pixel_y) {
        // Searches selectableTiles with findNearestTile's unit and groupId filter and pixel
        // distance.
        return findNearestTile(this.selectableTiles, pixel_x, pixel_y);
    }

    // 取得格子, 越界时返回 null
    public final MapCell getTile(int cellX, int cellY, boolean empty_space_ok) {
        MapCell map_td = null;
        // Each row's own length bounds the column.
        if(cellY >= 0 && cellY < this.tiles.length && cellX >= 0 && cellX < this.tiles[cellY].length) {
            map_td = this.tiles[cellY][cellX];
            City city = map_td.getCard();
            // Unless empty_space_ok is set, cells whose city can build are reported as absent, the
            // same as out-of-range indices.
            if(!empty_space_ok && (city != null && city.canBuild())) {
                map_td = null;
            }
        }

        return map_td;
    }

    // 在地面格子中查找属于该城市的格子
    public final MapCell findTileOf(City city) {
        // Only ground (layer 0) cells are searched, and the first in row-major order whose
        // cardIndex equals the city's index wins; a null city or no match returns null.
        if(city != null) {
            int n = 0;
            Vector ground = this.groundTiles;
            for(n = 0; n < ground.size(); n++) {
                MapCell cell = (MapCell)ground.elementAt(n);
                if(cell.cardIndex == city.index) return cell;
            }

            return null;
        }

        return null;
    }

    // ================================================================================
    // ----------------     逻辑处理                   ----------------
    // ================================================================================

    // 在城市的边缘格子中, 按邻居情况和到像素点的距离计算成本, 取成本最小者
    public final MapCell findNearestTileOf(City city, int px, int py) {
        // tp is the shared cellBuffer; nothing later in this method converts again, so its values
        // hold throughout.
        int[] tp = screenToTileIndex(px,py);

        // Collects every cell owned by the city.
        Vector candidates = new Vector();
        MapCell[][] cells = this.tiles;
        for(int row = 0; row < cells.length; ++row) {
            for(int col = 0; col < cells[row].length; ++col) {
                MapCell cell = cells[row][col];
                if(cell.cardIndex == city.index) candidates.addElement(cell);
            }
        }

        // From here on px is reused as a loop index, since its pixel value was only needed for tp.
        // Interior cells, whose in-range neighbours all share the owner, are dropped, scanning
        // backwards so removals don't skip elements; neighbours off the grid are ignored.
        boolean inner;

        // 去掉四邻都属于同一城市的格子
        for(px = candidates.size() - 1; px >= 0; px = px + -1) {
            MapCell cell = (MapCell)candidates.elementAt(px);
            inner = true;
            for(int dir = 0; dir < GameState.directionOffsets.length; ++dir) {
                int nbCol = cell.getPosX() + GameState.directionOffsets[dir][0];
                int nbRow = cell.getPosY() + GameState.directionOffsets[dir][1];
                if(nbRow >= 0 && nbRow < cells.length && nbCol >= 0 && nbCol < cells[nbRow].length)
                    if(cells[nbRow][nbCol].cardIndex != cell.cardIndex) {
                        inner = false;

                        break;
                    }
            }

            if(inner) candidates.removeElementAt(px);
        }

        // Each candidate's cost sums, over every neighbour owned by someone else: 10000 if that
        // neighbour's city can build, 1000 if the neighbour's card is kind 20 or 34, 1000 if the
        // neighbour is locked, 100 for a level gap of 2 or more, plus the neighbour's Manhattan
        // distance to tp. One plain outside neighbour 3 tiles from the target costs 3; one with a
        // level gap 2 tiles away adds 102.
        int[] improved = new int[candidates.size()];
        for(px = 0; px < improved.length; px = px + 1) {
            MapCell cell_10 = (MapCell)candidates.elementAt(px);
            for(int dir = 0; dir < GameState.directionOffsets.length; dir = dir + 1) {
                int pos_x = cell_10.getPosX();
                int dl = GameState.directionOffsets[dir][0] + pos_x;
                int pos_y = cell_10.getPosY();
                int dl_r = GameState.directionOffsets[dir][1] + pos_y;
                if((dl_r >= 0) && (dl_r < cells.length) && (dl >= 0) && (dl < cells[dl_r].length)) {
                    MapCell nb = cells[dl_r][dl];
                    Card this_card = cells[dl_r][dl].getStage();
                    City nb_country = nb.getCard();
                    if(nb.cardIndex != cell_10.cardIndex) {
                        if(nb_country != null && nb_country.canBuild()) {
                            improved[px] = (improved[px] + 10000);
                        }

                        boolean us_diff_type = this_card.matchesKind(20) || this_card.matchesKind(34);
                        boolean nb_diff_type = nb.isLocked();

                        if(us_diff_type) {
                            improved[px] = improved[px] + 1000;
                        }
                        if(nb_diff_type) {
                            improved[px] = improved[px] + 1000;
                        }

                        // 高度差较大的邻居
                        if(2 <= Math.abs(cell_10.getLevel() - nb.getLevel())) {
                            improved[px] = improved[px] + 100;
                        }

                        // 到目标点的距离
                        improved[px] = Math.abs(dl - tp[0]) + Math.abs(dl_r - tp[1]) + improved[px];
                    }
                }
            }
        }

        int min = 0x7fffffff;
        int index = 0;
        // The lowest cost wins and ties keep the earlier candidate.
        for(px = 0; px < improved.length; px = px + 1) {
            if(improved[px] < min) {
                min = improved[px];
                index = px;
            }
        }

        return (MapCell)candidates.elementAt(index);
    }

    /**
     * Returns the first base tile with the same owner index as source, or null for a null source
     * or no match.
     */
    public final MapCell findMatchingTile(MapCell source) {
        if(source != null) {
            int n;
            for(n = 0; n < this.baseTiles.size(); ++n) {
                MapCell cell = (MapCell)this.baseTiles.elementAt(n);
                if(cell.cardIndex == source.cardIndex) return cell;
            }

            return null;
        }

        return null;
    }

    // 查找卡片类别为 1 或 8 的格子列表
    public final Vector tilesWithFlag(int pSourceFlag) {
        // Only flags 1 and 8 produce entries; any other flag returns an empty list. Unlike
        // selectableTiles and actionTiles, cells with living units are included, and only cells
        // whose city is both locked and able to build are left out.
        Vector list = new Vector();

        for(int row = 0; row < tiles.length; row++)
            for(int col = 0; col < tiles[row].length; col++) {
                MapCell cell = tiles[row][col];
                Card card = cell.getStage();
                City city = cell.getCard();
                if(city != null && city.locked == 1 && city.canBuild()) continue;
                if(pSourceFlag == 1 && card.matchesKind(1)) {
                    list.addElement(cell);
                }
                if(pSourceFlag == 8 && card.matchesKind(8)) {
                    list.addElement(cell);
                }
            }

        return list;
    }

    // ================================================================================
    // ----------------     更新处理                       ----------------
    // ================================================================================

    public final void tick() {
        // Advances one tick. The 60-step frame counter sets phase to 1 for counts 0 to 29 and to 0
        // for 30 to 59 (count 29 gives 1, count 30 gives 0). Unit countdowns started by
        // updateTileState run down, and every tile's animation frame moves on.
        GameState.sync();

        //   -------  Update frames (30 frames/phase)  ---------------
        this.frameCounter = (this.frameCounter + 1) % 60;

        if((this.frameCounter/30) == 0) this.phase = 1;
        else this.phase = 0;

        if(this.phase != this.lastPhase) this.needsRedraw = true;

        //   -------  Update Tiles ---------------
        for(int sx = 0; sx < this.tiles.length; ++sx) {
            for(int sy = 0; sy < this.tiles[sx].length; ++sy) {
                // sx walks rows and sy columns.
                MapCell tile = this.tiles[sx][sy];

                Card card = tile.getStage();
                // A countdown runs while fireRate is 0 and attackMode is positive, one step per
                // tick, so 127 set by updateTileState ends after 127 ticks. At zero, moveMode is
                // cleared and a notice is queued: script 33 command 4 with the faction index for
                // an entry without a base, command 6 with its index in unitLists[2] otherwise, or
                // script 152 with the card name when there is no entry. Matching triggers are then
                // disabled.
                UnitState state = tile.unit;

                // 倒计时结束时发出提示
                if(state != null && state.fireRate == 0 && state.attackMode > 0) {
                    state.attackMode--;
                    if(state.attackMode <= 0) {
                        state.attackMode = 0;
                        state.moveMode = 0;

                        Unit unit = state.findEntry();
                        if(unit != null)
                            if(unit.base == null) {
                                game.scripts[33].enqueueCommand(4, unit.getFaction().index, "");
                            } else {
                                game.scripts[33].enqueueCommand(6, game.unitLists[2].indexOf(unit), "");
                            }
                        else
                            game.scripts[152].enqueueCommand(0, 0, card.name);

                        for(int n = 0; n < game.triggers2.length; ++n) {
                            if(game.triggers2[n].matches(unit, game.village.getMap(), tile, tile.getStageIndex())) {
                                game.triggers2[n].enabled = 0;
                            }
                        }

                        if(!game.scripts[125].hasRun()) {
                            // The dialog, anchored 30,15 from the tile, appears only while script
                            // 125 hasn't run; command -99 is then queued on that script.
                            GameState.showDialog(Dialog.create(tile.getDelta() + 30, tile.getScore() + 15));
                            game.scripts[125].enqueueCommand(-99, 0, "");
                        }
                    }
                }

                // 动画格子
                if(card.matchesKind(33)) {
                    // Kind 33 cells take the phase modulo their panel frame count; actionable
                    // cards keep that frame, and the rest are reassigned just below.
                    tile.setDefense(this.phase % game.panelBank.sets[card.power].frameCount());
                }

                // Actionable cards keep their frame; everything else advances one frame per tick.
                if(card.isActionable()) continue;

                // Stage 95 cycles through frames 1 to n-1, skipping 0, except in time slot 1 where
                // it rests on 0; with 4 frames it shows 1,2,3,1,2,3. Other cells wrap through 0 to
                // n-1.
                if(tile.getStageIndex() == 95) {
                    if(GameState.currentTimeSlot() != 1) {
                        int frame = (tile.getDefenseValue() + 1) % game.panelBank.sets[card.power].frameCount();
                        tile.setDefense(frame != 0 ? frame : 1);
                    }
                    else tile.setDefense(0);
                }
                else {
                    tile.setDefense((tile.getDefenseValue() + 1) % game.panelBank.sets[card.power].frameCount());
                }
            }
        }
    }

    // --------------------------------------------------------------------------
    // ---------     画地图

    // vp_x,vp_y: 显示地图的窗口的左上角像素坐标
    // vp_width,vp_height:  窗口像素宽度
    public final void updateViewport(int vp_x, int vp_y, int vp_width, int vp_height) {
        // Recomputes only when the viewport changes. A cell counts as visible when its pixel
        // position lies within the viewport widened by 60 pixels left and right and 29 up and
        // down; cells whose city can build are ignored.
        if(this.viewX != vp_x || this.viewY != vp_y || this.viewWidth != vp_width || this.viewHeight != vp_height) {
            this.viewX = vp_x;
            this.viewY = vp_y;
            this.viewWidth = vp_width;
            this.viewHeight = vp_height;
            this.visibleMinCol = 0x7fffffff;
            this.visibleMinRow = 0x7fffffff;
            this.visibleMaxCol = 0x80000000;
            this.visibleMaxRow = 0x80000000;

            for(int row = 0; row < tiles.length; ++row) {
                for(int col = 0; col < tiles[row].length; ++col) {
                    MapCell tile = this.tiles[row][col];
                    City country = tile.getCard();
                    if(country == null || !country.canBuild()) {
                        int xPos = tile.getDelta();
                        int yPos = tile.getRange();
                        if(vp_x - 60 <= xPos && xPos <= vp_x + vp_width + 60 && (vp_y - 60 + 31 <= yPos) && (yPos <= vp_y + vp_height + 60 - 31)) {
                            if(col < this.visibleMinCol) this.visibleMinCol = col;
                            if(this.visibleMaxCol < col) this.visibleMaxCol = col;
                            if(row < this.visibleMinRow) this.visibleMinRow = row;
                            if(this.visibleMaxRow < row) this.visibleMaxRow = row;
                        }
                    }
                }
            }

            // Two cells of margin are added, the minimums are clamped at 0 and the maximums at the
            // grid size, which the drawing loops use as exclusive limits. With no visible cell the
            // minimums stay above the maximums and the drawing loops run zero times.
            this.visibleMinCol = this.visibleMinCol - 2;
            if(this.visibleMinCol < 0) this.visibleMinCol = 0;
            this.visibleMinRow = this.visibleMinRow - 2;
            if(this.visibleMinRow < 0) this.visibleMinRow = 0;

            this.visibleMaxCol = this.visibleMaxCol + 2;
            if(this.tiles[0].length <= this.visibleMaxCol) this.visibleMaxCol = this.tiles[0].length;
            this.visibleMaxRow = this.visibleMaxRow + 2;
            if(this.tiles.length <= this.visibleMaxRow) this.visibleMaxRow = this.tiles.length;
        }
    }

    /**
     * Queues draw requests through game.enqueueDraw instead of drawing directly, for the visible
     * range from updateViewport; the third argument is a depth key built from the cell's ground y
     * plus 14 and a level bias. The cells of selectedTile's city get a highlight decoration when
     * the scene sprite task is active.
     */
    public final void renderTiles(int baseX, int baseY, MapCell selectedTile) {
        boolean highlight = true;

        // No highlight without a selected cell that has a city, or when the scene sprite task
        // isn't active.
        if(selectedTile == null || selectedTile.getCard() == null) highlight = false;
        if(!GameState.isTaskActive(game.sceneSprite)) highlight = false;

        for(int row = this.visibleMinRow; row < this.visibleMaxRow; ++row) {
            for(int col = this.visibleMinCol; col < this.visibleMaxCol; ++col) {
                MapCell tile = this.tiles[row][col];

                // Cells with terrainType 0 and cells whose city can build are not drawn.
                if((tile.terrainType != 0)) {
                    Card card = tile.getStage();
                    UnitState state = tile.unit;
                    City country = tile.getCard();
                    if(country == null || !country.canBuild()) {
                        int xCoord = tile.getDelta() + baseX;
                        int yCoord = tile.getRange() + baseY;

                        int depthBias = -5;
                        int level = tile.getLevel();

                        int lift = 0;

                        // Raised cells are lifted by Card.levelThresholds[level], and the depth
                        // key adds the lift back, so it stays at ground y + 14 + level - 5. Ground
                        // y 100 at level 2 gives key 111 whatever the lift; level 0 cells use bias
                        // -5, giving 109 at y 100.
                        if(tile.getLevel() != 0) {
                            lift = Card.levelThresholds[level];
                            yCoord = yCoord - lift;
                            depthBias = level - 5;
                        }

                        if(highlight && selectedTile.cardIndex == tile.cardIndex) {
                            int decoId = 16;

                            // Ground-layer cells use decoration 18 and others 16; the +5 offsets
                            // its depth key from the cell's own pieces.
                            if(tile.layer == 0) decoId = 18;
                            game.enqueueDraw(4, card.subType, yCoord + 14 + lift + depthBias + 5, decoId, game.mapBank.sets[decoId].getCurrentFrame(), xCoord, yCoord);
                        }

                        // Locked cities draw only a side piece (set 15, frame = level) when
                        // raised, plus sprite 14, and no terrain.
                        if(country != null && country.locked == 1) {
                            if(level != 0)
                                game.enqueueDraw(4, -1, yCoord + 14 + lift + depthBias, 15, level, xCoord, yCoord);
                            game.enqueueDraw(4, card.subType, yCoord + 14 + lift + depthBias, 14, 0, xCoord, yCoord);
                        }
                        else {
                            // A unit sprite id combines stage and unit mode: stage 12 in mode 3
                            // gives 12003; the sprite is offset by 30,15 from the cell position.
                            if(state != null && state.mode != -1) {
                                int spriteId = tile.getStageIndex() * 1000 + state.mode;
                                game.enqueueDraw(7, spriteId, yCoord + 14 + lift + depthBias + 5, 0, 0, xCoord + 30, yCoord + 15);
                            }

                            boolean shore = card.matchesKind(19);

                            // Surface and sides are skipped for kinds 20 and 34, for level 0 water
                            // (drawTerrain draws that), for cards having kind 28 until village
                            // unlock 2 and for kinds 27 or 17 until unlock 3.
                            if(!card.matchesKind(20) && !card.matchesKind(34) && (!shore || level != 0) && (!card.hasKind(28) || game.village.isUnlocked(2)) && ((!card.hasKind(27) && !card.hasKind(17)) || game.village.isUnlocked(3))) {
                                boolean drawSide;

                                // A raised cell draws its side face unless both the right and the
                                // lower neighbour stand at least as high; a missing or hidden
                                // neighbour forces the side. The side uses the card found through
                                // baseIndex of the cell's stage card.
                                if(level != 0) {
                                    MapCell right = this.getTile(col + 1, row + 0, false);
                                    MapCell below = this.getTile(col + 0, row + 1, false);
                                    drawSide = true;
                                    if(right != null && below != null) {
                                        drawSide =  !(level <= right.getLevel()) || !(level <= below.getLevel());
                                    }

                                    if(drawSide) {
                                        // 负责绘制侧面
                                        Card side = game.cards[game.cards[tile.getStageIndex()].baseIndex];
                                        game.enqueueDraw(2, side.subType, yCoord + 14 + lift + depthBias, side.power, level, xCoord, yCoord);
                                    }
                                }

                                // A living unit replaces the surface with an overlay: set 6 at the
                                // unit's rank tier when the card's affinity is 0, set 13
                                // otherwise.
                                if(state != null && state.isAlive()) {
                                    if(card.getAffinity() == 0) {
                                        game.enqueueDraw(4, -1, yCoord + 14 + lift + depthBias, 6, state.getRankTier(), xCoord, yCoord);
                                    }
                                    else {
                                        game.enqueueDraw(4, -1, yCoord + 14 + lift + depthBias, 13, 0, xCoord, yCoord);
                                    }
                                }
                                else if(!shore || level == 0) {
                                    // 绘制表面
                                    if(card.matchesKind(21)) {
                                        // Kind 21 cells draw the Card.selectedIndex card at the
                                        // phase frame, then their own card one depth step further
                                        // at the connection frame chosen by updateTileEdges.
                                        Card base = game.cards[Card.selectedIndex];
                                        game.enqueueDraw(2, base.subType, yCoord + 14 + lift + depthBias, base.power, this.phase, xCoord, yCoord);
                                        game.enqueueDraw(2, card.subType, (yCoord + 14 + lift + depthBias) + 1, card.power, tile.getDefenseValue(), xCoord, yCoord);
                                    }
                                    else {
                                        game.enqueueDraw(2, card.subType, (yCoord + 14 + lift + depthBias), card.power, tile.getDefenseValue(), xCoord, yCoord);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------

    public final void refreshTileArea(MapCell tile, boolean limited_range) {
        // Does nothing for a null tile or one without a unit.
        if(tile == null) return;

        if(tile.unit != null) {
            // center x,y
            int xCoord = tile.getPosX();
            int yCoord = tile.getPosY();

            Vector cells = new Vector();

            // limited_range gathers every cell with a unit in the 9x9 square around the tile, the
            // tile included; otherwise only the tile itself is refreshed.
            if(limited_range) {
                for(int row = yCoord - 4; row < (yCoord + 4 + 1); ++row) {
                    for(int col = xCoord - 4; col < (xCoord + 4 + 1); ++col) {
                        if(row < 0 || row >= this.tiles.length || col < 0 || col >= this.tiles[row].length) continue;

                        MapCell cell = this.tiles[row][col];
                        if(cell == null) continue;

                        if(cell.unit == null) continue;

                        cells.addElement(cell);
                    }
                }
            }
            else {
                cells.addElement(tile);
            }

            int n;
            // Queued stage changes are only applied in the limited form, before trigger states are
            // re-evaluated.
            if(limited_range) {
                for(n = 0; n < cells.size(); ++n) {
                    this.applyQueuedActions((MapCell)cells.elementAt(n));
                }
            }

            // Each unit's fireRate, moveMode and attackMode are saved before updateTileState
            // overwrites them. In the unlimited form a newly matched unit gets a 5-tick countdown
            // instead of 127.
            byte[][] saved = new byte[cells.size()][];

            for(n = 0; n < saved.length; ++n) {
                MapCell cell = (MapCell)cells.elementAt(n);
                saved[n] = new byte[]{cell.unit.fireRate, cell.unit.moveMode, cell.unit.attackMode};
                this.updateTileState(cell);
                if(!limited_range && cell.unit.fireRate == 0) {
                    cell.unit.attackMode = 5;
                }
            }

            // Final state: a living unit left at fireRate 0 goes back to 1,1,0; a non-living one
            // that had fireRate 0 before gets its saved values back, and the limited form turns
            // its moveMode 1 into 0; anything else keeps what updateTileState set. So a non-living
            // idle unit at 1,1,0 that now matches ends at 0,1,127, and tick starts counting.
            for(n = 0; n < saved.length; ++n) {
                MapCell cell = (MapCell)cells.elementAt(n);
                if(cell.unit.fireRate == 0 && cell.unit.isAlive()) {
                    cell.unit.fireRate = 1;
                    cell.unit.moveMode = 1;
                    cell.unit.attackMode = 0;
                }
                else if(cell.unit.fireRate == 0 && saved[n][0] == 0) {
                    cell.unit.fireRate = saved[n][0];
                    cell.unit.moveMode = saved[n][1];
                    cell.unit.attackMode = saved[n][2];
                    if(limited_range && cell.unit.moveMode == 1) {
                        cell.unit.moveMode = 0;
                    }
                }
            }
        }
    }

    public final void save(OutputStream stream) throws IOException {
        // Writes the layout readMap expects: the level index, then for each cell in row-major
        // order 0 plus the unit's data, or 1 for no unit. Terrain isn't written; it is read from
        // the level file again on load.
        DataStreams.writeInt(stream, this.levelIndex);

        for(int i = 0; i < this.tiles.length; i++) {
            for(int j = 0; j < this.tiles[i].length; j++) {
                MapCell cell = this.tiles[i][j];

                if(cell.unit != null) {
                    stream.write(0);
                    cell.unit.writeTo(stream);
                }
                else {
                    stream.write(1);
                }
            }
        }
    }

    // 显示可选建筑的位置
    public final void drawBuildingMarkers(RenderCanvas canvas, int vpX, int vpY) {
        // Nothing is drawn in time slot 1. A building site with no living unit, outside locked
        // building-capable cities, is marked when part 2 (subtype 95) or part 1 (others) of its
        // current panel frame exists and has -99 in slot 1; slots 4 to 7 give the marker's width,
        // height and offset.
        if(GameState.currentTimeSlot() == 1) return;

        GameState.sync();

        for(int n = 0; n < buildingTiles.size(); n++) {
            MapCell tile=(MapCell)buildingTiles.elementAt(n);

            Card card = tile.getStage();
            City country = tile.getCard();
            if(country != null && country.locked == 1 && country.canBuild()) continue;
            // 有单位时，不显示
            if(tile.unit != null && tile.unit.isAlive()) continue;

            int[][] scale = game.panelBank.sets[card.power].getParts(tile.getDefenseValue());

            int group = (card.subType == 95) ? 2 : 1;
            if(group >= scale.length) continue;

            int[] frame = scale[group];
            if(frame[1] != -99) continue;

            canvas.setBlend(1, RenderCanvas.rgb(255, 0, 255), 255);
            canvas.setColor(RenderCanvas.rgb(64, 32, 16));

            int markX = tile.getDelta() + frame[6] + vpX;
            int markY = tile.getScore() + frame[7] + vpY;
            int w = frame[4];
            int h = frame[5];

            boolean withCross = false;
            if(group == 1) withCross = true;

            // Three nested ovals at rising opacity 100, 150 and 255: triple size from -w,-h, one
            // and a half size from -w/4,-h/4, then the frame size at the marker point. For w 8 and
            // h 6 they are 24x18 at -8,-6, 12x9 at -2,-1 and 8x6 at 0,0. Only part 1 sites get the
            // cross.
            canvas.setBlend(1, 100, 255);
            drawHighlight(canvas, markX - w, markY - h, w * 3, h * 3, withCross);

            canvas.setBlend(1, 150, 255);
            drawHighlight(canvas, markX - w * 1 / 4, markY - h * 1 / 4, w + w / 2, h + h / 2, withCross);

            canvas.setBlend(1, 255, 255);
            drawHighlight(canvas, markX, markY, w, h, withCross);

            canvas.setColor(RenderCanvas.rgb(128, 64, 32));
            canvas.setBlend(1, 255, 255);
            // A quarter-size dot at the centre, then blending is switched off for later drawing.
            canvas.drawOval(markX + w / 2, markY + h / 2, w / 4, h / 4);
            canvas.setBlend(0, 255, 0);
        }
    }

    // --------------------------------------------------------------------------
    // ----------------     关卡设置改变时 rebuild     ---------------
    // --------------------------------------------------------------------------

    public final void rebuild(boolean computeShapes) {
        // Bounds, shapes and lists come from the grid alone. The viewport sentinel then forces
        // updateViewport to recompute, weights are recomputed, and finally movement data is filled
        // in for each cell and direction.
        this.computeBounds();
        this.updateTileShapes(computeShapes);
        this.initTileLists();

        this.viewX = 0x7fffffff;
        this.viewY = 0x7fffffff;
        this.viewWidth = 0x7fffffff;
        this.viewHeight = 0x7fffffff;

        this.computeTileWeights(false);

        MapCell[][] cells = this.tiles;
        // 4个相邻方向的通行数据
        // passable: 是否可通行,  costs[0]: 基本代价, costs[1]: 加权代价
        for(int row = 0; row < tiles.length; row++) {
            for(int col = 0; col < tiles[row].length; col++) {
                MapCell map = tiles[row][col];

                // Cells with an empty cost table carry no movement data.
                if(map.costs.length == 0) continue;

                // For each direction, passable is 1 and both costs are -2 when the neighbour is
                // off the grid, or -1 when it is in range but null. A real neighbour gets base
                // cost 10 and a weighted cost of 10 times: 1, or 1001 when its city can build or
                // is locked, +100 when it is locked, +100 for a level gap of 2 or more, plus its
                // card weight. A same-level plain neighbour of weight 2 costs 30. Kind 20 or 34
                // neighbours are also marked impassable.
                for(int dl = 0; dl < GameState.directionOffsets.length; dl=dl+1) {
                    map.passable[dl] = 1;
                    map.costs[0][dl] = -2;
                    map.costs[1][dl] = -2;

                    int nbCol = map.getPosX() + GameState.directionOffsets[dl][0];
                    int nbRow = map.getPosY() + GameState.directionOffsets[dl][1];

                    if((nbRow >= 0 && cells.length > nbRow) && (nbCol >= 0 && cells[nbRow].length > nbCol)) {
                        MapCell neighbor = cells[nbRow][nbCol];

                        if(neighbor != null) {
                            Card nbCard = neighbor.getStage();
                            map.costs[0][dl] = -1;
                            map.costs[1][dl] = -1;
                            City nbCity = neighbor.getCard();
                            // 相邻格子所属城镇
                            int w_13;

                            if(nbCity != null && (nbCity.canBuild() || nbCity.locked == 1)) {
                                w_13 = 1001; // 相邻格子中有城镇
                            }
                            else {
                                w_13 = 1;
                            }

                            if(neighbor.isLocked()) w_13 = w_13 + 100;

                            // 高度差较大
                            if(2 <= Math.abs(map.getLevel() - neighbor.getLevel())) w_13 = w_13 + 100;

                            if(nbCard.matchesKind(20) || nbCard.matchesKind(34)) {
                                map.passable[dl] = 0;
                            }

                            w_13 = w_13 + nbCard.weight;

                            map.costs[0][dl] = 10;
                            map.costs[1][dl] = (short) (w_13 * 10);
                        }
                    }
                }
            }
        }
    }

    // =======================================================================

    // 代理对 findPath()

    public final PathNode [][] findPathWith(
            int mode,
            int start_x,
            int start_y,
            int end_x,
            int end_y,
            int direction,
            boolean bypass_blocked) {
        // Public entry to findPath; the mode goes back to 1 after the call.
        return this.findPath(mode,start_x,start_y,end_x,end_y,direction,bypass_blocked);
    }

    /**
     * Column count of row 0, which is the width of every row as parseMap builds them.
     */
    public final int getWidth() {
        return this.tiles[0].length;
    }

    // -----------------------------------------------------------------------

    // 找最近点，可以动作的点，便利性 API
    public final MapCell findNearestActionable(int pixel_x, int pixel_y) {
        // Searches actionTiles (kind 8) with findNearestTile's unit and groupId filter.
        return findNearestTile(this.actionTiles, pixel_x, pixel_y);
    }

    // 本图中属于同一城市的格子列表
    public final Vector tilesOfSameType(MapCell tile) {
        // Returns null when the tile is null or has no city; otherwise every cell with the same
        // cardIndex, the tile itself included, in row-major order.
        Vector list = null;

        if(tile != null && tile.getCard() != null) {
            list = new Vector();
            for(int i = 0; i < tiles.length; i++) {
                for(int j = 0; j < tiles[i].length; j++) {
                    if(tiles[i][j].cardIndex == tile.cardIndex) {
                        list.addElement(tiles[i][j]);
                    }
                }
            }
        }

        return list;
    }

    // 重新计算周围格子带来的加成; ignore_bonus 为 true 时返回每个单位的变化量
    public final Vector computeTileWeights(boolean ignore_bonus) {
        // First pass: for every cell with a unit, an existing extraStats array is snapshotted when
        // ignore_bonus is set, then replaced by zeros sized to the card's skill list; cards whose
        // luck isn't 1 become receivers. The second pass adds the neighbours' skill values. With
        // ignore_bonus, the snapshots become per-unit changes returned as Object[]{int[] change,
        // cell} pairs in receiver order; otherwise the result is null.
        Vector unitAreas = new Vector();
        Vector unit_bonuses = new Vector();
        int[] area_bonus = null;
        for(int n = 0; n < tiles.length; n++) {
            for(int m = 0; m < tiles[n].length; m++) {
                if(tiles[n][m].unit == null) continue;

                MapCell tile = tiles[n][m];
                Card card = tile.getStage();
                UnitState unit = tile.unit;
                area_bonus = null;
                if(ignore_bonus && unit.extraStats != null) {
                    area_bonus = new int[unit.extraStats.length];
                    for(int k = 0; k < area_bonus.length; k++) {
                        area_bonus[k] = unit.extraStats[k];
                    }
                }

                if(unit.extraStats != null) {
                    unit.extraStats = new short[card.skillIds.length];
                }

                if(card.luck != 1) {
                    if(ignore_bonus) {
                        unit_bonuses.addElement(new Object[]{area_bonus, tile});
                    }
                    unitAreas.addElement(tile);
                }
            }
        }

        for(int n = 0; n < unitAreas.size(); n++) {
            MapCell tile = (MapCell)unitAreas.elementAt(n);
            if(tile.unit == null) continue;

            int x = tile.getPosX();
            int y = tile.getPosY();

            int n1,n2;
            // Sources are the cells in the 9x9 square around a receiver, the receiver excluded,
            // that hold a non-living unit on a card whose luck isn't 0.
            for(n1 = y - 4; n1 < (y + 4 + 1); ++n1) {
                for(n2 = x - 4; n2 < (x + 4 + 1); ++n2) {
                    int dist = Math.abs(n2 - x) + (Math.abs(n1 - y));

                    if(n2 != x || n1 != y) {
                        if(n1 < 0 || n1 >= tiles.length || n2 < 0 || n2 >= tiles[n1].length) continue;

                        MapCell nb = tiles[n1][n2];
                        Card card = nb.getStage();
                        UnitState unit = nb.unit;
                        if(unit != null) {
                            if(card.luck == 0) continue;

                            if(unit.isAlive()) continue;

                            // 距离每远一格, 影响减半, 低于 25% 时为 0
                            int pct = 100;
                            int delta_n = 0;

                            // Strength halves for each tile of Manhattan distance beyond the first
                            // and drops to 0 below 25: distance 1 gives 100, 2 gives 50, 3 gives
                            // 25, and 4 or more gives 0. A skill value of 30 at distance 2 adds
                            // 15.
                            for(delta_n = 0; delta_n < (dist - 1); ++delta_n) {
                                pct = pct / 2;
                                if(pct < 25) {
                                    pct = 0;
                                    break;
                                }
                            }
                            for(delta_n = 0; delta_n < card.skillIds.length; ++delta_n) {
                                tile.unit.extraStats[delta_n] += card.skillIds[delta_n] * pct / 100;
                                // Each stat is clamped at zero after every addition.
                                if(tile.unit.extraStats[delta_n] < 0) tile.unit.extraStats[delta_n] = 0;
                            }
                        }
                    }
                }
            }
        }

        // unitAreas and unit_bonuses were filled together, so index n refers to the same cell in
        // both; each snapshot becomes new minus old.
        if(ignore_bonus) {
            for(int n = 0; n < unitAreas.size(); n++) {
                MapCell tile = (MapCell)unitAreas.elementAt(n);
                area_bonus = (int[])((Object[])unit_bonuses.elementAt(n))[0];
                for(int m = 0; m < area_bonus.length; m++) {
                    area_bonus[m] = tile.unit.extraStats[m] - area_bonus[m];
                }
            }

            return unit_bonuses;
        }

        return null;
    }

    // ********************************************************************************
    // *****************     画地形                 *****************
    // ********************************************************************************

    // 画平地上的 19/20/34 类格子以及地图边缘
    public final void drawTerrain(RenderCanvas g, int baseX, int baseY) {
        // Draws straight to the canvas instead of queueing. For visible cells outside
        // building-capable or locked cities at level 0, kinds 20 and 34 use the Card.selectedIndex
        // panel, and water (kind 19) uses its own panel, animated by phase unless its shape frame
        // is 0; the last row and last column also get edge strips from map set 11.
        MapCell environment = null;
        for(int row = this.visibleMinRow; row < this.visibleMaxRow; ++row) {
            for(int col = this.visibleMinCol; col < this.visibleMaxCol; ++col) {
                environment = this.tiles[row][col];
                Card card = environment.getStage();
                if ((environment.terrainType != 0)) {
                    City country = environment.getCard();
                    if(country == null || !country.canBuild()) {
                        if(country == null || country.locked != 1) {
                            int xPos = environment.getDelta() + baseX;
                            int yPos = environment.getRange() + baseY;

                            if(environment.getLevel() == 0) {
                                if(card.matchesKind(20) || card.matchesKind(34)) {
                                    game.panelBank.draw(g, xPos, yPos, game.cards[Card.selectedIndex].power, this.phase + environment.getDefenseValue());
                                }
                                else {
                                    if(card.matchesKind(19)) {
                                        if(environment.getDefenseValue() != 0) {
                                            game.panelBank.draw(g, xPos, yPos, game.cards[environment.getStageIndex()].power, this.phase + environment.getDefenseValue());
                                        }
                                        else {
                                            game.panelBank.draw(g, xPos, yPos, game.cards[environment.getStageIndex()].power, environment.getDefenseValue());
                                        }
                                    }
                                }
                            }

                            // Frame 0 edges the bottom row and frame 1 the right column, both
                            // placed 14 pixels below the cell position; a qualifying corner cell
                            // gets both.
                            if(this.tiles.length - 1 == row) {
                                game.mapBank.draw(g, xPos, yPos + 15 - 1, 11, 0);
                            }

                            if(this.tiles[0].length - 1 == col) {
                                game.mapBank.draw(g, xPos, yPos + 15 - 1, 11, 1);
                            }
                        }
                    }
                }
            }
        }
    }

    public final int getHeight() {
        return tiles.length;
    }

    public final MapCell getTileAt(int col, int row) {
        // Hides cells whose city can build.
        return this.getTile(col, row, false);
    }

    public final void refreshTile(MapCell tile) {
        // Always refreshes the whole 9x9 area around the tile.
        this.refreshTileArea(tile, true);
    }

    // 地图边缘上 20/34 类的格子
    public final Vector findBorderGates() {
        // Collects edge cells of kind 20 or 34 from the left column, right column, top row and
        // bottom row, in that order, so a qualifying corner cell appears twice. Cells whose city
        // can build are then removed, scanning backwards so removals don't skip entries.
        Vector gates = new Vector();

        Card mapTile;

        // 扫描左侧边
        for(int row = 0; row < tiles.length; row++) {
            mapTile = tiles[row][0].getStage();
            if(mapTile.matchesKind(20) || mapTile.matchesKind(34)) {
                gates.addElement(tiles[row][0]);
            }
        }

        // 扫描右侧边
        for(int row = 0; row < tiles.length; row++) {
            mapTile = tiles[row][tiles[0].length - 1].getStage();
            if(mapTile.matchesKind(20) || mapTile.matchesKind(34)) {
                gates.addElement(tiles[row][tiles[0].length - 1]);
            }
        }

        // 扫描顶部边
        for(int col = 0; col < tiles[0].length; col++) {
            mapTile = tiles[0][col].getStage();
            if(mapTile.matchesKind(20) || mapTile.matchesKind(34)) {
                gates.addElement(tiles[0][col]);
            }
        }

        // 扫描底部边
        for(int col = 0; col < tiles[0].length; col++) {
            mapTile = tiles[tiles.length - 1][col].getStage();
            if(mapTile.matchesKind(20) || mapTile.matchesKind(34)) {
                gates.addElement(tiles[tiles.length - 1][col]);
            }
        }

        for(int n=gates.size()-1; n >= 0; n--) {
            MapCell tile = (MapCell)gates.elementAt(n);
            City city = tile.getCard();
            if(city != null) {
                if(city.canBuild()) gates.removeElementAt(n);
            }
        }

        return gates;
    }

    public final void updateCursor() {
        // Places the cursor 30 right and 15 down from the first bucket 1 tile, or at 0,0 when the
        // bucket is empty; createMap uses the last tile instead.
        Vector header = this.tileBuckets[1];
        if(header.size() <= 0) {
            this.cursorX = 0;
            this.cursorY = 0;
        }

        if(header.size() > 0) {
            MapCell tile = (MapCell)header.elementAt(0);
            this.cursorX = tile.getDelta() + 30;
            this.cursorY = tile.getRange() + 30 - 15;
        }
    }

    // =======================================================================

    // 查找有部队的格子
    public final Vector getOpenCells() {
        // Lists cells holding any unit, living or not, except cells of cities that can build or
        // are locked.
        Vector list = new Vector();

        for(int row = 0; row < tiles.length; row++) {
            for(int col=0; col < tiles[row].length; col++) {
                MapCell tile = tiles[row][col];
                tile.getStage();
                City city = tile.getCard();
                if(city != null && (city.canBuild() || city.locked == 1)) continue;

                if(tile.unit != null) list.addElement(tile);
            }
        }

        return list;
    }

    public final MapCell findNearestUnit(int pixel_x, int pixel_y) {
        // Candidates are the bucket 1 tiles whether or not they hold a unit, compared by squared
        // distance in tile indices after the pixel point is converted; ties keep the earlier tile
        // and an empty bucket returns null.
        Vector candidates = this.tileBuckets[1];
        int bestDist = 0x7fffffff;
        int[] screen_tp = screenToTileIndex(pixel_x, pixel_y);
        MapCell best = null;

        for(int i3 = 0; i3 < candidates.size(); ++i3) {
            MapCell cell = (MapCell)candidates.elementAt(i3);
            int dx = cell.getPosX() - screen_tp[0];
            int dy = cell.getPosY() - screen_tp[1];
            int dist = (dx * dx) + (dy * dy);
            if(dist < bestDist) {
                bestDist = dist;
                best = cell;
            }
        }

        return best;
    }

    public final void release() {
        // Drops the category lists and empties every grid slot while the tiles array itself stays,
        // so no method that reads a cell may run afterwards.
        this.tileBuckets = null;
        this.selectableTiles = null;
        this.occupiedTiles = null;
        this.resourceTiles = null;
        this.baseTiles = null;
        this.actionTiles = null;
        this.clickTiles = null;
        this.hoverTiles = null;
        this.doorTiles = null;
        this.groundTiles = null;

        for(int row = 0; row < this.tiles.length; ++row) {
            for(int col = 0; col < this.tiles[row].length; ++col) {
                this.tiles[row][col] = null;
            }
        }

        GameState.forceGarbageCollect();
    }

    // 查找最近的边缘格子
    public final MapCell findNearestGate(int pixel_x, int pixel_y) {
        // Gates are collected again on every call and compared by squared tile-index distance;
        // duplicated corner cells don't change the result.
        Vector candidates = this.findBorderGates();
        int bestDist = 0x7fffffff;
        int[] screen_tp = screenToTileIndex(pixel_x, pixel_y);
        MapCell best = null;

        for(int i3 = 0; i3 < candidates.size(); ++i3) {
            MapCell cell = (MapCell)candidates.elementAt(i3);
            int dx = cell.getPosX() - screen_tp[0];
            int dy = cell.getPosY() - screen_tp[1];
            int dist = (dx * dx) + (dy * dy);
            if(dist < bestDist) {
                bestDist = dist;
                best = cell;
            }
        }

        return best;
    }
}
