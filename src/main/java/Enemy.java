/*
 * Runs one vampire enemy: the first constructor loads three sprite sheets and three animation
 * sheets into static fields that every instance shares. update() runs a per-tick state machine
 * that reads the player's position and the arena's collision queries. paintSprite() draws the T
 * and B layers, plus a third layer for variant 2. Each transition method sets state and animation,
 * resets frameIndex and clears animated. update() advances frames only while animated is true,
 * which the leap-state paint sets. An instance does nothing until spawn() sets active.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * AI-controlled vampire enemy.
 */
public final class Enemy extends Creature {

    /**
     * Static guard shared by all instances. It is set only after all six loads succeed, so a
     * failed load makes the next constructor retry. releaseAssets() clears it so a later
     * constructor reloads.
     */
    private static boolean assetsLoaded = false;

    /**
     * Sheets read from cVampireT.spt, cVampireB.spt and cVampireH.spt: the image plus per-frame
     * source rectangles.
     */
    private static SpriteSheet spritesT, spritesB, spritesH;

    /**
     * Frame lists from the same three files. update() uses animT's lengths to decide when an
     * animation has finished, for all layers.
     */
    private static AnimationSheet animT, animB, animH;

    /**
     * random.nextInt() % 2 gives -1, 0 or 1 with odds near 1/4, 1/2 and 1/4. So a "<= 0" test
     * passes about three times in four, and "> 0" about one time in four.
     */
    private static Random random;

    /**
     * Variant 0 spawns leaping and bounces instead of landing. Variant 1 always ambushes at middle
     * and far range. Variant 2 takes half damage and draws the H layer. Any non-zero variant moves
     * up 14 pixels on leap and back down on land.
     */
    public int variant;

    /**
     * Only when true does the idle state make decisions.
     */
    private boolean aggressive;

    /**
     * Counts down in idle. The post-decrement test passes on old value 0, then resets to 5, so a
     * decision happens every sixth idle tick.
     */
    private int thinkTimer;

    /**
     * When false, idle decisions only count toward regaining the target instead of choosing a
     * move.
     */
    private boolean seeking;

    private boolean lostTarget;

    /**
     * lostCount counts decisions made while not seeking. leapCount counts minions spawned since
     * the last ambush. hopCount counts ambush ticks since the last strike or dive tick.
     */
    private int lostCount, leapCount, hopCount;

    public Enemy(Arena arena) throws Exception {
        if (!assetsLoaded) {
            // Same format as SpriteSheet(String): a length byte n, then n + 1 skipped bytes, a
            // frame count, four bytes per frame, and the remaining bytes as the image.
            spritesT = new SpriteSheet() {
                {
                    try {
                        byte b[];
                        SpriteReader resourceStream = new SpriteReader("/cVampireT.spt");

                        resourceStream.skipBytes(resourceStream.readUnsignedByte() + 1);
                        
                        //read frames bounds
                        int length = resourceStream.readUnsignedByte();
                        srcX = new int[length];
                        srcY = new int[length];
                        frameWidth = new int[length];
                        frameHeight = new int[length];

                        for (int i = 0; i < length; i++) {
                            srcX[i] = resourceStream.readUnsignedByte();
                            srcY[i] = resourceStream.readUnsignedByte();
                            frameWidth[i] = resourceStream.readUnsignedByte();
                            frameHeight[i] = resourceStream.readUnsignedByte();
                        }
                        
                        // read sprite sheet image
                        b = new byte[4096];
                        // Passes the byte count that readInto returns as the image length, so only
                        // the filled part of the 4096-byte buffer is decoded.
                        image = Image.createImage(b, 0, resourceStream.readInto(b));
                        width = image.getWidth();
                        height = image.getHeight();

                        resourceStream.closeStream();
                    } catch (Exception exception) {
                        throw new Exception("~error loading~graphics library");
                    }
                }
            };

            // Same loading steps as spritesT, from cVampireB.spt.
            spritesB = new SpriteSheet() {
                {
                    try {
                        byte b[];
                        SpriteReader resourceStream = new SpriteReader("/cVampireB.spt");

                        resourceStream.skipBytes(resourceStream.readUnsignedByte() + 1);
                        
                        int length = resourceStream.readUnsignedByte();
                        srcX = new int[length];
                        srcY = new int[length];
                        frameWidth = new int[length];
                        frameHeight = new int[length];
                        
                        for (int i = 0; i < length; i++) {
                            srcX[i] = resourceStream.readUnsignedByte();
                            srcY[i] = resourceStream.readUnsignedByte();
                            frameWidth[i] = resourceStream.readUnsignedByte();
                            frameHeight[i] = resourceStream.readUnsignedByte();
                        }

                        b = new byte[4096];
                        image = Image.createImage(b, 0, resourceStream.readInto(b));
                        width = image.getWidth();
                        height = image.getHeight();

                        resourceStream.closeStream();
                    } catch (Exception exception) {
                        throw new Exception("~error loading~graphics library");
                    }
                }
            };

            // Same loading steps, from cVampireH.spt. This sheet is drawn only for variant 2.
            spritesH = new SpriteSheet() {
                {
                    try {
                        byte b[];
                        SpriteReader resourceStream = new SpriteReader("/cVampireH.spt");

                        resourceStream.skipBytes(resourceStream.readUnsignedByte() + 1);

                        int length = resourceStream.readUnsignedByte();
                        srcX = new int[length];
                        srcY = new int[length];
                        frameWidth = new int[length];
                        frameHeight = new int[length];
                        
                        for (int i = 0; i < length; i++) {
                            srcX[i] = resourceStream.readUnsignedByte();
                            srcY[i] = resourceStream.readUnsignedByte();
                            frameWidth[i] = resourceStream.readUnsignedByte();
                            frameHeight[i] = resourceStream.readUnsignedByte();
                        }

                        b = new byte[4096];
                        image = Image.createImage(b, 0, resourceStream.readInto(b));
                        width = image.getWidth();
                        height = image.getHeight();

                        resourceStream.closeStream();
                    } catch (Exception exception) {
                        throw new Exception("~error loading~graphics library");
                    }
                }
            };

            // Same layout as AnimationSheet(String): two skipped bytes, two counts, then per entry
            // a frame count and three bytes per frame (frame id, x offset, y offset).
            animT = new AnimationSheet() {
                {
                    try {
                        SpriteReader resourceStream = new SpriteReader("/cVampireT.spt");
                        
                        resourceStream.skipBytes(2);
                        
                        int animLength = resourceStream.readUnsignedByte();
                        int framesLength = resourceStream.readUnsignedByte();
                        frameIds = new int[animLength][][];
                        offsetX = new int[animLength][][];
                        offsetY = new int[animLength][][];
                        for (int i = 0; i < animLength; i++) {
                            frameIds[i] = new int[framesLength][];
                            offsetX[i] = new int[framesLength][];
                            offsetY[i] = new int[framesLength][];
                            for (int j = 0; j < framesLength; j++) {
                                int frameLength = resourceStream.readUnsignedByte();
                                frameIds[i][j] = new int[frameLength];
                                offsetX[i][j] = new int[frameLength];
                                offsetY[i][j] = new int[frameLength];
                                for (int k = 0; k < frameLength; k++) {
                                    frameIds[i][j][k] = resourceStream.readUnsignedByte();
                                    int ofsX = resourceStream.readUnsignedByte();
                                    int ofsY = resourceStream.readUnsignedByte();
                                    // Converts the unsigned byte to signed: 200 becomes -56.
                                    offsetX[i][j][k] = ofsX < 128 ? ofsX : ofsX - 256;
                                    offsetY[i][j][k] = ofsY < 128 ? ofsY : ofsY - 256;
                                }
                            }
                        }
                        resourceStream.closeStream();
                    } catch (Exception exception) {
                        throw new Exception("~Error loading~animation library");
                    }
                }
            };

            // Same parsing as animT, from cVampireB.spt.
            animB = new AnimationSheet() {
                {
                    try {
                        SpriteReader resourceStream = new SpriteReader("/cVampireB.spt");
                        
                        resourceStream.skipBytes(2);
                        
                        int animLength = resourceStream.readUnsignedByte();
                        int framesLength = resourceStream.readUnsignedByte();
                        frameIds = new int[animLength][][];
                        offsetX = new int[animLength][][];
                        offsetY = new int[animLength][][];
                        for (int i = 0; i < animLength; i++) {
                            frameIds[i] = new int[framesLength][];
                            offsetX[i] = new int[framesLength][];
                            offsetY[i] = new int[framesLength][];
                            for (int j = 0; j < framesLength; j++) {
                                int frameLength = resourceStream.readUnsignedByte();
                                frameIds[i][j] = new int[frameLength];
                                offsetX[i][j] = new int[frameLength];
                                offsetY[i][j] = new int[frameLength];
                                for (int k = 0; k < frameLength; k++) {
                                    frameIds[i][j][k] = resourceStream.readUnsignedByte();
                                    int ofsX = resourceStream.readUnsignedByte();
                                    int ofsY = resourceStream.readUnsignedByte();
                                    offsetX[i][j][k] = ofsX < 128 ? ofsX : ofsX - 256;
                                    offsetY[i][j][k] = ofsY < 128 ? ofsY : ofsY - 256;
                                }
                            }
                        }
                        resourceStream.closeStream();
                    } catch (Exception exception) {
                        throw new Exception("~Error loading~animation library");
                    }
                }
            };

            // Same parsing as animT, from cVampireH.spt.
            animH = new AnimationSheet() {
                {
                    try {
                        SpriteReader resourceStream = new SpriteReader("/cVampireH.spt");

                        resourceStream.skipBytes(2);

                        int animLength = resourceStream.readUnsignedByte();
                        int framesLength = resourceStream.readUnsignedByte();
                        frameIds = new int[animLength][][];
                        offsetX = new int[animLength][][];
                        offsetY = new int[animLength][][];

                        for (int i = 0; i < animLength; i++) {
                            frameIds[i] = new int[framesLength][];
                            offsetX[i] = new int[framesLength][];
                            offsetY[i] = new int[framesLength][];

                            for (int j = 0; j < framesLength; j++) {
                                int frameLength = resourceStream.readUnsignedByte();
                                frameIds[i][j] = new int[frameLength];
                                offsetX[i][j] = new int[frameLength];
                                offsetY[i][j] = new int[frameLength];

                                for (int k = 0; k < frameLength; k++) {
                                    frameIds[i][j][k] = resourceStream.readUnsignedByte();
                                    int ofsX = resourceStream.readUnsignedByte();
                                    int ofsY = resourceStream.readUnsignedByte();
                                    offsetX[i][j][k] = ofsX < 128 ? ofsX : ofsX - 256;
                                    offsetY[i][j][k] = ofsY < 128 ? ofsY : ofsY - 256;
                                }
                            }
                        }
                        resourceStream.closeStream();
                    } catch (Exception exception) {
                        throw new Exception("~Error loading~animation library");
                    }
                }
            };

            random = new Random();
            assetsLoaded = true;
        }
        this.arena = arena;
        kind = 0;
        state = 0;
        facing = 0;
        animIndex = 0;
        frameIndex = 0;
        x = 0;
        y = 0;
        // size is the height of the B sheet frame used first by animation 0. It serves as the
        // vertical placement offset and as the unit for every distance check in update().
        size = spritesB.frameHeight[animB.frameIds[0][0][0]];
        seeking = true;
        lostTarget = false;
    }

    /**
     * Drops the shared sheets for every instance, not just this one. The random field is kept, and
     * the next constructor reloads everything.
     */
    public final void releaseAssets() {
        if (assetsLoaded) {
            spritesT = null;
            spritesB = null;
            animT = null;
            animB = null;
            spritesH = null;
            animH = null;
            assetsLoaded = false;
        }
    }

    // ---- State transitions ----

    public final void idle() {
        // For most transitions animIndex equals the state number, so update's finish test and
        // drawing use that state's animation.
        state = 0;
        timer = 2;
        animIndex = 0;
        frameIndex = 0;
        animated = false;
    }

    /**
     * Sets the direction from the player's side: 10 pixels per tick toward them. facing is left
     * unchanged.
     */
    public final void charge() {
        state = 4;
        speed = arena.player.x < x ? -10 : 10;
        animIndex = 4;
        frameIndex = 0;
        animated = false;
    }

    /**
     * Moves 3 pixels per tick in the facing direction (facing 1 gives -3) until blocked or the
     * animation ends.
     */
    public final void retreat() {
        state = 5;
        speed = facing == 1 ? -3 : 3;
        animIndex = 5;
        frameIndex = 0;
        animated = false;
    }

    /**
     * State 6 ends only when update sees the player in state 15 with ready set.
     */
    public final void hide() {
        state = 6;
        timer = 16;
        animIndex = 6;
        frameIndex = 0;
        animated = false;
    }

    /**
     * Reached from pause(). Returns to idle when the animation ends.
     */
    public final void rest() {
        state = 7;
        animIndex = 7;
        frameIndex = 0;
        animated = false;
    }

    /**
     * Variant 2 damage uses integer halving, so 25 becomes 12. At zero health, health resets to
     * 500 and state 11 drifts 3 pixels per tick. Otherwise the knockback of 8 halves on each free
     * tick over four ticks: 8 + 4 + 2 = 14 pixels, then idle on the fourth.
     */
    public final void takeDamage(boolean noKnockback, int damage) {
        health -= variant != 2 ? damage : damage / 2;
        if (health <= 0) {
            health = 500;
            state = 11;
            speed = arena.player.facing == 1 ? -3 : 3;
            animIndex = 11;
        } else {
            state = 8;
            if (!noKnockback) {
                speed = arena.player.facing == 1 ? -8 : 8;
            } else {
                speed = 0;
            }
            timer = 4;
            animIndex = 8;
        }
        frameIndex = 0;
        animated = false;
    }

    /**
     * State 9 leads to fadeOut() once its animation finishes.
     */
    public final void stagger() {
        state = 9;
        animIndex = 9;
        frameIndex = 0;
        animated = false;
    }

    /**
     * Keeps the current animation and frame. paintSprite skips drawing on even timer values, so
     * the enemy blinks for 10 ticks before becoming inactive.
     */
    public final void fadeOut() {
        state = 16;
        timer = 10;
    }

    /**
     * While in state 13, every tick resets leapCount and increments hopCount. When the animation
     * ends, the enemy leaps toward the player.
     */
    public final void ambush() {
        state = 13;
        animIndex = 13;
        frameIndex = 0;
        animated = false;
    }

    /**
     * The 14-pixel rise for non-zero variants must be matched by land(), or the enemy stays
     * shifted.
     */
    public final void leap(int dir) {
        state = 14;
        facing = dir;
        speed = dir == 1 ? -7 : 7;
        animIndex = 14;
        frameIndex = 0;
        animated = false;
        if (variant != 0) {
            y -= 14;
        }
    }

    /**
     * Turns to face the player at landing and undoes the leap's 14-pixel rise.
     */
    public final void land() {
        state = 15;
        animIndex = 15;
        frameIndex = 0;
        animated = false;
        facing = arena.player.x < x ? 1 : 0;
        if (variant != 0) {
            y += 14;
        }
    }

    /**
     * Keeps the state 11 animation on its last frame for 20 ticks, then calls rest().
     */
    public final void pause() {
        state = 17;
        timer = 20;
    }

    /**
     * Enters state 11 without knockback. It then ends through pause() and rest() back to idle.
     */
    public final void rise() {
        state = 11;
        speed = 0;
        animIndex = 11;
        frameIndex = 0;
        animated = false;
    }

    /**
     * Faces the player. update() calls strike() on the second tick of state 2.
     */
    private void approach() {
        state = 2;
        facing = x < arena.player.x ? 0 : 1;
        timer = 0;
        animIndex = 2;
        frameIndex = 0;
        animated = false;
    }

    /**
     * timer 0 lets update spawn exactly one minion, on the first tick of state 3.
     */
    private void strike() {
        state = 3;
        facing = x < arena.player.x ? 0 : 1;
        timer = 0;
        animIndex = 3;
        frameIndex = 0;
        animated = false;
    }

    /**
     * Rises 4 pixels per tick for up to five ticks (20 pixels), then dives.
     */
    private void hopAway() {
        state = 1;
        facing = x < arena.player.x ? 0 : 1;
        velocity = 4;
        timer = 0;
        animIndex = 1;
        frameIndex = 0;
        animated = false;
    }

    /**
     * Moves 10 pixels per tick toward the player and falls 6 per tick until onGround() succeeds.
     */
    private void dive() {
        state = 12;
        facing = x < arena.player.x ? 0 : 1;
        speed = facing == 1 ? -10 : 10;
        velocity = 6;
        timer = 0;
        animIndex = 12;
        frameIndex = 0;
        animated = false;
    }

    /**
     * Places y at spawnY - size and restores full health. It resets the seeking and lost counters
     * but not leapCount or hopCount.
     */
    public final void spawn(int spawnX, int spawnY, int dir, boolean aggressive, int variant) {
        active = true;
        this.variant = variant;
        x = spawnX;
        y = spawnY - size;
        facing = dir;
        this.aggressive = aggressive;
        thinkTimer = 0;
        seeking = true;
        lostTarget = false;
        lostCount = 0;
        health = 500;
        if (this.variant == 0) {
            leap(facing);
        } else {
            idle();
        }
    }

    /** Tick the enemy’s AI and state machine. */
    public final void update() {
        if (!active)
            return;
        boolean isAnimationFinished = false;
        // finished means frameIndex is the last index of animT's list for animIndex. With 4
        // frames, that is frameIndex 3.
        if (frameIndex + 1 == animT.frameIds[0][animIndex].length)
            isAnimationFinished = true;
        boolean loops = false;
        switch (state) {
        case 0: // idle — choose next action based on hero proximity
            if (aggressive && thinkTimer-- <= 0) {
                thinkTimer = 5;
                if (seeking) {
                    int heroDistance = Math.abs(arena.player.x - x);
                    int heroDistanceY = Math.abs(arena.player.y - y);
                    // A vertical gap over two sizes (e.g. 61 pixels with size 30) drops the
                    // target, and later decisions count lostCount instead.
                    if (heroDistanceY > size * 2) {
                        seeking = false;
                        lostTarget = true;
                        lostCount = 0;
                    } else {
                        if (arena.player.x < x) {
                            facing = 1;
                        } else {
                            facing = 0;
                        }
                        // Within two sizes, the enemy charges only if the player's state is one of
                        // those listed. In player states 8, 13 or higher, it does nothing until
                        // the next decision.
                        if (heroDistance < size * 2) {
                            switch (arena.player.state) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                charge();
                                break;
                            }
                        } else if (heroDistance < size * 4) {
                            // Middle range is two to four sizes. Other variants take the first
                            // random branch about 3/4 of the time while fewer than two minions
                            // have spawned, then approach with about 1/4 chance. Otherwise they
                            // ambush with odds near 3/4 while hopCount is below 2, else they hop
                            // away.
                            if (variant == 1)
                                ambush();
                            else if (random.nextInt() % 2 <= 0 && leapCount < 2)
                                if (random.nextInt() % 2 > 0)
                                    approach();
                                else
                                    ambush();
                            else if (random.nextInt() % 2 <= 0 && hopCount < 2)
                                ambush();
                            else
                                hopAway();
                        } else if (variant == 1)
                            ambush();
                        else if (random.nextInt() % 2 > 0) {
                            // Far range, the about-1/4 branch: it ambushes unless two ambush ticks
                            // have already passed since the last strike or dive. The other branch
                            // approaches until two minions have spawned.
                            if (hopCount < 2)
                                ambush();
                            else
                                approach();
                        } else if (leapCount < 2)
                            approach();
                        else
                            ambush();
                    }
                } else if (lostTarget && Math.abs(arena.player.y - y) < size * 2) {
                    // The target is regained as soon as the vertical gap is back under two sizes.
                    seeking = true;
                    lostTarget = false;
                } else if (lostCount++ > 1) {
                    seeking = true;
                    lostTarget = false;
                }
            }
            loops = true;
            break;
        case 1: // hop away from hero
            // Pre-increment allows rising on ticks 1 to 5. Tick 6, or any blocked tick, switches
            // to dive.
            if (++timer <= 5) {
                if (isFree(x, y - velocity))
                    y -= velocity;
                else {
                    dive();
                }
                break;
            }
            dive();
            break;
        case 2: // approach hero before striking
            if (++timer >= 2)
                strike();
            break;
        case 3: // strike attack — spawn a minion
            // leapCount counts spawned minions and limits approach choices in idle.
            if (timer == 0) {
                arena.spawnMinion(x + (facing == 1 ? -size : size), y);
                leapCount++;
            }
            if (++timer >= 2)
                idle();
            // Reset on every strike tick, so ambush choices become available again.
            hopCount = 0;
            break;
        case 4: // charge toward hero
            // A blocked move, or coming within half a size of the player, ends the charge.
            if (isFree(x + speed, y))
                x += speed;
            else
                retreat();
            if (Math.abs(arena.player.x - x) < size / 2)
                retreat();
            break;
        case 5: // retreat
            // Ends on animation end or when blocked, whichever comes first.
            if (isAnimationFinished) {
                idle();
                break;
            }
            if (isFree(x + speed, y)) {
                x += speed;
                break;
            }
            idle();
            break;
        case 6: // hidden — wait for hero to expose
            // Clears seeking, so the next decisions count lostCount before targeting resumes.
            if (arena.player.state == 15 && arena.player.ready) {
                seeking = false;
                lostCount = 0;
                idle();
            }
            loops = true;
            break;
        case 7: // resting animation
            if (isAnimationFinished)
                idle();
            break;
        case 8: // taking damage — knockback
            // A blocked tick keeps speed unhalved and only waits out the timer.
            if (--timer <= 0) {
                idle();
                break;
            }
            if (isFree(x + speed, y)) {
                x += speed;
                speed /= 2;
            }
            break;
        case 9: // staggering
            // Leads to the blinking fade once the stagger animation ends.
            if (isAnimationFinished)
                fadeOut();
            break;
        case 16: // fading out
            // Once timer reaches zero, the enemy stops updating and drawing until spawn() is
            // called again.
            if (--timer <= 0)
                active = false;
            break;
        case 11: // rising from death
            // Drifts by the speed that takeDamage set, or stays still after rise(), until the
            // animation ends.
            if (isAnimationFinished) {
                pause();
                break;
            }
            if (isFree(x + speed, y))
                x += speed;
            break;
        case 12: // diving after a hop
            if (isFree(x + speed, y))
                x += speed;
            // Falling is not checked with isFree. When onGround() succeeds, the bottom edge (y +
            // size) is snapped to a tile cell line and y is recomputed from it.
            y += velocity;
            if (onGround(x, y)) {
                y = arena.tileMap.snapToCellY(y + size) - size;
                retreat();
            }
            hopCount = 0;
            break;
        case 13: // ambush preparation
            // Runs every tick of state 13, so hopCount reaches 2 after two ambush ticks.
            leapCount = 0;
            hopCount++;
            if (isAnimationFinished)
                leap(arena.player.x < x ? 1 : 0);
            break;
        case 14: // leaping
            // Non-zero variants land when blocked or after passing the player by more than size +
            // 10. With size 30 and facing 1 (moving left), that happens once the player is more
            // than 40 pixels to the right.
            if (variant != 0) {
                if (isFree(x + speed, y))
                    x += speed;
                else
                    land();
                int heroDistance = arena.player.x - x;
                if (facing == 1 && heroDistance > size + 10 || facing == 0 && heroDistance < -size - 10)
                    land();
            } else if (isFree(x + speed, y))
                x += speed;
            else {
                // Variant 0 never lands: at a wall it reverses both facing and speed and keeps
                // leaping.
                facing = facing == 1 ? 0 : 1;
                speed = -speed;
            }
            loops = true;
            break;
        case 15: // landing after leap
            if (isAnimationFinished)
                idle();
            break;
        case 17: // paused for a set duration
            if (--timer <= 0)
                rest();
            break;
        }
        // isAnimationFinished was computed before the switch. On a tick where a transition reset
        // frameIndex and cleared animated, this block either keeps frameIndex at 0 or leaves it
        // unchanged. Non-looping states freeze on their last frame.
        if (isAnimationFinished) {
            if (loops)
                frameIndex = 0;
        } else {
            if (animated) {
                frameIndex++;
            }
        }
    }

    /** Determine if the position is free and passable. */
    public final boolean isFree(int x, int y) {
        // Besides the base check, the enemy needs ground under it except while hopping, leaping or
        // diving (states 1, 14 and 12). It must also not be obstructed.
        if (super.isFree(x, y)
            && (state == 1 || state == 14 || state == 12 || onGround(x, y))
            && !isObstructed(x, y))
            return true;
        return false;
    }

    /** Render the enemy; variant 2 gets an extra layer from the H sheet. */
    public final void paintSprite(Graphics graphics) {
        // Inactive enemies draw nothing, so a finished fade stays hidden.
        if (!active)
            return;
        // The leap uses only the B layer. Facing left takes the frame from the sheet's lower half,
        // height / 2 further down. Setting animated here lets update advance the leap frames.
        if (state == 14) {
            int frameId = animB.frameIds[0][animIndex][frameIndex];
            drawSprite(graphics, spritesB.image, x + animB.offsetX[0][animIndex][frameIndex], y + animB.offsetY[0][animIndex][frameIndex], spritesB.srcX[frameId], spritesB.srcY[frameId] + (facing == 1 ? spritesB.height / 2 : 0), spritesB.frameWidth[frameId], spritesB.frameHeight[frameId]);
            animated = true;
            return;
        }
        // Skipping even timer values makes the fade blink every other tick.
        if (state == 16 && timer % 2 == 0)
            return;
        // All other states draw the T and B layers through Creature.drawFrame.
        super.drawFrame(graphics, spritesT, spritesB, animT, animB);
        // The H layer is placed relative to the T frame's width and mirrored when facing left.
        // With body width 20, H width 8, H dx 3 and body dx 1, it spans x-6 to x+2 facing right
        // and x-2 to x+6 facing left.
        if (variant == 2) {
            int frameId = animH.frameIds[0][animIndex][frameIndex];
            int headDx = animH.offsetX[0][animIndex][frameIndex];
            int headDy = animH.offsetY[0][animIndex][frameIndex];
            int srcX = spritesH.srcX[frameId];
            int srcY = spritesH.srcY[frameId];
            int headWidth = spritesH.frameWidth[frameId];
            int headHeight = spritesH.frameHeight[frameId];

            // Uses the same animIndex and frameIndex to read the T frame. The H position needs
            // that frame's width, height and offsets.
            frameId = animT.frameIds[0][animIndex][frameIndex];
            int bodyDx = animT.offsetX[0][animIndex][frameIndex];
            int bodyDy = animT.offsetY[0][animIndex][frameIndex];
            int bodyWidth = spritesT.frameWidth[frameId];
            int bodyHeight = spritesT.frameHeight[frameId];
            if (facing == 1)
                drawSprite(graphics, spritesH.image, (x - bodyWidth / 2) + (bodyWidth - headWidth) - headDx - bodyDx, y - bodyHeight + bodyDy + headDy, srcX, srcY + spritesH.height / 2, headWidth, headHeight);
            else
                drawSprite(graphics, spritesH.image, (x - bodyWidth / 2) + headDx + bodyDx, y - bodyHeight + bodyDy + headDy, srcX, srcY, headWidth, headHeight);
        }
    }

}
