/*
 * Draws a tile-map level and its sprites. Tiles are painted into a buffer one tile larger than the
 * view on every side, and that buffer is used as a wrap-around ring. setPosition fills the ring
 * completely, while scrollTo moves the camera in steps that stop at tile boundaries and repaints
 * only the tile column or row that came into range. scrollTo then stitches the ring into
 * viewImage, which overwrites it, so addSprite and drawSprite must draw after it; paint copies the
 * result to the screen. createBuffers, tileSheet and the level fields (tileMap, mapStride,
 * mapHeight, sectionEnd) must be set before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScroller {

    /**
     * Left limit, in map pixels, for both the camera and the ring origin.
     */
    public int minX = 0;
    public int mapWidth = 0;
    // right edge of the section in play, in pixels
    public int sectionEnd = 0;

	public RushHourCanvas game;

    /**
     * Ring size in tiles, including one spare tile on each side of the view.
     */
    public int tilesWide;
    private int tilesHigh;

    public int viewWidth;
    public int viewHeight;

    /**
     * scrollImage is the ring, viewWidth by viewHeight pixels; viewImage is 16 pixels smaller each
     * way and holds the camera-aligned copy plus the sprites.
     */
    public Image scrollImage;
    public Image viewImage;

    private Graphics scrollGraphics;
    public Graphics viewGraphics;

    /**
     * Map pixel of the ring origin. While the camera is inside the section it is kept 8 pixels
     * less than the camera, which leaves the view one tile of margin each way.
     */
    private int scrollOffsetX;
    private int scrollOffsetY;

    /**
     * Top-left of the visible area, in map pixels.
     */
    public int cameraX, cameraY;

    public Image tileSheet;
    /**
     * Indexed by sprite table and animation entry; each entry is a flat list of parts, entrySize
     * shorts each: part id, x offset, y offset.
     */
    public short[][][] spriteData;
    /**
     * Per sprite table, 4 bytes per frame: source x (a set high bit flags an alternate image),
     * source y, width and height in the sprite image.
     */
    public static byte[][] spriteInfo;
    /**
     * Per sprite table and entry, an extra x shift applied when that entry is pulled in through a
     * negative part id.
     */
    public byte[][] spriteOffsets;

    // Level map
    public byte[] tileMap;
    /**
     * tileMap holds one byte per tile, row-major with mapStride tiles per row; mapHeight is the
     * map height in pixels.
     */
    public int mapStride,tileCount,mapRows,mapHeight;
    
    private Image spareImageA,spareImageB;
    
    public Image[] spriteImages;
    public int entrySize = 3;
    
    public static int OFFSET_ID = 0, OFFSET_X = 1, OFFSET_Y = 2, OFFSET_EXTRA=3;

    public TileScroller(RushHourCanvas game)
    {
		this.game = game;
		allocateArrays();
    }

    /**
     * Every table is sized by RushHourCanvas.SPRITE_TYPES; spriteInfo is static, so each new
     * TileScroller replaces it for all instances.
     */
    public void allocateArrays()
    {
		spriteImages = new Image[RushHourCanvas.SPRITE_TYPES];
		spriteData = new short[RushHourCanvas.SPRITE_TYPES][][];
        spriteInfo = new byte[RushHourCanvas.SPRITE_TYPES][];
        spriteOffsets = new byte[RushHourCanvas.SPRITE_TYPES][];
    }
    
    // ###############################################
    
    public void loadTileImage(String tilePath)
    {
		// If loading fails, the previous tileSheet is kept and only a message is printed.
		try
		{
            tileSheet = Image.createImage(tilePath);
		}
		catch(Exception e)
		{
            System.out.println("Problem in TIl " + tilePath);
		}
	}

	/**
	 * width and height are view sizes in tiles. For example, 14 by 18 gives a 16 by 20 tile ring
	 * of 128 by 160 pixels and a view image of 112 by 144.
	 */
	public void createBuffers(int width, int height)
	{
		// Two tiles wider than the view
		this.tilesWide = width + 2;
		this.tilesHigh = height + 2;

		// Image size in pixels
		viewWidth = (width + 2) << 3;
		viewHeight = (height + 2) << 3;

		// Free the old images
		scrollImage = null;
		viewImage = null;
		scrollGraphics = null;
		viewGraphics = null;

		// Create new images
		scrollImage = Image.createImage(viewWidth, viewHeight);
		viewImage = Image.createImage(viewWidth - 16, viewHeight - 16);

		spareImageA = null;
		spareImageB = null;

		// Create new graphics objects
		scrollGraphics = scrollImage.getGraphics();
		viewGraphics = viewImage.getGraphics();
	}

	/**
	 * Paints the map tiles that belong in ring rectangle (baseX, baseY, w, h). It walks in blocks
	 * cut at 8-pixel tile edges and wraps at the ring size. When siblingOffset is non-zero, a tile
	 * is skipped if tileMap holds the same byte siblingOffset away, since that is the tile the
	 * slot held before the scroll.
	 */
	private void drawTileRect(int baseX, int baseY, int w, int h, int siblingOffset)
	{
		try
		{

		// Work out the upper-left map tile we're drawing
		int tileX = (scrollOffsetX >> 3) % tilesWide;
		int tileY = (scrollOffsetY >> 3) % tilesHigh;

		// Work out the upper left tile we're drawing at '0,0'
		int leftTile = ((scrollOffsetX&7) * tilesHigh) >> 3;
		int upTile = ((scrollOffsetY&7) * tilesWide) >> 3;

		int leftScreenX = ((scrollOffsetX >> 3) - tileX);
		int upScreenY = ((scrollOffsetY >> 3) - tileY);

		// Draw our tiles onto the scrolling image
		int y = baseY;
		while(h > 0)
		{
			int blockHeight = 8 - (y&7);
			if(blockHeight > h)
				blockHeight = h;

			int x = baseX;
			int remainingWidth = w;
			while(remainingWidth > 0)
			{
              {
			    int blockWidth = 8 - (x&7);
				if(blockWidth > remainingWidth)
					blockWidth = remainingWidth;

				int drawX = leftScreenX + (x>>3);
				int drawY = upScreenY + (y>>3);

				// Left side of the map?
				if(x>>3 < tileX || ((x>>3 == tileX) && (y>>3 < leftTile)))
					drawX += tilesWide;

				// Top side of the map?
				if(y>>3 < tileY || ((y>>3 == tileY) && (x>>3 < upTile)))
					drawY += tilesHigh;

				// Slots left of or above the seam hold tiles one ring width or height further on
				// in the map, which is why the adds above are needed.
				int seek = drawX + (drawY * mapStride);

				int sprite = tileMap[seek] & 255;

				// Only redraw if the tile now changed
				if(siblingOffset == 0 || sprite != tileMap[seek+siblingOffset])
				{
                    scrollGraphics.setClip(x, y, blockWidth, blockHeight);
                    // The tile byte selects a cell of a 16-column sheet: the low nibble is the
                    // column and the high nibble the row, each times 8 pixels. For example, 0x23
                    // takes the cell at x 24, y 16, shifted so it lands on the slot at (x&~7,
                    // y&~7).
                    scrollGraphics.drawImage(tileSheet, (x&(~7)) - ((sprite & 15)<<3), (y&(~7)) - ((sprite & 240)>>1),Graphics.TOP | Graphics.LEFT );
                }

				x += blockWidth;
				remainingWidth -= blockWidth;
			    if(x>=viewWidth) x-=viewWidth;
              }
			}

			y += blockHeight;
			h -= blockHeight;
			if(y>=viewHeight) y-=viewHeight;
		}
        // Restores the full 128 by 160 clip after the per-tile clips.
        scrollGraphics.setClip(0,0,128,160);
		}
		catch(Exception e)
		{
		    System.out.println(e+"  in validate rect");
		}
	}

    /**
     * min is tested first, so if min is above max the result is min for x below min and max
     * otherwise.
     */
    private int clamp(int x, int min, int max)
    {
		if(x < min)
			return min;
		if(x > max)
			return max;
		return x;
	}

	/**
	 * Jumps without scrolling. The camera is clamped so the view stays inside minX..sectionEnd and
	 * 0..mapHeight, and the ring origin is placed 8 pixels up and left of it within the ring
	 * limits. The whole ring is then repainted with no skip test. viewImage is not updated here.
	 */
	public void setPosition(int x, int y)
	{
		try {
        cameraX = (short)clamp(x, minX, sectionEnd - viewWidth + 16);
		cameraY = (short)clamp(y, 0, mapHeight - viewHeight + 16);

		scrollOffsetX = (short)clamp(x - 8, minX, sectionEnd - viewWidth);
		scrollOffsetY = (short)clamp(y - 8, 0, mapHeight- viewHeight);

        drawTileRect(0, 0, viewWidth, viewHeight, 0);
    } catch (Exception e) { System.out.println(e+"  in moveto"); }
	}

	/**
	 * Moves the camera toward (x, y), horizontal first. Each step stops at the next 8-pixel
	 * boundary, so at most one ring column or row changes per step. Inside the margin band the
	 * ring origin moves with the camera and a slice of the incoming column or row is repainted;
	 * near the section edges only the camera moves. stage records the phase reached, for the error
	 * message.
	 */
	public void scrollTo(int x, int y)
	{
        int offL;
		int oy, ay;
        int d;
        int stage=0;
        try {

		x = clamp(x, minX, sectionEnd - viewWidth + 16);
		stage = 1;
		while(cameraX > x)
		{
            // Work out how much we can move in one go
			d = cameraX - ((cameraX - 1) & ~7);
			if(d > cameraX - x)
				d = cameraX - x;
            cameraX -= d;

			if(cameraX >= minX + 8 && cameraX < sectionEnd - viewWidth + 8)
			{
                scrollOffsetX -= d;
                // The incoming column is repainted progressively. With sub-tile offset s and step
                // d, pixel rows from s*tilesHigh up to (s+d)*tilesHigh, each rounded down to a
                // multiple of 8, are drawn, which matches leftTile in drawTileRect. For example,
                // tilesHigh 20, s 2 and d 3 repaint rows 40 to 95.
                offL = ((scrollOffsetX&7) * tilesHigh) & ~7;
                ay =  (((scrollOffsetX&7) + d) * tilesHigh) &~7;

                // A sibling of tilesWide compares each map tile with the one a ring width to its
                // right, which is what the slot held before.
                drawTileRect((scrollOffsetX&~7)%viewWidth, offL, 8, ay - offL, tilesWide);
			}
		}
		stage = 2;
        	while(cameraX < x)
		{
            // Work out how much we can move in one go
            d = ((cameraX+8) & ~7) - cameraX;
            if(d > x - cameraX)
                d = x - cameraX;
            cameraX += d;

            if(cameraX > minX + 8 && cameraX <= sectionEnd - viewWidth + 8)
            {
                offL = ((scrollOffsetX&7) * tilesHigh) & ~7;
                ay = (((scrollOffsetX&7) + d) * tilesHigh) & ~7;
                // The slice uses the column at the old origin, whose slot now receives the map
                // tile one ring width further right.
                oy = scrollOffsetX;
                scrollOffsetX += d;

                drawTileRect((oy&~7)%viewWidth, offL, 8, ay - offL, -tilesWide);
            }
        }
		stage = 3;
        y = clamp(y, 0, mapHeight - viewHeight + 16);

		stage = 4;
		while(cameraY > y)
		{
            // Work out how much we can move in one go
			d = cameraY - ((cameraY - 1) & ~7);
			if(d > cameraY - y)
				d = cameraY - y;
            cameraY -= d;

			if(cameraY >= 8 && cameraY < mapHeight - viewHeight + 8)
			{
                scrollOffsetY -= d;
                offL = ((scrollOffsetY&7) * tilesWide) & ~7;
                ay =  (((scrollOffsetY&7) + d) * tilesWide) &~7;

                // Vertical steps repaint rows instead; mapStride * tilesHigh as sibling reaches
                // the map tile one ring height away.
                drawTileRect(offL, (scrollOffsetY&~7)%viewHeight, ay - offL, 8, mapStride * tilesHigh);
			}
		}
		stage = 5;
        	while(cameraY < y)
		{
            // Work out how much we can move in one go
            d = ((cameraY+8) & ~7) - cameraY;
            if(d > y - cameraY)
                d = y - cameraY;
            cameraY += d;

            if(cameraY > 8 && cameraY <= mapHeight - viewHeight + 8)
            {
                offL = ((scrollOffsetY&7) * tilesWide) & ~7;
                ay = (((scrollOffsetY&7) + d) * tilesWide) & ~7;
                oy = scrollOffsetY;
                scrollOffsetY += d;

                drawTileRect(offL, (oy&~7)%viewHeight, ay - offL, 8, -mapStride * tilesHigh);
            }
        }
        // Copy the wrapped scroll buffer into the view image
        stage = 6;
        // Drawing the ring at -(camera mod size), and again one ring size later, puts ring pixel
        // (camera mod size) at view 0; up to four copies cover the wrap seam. For example, cameraX
        // 200 with viewWidth 128 draws at x -72 and 56.
        for(int ky=-cameraY % viewHeight; ky<viewHeight-16; ky+=viewHeight)
            for(int kx=-cameraX % viewWidth; kx<viewWidth-16; kx+=viewWidth)
                viewGraphics.drawImage(scrollImage,kx,ky,Graphics.TOP | Graphics.LEFT);
        stage = 7;
    } catch (Exception e) { System.out.println(e+"   in scrollto engine "+stage); }
	}
    
    /**
     * y is the table slot. The array is recreated if it is null, and a failed load leaves the slot
     * unchanged.
     */
    public void loadImage(String spritePath,int y)
    {
        try
        {
            if (spriteImages==null) spriteImages = new Image[RushHourCanvas.SPRITE_TYPES];
            
            spriteImages[y] = Image.createImage(spritePath);
        } catch (Exception ex) { System.out.println("Exp creating cache img   "+ex); }
    }
    
    public int getSpriteCount(int player,int anim)
    {
		return(spriteData[player][anim].length / entrySize);
    }
    	
    /**
     * Draws entry sprite of table player at map position (x, y) by walking its parts. Negative
     * part ids expand recursively into other entries, and non-negative ids draw one frame. which 0
     * draws normally and other values mirror. flip is +1 for which 0 and -1 otherwise, negated
     * when flipload is false, and it scales the x offsets of expanded parts. Synchronized with
     * paint.
     */
    public synchronized void addSprite(int x, int y, int sprite, int player, int which,boolean flipload)
    {
        try
        {
		int count = getSpriteCount(player, sprite);
		int flip = (which == 0) ?1:-1;

		if(!flipload) flip*=-1;
		for(int part = 0; part < count; part++) {

            int extra = 0;

            int tsprite = spriteData[player][sprite][(part * entrySize) + OFFSET_ID];

            if (tsprite < 0)
            {
                if (tsprite <= -1000)
                {
                    // Ids of -1000 and below refer to parts from other sprite tables
                    int layer = 0, x2 = 0, y2 = 0, dx = 0, st = which, oPlayer = 6;

                    if (tsprite <= -5000 && tsprite>-6000)
                    {
                        layer=-1;
                        tsprite = java.lang.Math.abs(tsprite)-5000;
                        addSprite(x + (flip * spriteData[player][sprite][(part * entrySize) + OFFSET_X])+spriteOffsets[player][tsprite],
								   y + spriteData[player][sprite][(part * entrySize) + OFFSET_Y], tsprite,player,4,true);
                    }
                    else
                        if (tsprite <= -3000 && tsprite>-4000)
                        {
                            layer=1;
                            oPlayer = 6;
                            tsprite = java.lang.Math.abs(tsprite)-3000;
                            st = (which == 0) ? 4 : 0;
                            dx = flip*spriteOffsets[oPlayer][tsprite];
                        }
                        else
                            if (tsprite <= -2000 && tsprite>-3000)
                            {
                                tsprite = java.lang.Math.abs(tsprite)-2000;
                                layer=0;
                                oPlayer = 5;
                            }
                            else if (tsprite <= -1000 && tsprite>-2000)
                            {
                                tsprite = java.lang.Math.abs(tsprite)-1000;
                                layer=0;
                                oPlayer = 6;
                            }
                    if (layer>=0)
                    {
                        x2 = x + (flip * spriteData[player][sprite][(part * entrySize) + OFFSET_X])+dx;
                        y2 = y + spriteData[player][sprite][(part * entrySize) + OFFSET_Y]+extra;
                        addSprite(x2, y2, tsprite, oPlayer, st, true);
                    }
                }
                else {

                    // Ids -1 to -999 take entry -id-1 of the same table; for example, -1 is entry
                    // 0 and -5 is entry 4.
                    tsprite = java.lang.Math.abs(tsprite + 1);

                    addSprite(x + (flip * spriteData[player][sprite][(part * entrySize) + OFFSET_X]),
							   y + spriteData[player][sprite][(part * entrySize) + OFFSET_Y], tsprite,player,which,true);
                }
            }
            else
            {
                // dx and dy are the part's view position; the x offset is added here without flip.
                int dx = x-cameraX+spriteData[player][sprite][(part*3) + 1];
                int dy = y-cameraY+spriteData[player][sprite][(part*3) + 2];
                int C, Y;

                // In normal drawing, C and Y are the frame's source x and y, with the flag bit
                // cleared. In mirrored drawing, C is the part position mirrored about the sprite
                // origin, which drawSprite uses as the frame's right edge.
                if (which == 0) {
                    if (spriteInfo[player][(tsprite * 4) + 0] < 0) {
                        if (player == 5)
                            C = spriteInfo[player][(tsprite * 4) + 0] & 127;
                        else
                            C = spriteInfo[player][(tsprite * 4) + 0] & 127;
                    }
                    else C = spriteInfo[player][(tsprite * 4) + 0];
                    Y = spriteInfo[player][(tsprite * 4) + 1];
                } else
                {
                    C = (x-cameraX)-spriteData[player][sprite][(part * 3) + 1];
                    Y = dy;
                }

                drawSprite(dx, dy, tsprite, player, which,1,C,Y);
            }

        }
        } catch (Exception ex) { System.out.println("addSprite EXP "+ex+" SPRITE_NO "+ sprite +" PLAYER_NO "+player); }
    }

    /**
     * When mode is 0, the arguments are used as raw shape parameters chosen by which. Otherwise a
     * sprite frame is drawn, from spriteInfo entries of 4 bytes: srcX, srcY, width, height.
     */
    public final void drawSprite(int dx,int dy,int tsprite,int oPlayer,int which,int mode,int refX,int refY)
    {
        try {
            if (mode==0)
            {
                // Shapes 1, 3, 4, 5 and 6 take map coordinates and subtract the camera; 7 and 8
                // take view coordinates.
                if (which==0) {
                // Packs the four arguments as bytes, dx highest, into the colour value.
                viewGraphics.setColor((dx<<24)+(dy<<16)+(tsprite<<8)+oPlayer);
                } else
                if (which==1) {
                    viewGraphics.setColor(255<<16);
                    viewGraphics.drawLine(dx - cameraX, dy - cameraY, tsprite-cameraX, oPlayer-cameraY);
                } else
                if (which==3) {
                    viewGraphics.setColor(255,0,0);
                    // Diameter is tsprite, and the sweep is oPlayer degrees starting from 0.
                    viewGraphics.fillArc(dx - cameraX, dy - cameraY, tsprite,tsprite, 0, oPlayer);
                } else
                if (which==4) {
                    viewGraphics.drawRect(dx - cameraX, dy - cameraY, tsprite, oPlayer);
                } else
                if (which==5) {
                    viewGraphics.fillRect(dx - cameraX, dy - cameraY, tsprite, oPlayer);
                } else
                if (which==8) {
                    viewGraphics.fillRect(dx , dy , tsprite, oPlayer);
                } else
                if (which==6) {
                    viewGraphics.setClip(dx- cameraX, dy - cameraY, tsprite, oPlayer);
                } else
                if (which==7) {
                    viewGraphics.setClip(dx, dy, tsprite, oPlayer);
                } else
                if (which==13) {
                    viewGraphics.setColor(255 << 16);
                    // Draws the number tsprite in red, 20 pixels up and left of the point.
                    viewGraphics.drawString("" + tsprite, dx - cameraX - 20, dy - cameraY - 20, Graphics.TOP | Graphics.LEFT);
                }
            } else
            {

            byte frameWidth = spriteInfo[oPlayer][(tsprite * 4) + 2];
            byte frameHeight = spriteInfo[oPlayer][(tsprite * 4) + 3];
                int tPlayer = oPlayer;
                if (which == 0) {
                    // Flagged frames read from image slot 22 for table 5 and from slot 1 for table
                    // 0; every other table uses its own slot.
                    if (spriteInfo[oPlayer][(tsprite * 4) + 0] < 0) {
                    if (oPlayer == 5)
                        tPlayer = 22;
                    else if (oPlayer==0) tPlayer = oPlayer+1;
                    }

                    // Clipping to the frame at dx, dy and offsetting the image by the source
                    // position cuts one frame out of the sheet.
                    viewGraphics.setClip(dx,dy,frameWidth, frameHeight);
                    viewGraphics.drawImage(spriteImages[tPlayer], dx - refX, dy - refY, Graphics.TOP | Graphics.LEFT);
                    viewGraphics.setClip(0,0,128,160);
                } else
                {
                        int ex = dx - spriteInfo[oPlayer][(tsprite * 4) + 0];
                    int ey = dy - spriteInfo[oPlayer][(tsprite * 4) + 1];
                                     
                        if (spriteInfo[oPlayer][(tsprite * 4) + 0] < 0) {
                      ex = dx - (spriteInfo[oPlayer][(tsprite * 4) + 0] & 127);
                        if (oPlayer == 5)
                            tPlayer = 22;
                        else if (oPlayer==0) tPlayer = oPlayer+1;
                    }

                    // Mirrored drawing, one pixel column at a time
                    int start = refX-frameWidth;
                    int shift = frameWidth+(dx-start);

                    int dv=start+(frameWidth/2);
                    int kv=(frameWidth-1)/2;
                    for(int divide=start; divide<=dv; divide++)
                    {
                            viewGraphics.setClip(divide,refY,1, frameHeight);
                            viewGraphics.drawImage(spriteImages[tPlayer], ex+1+(2*(divide-start)) - shift ,ey,Graphics.TOP | Graphics.LEFT);
                            viewGraphics.setClip(start+kv+(divide-start),refY,1, frameHeight);
                            viewGraphics.drawImage(spriteImages[tPlayer], ex+1+(2*(kv+(divide-start))) - shift ,ey,Graphics.TOP | Graphics.LEFT);
                    }

                    viewGraphics.setClip(0,0,128,160);
                }
            }
        }catch (Exception ex) { System.out.println("e  in drawsprite    SPRITE_NO "+tsprite +" PLAYER_NO "+oPlayer+" "); }
    }
    
    /**
     * Copies the finished view to g at (x, y); nothing is drawn before createBuffers.
     */
    public synchronized void paint(Graphics g, int x, int y)
    {
        if(viewImage != null)
            g.drawImage(viewImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

}
