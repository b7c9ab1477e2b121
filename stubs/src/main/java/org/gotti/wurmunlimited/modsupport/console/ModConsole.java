/* Stand-in for the mod support library's ModConsole; handleInput is the client console's side. */
package org.gotti.wurmunlimited.modsupport.console;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModConsole {
    private static final List<ConsoleListener> LISTENERS = new CopyOnWriteArrayList<ConsoleListener>();

    private ModConsole() {
    }

    public static void addConsoleListener(ConsoleListener listener) {
        LISTENERS.add(listener);
    }

    /** Offers a typed line to the listeners in order; false when none takes it. */
    public static boolean handleInput(String input, boolean silent) {
        for (ConsoleListener listener : LISTENERS) {
            if (listener.handleInput(input, silent)) return true;
        }
        return false;
    }
}
