package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A list of sprite regions plus a list of four-value hitboxes. frameCount counts the sprites
 * added.
 */
public final class Frame {
  public Vector sprites = new Vector();
  public Vector hitboxes = new Vector();
  public int frameCount = 0;
  public byte width = 16;
  public byte height = 16;

  /**
   * Each value is narrowed to byte, so anything outside -128..127 wraps.
   */
  public final void addHitbox(int xO, int yO, int xW, int yW) {
    byte[] hitbox = new byte[4];
    hitbox[0] = (byte) xO;
    hitbox[1] = (byte) yO;
    hitbox[2] = (byte) xW;
    hitbox[3] = (byte) yW;

    hitboxes.addElement(hitbox);
  }

  /**
   * Source x and y are stored as char (0..65535). Width and height are stored as byte.
   */
  public final void addSprite(Image image, int srcX, int srcY, int width, int height) {
    FrameSprite sprite = new FrameSprite();
    sprite.srcX = (char) srcX;
    sprite.srcY = (char) srcY;
    sprite.srcWidth = (byte) width;
    sprite.srcHeight = (byte) height;
    sprite.image = image;

    sprites.addElement(sprite);
    frameCount++;
  }
}
