// Stand-in for Forge 1.20.1, not Forge itself: physical side.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT }
