/*
 * Builds up frames, a list of sprite frames cut from sheet images. Each load method appends its
 * frames in a fixed order, so a frame's position in frames depends on which loaders ran, and in
 * what order, since the last clearFrames. Within a frame, each animation holds four indices into
 * that frame's own sprite list, which is why the values must stay below its spriteCount. Frame
 * width and height are set apart from the sprite sizes. Frames left at the defaults stay 16 by 16
 * whatever the sprite size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteLibrary {
  public Vector frames = new Vector();
  /**
   * The same Frame object is also appended to frames, so it can be reached here or by its list
   * position.
   */
  public Frame healthIcon;

  public final void loadHealthIcon() {
    healthIcon = new Frame();
    Image pImage = GameUtil.loadImage("/med.png");
    // The frame size and the single sprite both take the whole image.
    healthIcon.width = (byte) pImage.getWidth();
    healthIcon.height = (byte) pImage.getHeight();
    healthIcon.addSprite(pImage, 0, 0, healthIcon.width, healthIcon.height);
    // Every frame here gets at least one animation, even if it is all zeros.
    healthIcon.addAnimation(0, 0, 0, 0);
    frames.addElement(healthIcon);
  }

  /**
   * Each loader loads the sheet again through GameUtil and appends one frame per newFrame call, in
   * the order shown.
   */
  public final void loadMonsterSetA()
  {
    Image pImage = GameUtil.loadImage("/monst256.png");
    Frame frame;

    frame = newFrame();
    frame.addSprite(pImage, 136, 32, 8, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 240, 0, 16, 16 );
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 148, 64, 8, 16 );
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 212, 64, 16, 16 );
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 240, 64, 16, 16 );
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 232, 64, 8, 16 );
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 32, 80, 8, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 136, 80, 8, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 144, 80, 16, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    // An 8 by 8 sprite in a frame that keeps the 16 by 16 default size.
    frame.addSprite(pImage, 224, 80, 8, 8);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 144, 80, 8, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 232, 80, 8, 8);
    frame.addSprite(pImage, 224, 88, 8, 8);
    // As in every frame here, the animation values stay below the frame's sprite count. This frame
    // has two sprites and uses 0 and 1.
    frame.addAnimation(0, 1, 0, 1);

    frame = newFrame();
    frame.addSprite(pImage, 128, 96, 8, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 144, 96, 8, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 152, 96, 8, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 224, 96, 8, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 232, 96, 8, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 240, 96, 16, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 240, 80, 16, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 80, 0, 16, 16);
    frame.addSprite(pImage, 96, 0, 16, 16);
    // Alternates sprite 0 (x=80) and sprite 1 (x=96) on each of the four steps.
    frame.addAnimation(0, 1, 0, 1);
  }

  public final void loadMonsterSetB()
  {
    Image pImage = GameUtil.loadImage("/monst256.png");
    Frame frame;

    frame = newFrame();
    frame.addSprite(pImage, 16, 32, 12, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    // The only frame in this set whose size is changed from the default. It matches its 8 by 16
    // sprites.
    frame.width = 8;
    frame.height = 16;
    frame.addSprite(pImage, 0, 0, 8, 16 );
    frame.addSprite(pImage, 8, 0, 8, 16);
    // Two steps on sprite 0 (x=0), then two on sprite 1 (x=8).
    frame.addAnimation(0, 0, 1, 1);

    frame = newFrame();
    frame.addSprite(pImage, 0, 32, 16, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 96, 24, 8, 8);
    frame.addAnimation(0, 0, 0, 0);
  }

  public final void loadMonsterSetC()
  {
    Image pImage = GameUtil.loadImage("/monst256.png");
    Frame frame;

    // Written out by hand, this does the same as newFrame: create and append.
    frame = new Frame();
    frames.addElement(frame);
    frame.addSprite(pImage, 48, 0, 16, 16);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 144, 0, 16, 16);
    frame.addSprite(pImage, 160, 0, 16, 16);
    frame.addSprite(pImage, 176, 0, 16, 16);
    // Three animations of one still pose each. Animation n shows only sprite n (x=144, 160, 176).
    frame.addAnimation(0, 0, 0, 0);
    frame.addAnimation(1, 1, 1, 1);
    frame.addAnimation(2, 2, 2, 2);

    frame = newFrame();
    frame.addSprite(pImage, 224, 16, 16, 16);
    frame.addSprite(pImage, 240, 16, 16, 16);
    frame.addAnimation(0, 0, 1, 1);

    frame = newFrame();
    frame.addSprite(pImage, 96, 32, 16, 16);
    frame.addSprite(pImage, 112, 32, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
    frame.addAnimation(1, 1, 1, 1);

    frame = newFrame();
    // 40 by 24 sprites, while the frame keeps the 16 by 16 default.
    frame.addSprite(pImage, 40, 88, 40, 24);
    frame.addSprite(pImage, 80, 88, 40, 24 );
    frame.addAnimation(0, 0, 1, 1);
  }

  public final void loadMonsterSetD()
  {
    Image pImage = GameUtil.loadImage("/monst256.png");
    Frame frame;

    frame = newFrame();
    frame.addSprite(pImage, 64, 0, 16, 24);
    frame.addSprite(pImage, 80, 0, 16, 24);
    frame.addSprite(pImage, 96, 0, 16, 24);
    frame.addSprite(pImage, 112, 0, 16, 24);
    // Animation 0 walks sprites 0 and 1 (x=64, 80). Animation 1 walks sprites 2 and 3 (x=96, 112).
    frame.addAnimation(0, 0, 1, 1);
    frame.addAnimation(2, 2, 3, 3);

    frame = newFrame();
    frame.addSprite(pImage, 144, 32, 16, 16);
    frame.addSprite(pImage, 160, 32, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
  }

  public final void loadMonsterSetE()
  {
    Image pImage = GameUtil.loadImage("/monst256.png");
    Frame frame;

    frame = newFrame();
    frame.addSprite(pImage, 176, 32, 16, 16);
    frame.addSprite(pImage, 192, 32, 16, 16);
    // Listed in reverse: animation 0 shows sprite 1 (x=192) and animation 1 shows sprite 0
    // (x=176).
    frame.addAnimation(1, 1, 1, 1);
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    frame.addSprite(pImage, 64, 48, 16, 16);
    frame.addSprite(pImage, 80, 48, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
    frame.addAnimation(1, 1, 1, 1);

    frame = newFrame();
    frame.addSprite(pImage, 96, 64, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
    // Both animations show the one sprite, so index 0 and 1 look the same.
    frame.addAnimation(0, 0, 0, 0);

    frame = newFrame();
    // An 8 by 8 piece at x=102 in the sheet.
    frame.addSprite(pImage, 102, 24, 8, 8);
    frame.addAnimation(0, 0, 0, 0);
  }
  
  public final void loadMonsterSetF()
  {
    Image pImage = GameUtil.loadImage("/monst256.png");
    Frame frame;

    frame = newFrame();
    frame.addSprite(pImage, 24, 0, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
    
    frame = newFrame();
    frame.addSprite(pImage, 208, 32, 16, 16);
    frame.addSprite(pImage, 224, 32, 16, 16);
    // Animation 0 alternates the two sprites. Animation 1 holds on sprite 1 (x=224).
    frame.addAnimation(0, 0, 1, 1);
    frame.addAnimation(1, 1, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 16, 48, 16, 16);
    frame.addSprite(pImage, 32, 48, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 0, 16, 16, 16);
    frame.addSprite(pImage, 16, 16, 16, 16);
    frame.addSprite(pImage, 32, 16, 16, 16);
    frame.addSprite(pImage, 48, 16, 16, 16);
    // Four 16 by 16 sprites in one row. Animation 0 uses the first two and animation 1 the last
    // two.
    frame.addAnimation(0, 0, 1, 1);
    frame.addAnimation(2, 2, 3, 3);
    
    frame = newFrame();
    frame.addSprite(pImage, 160, 64, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
    
    frame = newFrame();
    frame.addSprite(pImage, 64, 24, 8, 8);
    frame.addAnimation(0, 0, 0, 0);
    
    frame = newFrame();
    // Tall 16 by 32 sprites in a frame that stays 16 by 16.
    frame.addSprite(pImage, 0, 80, 16, 32);
    frame.addSprite(pImage, 16, 80, 16, 32);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 48, 48, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
    
    frame = newFrame();
    frame.addSprite(pImage, 196, 64, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
    
    frame = newFrame();
    frame.addSprite(pImage, 112, 64, 16, 16);
    frame.addSprite(pImage, 128, 64, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
  }

  // Additional monster sprites
  public final void loadMonsterSetG()
  {
    Image pImage = GameUtil.loadImage("/monst256.png");
    Frame frame;
    
    frame = newFrame();
    frame.addSprite(pImage, 160, 16, 16, 16);
    frame.addSprite(pImage, 176, 16, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 240, 32, 16, 16);
    frame.addSprite(pImage, 0, 48, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    // Both animations are the same two-sprite cycle.
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 96, 48, 16, 16);
    frame.addSprite(pImage, 112, 48, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 48, 64, 16, 16);
    frame.addSprite(pImage, 64, 64, 16, 16);
    frame.addSprite(pImage, 80, 64, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    // Animation 1 holds on the third sprite (x=80).
    frame.addAnimation(2, 2, 2, 2);
    
    frame = newFrame();
    frame.addSprite(pImage, 32, 32, 16, 16);
    frame.addSprite(pImage, 48, 32, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 160, 48, 24, 16);
    frame.addSprite(pImage, 184, 48, 24, 16);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 72, 24, 8, 8);
    frame.addSprite(pImage, 80, 24, 8, 8);
    frame.addSprite(pImage, 88, 24, 8, 8);
    // Steps go x=72, 80, 88, 80, so repeating the cycle swings back and forth across the three
    // sprites.
    frame.addAnimation(0, 1, 2, 1);
    
    frame = newFrame();
    // 32 by 32 sprites, twice the frame's default size.
    frame.addSprite(pImage, 160, 80, 32, 32);
    frame.addSprite(pImage, 192, 80, 32, 32);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 180, 64, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
  }

  // Additional monster sprites 2
  public final void loadMonsterSetH()
  {
    Image pImage = GameUtil.loadImage("/monst256.png");
    Frame frame;
    
    frame = newFrame();
    frame.addSprite(pImage, 128, 0, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
    
    frame = newFrame();
    frame.addSprite(pImage, 224, 0, 16, 16);
    frame.addAnimation(0, 0, 0, 0);
    
    frame = newFrame();
    frame.addSprite(pImage, 128, 16, 16, 16);
    frame.addSprite(pImage, 144, 16, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 64, 32, 16, 16);
    frame.addSprite(pImage, 80, 32, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 128, 48, 16, 16);
    frame.addSprite(pImage, 144, 48, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 240, 48, 16, 16);
    frame.addSprite(pImage, 0, 64, 16, 16);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 192, 0, 16, 24);
    frame.addSprite(pImage, 208, 0, 16, 24);
    frame.addAnimation(0, 0, 1, 1);
    
    frame = newFrame();
    frame.addSprite(pImage, 232, 88, 8, 8);
    frame.addAnimation(0, 0, 0, 0);
  }

  /**
   * Appends before returning, so the frame's list position is fixed at creation even before any
   * sprites are added.
   */
  private Frame newFrame() {
    Frame frame = new Frame();
    frames.addElement(frame);
    return frame;
  }

  /**
   * Sprite order here is not sheet order (x=64, 128, 80, 160, ...). Animation values follow the
   * addSprite order, so reordering these lines changes what they refer to.
   */
  public final void loadPitTiles() {
    // Worked through the add order: animation 2 shows sprite 4 (x=128), animation 3 shows sprite 7
    // (x=144), animation 4 shows sprite 5 (x=80), and animation 5 shows sprite 6 (x=160).
    Frame frame = new Frame();
    frames.addElement(frame);
    frame.width = 16;
    frame.height = 24;
    Image pImage = GameUtil.loadImage("/pit.png");
    frame.addSprite(pImage, 0, 0, 16, 24);
    frame.addSprite(pImage, 16, 0, 16, 24);
    frame.addSprite(pImage, 32, 0, 16, 24);
    frame.addSprite(pImage, 64, 0, 16, 24);
    frame.addSprite(pImage, 128, 0, 16, 24);
    frame.addSprite(pImage, 80, 0, 16, 24);
    frame.addSprite(pImage, 160, 0, 16, 24);
    frame.addSprite(pImage, 144, 0, 16, 24);
    frame.addSprite(pImage, 96, 0, 16, 24);
    // The last three sprites are 24 wide, wider than the frame's set width of 16.
    frame.addSprite(pImage, 184, 0, 24, 24);
    frame.addSprite(pImage, 208, 0, 24, 24);
    frame.addSprite(pImage, 232, 0, 24, 24);
    frame.addAnimation(0, 0, 0, 0);
    // Cycles sprite 1 (x=16), sprite 2 (x=32), sprite 1, then sprite 3 (x=64).
    frame.addAnimation(1, 2, 1, 3);
    frame.addAnimation(4, 4, 4, 4);
    frame.addAnimation(7, 7, 7, 7);
    frame.addAnimation(5, 5, 5, 5);
    frame.addAnimation(6, 6, 6, 6);
    // Two steps on sprite 9 (x=184), then two on sprite 10 (x=208).
    frame.addAnimation(9, 9, 10, 10);
    frame.addAnimation(11, 11, 11, 11);

    frame = new Frame();
    frames.addElement(frame);
    frame.width = 8;
    frame.height = 4;
    // Three 8 by 4 strips stacked at x=48 (y=0, 4, 8). Animation n shows strip n.
    frame.addSprite(pImage, 48, 0, 8, 4);
    frame.addSprite(pImage, 48, 4, 8, 4);
    frame.addSprite(pImage, 48, 8, 8, 4);
    frame.addAnimation(0, 0, 0, 0);
    frame.addAnimation(1, 1, 1, 1);
    frame.addAnimation(2, 2, 2, 2);

    frame = new Frame();
    frames.addElement(frame);
    frame.width = 8;
    frame.height = 16;
    // This third frame switches to the monster sheet and sets its size to 8 by 16, while its
    // sprite is 16 by 16.
    pImage = GameUtil.loadImage("/monst256.png");
    frame.addSprite(pImage, 96, 0, 16, 16 );
    frame.addAnimation(0, 0, 0, 0);
  }

  public final void clearFrames() {
    // Positions restart at 0 for whatever loads next. healthIcon still holds its frame.
    frames.removeAllElements();
  }
}
