/* Stand-in for the game client's coloured piece of a chat line. */
package com.torrodex.shared.util;

public class MulticolorLineSegment {
    private final String text;

    public MulticolorLineSegment(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
