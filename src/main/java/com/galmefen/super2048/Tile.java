package com.galmefen.super2048;

/**
 * One tile on the board. Value 1 is the X tile of x tile mode; every other value is a power of
 * two.
 */
public class Tile {
    final int x;
    final int y;
    private final int value;

    public Tile(int x, int y, int value) {
        this.x = x;
        this.y = y;
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
