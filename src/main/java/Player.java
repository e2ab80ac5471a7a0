/**
 * The figure at the bottom that pulls blocks down and throws them up.
 */
public class Player extends Node {

    // sizes set by MainCanvas.layout()
    public static byte offsetX;
    public static byte offsetY;
    public static byte speed;
    public static short groundY;
    public static short floorY;
    public static byte startX;
    public static byte[] bounds;
    public static byte frameStep;
    public static byte jumpHeight;
    public static byte maxHeight;
    public static byte stepHeight;

    /** What the player holds to throw, and how many. */
    public byte carriedType;
    public int carriedCount;
    public CodeLabel carried;

    /** Bit 0x100: what is held are items (thrown as kind 1). */
    public long flags;

    public void update() {
        super.update();

        // Once delay reaches 0 the catching bit 0x80 is cleared and animation 0 shows again; while
        // delay runs, a set 0x80 shows animation 2.
        if (delay == 0) {
            state &= ~0x80L;
            anim = 0;
        } else if ((state & 0x80L) != 0L) {
            // catching
            anim = 2;
        }
    }

    /**
     * Resets animFrame so the new animation starts from its first frame.
     */
    public void setSlot(int slot) {
        anim = (short) slot;
        animFrame = 0;
    }

    /**
     * bounds holds left and top offsets from x and y, then width and height; x 10, y 0 and {2, 3,
     * 8, 12} give {12, 3, 20, 15}.
     */
    public int[] getBounds() {
        int left = x + bounds[0];
        int top = y + bounds[1];

        return new int[]{left, top, left + bounds[2], top + bounds[3]};
    }
}
