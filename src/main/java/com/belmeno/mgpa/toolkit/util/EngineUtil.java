/*
 * Detects the engine by trying to load each engine's entry class. Unity is tried first, then UE4,
 * with OTHER as the fallback; each constant carries a lowercase tag.
 */
package com.belmeno.mgpa.toolkit.util;

/**
 * Which engine hosts the game, told by the engine classes present.
 */
public class EngineUtil {
    public enum GameEngineType {
        UNITY("unity"),
        UE4("ue4"),
        OTHER("other");

        private final String tag;

        GameEngineType(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    public static GameEngineType getGameEngineType() {
        if (hasClass("com.unity3d.player.UnityPlayer")) {
            return GameEngineType.UNITY;
        }
        if (hasClass("com.epicgames.ue4.GameActivity")) {
            return GameEngineType.UE4;
        }
        return GameEngineType.OTHER;
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
