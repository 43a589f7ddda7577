package dev.prisma.ac.staff;

import dev.prisma.ac.log.DataFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads a data-folder YAML file and applies its version migration first, so
 * an older file's text is upgraded before it is parsed.
 */
final class DataYaml {

    private DataYaml() {}

    /**
     * Read {@code file} as YAML, upgrading its text through {@link DataFiles}
     * first. The migration runs in memory; the file on disk is not rewritten here.
     *
     * @throws IOException            the file cannot be read.
     * @throws InvalidConfigurationException the resulting text is not valid YAML.
     */
    static YamlConfiguration load(File file, DataFiles.Kind kind)
            throws IOException, InvalidConfigurationException {
        // The whole file is read as UTF-8 before migration.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A null result means no migration text was produced, and the original text is parsed as
        // it stands.
        String upgraded = DataFiles.upgradeText(kind, text);
        YamlConfiguration yml = new YamlConfiguration();
        yml.loadFromString(upgraded != null ? upgraded : text);
        return yml;
    }
}
