/*
 * Records one node for a grid search: column and row, cost and estimate starting at
 * Integer.MAX_VALUE, a predecessor of -1 and a cleared visited byte.
 */
package battle;

public final class PathNode {
    public byte col;
    public int cost;
    public int estimate;
    public byte prevCol;
    public byte prevRow;
    public byte row;
    public byte visited;

    public PathNode(int col, int row) {
        this.cost = Integer.MAX_VALUE;
        this.estimate = Integer.MAX_VALUE;
        this.col = (byte) col;
        this.row = (byte) row;
        this.prevCol = (byte) -1;
        this.prevRow = (byte) -1;
        this.visited = (byte) 0;
    }

    public PathNode() {
    }
}
