/*
 * ResourceGenerator: builds the game's binary resources (the files the MIDlet opens with
 * getResourceAsStream) from the readable sources in src/main/data.
 * Plain JDK 17, run on the PC at build time:
 *     java src/build/ResourceGenerator.java src/main/data target/generated-resources
 *
 * Sources (in the table files, words are separated by blanks and a '#' at a word's start begins a comment):
 *  resources.txt   one output file a line: "file /NAME ENTRY" writes one entry as is, "pack /NAME ENTRY..."
 *                  writes a pack (u16 LE count = entries + 1, count u32 LE offsets from the first data
 *                  byte, then the entries). An ENTRY is KIND:NAME, or "-" for an empty entry:
 *                  sheet:N    sprite sheet from sheets/N.txt (format below)
 *                  text:N     texts from text/N.txt, one a line, each written NUL-terminated;
 *                             a two-character \n inside a line becomes a newline byte; ASCII only
 *                  strings:N  promo string table from text/N.txt: u16 0, u16 len,
 *                             the strings each followed by a 0 byte, u16 0, u16 count, count-1 u16 ends
 *                  png:N      one PNG image from images.txt;  pngs:A,B,..  each PNG as u16 LE size + bytes
 *                  wav:N, mid:N  a sound from sounds.txt
 *                  attrs:N    the attribute bytes of tile sheet sheets/N.txt, one per module
 *                  map:N      the map layers of levels/N.txt, three entries per layer:
 *                             header (u16 LE width, height, u8 n, n s16 LE module ids), the tile index
 *                             of every cell, and the flip flags of every cell (all 0)
 *                  actors:N   the level records of levels/N.txt, each u8 n + n s16 LE values
 *                  script:N   the script tasks of levels/N.txt: u8 255 (the game skips it), then
 *                             tasks 0..255, each s16 BE length + opcodes (absent tasks are empty)
 *                  bm:N       the segment table of levels/N.txt's map (one segment and one block
 *                             covering the whole map), all ints and shorts big-endian
 *  sheets/N.txt    "palette C0 C1 .."      one palette a line, colours as 8 hex digits AARRGGBB
 *                  "module I W H C"        module I: a W x H rectangle of palette colour C
 *                  "frame I M DX DY .."    frame I: module M at offset DX,DY from the draw point, ...
 *                  "anim I F T .."         animation I: frame F for T ticks, ...
 *                  "anims A-B frames N frame F"  every animation A..B that no anim line lists: N steps
 *                                          of frame F, one tick each
 *                  "include N"             the lines of sheets/N.txt, in place
 *                  "attr V M .."           tile sheets: attribute byte V (8 = blocked) of modules M..;
 *                                          modules not listed get 0
 *                  "lineheight N"          text line height (font sheets); indexes not listed are empty
 *                  Written little-endian: u8 palettes {u8 n, n u32 ARGB}; u16 modules {u8 w, u8 h,
 *                  u8 colour}; u16 frames {u8 n, n {u16 module, s16 dx, s16 dy}}; u16 anims
 *                  {u8 n, n {u16 frame, u8 ticks}}; u8 lineHeight.
 *  images.txt      "NAME W H FILL BORDER": a W x H PNG filled with RGB colour FILL, 1-px BORDER frame.
 *  sounds.txt      "wav NAME HZ MS": a square-wave beep fading out, 8-bit mono PCM WAV at 8000 Hz.
 *                  "mid NAME BPM PROGRAM NOTE.." a format-0 MIDI file; NOTE is a name and octave
 *                  (C4 = middle C, sharps as C#4) or R for a rest, with an optional /LEN in eighth
 *                  notes (default 1); PROGRAM is the General MIDI instrument, counted from 0.
 *  levels/N.txt    one level (N = 0..7). Map: "map W H" sizes every layer in tiles; "tile C M0 M1 [M2]"
 *                  makes character C stand for module M0 of the layer-0 tile sheet, M1 of layer 1 and
 *                  M2 of layer 2 (-1 = empty: no tile there); the map then is drawn in those
 *                  characters with "fill C", "rect C X Y W H" and "rows X Y", whose following lines
 *                  "|CCC.." are rows from tile X,Y down. Every cell must be drawn.
 *                  Records ("NAME ID X Y ..", X and Y in tiles, written as the tile centre in pixels):
 *                  "player|mate|enemy|item|checkpoint ID X Y [HP [COMPANION]]" category 0, params
 *                  {kind 1|9|36|40|28, group 0, HP (0 = default), 0, COMPANION (default -1), 0, 0};
 *                  "door|switch|goal ID X Y [TARGET..]" category 1, params {kind 100|101|104, flag (1
 *                  for the goal: shown on the minimap), TARGET ids..}.
 *                  Script: "task N" starts task N; the following lines are its opcodes, written as in
 *                  OPS below, e.g. "camera X Y FRAMES" (op 11), "wait N" (42), "event E P" (43).
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class ResourceGenerator {
    static Path src;
    static final Map<String, String[]> images = new HashMap<>(), sounds = new HashMap<>();

    public static void main(String[] args) throws Exception {
        src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        for (String[] w : table("images.txt")) images.put(w[0], w);
        for (String[] w : table("sounds.txt")) sounds.put(w[1], w);
        for (String[] w : table("resources.txt")) {
            byte[] data;
            if (w[0].equals("file")) {
                data = entry(w[2]);
            } else if (w[0].equals("pack")) {
                Bytes b = new Bytes();
                List<byte[]> entries = new ArrayList<>();
                for (int i = 2; i < w.length; i++) entries.addAll(entries(w[i]));
                b.u16(entries.size() + 1);
                b.u32(0);
                int offset = 0;
                for (byte[] e : entries) b.u32(offset += e.length);
                for (byte[] e : entries) b.write(e);
                data = b.toByteArray();
            } else {
                throw new IllegalArgumentException("resources.txt: unknown line " + w[0]);
            }
            Files.write(out.resolve(w[1].substring(1)), data);
            System.out.println(w[1] + ": " + data.length + " bytes");
        }
    }

    /** The entries an ENTRY stands for in a pack: three per layer for map:N, else one. */
    static List<byte[]> entries(String spec) throws IOException {
        if (!spec.startsWith("map:")) return List.of(entry(spec));
        Level level = level(spec.substring(4));
        List<byte[]> list = new ArrayList<>();
        for (int k = 0; k < level.layers; k++) list.addAll(level.layer(k));
        return list;
    }

    static byte[] entry(String spec) throws IOException {
        if (spec.equals("-")) return new byte[0];
        String kind = spec.substring(0, spec.indexOf(':')), name = spec.substring(kind.length() + 1);
        switch (kind) {
            case "sheet": return sheet(name);
            case "text": return text(name);
            case "strings": return strings(name);
            case "png": return png(name);
            case "pngs": {
                Bytes b = new Bytes();
                for (String n : name.split(",")) {
                    byte[] p = png(n);
                    b.u16(p.length);
                    b.write(p);
                }
                return b.toByteArray();
            }
            case "wav": return wav(sound("wav", name));
            case "mid": return midi(sound("mid", name));
            case "attrs": return attributes(name);
            case "actors": return level(name).actors();
            case "script": return level(name).script();
            case "bm": return level(name).segments();
            default: throw new IllegalArgumentException("unknown entry kind " + spec);
        }
    }

    /** The lines of a table file: comments and blank lines dropped, split into words. */
    static List<String[]> table(String file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(file), StandardCharsets.US_ASCII)) {
            line = line.replaceAll("(^|\\s)#.*", "").trim();   // a comment starts with a # after a blank
            if (!line.isEmpty()) lines.add(line.split("\\s+"));
        }
        return lines;
    }

    static List<String> texts(String name) throws IOException {
        return Files.readAllLines(src.resolve("text/" + name + ".txt"), StandardCharsets.US_ASCII);
    }

    static byte[] text(String name) throws IOException {
        Bytes b = new Bytes();
        for (String t : texts(name)) {
            b.write(t.replace("\\n", "\n").getBytes(StandardCharsets.US_ASCII));
            b.write(0);
        }
        check(b.size() < 32768, "text/" + name + ".txt is too big");
        return b.toByteArray();
    }

    static byte[] strings(String name) throws IOException {
        List<String> list = texts(name);
        Bytes data = new Bytes(), b = new Bytes();
        int[] end = new int[list.size()];
        for (int i = 0; i < end.length; i++) {
            data.write(list.get(i).getBytes(StandardCharsets.US_ASCII));
            data.write(0);
            end[i] = data.size();
        }
        b.u16(0);
        b.u16(data.size());
        b.write(data.toByteArray());
        b.u16(0);
        b.u16(end.length);
        for (int i = 0; i < end.length - 1; i++) b.u16(end[i]);
        return b.toByteArray();
    }

    static byte[] sheet(String name) throws IOException {
        List<String[]> palettes = new ArrayList<>();
        TreeMap<Integer, String[]> modules = new TreeMap<>(), frames = new TreeMap<>(), anims = new TreeMap<>();
        List<String[]> fills = new ArrayList<>();
        int lineHeight = 0;
        for (String[] w : sheetLines(name)) {
            switch (w[0]) {
                case "palette": palettes.add(w); break;
                case "module": modules.put(Integer.parseInt(w[1]), w); break;
                case "frame": frames.put(Integer.parseInt(w[1]), w); break;
                case "anim": anims.put(Integer.parseInt(w[1]), w); break;
                case "anims": fills.add(w); break;
                case "attr": break;
                case "lineheight": lineHeight = Integer.parseInt(w[1]); break;
                default: throw new IllegalArgumentException(name + ": unknown line " + w[0]);
            }
        }
        for (String[] f : fills) {   // anims A-B frames N frame F
            check(f.length == 6 && f[2].equals("frames") && f[4].equals("frame"), name + ": bad anims line");
            String[] range = f[1].split("-");
            int steps = Integer.parseInt(f[3]);
            for (int a = Integer.parseInt(range[0]); a <= Integer.parseInt(range[range.length - 1]); a++) {
                String[] w = new String[2 + 2 * steps];
                w[0] = "anim";
                w[1] = "" + a;
                for (int k = 0; k < steps; k++) {
                    w[2 + 2 * k] = f[5];
                    w[3 + 2 * k] = "1";
                }
                anims.putIfAbsent(a, w);
            }
        }
        int moduleCount = count(modules), frameCount = count(frames);
        Bytes b = new Bytes();
        b.write(palettes.size());
        for (String[] p : palettes) {
            b.write(p.length - 1);
            for (int i = 1; i < p.length; i++) b.u32((int) Long.parseLong(p[i], 16));
        }
        b.u16(moduleCount);
        for (int i = 0; i < moduleCount; i++) {
            int[] v = values(modules.get(i));
            if (v.length == 0) v = new int[3];
            check(v.length == 3 && v[0] < 256 && v[1] < 256, name + ": bad module " + i);
            for (String[] p : palettes) check(v[2] < p.length - 1, name + ": module " + i + " colour");
            b.write(v[0]);
            b.write(v[1]);
            b.write(v[2]);
        }
        b.u16(frameCount);
        for (int i = 0; i < frameCount; i++) {
            int[] v = values(frames.get(i));
            check(v.length % 3 == 0, name + ": frame " + i + " needs module dx dy triples");
            b.write(v.length / 3);
            for (int k = 0; k < v.length; k += 3) {
                check(v[k] < moduleCount, name + ": frame " + i + " module " + v[k]);
                b.u16(v[k]);
                b.u16(v[k + 1]);
                b.u16(v[k + 2]);
            }
        }
        b.u16(count(anims));
        for (int i = 0; i < count(anims); i++) {
            int[] v = values(anims.get(i));
            check(v.length % 2 == 0, name + ": anim " + i + " needs frame ticks pairs");
            b.write(v.length / 2);
            for (int k = 0; k < v.length; k += 2) {
                check(v[k] < frameCount && v[k + 1] >= 1, name + ": anim " + i + " step " + k / 2);
                b.u16(v[k]);
                b.write(v[k + 1]);
            }
        }
        b.write(lineHeight);
        return b.toByteArray();
    }

    /** The lines of sheets/N.txt with its include lines replaced by the lines they name. */
    static List<String[]> sheetLines(String name) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String[] w : table("sheets/" + name + ".txt")) {
            if (w[0].equals("include")) lines.addAll(sheetLines(w[1]));
            else lines.add(w);
        }
        return lines;
    }

    /** One attribute byte per module of a tile sheet, from its "attr V M.." lines. */
    static byte[] attributes(String name) throws IOException {
        TreeMap<Integer, String[]> modules = new TreeMap<>();
        for (String[] w : sheetLines(name)) if (w[0].equals("module")) modules.put(Integer.parseInt(w[1]), w);
        byte[] b = new byte[count(modules)];
        for (String[] w : sheetLines(name)) {
            if (!w[0].equals("attr")) continue;
            for (int i = 2; i < w.length; i++) {
                check(Integer.parseInt(w[i]) < b.length, name + ": attr of a missing module " + w[i]);
                b[Integer.parseInt(w[i])] = (byte) Integer.parseInt(w[1]);
            }
        }
        return b;
    }

    static int count(TreeMap<Integer, String[]> m) {
        return m.isEmpty() ? 0 : m.lastKey() + 1;
    }

    /** The numbers after "KIND INDEX" on a sheet line (none for a missing line). */
    static int[] values(String[] w) {
        int[] v = new int[w == null ? 0 : w.length - 2];
        for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(w[i + 2]);
        return v;
    }

    static byte[] png(String name) throws IOException {
        String[] w = images.get(name);
        check(w != null, "images.txt has no " + name);
        int width = Integer.parseInt(w[1]), height = Integer.parseInt(w[2]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(w[4], 16)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(Integer.parseInt(w[3], 16)));
        g.fillRect(1, 1, width - 2, height - 2);
        g.dispose();
        Bytes b = new Bytes();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    static String[] sound(String kind, String name) {
        String[] w = sounds.get(name);
        check(w != null && w[0].equals(kind), "sounds.txt has no " + kind + " " + name);
        return w;
    }

    static byte[] wav(String[] w) {
        int hz = Integer.parseInt(w[2]), n = 8000 * Integer.parseInt(w[3]) / 1000;
        Bytes b = new Bytes();
        b.ascii("RIFF");
        b.u32(36 + n);
        b.ascii("WAVEfmt ");
        b.u32(16);
        b.u16(1);      // PCM
        b.u16(1);      // mono
        b.u32(8000);   // samples per second
        b.u32(8000);   // bytes per second
        b.u16(1);      // bytes per sample
        b.u16(8);      // bits per sample
        b.ascii("data");
        b.u32(n);
        for (int i = 0; i < n; i++) {
            int amplitude = 60 * (n - i) / n;
            b.write(128 + ((long) i * hz * 2 / 8000 % 2 == 0 ? amplitude : -amplitude));
        }
        return b.toByteArray();
    }

    static byte[] midi(String[] w) {
        int tempo = 60000000 / Integer.parseInt(w[2]), wait = 0;
        Bytes t = new Bytes();
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        t.write(new byte[] {0, (byte) 0xC0, (byte) Integer.parseInt(w[3])});
        for (int i = 4; i < w.length; i++) {
            String[] note = w[i].split("/");
            int ticks = 48 * (note.length > 1 ? Integer.parseInt(note[1]) : 1);   // 96 ticks a quarter note
            if (note[0].equals("R")) {
                wait += ticks;
                continue;
            }
            int key = pitch(note[0]);
            t.vlq(wait);
            t.write(new byte[] {(byte) 0x90, (byte) key, 100});
            t.vlq(ticks);
            t.write(new byte[] {(byte) 0x80, (byte) key, 0});
            wait = 0;
        }
        t.vlq(wait);
        t.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        Bytes b = new Bytes();
        b.ascii("MThd");
        b.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});   // header size 6, format 0, 1 track, 96 ticks
        b.ascii("MTrk");
        b.write(new byte[] {(byte) (t.size() >> 24), (byte) (t.size() >> 16), (byte) (t.size() >> 8), (byte) t.size()});
        b.write(t.toByteArray());
        return b.toByteArray();
    }

    /** MIDI key of a note name such as C4 (60) or F#5 (78). */
    static int pitch(String note) {
        int semitone = new int[] {9, 11, 0, 2, 4, 5, 7}["ABCDEFG".indexOf(note.charAt(0))];
        if (note.charAt(1) == '#') semitone++;
        return 12 * (note.charAt(note.length() - 1) - '0' + 1) + semitone;
    }

    /** Record names: category, kind and (mechanisms) flag. */
    static final String KINDS = "player 0 1 0 mate 0 9 0 enemy 0 36 0 item 0 40 0 checkpoint 0 28 0 "
            + "door 1 100 0 switch 1 101 0 goal 1 104 1";
    /** Script opcodes: name, opcode and operands (b = u8, s = s16 BE, i = s32 BE). */
    static final String OPS = "camera 11 ssb new 21 bbbssb delete 22 b addflags 23 bi removeflags 24 bi anim 26 bb "
            + "animex 27 bbb nop 29 b pos 30 bss speed 31 bss palette 33 bb waitanim 41 b wait 42 b event 43 bb "
            + "goto 44 b animbase 46 bb";
    static final Map<String, Level> levels = new HashMap<>();

    static Level level(String name) throws IOException {
        if (!levels.containsKey(name)) levels.put(name, new Level(name));
        return levels.get(name);
    }

    /** A level source: the map drawn in legend characters, the records and the script tasks. */
    static class Level {
        final String name;
        int width, height, layers, players;
        char[] grid;
        final Map<Character, String[]> legend = new LinkedHashMap<>();
        final Bytes records = new Bytes();
        final boolean[] ids = new boolean[400];
        final Bytes[] tasks = new Bytes[256];

        Level(String name) throws IOException {
            this.name = name;
            Bytes task = null;
            int column = 0, row = 0;
            List<String> kinds = Arrays.asList(KINDS.split(" ")), ops = Arrays.asList(OPS.split(" "));
            for (String[] w : table("levels/" + name + ".txt")) {
                if (w[0].startsWith("|")) {
                    paint(w[0].substring(1), column, row++, w[0].length() - 1, 1);
                } else if (w[0].equals("map")) {
                    width = Integer.parseInt(w[1]);
                    height = Integer.parseInt(w[2]);
                    grid = new char[width * height];
                } else if (w[0].equals("tile")) {
                    check(w[1].length() == 1 && (layers == 0 || layers == w.length - 2), name + ": bad tile " + w[1]);
                    layers = w.length - 2;
                    legend.put(w[1].charAt(0), Arrays.copyOfRange(w, 2, w.length));
                } else if (w[0].equals("fill")) {
                    paint(w[1], 0, 0, width, height);
                } else if (w[0].equals("rect")) {
                    int[] v = numbers(w, 2);
                    paint(w[1], v[0], v[1], v[2], v[3]);
                } else if (w[0].equals("rows")) {
                    column = Integer.parseInt(w[1]);
                    row = Integer.parseInt(w[2]);
                } else if (w[0].equals("task")) {
                    tasks[Integer.parseInt(w[1])] = task = new Bytes();
                } else if (ops.contains(w[0])) {
                    String format = ops.get(ops.indexOf(w[0]) + 2);
                    int[] v = numbers(w, 1);
                    check(task != null && v.length == format.length(), name + ": bad op " + String.join(" ", w));
                    task.write(Integer.parseInt(ops.get(ops.indexOf(w[0]) + 1)));
                    for (int i = 0; i < v.length; i++) {
                        switch (format.charAt(i)) {
                            case 'b': check(v[i] >= 0 && v[i] < 256, name + ": " + w[0] + " operand " + v[i]); task.write(v[i]); break;
                            case 's': task.s16be(v[i]); break;
                            default: task.s32be(v[i]);
                        }
                    }
                } else if (kinds.contains(w[0])) {
                    record(w, numbers(kinds.subList(kinds.indexOf(w[0]) + 1, kinds.indexOf(w[0]) + 4).toArray(new String[0]), 0));
                } else {
                    throw new IllegalArgumentException(name + ": unknown line " + w[0]);
                }
            }
            for (char c : grid) check(c != 0, name + ": a map cell is not drawn");
        }

        /** Draws character(s) c into the W x H tiles at x,y: one character for a rect, a row's text for rows. */
        void paint(String c, int x, int y, int w, int h) {
            check(x >= 0 && y >= 0 && x + w <= width && y + h <= height, name + ": drawing off the map at " + x + "," + y);
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    char ch = c.charAt(c.length() == 1 ? 0 : i);
                    check(legend.containsKey(ch), name + ": no tile " + ch);
                    grid[(y + j) * width + x + i] = ch;
                }
            }
        }

        void record(String[] w, int[] kind) {
            int[] v = numbers(w, 1);
            check(v.length >= 3 && v[0] >= 0 && v[0] < 400 && !ids[v[0]], name + ": bad record " + String.join(" ", w));
            ids[v[0]] = true;
            check(v[1] >= 0 && v[1] < width && v[2] >= 0 && v[2] < height, name + ": record off the map " + v[0]);
            int[] values;
            if (kind[0] == 0) {   // category, id, x, y, kind, group, hp, 0, companion, 0, 0
                values = new int[] {0, v[0], v[1] * 8 + 4, v[2] * 8 + 4, kind[1], 0, v.length > 3 ? v[3] : 0, 0, v.length > 4 ? v[4] : -1, 0, 0};
                if (kind[1] == 1) players++;
            } else {              // category, id, x, y, kind, flag, targets
                values = new int[v.length + 3];
                values[0] = kind[0];
                values[1] = v[0];
                values[2] = v[1] * 8 + 4;
                values[3] = v[2] * 8 + 4;
                values[4] = kind[1];
                values[5] = kind[2];
                System.arraycopy(v, 3, values, 6, v.length - 3);
            }
            check(values.length <= 24, name + ": record " + v[0] + " has too many values");
            records.write(values.length);
            for (int value : values) records.u16(value);
        }

        byte[] actors() {
            check(players == 1, name + ": needs exactly one player");
            return records.toByteArray();
        }

        byte[] script() {
            Bytes b = new Bytes();
            b.write(255);
            for (Bytes task : tasks) {
                b.s16be(task == null ? 0 : task.size());
                if (task != null) b.write(task.toByteArray());
            }
            return b.toByteArray();
        }

        /** Layer k: header, tiles and flags. The tile indexes are the layer's distinct modules in legend order. */
        List<byte[]> layer(int k) {
            List<Integer> modules = new ArrayList<>();
            Map<Character, Integer> tiles = new HashMap<>();   // character -> tile index
            for (Map.Entry<Character, String[]> e : legend.entrySet()) {
                int m = Integer.parseInt(e.getValue()[k]);
                if (!modules.contains(m)) modules.add(m);
                tiles.put(e.getKey(), modules.indexOf(m));
            }
            check(modules.size() < 128, name + ": too many tiles in layer " + k);
            Bytes header = new Bytes();
            header.u16(width);
            header.u16(height);
            header.write(modules.size());
            for (int m : modules) header.u16(m);
            byte[] cells = new byte[grid.length];
            for (int i = 0; i < grid.length; i++) cells[i] = (byte) (int) tiles.get(grid[i]);
            return List.of(header.toByteArray(), cells, new byte[grid.length]);
        }

        /** /bm.bin: one segment {0,0,0}, one block {0,0,W,H}, then W and H. */
        byte[] segments() {
            Bytes b = new Bytes();
            for (int v : new int[] {1, 0, 0, 0}) b.s32be(v);
            b.s16be(1);
            for (int v : new int[] {0, 0, width, height, width, height}) b.s32be(v);
            return b.toByteArray();
        }
    }

    /** The numbers in w from index `from` on. */
    static int[] numbers(String[] w, int from) {
        int[] v = new int[w.length - from];
        for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(w[from + i]);
        return v;
    }

    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /** A byte buffer with little-endian writers (and the big-endian ones of scripts and /bm.bin). */
    static class Bytes extends ByteArrayOutputStream {
        void u16(int v) { write(v); write(v >> 8); }
        void u32(int v) { u16(v); u16(v >> 16); }
        void s16be(int v) { write(v >> 8); write(v); }
        void s32be(int v) { s16be(v >> 16); s16be(v); }
        void ascii(String s) { write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length()); }
        @Override public void write(byte[] b) { write(b, 0, b.length); }
        /** A MIDI variable-length number. */
        void vlq(int v) {
            for (int s = 21; s > 0; s -= 7) if (v >> s != 0) write(v >> s & 0x7F | 0x80);
            write(v & 0x7F);
        }
    }
}
