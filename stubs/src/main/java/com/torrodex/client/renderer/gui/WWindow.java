/* Stand-in for the game client's window: a title, one child component and a close button. */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.settings.WindowPosition;

public class WWindow extends WurmComponent implements WindowSerializer {
    private String title;
    protected boolean resizable;
    protected boolean closeable;
    private boolean rememberOpenStatus;
    private int flags;
    private WurmComponent component;

    public WWindow(String name) {
        this.title = name;
        setLocation(100, 100, 300, 200);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setComponent(WurmComponent component) {
        this.component = component;
        component.parent = this;
    }

    void closePressed() {
        hud.hideComponent(this);
    }

    public WindowPosition createPositionHints() {
        return new WindowPosition(x, y, width, height, flags | (hud != null && hud.isComponentEnabled(this) ? 4 : 0));
    }

    public void restorePositionHints(WindowPosition position) {
        setLocation(position.x, position.y, position.width, position.height);
        flags = position.flags & ~4;
    }

    @Override
    void describe(StringBuilder out) {
        out.append("== ").append(title).append(" at ").append(x).append(',').append(y)
                .append(" size ").append(width).append('x').append(height).append('\n');
        if (component != null) component.describe(out);
    }
}
