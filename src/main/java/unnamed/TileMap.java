/*
 * Holds a byte grid of 16x16-pixel cells loaded from a resource and draws the visible window of it
 * at the current scroll offset. Raw bytes index tileTypes for lookups, solid for layering, and
 * tiles for an image and source rectangle in a 16-tile-wide sheet. The constructor allocates the
 * tables; loadTiles and loadMap must run before drawMap.
 */
package unnamed;

import SolveBex.SolveBex_2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap
{
	public SolveBex_2 game;
	public boolean fogEnabled = false;
	/**
	 * One flag per screen cell, indexed as (column + row*10) % 80; unrevealed cells are blacked
	 * out while fogEnabled is set.
	 */
	public boolean [] revealed = new boolean [80];

	

	public boolean flipped;
	public Image backgroundImage = null;	
	public boolean layered = true;
	// Maps raw map bytes to tile values
	public byte [] tileTypes;		
	
	// Solid or non solid
	public boolean [] solid;		

	public int scrollX, scrollY;
	public int mapWidth, mapHeight;
	public Tile [] tiles;

	public final static class Tile
	{
		public Image image;
		public int srcX, srcY;	
	}

	public byte [] mapData;
	public byte blankTile = -1;

	
	public final byte getTile (int x, int y)
	{
		// Pixel coordinates become a cell index, e.g. (40, 20) with mapWidth 30 gives 2 + 1*30 =
		// 32; indices outside mapData return 16.
		int index = x/16 + (y/16)*mapWidth;
		if (index >= 0 && index < mapData.length) return tileTypes[mapData[index]];
		return 16;
	}
	
	public final byte getRawTile (int x, int y)
	{
		int index = x/16 + (y/16)*mapWidth;
		return mapData[index];
	}

	public final void loadTiles (String name, int offset, int count)
	{
		Image originalImage;
		try
		{
			originalImage = Image.createImage (name);		
		}
		catch (Exception e)
		{
			System.out.println ("error...");
			System.exit(0);		
			return;
		} 
			
		for (int i=offset;i<(offset+count);i++)
		{
			// Tiles are taken from the sheet row by row, 16 per row, so tile 18 has source (32,
			// 16).
			int x = i%16;
			int y = i/16;
			try
			{
				tiles[i].image = originalImage;
				tiles[i].srcX = x*16;
				tiles[i].srcY = y*16;

			}
			catch (Exception e)
			{

			}

		}

		for (int i=offset+count;i<64;i++)
		{
			tiles[i] = null;
		}
	}
	
	public final void loadMap (String name, int inputWidth)
	{		
		mapWidth = inputWidth;		
		
		InputStream inS = this.getClass().getResourceAsStream (name);	
		mapData = null;
		int dataSize = 0;
		
		try
		{
			// The resource is read twice: this pass only counts bytes to size mapData, then the
			// stream is reopened to fill it.
			while (inS.read() != -1)		// Open file and get its size
				dataSize++;	
		}
		catch(IOException e)
		{
			
		}
		try
		{
			inS.close();
		}
		catch (IOException e)
		{
			
		}
		inS = this.getClass().getResourceAsStream (name);	
		try
		{
			mapData = new byte [dataSize];
		}
		catch (Exception e)
		{
		}
		try
		{
			for (int i=0;i<dataSize;i++)
			{	
				int value = inS.read();
				// Bytes above 127 are stored as 0, so every stored value is in 0..127.
				if (value < 0 || value > 127) value = 0;
				mapData [i] = (byte) value;
			}
		}
		catch(IOException e)
		{
			
		}	
		try
		{
			inS.close();
		}
		catch (IOException e){
			
		}
		
		// A trailing partial row is dropped, e.g. 305 bytes at width 30 give 10 rows.
		mapHeight = dataSize/mapWidth;		
	}
	
	// x, y - Destination coordinates
	
	public final void drawMap (Graphics g, int x, int y, int layer)
	{
		// Calculate the source x, y based on what we're scrolling
		int sourceXI = scrollX/16;
		int sourceYI = scrollY/16;
		int extraX = scrollX%16;
		int extraY = scrollY%16;
		int width = game.displayWidth/16;
		int height = game.displayHeight/16;

		// A partly scrolled position needs one more column or row to cover the screen, e.g.
		// scrollX 20 gives sourceXI 1, extraX 4 and an extra column.
		if (extraX > 0) width ++;
		if (extraY > 0) height ++;
		for (int i=0;i<width;i++)	// True width
		{
			// Past the right edge, sourceXI is reduced by mapWidth so reading continues from
			// column 0, wrapping the map horizontally.
			if (sourceXI+i >= mapWidth)
			{
				sourceXI-=mapWidth;
			}	
			
			for (int j=0;j<height;j++)
			{
				// layer 0: background image under blank or solid tiles, layer 1: solid tiles only, otherwise: all tiles
				byte tile = -1;
				
				if (flipped)
				{
					tile = mapData [(i + sourceXI)+((mapHeight-1-j-sourceYI)*mapWidth)];
				}
				else
				{
					tile = mapData [(i + sourceXI)+((j+sourceYI)*mapWidth)];
				}

				// Values outside the 64 tile slots are drawn as tile 2.
				if (tile > 63 || tile < 0) 
				{						
					tile = 2;
				}	
				


								
				if (layer == 1 && !solid [tile])
				{
					continue;
				}
								
				if (layer == 0 && layered && (tile == blankTile || solid [tile]))
				{
					if (backgroundImage !=null)
					{
						int drawWidth = 16, drawHeight = 16;
						int startX = i*16-extraX, startY = j*16-extraY;

						if (i == 0) 
						{ 
							drawWidth  = 16-extraX;
							startX = 0;
						}
						if (j == 0) 
						{ 
							drawHeight = 16-extraY;
							startY = 0;
						}
							
						int srcX = startX, srcY = startY;

						// The last column and row stretch to 160 and 128 pixels, so the background
						// copy reaches that area's edge.
						if (i == width - 1) drawWidth  = 160 - startX;
						if (j == height - 1) drawHeight = 128 - startY;
																	
						if (fogEnabled && !revealed [(i+j*10)%80])
						{
							g.setColor (0, 0, 0);
							g.fillRect (x+i*16-extraX, y+j*16-extraY, 16, 16);

						}
						else
						{
							g.drawRegion (backgroundImage, srcX, srcY, drawWidth, drawHeight,
								Sprite.TRANS_NONE, x+startX, y+startY, 0);
						}

					}
					
				}
				else if (layer == 1)
				{
					if (fogEnabled && !revealed [(i+j*10)%80])
					{
						g.setColor (0, 0, 0);
						g.fillRect (x+i*16-extraX, y+j*16-extraY, 16, 16);

					}
					else
					{
						g.drawRegion (tiles[tile].image, tiles [tile].srcX, tiles [tile].srcY, 16, 16,								
							(flipped)?Sprite.TRANS_MIRROR_ROT180:Sprite.TRANS_NONE,
							x+i*16-extraX, y+j*16-extraY, 0);		
					}					
				}
				else
				{					
					g.setColor (0, 0, 0);
					g.fillRect (x+i*16-extraX, y+j*16-extraY, 16, 16);
					
					// The full pass blacks each cell first, then draws the tile only where fog is
					// off or the cell is revealed.
					if (!fogEnabled || revealed [(i+j*10)%80])
					{
						g.drawRegion (tiles [tile].image, tiles [tile].srcX, tiles [tile].srcY, 16, 16, 
							(flipped)?Sprite.TRANS_MIRROR_ROT180:Sprite.TRANS_NONE, x+i*16-extraX, y+j*16-extraY, 0);
					}									
				}								
			}
		}
	}
	
	public final void resetTables ()
	{
		for (int i=0;i<128;i++)
		{
			tileTypes[i] = 0;
		}
		for (int i=128;i<256;i++)
		{
			tileTypes[i] = 0;
		}

		for (int i=0;i<solid.length;i++)
		{
			solid [i] = false;		// Default for Solid map
		}
	}
		
	public TileMap (SolveBex_2 g)
	{
		tileTypes = new byte [256];
		solid = new boolean [128];
		tiles = new Tile [64];

		for (int i=0;i<64;i++)
			tiles [i] = new Tile ();
		game = g;

		resetTables ();
			
		for (int i=0;i<revealed.length;i++)
		{
			revealed [i] = false;
		}
	}
}
