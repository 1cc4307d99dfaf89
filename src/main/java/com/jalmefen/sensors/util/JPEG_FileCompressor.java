package com.jalmefen.sensors.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes a JPEG copy of a picture at a lower quality beside it, named <name>_COMPRESSED.JPG.
 */
public class JPEG_FileCompressor {

	/** quality from 0 (smallest) to 1 (best); returns the path of the compressed copy */
	public static String compress(String sourcePath, float quality) throws IOException {
		BufferedImage image = JPEG_Resizer.read(new File(sourcePath));
		String target = JPEG_Resizer.baseName(sourcePath) + "_COMPRESSED.JPG";
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		new File(target).delete();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(target))) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(JPEG_Resizer.scaled(image, image.getWidth(), image.getHeight()), null, null), param);
		} finally {
			writer.dispose();
		}
		return target;
	}
}
