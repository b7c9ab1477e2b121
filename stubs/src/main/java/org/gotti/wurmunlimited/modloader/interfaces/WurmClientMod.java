/* Stand-in for the mod loader's marker interface of client mods. */
package org.gotti.wurmunlimited.modloader.interfaces;

public interface WurmClientMod {
}
