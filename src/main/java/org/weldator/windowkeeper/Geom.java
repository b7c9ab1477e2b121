/*
 * Computes a window's new top-left corner after the client area changes size, one axis at a time.
 * A small size change shifts or keeps the window. A window near an edge keeps its gap to that
 * edge. Any other window keeps its centre at the same fraction of the width or height. The result
 * is then clamped inside the new area.
 */
package org.weldator.windowkeeper;

/**
 * Geometry used to re-place a window when the client's resolution changes.
 */
public final class Geom {
    private Geom() {}

    /**
     * One axis of the placement algorithm.
     */
    private static int axis(int p, int s, int oldE, int newE, int tol) {
        final int e = oldE - (p + s);
        final int diff = newE - oldE;
        int r;
        if (Math.abs(diff) <= tol) {         // difference inside margin of error
            r = (e < p) ? (p + diff) : p;
        } else if (e < p && e <= oldE / 4) { // closer to the right edge
            r = newE - s - e;
        } else if (p <= e && p <= oldE / 4) { // closer to the left edge
            r = p;
        } else {                             // keep the window's position proportional
            // Example: p=400, s=200, going from 1000 to 2000: the centre at 500 scales to 1000, so
            // r = 900.
            r = Math.round((p + s / 2.0f) * newE / oldE - s / 2.0f);
        }
        if (r > newE - s) r = newE - s;
        if (r < 0) r = 0;
        return r;
    }

    /** New {@code {x, y}} for a window moved from {@code oldW×oldH} to {@code newW×newH}. */
    public static int[] place(int x, int y, int w, int h,
                              int oldW, int oldH, int newW, int newH, int tol) {
        if (oldW <= 0 || oldH <= 0) { oldW = newW; oldH = newH; } // nothing recorded -> identity
        if (w > newW) w = newW;
        if (h > newH) h = newH;
        return new int[]{axis(x, w, oldW, newW, tol), axis(y, h, oldH, newH, tol)};
    }
}
