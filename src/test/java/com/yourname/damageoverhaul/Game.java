/*
 * Test helper for the JSON config files under config/damageoverhaul in a game directory.
 */
package com.yourname.damageoverhaul;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads and writes the config files under a game directory. */
final class Game {
    private Game() {}

    static Path configDir(Path gameDir) {
        return gameDir.resolve("config/damageoverhaul");
    }

    static JsonObject read(Path gameDir, String file) throws IOException {
        // The file must hold a JSON object; getAsJsonObject throws otherwise.
        return JsonParser.parseString(Files.readString(configDir(gameDir).resolve(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static void write(Path gameDir, String file, String json) throws IOException {
        // Creates the folder, so a test can write a file before the host has made it.
        Files.createDirectories(configDir(gameDir));
        Files.writeString(configDir(gameDir).resolve(file), json, StandardCharsets.UTF_8);
    }

    static String text(java.util.List<String> lines) {
        return String.join("\n", lines);
    }
}
