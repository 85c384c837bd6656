/*
 * Draws strings with a fixed-width 8x8 glyph strip loaded at construction; each character selects
 * an 8-pixel cell along the strip's top row and is drawn 8 pixels right of the previous one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
	public Image fontImage;
	private int renderX;
	private int finalX;
	
	private void loadFont ()
	{
		try
		{
			fontImage = Image.createImage ("/bfont.png");
		}
		catch (Exception e)
		{
			
		}
	}
	
	public final void drawText (Graphics g, String text, int tx, int ty, boolean center)
	{
		int len = text.length();
		// Centering shifts left by half the length rounded down, e.g. 5 characters move 16 pixels.
		if (center) tx -= (len/2)*8;
		for (int i=0;i<len;i++)
		{
			renderX = 0;
			finalX = tx + i*8;
			char k = text.charAt (i);
			if (k == ' ') continue;
			
			// Digits occupy cells 0-9 and capital letters follow from cell 10.
			if (k >= '0' && k <= '9')
				renderX = (k - '0') * 8;
			else
				renderX = (k - 65+10)*8;
				
			if (k == '!')		renderX = 336;
			else if (k == '.')	renderX = 288;
			else if (k == '-')	renderX = 320;
			else if (k == ',')	renderX = 296;
			else if (k == ':')	renderX = 304;
			
			if (renderX < 0)
			{
				renderX = 0;
			}
			if (renderX > 350)
			{
				renderX =350;
			} 
			g.drawRegion (fontImage, renderX, 0, 8, 8, 
							Sprite.TRANS_NONE, finalX, ty, 0);			
		}								
	}	

	/** Creates the font and loads its image */
	public BitmapFont()
	{
		loadFont ();
	}
}
