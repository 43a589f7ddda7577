/*
 * snapshot of one block place, built in steps: the constructor fixes the movement flags at the
 * use, and each with* method attaches one optional group of data and returns the same object, so
 * calls can be chained in any order. hasGeometry, isStamped and hasRawClick tell which groups were
 * attached, since unattached fields keep their defaults. The mark* methods and lateWait record
 * grading progress on the same instance after it is built.
 */
package dev.prisma.ac.data;

/**
 * snapshot of one block place: the movement state at the use, plus optional ray-cast geometry,
 * packet stamps, raw click data and the use stamp.
 */
public final class PlaceInfo {

    private final double angle;
    private final boolean sprinting, sneaking, jumpedRecently, movedRecently;
    private final boolean onSneakBorder;

    private double feetX, feetY, feetZ;
    /**
     * eyeHeights and range hold these defaults until withGeometry overwrites them, so a place
     * without geometry still reports one eye height of 1.62 and a range of 4.5.
     */
    private double[] eyeHeights = {1.62};
    private double[] againstBox;
    private int faceX, faceY, faceZ;
    private double[] cursor;
    private boolean extendedShape;
    private double range = 4.5;
    private double moveX, moveZ;
    private float yaw;
    private boolean scaffolding, geometry;

    /** packet stamps of the use. */
    private boolean stamped;
    private int rotationSeq, flyingSeq;
    private long clientTick;

    /** raw use-packet click data. */
    private boolean rawClick;
    /**
     * both stay -1 until withClick runs, so -1 here means no raw click data was attached.
     */
    private int rawFace = -1, insideBlock = -1;
    private float rawCursorX, rawCursorY, rawCursorZ;
    private boolean fullCube;
    private boolean irregularShape;

    /** the use stamp this place is graded against */
    private TickTape.UseStamp tape;

    private boolean orderExempt;

    /** set once the respective verdict has been made. */
    private volatile boolean rotationJudged, orderJudged;

    /** whether the held item was a block. */
    private boolean blockItem = true;

    /**
     * closedSeen can only go from false to true; lateWaits counts calls to lateWait.
     */
    private boolean closedSeen;
    private int lateWaits;

    public PlaceInfo(double angle, boolean sprinting, boolean sneaking,
                     boolean jumpedRecently, boolean movedRecently, boolean onSneakBorder) {
        this.angle = angle;
        this.sprinting = sprinting;
        this.sneaking = sneaking;
        this.jumpedRecently = jumpedRecently;
        this.movedRecently = movedRecently;
        this.onSneakBorder = onSneakBorder;
    }

    /** attaches the ray-cast geometry. */
    public PlaceInfo withGeometry(double feetX, double feetY, double feetZ, double[] eyeHeights,
                                  double[] againstBox, int faceX, int faceY, int faceZ,
                                  double[] cursor, boolean extendedShape, double range,
                                  double moveX, double moveZ, float yaw, boolean scaffolding) {
        this.feetX = feetX;
        this.feetY = feetY;
        this.feetZ = feetZ;
        // the caller's arrays for eye heights, against box and cursor are stored by reference, so
        // later changes to them show through the getters.
        this.eyeHeights = eyeHeights;
        this.againstBox = againstBox;
        this.faceX = faceX;
        this.faceY = faceY;
        this.faceZ = faceZ;
        this.cursor = cursor;
        this.extendedShape = extendedShape;
        this.range = range;
        this.moveX = moveX;
        this.moveZ = moveZ;
        this.yaw = yaw;
        this.scaffolding = scaffolding;
        // set last so hasGeometry reports true only after every geometry field above has been
        // written; until then feet, face and move values read as zero and againstBox and cursor as
        // null.
        this.geometry = true;
        return this;
    }

    public double getAngle() { return angle; }
    public boolean isSprinting() { return sprinting; }
    public boolean isSneaking() { return sneaking; }
    public boolean hasJumpedRecently() { return jumpedRecently; }
    public boolean hasMovedRecently() { return movedRecently; }
    public boolean isOnSneakBorder() { return onSneakBorder; }
    public boolean hasGeometry() { return geometry; }

    public PlaceInfo withStamp(int rotationSeq, int flyingSeq, long clientTick) {
        // without this flag the three stamps below read as zero, which cannot be told apart from
        // real zero stamps.
        this.stamped = true;
        this.rotationSeq = rotationSeq;
        this.flyingSeq = flyingSeq;
        this.clientTick = clientTick;
        return this;
    }
    public boolean isStamped() { return stamped; }

    public PlaceInfo withClick(int rawFace, float cursorX, float cursorY, float cursorZ, int insideBlock) {
        // marks the raw click fields as filled; the cursor values stay 0 until this runs.
        this.rawClick = true;
        this.rawFace = rawFace;
        this.rawCursorX = cursorX;
        this.rawCursorY = cursorY;
        this.rawCursorZ = cursorZ;
        this.insideBlock = insideBlock;
        return this;
    }
    /**
     * fullCube and irregularShape default to false when their with* methods are never called.
     */
    public PlaceInfo withFullCube(boolean fullCube) { this.fullCube = fullCube; return this; }
    public PlaceInfo withIrregularShape(boolean irregularShape) { this.irregularShape = irregularShape; return this;  }
    public boolean isIrregularShape() { return irregularShape; }
    public boolean hasRawClick() { return rawClick; }
    public int getRawFace() { return rawFace; }
    public float getRawCursorX() { return rawCursorX; }
    public float getRawCursorY() { return rawCursorY; }
    public float getRawCursorZ() { return rawCursorZ; }
    public int getInsideBlock() { return insideBlock; }
    public boolean isFullCube() { return fullCube; }

    /**
     * the use stamp and its order exemption are set together, so a later call replaces both.
     */
    public PlaceInfo withTape(TickTape.UseStamp tape, boolean orderExempt) {
        this.tape = tape;
        this.orderExempt = orderExempt;
        return this;
    }
    public TickTape.UseStamp getTape() { return tape; }
    public boolean isOrderExempt() { return orderExempt; }

    public PlaceInfo withBlockItem(boolean blockItem) { this.blockItem = blockItem; return this; }
    public boolean isBlockItem() { return blockItem; }
    public boolean isClosedSeen() { return closedSeen; }
    public void markClosedSeen() { this.closedSeen = true; }
    /**
     * pre-increments and returns the new count, so the first call returns 1 and the second 2; the
     * count is never reset.
     */
    public int lateWait() { return ++lateWaits; }

    public boolean isRotationJudged() { return rotationJudged; }
    public void markRotationJudged() { this.rotationJudged = true; }
    public boolean isOrderJudged() { return orderJudged; }
    public void markOrderJudged() { this.orderJudged = true; }

    public int getRotationSeq() { return rotationSeq; }
    public int getFlyingSeq() { return flyingSeq; }
    public long getClientTick() { return clientTick; }
    public double getFeetX() { return feetX; }
    public double getFeetY() { return feetY; }
    public double getFeetZ() { return feetZ; }
    public double[] getEyeHeights() { return eyeHeights; }
    public double[] getAgainstBox() { return againstBox; }
    public int getFaceX() { return faceX; }
    public int getFaceY() { return faceY; }
    public int getFaceZ() { return faceZ; }
    public double[] getCursor() { return cursor; }
    public boolean isExtendedShape() { return extendedShape; }
    public double getRange() { return range; }
    public double getMoveX() { return moveX; }
    public double getMoveZ() { return moveZ; }
    public float getYaw() { return yaw; }
    public boolean isScaffolding() { return scaffolding; }
}
