/*
 * A source-image rectangle (position, size, image) filled by Frame.addSprite.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FrameSprite {
  public char srcX, srcY;
  public byte srcWidth, srcHeight;
  public Image image;
}
