/* Stand-in for the game client's server connection: prints what goes to the server. */
package com.torrodex.client.comm;

import com.torrodex.shared.constants.PlayerAction;

import java.util.Arrays;

public class SimpleServerConnectionClass {
    public void sendAction(long source, long[] targets, PlayerAction action) {
        System.out.println("server <- action " + action.getId() + " from " + source + " on " + Arrays.toString(targets));
    }

    public void sendSingleAction(long source, long target, PlayerAction action) {
        System.out.println("server <- action " + action.getId() + " from " + source + " on " + target);
    }
}
