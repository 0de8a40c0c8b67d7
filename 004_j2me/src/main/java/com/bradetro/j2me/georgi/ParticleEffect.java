package com.bradetro.j2me.georgi;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.io.PackedResourceReader;
import com.bradetro.j2me.racetrack.Vector3;

/**
 * Pooled particle effect.
 *
 * <p>The particles of all active effects live in static parallel arrays of length
 * {@value #MAX_PARTICLES}. Each effect owns the contiguous range that starts at {@code slot} and
 * holds {@code count} particles. The per-particle flag word keeps the alive flag in bit 0, the
 * reserved flag in bit 1 and the remaining lifetime in bits 4..15.
 *
 * <p>Effect kinds {@code 0}, {@code 1}, {@code 2} and {@code 4} are set up by
 * {@link #setupParticles}, kind {@code 3} by {@link #setupSpark}.
 *
 * @see PoolNode for the base fields.
 */
public class ParticleEffect extends PoolNode {

    /** Per-particle status flag value indicating a slot in the flat particle arrays is allocated. */
    private static final int   SLOT_RESERVED    = 2;
    /** Maximum simultaneous particles across ALL active effects. */
    private static final int   MAX_PARTICLES    = 384;
    /** Pool capacity: maximum simultaneous active effects. */
    private static final int   POOL_SIZE        = 16;

    /** Renderer whose {@code firstLine} limits where particles are drawn. */
    private static RoadRenderer game;
    /**
     * Shared RNG seeded once from the current time.
     */
    private static Random      random           = new Random(System.currentTimeMillis());
    /** Effect pool. */
    private static ParticleEffect[]                pool;

    /**
     * Particle sprites indexed as {@code [frame][scaleLevel]}. Loaded lazily by
     * {@link #loadFrames}.
     */
    private static Image[][]                                 frames;

    /** Per-particle X position in world units. Length matches {@link #MAX_PARTICLES}. */
    private static short[] posX     = new short[MAX_PARTICLES];
    /** Per-particle Y position in world units. */
    private static short[] posY     = new short[MAX_PARTICLES];
    /** Per-particle depth (Z) position in world units; controls draw order. */
    private static short[] depth     = new short[MAX_PARTICLES];
    /** Per-particle X velocity. */
    private static short[] accelX   = new short[MAX_PARTICLES];
    /** Per-particle Y velocity. */
    private static short[] accelY   = new short[MAX_PARTICLES];
    /** Per-particle depth velocity. */
    private static short[] accelZ   = new short[MAX_PARTICLES];
    /** Per-particle sprite frame index inside {@link #frames}. */
    private static byte[]  frame       = new byte[MAX_PARTICLES];
    /** Per-particle packed bitfield: bit 0 = alive, bit 1 = reserved, bits 4..15 = lifetime in 10 ms units. */
    private static int[]                particleFlags        = new int[MAX_PARTICLES];
    /** Shared vector instance. */
    private static Vector3   helper = new Vector3();

    /** Index of the first particle owned by this effect. */
    private int           slot;
    /** Number of particles allocated to this effect. */
    private byte          count;
    /** Effect kind ({@code 0}..{@code 4}). */
    private byte          kind;
    /** Whether the effect is currently in use. */
    public boolean         active;
    /** Number of particles still alive; the effect is finished when it reaches zero. */
    public int            alive;
    /** Countdown in milliseconds; the particles advance only when it reaches zero. */
    public int timer;
    /** Y offset added to a particle's {@code posY} when checking whether it has landed. */
    public int baseY;

    /**
     * Instances are only created by {@link #initPool}.
     */
    private ParticleEffect() {
    }

    /**
     * Builds the pool of effects and allocates the per-particle arrays.
     * 
     * @param link renderer kept in {@link #game}.
     */
    public static void initPool(RoadRenderer link) {
        // Kept so drawParticle can compare against the renderer's firstLine.
        game = link;
        // Build the per-slot wrappers.
        pool = new ParticleEffect[POOL_SIZE];
        int p = POOL_SIZE;
        while (--p >= 0) {
            pool[p] = new ParticleEffect();
        }
        // Reallocate the flat per-particle arrays sized to MAX_PARTICLES.
        posX = new short[MAX_PARTICLES];
        posY = new short[MAX_PARTICLES];
        depth = new short[MAX_PARTICLES];
        accelX = new short[MAX_PARTICLES];
        accelY = new short[MAX_PARTICLES];
        accelZ = new short[MAX_PARTICLES];
        frame = new byte[MAX_PARTICLES];
        particleFlags = new int[MAX_PARTICLES];
    }

    /**
     * Takes a free effect from the pool, configures it and sets up its particles. If the
     * particles can't be allocated the effect is marked inactive again and {@code null} is
     * returned.
     *
     * @param column column of the effect.
     * @param baseY Y offset stored in {@link #baseY}.
     * @param eventDepth sort key of the effect.
     * @param kind Effect kind, one of {@code [0..4]}.
     * @return the spawned effect, or {@code null} when no effect or no particles are free.
     */
    public static ParticleEffect spawn(int column, int baseY, int eventDepth, byte kind) {
        // Find a free pool slot, or return null if all in use
        ParticleEffect sel = null;
        int i = 0;
        while (i < POOL_SIZE) {
            if (!pool[i].active) {
                sel = pool[i];
                // Record the argument fields on the new effect.
                sel.kind = kind;
                sel.column = column;
                sel.baseY = baseY;
                sel.sortKey = eventDepth;
                sel.active = true;
                sel.alive = 0;
                // Position is resolved before the particle setup, so it is filled in even when
                // setup then fails and the effect is handed back as inactive.
                RaceScreen.trackPath.getOffsetPoint(eventDepth, column, sel.track);
                sel.timer = 0;
                switch (kind) {
                case 0:
                case 1:
                case 2:
                case 4:
                    // On failure the effect goes back to the pool right away, so a full particle
                    // array never leaves a half-built effect active.
                    if (!setupParticles(sel, kind)) {
                        sel.active = false;
                        return null;
                    }
                    break;
                case 3:
                    if (!setupSpark(sel, kind)) {
                        sel.active = false;
                        return null;
                    }
                    break;
                }
                return sel;
            }
            i++;
        }
        return null;
    }

    /**
     * Allocates and initialises the particles of a kind 0, 1, 2 or 4 effect. The kind selects the
     * particle count and the range of sprite frames cycled through; each particle gets a random
     * velocity and a random lifetime.
     */
    private static boolean setupParticles(ParticleEffect fx, int kind) {
        // Frames run from sf up to ef - 1 and then wrap to eb; for kind 2 that is 4,5,6,7,4,5,...
        int n = 24;
        int sf = 0, eb = 0, ef = 3;
        switch (kind) {
        case 0:
            sf = 0;
            eb = 0;
            ef = 3;
            n = 24;
            break;
        case 1:
            sf = 0;
            eb = 0;
            ef = 6;
            n = 32;
            break;
        case 2:
            sf = 4;
            eb = 4;
            ef = 8;
            n = 12;
            break;
        case 4:
            sf = 4;
            eb = 4;
            ef = 6;
            n = 6;
            break;
        }
        // Fails when no run of n free slots exists; nothing has been written to the effect at that
        // point.
        if (!allocSlots(fx, n)) {
            return false;
        }
        int cnt = fx.slot + fx.count;
        int i = fx.slot;
        while (i < cnt) {
            // Each particle starts on the next frame of the cycle, so neighbouring particles are
            // out of step.
            frame[i] = (byte) sf;
            sf++;
            if (sf >= ef) {
                sf = eb;
            }

            // Random velocity from the low three bytes of one random word.
            int rand = random.nextInt();
            // sx stays in 0..255, while sy and sz are centred on zero in -128..127.
            int sx = ((rand & 255) >> 0) + 0;
            int sy = ((rand & 65280) >> 8) - 128;
            int sz = ((rand & 16711680) >> 16) - 128;
            // Shifting by 12 after multiplying by 2048 halves the value: sx 200 gives 100 and sy
            // -128 gives -64. The depth factor 10000 turns sz 127 into 310.
            accelX[i] = (short) (sx * 2048 >> 12);
            accelY[i] = (short) (sy * 2048 >> 12);
            accelZ[i] = (short) (sz * 10000 >> 12);

            // Lifetime from bits 24..27; a particle with zero lifetime is never alive.
            int lifetime = (((rand & 251658240) >> 24) * 6);
            // The |= works because allocSlots has just set this word to exactly SLOT_RESERVED, so
            // no earlier lifetime is left in it.
            particleFlags[(int) i] |= (lifetime << 4) & 0xfffc;
            if (lifetime != 0) {
                particleFlags[(int) i] |= 1;
                fx.alive++;
            }
            i++;
        }
        return true;
    }

    /**
     * Allocates and initialises the 12 particles of a kind 3 effect: a random starting position,
     * a random horizontal velocity, no vertical velocity and a depth velocity taken from the
     * scene.
     */
    private static boolean setupSpark(ParticleEffect fx, int kind) {
        int n = 12;
        int sf = 6;
        int eb = 6;
        int ef = 8;
        if (!allocSlots(fx, n)) {
            return false;
        }
        int cnt = fx.slot + fx.count;
        int i = fx.slot;
        while (i < cnt) {
            frame[i] = (byte) sf;
            sf++;
            if (sf >= ef) {
                sf = eb;
            }

            // Random starting position.
            int random = ParticleEffect.random.nextInt();
            int rx = ((random & 255) >> 0) + 0;
            // ry lies in -512..-257, which after *128 >> 12 puts posY in -16..-9; rx gives posX
            // 0..7 and rz gives depth -4..3.
            int ry = ((random & 65280) >> 8) - 512;
            int rz = ((random & 16711680) >> 16) - 128;
            posX[i] = (short) (rx * 128 >> 12);
            posY[i] = (short) (ry * 128 >> 12);
            depth[i] = (short) (rz * 128 >> 12);

            // Horizontal velocity from the low byte, none vertically, depth velocity from the scene.
            int random2 = (((random & 255) >> 0) - 128);
            accelX[i] = (short) (random2 * 2048 >> 12);
            accelY[i] = 0;
            // Every spark moves in depth at the current scene backdrop offset, truncated to a
            // short.
            accelZ[i] = (short) game.backdropOffset;
            // Lifetime + live flag bit.
            int lifetime = ((random & 251658240) >> 24) * 4;
            particleFlags[(int) i] |= (lifetime << 4) & 0xfffc;
            if (lifetime != 0) {
                particleFlags[(int) i] |= 1;
                fx.alive++;
            }
            i++;
        }
        return true;
    }

    /**
     * Scans {@link #particleFlags} for {@code n} consecutive unreserved slots and marks them as
     * reserved. On success it writes {@code slot} / {@code count} into the effect and zeros each
     * slot's position; otherwise it leaves {@code fx} untouched and returns {@code false}.
     */
    private static boolean allocSlots(ParticleEffect fx, int n) {
        int t = 0;
        int e = 0;
        boolean found = false;
        // First fit: the scan takes the lowest index that starts n consecutive slots without the
        // reserved bit.
        search: while (t < MAX_PARTICLES) {
            if ((particleFlags[t] & SLOT_RESERVED) != 0) {
                t++;
                continue;
            }
            int j = t + 1;
            while (j < t + n) {
                // The length check stops a run that would run past the end of the arrays.
                if (j >= particleFlags.length || (particleFlags[j] & SLOT_RESERVED) != 0) {
                    t++;
                    continue search;
                }
                j++;
            }
            found = true;
            fx.slot = t;
            // Stored as a byte, which holds the largest request of 32.
            fx.count = (byte) n;
            e = t;
            while (e < t + n) {
                // This overwrites the whole word, clearing any old alive bit and lifetime so the
                // setup code starts from a clean value.
                particleFlags[e] = SLOT_RESERVED;
                posX[e] = 0;
                posY[e] = 0;
                depth[e] = 0;
                e++;
            }
            return found;
        }
        return found;
    }

    /**
     * Releases the particle slots held by this effect and marks it inactive.
     */
    public void release() {
        int j = this.slot;
        while (j < this.slot + this.count) {
            // Clearing the whole word drops the reserved bit, so allocSlots can hand these slots
            // out again.
            ParticleEffect.particleFlags[j] = 0;
            j++;
        }
        active = false;
    }

    /**
     * Lazily loads the particle sprites from {@code /res/j}. The record count divided by
     * {@link RaceScreen#levelIndex} gives the number of frames, each stored at
     * {@link RaceScreen#levelIndex} scale levels.
     */
    public static void loadFrames() {
        if (frames == null) {
            PackedResourceReader reader = new PackedResourceReader("/res/j");
            // One buffer sized for the largest chunk is reused for every record.
            byte[] buffer = new byte[reader.maxChunkSize()];
            // Integer division, so records beyond a whole multiple of RaceScreen.levelIndex are never
            // read.
            int count = reader.getCount() / RaceScreen.levelIndex;
            int len = 0;
            frames = new Image[count][RaceScreen.levelIndex];
            int i = 0;
            while (i < count) {
                int s = 0;
                while (s < RaceScreen.levelIndex) {
                    // Records are stored frame by frame, with every scale level of a frame one
                    // after another.
                    len = reader.readChunkInto(buffer);
                    frames[i][s] = Image.createImage(buffer, 0, len);
                    s++;
                }
                i++;
            }
            reader.close();
        }
    }

    /**
     * Advances the particles once {@link #timer} has run out: moves each live particle by its
     * velocity, counts down its lifetime (in 10 ms units) and drops it when the lifetime runs out
     * or, for kinds 0 to 2, when it falls to {@code posY + baseY <= 0}. Kinds 3 and 4 cycle their
     * sprite frame between 6 and 7.
     * 
     * @param dt elapsed milliseconds since the last call.
     * @return {@code true} when no particle of this effect is alive any more.
     */
    public boolean update(int dt) {
        this.timer -= dt;
        if (this.timer <= 0) {
            // Clamped so a long frame does not carry a negative balance into the next call.
            this.timer = 0;
            for (int j = this.slot; j < this.slot + this.count; j++) {
                int cfgValue = particleFlags[j];
                boolean live = (cfgValue & 1) != 0 ? true : false;
                if (live) {
                    int accX = accelX[j];
                    int accY = accelY[j];
                    int accZ = accelZ[j];
                    // Velocity is in 1/1024 units per millisecond: dt 40 with velocity 100 moves
                    // 4000 >> 10 = 3 units.
                    int moveX = dt * accX >> 10;
                    int moveY = dt * accY >> 10;
                    int moveZ = dt * accZ >> 10;
                    posX[j] += moveX;
                    posY[j] += moveY;
                    depth[j] += moveZ;
                    // Lifetime counts in 10 ms units and dt / 10 truncates, so a dt under 10 ms
                    // does not shorten it. A particle is dropped only once the result goes
                    // negative, so a remaining 0 still lives through one more step.
                    int timeLeft = ((cfgValue & 65532) >> 4) - dt / 10;
                    if (timeLeft < 0) {
                        live = false;
                        this.alive--;
                    }
                    if (live) {
                        switch (this.kind) {
                        case 0:
                        case 1:
                        case 2:
                            // Only kinds 0 to 2 land; the spark kinds 3 and 4 expire on lifetime
                            // alone.
                            int nextY = posY[j] + this.baseY;
                            if (nextY <= 0) {
                                live = false;
                                this.alive--;
                            }
                            break;
                        case 3:
                        case 4:
                            frame[j]++;
                            if (frame[j] >= 8) {
                                frame[j] = 6;
                            }
                            break;
                        }
                    }
                    // Re-pack the bitfield with the new lifetime; bit 0 is set again only while alive.
                    int cfgValueNew = (cfgValue & -65533) & ~1;
                    cfgValueNew |= (timeLeft << 4) & 65532;

                    if (live) {
                        cfgValueNew |= 1;
                    }

                    ParticleEffect.particleFlags[(int) j] = cfgValueNew;
                    ParticleEffect.accelX[(int) j] = (short) accX;
                    ParticleEffect.accelY[(int) j] = (short) accY;
                    ParticleEffect.accelZ[(int) j] = (short) accZ;
                }
            }
        }
        
        // Effects with no live particle, including one whose lifetimes all rolled zero, report
        // finished at once.
        if (this.alive > 0) {
            return false;
        }
        return true;
    }

    /**
     * Clips to the screen and draws all particles of this effect in descending depth order.
     * 
     * @param g Graphics context.
     * @param sx Screen X each particle is positioned relative to.
     * @param sy Screen Y each particle is positioned relative to.
     * @param s Scale (12-bit fixed-point).
     */
    public void draw(Graphics g, int sx, int sy, int s) {
        if (this.active) {
            // The clip is set to a fixed 132 x 176 area before drawing.
            g.setClip(0, 0, 132, 176);
            // Marks are indexed relative to slot, and this array is allocated on every draw.
            boolean[] drawn = new boolean[this.count];
            int i = 0;
            while (i < this.count) {
                int maxDepth = Integer.MIN_VALUE;
                int topIdx = 0;
                int j = this.slot;
                while (j < this.slot + this.count) {
                    int curDepth = depth[j];
                    // Using >= means the last of several equal depths is drawn first. This is a
                    // selection sort, O(count²) per frame.
                    if (curDepth >= maxDepth && !drawn[j - this.slot]) {
                        maxDepth = curDepth;
                        topIdx = j;
                    }
                    j++;
                }
                drawParticle(g, topIdx, sx, sy, s);
                drawn[topIdx - this.slot] = true;
                i++;
            }
        }
    }

    /**
     * Draws one live particle. The scale selects the sprite's scale level, clamped to
     * {@code [0, RaceScreen.levelIndex - 1]}; the sprite is drawn at
     * {@code (sx + (posX * s >> 12), sy - (posY * s >> 12))} unless {@code sy} lies above the
     * renderer's {@code firstLine}.
     */
    public void drawParticle(Graphics g, int i, int sx, int sy, int s) {
        if ((particleFlags[(int) i] & 1) != 0) {
            // This rounds s * levelIndex / 4096 to the nearest level. With 3 levels, s 2048 gives
            // (6144 + 2048) >> 12 = 2, and s 4096 gives 3, which is clamped to 2.
            int dir = (s * RaceScreen.levelIndex + 2048) >> 12;
            if (dir < 0) {
                dir = 0;
            }
            if (dir >= RaceScreen.levelIndex) {
                dir = RaceScreen.levelIndex - 1;
            }
            if (i >= frame.length) {
                i = frame.length - 1;
            }
            int angleIdx = frame[(int) i];
            // Clamped so a frame index beyond the loaded sprites draws the last sprite.
            if (angleIdx >= frames.length) {
                angleIdx = frames.length - 1;
            }
            Image img = frames[angleIdx][dir];
            int dy = sy;
            if (dy >= game.firstLine) {
                // Screen Y subtracts posY because screen Y grows downward. Anchor 33 is
                // Graphics.HCENTER | Graphics.BOTTOM.
                g.drawImage(img, sx + (posX[(int) i] * s >> 12), sy - (posY[(int) i] * s >> 12), 33);
            }
        }
    }

}
