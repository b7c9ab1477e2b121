/* Stand-in for the game client's console window: typed lines go to the mods' console listeners. */
package com.torrodex.client.renderer.gui;

import org.gotti.wurmunlimited.modsupport.console.ModConsole;

public class ConsoleComponent extends WWindow {
    public ConsoleComponent() {
        super("Console");
    }

    public void handleInput(String line, boolean silent) {
        if (!ModConsole.handleInput(line, silent)) hud.consoleOutput("Unknown command");
    }
}
