package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A list of sprite regions plus a list of animations, four sprite indices each. spriteCount
 * counts the sprites added.
 */
public final class Frame {
  public Vector sprites = new Vector();
  public Vector animations = new Vector();
  public int spriteCount = 0;
  public byte width = 16;
  public byte height = 16;

  /**
   * Each value is narrowed to byte, so anything outside -128..127 wraps.
   */
  public final void addAnimation(int first, int second, int third, int fourth) {
    byte[] animation = new byte[4];
    animation[0] = (byte) first;
    animation[1] = (byte) second;
    animation[2] = (byte) third;
    animation[3] = (byte) fourth;

    animations.addElement(animation);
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
    spriteCount++;
  }
}
