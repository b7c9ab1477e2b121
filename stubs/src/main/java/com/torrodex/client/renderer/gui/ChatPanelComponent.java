/* Stand-in for the game client's chat panel: each line is printed under its tab. */
package com.torrodex.client.renderer.gui;

import com.torrodex.shared.util.MulticolorLineSegment;

import java.util.List;

public class ChatPanelComponent {
    public void addText(String tab, List<MulticolorLineSegment> segments, boolean notify) {
        StringBuilder text = new StringBuilder();
        for (MulticolorLineSegment segment : segments) text.append(segment.getText());
        System.out.println("[" + tab + "] " + text);
    }

    public void addText(String tab, String text, float r, float g, float b, boolean notify) {
        System.out.println("[" + tab + "] " + text);
    }
}
