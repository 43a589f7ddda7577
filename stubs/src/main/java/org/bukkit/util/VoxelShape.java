// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A block's shape: boxes in the block's local coordinates (0..1 for a full cube). */
public class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(Collection<BoundingBox> boxes) {
        List<BoundingBox> copy = new ArrayList<>();
        for (BoundingBox b : boxes) copy.add(b.clone());
        this.boxes = Collections.unmodifiableList(copy);
    }

    public Collection<BoundingBox> getBoundingBoxes() {
        List<BoundingBox> out = new ArrayList<>();
        for (BoundingBox b : boxes) out.add(b.clone());
        return out;
    }

    public boolean overlaps(BoundingBox other) {
        for (BoundingBox b : boxes) if (b.overlaps(other)) return true;
        return false;
    }
}
