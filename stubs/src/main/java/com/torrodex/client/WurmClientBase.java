/* Stand-in for the game client's base: the profile manager of the character playing. */
package com.torrodex.client;

import java.io.File;

public class WurmClientBase {
    private static final ProfileManager PROFILES = new ProfileManager();

    public static ProfileManager getProfileManager() {
        return PROFILES;
    }

    /** The character's profile folder lives under players/ in the working folder. */
    public static final class ProfileManager {
        public volatile String character = "";

        public File getWindowPositionsFile(int width, int height) {
            File windows = new File(System.getProperty("user.dir"), "players/" + character + "/windows");
            windows.mkdirs();
            return new File(windows, "windows_" + width + "x" + height + ".txt");
        }
    }
}
