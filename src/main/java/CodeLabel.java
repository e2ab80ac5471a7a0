/**
 * Runs one grid piece as a per-frame state machine: bits of the inherited long state word mark
 * direction of travel and each stage of attaching, merging, clearing and fusing, and update()
 * tests them in a fixed order. A piece in flight reaches a column through attach, which for most
 * pieces calls finish; finish places it with Builder.placeOnGrid and calls linkChain to merge
 * fitting pieces into the target and push the rest up. schedule, emit and propagate spread a clear
 * across same-typed neighbours with growing delays, and collect scores pickups that touch the
 * player. Shared game state sits in Builder (grid, phase, score, events, pendingCount), while
 * heldCount, flags and timer are per-piece counters read by scoring, merging and the fuse
 * countdown.
 */
public class CodeLabel extends Node {

    public static byte savedSlot;
    /**
     * Speed given to non-stack pieces when they start falling during phase 3; shared by every
     * instance.
     */
    public static byte fallSpeed;
    public static byte savedFlag;
    public static int counter;
    public static byte lastOpcodeB;

    public static byte lastOpcodeI;
    public static byte lastStackKind;
    /**
     * Speed given to every piece that linkChain sends rising or pushes.
     */
    public static byte chainSpeed;
    /**
     * Cap for the per-frame speed-up of falling pickups (state 0x4000000) in phase 3.
     */
    public static byte itemFallSpeed;

    /**
     * Selects between kind 0 and kind 1 behaviour; most methods branch on it before looking at
     * type.
     */
    public byte kind;
    /**
     * Fit bits from computeFlags; linkChain merges a piece into another when other has 2 and the
     * piece has 1, other has 8 and the piece has 2, other is type 4, or the piece has 16.
     */
    public byte flags;
    /**
     * 0 means free, 1 marked (isMarked) and 2 or more held (isHeld); linkChain adds the number of
     * merged pieces to it and collect squares it for points.
     */
    public byte heldCount;
    /**
     * Frames left on the fuse or setTimer countdown; update lowers it by one per frame, stopping
     * at 0.
     */
    public short timer;

    /**
     * Hit box as {x offset, y offset, width, height} relative to the piece position, shared by
     * every instance and read by getBounds.
     */
    public static byte[] bounds;

    // sizes set by MainCanvas.layout()
    public static int scale;
    public static byte rowHeight, boxHeight, boxGap, smallGap, tinyGap, titleHeight, itemGap, labelHeight;

    /**
     * computeFlags and initTimer run last because both read the kind, type and state set above.
     */
    public CodeLabel(int blockKind, int blockType, int startState, int slot, int startX, int startY, int endX, int endY, int gridCol, int gridRow, int moveSpeed) {
        kind = (byte)blockKind;
        super.type = (byte)blockType;
        state = startState;
        setSlot(slot);
        // A non-empty animation starts on a random frame below its length.
        if(MainCanvas.animData[super.anim].length < 1)
            new StringBuffer().append("oh, oh: ").append(toString()).toString();
        else
            animFrame = (byte)MainCanvas.randomBelow(MainCanvas.animData[super.anim].length);
        super.x = moveX = (short)startX;
        y = super.moveY = (short)startY;
        // Direction bits in the start state pre-shift the move position by one step: bit 2 adds to
        // moveY, bit 1 subtracts, bit 4 subtracts from moveX and bit 8 adds.
        if((state & 2L) != 0L)
            super.moveY += speed;
        if((state & 1L) != 0L)
            super.moveY -= speed;
        if((state & 4L) != 0L)
            moveX -= speed;
        if((state & 8L) != 0L)
            moveX += speed;
        super.targetX = (short)endX;
        super.targetY = (short)endY;
        col = (byte)gridCol;
        row = (byte)gridRow;
        speed = (byte)moveSpeed;
        heldCount = 0;
        timer = 0;
        delay = 0;
        computeFlags();
        initTimer(blockType, true);
    }

    /**
     * Only kind 0 pieces get this; a fused piece (0x1000000) draws a fresh countdown, from 384 to
     * 444 when created and from 288 to 348 when fused later by markFused.
     */
    private void initTimer(int blockType, boolean initial) {

        if(kind != 0) return;

        if(blockType == 3)
            state |= 0x20L;

        if((state & 0x1000000L) != 0L)
            timer = (short)(initial ? MainCanvas.randomRange(384, 444) : MainCanvas.randomRange(288, 348));
    }

    /**
     * The flag branches below run in this order and several can fire in one frame, so moving a
     * branch changes which flags a later one sees.
     */
    public void update() {
        super.update();

        // A piece flagged 0x200000 starts falling toward Builder.topY once its delay has run out,
        // unless it is already falling.
        if(((state & 0x200000L) != 0L) && (delay <= 0) && ((state & 2L) == 0L)) {
            state |= 2L;
            if(Builder.phase == 3 && !isStackPart())
                speed = fallSpeed;
            super.targetY = Builder.topY;
        }

        // A rising piece flagged 0x4000 leaves the grid and the entity list as soon as it reaches
        // its target height.
        if(((state & 0x4000L) != 0L) && (y <= super.targetY))
            remove();

        if((state & 1L) != 0L) {
            if(y <= super.targetY) {
                state &= -2L;
                assignDefault();
            }
            // Rising pickups lose one speed per frame and turn into falling pieces on the frame
            // after speed reaches 0; a pickup at speed 3 goes 3, 2, 1, 0 and then flips.
            if((state & 0x4000000L) != 0L)
                if(speed == 0) {
                    state &= -2L;
                    state |= 2L;
                    super.targetY = Builder.topY;
                } else {
                    speed--;
                }
        }

        if((state & 2L) != 0L) {

            // Falling pickups in phase 3 gain one speed per frame until they reach itemFallSpeed.
            if((state & 0x4000000L) != 0L)
                if(Builder.phase == 3 && speed < itemFallSpeed)
                    speed++;

            // Landing in phase 2 starts phase 3 through Builder.beginRound with the round timer
            // reset and signal 2048 sent; a landed pickup then waits 12 frames via schedule (phase
            // 3, type other than 6) or emits at once.
            if(y >= super.targetY) {

                state &= -3L;

                if(Builder.phase == 2) {
                    Builder.beginRound();
                    Builder.roundTimer = 0;
                    Builder.phase = 3;
                    Builder.signal(2048);
                }

                if((state & 0x4000000L) != 0L) {
                    if(Builder.phase == 3 && super.type != 6) {
                        state |= 0x40L;
                        schedule(12);
                    } else {
                        emit();
                    }
                } else
                if((state & 0x200000L) != 0L) {
                    scheduleNow();
                }
            }
        }

        // Horizontal moves step by speed and stop once x reaches or passes targetX.
        if((state & 4L) != 0L) {
            if(super.x <= super.targetX)
                stop();
            else
                moveX -= speed;
        }

        if((state & 8L) != 0L) {
            if(super.x >= super.targetX)
                stop();
            else
                moveX += speed;
        }

        // A piece in flight toward a column (0x2000) attaches when it reaches its target height or
        // its box overlaps the lowest piece in that column.
        if((state & 0x2000L) != 0L) {

            CodeLabel target = Builder.lowestInColumn(col);

            // Kind 1 pieces of type 8 or 1 step toward row 0 past pieces that are inactive and not
            // awaiting a chain step, stopping at row 0 or when no piece is found.
            if((kind == 1) && ((super.type == 8) || (super.type == 1))) {
                for(; (target != null) && (!target.isActive()) && (target.state & 0x80L) == 0L && target.row != 0; target = Builder.blockAt(target.col, target.row - 1));
            }
            if(y == super.targetY || target != null && MainCanvas.rectsOverlap(target.getBounds(), getBounds())) {
                attach(target);
            }
        }

        // A pushed piece (0x40000) that reaches its height swaps to 0x80000, which stops linkChain
        // from merging into it, and raises event bit 4.
        if((state & 0x40000L) != 0L && y <= super.targetY) {
            state &= -262145L;
            state |= 0x80000L;
            Builder.events |= 4;
        }

        // Second chain stage, armed by the first with delay 6: a piece that took a 0x10000 piece
        // is held and shows effects; a held piece clears itself (type 4) or raises event 8;
        // otherwise the default look returns and a 0x2000000 piece restarts its countdown at 52
        // frames.
        if((state & 0x8000L) != 0L && delay == 0) {
            state &= -32769L;

            if((state & 0x10000L) != 0L) {
                hold();
                Builder.events |= 0x20;
                Builder.spawnEffect(53, 3, super.x << 8, y << 8);
                Builder.spawnEffect(54, 3, super.x << 8, y << 8);
            } else {

                if(isHeld()) {
                    if(super.type == 4)
                        scheduleNow();
                    else
                        Builder.events |= 8;
                } else {
                    assignDefault();

                    if((state & 0x2000000L) != 0L) {
                        state |= 0x40L;
                        setTimer(52);
                    }
                }
            }
        }
        // First chain stage: with 0x100000, fit bit 2 and an active row−1 neighbour, the chain
        // moves into that neighbour, which inherits 0x100000 and any 0x20000, and update runs
        // again at once so this piece takes a second full step this frame.
        if((state & 0x80L) != 0L && delay == 0) {
            state &= -129L;
            CodeLabel above = Builder.blockAt(col, row - 1);
            if(((state & 0x100000L) != 0L) && (flags & 2) == 2 && above != null && above.isActive()) {
                above.state |= 0x100000L;

                if((state & 0x20000L) != 0L)
                    above.state |= 0x20000L;
                // The y term is (above.y + cellSize) << 8 because + binds tighter than <<.
                Builder.spawnEffect(43, 3, above.x << 8, above.y + Builder.cellSize << 8);
                linkChain(above);
                update();
            } else {
                // Otherwise the chain ends here: a 0x100000 piece with fit bit 8 or type 4 is held
                // and pendingCount set to 2, and bit 0x20 is dropped unless the piece is held or
                // took a 0x10000 piece.
                if(((state & 0x100000L) != 0L) && ((flags & 8) == 8 || super.type == 4)) {
                    hold();
                    Builder.pendingCount = 2;
                }
                if(!isHeld() && (state & 0x10000L) == 0L)
                    state &= -33L;
                state |= 32768L;
                delay = 6;
            }
        }

        // Pickups are collected on touching the player; types 3 to 5 and 7 play sound 6, the rest
        // sound 7.
        if((state & 0x4000000L) != 0L && MainCanvas.rectsOverlap(getBounds(), Builder.player.getBounds())) {
            if(super.type >= 3 && super.type <= 5 || super.type == 7)
                MainCanvas.playSound(6);
            else
                MainCanvas.playSound(7);

            collect();
        }

        if((state & 0x20000L) != 0L)
            Builder.spawnEffect(57, 1, super.x << 8, y << 8);

        // A fused piece sets 0x40 when its countdown hits 24 and raises event bit 0x40 on every
        // frame it sits at 0.
        if(timer > 0)
            timer--;

        if((state & 0x1000000L) != 0L)
        {
            if(timer == 24)
            {
                state |= 0x40L;
            }
            else
            if(timer == 0 && (state & 0x1000000L) != 0L)
            {
                Builder.events |= 0x40;
            }
            // Frame ((col+1)*(row+1) + frameCounter) % 5 puts neighbours out of step; col 2, row 1
            // on frame 10 gives (6 + 10) % 5 = 1.
            Builder.spawnEffect(56, 0, super.x << 8, y << 8, ((col + 1) * (row + 1) + MainCanvas.instance.frameCounter) % 5);
        }

        // A setTimer countdown fuses the piece when it ends, but a held piece waits until it is no
        // longer held.
        if((state & 0x2000000L) != 0L && timer == 0 && !isHeld()) {
            markFused();
        }

        // Bit 0x8000000 acts once: when the timer ends it is cleared and the default animation
        // returns.
        if((state & 0x8000000L) != 0L && timer == 0) {
            state &= -0x8000001L;
            assignDefault();
        }

    }

    /**
     * grid is indexed [row][col]; an off-grid piece clears no cell but is still removed from the
     * entity list.
     */
    public void remove() {
        if((col >= 0) && (col < Builder.grid[0].length) && (row >= 0) && (row < Builder.grid.length)) {
            Builder.grid[row][col] = null;
        }
        Builder.removeEntity(this);
    }

    /**
     * With x 40, y 60 and bounds {-8, -8, 16, 16} the result is left 32, top 52, right 48, bottom
     * 68.
     */
    public int[] getBounds() {
        int left = super.x + bounds[0];
        int top = y + bounds[1];
        int right = left + bounds[2];
        int bottom = top + bounds[3];

        return new int[] {
            left, top, right, bottom
        };
    }

    /**
     * The animation index is slot plus type, so slot 21 with type 2 gives 23; the frame restarts
     * at 0.
     */
    public void setSlot(int slot) {
        super.anim = (short)(slot + super.type);
        animFrame = 0;
    }

    /**
     * Stack parts are kind 0 pieces of types 0, 1, 2, 7 and 8, the types computeFlags gives fit
     * bits to.
     */
    public boolean isStackPart() {

        if(kind != 0) return false;

        return super.type == 0 || super.type == 1 || super.type == 2 || super.type == 7 || super.type == 8;
    }

    /**
     * schedule sets 0x100 and emit sets 0x200, so a piece stops being active from the moment it is
     * scheduled.
     */
    public boolean isActive() {
        return (state & 0x4000L) == 0L && (state & 0x100L) == 0L && (state & 0x200L) == 0L;
    }

    /**
     * The argument is not read; the answer depends on grid position, activity, stack type and both
     * timer bits.
     */
    public boolean isFusable(int i) {
        return Builder.isInGrid(col, row) && isActive() && isStackPart() && (state & 0x1000000L) == 0L && (state & 0x2000000L) == 0L;
    }

    private boolean isMarked()
    {
        return heldCount == 1;
    }

    public boolean isHeld() {
        return heldCount >= 2;
    }

    public void hold() {
        heldCount = 2;
    }

    /**
     * Adds the given bits plus 0x20000 only to an active, untimed stack part and reports whether
     * it did.
     */
    public boolean markIfFree(long bits) {
        if(isStackPart() && isActive() && (state & 0x1000000L) == 0L && (state & 0x2000000L) == 0L) {
            state |= bits | 0x20000L;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Merges pieces, starting with this one and stepping to row + 1, into other while they fit;
     * each merged piece rises and is flagged for removal, its marks pass to other, and pieces past
     * the run are pushed up by the same number of cells.
     */
    public void linkChain(CodeLabel other) {

        // A null other returns at once, which finish relies on when attach found no piece.
        if((other == null) || (other.kind != 0) || (!other.isActive()) || !Builder.isInGrid(other.col, other.row))
            return;

        CodeLabel cur = this;
        int count = 0;

        // walk down the column while the blocks still fit onto the other one
        while((cur != null) && ((other.state & 0x80000L) == 0L) &&
            (((other.flags & 2) == 2 && (cur.flags & 1) == 1) ||
             ((other.flags & 8) == 8 && (cur.flags & 2) == 2) ||
             other.type == 4 ||
             cur.flags == 16))
        {

            // Targets spread with count: the first merged piece rises one cell, the second two,
            // the third three.
            count++;
            cur.state |= 0x4000L | 0x20L | 1L;

            // A marked piece makes other held, a kind 1 type 1 piece gives other 0x10000, listed
            // high bits pass on, and a fused piece fuses other.
            if(cur.isMarked())
                other.hold();
            if(cur.kind == 1 && cur.type == 1)
                other.state |= 0x10000L;
            if((cur.state & 0x20000L) != 0L)
                other.state |= 0x20000L;
            if((cur.state & 0x10000000L) != 0L)
                other.state |= 0x10000000L;
            if((cur.state & 0x20000000L) != 0L)
                other.state |= 0x20000000L;
            if((cur.state & 0x40000000L) != 0L)
                other.state |= 0x40000000L;
            if((cur.state & 0x1000000L) != 0L)
                other.markFused();
            cur.targetY -= Builder.cellSize * count;
            cur.speed = chainSpeed;

            if((cur.state & 0x80000L) == 0L) {

                CodeLabel above;
                if(Builder.isInGrid(other.col, other.row - 1))
                    above = Builder.blockAt(other.col, other.row - 1);
                else
                    above = null;

                // If other has fit bit 2, took no 0x10000 piece and its row−1 neighbour has fit
                // bit 8 or type 4, other gets 0x100000 and the walk stops with cur still on the
                // merged piece.
                if((other.flags & 2) == 2 && (other.state & 0x10000L) == 0L && other.isActive() && above != null && ((above.flags & 8) == 8 || above.type == 4) && above.isActive()) {
                    other.state |= 0x100000L;
                    break;
                }
            }

            cur = Builder.blockAt(cur.col, cur.row + 1);
        }

        if(count > 0) {

            // The chain stage is armed only while other has no 0x80 yet; with count 3 it gets
            // delay 6 and heldCount rises by 3.
            if((other.state & 0x80L) == 0L) {
                other.state |= 0x80L | 0x20L;
                if((state & 0x1000000L) != 0L)
                    other.markFused();
                other.setSlot(3);
                other.delay = (short)(2 * count);
                other.heldCount += count;
            }

            // Pieces already leaving or already pushed are skipped, so after a break the merged
            // piece itself is passed over.
            while(cur != null) {
                if((cur.state & 0x40000L) == 0L && (cur.state & 0x4000L) == 0L) {
                    cur.stop();
                    cur.state &= -3L;
                    cur.state |= 0x40000L | 1L;
                    cur.speed = chainSpeed;
                    cur.targetY -= Builder.cellSize * count;
                }
                cur = Builder.blockAt(cur.col, cur.row + 1);
            }

        }
    }

    /**
     * The mask clears bits 1, 2, 4, 8, 0x20 and 0x40 and keeps every other flag, including 0x10
     * and 0x80.
     */
    public void reset() {
        stop();
        state &= 0xffffffffffffff90L;
        delay = 0;
    }

    public void scheduleNow() {
        schedule(0);
    }

    /**
     * Leaves both chain stages and sets 0x100 and 0x20, making the piece inactive; in phase 3 a
     * type 4 piece is held with event 0x10, and an unfused piece adds one to pendingCount.
     */
    public void schedule(int frames) {

        if(!isActive()) return;

        state &= ~0x8000L & ~0x80L;
        state |= 288L;

        delay = (short)frames;

        if(Builder.phase == 3) {

            if(super.type == 4) {
                hold();
                Builder.events |= 0x10;
            }

            if((state & 0x1000000L) == 0L)
                Builder.pendingCount++;
        }
    }

    /**
     * Swapping 0x100 for 0x200 keeps the piece inactive while the effect is chosen from kind, type
     * and the fused bit.
     */
    public void emit() {

        state &= -257L;
        state |= 512L;
        MainCanvas.playSound(10);

        if(kind == 0) {
            if((state & 0x1000000L) == 0L && (super.type == 0 || super.type == 7 || super.type == 1 || super.type == 3 || super.type == 5 || super.type == 2 || super.type == 8))
                if(((state & 0x200000L) != 0L) && delay <= 0 && super.type != 3 && super.type != 5) {
                    // Frames is 8 to 15; ((player.x − x) << 8) / frames covers the gap in that
                    // many steps, so a gap of 30 over 12 frames gives 640 per step.
                    int frames = 8 + MainCanvas.randomBelow(8);

                    Builder.spawnBurst(31, 0, frames, super.x << 8, y << 8, (Builder.player.x - super.x << 8) / frames, -frames << 8, 0, frames / 4 << 8, super.type, 0);
                } else {

                    Builder.spawnEffect(41, 0, super.x << 8, y << 8, super.type);
                }
            if((state & 0x1000000L) != 0L)
                Builder.spawnEffect(40, 0, super.x << 8, y << 8, 6);
            if(super.type == 4)
                Builder.spawnEffect(52, 3, super.x << 8, y << 8);
        } else if(kind == 1)
            if(super.type == 6)
                Builder.spawnEffect(49, 0, super.x << 8, y << 8);
            else
                Builder.spawnEffect(58, 0, super.x << 8, y << 8, super.type);

        delay = 2;

        // In phase 3 a non-kind-1 piece is queued for matching when marked, fused, or carrying
        // 0x20000 without being held.
        if(Builder.phase == 3 && kind != 1 && (isMarked() || (state & 0x1000000L) != 0L || (state & 0x20000L) != 0L && !isHeld())) {
            Builder.queueMatch(this);
        }

    }

    /**
     * Each matching piece is scheduled before its four neighbours are tried with 3 more frames, so
     * pieces one, two and three steps from a start at 0 wait 3, 6 and 9; scheduling first ends
     * recursion at visited pieces.
     */
    public void propagate(int type, int delay, boolean onScreen) {

        // A kind 0 type 5 piece passes each neighbour its own type, so any active neighbour
        // matches.
        boolean fireOverride = kind == 0 && super.type == 5;

        if(!isActive()) return;

        if((super.type == type) || (fireOverride)) {

            schedule(delay);

            CodeLabel left = Builder.blockAt(col - 1, row);
            if(left != null)
                left.propagate(((fireOverride) ? left.type : super.type), delay + 3, true);

            CodeLabel right = Builder.blockAt(col + 1, row);
            if(right != null)
                right.propagate(((fireOverride) ? right.type : super.type), delay + 3, true);

            CodeLabel up = Builder.blockAt(col, row - 1);
            // Only the row−1 neighbour is checked against the grid before recursing.
            if((up != null) && (Builder.isInGrid(up.col, up.row)))
                up.propagate(((fireOverride) ? up.type : super.type), delay + 3, true);

            CodeLabel down = Builder.blockAt(col, row + 1);
            if(down != null)
                down.propagate(((fireOverride) ? down.type : super.type), delay + 3, true);

        }
    }

    /**
     * Kind 0 uses slot 12 when marked and 21 otherwise, kind 1 uses 30, and other kinds keep their
     * animation.
     */
    private void assignDefault() {
        if(kind == 0) {
            if(isMarked())
                setSlot(12);
            else
                setSlot(21);
        } else
        if(kind == 1)
            setSlot(30);
    }

    /**
     * A piece with flags 0 is merged only into a type 4 piece.
     */
    private void computeFlags() {

        if(kind == 0) {

            if(super.type == 0)
                flags = 1;
            else
            if(super.type == 1)
                flags = 2;
            else
            if(super.type == 7)
                flags = 2;
            else
            if(super.type == 2)
                flags = 8;
            else
            if(super.type == 8)
                flags = 8;
            else
                flags = 0;
        } else
            if(super.type == 1)
                flags = 16;
            else
                flags = 0;
    }

    private void collect()
    {
        collect(0);
    }

    /**
     * A piece of kind other than 1 only resets the player's animation and stays in the entity
     * list.
     */
    public void collect(int dy) {
        y += dy;
        state &= ~0x1000L;

        if(kind != 1) {
            Builder.player.setSlot(0);
            return;
        }

        Builder.player.state |= 0x80L;
        Builder.player.delay = 9;

        // Type 6 costs 2000 points and, in adventure or trial levels, adds 4 to goalCount.
        if(super.type == 6) {

            if(Builder.levelType == Builder.ADVENTURE || Builder.levelType == Builder.TRIAL)
                Builder.goalCount += 4;

            int penalty = 2000;

            Builder.score -= penalty;

            Builder.spawnEffect(46, 3, super.x << 8, Builder.player.y - Builder.labelOffset << 8, -penalty);

        } else if(super.type >= 3 && super.type <= 5 || super.type == 7) {

            // Points are heldCount² × (50 + bonus + 10), or + 15 while comboTimer runs or for type
            // 7; heldCount 3 with bonus 0 and no combo gives 9 × 60 = 540.
            if(heldCount != 0) {
                if(Builder.levelType == Builder.ADVENTURE || Builder.levelType == Builder.TRIAL)
                    Builder.goalCount -= heldCount;
                int points = (heldCount * heldCount * ((50 + Builder.bonus + ((Builder.comboTimer <= 0 && super.type != 7) ? 10 : 15))));
                if(super.type == 7)
                    Builder.comboTimer = 120;
                Builder.score += points;
                Builder.spawnEffect(45, 3, super.x << 8, (Builder.player.y - 30 - (heldCount * 2)) << 8, points);
                if(super.type == 7) {
                    Builder.spawnEffect(48, 3, MainCanvas.centerX << 8, MainCanvas.centerY << 8);
                }
            }
            Builder.clearedCount++;
            Builder.spawnEffect(42, 0, super.x << 8, y << 8);
        } else {

            // Type 0 adds 3 of carried type 8, types 1 and 2 add 1 of their own type; a different
            // carried type is replaced.
            if(super.type == 0)
            {
                if(Builder.player.carriedType == 8)
                    Builder.player.carriedCount += 3;
                else
                {
                    Builder.player.carriedCount = 3;
                    Builder.player.carriedType = 8;
                }
            } else
            if(super.type == 1)
            {
                if(Builder.player.carriedType == super.type)
                    Builder.player.carriedCount++;
                else
                {
                    Builder.player.carriedCount = 1;
                    Builder.player.carriedType = super.type;
                }
            } else
            if(super.type == 2)
            {
                if(Builder.player.carriedType == super.type)
                    Builder.player.carriedCount++;
                else
                {
                    Builder.player.carriedCount = 1;
                    Builder.player.carriedType = 2;
                }
            }

            if(Builder.levelType == Builder.ADVENTURE || Builder.levelType == Builder.TRIAL)
                Builder.goalCount -= heldCount;
            // This branch always adds 10, so heldCount 0 scores 0; the carried count is then
            // capped at 127.
            int points = (heldCount * heldCount * ((50 + Builder.bonus + 10)));
            Builder.score += points;
            Builder.spawnEffect(45, 3, super.x << 8, (Builder.player.y - 30 - (heldCount * 2)) << 8, points);
            if(Builder.player.carriedCount > 127)
                Builder.player.carriedCount = 127;
        }
        if(this == Builder.player.carried)
            Builder.player.carried = null;
        Builder.removeEntity(this);
    }

    /**
     * Lines the piece up one cell past other on the next row, or at fieldTop + halfCell with its
     * row unchanged when there is no other.
     */
    private void attach(CodeLabel other) {

        if(other != null) {
            y = (short)(other.y + Builder.cellSize);
            super.moveY = (short)(other.moveY + Builder.cellSize);
            super.targetY = (short)(other.targetY + Builder.cellSize);
            row = (byte)(other.row + 1);
        } else {
            short s = (short)(Builder.fieldTop + Builder.halfCell);
            y = s;
            super.moveY = s;
            super.targetY = s;
        }

        if(kind == 0) {
            finish(other);
        } else

        if(kind == 1)
            if(super.type == 8) {
                if(other != null) {
                    if(other.type == 5) {
                        other.hold();
                        Builder.events |= 8;
                    } else {
                        other.scheduleNow();
                    }
                }
            } else {
                finish(other);
            }

        // Runs after every branch, including those that called finish and placed the piece on the
        // grid.
        Builder.removeEntity(this);
    }

    /**
     * The grid placement comes before linkChain so the merge finds this piece in its cell; a kind
     * 1 piece not merged away schedules its own clear one frame later.
     */
    private void finish(CodeLabel other) {

        if(Builder.levelType == Builder.PUZZLE && Builder.goalCount > 0)
            Builder.goalCount--;

        state &= ~0x2000L & ~0x20L & ~1L;
        assignDefault();

        speed = 0;

        Builder.placeOnGrid(this);
        linkChain(other);

        if(kind == 1 && (state & 0x4000L) == 0L)
            schedule(1);
    }

    public void setTimer(int frames) {
        state |= 0x2000000L;
        timer = (short)frames;
    }

    /**
     * The fused bit replaces 0x2000000 and 0x40, and initTimer draws the shorter countdown for
     * kind 0.
     */
    public void markFused() {

        state &= ~0x2000000L & ~0x40L;
        state |= 0x1000000L;

        computeFlags();
        assignDefault();

        initTimer(super.type, false);
        Builder.spawnEffect(41, 0, super.x << 8, y << 8, 6);
    }

    public String toString()
    {
        return "NO-DEBUG-STRING";
    }

    public static void pause()
    {
        Thread.yield();
    }
}
