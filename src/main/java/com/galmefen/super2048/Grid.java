package com.galmefen.super2048;

import java.util.ArrayList;
import java.util.List;

/**
 * The board and the copy of it taken before the last move. Cells are field[x][y], x the column
 * and y the row; null is an empty cell.
 */
public class Grid {
    public Tile[][] field;
    public Tile[][] undoField;

    public Grid(int sizeX, int sizeY) {
        field = new Tile[sizeX][sizeY];
        undoField = new Tile[sizeX][sizeY];
    }

    public List<int[]> getAvailableCells() {
        List<int[]> cells = new ArrayList<int[]>();
        for (int xx = 0; xx < field.length; xx++) {
            for (int yy = 0; yy < field[0].length; yy++) {
                if (field[xx][yy] == null) {
                    cells.add(new int[] {xx, yy});
                }
            }
        }
        return cells;
    }

    public boolean isCellWithinBounds(int x, int y) {
        return x >= 0 && x < field.length && y >= 0 && y < field[0].length;
    }

    public static Tile[][] copy(Tile[][] source) {
        Tile[][] copy = new Tile[source.length][];
        for (int xx = 0; xx < source.length; xx++) {
            copy[xx] = source[xx].clone();
        }
        return copy;
    }
}
