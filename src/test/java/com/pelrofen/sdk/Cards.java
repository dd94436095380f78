/*
 * Test helpers: synthetic card pictures, their files and camera-frame form, plus a callback that
 * records what the SDK reports. The picture is a dark 640x480 field with an optional light card
 * and an optional QR code carrying text. The recognition tests rely on these exact geometries, for
 * example the card corners expected from edge detection. Recorder stores every callback's code and
 * payload in public fields for assertions, and can ask the SDK to cancel at a given progress
 * value.
 */
package com.pelrofen.sdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Pictures of a card for the tests, and a callback that records what the SDK reports. */
public final class Cards {
    /**
     * The text placed in the QR code; tests expect its fields back from recognition.
     */
    public static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Jane Doe\nTITLE:Engineer\nORG:Acme Ltd;Sales\n"
            + "TEL;TYPE=CELL:+1 555 0100\nTEL;TYPE=WORK:+1 555 0101\nEMAIL:jane@acme.example\nEND:VCARD";
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /** A light 400x300 card at (120, 90) on a dark background, holding a QR code of text unless it is null. */
    public static BufferedImage picture(String text, boolean card) throws Exception {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(235, 235, 235));
        if (card) {
            // Covers pixels x 120 to 519 and y 90 to 389, the corners RecognitionTest expects from
            // DetectCardEdge.
            g.fillRect(120, 90, 400, 300);
        }
        if (text != null) {
            // The 280-pixel QR code spans (180,100) to (460,380), fully inside the card.
            g.drawImage(MatrixToImageWriter.toBufferedImage(
                    new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 280, 280)), 180, 100, null);
        }
        g.dispose();
        return image;
    }

    public static File file(BufferedImage image, File dir, String format) throws Exception {
        dir.mkdirs();
        // The name is fixed per format, so a later call for the same format overwrites the earlier
        // file.
        File file = new File(dir, "card." + format);
        ImageIO.write(image, format, file);
        return file;
    }

    /** The SDK checks for updates weekly: lets its next InitEngine check again. */
    public static void forgetUpdateCheck() {
        if (BCRSDK.getInstance().mInnerUtil != null) {
            // Setting the stored last-check time to -1 lets the next InitEngine run an update
            // check again; nothing is done when mInnerUtil is null.
            BCRSDK.getInstance().mInnerUtil.setLongData(BCRSDK.KEY_LAST_CHECK_UPDATE_TIME, -1L);
        }
    }

    /** A camera preview frame: the picture's luminance, then neutral colour. */
    public static byte[] nv21(BufferedImage image) {
        // 640*480*3/2 = 460800 bytes: the first 307200 hold luminance and the rest hold chroma.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // 128 is zero chroma, so the frame is grey except for the luminance written below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                Color c = new Color(image.getRGB(x, y));
                // Integer luma weights per thousand. The card grey 235 maps to
                // (299+587+114)*235/1000 = 235 and the background 40 to 40. The byte cast keeps
                // the low 8 bits.
                frame[y * WIDTH + x] = (byte) ((299 * c.getRed() + 587 * c.getGreen() + 114 * c.getBlue()) / 1000);
            }
        }
        return frame;
    }

    public static class Recorder implements BCRSDK.ProgressCallback {
        public final List<Integer> progress = new ArrayList<>();
        /**
         * MAX_VALUE means progress never reaches it, so by default no cancel is requested.
         */
        public int cancelAt = Integer.MAX_VALUE;
        /**
         * MIN_VALUE here and in the other code fields shows a callback was never called.
         */
        public int code = Integer.MIN_VALUE;
        public ContactInfo card;
        public int trimCode = Integer.MIN_VALUE;
        public String trimmed;
        public int preciseCode = Integer.MIN_VALUE;
        public ContactInfo precise;

        public int onProgress(int p) {
            progress.add(p);
            // Returning 0 asks the SDK to stop. With cancelAt 60, the value 60 is still recorded
            // and then answered with 0.
            return p >= cancelAt ? 0 : 1;
        }

        public boolean onRecognize(int code, ContactInfo card) {
            this.code = code;
            this.card = card;
            return true;
        }

        public boolean onImageProcessed(int code, String path) {
            trimCode = code;
            trimmed = path;
            return true;
        }

        public boolean onReceivePrecisedResult(int code, ContactInfo card) {
            preciseCode = code;
            precise = card;
            return true;
        }
    }
}
