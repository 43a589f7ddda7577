// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** How a file configuration is written: the comment lines at the top of the file. */
public class FileConfigurationOptions {
    private List<String> header = Collections.emptyList();

    public List<String> getHeader() { return header; }

    public FileConfigurationOptions setHeader(List<String> header) {
        this.header = header == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(header));
        return this;
    }
}
