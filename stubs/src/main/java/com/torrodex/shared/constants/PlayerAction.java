/* Stand-in for the game's action constants; a few of them, one without a display name. */
package com.torrodex.shared.constants;

public final class PlayerAction {
    public static final PlayerAction IMPROVE = new PlayerAction((short) 192, "Improve", "improve");
    public static final PlayerAction REPAIR = new PlayerAction((short) 193, "Repair", "repair");
    public static final PlayerAction MINE_FORWARD = new PlayerAction((short) 145, null, "mine");
    public static final PlayerAction CUT_DOWN = new PlayerAction((short) 96, "Cut down", "cut");

    private final short id;
    private final String name;
    private final String bind;

    public PlayerAction(short id, String name, String bind) {
        this.id = id;
        this.name = name;
        this.bind = bind;
    }

    public short getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBind() {
        return bind;
    }
}
