// Stand-in for the app's REST backend (the real server can't be had):
// generated PNGs: a solid-colour picture per seeded image name, and QR codes for room keys.
package com.zenlafen.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

final class Pictures {
    /** Both kinds depend only on their input, so they are made once. */
    private static final Map<String, byte[]> SOLID = new ConcurrentHashMap<>();
    private static final Map<String, String> QR = new ConcurrentHashMap<>();

    private Pictures() {}

    /** A small picture in a colour that depends only on the name. */
    static byte[] solid(String name) {
        return SOLID.computeIfAbsent(name, Pictures::makeSolid);
    }

    /** Standard Base64 of a PNG QR code holding the text. */
    static String qrBase64(String text) {
        return QR.computeIfAbsent(text, Pictures::makeQr);
    }

    private static byte[] makeSolid(String name) {
        float hue = (name.hashCode() & 0xffff) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.45f, 0.8f);
        BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        }
        return png(img);
    }

    private static String makeQr(String text) {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
        }
        return Base64.getEncoder().encodeToString(png(img));
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
