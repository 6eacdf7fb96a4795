import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build-time generator of the game's resource files (not part of the MIDlet).
 * Usage: java ResourceBuilder <data dir> <output dir>
 * Reads src/data/{tables,strings,sounds,anim,levels,images}.txt and writes the files GameScreen opens:
 * "i" (tables), "l" (strings), "s" (sounds), "k0" (key-frame animation), "b0" (frameTable,
 * parallaxData, missionDefaults, level maps), "g0".."g7" (images). Each data file describes its format.
 */
public final class ResourceBuilder {
    /**
     * Bytes 0..515 hold glyph advances, 516..1031 and 1032..1547 glyph x and y offsets, 1548..1549
     * the line heights of the two fonts, and 1550..1605 one byte per sound id (56 ids), which ends
     * exactly at the array length.
     */
    static final byte[] B = new byte[1606];
    /**
     * Regions: font slot bounds at 51, 54, 57, 60 and 2046, glyph characters from 63, image slot
     * map 582..1797 with its total at 1798, preload values 1799 and 1800, sound slots 1801..1856,
     * menu layouts 1857..1926 and their start table from 1927, items from 1942, glyph sprites
     * 2049..2564; "keys" and "short" lines may write any index.
     */
    static final short[] S = new short[2565];
    /**
     * I[3..58] are sound offsets in "s", 59..114 sound durations in ms, 115..170 sound lengths,
     * 171..179 three triples for blocks of "b0", and 180..314 one triple per level (45 x 3 = 135).
     */
    static final int[] I = new int[315];
    /** Glyphs of the bitmap fonts: {sprite id, char, style, glyph slot}; drawn into group 0. */
    static final List<int[]> GLYPHS = new ArrayList<>();
    /**
     * Styles 3 and 4 in that order, so style - 3 is the index; images() also draws every label in
     * FONTS.get(1), the style 4 font.
     */
    static final List<Font> FONTS = new ArrayList<>();
    static Path data, out;

    public static void main(String[] args) throws IOException {
        // Set before any AWT class is used, so fonts and images can be built without a display.
        System.setProperty("java.awt.headless", "true");
        data = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        tables();
        strings();
        sounds();
        blobs();
        images();
        // "i" is the bare concatenation of 1606 bytes, 2565 big-endian shorts and 315 big-endian
        // ints, 7996 bytes with no header, so its readers depend on these exact sizes.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.write(B);
        for (short v : S) d.writeShort(v);
        for (int v : I) d.writeInt(v);
        write("i", bo.toByteArray());
    }

    /** Lines of a data file without comments and blank lines, split into words. */
    static List<String[]> lines(String file) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            int c = l.indexOf('#');
            // '#' starts a comment except in levels.txt, whose map rows may use it as a tile;
            // there only lines that are "#" or begin with "# " are dropped.
            if (c >= 0 && !file.equals("levels.txt")) l = l.substring(0, c);
            if (l.startsWith("# ") || l.equals("#")) continue;   // map rows may start with '#'
            // Words split on any whitespace run, so w[0] is always the directive.
            if (!l.isBlank()) r.add(l.trim().split("\\s+"));
        }
        return r;
    }

    /**
     * Decimal, "0x" hex or "-0x" hex: "0x1f" gives 31, "-0x10" gives -16; anything else not a
     * number throws NumberFormatException.
     */
    static int num(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : s.startsWith("-0x")
                ? -Integer.parseInt(s.substring(3), 16) : Integer.parseInt(s);
    }

    static void write(String name, byte[] b) throws IOException {
        Files.write(out.resolve(name), b);
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("bad data: " + what);
    }

    // ---- file "i": keys, fonts, menus, items, raw shorts ----
    static void tables() throws IOException {
        // A named key maps to -1 minus its position here, so FIRE (position 4) gives -5; an
        // unknown name gives indexOf -1 and so code 0, which the check rejects.
        String keyNames = "UP DOWN LEFT RIGHT FIRE LSK RSK CLEAR";
        int layout = 0, slot = 0, f = 0;
        for (String[] w : lines("tables.txt")) {
            switch (w[0]) {
                case "keys":
                    for (int k = 2; k < w.length; k++) {
                        // STAR and POUND become the codes of '*' (42) and '#' (35), a digit its
                        // character code ("7" gives 55); everything is stored plus 50, so FIRE is
                        // saved as 45, at consecutive indexes from w[1].
                        int code = w[k].equals("STAR") ? 42 : w[k].equals("POUND") ? 35 : w[k].matches("\\d")
                                ? '0' + num(w[k]) : -1 - Arrays.asList(keyNames.split(" ")).indexOf(w[k]);
                        check(code != 0, "key " + w[k]);
                        S[num(w[1]) + k - 2] = (short) (code + 50);
                    }
                    break;
                case "short":
                    for (int k = 2; k < w.length; k++) S[num(w[1]) + k - 2] = (short) num(w[k]);
                    break;
                case "item":
                    for (int k = 0; k < 4; k++) S[1942 + 4 * num(w[1]) + k] = (short) num(w[k + 2]);
                    break;
                case "menu":
                    // Every menu id in the comma list points at the current layout offset, so
                    // several menus can share a layout; layouts pack back to back from S[1857].
                    for (String m : w[1].split(",")) S[1927 + num(m)] = (short) layout;
                    for (int k = 2; k < w.length; k++) S[1857 + layout++] = (short) num(w[k]);
                    // 70 shorts keep the layouts below S[1927], where the start table begins.
                    check(layout <= 70, "menu layouts longer than 70 shorts");
                    break;
                case "font": {
                    // Words: style, font family, bold or plain, point size, sprite id of the first
                    // character, and the character range first-last.
                    int style = num(w[1]), first = num(w[6].split("-")[0]), last = num(w[6].split("-")[1]);
                    Font font = new Font(w[2], w[3].equals("bold") ? Font.BOLD : Font.PLAIN, num(w[4]));
                    FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
                    // Style 3 must come first and 4 second, since f counts fonts from 0 and both
                    // B[1548 + f] and FONTS take style - 3 as the index.
                    check(style == 3 + f, "fonts must be listed as style 3, 4");
                    FONTS.add(font);
                    B[1548 + f] = (byte) (fm.getAscent() + fm.getDescent());
                    // Each of the five tables gets font f's first slot here and, after f++, its
                    // end slot at f + 1, so font f owns slots S[base + f] up to S[base + f + 1] -
                    // 1; a range 32-126 gives the first font slots 0..94 and the entries 0 and 95.
                    for (int base : new int[] {51, 54, 57, 60, 2046}) S[base + f] = (short) slot;
                    for (int c = first; c <= last; c++, slot++) {
                        B[slot] = (byte) fm.charWidth(c);          // advance; x, y offsets: images()
                        S[63 + slot] = (short) c;
                        // Sprite ids run with the characters: first sprite 300 and range 65-90
                        // give 'C' (67) sprite 302.
                        int sprite = num(w[5]) + c - first;
                        // A space gets an advance but no image and leaves S[2049 + slot] at 0;
                        // other slots store sprite + 1, so a stored 0 never means sprite 0.
                        if (c != ' ') {
                            S[2049 + slot] = (short) (sprite + 1);
                            GLYPHS.add(new int[] {sprite, c, style, slot});
                        }
                    }
                    f++;
                    for (int base : new int[] {51, 54, 57, 60, 2046}) S[base + f] = (short) slot;
                    // Slot 516 and above would reach the x offset table at B[516].
                    check(slot <= 516, "more than 516 glyphs");
                    break;
                }
                default:
                    check(false, "tables.txt directive " + w[0]);
            }
        }
    }

    // ---- file "l": 205 strings ----
    static void strings() throws IOException {
        String[] s = new String[205];
        int last = -1;
        for (String l : Files.readAllLines(data.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (l.startsWith("#") || l.isBlank()) continue;
            // A line starting with whitespace continues the last string, joined by a space unless
            // the text so far ends in the two characters \n.
            if (Character.isWhitespace(l.charAt(0))) {
                s[last] += (s[last].endsWith("\\n") ? "" : " ") + l.trim();
                continue;
            }
            // The first word is the id; the rest of the line is kept with its spaces, and an id
            // alone gives an empty string.
            String[] w = l.split(" ", 2);
            last = num(w[0]);
            check(s[last] == null, "string " + last + " twice");
            s[last] = w.length > 1 ? w[1] : "";
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        for (int k = 0; k < 205; k++) {
            check(s[k] != null, "string " + k + " missing");
            StringBuilder b = new StringBuilder();
            String t = s[k];
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                if (c == '\\') {
                    c = t.charAt(++i);
                    if (c == 'n') c = '\n';
                    else if (c == 'u') {
                        c = (char) Integer.parseInt(t.substring(i + 1, i + 5), 16);
                        i += 4;
                    }
                }
                b.append(c);
            }
            // writeUTF puts a two-byte length before each modified UTF-8 string, so the strings
            // are read back in id order with no index table.
            d.writeUTF(b.toString());
        }
        I[0] = 0;
        write("l", bo.toByteArray());
    }

    // ---- file "s" and the sound table ----
    static void sounds() throws IOException {
        // 56 sound ids share 30 playback slots: a sound either loads its own MIDI bytes into a
        // free slot or reuses a slot an earlier line loaded.
        byte[][] snd = new byte[56][];
        boolean[] used = new boolean[30];
        for (String[] w : lines("sounds.txt")) {
            if (w[0].equals("preload")) {
                S[1800] = (short) num(w[1]);
                S[1799] = (short) num(w[2]);
                continue;
            }
            // Words: id, a byte kept in B[1550 + id], slot, then pitch/length notes and r/length
            // rests, or "=" to share the slot.
            int id = num(w[0]), slot = num(w[2]);
            B[1550 + id] = (byte) num(w[1]);
            S[1801 + id] = (short) slot;
            check(slot >= 0 && slot < 30, "sound slot " + slot);
            if (w[3].equals("=")) {                    // shares a loaded slot: no bytes
                check(used[slot], "sound " + id + " shares an empty slot");
                // Copies the duration of the lower id that loaded this slot; no bytes are stored,
                // so its size below is 0.
                for (int o = 0; o < id; o++) if (snd[o] != null && S[1801 + o] == slot) I[59 + id] = I[59 + o];
                continue;
            }
            check(!used[slot], "sound slot " + slot + " loaded twice");
            used[slot] = true;
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            int delta = 0, len = 0;
            for (int k = 3; k < w.length; k++) {
                String[] n = w[k].split("/");
                // With 96 ticks per quarter note, one unit of 24 ticks is a sixteenth: "60/2" is a
                // 48-tick note.
                int ticks = num(n[1]) * 24;
                len += num(n[1]);
                if (n[0].equals("r")) {
                    // Rests only add to the delay before the next note-on, so consecutive rests
                    // add up.
                    delta += ticks;
                    continue;
                }
                varLen(t, delta);
                // Note-on on channel 0 at velocity 100 after the pending delay, then note-off of
                // the same pitch after its length; notes never overlap.
                t.write(new byte[] {(byte) 0x90, (byte) num(n[0]), 100}, 0, 3);
                varLen(t, ticks);
                t.write(new byte[] {(byte) 0x80, (byte) num(n[0]), 0}, 0, 3);
                delta = 0;
            }
            // Trailing rests delay the End of Track event FF 2F 00, so they still belong to the
            // track.
            varLen(t, delta);
            t.write(new byte[] {(byte) 0xff, 0x2f, 0}, 0, 3);
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(m);
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);                                // format 0
            d.writeShort(1);                                // one track
            d.writeShort(96);                               // ticks per quarter note
            d.writeBytes("MTrk");
            d.writeInt(t.size());
            t.writeTo(d);
            snd[id] = m.toByteArray();
            // At MIDI's default tempo of 120 quarter notes per minute a unit lasts 125 ms, so 8
            // units give 1000 ms.
            I[59 + id] = len * 125;
        }
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // Loaded sounds are concatenated in id order; a shared or unused id gets length 0 and the
        // offset where the next sound starts.
        for (int id = 0; id < 56; id++) {
            I[3 + id] = s.size();
            I[115 + id] = snd[id] == null ? 0 : snd[id].length;
            if (snd[id] != null) s.write(snd[id]);
        }
        write("s", s.toByteArray());
    }

    /**
     * MIDI variable-length quantity: 7 bits per byte, most significant first, high bit set on all
     * but the last byte; 200 gives 0x81 0x48 and 0 a single 0x00.
     */
    static void varLen(ByteArrayOutputStream o, int v) {
        int n = 0;
        for (int x = v >> 7; x > 0; x >>= 7) n += 7;
        for (; n > 0; n -= 7) o.write(0x80 | (v >> n) & 0x7f);
        o.write(v & 0x7f);
    }

    // ---- "k0" and "b0": animation data, missionDefaults, level maps ----
    static void blobs() throws IOException {
        ByteArrayOutputStream k0 = new ByteArrayOutputStream(), b0 = new ByteArrayOutputStream();
        DataOutputStream k = new DataOutputStream(k0), b = new DataOutputStream(b0);
        // Fixed sizes: 201 frame ints and 5 routes of 17 ints, written whole even where the data
        // leaves zeros.
        int[] frames = new int[201], route = new int[85];
        int nf = 0;
        for (String[] w : lines("anim.txt")) {
            if (w[0].equals("k0")) for (int i = 1; i < w.length; i++) k.writeShort(num(w[i]));
            if (w[0].equals("frames"))
                for (int r = 0; r < num(w[1]); r++)
                    for (int i = 2; i < w.length; i++) frames[nf++] = num(w[i]);
            if (w[0].equals("route"))
                for (int i = 2; i < w.length; i++) route[17 * num(w[1]) + i - 2] = num(w[i]);
        }
        check(k0.size() <= 8534, "k0 longer than 4267 shorts");
        // k0 is zero-padded to exactly 8534 bytes.
        k.write(new byte[8534 - k0.size()]);
        write("k0", k0.toByteArray());
        for (int v : frames) b.writeInt(v);
        for (int v : route) b.writeInt(v);
        // levels
        List<byte[]> maps = new ArrayList<>();
        // The tile palette is never reset, so each level stores every tile type declared before
        // its end line and indexes its cells into that list.
        StringBuilder pal = new StringBuilder();
        List<Integer> types = new ArrayList<>();
        byte[] defaults = new byte[135];
        String[] head = null;
        List<String> rows = new ArrayList<>();
        for (String[] w : lines("levels.txt")) {
            if (w[0].equals("tile")) {
                pal.append(w[1].charAt(0));
                types.add(num(w[2]));
            } else if (w[0].equals("level")) {
                head = w;
                rows.clear();
            } else if (w[0].equals("end")) {
                // The index is world * 9 + row * 3 + column from the level line, so 1 2 0 gives
                // 15; levels must come in index order.
                int L = num(head[1]) * 9 + num(head[2]) * 3 + num(head[3]), cols = rows.get(0).length();
                int sticks = num(head[5]), bonus = num(head[7]), n = types.size();
                check(L == maps.size(), "levels out of order at " + L);
                ByteArrayOutputStream lv = new ByteArrayOutputStream();
                // Header: columns, rows, link budget (word 5), tile type count, bonus target (word
                // 7) and two zero bytes, each cut to one byte.
                lv.write(new byte[] {(byte) cols, (byte) rows.size(), (byte) sticks, (byte) n, (byte) bonus, 0, 0});
                for (int t : types) lv.write(t);
                int[] count = new int[n];
                // levels.txt lists rows top down; the file stores them bottom first, one palette
                // index per cell.
                for (int r = rows.size() - 1; r >= 0; r--) {          // bottom row first
                    check(rows.get(r).length() == cols, "level " + L + " row width");
                    for (char c : rows.get(r).toCharArray()) {
                        int id = pal.indexOf("" + c);
                        check(id >= 0, "level " + L + " tile " + c);
                        count[id]++;
                        lv.write(id);
                    }
                }
                // Needs exactly one tile of type 20 and one of type 23, at most five of type 12,
                // and type 0 as palette entry 0.
                check(count[types.indexOf(20)] == 1 && count[types.indexOf(23)] == 1
                        && count[types.indexOf(12)] <= 5 && types.get(0) == 0, "level " + L + " entry/exit/bananas");
                maps.add(lv.toByteArray());
                // Per level: [3L] the bonus target, [3L + 1] left 0, [3L + 2] 5.
                defaults[3 * L] = (byte) bonus;
                defaults[3 * L + 2] = 5;
            } else {
                rows.add(w[0]);
            }
        }
        check(maps.size() == 45, "45 levels");
        // (0, offset, length) triples: frames at 0 (804 bytes), routes at 804 (340), defaults at
        // 1144 (135), the same shape as the level triples after them.
        int[] blob = {0, 0, 804, 0, 804, 340, 0, 1144, 135};
        System.arraycopy(blob, 0, I, 171, 9);
        b.write(defaults);
        for (int L = 0; L < 45; L++) {
            I[180 + 3 * L] = 0;
            // Maps follow the defaults in index order, so level 0 starts at 1279 (1144 + 135).
            I[181 + 3 * L] = b0.size();
            I[182 + 3 * L] = maps.get(L).length;
            b.write(maps.get(L));
        }
        write("b0", b0.toByteArray());
    }

    // ---- images: "g0".."g7" as loadResourceGroup reads them; sprite id -> slot map in "i" ----
    static void images() throws IOException {
        List<List<Object[]>> groups = new ArrayList<>();      // per group: {id, w, h, argb[], ops}
        for (int g = 0; g < 8; g++) groups.add(new ArrayList<>());
        // -1 marks an unused sprite id, otherwise the op count; each id may be defined once.
        int[] copies = new int[1216];
        Arrays.fill(copies, -1);
        for (int[] gl : GLYPHS) {                             // white glyph, black outline, 1 px border
            Font font = FONTS.get(gl[2] - 3);
            int slot = gl[3];
            // The box is advance by line height plus a 1 px border each side: advance 6 and height
            // 10 give 8 x 12.
            int w = B[slot] + 2, h = B[1548 + gl[2] - 3] + 2;
            B[516 + slot] = -1;
            B[1032 + slot] = -1;
            // Colour 0 leaves the box transparent; x0 = 1 draws the character at the border
            // instead of centred.
            groups.get(0).add(new Object[] {gl[0], w, h, draw(w, h, 0, String.valueOf((char) gl[1]), font, 1), new int[0]});
            copies[gl[0]] = 0;
        }
        for (String[] w : lines("images.txt")) {
            String[] r = w[0].split("-");
            // Words: id or range first-last, group 0..7, width, height, hex ARGB colour, then
            // optional t=op,op and a quoted label up to the end of the line.
            int first = num(r[0]), last = num(r[r.length - 1]), g = num(w[1]), iw = num(w[2]), ih = num(w[3]);
            // Parsed as long and cast, so a value such as ff000000, beyond int range, keeps its
            // bit pattern.
            int colour = (int) Long.parseLong(w[4], 16);
            int[] ops = new int[0];
            String label = null;
            for (int k = 5; k < w.length; k++) {
                if (w[k].startsWith("t=")) ops = Arrays.stream(w[k].substring(2).split(",")).mapToInt(ResourceBuilder::num).toArray();
                if (w[k].startsWith("\"")) label = String.join(" ", Arrays.copyOfRange(w, k, w.length)).replace("\"", "");
            }
            for (int id = first; id <= last; id++) {
                check(copies[id] < 0, "image " + id + " twice");
                copies[id] = ops.length;
                // %d becomes the 1-based position in the range, so range 10-12 numbers its sprites
                // 1, 2 and 3.
                String text = label == null ? null : label.replace("%d", "" + (id - first + 1));
                groups.get(g).add(new Object[] {id, iw, ih, draw(iw, ih, colour, text, FONTS.get(1), 0), ops});
            }
        }
        int slots = 0;
        // Prefix sum of 1 + ops per used id: id 0 plain, id 1 unused and id 2 with two ops give 0,
        // 1, 1 and a total of 4.
        for (int id = 0; id < 1216; id++) {
            S[582 + id] = (short) slots;
            slots += copies[id] < 0 ? 0 : 1 + copies[id];
        }
        S[1798] = (short) slots;
        check(slots <= 1835, "more than 1835 image slots");
        for (int g = 0; g < 8; g++) {
            List<Object[]> list = groups.get(g);
            list.sort((a, b) -> (Integer) a[0] - (Integer) b[0]);
            List<Integer> pal = new ArrayList<>();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bo);
            // Records go to their own buffer because the palette, filled while writing them, must
            // precede them in the file.
            ByteArrayOutputStream recs = new ByteArrayOutputStream();
            DataOutputStream rd = new DataOutputStream(recs);
            rd.writeShort(list.size());
            for (Object[] im : list) {
                rd.writeShort((Integer) im[0]);
                rd.writeShort((Integer) im[1]);
                rd.writeShort((Integer) im[2]);
                rd.writeByte(0);                                 // palette 0
                for (int c : (int[]) im[3]) {
                    // Each group has one palette of ARGB values in first-seen order; every pixel
                    // becomes its index byte.
                    if (!pal.contains(c)) pal.add(c);
                    rd.writeByte(pal.indexOf(c));
                }
                int[] ops = (int[]) im[4];
                rd.writeByte(ops.length);
                for (int op : ops) rd.writeByte(op);
            }
            check(pal.size() <= 256, "group " + g + " has more than 256 colours");
            // Group file: byte 1, 256 palette ints padded with 0, then the count-prefixed records
            // sorted by id.
            d.writeByte(1);
            for (int k = 0; k < 256; k++) d.writeInt(k < pal.size() ? pal.get(k) : 0);
            recs.writeTo(d);
            write("g" + g, bo.toByteArray());
        }
    }

    /** Pixels (ARGB, rows top-down) of a w x h box of one colour with an optional centred label
     *  in white with a black outline, drawn without anti-aliasing (few colours: one palette). */
    static int[] draw(int w, int h, int colour, String text, Font font, int x0) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = im.createGraphics();
        g.setColor(new java.awt.Color(colour, true));
        g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            // Glyph mode puts the baseline at 1 + ascent from a 1 px left edge; otherwise the text
            // is centred by width and line height.
            int x = x0 == 1 ? 1 : (w - fm.stringWidth(text)) / 2, y = x0 == 1 ? 1 + fm.getAscent() : (h - fm.getHeight()) / 2 + fm.getAscent();
            g.setColor(java.awt.Color.BLACK);
            // Black at all nine offsets within one pixel, then white on top at the centre, leaves
            // a one-pixel black outline.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++) g.drawString(text, x + dx, y + dy);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(text, x, y);
        }
        // Row-major with scan width w: pixel (x, y) is at y * w + x.
        return im.getRGB(0, 0, w, h, null, 0, w);
    }
}
