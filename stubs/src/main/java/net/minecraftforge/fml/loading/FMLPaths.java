// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Fixes every path under the game directory; the host calls it before any mod class loads. */
    public static void loadAbsolutePaths(Path gameDir) {
        // Makes no directories; Forge creates the config folder here.
        for (FMLPaths path : values()) path.absolute = gameDir.toAbsolutePath().resolve(path.relative).normalize();
    }

    public Path get() {
        if (absolute == null) throw new IllegalStateException("FMLPaths read before the game directory was set");
        return absolute;
    }
}
