// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML, read and written through SnakeYAML with its comments kept. */
public class YamlConfiguration extends FileConfiguration {

    /** Builds Java values from parsed nodes. */
    private static final class Values extends SafeConstructor {
        /**
         * As a SafeConstructor, this builds only plain YAML types, so a mapping with a "==" key is
         * read into a section. Bukkit's constructor turns such a mapping into the
         * ConfigurationSerializable it names.
         */
        Values(LoaderOptions options) { super(options); }
        Object of(Node node) { return constructDocument(node); }
    }

    private static LoaderOptions loaderOptions() {
        LoaderOptions o = new LoaderOptions();
        o.setProcessComments(true);
        o.setMaxAliasesForCollections(Integer.MAX_VALUE);
        o.setCodePointLimit(Integer.MAX_VALUE);
        return o;
    }

    private static DumperOptions dumperOptions() {
        DumperOptions o = new DumperOptions();
        o.setProcessComments(true);
        o.setIndent(2);
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setWidth(Integer.MAX_VALUE);
        o.setAllowUnicode(true);
        return o;
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions lo = loaderOptions();
        Yaml yaml = new Yaml(new Values(lo), new Representer(dumperOptions()), dumperOptions(), lo);
        Node node;
        try {
            node = yaml.compose(new StringReader(contents));
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        // Comments at the top of the text stay as the first key's block comments, and
        // options().getHeader() keeps whatever was set before the load. Bukkit moves those header
        // comments into the header option.
        for (String key : getKeys(false)) set(key, null);
        if (node == null) return;
        if (!(node instanceof MappingNode mapping)) throw new InvalidConfigurationException("Top level is not a map.");
        try {
            read(mapping, this, new Values(lo));
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
    }

    /** Values into the section; comments left at the end of a nested block go to the next key. */
    private static void read(MappingNode mapping, ConfigurationSection into, Values values) {
        List<String> carried = new ArrayList<>();
        for (NodeTuple t : mapping.getValue()) {
            String key = String.valueOf(values.of(t.getKeyNode()));
            Node v = t.getValueNode();
            if (v instanceof MappingNode m) {
                read(m, into.createSection(key), values);
            } else {
                into.set(key, values.of(v));
            }
            List<String> block = new ArrayList<>(carried);
            block.addAll(lines(t.getKeyNode().getBlockComments()));
            into.setComments(key, block);
            List<String> inline = new ArrayList<>(lines(t.getKeyNode().getInLineComments()));
            inline.addAll(lines(v.getInLineComments()));
            into.setInlineComments(key, inline);
            carried = v instanceof MappingNode m ? lines(m.getEndComments()) : new ArrayList<>();
        }
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments == null) return out;
        for (CommentLine c : comments) {
            if (c.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String v = c.getValue();
                out.add(v.startsWith(" ") ? v.substring(1) : v);
            }
        }
        return out;
    }

    @Override public String saveToString() {
        DumperOptions o = dumperOptions();
        Yaml yaml = new Yaml(new Representer(o), o);
        StringBuilder out = new StringBuilder();
        for (String h : options().getHeader()) out.append(h.isEmpty() ? "#" : "# " + h).append('\n');
        if (!options().getHeader().isEmpty()) out.append('\n');
        if (getKeys(false).isEmpty()) return out.toString();
        StringWriter w = new StringWriter();
        yaml.serialize(write(this, yaml), w);
        return out.append(w).toString();
    }

    private static MappingNode write(ConfigurationSection section, Yaml yaml) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object v = section.get(key, null);
            Node keyNode = new ScalarNode(Tag.STR, key, null, null, DumperOptions.ScalarStyle.PLAIN);
            Node valueNode = v instanceof ConfigurationSection s ? write(s, yaml) : yaml.represent(v);
            keyNode.setBlockComments(comments(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = comments(section.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof MappingNode) keyNode.setInLineComments(inline);
            else valueNode.setInLineComments(inline);
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        if (lines.isEmpty()) return null;
        List<CommentLine> out = new ArrayList<>();
        for (String l : lines) {
            out.add(l == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, " " + l, type));
        }
        return out;
    }

    /** Reads the file; a missing file gives an empty configuration, a broken one is logged too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
