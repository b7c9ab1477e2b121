/* Stand-in for the mod loader's Configurable: configure gets the mod's properties file. */
package org.gotti.wurmunlimited.modloader.interfaces;

import java.util.Properties;

public interface Configurable {
    void configure(Properties properties);
}
