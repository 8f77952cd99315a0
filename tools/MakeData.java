/*
 * Builds every binary file and image the game loads under a resource root: sprite banks, two stage
 * maps, two stages of actor rows plus base.bin, the type, effect and phase tables, texts, scripts,
 * help text, switch.bin and one flat-colour PNG per image name. main creates bin and img and then
 * runs the writers in an order that matters. writeBanks fills BANKS, which base.bin and
 * writeImages read. writeStages sets the row numbers that writeScripts puts into event code. Each
 * binary is built in memory through bytes with DataOutputStream's big-endian writes and written
 * whole by writeFile.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (src/main/resources/bin/*.bin) and its placeholder art
 * (src/main/resources/img/*.png, each one flat colour). Run from the project root:
 * java tools/MakeData.java src/main/resources
 */
public class MakeData {

    /**
     * Set once by main before any writer runs, and every output path is taken relative to it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // Without an argument, the default resource path is used relative to the working
        // directory.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        new File(out, "bin").mkdirs();
        new File(out, "img").mkdirs();
        // BANKS must be filled before writeStages and writeImages read it, and npc0, exit0, door1
        // and end1 must be set before writeScripts uses them.
        writeBanks();
        writeMaps();
        writeStages();
        writeTables();
        writeText();
        writeScripts();
        writeHelp();
        writeFile("switch.bin", new byte[] {1});
        writeImages();
    }

    // ------------------------------------------------------------------ helpers

    interface Body {
        /**
         * Lets a lambda write to a stream and throw IOException, which the java.util.function
         * types don't allow.
         */
        void write(DataOutputStream d) throws IOException;
    }

    /**
     * Flushes before copying out the array so that no buffered bytes are lost. Nesting calls lets
     * a record be measured before its length is written.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        body.write(d);
        d.flush();
        return b.toByteArray();
    }

    static void writeFile(String name, byte[] data) throws IOException {
        // Replaces bin/<name> under out, and relies on main having created the bin directory.
        FileOutputStream f = new FileOutputStream(new File(out, "bin/" + name));
        f.write(data);
        f.close();
    }

    /** A short stage count, then each stage's block behind its int length. */
    static byte[] stages(byte[]... blocks) throws IOException {
        return bytes(d -> {
            // For example, two stages of 10 and 20 bytes give 2 + (4 + 10) + (4 + 20) = 40 bytes.
            d.writeShort(blocks.length);
            for (byte[] b : blocks) {
                d.writeInt(b.length);
                d.write(b);
            }
        });
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so every pixel is opaque in the given colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, "png", new File(out, "img/" + name + ".png"));
    }

    // ------------------------------------------------------------------ sprite banks

    /** One step: w x h frame anchored at the bottom centre, its body box, optional attack box and link. */
    static short[] step(int w, int h, int ticks, int[] attack, int kind, int linkAction, int linkShift) {
        // A step is 22 shorts: 2 and 3 the size, 4 and 5 the draw offset, 6 the ticks, 7 to 10 the
        // body box, 11 to 14 the attack box, 17 the kind, and 18 to 21 the link. Entries 0, 1, 15
        // and 16 stay 0.
        short[] s = new short[22];
        s[2] = (short) w;
        s[3] = (short) h;
        // The offset (-w/2, -h) puts the frame's bottom centre on the anchor, so a 16 x 32 frame
        // draws from (-8, -32).
        s[4] = (short) (-w / 2);
        s[5] = (short) -h;
        s[6] = (short) ticks;
        // A zero width, as in the blank bank, leaves the body box empty. Otherwise the box is
        // inset by 1: w 16 and h 32 give (-7, -31, 7, 0), as AnimationTest expects.
        if (w > 0) {
            s[7] = (short) (-w / 2 + 1);
            s[8] = (short) (-h + 1);
            s[9] = (short) (w / 2 - 1);
            s[10] = 0;
        }
        if (attack != null) {
            for (int i = 0; i < 4; i++) {
                s[11 + i] = (short) attack[i];
            }
        }
        s[17] = (short) kind;
        // A negative linkAction writes no link. Otherwise 18 is set to 1, 19 takes the linked
        // action, 20 is set to 4 and 21 takes the shift.
        if (linkAction >= 0) {
            s[18] = 1;
            s[19] = (short) linkAction;
            s[20] = 4;
            s[21] = (short) linkShift;
        }
        return s;
    }

    static short[] plain(int w, int h, int ticks) {
        return step(w, h, ticks, null, 0, -1, 0);
    }

    /**
     * Holds the image name and colour for the generated PNG, and for each action id its steps and
     * four motion bytes. Ids that are skipped remain as empty actions.
     */
    static class Bank {
        String image;
        int color;
        List<short[][]> steps = new ArrayList<short[][]>();
        List<byte[]> motion = new ArrayList<byte[]>();

        Bank(String image, int color) {
            this.image = image;
            this.color = color;
        }

        Bank action(int id, int vx, int vy, int ax, int ay, short[]... s) {
            // Pads the lists up to id, so actions may be declared out of order. The soldier
            // declares 20 right after 4, so ids 5 to 19 are padded empty here and filled later by
            // set.
            while (steps.size() <= id) {
                steps.add(new short[0][]);
                motion.add(new byte[4]);
            }
            steps.set(id, s);
            // Motion bytes are velocity x, velocity y, acceleration x and acceleration y, each
            // cast to a byte, so they must fit -128 to 127.
            motion.set(id, new byte[] {(byte) vx, (byte) vy, (byte) ax, (byte) ay});
            return this;
        }

        Bank still(int id, short[]... s) {
            return action(id, 0, 0, 0, 0, s);
        }

        /**
         * Gives the widest frame over all steps, at least 1, so that each bank's PNG is a valid
         * size that holds its largest frame.
         */
        int maxW() {
            int m = 1;
            for (short[][] a : steps) for (short[] s : a) m = Math.max(m, s[2]);
            return m;
        }

        int maxH() {
            int m = 1;
            for (short[][] a : steps) for (short[] s : a) m = Math.max(m, s[3]);
            return m;
        }
    }

    /**
     * The position in this list is the bank index the game uses: the soldier is 5, and base.bin
     * lists indices 0 to size - 1 for each stage.
     */
    static final List<Bank> BANKS = new ArrayList<Bank>();

    static Bank bank(String image, int color) {
        Bank b = new Bank(image, color);
        BANKS.add(b);
        return b;
    }

    static void writeBanks() throws IOException {
        // The soldier's strike box runs from the anchor 22 px forward and from 28 px up to 4 px
        // above the ground.
        final int[] soldierHit = {0, -28, 22, -4};
        // 0 hero
        bank("spr_hero", 0x2050E0)
                .still(0, plain(16, 32, 8))
                .action(1, 3, 0, 0, 0, plain(16, 32, 4), plain(16, 30, 4))
                .still(2, plain(16, 30, 8))
                .action(3, 0, -14, 0, 2, plain(16, 32, 4))
                .action(4, 0, 0, 0, 2, plain(16, 32, 4))
                .still(5, plain(16, 32, 4))
                .still(6, plain(16, 24, 8), plain(24, 12, 8))
                .still(7, plain(16, 32, 6))
                .still(8, plain(16, 32, 8))
                .still(9, plain(16, 32, 8))
                .still(10, plain(16, 32, 8))
                .still(11, plain(16, 32, 8))
                .still(12, plain(16, 32, 6), plain(16, 28, 6))
                .action(13, 2, -14, 0, 2, plain(16, 32, 4));
        // 1 bubble icons
        Bank bubble = bank("spr_bubble", 0xFFFFFF);
        // Four bubble actions, each two steps of 8 ticks.
        for (int i = 0; i < 4; i++) bubble.still(i, plain(12, 12, 8), plain(12, 12, 8));
        // 2 portraits
        Bank face = bank("spr_face", 0xC0A060);
        for (int i = 0; i < 4; i++) face.still(i, plain(40, 48, 10));
        // 3 trap (27): 0 idle, 1 snap with a link frame
        bank("spr_trap", 0x808080)
                .still(0, plain(24, 16, 8))
                .still(1, plain(24, 16, 3), step(24, 20, 4, new int[] {-14, -24, 14, 0}, 10, 2, 4), plain(24, 16, 4));
        // 4 ambusher (28): 0 wait, 1 move, 2 strike
        bank("spr_ambush", 0x806020)
                .still(0, plain(16, 24, 8))
                .still(1, plain(16, 24, 8))
                .still(2, plain(16, 24, 3), step(20, 24, 4, new int[] {-4, -22, 22, 0}, 10, 2, 6), plain(16, 24, 4));
        // 5 soldier (52)
        Bank soldier = bank("spr_soldier", 0x208020);
        soldier.still(0, plain(16, 30, 4), plain(16, 30, 4))
                .still(1, plain(16, 30, 4), plain(16, 30, 4))
                .still(2, plain(16, 24, 6), plain(24, 10, 6))
                .still(3, plain(16, 24, 6), plain(24, 10, 6))
                .still(4, plain(16, 32, 8))
                .still(20, plain(16, 20, 6), plain(16, 28, 6))
                .still(21, plain(16, 30, 4), plain(16, 30, 4))
                .still(23, plain(16, 20, 8), plain(24, 8, 8))
                .action(6, 2, 0, 0, 0, plain(16, 32, 4), plain(16, 30, 4))
                .action(19, 0, 0, 0, 1, plain(16, 32, 4));
        // Actions 5, 7, 8 and 11 share one strike: three 4-tick steps, with a 24-px-wide middle
        // step that carries soldierHit, kind 8 and a link to action 2 with shift 6.
        for (int a : new int[] {5, 7, 8, 11}) {
            soldier.still(a, plain(16, 32, 4), step(24, 32, 4, soldierHit, 8, 2, 6), plain(16, 32, 4));
        }
        // 6 flyer (53): its body is 24 px tall, so the hero's shot meets it from a jump while it
        // strikes 30 px above him
        bank("spr_flyer", 0x80C0FF)
                .still(0, plain(20, 24, 6), plain(20, 20, 6))
                .still(1, plain(20, 24, 6))
                .still(4, plain(20, 24, 3), step(20, 28, 4, new int[] {-14, -16, 14, 4}, 8, 2, 4), plain(20, 24, 4))
                .still(5, plain(20, 24, 6))
                .still(6, plain(20, 24, 4), plain(16, 16, 4));
        // 7 projectile (54)
        bank("spr_bullet", 0xFFA000).action(0, 5, 0, 0, 0, plain(8, 4, 4));
        // 8 grenade (55): 0 flying, 1 explosion
        int[] blast = {-24, -40, 24, 8};
        // Action 0 starts at 4 right and 6 up per tick and gains 1 down per tick. Action 1 is the
        // explosion, where only the first step links.
        bank("spr_grenade", 0x404040)
                .action(0, 4, -6, 0, 1, plain(8, 8, 4))
                .still(1, step(32, 32, 3, blast, 40, 2, 8), step(32, 32, 3, blast, 40, -1, 0), step(24, 24, 3, blast, 40, -1, 0));
        // 9 boss (201): 0..4 cycle, 5 death
        Bank boss = bank("spr_boss", 0xA02020);
        int[] claw = {-30, -40, 30, 0};
        for (int i = 0; i < 5; i++) {
            // Each of the five cycle actions ends on a step whose claw box links to action 2.
            boss.still(i, plain(48, 48, 6), step(48, 48, 6, claw, 6, 2, 0));
        }
        boss.still(5, step(48, 40, 6, claw, 8, -1, 0), step(48, 30, 6, claw, 8, 2, 0), step(48, 16, 6, claw, 8, 2, 0));
        // 10 platform (21)
        bank("spr_platform", 0x8080FF).still(0, plain(48, 8, 8));
        // 11 collapsing block (22): 0 idle, 1 shake, 2 fall
        bank("spr_block", 0xC08040)
                .still(0, plain(32, 16, 8))
                .still(1, plain(32, 16, 4), plain(30, 16, 4))
                .action(2, 0, 0, 0, 1, plain(32, 16, 8));
        // 12 springboard (23)
        bank("spr_spring", 0xFF80FF).still(0, plain(32, 8, 8)).still(1, plain(32, 4, 3), plain(32, 12, 3));
        // 13 emitter (24)
        Bank emitter = bank("spr_emitter", 0xFF2020);
        for (int i = 0; i < 4; i++) emitter.still(i, plain(16, 16, 6), plain(16, 14, 6));
        // 14 crate (26): 0 idle, 2 hurt, 4 dying
        int[] burst = {-16, -28, 16, 0};
        bank("spr_crate", 0xA06030)
                .still(0, plain(24, 24, 8))
                .still(2, plain(24, 22, 3), plain(24, 24, 3))
                .still(4, step(24, 24, 4, burst, 20, 2, 6), step(24, 16, 4, burst, 20, -1, 0), step(24, 8, 4, burst, 20, -1, 0));
        // 15 mechanism (29): 0..4, box 2 holds the linked actor 48..64 px above
        Bank mech = bank("spr_mech", 0x60A0A0);
        for (int i = 0; i < 5; i++) {
            // The attack box from 64 to 48 px above the anchor is where the mechanism holds its
            // linked actor.
            mech.still(i, step(32, 16, 4, new int[] {-16, -64, 15, -48}, 0, -1, 0), step(32, 14, 4, new int[] {-16, -64, 15, -48}, 0, -1, 0));
        }
        // 16 interaction point (30): even idle, odd active
        // a floor switch: its body is the ground line, so the hero takes it only by landing on it
        Bank lever = bank("spr_lever", 0xFFFF00);
        for (int i = 0; i < 8; i++) {
            short[] up = plain(16, 16, 10), down = plain(16, 12, 10);
            // Index 8 is the body box's top, and setting it to 0 flattens the box onto the anchor
            // line.
            up[8] = down[8] = 0;
            lever.still(i, up, down);
        }
        // 17 rope segment (32): drawn from its top point down
        short[] seg = plain(4, 16, 8);
        // With the draw offset's y at 0 and the body box running from 0 to 16, the segment hangs
        // below its anchor point.
        seg[5] = 0;
        seg[8] = 0;
        seg[10] = 16;
        bank("spr_rope", 0xC0C080).still(0, seg);
        // 18 cursor (33)
        bank("spr_cursor", 0xFF0000).still(0, plain(8, 8, 8));
        // 19 pickups (34): 10/13/16/19/22 waiting, the next id collected
        Bank item = bank("spr_item", 0xFFD700);
        // Covers ids 10, 13, 16, 19 and 22 for the waiting pickups, each followed by its collected
        // id.
        for (int i = 10; i <= 22; i += 3) {
            item.still(i, plain(12, 12, 6), plain(12, 10, 6));
            item.still(i + 1, plain(12, 8, 6), plain(12, 4, 6));
        }
        // 20 debris (68)
        bank("spr_debris", 0x909090).action(76, 2, -5, 0, 1, plain(6, 6, 4)).still(77, plain(6, 6, 4));
        // 21 NPC
        bank("spr_npc", 0xE0E0A0)
                .still(0, plain(16, 32, 8))
                .action(1, 1, 0, 0, 0, plain(16, 32, 4), plain(16, 30, 4))
                .still(2, plain(16, 32, 6), plain(20, 32, 6));
        // 22 blank: zones and the battle owner, never drawn
        bank("", 0).still(0, plain(0, 0, 8));

        // The file holds a short bank count, then each bank as a record behind an int length. A
        // record holds the UTF image name, an int colour and a short action count, then for each
        // action four motion bytes, a short step count and 22 shorts per step.
        writeFile("animation.bin", bytes(d -> {
            d.writeShort(BANKS.size());
            for (Bank b : BANKS) {
                byte[] rec = bytes(r -> {
                    r.writeUTF(b.image);
                    r.writeInt(b.color);
                    r.writeShort(b.steps.size());
                    for (int a = 0; a < b.steps.size(); a++) {
                        r.write(b.motion.get(a));
                        r.writeShort(b.steps.get(a).length);
                        for (short[] s : b.steps.get(a)) for (short v : s) r.writeShort(v);
                    }
                });
                d.writeInt(rec.length);
                d.write(rec);
            }
        }));
    }

    // ------------------------------------------------------------------ maps

    static final int ROWS = 20;

    /**
     * A cols x ROWS grid of tile ids in row-major order (index r * cols + c). The constructor lays
     * wall id 10 as ground on rows 17 to 19 and down the first and last columns.
     */
    static class Map {
        int cols;
        byte[] cells;

        Map(int cols) {
            this.cols = cols;
            cells = new byte[cols * ROWS];
            fill(0, 17, cols - 1, 19, 10);
            fill(0, 0, 0, 19, 10);
            fill(cols - 1, 0, cols - 1, 19, 10);
        }

        void fill(int c0, int r0, int c1, int r1, int id) {
            // Both corners are inclusive.
            for (int r = r0; r <= r1; r++) for (int c = c0; c <= c1; c++) cells[r * cols + c] = (byte) id;
        }

        /** A death pit: no ground, id 14 at the bottom. */
        void pit(int c0, int c1) {
            // Clears ground rows 17 and 18 and puts id 14 on the bottom row 19.
            fill(c0, 17, c1, 18, 0);
            fill(c0, 19, c1, 19, 14);
        }

        /**
         * A map block holds short cols, short rows, the UTF tileset image name matching
         * png("tiles"), an int colour and the raw cells. One short per cell follows, -1 where the
         * cell is empty and 0 otherwise.
         */
        byte[] block() throws IOException {
            return bytes(d -> {
                d.writeShort(cols);
                d.writeShort(ROWS);
                d.writeUTF("tiles");
                d.writeInt(0x102040);
                d.write(cells);
                for (byte b : cells) d.writeShort(b == 0 ? -1 : 0);
            });
        }
    }

    static void writeMaps() throws IOException {
        Map m0 = new Map(150);
        // a hill: ramps up (bit 0x80 rises to the right), a flat top of id 7, ramps down
        int[] hill = {6 | 0x80, 5 | 0x80, 4 | 0x80, 7, 7, 7, 7, 4, 5, 6};
        // Fills row 16, columns 12 to 21, which lie just above the ground row 17.
        for (int i = 0; i < hill.length; i++) m0.fill(12 + i, 16, 12 + i, 16, hill[i]);
        m0.fill(31, 16, 32, 16, 10);      // a low wall
        m0.pit(40, 41);                   // a pit to jump over
        m0.fill(44, 10, 52, 10, 17);      // a one-way ledge above the springboard
        m0.fill(62, 17, 63, 18, 0);       // spikes in a shallow hole
        m0.fill(62, 18, 63, 18, 2);
        // Clears columns 89 and 90 on rows 17 and 18, so that only the collapsing block puts tiles
        // there.
        m0.fill(89, 17, 90, 18, 0);       // the hole under the collapsing block
        m0.pit(95, 103);                  // the pit the moving platform crosses
        m0.fill(110, 15, 111, 16, 10);    // a wall that stops the bullet
        m0.fill(120, 14, 121, 14, 11);    // a block with a grabbable ledge on top
        m0.fill(120, 15, 121, 16, 10);
        Map m1 = new Map(100);
        // Stage 1 has a short hill: a rising ramp at 20, a flat top from 21 to 24 and a plain ramp
        // at 25.
        m1.fill(20, 16, 20, 16, 12 | 0x80);
        m1.fill(21, 16, 24, 16, 7);
        m1.fill(25, 16, 25, 16, 12);
        m1.pit(60, 62);
        // Stage 0's map is written first, then stage 1's, each behind its length.
        writeFile("map.bin", stages(m0.block(), m1.block()));
    }

    // ------------------------------------------------------------------ types and level actors

    // type index -> {category, flags, speed, bank}
    static final int[][] TYPES = {
            {2, 8, 0, 0},      // 0 hero
            {3, 0, 0, 22},     // 1 camera zone
            {21, 0, 0, 10},    // 2 moving platform
            {22, 0, 0, 11},    // 3 collapsing block
            {23, 0, 0, 12},    // 4 springboard
            {24, 0, 0, 13},    // 5 ray emitter
            {25, 0, 0, 22},    // 6 span zone
            {26, 9, 0, 14},    // 7 crate
            {29, 0, 0, 15},    // 8 mechanism
            {30, 0, 0, 16},    // 9 interaction point
            {31, 0, 0, 22},    // 10 side zone
            {32, 0, 0, 17},    // 11 rope
            {33, 0, 0, 18},    // 12 cursor
            {34, 0, 0, 19},    // 13 pickup
            {68, 8, 0, 20},    // 14 debris
            {27, 0, 0, 3},     // 15 trap
            {28, 0, 0, 4},     // 16 ambusher
            {52, 9, 0, 5},     // 17 soldier
            {53, 1, 0, 6},     // 18 flyer
            {54, 0, 0, 7},     // 19 projectile
            {55, 8, 0, 8},     // 20 grenade
            {201, 1, 0, 9},    // 21 boss
            {200, 0, 0, 22},   // 22 battle owner
            {0, 0, 0, 21},     // 23 NPC / prop
    };

    /**
     * Holds the level rows of one stage in the order they are added, and that order is the row
     * index scripts and owners refer to.
     */
    static class Stage {
        List<short[]> rows = new ArrayList<short[]>();

        /** A row of 51 shorts; the box is the activation rectangle around (x, y). */
        int add(int type, int flags, int x, int y, int... params) {
            short[] r = new short[51];
            r[0] = (short) type;
            r[2] = (short) flags;
            // Field 5 defaults to -1, and field 14, the owner, defaults to -1 unless the params
            // set it.
            r[5] = -1;
            r[8] = (short) x;
            r[9] = (short) y;
            // The default box reaches 32 px to each side, 48 px above and 8 px below: x 400, y 271
            // gives 368, 223, 432, 279.
            box(r, x - 32, y - 48, x + 32, y + 8);
            r[14] = -1;
            // params are index and value pairs, so (5, 0) sets r[5] = 0. An odd final value is
            // ignored.
            for (int i = 0; i + 1 < params.length; i += 2) r[params[i]] = (short) params[i + 1];
            rows.add(r);
            // Returns the new row's index so callers can resize its box or name it in other rows
            // and scripts.
            return rows.size() - 1;
        }

        short[] row(int i) {
            return rows.get(i);
        }

        static void box(short[] r, int l, int t, int rt, int b) {
            r[10] = (short) l;
            r[11] = (short) t;
            r[12] = (short) rt;
            r[13] = (short) b;
        }

        /**
         * A stage block holds a short row count, then each row as a short length followed by its
         * shorts.
         */
        byte[] block() throws IOException {
            return bytes(d -> {
                d.writeShort(rows.size());
                for (short[] r : rows) {
                    d.writeShort(r.length);
                    for (short v : r) d.writeShort(v);
                }
            });
        }
    }

    /**
     * SAVED (0x14) and TEMPLATE (0x24) both include the ALWAYS bit 0x4, plus 0x10 and 0x20
     * respectively.
     */
    static final int DRAWN = 0x8, ALWAYS = 0x4, LEFT = 0x1, SAVED = 0x14, TEMPLATE = 0x24;
    /**
     * The ground row 17 starts at y 272, so 271 is the last pixel line above it.
     */
    static final int GROUND = 271;
    // stage 0 rows the scripts name
    static int npc0, exit0, owner0;
    static int door1, end1;

    /**
     * Both stages carry these rows at indices 1 and 2, right after the hero.
     */
    static void templates(Stage s) {
        // copied by Actor.spawnAt: the hero's grenade, the cursor and the crates' drops, kept inside the wall
        s.add(20, TEMPLATE, 8, 300);
        s.add(12, TEMPLATE, 8, 300);
    }

    static void writeStages() throws IOException {
        Stage s = new Stage();
        // The hero's row box spans 24 to 56 by 232 to 271 around (40, 271).
        Stage.box(s.row(s.add(0, ALWAYS | DRAWN, 40, GROUND)), 24, 232, 56, GROUND);
        templates(s);
        // Field 7 = 13 gives the drop's pickup action, and the crate at 900 names this row in its
        // field 19.
        int grenadeDrop = s.add(13, TEMPLATE, 8, 300, 7, 13, 15, -1);
        int debrisDrop = s.add(14, TEMPLATE, 8, 300, 7, 76);
        npc0 = s.add(23, DRAWN | LEFT, 110, GROUND, 5, 0);
        s.add(15, DRAWN, 400, GROUND);
        s.add(13, DRAWN, 440, GROUND, 3, 1, 7, 10, 15, -1);
        s.add(13, DRAWN, 470, GROUND, 3, 1, 7, 13, 15, -1);
        s.add(4, DRAWN, 760, GROUND);
        // Both crates take fields 15 to 18 as 40, 1, 0, 1, and field 19 names the row they drop.
        s.add(7, DRAWN, 900, GROUND, 15, 40, 16, 1, 18, 1, 17, 0, 19, grenadeDrop);
        s.add(7, DRAWN, 960, GROUND, 15, 40, 16, 1, 18, 1, 17, 0, 19, debrisDrop);
        Stage.box(s.row(s.add(16, 0, 1040, GROUND, 15, 0, 16, 3, 17, 20)), 1010, 200, 1070, GROUND);
        int crateC = s.add(7, DRAWN, 1160, GROUND, 15, 40, 16, 1, 18, 1);
        int crateD = s.add(7, DRAWN, 1240, GROUND, 15, 40, 16, 1, 18, 1);
        // The camera zone's box covers 1110 to 1290 over the full height, and fields 21 and 22
        // name crateC and crateD.
        Stage.box(s.row(s.add(1, 0, 1200, 20, 15, 1, 16, 0, 17, 8, 18, 8, 19, 0, 20, 1, 21, crateC, 22, crateD, 23, -1, 24, -1)),
                1110, 0, 1290, 319);
        s.add(18, DRAWN, 1350, 200);
        s.add(3, DRAWN, 1440, 288, 16, 10);
        // s.rows.size() - 1 is the row just added, the collapsing block.
        Stage.box(s.row(s.rows.size() - 1), 1400, 240, 1480, 290);
        s.add(5, DRAWN, 1480, GROUND, 15, 3, 17, 0, 21, 10, 22, 10);
        s.add(2, DRAWN, 1536, GROUND, 15, 0, 16, 1, 17, 110, 18, 3, 19, 10);
        // the bullet flies left; its row box lies ahead so it is loaded only once it is in view
        Stage.box(s.row(s.add(19, DRAWN | LEFT, 1750, 250)), 1820, 200, 1840, 260);
        Stage.box(s.row(s.add(11, DRAWN, 1850, 150, 15, 0)), 1842, 150, 1858, 246);
        Stage.box(s.row(s.add(6, 0, 1930, 20)), 1900, 200, 1960, 230);
        Stage.box(s.row(s.add(10, 0, 1990, 20)), 1980, 180, 2000, GROUND);
        int prop = s.add(23, DRAWN, 2040, 200);
        s.add(8, DRAWN, 2040, GROUND, 15, prop);
        s.add(9, DRAWN, 2100, GROUND);
        // owner0 is read before the add, so it equals the new row's index, and field 15 then
        // points at the row itself, as DataTest requires.
        owner0 = s.rows.size();
        s.add(22, 0, 2150, 20, 5, 2, 15, owner0);
        // The owner's box lies wholly at negative coordinates, off the map.
        Stage.box(s.row(owner0), -100, -100, -50, -50);
        // Both soldiers share these pairs, and field 14 = owner0 ties them to the battle field.
        int[] soldier = {14, owner0, 15, 120, 16, 5, 17, 30, 18, 35, 19, 40, 20, 70, 21, 85, 22, 90, 23, 100, 24, 100,
                26, 20, 27, 50, 29, 50, 31, 20, 32, 10, 33, 20, 34, 10, 35, 150, 36, 30, 41, -1, 42, -1,
                44, 0, 45, 1, 47, -1, 49, 1, 50, 1};
        s.add(17, DRAWN | LEFT, 2200, GROUND, soldier);
        s.add(17, DRAWN | LEFT, 2250, GROUND, soldier);
        s.add(21, DRAWN | LEFT, 2300, GROUND, 14, owner0, 15, 200, 16, 0, 17, 1, 18, 0, 19, 5, 20, 1, 22, -1);
        // The exit row carries SAVED, and stage 1's door script returns to stage 0.
        exit0 = s.add(23, DRAWN | SAVED | LEFT, 2360, GROUND, 5, 1);
        Stage.box(s.row(exit0), 2340, 200, 2380, GROUND);

        // the arrival lies between the door back (left) and the purchase gate at x 500 (right);
        // the ending lies behind the gate
        Stage t = new Stage();
        // The hero in stage 1 starts at x 160, the same point stage 0's STAGE op gives.
        Stage.box(t.row(t.add(0, ALWAYS | DRAWN, 160, GROUND)), 144, 232, 176, GROUND);
        templates(t);
        door1 = t.add(23, DRAWN | LEFT, 60, GROUND, 5, 1);
        Stage.box(t.row(door1), 50, 200, 70, GROUND);
        end1 = t.add(23, DRAWN | LEFT, 1200, GROUND, 5, 2);
        t.add(18, DRAWN, 700, 200);
        t.add(19, DRAWN | LEFT, 800, 250);
        t.add(15, DRAWN, 900, GROUND);
        t.add(13, DRAWN, 1000, GROUND, 3, 1, 7, 19, 15, -1);
        t.add(13, DRAWN, 1030, GROUND, 3, 1, 7, 22, 15, -1);
        t.add(13, DRAWN, 1060, GROUND, 3, 1, 7, 16, 15, -1);

        writeFile("stage.bin", stages(s.block(), t.block()));

        // base.bin holds the bank count, then 0, 2, a zero byte and the stage count 2, and then
        // for each stage the list of all bank indices 0 to size - 1.
        writeFile("base.bin", bytes(d -> {
            d.writeShort(BANKS.size());
            d.writeShort(0);
            d.writeShort(2);
            d.writeByte(0);
            d.writeShort(2);
            for (int st = 0; st < 2; st++) {
                d.writeShort(BANKS.size());
                for (int i = 0; i < BANKS.size(); i++) d.writeShort(i);
            }
        }));
    }

    // ------------------------------------------------------------------ tables

    static void writeTables() throws IOException {
        // Writes the type count and four shorts per type, then a 1 and 128 effect ids 0 to 127,
        // the phase table, one step table and one path.
        writeFile("tables.bin", bytes(d -> {
            d.writeShort(TYPES.length);
            for (int[] t : TYPES) for (int v : t) d.writeShort(v);
            d.writeShort(1);
            d.writeShort(128);
            for (int i = 0; i < 128; i++) d.writeShort(i);
            // the hero's animation ids by phase
            byte[][] table = new byte[27][];
            // Every phase defaults to animation 0, and only the rows set below differ.
            for (int i = 0; i < table.length; i++) table[i] = new byte[] {0};
            table[0] = new byte[] {0, 1};
            table[3] = new byte[] {2};
            table[4] = new byte[] {6};
            table[6] = new byte[] {3, 4, 3, 13};
            table[20] = new byte[] {9, 10, 11};
            table[21] = new byte[] {12, 12, 12, 12};
            table[26] = new byte[] {8};
            d.writeShort(table.length);
            for (byte[] row : table) {
                // Each phase row is a byte length followed by its animation ids.
                d.writeByte(row.length);
                d.write(row);
            }
            // one step table: 30 px right, then 30 px left (pair 0 is never read)
            d.writeShort(1);
            // 122 is the number of shorts that follow: the zero pair plus 60 pairs, each written
            // as a dx and a 0.
            d.writeShort(122);
            d.writeShort(0);
            d.writeShort(0);
            for (int i = 0; i < 60; i++) {
                d.writeShort(i < 30 ? 1 : -1);
                d.writeShort(0);
            }
            // one path: that table 100 times with animation 0
            d.writeShort(1);
            d.writeShort(1);
            d.writeShort(0);
            d.writeShort(100);
            d.writeShort(0);
        }));
    }

    // ------------------------------------------------------------------ texts, questions, scripts

    static void writeText() throws IOException {
        // text.bin holds a count of 3 with three byte pairs, then one question made of its text,
        // its sign shorts and two answer options.
        writeFile("text.bin", bytes(d -> {
            d.writeShort(3);
            d.writeByte(0); d.writeByte(0);
            d.writeByte(1); d.writeByte(1);
            d.writeByte(3); d.writeByte(2);
            d.writeShort(1);
            d.writeUTF("你需要我的帮助吗？");
            short[] signs = {2, 2, 1, 4, 3, 0};
            d.writeShort(signs.length);
            for (short v : signs) d.writeShort(v);
            d.writeByte(2);
            d.writeUTF("需要");
            d.writeUTF("不需要");
        }));
    }

    /**
     * The opcode numbers used in script code; numbers 5 and 11 have no name here.
     */
    static final int END = 0, DIALOG = 1, QUESTION = 2, IF = 3, VAR = 4, MOVE = 6, ACTION = 7, WAIT = 8,
            KEYS = 9, STAGE = 10, ENDING = 12;

    /**
     * Collects one stage's texts with their sign triples and its events with their code, in the
     * order they are added.
     */
    static class Script {
        List<String> texts = new ArrayList<String>();
        List<short[]> signs = new ArrayList<short[]>();
        List<short[]> events = new ArrayList<short[]>();
        List<short[]> code = new ArrayList<short[]>();

        void text(String s, int... sign) {
            texts.add(s);
            short[] v = new short[sign.length];
            for (int i = 0; i < v.length; i++) v[i] = (short) sign[i];
            signs.add(v);
        }

        /**
         * Each event gets a header {kind, param, once} and its own list of shorts for its code.
         */
        void event(int kind, int param, int once, int... ops) {
            events.add(new short[] {(short) kind, (short) param, (short) once});
            short[] v = new short[ops.length];
            for (int i = 0; i < v.length; i++) v[i] = (short) ops[i];
            code.add(v);
        }

        /**
         * A script block holds an int text count with each UTF text and its signs, then an int
         * event count with each header and its code behind an int length.
         */
        byte[] block() throws IOException {
            return bytes(d -> {
                d.writeInt(texts.size());
                for (int i = 0; i < texts.size(); i++) {
                    d.writeUTF(texts.get(i));
                    d.writeInt(signs.get(i).length);
                    for (short v : signs.get(i)) d.writeShort(v);
                }
                d.writeInt(events.size());
                for (int i = 0; i < events.size(); i++) {
                    for (short v : events.get(i)) d.writeShort(v);
                    d.writeInt(code.get(i).length);
                    for (short v : code.get(i)) d.writeShort(v);
                }
            });
        }
    }

    static void writeScripts() throws IOException {
        Script s0 = new Script();
        // sign triples {position, kind, argument}: 1 plays action argument-1 on the speaker,
        // 2 switches to text style argument, 3 returns to style 0, 0 breaks the line
        s0.text("欢迎来到前线。小心前方敌人的埋伏！", 0, 1, 3, 7, 2, 1, 11, 3, 0, 12, 0, 0);
        s0.text("好的，跟我来。");
        s0.text("那你自己多保重。");
        s0.text("前面就是下一个区域了，出发吧！");
        s0.text("敌人已经全部被消灭了！", 0, 2, 2);
        // event 0: the first NPC; the question's answer steers what follows (answer 1 jumps
        // over the 28 shorts of the first branch to offset 41)
        s0.event(1, 0, 0,
                DIALOG, 0, npc0, 0, 0, 0,
                QUESTION, 0,
                IF, 2, 0, 1, 41,
                DIALOG, 0, npc0, 1, 1, 1,
                MOVE, npc0, 40, 0, 2,
                ACTION, npc0, 2, 2,
                WAIT,
                KEYS, 4, 1, 6, 0, 8, 0,
                VAR, 0, 1, 0,
                END,
                DIALOG, 1, npc0, 0, -1, 2,
                END);
        // event 1: the exit NPC steps aside, then the stage changes
        s0.event(1, 0, -1,
                DIALOG, 0, exit0, 0, 0, 3,
                MOVE, exit0, -30, 0, 2,
                WAIT,
                STAGE, 1, 160, GROUND, 1, 0);
        // event 2: run by the battle field when its last member has gone
        s0.event(0, 0, -1,
                DIALOG, 3, -1, 0, -1, 4,
                END);
        Script s1 = new Script();
        s1.text("这里是第二个区域。", 0, 2, 1, 5, 3, 0);
        s1.text("任务完成，撤退！");
        s1.text("要回到上一个区域吗？那就走吧。");
        // event 0: arrival, a portrait on the right
        s1.event(3, 0, -1,
                DIALOG, 0, -1, 1, 3, 0,
                END);
        // event 1: back to stage 0, where the saved actors are restored
        s1.event(1, 0, -1,
                DIALOG, 0, door1, 0, 0, 2,
                STAGE, 0, 2250, GROUND, 0, -1);
        // event 2: the ending
        s1.event(1, 0, 1,
                DIALOG, 0, end1, 0, 2, 1,
                ENDING);
        byte[] b0 = s0.block();
        byte[] b1 = s1.block();
        // script.bin holds an int 2, the bytes 0 and 2, the ints 4 and 2, and then each stage's
        // block behind its int length.
        writeFile("script.bin", bytes(d -> {
            d.writeInt(2);
            d.writeByte(0);
            d.writeByte(2);
            d.writeInt(4);
            d.writeInt(2);
            d.writeInt(b0.length);
            d.write(b0);
            d.writeInt(b1.length);
            d.write(b1);
        }));
    }

    static void writeHelp() throws IOException {
        // Written as two sections, each an int count followed by that many UTF strings.
        writeFile("help_about.bin", bytes(d -> {
            d.writeInt(1);
            d.writeUTF("方向键或2、4、6、8键移动，2键跳跃，5键射击，左软键投掷手雷，右软键打开菜单。"
                    + "消灭敌人可以获得分数，拾取道具可以增加分数或手雷。"
                    + "踩上弹簧可以跳得更高，抓住绳索可以荡过去。"
                    + "小心陷阱和深坑，生命值为零时游戏结束。");
            d.writeInt(1);
            d.writeUTF("横版动作游戏。");
        }));
    }

    // ------------------------------------------------------------------ placeholder art

    static void writeImages() throws IOException {
        String[] icons = {"face", "money", "hp", "suzi", "shop", "menu", "shoulei", "fengshu"};
        // Colours step by 0x101010 per icon: i = 7 gives 0x40A040 + 0x707070 = 0xB110B0, where the
        // green channel carries into red.
        for (int i = 0; i < icons.length; i++) png(icons[i], 16, 16, 0x40A040 + i * 0x101010);
        png("border", 8, 8, 0xC0C0C0);
        png("L_edge", 8, 8, 0xA0A0A0);
        png("T_edge", 8, 8, 0xA0A0A0);
        png("num1", 80, 100, 0xFFE040);
        png("num2", 80, 100, 0xFF4040);
        // These full images are 208 x 208, the same size as the Camera's view.
        png("logo_1", 208, 208, 0x203060);
        png("logo_2", 208, 208, 0x206030);
        png("logo_3", 208, 208, 0x602030);
        png("fengmian", 208, 208, 0x304050);
        png("loading", 208, 208, 0x101010);
        png("tiles", 16, 16, 0x806040);
        // Each bank image is sized to its widest and tallest frame, and the blank bank with its
        // empty name gets no file.
        for (Bank b : BANKS) {
            if (b.image.length() > 0) png(b.image, b.maxW(), b.maxH(), b.color);
        }
    }
}
