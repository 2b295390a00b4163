/*
 * Part of the stand-in for the cloud service (see StubServer): it cannot be had here.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Part of {@link StubServer} (the stand-in for the cloud service): draws the login captcha and
 * placeholder images as PNGs with java.awt, headless, from its own 5x7 digit glyphs (no fonts).
 */
final class Captcha {
    private static final String[] GLYPHS = {
            "01110100011001110101110011000101110", // 0
            "00100011000010000100001000010001110", // 1
            "01110100010000100010001000100011111", // 2
            "11111000100010000010000011000101110", // 3
            "00010001100101010010111110001000010", // 4
            "11111100001111000001000011000101110", // 5
            "00110010001000011110100011000101110", // 6
            "11111000010001000100010000100001000", // 7
            "01110100011000101110100011000101110", // 8
            "01110100011000101111000010001001100", // 9
    };

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Captcha() {}

    static String randomText(Random r) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append((char) ('0' + r.nextInt(10)));
        return sb.toString();
    }

    /** The digits drawn pixel by pixel with some jitter and noise lines. */
    static byte[] png(String text, Random r) {
        int cell = 4, w = 24 + text.length() * 6 * cell, h = 7 * cell + 16;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F4F7));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + r.nextInt(80), 150 + r.nextInt(80), 150 + r.nextInt(80)));
            g.drawLine(r.nextInt(w), r.nextInt(h), r.nextInt(w), r.nextInt(h));
        }
        for (int c = 0; c < text.length(); c++) {
            String glyph = GLYPHS[text.charAt(c) - '0'];
            int x0 = 12 + c * 6 * cell, y0 = 6 + r.nextInt(5);
            g.setColor(new Color(r.nextInt(90), r.nextInt(90), 60 + r.nextInt(120)));
            for (int i = 0; i < 35; i++) {
                if (glyph.charAt(i) == '1') g.fillRect(x0 + (i % 5) * cell, y0 + (i / 5) * cell, cell, cell);
            }
        }
        g.dispose();
        return encode(img);
    }

    /** A 64x64 image of one colour taken from the seed. */
    static byte[] solidPng(int seed) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x404040 | (seed & 0xBFBFBF)));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        return encode(img);
    }

    private static byte[] encode(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
