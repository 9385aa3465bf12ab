// Stand-in for the Origins999 plug-in's Data: what it keeps of each player.
package com.origins999;

public class Data {
    /** A player's chosen origin, by name; null before a choice. */
    public static class PlayerData {
        private final String origin;

        public PlayerData(String origin) {
            this.origin = origin;
        }

        public boolean hasChosenOrigin() { return origin != null; }
        public String getOrigin() { return origin; }
    }
}
