/*
 * Stores a w-by-h grid of one-byte flags in row-major order; setBit writes 1 at w * Y + X and
 * getBit reports whether that cell holds 1.
 */
package com.brivorio.android.lepton;

public class AlphaBitMap {
    private int h;
    private byte[] bitmap;
    private int currWordIndex = 0;
    private long v = 0;
    private int w;

    public AlphaBitMap(int iW, int iH) {
        this.w = iW;
        this.h = iH;
        this.bitmap = new byte[this.w * this.h];
    }

    public void setBit(int X, int Y) {
        this.bitmap[this.w * Y + X] = 1;
    }

    public boolean getBit(int X, int Y) {
        return this.bitmap[this.w * Y + X] == 1;
    }

    public void print() {
        // Prints one digit per 8-by-8 block from its top-left cell only, so a 16x16 map prints two
        // lines of two digits.
        for (int y = 0; y < this.h; y += 8) {
            for (int x = 0; x < this.w; x += 8) {
                System.out.print(getBit(x, y) ? "1" : "0");
            }
            System.out.println();
        }
    }

    public void close() {
    }
}
