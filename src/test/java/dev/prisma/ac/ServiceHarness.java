/*
 * Test base for the service tests: edits config.yml by structure and reloads the plugin, flags a
 * player on demand, and pulls entity ids out of server output. config parses the whole YAML file
 * into nested maps, sets each dotted key and writes the file back, so any value type can be set,
 * including a whole map. flag assumes the player has already joined.
 */
package dev.prisma.ac;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Harness for the service jobs: config edits with a reload, a quick flag, the plugin's files, waits. */
abstract class ServiceHarness extends Harness {

    /** Sets config.yml values by dotted key (pairs: key, value), as an admin edits the file, then /prisma reload. */
    @SuppressWarnings("unchecked")
    protected void config(Object... pairs) {
        Path file = dir.resolve("plugins/PrismaAC/config.yml");
        try {
            // The file is loaded whole into nested maps; comments in it do not survive the dump
            // below.
            Map<String, Object> root = new Yaml().load(Files.readString(file, StandardCharsets.UTF_8));
            for (int i = 0; i < pairs.length; i += 2) {
                // "checks.invalid.mitigate" splits into checks, invalid, mitigate; every part but
                // the last names a section.
                String[] key = ((String) pairs[i]).split("\\.");
                Map<String, Object> at = root;
                // A missing section is created empty. A key that already exists must hold a map,
                // or the cast fails.
                for (int k = 0; k < key.length - 1; k++) at = (Map<String, Object>) at.computeIfAbsent(key[k], x -> new LinkedHashMap<>());
                // The value is stored as the Java object it is, so a Map given here replaces the
                // whole subsection, as punish.ladder does in the tests.
                at.put(key[key.length - 1], pairs[i + 1]);
            }
            DumperOptions style = new DumperOptions();
            // Block style writes the file nested line by line, the way it is written by hand.
            style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            Files.writeString(file, new Yaml(style).dump(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The reload is what makes the plugin read the written file.
        expect("reloaded", "/prisma reload");
    }

    /** The player (already joined) sends a pitch beyond 90 degrees: Aim invalid flags it at once. */
    protected String flag(String name) {
        // confirm readies the player, the 0 0 look sets a normal view, then pitch 95 is sent.
        return run("confirm " + name, "look " + name + " 0 0", "look " + name + " 0 95", "tick 1");
    }

    /** The entity id the server gave a player or entity, from the join or spawn line in out. */
    protected static String idIn(String out) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("with entity id (\\d+)").matcher(out);
        // The test fails with the whole output when no entity id line is found.
        assertTrue(m.find(), out);
        return m.group(1);
    }
}
