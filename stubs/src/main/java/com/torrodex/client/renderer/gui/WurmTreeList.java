/* Stand-in for the game client's tree list: rows with one text per column, sorted on a column. */
package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WurmTreeList<T extends TreeListItem> extends WurmComponent {
    private final String[] columns;
    private final List<T> items = new ArrayList<T>();
    private boolean keepAutoSorted;
    private int sortOn;

    public WurmTreeList(String name, int[] widths, String[] columns) {
        this.columns = columns;
    }

    public void setKeepAutoSorted(boolean keepAutoSorted) {
        this.keepAutoSorted = keepAutoSorted;
    }

    public void setSortOn(int sortOn) {
        this.sortOn = sortOn;
        recalcLines();
    }

    /**
     * This stub keeps the items in one flat list and ignores parent, so no item is nested under
     * another as rows of the client's tree list are.
     */
    public void addTreeListItem(T item, T parent) {
        items.add(item);
        recalcLines();
    }

    public void removeTreeListItem(T item) {
        items.remove(item);
    }

    public void recalcLines() {
        if (!keepAutoSorted) return;
        Collections.sort(items, new Comparator<T>() {
            public int compare(T a, T b) {
                return a.compareTo(b, sortOn);
            }
        });
    }

    @Override
    void describe(StringBuilder out) {
        for (T item : items) {
            out.append("  ").append(item.getName());
            for (int i = 0; i < columns.length; i++) {
                out.append(" | ").append(columns[i]).append(": ").append(item.getParameter(i));
            }
            out.append('\n');
        }
    }
}
