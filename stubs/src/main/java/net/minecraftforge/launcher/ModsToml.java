// Stand-in for Forge's and Minecraft's launch: the reader of a mod file's META-INF/mods.toml.
package net.minecraftforge.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata of a mod file: its top-level keys and one table per {@code [[mods]]} entry. Reads the
 * part of TOML a mods.toml uses: comments, {@code [[table]]} headers, and keys with quoted strings,
 * multi-line {@code '''} strings, booleans or numbers as values.
 */
public record ModsToml(Map<String, String> file, List<Map<String, String>> mods) {
    /** Reads the mods.toml at the given path. */
    public static ModsToml read(Path path) throws IOException {
        Map<String, String> file = new LinkedHashMap<>();
        List<Map<String, String>> mods = new ArrayList<>();
        Map<String, String> table = file;
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                table = new LinkedHashMap<>();
                if (line.equals("[[mods]]")) mods.add(table);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) throw new IOException(path + ":" + (i + 1) + ": expected key=value");
            String key = line.substring(0, eq).strip();
            String value = line.substring(eq + 1).strip();
            if (value.startsWith("'''") || value.startsWith("\"\"\"")) {
                String quote = value.substring(0, 3);
                StringBuilder text = new StringBuilder(value.substring(3));
                while (text.indexOf(quote) < 0 && ++i < lines.size()) text.append('\n').append(lines.get(i));
                int end = text.indexOf(quote);
                if (end < 0) throw new IOException(path + ": unterminated string for " + key);
                value = text.substring(0, end).strip();
            } else if (value.startsWith("\"") || value.startsWith("'")) {
                int end = value.indexOf(value.charAt(0), 1);
                if (end < 0) throw new IOException(path + ":" + (i + 1) + ": unterminated string");
                value = value.substring(1, end);
            } else {
                int comment = value.indexOf('#');
                if (comment >= 0) value = value.substring(0, comment).strip();
            }
            table.put(key, value);
        }
        return new ModsToml(file, mods);
    }
}
