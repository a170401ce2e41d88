/*
 * ResourceGenerator: builds the game's binary resources (the files the MIDlet opens with
 * getResourceAsStream, see shared/design/resources.md) from the readable sources in src/main/data.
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
 *                  strings:N  promo string table from text/N.txt (resources.md 9): u16 0, u16 len,
 *                             the strings each followed by a 0 byte, u16 0, u16 count, count-1 u16 ends
 *                  png:N      one PNG image from images.txt;  pngs:A,B,..  each PNG as u16 LE size + bytes
 *                  wav:N, mid:N  a sound from sounds.txt
 *                  Level data (/c, /aN, /b, /spr, /bm.bin) is to come as more kinds in entry().
 *  sheets/N.txt    "palette C0 C1 .."      one palette a line, colours as 8 hex digits AARRGGBB
 *                  "module I W H C"        module I: a W x H rectangle of palette colour C
 *                  "frame I M DX DY .."    frame I: module M at offset DX,DY from the draw point, ...
 *                  "anim I F T .."         animation I: frame F for T ticks, ...
 *                  "lineheight N"          text line height (font sheets); indexes not listed are empty
 *                  Written little-endian: u8 palettes {u8 n, n u32 ARGB}; u16 modules {u8 w, u8 h,
 *                  u8 colour}; u16 frames {u8 n, n {u16 module, s16 dx, s16 dy}}; u16 anims
 *                  {u8 n, n {u16 frame, u8 ticks}}; u8 lineHeight.
 *  images.txt      "NAME W H FILL BORDER": a W x H PNG filled with RGB colour FILL, 1-px BORDER frame.
 *  sounds.txt      "wav NAME HZ MS": a square-wave beep fading out, 8-bit mono PCM WAV at 8000 Hz.
 *                  "mid NAME BPM PROGRAM NOTE.." a format-0 MIDI file; NOTE is a name and octave
 *                  (C4 = middle C, sharps as C#4) or R for a rest, with an optional /LEN in eighth
 *                  notes (default 1); PROGRAM is the General MIDI instrument, counted from 0.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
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
                for (int i = 2; i < w.length; i++) entries.add(entry(w[i]));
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
        int lineHeight = 0;
        for (String[] w : table("sheets/" + name + ".txt")) {
            switch (w[0]) {
                case "palette": palettes.add(w); break;
                case "module": modules.put(Integer.parseInt(w[1]), w); break;
                case "frame": frames.put(Integer.parseInt(w[1]), w); break;
                case "anim": anims.put(Integer.parseInt(w[1]), w); break;
                case "lineheight": lineHeight = Integer.parseInt(w[1]); break;
                default: throw new IllegalArgumentException(name + ": unknown line " + w[0]);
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

    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /** A byte buffer with little-endian writers. */
    static class Bytes extends ByteArrayOutputStream {
        void u16(int v) { write(v); write(v >> 8); }
        void u32(int v) { u16(v); u16(v >> 16); }
        void ascii(String s) { write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length()); }
        @Override public void write(byte[] b) { write(b, 0, b.length); }
        /** A MIDI variable-length number. */
        void vlq(int v) {
            for (int s = 21; s > 0; s -= 7) if (v >> s != 0) write(v >> s & 0x7F | 0x80);
            write(v & 0x7F);
        }
    }
}
