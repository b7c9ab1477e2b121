/*
 * Holds the mod's two switches, set by configure and read elsewhere.
 */
package org.weldator.vigil;

public final class VigilConfig {

	public static volatile boolean enabled = true;

	public static volatile boolean openAtStart = true;

	private VigilConfig() {
	}
}
