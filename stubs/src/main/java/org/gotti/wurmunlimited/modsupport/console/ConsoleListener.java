/* Stand-in for the mod support library's console listener: true when the line was taken. */
package org.gotti.wurmunlimited.modsupport.console;

public interface ConsoleListener {
    boolean handleInput(String input, Boolean silent);
}
