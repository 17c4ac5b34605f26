// Stand-in for Mojang's authlib, not authlib itself: a player's profile, offline (a name only).
package com.mojang.authlib;

public class GameProfile {
    private final String name;

    public GameProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
