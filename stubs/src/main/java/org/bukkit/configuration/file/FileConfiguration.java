// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration that is read from and written to text. */
public abstract class FileConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    @Override public Configuration getDefaults() { return defaults; }
    /**
     * Null is accepted here. Bukkit's MemoryConfiguration.setDefaults rejects null with
     * IllegalArgumentException.
     */
    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    public FileConfigurationOptions options() { return options; }

    public abstract String saveToString();

    /** Replaces every value with the ones in the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[8192];
        try (Reader r = reader) {
            for (int n; (n = r.read(buf)) > 0; ) text.append(buf, 0, n);
        }
        loadFromString(text.toString());
    }
}
