/* Stand-in for the game client's text panel: lines of text, the oldest dropped past maxLines. */
package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.List;

public class WurmTextPanel extends WurmComponent {
    public int maxLines = 100;
    private final List<String> lines = new ArrayList<String>();

    public WurmTextPanel(boolean scrollable) {
    }

    public void addLine(String text, float r, float g, float b) {
        lines.add(text);
        while (lines.size() > maxLines) lines.remove(0);
    }

    public void removeAllLines() {
        lines.clear();
    }

    public void gameTick() {
    }

    @Override
    void describe(StringBuilder out) {
        for (String line : lines) out.append("  ").append(line).append('\n');
    }
}
