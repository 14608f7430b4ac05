/*
 * Loads a packed sprite resource, decodes its tables of image regions, frames built from
 * positioned regions, and animation sequences, and draws frames and text with them.
 * loadResourceFile reads an offset table, hands the first data block to parseData, and may decode
 * the second block as an image at once; otherwise ensureImage later rebuilds that block with
 * palette bytes patched in, one image per palette slot. Drawing runs down a chain:
 * drawSequenceFrame picks a frame, drawFrame walks its parts, drawPart places each one, and
 * drawSubImage blits one region through a narrowed clip. getTextWidth and drawText walk the same
 * '^'-separated, control-coded strings, using sprite glyphs for digits and the system font for
 * other characters, and drawMultilineText feeds drawText one line at a time through the static
 * textStart and textEnd.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{ 
  /**
   * Indexed by character code minus 191 in mapCharCode; the entry plus 2 is the glyph frame.
   */
  private static final byte charIndexMap[] = { 70, 48, 49, 0, 50, 51, 0, 0, 52, 53, 54, 55, 0, 57, 56, 58, 0, 0, 59, 60, 61, 62, 63, 64, 0, 0,
                                               65, 66, 67, 68, 0, 0, 69, 99, 100, 0, 101, 102, 0, 0, 103, 104, 105, 106, 0, 108, 107, 109, 0, 0, 
                                               110, 111, 112, 113, 114, 115, 0, 0, 116, 117, 118, 119 };
 // ### paletteCrcs ###     
  public   static final int paletteCrcs[] = { -967309282, 1669633210, -399626584, -1243765716, -1471935269, -1256314934, 498368006, -2074666385,
                                             922575535, 1802629404, 1628964545, 59987515, -1524585652, -1487438821, -1089295809, 1721648320,
                                             1213960696, 281726571, -1842126117, 1060415150, 516497392, -950011454, -1045295167, 1544782380  };                                        
  // ### Attributes ###     
  public   int    regionCount;
  /**
   * One entry per region (regionCount entries): the region's top-left inside the image, read
   * unsigned and subtracted from the draw position so the region lands there.
   */
  public   byte   xOffsets[];   
  public   byte   yOffsets[];   
  /**
   * Read unsigned, 0 to 255; a region with zero width or height is never drawn. heights[0] also
   * serves as the line height of digit-only text.
   */
  public   byte   widths[];   
  public   byte   heights[]; 
           
  /**
   * Number of parts in each frame, read unsigned.
   */
  public   byte   partCounts[];
  /**
   * Index of each frame's first part; the part's four-byte record starts at that index times 4 in
   * partFrames.
   */
  public   short  partIndices[];
  /**
   * Copied as-is, four bytes per frame.
   */
  public   byte   partData[];        
  /**
   * Four bytes per part: region index (unsigned), then signed x and y offsets. The text code also
   * uses bytes 1 and 2 of the first record as glyph spacing and baseline lift.
   */
  public   byte   partFrames[];               
           
  /**
   * Frame count of each sequence.
   */
  public   byte   sequenceLengths[];
  /**
   * Index of each sequence's first five-byte entry in frameRefs.
   */
  public   short  sequenceStarts[];
  /**
   * Five bytes per entry: byte 0 is the frame id and byte 1 the delay in ticks that SpriteAnimator
   * counts.
   */
  public   byte   frameRefs[];
           
  /**
   * Number of palette slots; resetImages also sizes images and paletteIds to it.
   */
  public   int    paletteCount = 1;  
  /**
   * Slot in images that drawSubImage blits from; a control code 1 in text changes it, and drawText
   * restores it on return.
   */
  public   int    colorIndex;               
  public   Image  images[]; 
  /**
   * Set by loadResourceFile and reopened by ensureImage to reach the image block again.
   */
  public   String resourceName;
  /**
   * Block offsets from the file header; ensureImage needs offsets[1] and offsets[2], so a file
   * needs at least three entries.
   */
  public   int    offsets[];
  public   int    entryCount;

  /**
   * Added to heights[0] to space drawMultilineText lines; -2 pulls lines two pixels closer.
   */
  public   int    lineOffset = -2;           
  /**
   * Results of the last getTextWidth call, which drawText reads to apply its anchor.
   */
  public   static int    textWidth;  
  public   static int    textHeight;
  /**
   * Window of the string that getTextWidth and drawText process; -1 means from the start or to the
   * end. drawMultilineText sets both per line and resets them.
   */
  public   static int    textStart = -1;  
  public   static int    textEnd = -1;    
  public   static Font   font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

  /**
   * Shared menu sprites, each loaded once on the first drawText call.
   */
  public   static Sprite mainMenuSprite, mainMenu13Sprite, igmSprite;
  /**
   * The index of a matching label in these tables is the frame id drawn in its place.
   */
  public   static String  buttonNames[] = null;
  public   static String  iconNames[]   = null;
   
  /**
   * Palette id held by each slot; it indexes both GameView.palette and paletteCrcs.
   */
  public int[] paletteIds = {0};  
 
  //###############################################
  //                   parseData
  //###############################################  
  public final void  parseData(byte buf[], int offset, Image img, int count)
  { 
    // A read past the end of buf ends parsing here with a printed trace, keeping whatever fields
    // were already set.
    try
    {  
      System.gc();

      // advance and drawSequenceFrame step through frameRefs by the same five bytes.
      int frameRefEntrySize = 5;

      // skip 7 header bytes
      offset += 2;
 
      offset++;
      offset++;
 
      offset++;

      offset++;
      offset++;
      
      // retrieve clip count
      regionCount  = ( (  buf[offset++] & 0xFF)         );
      // Counts are 16-bit little-endian: bytes 0x03 then 0x01 give 3 + 256 = 259.
      regionCount += ( (  buf[offset++] & 0xFF)  << 8   );     

      // retrieve frame positions (xOffsets, yOffsets) and dimensions (widths and heights)
      if (regionCount > 0)
      {
        xOffsets = new byte[regionCount];
        yOffsets = new byte[regionCount];
        widths   = new byte[regionCount];
        heights  = new byte[regionCount];
        
        // Each region record is four bytes: x offset, y offset, width, height.
        for (int i = 0; i < regionCount; i++)
        {
          xOffsets[i]=buf[offset++];
          yOffsets[i]=buf[offset++];
          
          widths[i] = buf[offset++];
          heights[i] = buf[offset++];
        }        
        
        // For the fontNormal sprite, the first region's height becomes the system font height so
        // line advances match the font.
        if ( this == GameView.fontNormal    )   this.heights[0] = (byte)font.getHeight();
      }
       
      // read sprite part lines
      int partCount = 0;          
      // Part records are copied unparsed, four bytes each; e.g. 5 parts copy 20 bytes.
      if ( (partCount = (   buf[offset++]&0xFF )     +
           (    (    buf[offset++]&0xFF )<<8)  )  > 0)
      {                      
       this.partFrames = new byte[  partCount*4  ];
       System.arraycopy(buf, offset, partFrames, 0, partFrames.length);
       offset += partFrames.length;      
      }

      int  frameTotal = 0;    
      // Each frame record below is four bytes: part count, one skipped byte, then its first part
      // index as 16-bit little-endian.
      if ( (frameTotal = (   buf[offset++]&0xFF )     +
           (    (    buf[offset++]&0xFF )<<8)  )  > 0)
      {
       // part info for each frame
       this.partCounts = new byte[frameTotal];
       this.partIndices = new short[frameTotal];
    
       for(int i=0;i<frameTotal;i++)
       {
         this.partCounts[i]    = buf [offset++];
         offset++; 
         
         partIndices[i] = (short)( (buf[offset++]&0xFF)  +
                                 ( ((buf[offset++]&0xFF)<<8) ) );
       }

       // per-frame data, 4 bytes each
       int partDataSize = (frameTotal << 2);

       // 4 bytes per frame; e.g. 10 frames copy 40 bytes.
       this.partData = new byte[partDataSize];  
       for(int i = 0; i < partDataSize; i++)
       {
         this.partData[i] = buf[offset++];
       }
      }
      
      // read frame refs      
      int fr = 0;
      // Frame refs are copied unparsed, five bytes per entry.
      if ( (fr = (     buf[offset++]&0xFF )     +
           (  ( ( buf[offset++]&0xFF )  <<8 )    ) ) > 0)
      {                               
        frameRefs = new byte[ fr * frameRefEntrySize ];
        System.arraycopy(buf, offset, frameRefs, 0, frameRefs.length);
        offset += frameRefs.length;
      }                            

      
      int sq = 0;
      // Each sequence record is four bytes: length, one skipped byte, then its start in frameRefs
      // as 16-bit little-endian.
      if ((sq = (   buf[offset++]&0xFF )       +
           (  (    buf[offset++]&0xFF )<<8 ) )  >  0)
      {          
        sequenceLengths = new byte[sq];
        sequenceStarts  = new short[sq];

        for(int i=0;i<sq;i++)
        {
          sequenceLengths[i] = buf[offset++];
          offset++; 
          sequenceStarts[i] = (short)((buf[offset++]&0xFF         )  +
                                      ((buf[offset++]&0xFF)    <<8) );
        }
      }   

      // A sprite without regions returns here and leaves images unset.
      if ( regionCount <= 0 ) 
      {
        System.gc();
        return;
      }
   
      // count empty slots; loadResourceFile replaces this array when it decodes the image at once.
      images = new Image[count];

      for( int i = 0; i < count; i++) 
      {
        images[i] = null;
      }
      
      System.gc();
    }
    catch (Exception e)
    {
      System.out.println("Error Run " + e);       
      e.printStackTrace();      
    }
  }
     
  //###############################################
  //                loadFromResource
  //###############################################  
  public final void loadFromResource(String file) 
  {    
    loadResourceFile(file, true);
    
    System.gc(); // Request to garbage collector
  }

  //###############################################
  //                   loadResourceFile
  //###############################################  
  public final void loadResourceFile(String fname, boolean immediate)
  {   
    // File layout: a 2-byte little-endian entry count, that many 4-byte little-endian offsets,
    // then the blocks. Block 0 (offsets[0] to offsets[1]) holds the tables and block 1 (offsets[1]
    // to offsets[2]) the image.
    try 
    {
      byte b[] = new byte[2];
      byte d[] = new byte[4];

      // Kept so ensureImage can reopen the same file.
      resourceName = fname + ".dat";

      InputStream is = getClass().getResourceAsStream(resourceName);

      is.read(b);
      entryCount = (b[0]&0xFF) | ((b[1]&0xFF)<<8);
      offsets = new int[entryCount];
      
      for(int i=0; i<entryCount; i++) 
      {
        is.read(d);
        // E.g. bytes 0x10, 0x02, 0x00, 0x00 give 16 + 512 = 528.
        offsets[i] = (d[0]&0xFF) | ((d[1]&0xFF)<<8) | ((d[2]&0xFF)<<16) | ((d[3]&0xFF)<<24);    
      }

      // The stream now sits just past the offset table, so block 0 is read straight from here.
      b = new byte[ (offsets[1] - offsets[0])];
      is.read(b);

      // parse template info (image and headers)
      parseData(b, 0, null, 1);

      // Without immediate, parseData has left one empty slot, and ensureImage decodes a
      // palette-patched copy on the first draw.
      if (immediate) 
      {           
        // read image   
        images = new Image[1];  
        
        b = new byte[ (offsets[2] - offsets[1]) ];
        is.read(b);

        // Decoded unchanged, with no palette bytes patched.
        images[0] = Image.createImage(b, 0, (offsets[2] - offsets[1]) );
      }

      is.close();
    }
    
    catch (Exception e) 
    {
      System.out.println("ASprite MIDP10: Error in read res file"  + fname + ".dat");
      e.printStackTrace();
    }
  }

  //###############################################
  //                 drawSequenceFrame
  //###############################################  
  public final void drawSequenceFrame(Graphics g, int id, int frame, int x, int y) 
  {   
    // The sequence start plus the frame number picks a frameRefs entry; e.g. start 12 and frame 2
    // read entry 14 at byte 70, whose value is the frame id.
    int idx = sequenceStarts[id] + frame;

    drawFrame(g, frameRefs[idx*5]&0xFF, x, y);
  }

  //###############################################
  //                 drawFrame
  //###############################################   
  public final void drawFrame(Graphics g, int id, int x, int y)
  {    
    // Parts are drawn in record order, so later parts cover earlier ones.
    int partCount = partCounts[id]&0xFF;
 
    for(int i=0;i<partCount;i++)
    {
      drawPart(g,id,i,x,y);  
    }
  }

  //###############################################
  //               drawPart
  //###############################################   
  public final void drawPart(Graphics g, int id, int part, int x, int y)
  {   
    // E.g. partIndices[id] of 6 and part 1 give record 7, starting at byte 28.
    int n = (partIndices[id] + part) << 2;

    // The part's signed offsets move it from the frame origin before its region is blitted.
    drawSubImage(g,partFrames[n] & 0xFF,x + partFrames[n+1] ,y + partFrames[n+2]);  
  }

  //###############################################
  //                drawSubImage
  //###############################################   
  public final void drawSubImage(Graphics g, int region, int x, int y)
  { 
    int w = widths[region]&0xFF;
    int h = heights[region]&0xFF;
 
    // Zero-sized regions draw nothing and leave the clip untouched.
    if(w<=0 || h<=0  )
    { 
      return;                                    
    }
    
    int cx = g.getClipX();
    int cy = g.getClipY();
    
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();  
       
    int sx = x;
    int sy = y;
    
    int nx = x + w;
    int ny = y + h;
    
    // Returns early when the region lies wholly outside the caller's clip.
    if ((x + w < cx) || (y + h < cy) || (x >= cx + cw) || (y >= cy + ch))
    {
      return;
    }
    else        
    { 
      // Clip is cut to the overlap of region and old clip, so only the region shows though the
      // whole image is drawn; e.g. clip x 0 to 176 and a region at x 170, width 20 give a clip
      // from 170, width 6.
      if(x < cx) sx = cx;
      if(y < cy) sy = cy;  
      
      if(nx > cx + cw) nx = cx + cw;
        if(ny > cy + ch) ny = cy + ch;
      
      g.setClip(sx,sy,nx - sx,ny - sy);
      
      // The current slot's image is decoded on first use.
      if ( images[colorIndex] == null)
        ensureImage(colorIndex, 0, 0, 0);   
               
      // Shifts the image so the region's top-left lands on (x, y). Anchored at its top-left corner.
      g.drawImage(images[colorIndex], x - (xOffsets[region]&0xFF),
                                      y - (yOffsets[region]&0xFF),
                                      Graphics.LEFT|Graphics.TOP);
      
      // Restores the caller's clip for later drawing.
      g.setClip(cx,cy,cw,ch); 
      
      
      return;
    }
  } 

  //###############################################
  //                 getTextWidth
  //###############################################   
  public final int getTextWidth(String text)
  {
    // Measures the window as the widest line and the sum of line heights, storing both in the
    // statics and returning the width.
    textWidth = 0;
    textHeight = 0;

    int w = 0;
    int start = (textStart >= 0) ? textStart : 0;
    int end = textEnd;
    if (textEnd < 0)
    {
      end = text.length();
    }

    boolean lineUsesFont = false;
    boolean anyLineUsesFont = false;

    for (int i = start; i < end; i++) 
    {
      char c = text.charAt(i);

      // '^' closes a line: its width competes for textWidth and its height is added.
      if (c == '^')
      {
        if (w > textWidth)
        {
          textWidth = w;
        }

        w = 0;

        // A line holding any font glyph advances by the font height (11 while paintingMenu is set); a
        // digit-only line advances by heights[0].
        if (lineUsesFont)
        {
          if(GameView.paintingMenu)
          {
            textHeight += 11;
          }
          else
          {
            textHeight += font.getHeight();
          }
        } 
        else 
        {
          textHeight += (heights[0] & 0xFF);
        }

        lineUsesFont = false;
      } 
      else if (c == ' ')
      {
        w += font.charWidth(' ');
      } 
      else 
      {
      //Check if it begins with a control character
        boolean isNumber;
        // Control code 1 consumes the next char as a new colorIndex and adds no width.
        if (c == 1)
        {
          i++;
          colorIndex = text.charAt(i);
        } 
        else 
        {
          // Control code 2 is dropped and the char after it is measured in its place.
          if (c == 2)
          {
            i++;
            c = text.charAt(i);
          }

          // Digits measure as sprite glyphs except for bodyFont and fontNormal and while stage is
          // 0x10 or 5; everything else measures with the system font.
          if ( '0' <= c && c <= '9' && this != GameView.bodyFont && this != GameView.fontNormal && GameView.stage!= 0x10 && GameView.stage!=5 )
          {
            isNumber = true;  
          }
          else
          { 
            isNumber = false;
          }
         
          if (isNumber) 
          {
            int glyphFrame = mapDigitIndex(c);
            int firstRegion = partFrames[ partIndices[glyphFrame] << 2] & 0xFF ;
            // Glyph advance is its first region's width minus that part's x offset plus the
            // spacing in partFrames[1]; e.g. width 7, offset 1, spacing 1 give 7.
            w += (widths[ firstRegion] & 0xFF) - partFrames[( partIndices[glyphFrame] << 2) + 1 ] + partFrames[1];
          } 
          else 
          {
            lineUsesFont = true;
            anyLineUsesFont = true;

            w += font.charWidth(text.charAt(i));
          }
        }
      }
     }

    // The last line has no '^', so its height is added here.
    if (anyLineUsesFont)
    {
      textHeight += font.getHeight();
    }
    else
    {
      textHeight += (heights[0] & 0xFF);
    }

    if (w > textWidth)
    {
      textWidth = w;
    }

    // Removes the trailing spacing once from a non-empty measurement.
    if (textWidth > 0) 
    {      
      textWidth -= partFrames[1];
    }   

    return textWidth;   
  }
 
  //###############################################
  //                  drawText
  //###############################################   
  public final void drawText(Graphics g, String text, int x, int y, int anchor)
  {  
  // Kept so the main menu row offset below tests the caller's y, not the shifted one.
  int        originalY = y;

    // Saved so color codes inside the text do not outlast this call.
    int prevColor = g.getColor();
  int prevColorIdx = colorIndex;
    int color = 0;

    // fontCaption draws grey and bodyFont black; other sprites pick by colorIndex, and any index
    // not listed draws black.
    if ( this == GameView.fontCaption)
    {
      color = 0x808080;         // grey
    }
    else
    {
      if ( this == GameView.bodyFont)
      {
        color = 0x000000;
      }
      else
      {
        switch (colorIndex)
          {
            case 0:   color = 0xFFFFFF; break;    // white
            case 8:   color = 0x000000; break;
            case 11:  color = 0x808080; break;
            case 12:  color = 0x0000FF; break;    // blue
            case 14:  color = 0x808080; break;
            case 18:  color = 0xFFFFFF; break;    // white
            case 20:  color = 0xFF0000; break;    // red    
        }

      }
    }
 
    g. setColor( color );  
 
  // Built once from GameView.labels; each label's position is the frame id drawn for it in the
  // main menu sprites.
  if (buttonNames == null)
  {
      buttonNames = new String[28];
      
      buttonNames [0]  = GameView.labels[108];
      buttonNames [1]  = GameView.labels[62];
      buttonNames [2]  = GameView.labels[45];
      buttonNames [3]  = GameView.labels[88];
      buttonNames [4]  = GameView.labels[182];
      buttonNames [5]  = GameView.labels[46];
      buttonNames [6]  = GameView.labels[63];
      buttonNames [7]  = GameView.labels[56];
      buttonNames [8]  = GameView.labels[47];
      buttonNames [9]  = GameView.labels[210];
      buttonNames [10] = GameView.labels[64];
      buttonNames [11] = GameView.labels[130];
      buttonNames [12] = GameView.labels[195];
      buttonNames [13] = GameView.labels[207];
      
      buttonNames [14] = GameView.labels[89];
      buttonNames [15] = GameView.labels[138] + ": " + GameView.labels[139]; 
      buttonNames [16] = GameView.labels[138] + ": " + GameView.labels[140];
      buttonNames [17] = GameView.labels[183];

      buttonNames [18] = GameView.labels[51];
      buttonNames [19] = GameView.labels[52];
      buttonNames [20] = GameView.labels[53];
      buttonNames [21] = GameView.labels[54];
      buttonNames [22] = GameView.labels[55];
      buttonNames [23] = GameView.labels[90];
      buttonNames [24] = GameView.labels[91];
      buttonNames [25] = GameView.labels[211];
      buttonNames [26] = GameView.labels[65];
      buttonNames [27] = GameView.labels[199];
  
   }
   
   if (iconNames == null)
   {
      // The "NULL" entries fill slots 13 to 16 so the last three labels stay at indices 17 to 19,
      // matching igmSprite frames.
      iconNames = new String [20];

      iconNames [0]  = GameView.labels [43];
      iconNames [1]  = GameView.labels [160];  
      iconNames [2]  = GameView.labels [46];
      iconNames [3]  = GameView.labels [56];
      iconNames [4]  = GameView.labels [64];
      iconNames [5]  = GameView.labels [130];
      iconNames [6]  = GameView.labels [195];
      iconNames [7]  = GameView.labels [207];
      iconNames [8]  = GameView.labels [138] + ": " + GameView.labels [139];
      iconNames [9]  = GameView.labels [138] + ": " + GameView.labels [140];
      iconNames [10] = GameView.labels [60];
      iconNames [11] = GameView.labels [133];
      iconNames [12] = GameView.labels [47];
      iconNames [13] = "NULL";
      iconNames [14] = "NULL";
      iconNames [15] = "NULL";
      iconNames [16] = "NULL";
      iconNames [17] = GameView.labels [42];
      iconNames [18] = GameView.labels [211];   
      iconNames [19] = GameView.labels [65];   
      
   }
   
   if ( mainMenuSprite == null )
   {
     mainMenuSprite = new Sprite();
     mainMenuSprite.loadFromResource("/mainmenu");
   }
  
   if ( mainMenu13Sprite == null )
   {
     mainMenu13Sprite = new Sprite();
     mainMenu13Sprite.loadFromResource("/mainmenu_13");
   }
   
   if ( igmSprite == null)
   {
  igmSprite = new Sprite(); 
    igmSprite.loadFromResource("/IGM_11");
   }

  boolean useSprite = false;
  
  if ( text.equals(GameView.labels[199]) && !GameView.moreGamesEnabled)
  {
    // Unless moreGamesEnabled is set, labels[199] is replaced by the label that menuTable gives at
    // rowEntryIndex + skipDirection.
    text = GameView.labels[GameView.menuTable[GameView.rowEntryIndex + GameView.skipDirection]&0xFF];  
  }
   
   // While the menu is painted, text equal to an icon label draws the igmSprite frame at the same
   // index instead.
   if ( GameView.paintingMenu )
   {               
   // Draw symbol for each selected button
     for ( int i = 0; i < iconNames.length; i++)
     {
       if ( text.equals( iconNames [i] ) )
       {
         igmSprite.drawFrame( g, i, x, y );                 
         useSprite = true;
         break;
       }
     }           
   }
   else if (GameView.drawingMenuList)
   {
     // Menu list labels are raised by 6; a selected row goes up 1 more and uses mainMenu13Sprite,
     // others shift down 4 above y 106 or up 3 otherwise. E.g. unselected at y 100 draws at 98.
     y -= 6;
               
     for (int i = 0; i < buttonNames.length; i++)
     {
       if (text.equals(buttonNames[i]) )
       {
         if ( GameView.rowIsSelected)
         {
           y -=1;
           mainMenu13Sprite.drawFrame(g, i, x, y); 
         }
         else
         {
     
           if (originalY < 106 )    
           {
             y += 4;
           }
           else
           {
             y -= 3;
           } 

           mainMenuSprite.drawFrame(g, i, x, y);
         }
                    
         useSprite = true;
         break;
       }
     }
   }
  
  if ( useSprite == false)
   {
   // Only RIGHT, HCENTER, VCENTER and BOTTOM need a measured size. E.g.
   // width 50 with HCENTER moves x left by 25.
   if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0)
    {
      // Measures only the current textStart to textEnd window, so each drawMultilineText line is
      // aligned by its own size.
      getTextWidth(text);

      if ((anchor & Graphics.RIGHT) != 0)  
      {
        x -= textWidth;
      }
      
      else if ((anchor & Graphics.HCENTER) != 0) 
      {
        x -= textWidth >>1;
      }

      if ((anchor & Graphics.BOTTOM) != 0)
      {
        y -= textHeight;
      }
      
      else if ((anchor & Graphics.VCENTER) != 0)  
      {
        y -= textHeight >> 1;
      }
    }

      int realX = x;
    // Text starts above y by the first part's y offset.
    int realY = y - partFrames[2];


    boolean lineUsesFont = false;
    int start = (textStart >= 0) ? textStart : 0;
    int end = (textEnd >= 0) ? textEnd : text.length();    

    for (int i = start; i < end; i++) 
    {
    char c = text.charAt(i); 

      // '^' returns to the start x; a line with font text advances by the font height, a
      // digit-only line by heights[0].
      if (c == '^')  
      {
        realX = x;

        if (lineUsesFont) 
        {
          realY += font.getHeight();
        } 
        else 
        {
       realY += (heights[0]&0xFF);
        }

        lineUsesFont = false;
      } 
      
      else if (c == ' ')
      {
        // Spaces advance by the font's space width plus the glyph spacing.
        realX += font.charWidth(text.charAt(i)) + partFrames[1];    
      } 
      else 
      {
        boolean isNumber;

        //Check if it begins with a control character
        if (c == 1)
        {
          i++;
          // The new colorIndex picks the image slot for the following glyphs.
          colorIndex = text.charAt(i);
          
        }
        else 
        {
       
          if (c == 2) 
          {
            i++;
            c = text.charAt(i);
          }
         
          // Only the sprite check applies here, with no stage test.
          if ( '0' <= c && c <= '9' && this != GameView.bodyFont && this != GameView.fontNormal)
          {
            isNumber = true;
          } 
          else 
          {
            isNumber = false;
          }
            
          if (isNumber) 
          {
            int glyphFrame = 0;

            // Sprites with more than 15 regions carry a full character set and map through
            // mapCharCode; smaller ones hold digits only.
            if (regionCount > 0x0000000F)    
            {
              glyphFrame = mapCharCode(c);
            }
            else
            {
              glyphFrame = mapDigitIndex(c);
            }

            // Previews outside an active game shift glyphs 3 left and 4 down; every other case
            // shifts 1 left.
            if (GameView.previewingFont  || GameView.previewingGrid ) 
            {
              if (GameView.gameActive) 
              {
                drawFrame(g, glyphFrame, realX - 1, realY);
              } 
              else 
              {
                drawFrame(g, glyphFrame, realX - 3, realY + 4);
              }
            } 
            else 
            {
              if (GameView.gameActive) 
              {
                drawFrame(g, glyphFrame, realX - 1, realY);
              }
              else 
              {
                drawFrame(g, glyphFrame, realX - 1, realY);
              }     
            }

            int firstRegion = partFrames[ partIndices[glyphFrame] << 2] & 0xFF ;
            // Same advance as in getTextWidth.
            realX += (widths[ firstRegion] & 0xFF) - partFrames[( partIndices[glyphFrame] << 2) + 1 ] + partFrames[1];
          } 
          else 
          {
            lineUsesFont = true;

            // Anchor 0 places the char at its top-left, in the graphics color set above.
            g.drawChar(text.charAt(i), realX, realY, 0);
            realX += font.charWidth(text.charAt(i));
          }
        }
      }
    } 
   }
  
  // Restores the caller's color slot and graphics color.
  colorIndex = prevColorIdx;
  g. setColor(prevColor);
    return;
  }

  //###############################################
  //               drawMultilineText
  //###############################################   
  public final void drawMultilineText(Graphics g, String text, int x, int y, int anchor) 
  {
    // Records each '^' position, then draws each line with drawText at lineHeight spacing.
    int n = 0;
    int length = text.length();
    
    // Room for 100 line ends, so text may hold at most 99 '^' breaks.
    int[] lines = new int[100];

    // Get line indexes
    for (int i = 0; i < length; i++) 
    {
      if (text.charAt(i) == '^') 
      {
        lines[n++] = i;    
      }
    }
    // The string end closes the last line; "a^b" gives n = 2.
    lines[n++] = length;

    // Obtain the line height (+ lineOffset: space between lines)
    int lineHeight = (lineOffset + ( heights[0]&0xFF));

    // Get offsetY depending on the anchor
    if ((anchor & Graphics.BOTTOM) != 0)
    {
      // E.g. 3 lines of height 10 with BOTTOM move y up by 20, VCENTER by 10.
      y -= (n - 1) * lineHeight;
    }
    else if ((anchor & Graphics.VCENTER) != 0)
    {
      y -= ((n - 1) * lineHeight) >> 1;
    }

    // Draw every line
    for (int i = 0; i < n; i++) 
    {
      // Each window stops before its '^' and the next starts after it.
      textStart = (i > 0) ? lines[i - 1] + 1 : 0;
      textEnd   = lines[i];

      drawText(g, text, x, y + (i * lineHeight), anchor);
    }    

    // Resets the window so later single-line calls cover the whole string.
    textStart = -1;
    textEnd   = -1;
  }
 
  //###############################################
  //               mapDigitIndex 
  //###############################################   
  public final int   mapDigitIndex(int value) 
  {
    // Normalization and mapping of digits 1 to 9 and ':'
    if (value == ':') // Char ':'
    {
      // ':' maps to frame 10.
      value = 10;
    } 
    else  
    {
      // '1' gives 0, '9' gives 8 and '0' gives 9; any other char gives its code minus 49.
      value = (value == '0') ? 9 : (value - 49);
    }
    return value;
  }
 
  //###############################################
  //               mapCharCode
  //###############################################   
  public final int   mapCharCode(int value)
  {
    // Normalization and mapping of  
    // 0-9, a-z, A-Z, symbols and accented characters
    if      (value >= 48  && value <= 57 )   
    { 
      // Digits give 26 to 35; e.g. '5' (53) gives 31.
      value -= 22; 
    }
    else if (value >= 97  && value <= 122) 
    { 
      // Lowercase gives 75 to 100; e.g. 'a' (97) gives 75.
      value -= 22;             
    }
    else if (value >= 65  && value <= 90 ) 
    { 
      // Uppercase gives 0 to 25; e.g. 'C' gives 2.
      value -= 65; 
    }
    else 
    {
      if (value >= 191)
      {
        value = charIndexMap[value - 191] +2 ;
      }
      else          // < 191 
      {
      switch (value)     
      {      
            case  33  : value = 36 ; break;
            case  63  : value = 37 ; break;
            case  58  : value = 38 ; break;
            case  45  : value = 39 ; break;
            case  43  : value = 40 ; break;
            case  42  : value = 41 ; break;
            case  46  : value = 42 ; break;
            case  32  : value = 43 ; break;
            case  35  : value = 44 ; break;
            case  44  : value = 45 ; break;
            case  39  : value = 46 ; break;
          case  37  : value = 47 ; break;
            case  47  : value = 48 ; break;
            case  34  : value = 49 ; break;                      
          case  64  : value = 75 ; break;                    
          case  36  : value = 76 ; break;                             
                                 
            case  161 : value = 73 ; break;     // value - 88
            case  176 : value = 74 ; break;     
            case  186 : value = 74 ; break;

          // Any char not listed draws frame 37, the same as '?'.
          default: value = 37 ; break; 
      }
    }
    }
    return value;
  }

  //###############################################
  //                   ensureImage
  //###############################################  
  public final void ensureImage(int number, int startIndex, int endIndex, int step) 
  {
    // Slots at or beyond paletteCount are ignored.
    if (number >= paletteCount) 
    {
      return;
    }

    int i = 0;

    // A negative number rebuilds every slot from the first missing one to the end, and returns
    // when none is missing.
    if (number >= 0) 
    {
      if (images[number] != null) 
      {
        return; 
      }
    }
    else 
    {
      // stop at the first missing image; leave if none is missing
      for (i = 0; i < paletteCount && images[i] != null; i++) 
      {
        if (i == paletteCount - 1) 
        {         
          return;
        }
      }
    }

    try 
    {   
      InputStream is = getClass().getResourceAsStream(resourceName);
     
      // jump to the image position
      is.skip(2 + ((entryCount * 4) + offsets[1]));

      byte b[] = new byte[ (offsets[2] - offsets[1]) ];
      is.read(b);

      if (number >= 0) 
      {  
        // paletteIds index both GameView.palette and paletteCrcs, so ids must be below 24.
        int index = paletteIds[number];

        int color = GameView.palette[index];
        int crc = paletteCrcs[index];

        // Bytes 41 to 43 take the palette color's red, green and blue: 0x12AB34 writes 0x12, 0xAB,
        // 0x34. Bytes 47 to 50 take the paletteCrcs entry, high byte first.
        b[41] = (byte) ((color & 0xFF0000) >> 16);
        b[42] = (byte) ((color & 0x00FF00) >> 8);
        b[43] = (byte) ((color & 0x0000FF));        

        b[47] = (byte) ((crc & 0xFF000000) >> 24);
        b[48] = (byte) ((crc & 0x00FF0000) >> 16);
        b[49] = (byte) ((crc & 0x0000FF00) >> 8);
        b[50] = (byte) ((crc & 0x000000FF));        
        // Decodes the patched copy into the requested slot.
        images[number] = Image.createImage(b, 0, b.length);
      }
      else 
      {
      // Each pass re-patches the same buffer with that slot's palette entry before decoding it.
      for (; i < paletteCount; i++) 
        { 
      int index = paletteIds[i];

          int color = GameView.palette[index];
          int crc = paletteCrcs[index];

           b[41] = (byte) ((color & 0xFF0000) >> 16);
           b[42] = (byte) ((color & 0x00FF00) >> 8);
           b[43] = (byte) ((color & 0x0000FF));

           b[47] = (byte) ((crc & 0xFF000000) >> 24);
           b[48] = (byte) ((crc & 0x00FF0000) >> 16);
           b[49] = (byte) ((crc & 0x0000FF00) >> 8);
           b[50] = (byte) ((crc & 0x000000FF));        

           images[i] = Image.createImage(b, 0, b.length);
        }          
      }   

      is.close();
    }
    catch (Exception e) 
    {
          System.out.println("Create image failed");
        e.printStackTrace();
    }
  }

  //###############################################
  //                   resetImages
  //###############################################  
  public final void resetImages(int count) 
  {
    // Drops every old image, then sizes images and paletteIds to count; all ids reset to 0 and
    // images decode again on first draw.
    if (null != images) 
    {
      int i;
      if (this.paletteCount > 0) 
      {
        for (i = 0; i < this.paletteCount; i++) 
        {
          images[i] = null;
        }
      }
      images = null;  
    }

    System.gc();
    Thread.yield();

    this.paletteCount = count;
    images = new Image[this.paletteCount];

    paletteIds = new int[this.paletteCount];  

    return;
  }

  //###############################################
  //                   releaseImage
  //###############################################  
  public final void releaseImage(int number) 
  {    
    // Clearing the slot makes the next draw with it decode a fresh image.
    if (images[number] != null) 
    {
      images[number] = null;
      System.gc();
    }
    return;
  }

  //###############################################
  //                selectColor
  //###############################################  
  final public void selectColor(int color)
  {
  
    // Finds the first slot holding this palette id; if none does, colorIndex is unchanged and a
    // message is printed.
    for(int index = 0;index < paletteCount;index++)
    {
      if(paletteIds[index] ==  color)
      {
        colorIndex = index;
        return;
      }
    }
    System.out.println("ERROR: color don't exist for this sprite");
  }

  //###############################################
  //                  setImageColor
  //###############################################  
  public final void  setImageColor(int number, int colorId) 
  {
    // A changed id drops the decoded image so ensureImage rebuilds it in the new color; e.g. slot
    // 1 moving from id 3 to 5.
    if (colorId != paletteIds[number] && images[number] != null) 
    {
      releaseImage(number);
    }

    paletteIds[number] = colorId;
    return;
  }
}
