/* Stand-in for the game client's interface of windows whose place is saved. */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.settings.WindowPosition;

public interface WindowSerializer {
    WindowPosition createPositionHints();

    void restorePositionHints(WindowPosition position);
}
