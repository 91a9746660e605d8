/*
 * Stand-in (test class path): the image sensor of the stand-in trail camera. It draws plain JPEG
 * frames (a solid colour per work mode with a bar that moves with the clock) for photos, live
 * frames and video thumbnails, and scales photos down to thumbnails.
 */
package com.pelveren.standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class CameraImages {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private CameraImages() {
    }

    /** A frame of the scene: the colour tells the mode apart, the bar's place the second. */
    static byte[] frame(int mode, long timeMillis, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(mode == 0 || mode == 2001 ? new Color(0x2E7D32) : new Color(0x1565C0));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xFFF59D));
        int barWidth = Math.max(1, width / 10);
        int x = (int) ((timeMillis / 1000) % 10) * barWidth;
        g.fillRect(x, height / 3, barWidth, height / 3);
        g.dispose();
        return jpeg(image);
    }

    /** A thumbnail: the photo scaled to width 160, or a frame for a file that is no image. */
    static byte[] thumbnail(File file) {
        try {
            BufferedImage source = ImageIO.read(file);
            if (source != null) {
                int height = Math.max(1, source.getHeight() * 160 / source.getWidth());
                BufferedImage thumb = new BufferedImage(160, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = thumb.createGraphics();
                g.drawImage(source, 0, 0, 160, height, null);
                g.dispose();
                return jpeg(thumb);
            }
        } catch (IOException e) {
            // Not an image: drawn as a video frame below.
        }
        return frame(1, file.lastModified(), 160, 90);
    }

    private static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
