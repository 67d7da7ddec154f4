/*
 * Small replacement of the TileView library's tile, written for this app from its callers.
 */
package lib.map.tiles;

public class Tile {

    private final int column, row;
    private final Object data;

    Tile(int column, int row, Object data) {
        this.column = column;
        this.row = row;
        this.data = data;
    }

    /** The data given to TileView.addDetailLevel for this tile's detail level. */
    public Object getData() {
        return data;
    }

    /** Column of the 256-pixel tile at its detail level. */
    public int getColumn() {
        return column;
    }

    /** Row of the 256-pixel tile at its detail level. */
    public int getRow() {
        return row;
    }
}
