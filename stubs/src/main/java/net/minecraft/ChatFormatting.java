// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, DARK_RED, GOLD, GRAY, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE, BOLD, ITALIC
}
