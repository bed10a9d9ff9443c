/*
 * Static helpers for loading an image from a resource path, giving null and printing the path when
 * creation throws, and for drawing one strip of an image through a temporary clip.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
	static {
		new Random();
		Font.getDefaultFont();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private GraphicsUtil() {
	}

	public static Image loadImage(String path) {
		Image image;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			System.out.println("path" + path);
			image = null;
		}
		return image;
	}

	public static void drawImageClipped(Graphics g, Image image,
			int clipX, int clipY, int clipWidth, int clipHeight, int drawX,
			int drawY) {
		g.setClip(98, drawY, clipWidth, clipHeight);
		// Shifting up by clipY puts that image row at drawY, inside a fixed clip.
		g.drawImage(image, 98, drawY - clipY, 0);
		g.setClip(0, 0, 240, 320);
	}
}
