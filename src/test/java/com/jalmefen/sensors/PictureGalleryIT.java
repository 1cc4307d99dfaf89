/*
 * Checks picture upload, the gallery and the shared menu. An upload stores three upper-cased
 * copies (the original, a compressed copy and a thumbnail) in both the docroot upload folder and
 * the picture folder. The gallery shows only the compressed copies, and deleting a picture removes
 * all three copies from both folders. TestServer supplies the uploads and the generated JPEGs.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu, the picture upload and the gallery */
public class PictureGalleryIT {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void uploadedPictureIsCompressedListedAndDeleted() throws Exception {
		// Both folders come from the settings. Each of them must receive every copy.
		String upload = TestServer.setting("docroot") + "upload/";
		String picDir = TestServer.setting("pic.dir") + "/";
		HttpResponse<String> answer = TestServer.upload("FileUploadServlet?iComeFrom=picturegallery", "picture", "garden.jpg", TestServer.jpeg(640, 480));
		assertTrue(answer.body(), answer.body().contains("Upload has been done successfully!"));
		for (String name : new String[] { "GARDEN.JPG", "GARDEN_COMPRESSED.JPG", "GARDEN_THUMB.JPG" }) {
			assertTrue(name, new File(upload + name).isFile());
			assertTrue(name, new File(picDir + name).isFile());
		}
		// A 640-pixel-wide picture keeps its width when compressed, while the thumbnail is 200
		// pixels wide.
		assertEquals(640, ImageIO.read(new File(upload + "GARDEN_COMPRESSED.JPG")).getWidth());
		assertEquals(200, ImageIO.read(new File(upload + "GARDEN_THUMB.JPG")).getWidth());

		String gallery = TestServer.get("JSPPictureGallery").body();
		assertTrue(gallery, gallery.contains("upload/GARDEN_COMPRESSED.JPG"));
		// The gallery links the compressed copy and not the thumbnail.
		assertFalse(gallery, gallery.contains("upload/GARDEN_THUMB.JPG"));

		// a picture whose name begins with the same letters stays
		TestServer.upload("FileUploadServlet?iComeFrom=picturegallery", "picture", "gardenshed.jpg", TestServer.jpeg(320, 240));
		// The name is given with its /upload/ folder. The refusal test below shows that a bare
		// name is not accepted.
		gallery = TestServer.get("JSPPictureGallery?command=deletePicture&picname=/upload/GARDEN.JPG").body();
		// GARDENSHED starts with GARDEN, so deletion must match the whole name, not a prefix.
		assertTrue(gallery, gallery.contains("GARDENSHED_COMPRESSED.JPG") && new File(picDir + "GARDENSHED_THUMB.JPG").isFile());
		assertFalse(gallery, gallery.contains("GARDEN_COMPRESSED.JPG"));
		for (String name : new String[] { "GARDEN.JPG", "GARDEN_COMPRESSED.JPG", "GARDEN_THUMB.JPG" }) {
			assertFalse(name, new File(upload + name).exists());
			assertFalse(name, new File(picDir + name).exists());
		}
	}

	@Test
	public void onlyPicturesAreTakenAndABigSquareOneIsMadeSmaller() throws Exception {
		// A file that is not a picture is refused, and nothing is stored in the picture folder.
		assertTrue(TestServer.upload("FileUploadServlet", "picture", "note.html", "<p>note</p>".getBytes()).body().contains("IS NO PICTURE FILE"));
		assertFalse(new File(TestServer.setting("pic.dir"), "NOTE.HTML").exists());
		// over 1 MB with both sides over 2048 pixels: the shorter side becomes 768 pixels
		BufferedImage noise = new BufferedImage(2100, 2100, BufferedImage.TYPE_INT_RGB);
		// A fixed seed makes the noise repeatable. Random pixels compress poorly, so the JPEG
		// stays over 1 MB.
		Random random = new Random(1);
		for (int x = 0; x < 2100; x++) {
			for (int y = 0; y < 2100; y++) {
				noise.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(noise, "jpg", jpeg);
		String answer = TestServer.upload("FileUploadServlet", "picture", "square.jpg", jpeg.toByteArray()).body();
		assertTrue(answer, answer.contains("Upload has been done successfully!"));
		// 2100 by 2100 is over 2048 on both sides, so the shorter side becomes 768. Because the
		// picture is square, the width is 768 as well.
		assertEquals(768, ImageIO.read(new File(TestServer.setting("docroot") + "upload/SQUARE_COMPRESSED.JPG")).getWidth());
	}

	@Test
	public void deleteNameWithoutUploadFolderIsRefused() throws Exception {
		// A name without the /upload/ folder and a file that does not exist are both answered with
		// status 500.
		assertEquals(500, TestServer.get("JSPPictureGallery?command=deletePicture&picname=GARDEN.JPG").statusCode());
		assertEquals(500, TestServer.get("JSPPictureGallery?command=deletePicture&picname=/upload/NOTTHERE.JPG").statusCode());
	}

	@Test
	public void pageCarriesTheMenuOfFlexmenuXml() throws Exception {
		// Links from the menu file must appear in the page with their separators: a line break
		// after Bricks, and " | " after Brick network.
		String page = TestServer.get("JSPPictureGallery").body();
		assertTrue(page, page.contains("<a href=\"JSPBricks\">Bricks</a><br>"));
		assertTrue(page, page.contains("<a href=\"JSPManageBrickNet\">Brick network</a> | "));
	}
}
