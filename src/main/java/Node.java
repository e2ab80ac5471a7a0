/**
 * A thing that moves: positions in pixels, speeds in pixels a frame.
 */
public class Node {

    public short x;
    public short y;
    public short moveX;
    public short moveY;
    public short targetX;
    public short targetY;

    public byte type;
    public byte animFrame;
    public byte col;
    public byte row;
    public byte speed;

    public short anim;
    public short delay;

    public long state;

    /**
     * Takes the next position, moves vertically toward the target, counts the delay down and
     * steps the animation.
     */
    public void update() {
        x = moveX;
        y = moveY;

        if ((state & (1L | 0x2000L)) != 0L) {
            // up, or thrown up
            moveY = (short) Math.max(y - speed, targetY);
        } else if ((state & 2L) != 0L) {
            moveY = (short) Math.min(y + speed, targetY);
        }

        if (delay > 0) {
            delay--;
        }

        animFrame = (byte) ((animFrame + 1) % MainCanvas.animData[anim].length);
    }

    /**
     * Ends the horizontal movement at the target.
     */
    public void stop() {
        state &= ~(4L | 8L);
        x = moveX = targetX;
    }

    public int[] getBounds() {
        return new int[]{x, y, x, y};
    }
}
