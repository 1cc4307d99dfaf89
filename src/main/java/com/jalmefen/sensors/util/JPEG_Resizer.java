package com.jalmefen.sensors.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Sizes of pictures, resized copies and thumbnails, written as JPEG.
 */
public class JPEG_Resizer {
	private static final int THUMB_WIDTH = 200;

	public static int readImageWidth(File picture) throws IOException {
		return read(picture).getWidth();
	}

	public static int readImageHight(File picture) throws IOException {
		return read(picture).getHeight();
	}

	/** writes the picture in the given size to targetPath and returns that path */
	public static String resizeImage(File source, String targetPath, int width, int height) throws IOException {
		ImageIO.write(scaled(read(source), width, height), "jpg", new File(targetPath));
		return targetPath;
	}

	/** writes a thumbnail of THUMB_WIDTH pixels width beside the picture, named <name>_THUMB.JPG */
	public static String resizeImageToThumb(String sourcePath) throws IOException {
		BufferedImage image = read(new File(sourcePath));
		int height = Math.max(1, Math.round((float) image.getHeight() * THUMB_WIDTH / image.getWidth()));
		return resizeImage(new File(sourcePath), baseName(sourcePath) + "_THUMB.JPG", THUMB_WIDTH, height);
	}

	static BufferedImage read(File picture) throws IOException {
		BufferedImage image = ImageIO.read(picture);
		if (image == null) {
			throw new IOException("ERROR: [" + picture + "] IS NO PICTURE THAT CAN BE READ");
		}
		return image;
	}

	/** a copy in RGB (JPEG has no alpha channel) of the given size */
	static BufferedImage scaled(BufferedImage image, int width, int height) {
		BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return rgb;
	}

	/** the path without its picture extension */
	static String baseName(String path) {
		return path.replaceAll("(?i)\\.(jpe?g|png|gif)$", "");
	}
}
