/*
 * Tracks an axis-aligned 3D box and decides whether it lies wholly outside a screen-space cull
 * range. Points given to put widen the min and max fields, and getCorner derives the eight corners
 * from those extents unless an indexed put has already created coords. The cull range is static
 * state shared by every box and set by setScreenRange. isCulled resets the static clip counters
 * and then tests the corners with onScreen, so two isCulled calls running at once would share one
 * set of counters.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.lang.reflect.Array;

public class BoundingBox {
    private static String TAG = "Lepton";
    /**
     * Per-side tallies of corners outside the range: 0 and 1 for x above and below, 2 and 3 for y,
     * 4 for depth above 1, and 5 for depth below -1.
     */
    public static int clipCounter0;
    public static int clipCounter1;
    public static int clipCounter2;
    public static int clipCounter3;
    public static int clipCounter4;
    public static int clipCounter5;
    private static float cullRange_MaxX;
    private static float cullRange_MaxY;
    private static float cullRange_MinX;
    private static float cullRange_MinY;
    public float[][] coords = null;
    /**
     * Minimums start at positive infinity and maximums at negative infinity, so the first point
     * put sets both bounds on every axis.
     */
    public float minZ = Float.POSITIVE_INFINITY;
    public float minY = Float.POSITIVE_INFINITY;
    public float minX = Float.POSITIVE_INFINITY;
    public float maxZ = Float.NEGATIVE_INFINITY;
    public float maxY = Float.NEGATIVE_INFINITY;
    public float maxX = Float.NEGATIVE_INFINITY;

    static {
        cullRange_MinX = -1.0f;
        cullRange_MaxX = 1.0f;
        cullRange_MinY = -1.0f;
        cullRange_MaxY = 1.0f;
    }

    public void put(int index, float x, float y, float z) {
        if (this.coords == null) {
            // Once coords exists, getCorner returns these stored slots instead of deriving corners
            // from the extents, so a slot never given an indexed put reads as null.
            this.coords = (float[][]) Array.newInstance(Float.TYPE, 8, 3);
        }
        put(x, y, z);
        this.coords[index] = corner(x, y, z);
    }

    public void put(float x, float y, float z) {
        if (x > this.maxX) {
            this.maxX = x;
        }
        if (x < this.minX) {
            this.minX = x;
        }
        if (y > this.maxY) {
            this.maxY = y;
        }
        if (y < this.minY) {
            this.minY = y;
        }
        if (z > this.maxZ) {
            this.maxZ = z;
        }
        if (z < this.minZ) {
            this.minZ = z;
        }
    }

    public float[] getCorner(int idx) {
        if (this.coords == null) {
            this.coords = (float[][]) Array.newInstance(Float.TYPE, 8, 3);
            // Bit 2 of the index picks maxX, bit 1 picks maxY and bit 0 picks maxZ; for example, 5
            // is binary 101 and gives maxX, minY, maxZ.
            this.coords[0] = corner(this.minX, this.minY, this.minZ);
            this.coords[1] = corner(this.minX, this.minY, this.maxZ);
            this.coords[2] = corner(this.minX, this.maxY, this.minZ);
            this.coords[3] = corner(this.minX, this.maxY, this.maxZ);
            this.coords[4] = corner(this.maxX, this.minY, this.minZ);
            this.coords[5] = corner(this.maxX, this.minY, this.maxZ);
            this.coords[6] = corner(this.maxX, this.maxY, this.minZ);
            this.coords[7] = corner(this.maxX, this.maxY, this.maxZ);
        }
        return this.coords[idx];
    }

    public static void setScreenRange(LeptonObject frame) {
        if (frame != null) {
            // Each bound is clamped to the range -1 to 1, so X0 = -1.5 and X1 = 0.4 give a range
            // of -1 to 0.4; a null frame restores the full range.
            cullRange_MinX = Math.max(frame.mirrorScreenBB_X0, -1.0f);
            cullRange_MaxX = Math.min(frame.mirrorScreenBB_X1, 1.0f);
            cullRange_MinY = Math.max(frame.mirrorScreenBB_Y0, -1.0f);
            cullRange_MaxY = Math.min(frame.mirrorScreenBB_Y1, 1.0f);
            return;
        }
        cullRange_MinX = -1.0f;
        cullRange_MaxX = 1.0f;
        cullRange_MinY = -1.0f;
        cullRange_MaxY = 1.0f;
    }

    // Projects the point with the column-major matrix m and tests it against the cull range,
    // counting on which side it was clipped.
    public static boolean onScreen(float x, float y, float z, float[] m) {
        float nz;
        // Entries 3, 7, 11 and 15 form the matrix's fourth row and give the homogeneous w by which
        // each of the other three rows is divided.
        float wc = (m[3] * x) + (m[7] * y) + (m[11] * z) + m[15];
        float nx = (((m[0] * x) + (m[4] * y)) + (m[8] * z) + m[12]) / wc;
        float ny = (((m[1] * x) + (m[5] * y)) + (m[9] * z) + m[13]) / wc;
        float nz2 = (((m[2] * x) + (m[6] * y)) + (m[10] * z) + m[14]) / wc;
        // A NaN coordinate, as from 0 divided by 0, skips every test and counts the point as on
        // screen, so the box is kept.
        if (Float.isNaN(nx) || Float.isNaN(ny)) {
            nz = nz2;
        } else {
            nz = nz2;
            if (!Float.isNaN(nz)) {
                // Depth at or past 1 returns true before the range test, so such a point keeps the
                // box visible.
                if (nz >= 1.0f) {
                    return true;
                }
                // Depth between -1 and 0 fails this test but adds no depth count; for example, nx
                // 0.5, ny 0.5, nz -0.5 returns false without touching any counter.
                if (nx > cullRange_MaxX || nx < cullRange_MinX || ny > cullRange_MaxY || ny < cullRange_MinY || nz > 1.0f || nz < 0.0f) {
                    if (nx > cullRange_MaxX) {
                        clipCounter0++;
                    } else if (nx < cullRange_MinX) {
                        clipCounter1++;
                    }
                    if (ny > cullRange_MaxY) {
                        clipCounter2++;
                    } else if (ny < cullRange_MinY) {
                        clipCounter3++;
                    }
                    if (nz > 1.0f) {
                        clipCounter4++;
                        return false;
                    }
                    if (nz >= -1.0f) {
                        return false;
                    }
                    clipCounter5++;
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    public boolean isCulled(float[] m) {
        // The counters are static and only ever grow inside onScreen, so they must be zeroed
        // before the eight corners are tested.
        clipCounter0 = 0;
        clipCounter1 = 0;
        clipCounter2 = 0;
        clipCounter3 = 0;
        clipCounter4 = 0;
        clipCounter5 = 0;
        if (onScreen(this.minX, this.minY, this.minZ, m)) {
            return false;
        }
        if (onScreen(this.minX, this.minY, this.maxZ, m)) {
            return false;
        }
        if (onScreen(this.minX, this.maxY, this.minZ, m)) {
            return false;
        }
        if (onScreen(this.minX, this.maxY, this.maxZ, m)) {
            return false;
        }
        if (onScreen(this.maxX, this.minY, this.minZ, m)) {
            return false;
        }
        if (onScreen(this.maxX, this.minY, this.maxZ, m)) {
            return false;
        }
        if (onScreen(this.maxX, this.maxY, this.minZ, m)) {
            return false;
        }
        if (onScreen(this.maxX, this.maxY, this.maxZ, m)) {
            return false;
        }
        // All eight corners lie outside, but the box is culled only if one side clipped all eight;
        // four corners only to the right and four only above give counts of 4 and 4, so the box is
        // kept.
        return clipCounter0 == 8 || clipCounter1 == 8 || clipCounter2 == 8 || clipCounter3 == 8 || clipCounter4 == 8 || clipCounter5 == 8;
    }

    public void print() {
        // Logs the extents at warning level as min : max pairs for x, y and z.
        Log.w(TAG, this.minX + " : " + this.maxX + "  " + this.minY + " : " + this.maxY + "  " + this.minZ + " : " + this.maxZ);
    }

    private float[] corner(float x, float y, float z) {
        // Returns a new three-element array on each call, so stored corners never share storage.
        return new float[]{x, y, z};
    }
}
