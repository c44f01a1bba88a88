/*
 * Renders the emulated screen one scan line per drawLine call into the 160 by 144 int pixel array
 * of a DirectImage, and refresh pushes that array onto the component. drawLine reads control and
 * scroll values from GB_MEM and tile data from VRAM. It draws background, then window, then
 * sprites. The first two record each pixel's colour index and priority bit, which the sprite pass
 * checks. Palettes, map and tile-data offsets and the scale are set from outside through the
 * setters.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

public class GameBoyVideo extends Component {
    /**
     * Both arrays are the ones passed in and are read on every line; VRAM entries from 8192 up
     * hold the per-tile attributes and the alternate tile bank.
     */
    private char[] GB_MEM;
    private char[] VRAM;
    
    private Image screenImage;
    private Graphics screenGraphics;
    private DirectImage dImage;
    
	private int xOffSet, yOffSet;
    private int imageWidth, imageHeight;
    
	private int winPoint;
	private int tileArea, bgPoint;
	private int vidMult;
	
	private int currentLine;
    private int scrollX, scrollY;
    private int tile;
    private int xTile, yTile;
    private int bitX, bitY;
    private int colour;
    private int charBnkSlct, tileProp;
    

    private int winX, winY;

    private int currentSpr;
    private int sprX, sprY;
    private int sprF;
    private int sprSize;
    private int sprPerLine;
    private int tx, ty;
    
    /**
     * yLookUp[y] is y*160, the start of row y in the 160-wide pixel arrays.
     */
    private int yLookUp[]       = new int[144];
    /**
     * Hold the 2-bit colour index and the 0x80 attribute bit of the last background or window
     * pixel written, for the sprite pass to test.
     */
    private int pixelColor[]    = new int[144*160];
    /**
     * Indexed [colour 0-3][palette 0-7], holding packed RGB ints.
     */
    private int backPal[][]     = new int[4][8];
    private int forePal[][]     = new int[4][8];
    private boolean pixelPriority[] = new boolean[144*160];
    
    private int LCD_CTRL, LCD_SCROLL_Y, LCD_SCROLL_X;
    private int LCD_Y_LOC, LCD_WIN_Y, LCD_WIN_X;
    
    public GameBoyVideo(char[] GB_MEM, char[] VRAM) {
		this.GB_MEM = GB_MEM;
		this.VRAM = VRAM;
		dImage = new DirectImage(160, 144);
		// The DirectImage is the image's producer, so pixels written into dImage reach the screen
		// only when the image is produced again.
		screenImage = createImage(dImage);
		for (int i = 0; i < 144; i++) {
			yLookUp[i] = i * 160;
		}
    }
    
    // the following three methods are left empty so AWT never
    // repaints the component itself; frames are drawn only by refresh()
    public void update(Graphics screen) {
    }
    
    public void repaint(long tm, int x, int y, int width, int height) {
    }
    
    public void paintAll(Graphics g) {
    }
    
    public void refresh() {
    	// Fetched on the first call and kept; getGraphics returns null until the component is
    	// displayable, so the check runs again next time.
    	if (screenGraphics == null) {
    		screenGraphics = getGraphics();
    	}
    	// flush drops the cached image, so drawImage makes the producer send dImage's current
    	// pixels; they are drawn at the offset and size from setVidMult, over white.
    	screenImage.flush();
    	screenGraphics.drawImage(screenImage, xOffSet, yOffSet, imageWidth, imageHeight, Color.white, this);
	}
    
	public int drawLine() {

		if (GB_MEM[0xFF44] < 144) {
			currentLine = GB_MEM[0xFF44];
			sprPerLine = 0;
			// Draw Background
			if ((GB_MEM[0xff40] & 0x01) > 0) {
				scrollX = GB_MEM[0xff43];
				scrollY = GB_MEM[0xff42];
				for (int x = 0; x < 160; x++) {
					// Wraps the 256-pixel map. With scrollX 250, x reaches 6 at position 256, so
					// scrollX becomes -6 and map columns continue 0, 1 and so on for the rest of
					// the row.
					if (scrollY + currentLine > 255) {
						scrollY -= 256;
					}
					if (scrollX + x > 255) {
						scrollX -= 256;
					}
					 
					// Map cell in 8-pixel tiles, 32 per map row (hence yTile << 5), plus the pixel
					// inside the tile.
					xTile = (scrollX + x) >> 3;
		          	yTile = (scrollY + currentLine) >> 3;
                	bitX = (scrollX + x) & 7;
                	bitY = (scrollY + currentLine) & 7;

                	tileProp = VRAM[8192 + bgPoint + (yTile << 5) + xTile];
                	tile = VRAM[bgPoint + (yTile << 5) + xTile];
                	// With tile data at 0x800, flipping bit 7 swaps tile numbers 0-127 and
                	// 128-255, so the tile number is read as signed around that base.
                	if (tileArea == 0x800) {
                  		tile ^= 0x80;
                  	}
                  	// Attribute 0x20 mirrors the tile horizontally and 0x40 vertically; 0x08
                  	// selects the bank at 0x2000, and the low three bits select the palette.
                  	if ((tileProp & 0x20) > 0) {
                  		bitX = 7 - bitX;
                  	}
                  	if ((tileProp & 0x40) > 0) {
                  		bitY = 7 - bitY;
                  	}
                	charBnkSlct = (tileProp & 8) > 0 ? 0x2000 : 0;

                  	// Each tile row is two bytes, so 16 bytes per tile. The second byte supplies
                  	// the high bit of the colour index and the first byte the low bit, both at bit
                  	// 7-bitX; bytes 0x80 and 0x80 at bitX 0 give colour 3.
                  	colour  = ((VRAM[charBnkSlct + tileArea + 1 + (bitY << 1) + (tile << 4)] >> (7 - bitX)) & 1) << 1;
                  	colour |= ((VRAM[charBnkSlct + tileArea + (bitY << 1) + (tile << 4)] >> (7 - bitX)) & 1);

                	dImage.pixels[yLookUp[currentLine] + x] = backPal[colour][tileProp & 7];
                	pixelColor[yLookUp[currentLine] + x] = colour;
                	pixelPriority[yLookUp[currentLine] + x] = (tileProp & 0x80) > 0;
				}
			}
			
			// Draw Window
	
        	if ((GB_MEM[0xff40] & 0x20) > 0 && GB_MEM[0xff4a] <= currentLine) {
          		// The stored window x is 7 more than the screen column, so winX can be negative;
          		// the check below skips columns off screen.
          		winX = GB_MEM[0xff4b] - 7;
          		// Window rows count from winY, so the first line it covers uses map row 0; x
          		// counts window columns and is shifted by winX onto the screen.
          		winY = GB_MEM[0xff4a];
          		// The bound 160 - winX covers every window column that can land on screen; with
          		// winX -3 it runs 163 times, and the range check drops the first three.
          		for (int x = 0; x < 160 - winX; x++) {
          			
					xTile = x >> 3;
          			yTile = (currentLine - winY) >> 3;
          			bitX = x & 7;
          			bitY = (currentLine - winY) & 7;
					tileProp = VRAM[8192 + winPoint + (yTile << 5) + xTile];
          			tile = VRAM[winPoint + (yTile << 5) + xTile];
          			if (tileArea == 0x800) {
          				tile ^= 0x80;
          			}
          			charBnkSlct = (tileProp & 8) > 0 ? 0x2000 : 0;
		
		          	colour  = ((VRAM[charBnkSlct + tileArea + 1 + (bitY << 1) + (tile << 4)] >> (7 - bitX)) & 1) << 1;
		          	colour |= ((VRAM[charBnkSlct + tileArea + (bitY << 1) + (tile << 4)] >> (7 - bitX)) & 1);
		
		          	if (x + winX < 160 && x + winX >= 0) {
		          		dImage.pixels[yLookUp[currentLine] + (x + winX)] = backPal[colour][tileProp & 7];
		          		pixelColor[yLookUp[currentLine] + (x + winX)] = colour;
		          		pixelPriority[yLookUp[currentLine] + (x + winX)] = (tileProp & 0x80) > 0;
		          	}
          		}
        	}
			
			// Draw Sprites
            if ((GB_MEM[0xff40] & 0x02) > 0) {
            	// sprSize is the last row index: 15 for 16-row sprites, 7 for 8-row ones.
            	sprSize = (GB_MEM[0xff40] & 0x04) > 0 ? 15 : 7;
            	// Sprites run from 39 down to 0 with four bytes each (y, x, tile, flags), so
            	// lower-numbered sprites are written later and end on top.
            	for (int sprite = 39; sprite >= 0; sprite--) {
            		currentSpr = (sprite << 2);
            		sprY = GB_MEM[0xfe00 + currentSpr] - 16;
            		if (sprY <= currentLine && sprY + sprSize >= currentLine) {
            			sprPerLine++;
    					sprY = currentLine - sprY;
            			sprX = GB_MEM[0xfe01 + currentSpr] - 8;
            			tile = GB_MEM[0xfe02 + currentSpr];
            			sprF = GB_MEM[0xfe03 + currentSpr];
            			if ((sprF & 0x40) > 0) {
            				sprY = sprSize - sprY;
            			}
            			for (int x = 0; x < 8; x++) {
            				tx = (sprF & 0x20) > 0 ? sprX + (7 - x) : sprX + x;
            				if (tx >= 0 && tx < 160) {
            					// Drawn only where the background pixel lacks the 0x80 priority
            					// bit or has colour 0, and where sprite flag 0x80 is clear or the
            					// background colour is 0.
            					if ((!pixelPriority[yLookUp[currentLine] + tx]|| 
            						( pixelPriority[yLookUp[currentLine] + tx] && 
            						pixelColor[yLookUp[currentLine] + tx] == 0)) && 
            						(((sprF & 0x80) == 0) || ((sprF & 0x80 ) > 0 && 
            						pixelColor[yLookUp[currentLine] + tx] == 0))) { 
            						
			          		        	charBnkSlct = (sprF & 8) > 0 ? 0x2000 : 0;
					                	colour  = ((VRAM[charBnkSlct + 1 + (sprY << 1) + (tile << 4)] >> (7 - x)) & 1) << 1;
					                	colour |= ((VRAM[charBnkSlct + (sprY << 1) + (tile << 4)] >> (7 - x)) & 1);
					                	// Colour 0 is transparent. The palette is flags & 7 when
					                	// byte 0x143 is at least 0x80, otherwise 1 or 0 from flag
					                	// 0x10.
					                	if (colour != 0) {
					                		dImage.pixels[yLookUp[currentLine] + tx] = forePal[colour][GB_MEM[0x143] >= 0x80 ? (sprF & 0x7) : (sprF & 0x10) > 0 ? 1 : 0];
					                    }
					            }
            				}
            			}
					}            			
        		}
			}
		}
		return sprPerLine > 10 ? 10 : sprPerLine;
	}
	    
    public Color getBackColour(int colour, int palette) {
    	return new Color(backPal[colour][palette]);
    }
    
    public Color getForeColour(int colour, int palette) {
    	return new Color(forePal[colour][palette]);
    }
    
    public void setVidMult(int vidMult) {
    	this.vidMult = vidMult;
		// Centres the scaled image: scale 1 gives offset 80,72 at 160 by 144, and scale 2 gives
		// offset 0,0 at 320 by 288.
		xOffSet = 160 - (160 * this.vidMult) / 2;
		yOffSet = 144 - (144 * this.vidMult) / 2;
    	imageWidth  = 160 * this.vidMult;
    	imageHeight = 144 * this.vidMult;
    }
    
    public void setBackColour(int colour, int palette, Color color) {
	    if (colour > backPal[0].length || palette > backPal[1].length) {
			System.out.println("You have tried to set a background palette color outside of normal boundaries");
	    } else {
	    	// Stores packed RGB from getRGB, which drawLine copies straight into the pixel array.
	    	backPal[colour][palette] = color.getRGB();
	    }
    }
    
    public void setForeColour(int colour, int palette, Color color) {
	    if (colour > backPal[0].length || palette > backPal[1].length) {
			System.out.println("You have tried to set a foreground palette color outside of normal boundaries");
	    } else {
	    	forePal[colour][palette] = color.getRGB();
	    }
    }

    /**
     * Offset added to every background map read in VRAM; it takes effect on the next drawLine.
     */
    public void setBGPointers(int point) {
    	bgPoint = point;
    }
    
    public void setWinPointers(int point) {
    	winPoint = point;
    }
    
	public void setTileArea(int area) {
		tileArea = area;
	}
}
