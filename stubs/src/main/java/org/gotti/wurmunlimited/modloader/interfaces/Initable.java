/* Stand-in for the mod loader's Initable: init runs after every mod is configured. */
package org.gotti.wurmunlimited.modloader.interfaces;

public interface Initable {
    void init();
}
