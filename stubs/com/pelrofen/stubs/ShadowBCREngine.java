/*
 * Stand-in for the vendor's native card-reading engine (libBCREngine), which can't be had here:
 * a Robolectric shadow of com.pelrofen.nativelib.BCREngine, registered in
 * src/test/resources/robolectric.properties, so BCREngine loads no library and its native methods
 * run here. It reads a card through CardReader (a QR contact, and the card's edges).
 *
 * DetectImageType answers 1 when the frame shows a QR code, 0 a card without one, and
 * OCR_NOT_RECOGNIZABLE (-7) neither. The engine's licence check refuses every key.
 */
package com.pelrofen.stubs;

import android.content.Context;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.sdk.StringEncrypt;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Routes each recognition call into recognize: file paths and encoded bytes are decoded with
 * ImageIO, with unreadable input giving OCR_ERROR_BADINPUTDATA, while NV21 frames use only their
 * luminance plane. recognize reports progress 10, 60 and 100 through BCREngine.onBCRProgress and
 * returns OCR_CANCELED_BY_USER whenever that answers zero or less. It fills result.items in
 * CardReader's field order, takes rotateAngle from the QR code's orientation metadata (0 when
 * absent), and sets feature to the SHA-256 of the input bytes. On success it returns the number of
 * items.
 */
@Implements(BCREngine.class)
public class ShadowBCREngine {

    @Implementation
    protected static void __staticInitializer__() {
        // the real class loads the native library here
    }

    @Implementation
    protected static int InitEngineByPath(Context context, String name, String authSrc, String targetPath,
            String dataDir, String checkSum) {
        // the licence check: no key passes it here
        return -1;
    }

    @Implementation
    protected static int SetLanguage(int[] languages) {
        return 0;
    }

    @Implementation
    protected static void ReleaseEngine() {
    }

    @Implementation
    protected static String GetVersion() {
        return "1.0.0";
    }

    @Implementation
    protected static String GetVendor() {
        return "PelroFen";
    }

    @Implementation
    protected static String GenToken(String appKey) {
        return StringEncrypt.Encrypt(appKey, "");
    }

    @Implementation
    protected static int RecognizeCard(String imageFile, BCREngine.Result result, int recognizeWithNet) {
        try {
            return RecognizeCardData(Files.readAllBytes(Paths.get(imageFile)), result, recognizeWithNet);
        } catch (IOException e) {
            return BCREngine.OCR_ERROR_BADINPUTDATA;
        }
    }

    @Implementation
    protected static int RecognizeCardData(byte[] image, BCREngine.Result result, int recognizeWithNet) {
        BufferedImage picture = read(image);
        if (picture == null) {
            return BCREngine.OCR_ERROR_BADINPUTDATA;
        }
        return recognize(image, new BufferedImageLuminanceSource(picture), result);
    }

    @Implementation
    protected static int RecognizeCardYUV(byte[] yuvData, int width, int height, BCREngine.Result result) {
        return recognize(yuvData, frame(yuvData, width, height), result);
    }

    private static int recognize(byte[] data, LuminanceSource source, BCREngine.Result result) {
        if (BCREngine.onBCRProgress(10) <= 0) {
            return BCREngine.OCR_CANCELED_BY_USER;
        }
        com.google.zxing.Result qr = CardReader.decode(source);
        if (BCREngine.onBCRProgress(60) <= 0) {
            return BCREngine.OCR_CANCELED_BY_USER;
        }
        List<Map.Entry<Integer, String>> fields = CardReader.fields(qr);
        if (fields.isEmpty()) {
            return BCREngine.OCR_NOT_RECOGNIZABLE;
        }
        result.items = new BCREngine.ResultItem[fields.size()];
        for (int i = 0; i < result.items.length; i++) {
            result.items[i] = new BCREngine.ResultItem();
            result.items[i].AttrbStyle = fields.get(i).getKey();
            result.items[i].Content = fields.get(i).getValue();
        }
        Object orientation = qr.getResultMetadata() == null ? null
                : qr.getResultMetadata().get(ResultMetadataType.ORIENTATION);
        result.rotateAngle = orientation instanceof Integer ? (Integer) orientation : 0;
        try {
            result.feature = MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (BCREngine.onBCRProgress(100) <= 0) {
            return BCREngine.OCR_CANCELED_BY_USER;
        }
        return result.items.length;
    }

    @Implementation
    protected static String DecodeQRYUV(byte[] yuvData, int width, int height) {
        com.google.zxing.Result qr = CardReader.decode(frame(yuvData, width, height));
        return qr == null ? null : qr.getText();
    }

    @Implementation
    protected static int DetectImageType(byte[] yuvData, int width, int height) {
        LuminanceSource frame = frame(yuvData, width, height);
        if (CardReader.decode(frame) != null) {
            return 1;
        }
        return CardReader.findCard(frame) != null ? 0 : BCREngine.OCR_NOT_RECOGNIZABLE;
    }

    @Implementation
    protected static int DetectCardEdge(byte[] yuvData, int width, int height, int[] edge) {
        int[] corners = CardReader.findCard(frame(yuvData, width, height));
        if (corners == null) {
            return BCREngine.OCR_NOT_RECOGNIZABLE;
        }
        System.arraycopy(corners, 0, edge, 0, corners.length);
        return 0;
    }

    /** Writes the source turned by angle degrees and scaled, as JPEG of the given quality. */
    @Implementation
    protected static int ScaleImage(String source, int angle, float scale, int quality, String target) {
        BufferedImage picture = read(source);
        if (picture == null) {
            return BCREngine.OCR_ERROR_BADINPUTDATA;
        }
        double radians = Math.toRadians(angle % 360);
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));
        int width = Math.max(1, (int) Math.round((picture.getWidth() * cos + picture.getHeight() * sin) * scale));
        int height = Math.max(1, (int) Math.round((picture.getWidth() * sin + picture.getHeight() * cos) * scale));
        BufferedImage turned = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = turned.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.translate(width / 2.0, height / 2.0);
        g.rotate(radians);
        g.scale(scale, scale);
        g.drawImage(picture, -picture.getWidth() / 2, -picture.getHeight() / 2, null);
        g.dispose();
        return write(turned, quality, target);
    }

    /** Writes the source cut to the card's edges (the whole source where none stand out) as JPEG. */
    @Implementation
    protected static int ImageProcess(String jpegfile, String outfile) {
        BufferedImage picture = read(jpegfile);
        if (picture == null) {
            return BCREngine.OCR_ERROR_BADINPUTDATA;
        }
        int[] c = CardReader.findCard(new BufferedImageLuminanceSource(picture));
        if (c == null) {
            int right = picture.getWidth() - 1;
            int bottom = picture.getHeight() - 1;
            c = new int[]{0, 0, right, 0, right, bottom, 0, bottom};
        }
        BufferedImage card = new BufferedImage(c[2] - c[0] + 1, c[5] - c[1] + 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.drawImage(picture, -c[0], -c[1], null);
        g.dispose();
        return write(card, 90, outfile);
    }

    private static LuminanceSource frame(byte[] nv21, int width, int height) {
        // NV21 starts with the luminance plane
        return new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
    }

    private static BufferedImage read(String path) {
        try {
            return read(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            return null;
        }
    }

    private static BufferedImage read(byte[] image) {
        try {
            return image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            return null;
        }
    }

    private static int write(BufferedImage picture, int quality, String target) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (OutputStream os = new FileOutputStream(new File(target));
                ImageOutputStream out = ImageIO.createImageOutputStream(os)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(1, Math.min(quality, 100)) / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), param);
            return 0;
        } catch (IOException e) {
            return BCREngine.OCR_ERROR_BADINPUTDATA;
        } finally {
            writer.dispose();
        }
    }
}
