import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the files the game reads from its jar: /archive.dat, the five locale files and the three
 * sounds, in src/main/resources. Tables are computed from what the code does with them; the art is
 * blank placeholder, but for the fonts, drawn from a font the JDK has, the fighters, drawn in the
 * kit colours, and the language picker. Run from the project's root: java data/MakeData.java
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");
    static final String[] LOCALES = {"english_uk", "french", "italian", "german", "spanish"};
    static final String[] LANGUAGE_NAMES = {"ENGLISH", "FRANCAIS", "ITALIANO", "DEUTSCH", "ESPANOL"};
    static final int TEAMS = 29;
    /** Kit colour slots read by the code: 3, 7, 11 and 13 (the menu swatch, blocksMatch); the
     * fighters wear 11 on top and 13 below, with 2 for skin. */
    static final int SKIN = 2, SIDE = 3, STRIPE = 7, TOP = 11, SHORTS = 13;
    static final int[] COLOURS = {0xF00, 0x00F, 0x0A0, 0xFF0, 0xFFF, 0x000, 0xF80, 0x808,
        0x0FF, 0x800, 0x008, 0x060, 0xAAA, 0xF8F, 0x840};

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        byte[][] entries = new byte[39][];
        entries[0] = fighterSheet();
        entries[1] = shorts(fighterFrames());
        short[] sheet2 = new short[1 + 6 * 12];
        entries[2] = pitchSheet(sheet2);
        entries[3] = shorts(sheet2);
        entries[4] = png(flat(128, 96, 0x1E5A1E));
        entries[5] = png(flat(128, 96, 0x2A4A8A));
        entries[6] = png(flat(128, 96, 0x8A2A2A));
        entries[7] = png(grassTile());
        entries[8] = png(flat(16, 16, 0x3C5A8C));
        entries[9] = shorts(atanTable());
        entries[10] = shorts(sineTable());
        entries[11] = regionBytes();
        int[] heights = {6, 10, 15, 20};
        for (int f = 0; f < 4; f++) {
            short[] table = new short[1 + 6 * 65];
            entries[12 + 2 * f] = font(heights[f], table);
            entries[13 + 2 * f] = shorts(table);
        }
        entries[20] = png(new BufferedImage(32, 30, BufferedImage.TYPE_INT_ARGB));
        entries[21] = shorts(kits(false));
        entries[22] = shorts(kits(true));
        entries[23] = shorts(baseColours());
        entries[24] = png(languagePicker());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, "archive.dat")))) {
            for (byte[] entry : entries) {
                out.writeInt(entry == null ? 0 : entry.length);
                if (entry != null) out.write(entry);
            }
        }
        locales();
        for (int i = 1; i <= 3; i++) {
            Files.write(new File(OUT, "sfx" + i + ".mid").toPath(), midi(new int[]{0, 72, 60, 84}[i], 120 * i));
        }
    }

    // ---- tables ----

    /** i -> atan(i / 255) in 1/256 turns, times 8 (MathTables.angleOf shifts it down by 3). */
    static short[] atanTable() {
        short[] t = new short[256];
        for (int i = 0; i < 256; i++) t[i] = (short) Math.round(Math.atan(i / 255.0) * 256 / (2 * Math.PI) * 8);
        return t;
    }

    /** a -> 256 sin(2 pi a / 256) for the first quarter turn (MathTables.sine mirrors the rest). */
    static short[] sineTable() {
        short[] t = new short[65];
        for (int a = 0; a <= 64; a++) t[a] = (short) Math.round(256 * Math.sin(2 * Math.PI * a / 256));
        return t;
    }

    /**
     * Four blocks of 35 cells (5 columns by 7 rows): compact inner, compact outer, other inner,
     * other outer. Each byte is a row of Fighter.rangeTable: rows 8 to 17 run toward heading 0,
     * the rest toward 128; near a touch line the choice leans toward the middle of the pitch.
     */
    static byte[] regionBytes() {
        int[][] byColumn = {{8, 9, 10, 11, 12}, {14, 8, 10, 12, 15}, {4, 0, 2, 3, 5}, {6, 4, 2, 5, 7}};
        byte[] b = new byte[140];
        for (int block = 0; block < 4; block++)
            for (int cell = 0; cell < 35; cell++) b[block * 35 + cell] = (byte) byColumn[block][cell % 5];
        return b;
    }

    static short[] baseColours() {
        short[] c = new short[16];
        for (int i = 0; i < 16; i++) c[i] = (short) (0x111 * i);
        return c;
    }

    /** 16 colours a team; the second kit turns the first one's colours round. */
    static short[] kits(boolean second) {
        short[] k = new short[16 * TEAMS];
        for (int t = 0; t < TEAMS; t++) {
            int main = COLOURS[t % 15];
            int side = COLOURS[(t * 7 + 3) % 15];
            if (side == main) side = COLOURS[(t + 1) % 15];
            int shorts = COLOURS[(t / 15 * 4 + t * 2 + 5) % 15];
            if (second) {
                main = 0xFFF - main;
                side = 0xFFF - side;
                shorts = 0xFFF - shorts;
            }
            for (int i = 0; i < 16; i++) k[16 * t + i] = (short) 0x888;
            k[16 * t] = 0;
            k[16 * t + SKIN] = (short) 0xDA8;
            k[16 * t + SIDE] = (short) side;
            k[16 * t + STRIPE] = (short) side;
            k[16 * t + TOP] = (short) main;
            k[16 * t + SHORTS] = (short) shorts;
        }
        return k;
    }

    // ---- art ----

    static BufferedImage flat(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static BufferedImage grassTile() {
        BufferedImage img = flat(32, 32, 0x2E8B2E);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2A822A));
        g.fillRect(0, 16, 32, 16);
        g.dispose();
        return img;
    }

    /** 90 frames of 12 x 20 in rows of ten; the pivot is at the feet. */
    static short[] fighterFrames() {
        short[] t = new short[1 + 6 * 90];
        t[0] = 90;
        for (int f = 0; f < 90; f++) setFrame(t, f, f % 10 * 12, f / 10 * 20, 12, 20, 6, 19);
        return t;
    }

    /** The fighters' sheet: a 16-colour PNG whose colour i is base colour i, so a kit recolours it. */
    static byte[] fighterSheet() throws IOException {
        short[] base = baseColours();
        byte[] r = new byte[16], g = new byte[16], b = new byte[16], a = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) ((base[i] >> 8 & 15) << 4);
            g[i] = (byte) ((base[i] >> 4 & 15) << 4);
            b[i] = (byte) ((base[i] & 15) << 4);
            a[i] = (byte) (i == 0 ? 0 : 255);
        }
        BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, r, g, b, a));
        for (int f = 0; f < 90; f++) {
            int x0 = f % 10 * 12, y0 = f / 10 * 20;
            fill(img, x0 + 4, y0, 4, 5, SKIN);
            fill(img, x0 + 2, y0 + 5, 8, 8, TOP);
            fill(img, x0 + 2, y0 + 13, 8, 4, SHORTS);
            int stride = f % 2;
            fill(img, x0 + 3 + stride, y0 + 17, 2, 3, SKIN);
            fill(img, x0 + 7 - stride, y0 + 17, 2, 3, SKIN);
        }
        return png(img);
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int index) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++) img.getRaster().setSample(i, j, 0, index);
    }

    /**
     * Frames 0 and 1 the goal posts (1 lit), 2 to 5 the touch-line flags, 6 to 9 the ball turning,
     * 10 the ball's shadow and 11 a fighter's shadow.
     */
    static byte[] pitchSheet(short[] t) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        t[0] = 12;
        for (int f = 0; f < 2; f++) {
            g.setColor(f == 0 ? Color.WHITE : Color.YELLOW);
            g.fillRect(f * 24, 0, 2, 40);
            g.fillRect(f * 24 + 20, 0, 2, 40);
            g.fillRect(f * 24, 26, 22, 2);
            setFrame(t, f, f * 24, 0, 22, 40, 11, 39);
        }
        for (int f = 0; f < 4; f++) {
            g.setColor(new Color(f % 2 == 0 ? 0xFF3030 : 0xFF9090));
            g.fillRect(48 + f * 4, 0, 3, 8);
            setFrame(t, 2 + f, 48 + f * 4, 0, 3, 8, 1, 7);
        }
        for (int f = 0; f < 4; f++) {
            g.setColor(new Color(0xF0E0B0));
            g.fillOval(24 + f * 6, 40, f % 2 == 0 ? 6 : 4, f % 2 == 0 ? 4 : 6);
            setFrame(t, 6 + f, 24 + f * 6, 40, 6, 6, 3, 3);
        }
        g.setColor(new Color(0, 0, 0, 96));
        g.fillOval(48, 16, 4, 2);
        setFrame(t, 10, 48, 16, 4, 2, 2, 1);
        g.fillOval(48, 20, 10, 4);
        setFrame(t, 11, 48, 20, 10, 4, 5, 2);
        g.dispose();
        return png(img);
    }

    static void setFrame(short[] t, int f, int x, int y, int w, int h, int px, int py) {
        short[] v = {(short) x, (short) y, (short) w, (short) h, (short) px, (short) py};
        System.arraycopy(v, 0, t, 1 + 6 * f, 6);
    }

    /** Glyph i is the character 32 + i; its frame width is its advance. */
    static byte[] font(int height, short[] t) throws IOException {
        boolean outline = height >= 10;
        // point sizes whose capitals, with the outline, fill the line
        int size = height == 6 ? 7 : height == 10 ? 10 : height == 15 ? 14 : 19;
        Font font = new Font(Font.SANS_SERIF, height >= 15 ? Font.BOLD : Font.PLAIN, size);
        // the two large fonts are narrowed so that menu rows fit a 176-pixel screen
        if (height >= 15) font = font.deriveFont(java.awt.geom.AffineTransform.getScaleInstance(height == 15 ? 0.72 : 0.7, 1));
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        int width = 0;
        int[] advance = new int[65];
        for (int i = 0; i < 65; i++) {
            advance[i] = i == 0 ? 2 : (int) Math.ceil(font.getStringBounds(String.valueOf((char) (32 + i)), pg.getFontRenderContext()).getWidth()) + 1;
            width += advance[i];
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        int capTop = (int) Math.round(font.createGlyphVector(g.getFontRenderContext(), "E").getVisualBounds().getY());
        int baseline = (outline ? 1 : 0) - capTop;
        t[0] = 65;
        int x = 0;
        for (int i = 0; i < 65; i++) {
            String s = String.valueOf((char) (32 + i));
            // each glyph stays in its own cell, so none bleeds into its neighbour's frame
            g.setClip(x, 0, advance[i], height);
            if (outline) {
                g.setColor(Color.BLACK);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++) g.drawString(s, x + 1 + dx, baseline + dy);
            }
            g.setColor(Color.WHITE);
            g.drawString(s, x + (outline ? 1 : 0), baseline);
            setFrame(t, i, x, 0, advance[i], height, 0, 0);
            x += advance[i];
        }
        g.dispose();
        pg.dispose();
        return png(img);
    }

    /** Five rows of equal height, one a language, in GameEngine.localeFiles order. */
    static BufferedImage languagePicker() {
        BufferedImage img = new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3C5A8C));
        g.fillRect(0, 0, 120, 100);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(0x2A4A7A));
            g.drawLine(0, i * 20, 119, i * 20);
            g.setColor(Color.WHITE);
            int w = g.getFontMetrics().stringWidth(LANGUAGE_NAMES[i]);
            g.drawString(LANGUAGE_NAMES[i], (120 - w) / 2, i * 20 + 15);
        }
        g.dispose();
        return img;
    }

    // ---- files ----

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] shorts(short[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (short v : values) out.writeShort(v);
        return bytes.toByteArray();
    }

    /**
     * Each locale is data/strings/LOCALE.txt, lines "index=text" (an unlisted index is empty), and
     * the team names of data/strings/teams.txt, "Name|ABC", the same in every language.
     */
    static void locales() throws IOException {
        List<String> teams = Files.readAllLines(new File("data/strings/teams.txt").toPath(), StandardCharsets.US_ASCII);
        for (String locale : LOCALES) {
            String[] strings = new String[151];
            java.util.Arrays.fill(strings, "");
            for (String line : Files.readAllLines(new File("data/strings/" + locale + ".txt").toPath(), StandardCharsets.US_ASCII)) {
                int eq = line.indexOf('=');
                if (eq > 0) strings[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1).replace("\\n", "\n");
            }
            for (int t = 0; t < TEAMS; t++) {
                String[] names = teams.get(t).split("\\|");
                strings[82 + t] = names[0];
                strings[111 + t] = names[1];
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, locale + ".utf")))) {
                for (String s : strings) out.writeUTF(s);
            }
        }
    }

    /** A one-track MIDI file that plays one note for the given ticks. */
    static byte[] midi(int note, int ticks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[]{0, (byte) 0xC0, 56});
        track.write(new byte[]{0, (byte) 0x90, (byte) note, 100});
        track.write(new byte[]{(byte) (0x80 | ticks >> 7), (byte) (ticks & 127), (byte) 0x80, (byte) note, 0});
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }
}
