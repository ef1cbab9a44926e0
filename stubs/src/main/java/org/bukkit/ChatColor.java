// Stand-in for the Bukkit API, not Bukkit's code: only what ChunkManager and bStats call.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    AQUA('b'),
    GRAY('7'),
    RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        // This keeps the code letter's case; Bukkit lowercases it.
        return textToTranslate.replaceAll("(?i)" + Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-or])", "\u00A7$1");
    }
}
