package dev.prisma.ac.physics;

/** Fonte dello stato dei blocchi usata dalla simulazione. */
public interface BlockSource {
    /** Cella alle coordinate date. */
    CellInfo cell(int dx, int dy, int dz);
}
