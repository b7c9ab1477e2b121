/* Stand-in for the game client's tree list row. */
package com.torrodex.client.renderer.gui;

public abstract class TreeListItem {
    abstract String getName();

    abstract String getParameter(int index);

    abstract int compareTo(TreeListItem other, int sortOn);
}
