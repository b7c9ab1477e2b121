/* Stand-in for the game client's window position manager: the windows registered by key. */
package com.torrodex.client.settings;

import com.torrodex.client.renderer.gui.WindowSerializer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SavePosManager {
    private final Map<WindowSerializer, String> customers =
            Collections.synchronizedMap(new LinkedHashMap<WindowSerializer, String>());

    public void registerAndRefresh(WindowSerializer window, String key) {
        customers.put(window, key);
    }

    /** The registered windows and their keys, for the stand-in client's verbs. */
    public Map<WindowSerializer, String> snapshot() {
        synchronized (customers) {
            return new LinkedHashMap<WindowSerializer, String>(customers);
        }
    }
}
