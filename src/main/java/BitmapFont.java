import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public static int[] scratchPixels = new int[22528];
    private static final byte[] glyphMap = {70, 48, 49, 0, 50, 51, 0, 0, 52, 53, 54, 55, 0, 57, 56, 58, 0, 0, 59, 60, 61, 62, 63, 64, 0, 0, 65, 66, 67, 68, 0, 0, 69, 99, 100, 0, 101, 102, 0, 0, 103, 104, 105, 106, 0, 108, 107, 109, 0, 0, 110, 111, 112, 113, 114, 115, 0, 0, 116, 117, 118, 119};
    public int glyphCount;
    public byte[] glyphWidths;
    public byte[] glyphHeights;
    public byte[] frameCounts;
    public short[] frameIndices;
    public byte[] frameData;
    public byte[] extraIds;
    public short[] cellStarts;
    public byte[] cellTable;
    public int[][] palettes;
    public int paletteCount;
    public int currentPalette;
    public short formatType;
    public byte[] pixelData;
    public short[] pixelOffsets;
    public Image[][] images;  // [palette][glyph] render cache
    public static int textWidth;
    public static int textHeight;
    public int lineSpacing = -1;
    public int charSpacing = 1;
    public static int textStart = -1;
    public static int textEnd = -1;
    public static Font font = Font.getFont(0, 0, 8);
    public int[] paletteSlots = {0};

    public final void load(byte[] data, int offset) {
        int off = offset;
        try {
            System.gc();
            off += 2;  // skip header
            off += 4;  // skip 4-byte header field
            this.glyphCount = (data[off++] & 255) + ((data[off++] & 255) << 8);
            if (this.glyphCount > 0) {
                this.glyphWidths = new byte[this.glyphCount];
                this.glyphHeights = new byte[this.glyphCount];
                for (int i = 0; i < this.glyphCount; i++) {
                    this.glyphWidths[i] = data[off++];
                    this.glyphHeights[i] = data[off++];
                }
            }
            int frameEntryCount = (data[off++] & 255) + ((data[off++] & 255) << 8);
            if (frameEntryCount > 0) {
                this.frameData = new byte[frameEntryCount << 2];
                System.arraycopy(data, off, this.frameData, 0, this.frameData.length);
                off += this.frameData.length;
            }
            int frameCount = (data[off++] & 255) + ((data[off++] & 255) << 8);
            if (frameCount > 0) {
                this.frameCounts = new byte[frameCount];
                this.frameIndices = new short[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    this.frameCounts[i] = data[off++];
                    off++;
                    this.frameIndices[i] = (short) ((data[off++] & 255) + ((data[off++] & 255) << 8));
                }
                off += frameCount << 2;
            }
            int cellCount = (data[off++] & 255) + ((data[off++] & 255) << 8);
            if (cellCount > 0) {
                this.cellTable = new byte[cellCount * 5];
                System.arraycopy(data, off, this.cellTable, 0, this.cellTable.length);
                off += this.cellTable.length;
            }
            int extraCount = (data[off++] & 255) + ((data[off++] & 255) << 8);
            if (extraCount > 0) {
                this.extraIds = new byte[extraCount];
                this.cellStarts = new short[extraCount];
                for (int i = 0; i < extraCount; i++) {
                    this.extraIds[i] = data[off++];
                    off++;
                    this.cellStarts[i] = (short) ((data[off++] & 255) + ((data[off++] & 255) << 8));
                }
            }
            if (this.glyphCount <= 0) {
                System.gc();
                return;
            }
            short paletteFormat = (short) ((data[off++] & 255) + ((data[off++] & 255) << 8));
            this.paletteCount = data[off++] & 255;
            int colorCount = data[off++] & 255;
            this.palettes = new int[16][];
            for (int p = 0; p < this.paletteCount; p++) {
                this.palettes[p] = new int[colorCount];
                switch (paletteFormat) {
                    case 25861: {
                        // RGB565, magenta is transparent
                        for (int c = 0; c < colorCount; c++) {
                            int color = (data[off++] & 255) + ((data[off++] & 255) << 8);
                            int alpha = -16777216;
                            if (color == 63519) {
                                alpha = 0;
                            }
                            this.palettes[p][c] = alpha | (color & 63488) << 8 | (color & 2016) << 5 | (color & 31) << 3;
                        }
                        break;
                    }
                    case 21781: {
                        // ARGB1555
                        for (int c = 0; c < colorCount; c++) {
                            int color = (data[off++] & 255) + ((data[off++] & 255) << 8);
                            int alpha = -16777216;
                            if ((color & 32768) != 32768) {
                                alpha = 0;
                            }
                            this.palettes[p][c] = alpha | (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3;
                        }
                        break;
                    }
                    case 17476: {
                        // ARGB4444
                        for (int c = 0; c < colorCount; c++) {
                            int color = (data[off++] & 255) + ((data[off++] & 255) << 8);
                            this.palettes[p][c] = (color & 61440) << 16 | (color & 61440) << 12 | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8 | (color & 240) << 4 | (color & 15) << 4 | color & 15;
                        }
                        break;
                    }
                    case -30584: {
                        // ARGB8888, little endian
                        for (int c = 0; c < colorCount; c++) {
                            this.palettes[p][c] = (data[off++] & 255) + ((data[off++] & 255) << 8) + ((data[off++] & 255) << 16) + ((data[off++] & 255) << 24);
                        }
                        break;
                    }
                    default: {
                    }
                }
            }
            this.formatType = (short)((data[off++] & 255) + ((data[off++] & 255) << 8));
            if (this.glyphCount > 0) {
                this.pixelOffsets = new short[this.glyphCount];
                int total = 0;
                int scan = off;
                for (int i = 0; i < this.glyphCount; i++) {
                    int length = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
                    this.pixelOffsets[i] = (short) total;
                    scan += length;
                    total += length;
                }
                this.pixelData = new byte[total];
                for (int i = 0; i < this.glyphCount; i++) {
                    int length = (data[off++] & 255) + ((data[off++] & 255) << 8);
                    System.arraycopy(data, off, this.pixelData, this.pixelOffsets[i] & 65535, length);
                    off += length;
                }
            }
            System.gc();
            return;
        }
        catch (Exception exception) {
        }
    }

    public final void createImages(int palette, int first, int last, int sourcePalette) {
        if (this.glyphCount == 0) {
            return;
        }
        if (last == -1) {
            last = this.glyphCount - 1;
        }
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        if (this.images[palette] == null) {
            this.images[palette] = new Image[this.glyphCount];
        }
        if (sourcePalette >= 0) {
            for (int i = first; i <= last; ++i) {
                this.images[palette][i] = this.images[sourcePalette][i];
            }
        } else {
            int savedPalette = this.currentPalette;
            this.currentPalette = palette;
            System.gc();
            for (int i = first; i <= last; ++i) {
                if (this.images[palette][i] == null) {
                    int width = this.glyphWidths[i] & 255;
                    int height = this.glyphHeights[i] & 255;
                    int[] rgb;
                    if (width > 0 && height > 0 && (rgb = this.decodePixels(i, 0)) != null) {
                        boolean hasAlpha = false;
                        int size = width * height;
                        for (int j = 0; j < size; j++) {
                            if ((rgb[j] & -16777216) != -16777216) {
                                hasAlpha = true;
                                break;
                            }
                        }
                        this.images[palette][i] = Image.createRGBImage(rgb, width, height, hasAlpha);
                    }
                }
            }
            System.gc();
            this.currentPalette = savedPalette;
        }
        System.gc();
    }

    public final void drawCell(Graphics graphics, int cell, int step, int x, int y) {
        int index = (this.cellStarts[cell] + step) * 5;
        this.drawGlyph(graphics, this.cellTable[index] & 255, x, y);
    }

    public final void drawGlyph(Graphics graphics, int glyphIndex, int x, int y) {
        int count = this.frameCounts[glyphIndex] & 255;
        for (int i = 0; i < count; i++) {
            this.drawGlyphFrame(graphics, glyphIndex, i, x, y);
        }
    }

    public final void drawGlyphFrame(Graphics graphics, int glyphIndex, int part, int x, int y) {
        int index = this.frameIndices[glyphIndex] + part << 2;
        this.drawGlyphImage(graphics, this.frameData[index] & 255, x + this.frameData[index + 1], y + this.frameData[index + 2]);
    }

    public final void drawGlyphImage(Graphics graphics, int glyph, int x, int y) {
        int width = this.glyphWidths[glyph] & 255;
        int height = this.glyphHeights[glyph] & 255;
        if (width <= 0 || height <= 0) {
            return;
        }
        Image image = null;
        if (this.images != null && this.images[this.currentPalette] != null) {
            image = this.images[this.currentPalette][glyph];
        }
        if (image == null) {
            this.createImages(this.currentPalette, glyph, glyph, -1);
            image = this.images[this.currentPalette][glyph];
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, 0);
    }

    public final int[] decodePixels(int glyph, int flags) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        int width = this.glyphWidths[glyph] & 255;
        int height = this.glyphHeights[glyph] & 255;
        int[] out = scratchPixels;
        int[] colors = this.palettes[this.currentPalette];
        if (colors == null) {
            return null;
        }
        byte[] src = this.pixelData;
        int pos = this.pixelOffsets[glyph] & 65535;
        int px = 0;
        int total = width * height;
        if (this.formatType == 10225) {
            // run-length: high bit marks a run of one color
            while (px < total) {
                int value = src[pos++] & 255;
                if (value > 127) {
                    int color = colors[src[pos++] & 255];
                    value -= 128;
                    while (value-- > 0) {
                        out[px++] = color;
                    }
                    continue;
                }
                out[px++] = colors[value];
            }
        } else if (this.formatType == 5632) {
            // 4 bits per pixel
            while (px < total) {
                out[px++] = colors[src[pos] >> 4 & 15];
                out[px++] = colors[src[pos] & 15];
                ++pos;
            }
        } else if (this.formatType == 1024) {
            // 2 bits per pixel
            while (px < total) {
                out[px++] = colors[src[pos] >> 6 & 3];
                out[px++] = colors[src[pos] >> 4 & 3];
                out[px++] = colors[src[pos] >> 2 & 3];
                out[px++] = colors[src[pos] & 3];
                ++pos;
            }
        } else if (this.formatType == 512) {
            // 1 bit per pixel
            while (px < total) {
                out[px++] = colors[src[pos] >> 7 & 1];
                out[px++] = colors[src[pos] >> 6 & 1];
                out[px++] = colors[src[pos] >> 5 & 1];
                out[px++] = colors[src[pos] >> 4 & 1];
                out[px++] = colors[src[pos] >> 3 & 1];
                out[px++] = colors[src[pos] >> 2 & 1];
                out[px++] = colors[src[pos] >> 1 & 1];
                out[px++] = colors[src[pos] & 1];
                ++pos;
            }
        } else if (this.formatType == 22018) {
            // 8 bits per pixel
            while (px < total) {
                out[px++] = colors[src[pos++] & 255];
            }
        } else if (this.formatType == 22258) {
            // run-length: high bit marks a literal run, otherwise a repeated color
            while (px < total) {
                int count = src[pos++] & 255;
                if (count > 127) {
                    count -= 128;
                    while (count-- > 0) {
                        out[px++] = colors[src[pos++] & 255];
                    }
                    continue;
                }
                int color = colors[src[pos++] & 255];
                while (count-- > 0) {
                    out[px++] = color;
                }
            }
        }
        return out;
    }

    public final int measureText(String string) {
        if (SudokuCanvas.difficultyLevel == 6) {
            return this.measureMultiline(string);
        }
        return this.measureSingleLine(string);
    }

    public final int measureMultiline(String string) {
        if (string == null || string.length() == 0) {
            textHeight = 0;
            textWidth = 0;
            return textWidth;
        }
        int start = 0;
        int end = string.indexOf(94, 0) < 0 ? string.length() : string.indexOf(94, 0);
        int maxWidth = 0;
        textHeight = 0;
        textWidth = 0;
        while (start <= string.length()) {
            String line = string.substring(start, end);
            textWidth = font.stringWidth(line);
            int paletteCodes = 0;
            for (int k = line.indexOf(1, 0); k >= 0; k = line.indexOf(1, k + 1)) {
                ++paletteCodes;
            }
            int width = textWidth - paletteCodes * font.charWidth('\u0001');
            int glyphCodes = 0;
            for (int k = line.indexOf(2, 0); k >= 0; k = line.indexOf(2, k + 1)) {
                ++glyphCodes;
            }
            width = width - glyphCodes * font.charWidth('\u0002');
            maxWidth = maxWidth > width ? maxWidth : width;
            textHeight += font.getHeight();
            start = end + 1;
            end = string.indexOf(94, start) < 0 ? string.length() : string.indexOf(94, start);
        }
        textWidth = maxWidth;
        return textWidth;
    }

    public final int measureSingleLine(String string) {
        if (string == null || string.length() == 0) {
            textHeight = 0;
            textWidth = 0;
            return textWidth;
        }
        textWidth = 0;
        textHeight = this.glyphHeights[0] & 255;
        int lineWidth = 0;
        int from = textStart >= 0 ? textStart : 0;
        int to = textEnd >= 0 ? textEnd : string.length();
        for (int i = from; i < to; ++i) {
            char ch = string.charAt(i);
            if (ch == '^') {
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
                lineWidth = 0;
                textHeight += this.lineSpacing + (this.glyphHeights[0] & 255);
                continue;
            }
            int glyph;
            if (ch > ' ') {
                glyph = this.glyphCount > 15 ? this.charToGlyph(ch) : this.digitToGlyph(ch);
            } else {
                if (ch == ' ') {
                    lineWidth += this.glyphWidths[this.frameData[this.frameIndices[this.charToGlyph(ch)] << 2] & 255] + this.frameData[1];
                    continue;
                }
                if (ch == '\u0001') {
                    ++i;
                    continue;
                }
                if (ch != '\u0002') continue;
                ++i;
                glyph = string.charAt(i);
            }
            int module = this.frameData[this.frameIndices[glyph] << 2] & 255;
            lineWidth += (this.glyphWidths[module] & 255) - this.frameData[(this.frameIndices[glyph] << 2) + 1] + this.frameData[1] + this.charSpacing;
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        if (textWidth > 0) {
            textWidth -= this.frameData[1];
        }
        return textWidth;
    }

    public final void drawText(Graphics graphics, String string, int x, int y, int anchor) {
        if (SudokuCanvas.difficultyLevel == 6) {
            this.drawMultiline(graphics, string, x, y, anchor);
            return;
        }
        this.drawSingleLine(graphics, string, x, y, anchor);
    }

    public final void drawMultiline(Graphics graphics, String string, int x, int y, int anchor) {
        if (string == null || string.length() == 0) {
            return;
        }
        int from = textStart >= 0 ? textStart : 0;
        int to = textEnd >= 0 ? textEnd : string.length();
        String text = string.substring(from, to);
        if ((anchor & 43) != 0) {
            this.measureMultiline(text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        int color = 0;
        if (this == SudokuCanvas.hudFont) {
            color = 8421504;
        } else if (this == SudokuCanvas.titleFont) {
            color = 0;
        } else {
            switch (this.currentPalette) {
                case 0: {
                    color = 16777215;
                    break;
                }
                case 8: {
                    color = 0;
                    break;
                }
                case 11: 
                case 14: {
                    color = 8421504;
                    break;
                }
                case 12: {
                    color = 255;
                    break;
                }
                case 18: {
                    color = 16777215;
                    break;
                }
                case 20: {
                    color = 16711680;
                    break;
                }
            }
        }
        graphics.setFont(font);
        if (this == SudokuCanvas.uiFont) {
            graphics.setColor(0);
            graphics.drawString(text, x - 1, y, 20);
            graphics.drawString(text, x, y - 1, 20);
            graphics.drawString(text, x + 1, y, 20);
            graphics.drawString(text, x, y + 1, 20);
        }
        graphics.setColor(color);
        int start = 0;
        int end = text.indexOf(94, 0) < 0 ? text.length() : text.indexOf(94, 0);
        int lineX = x;
        int lineY = y;
        while (start <= text.length()) {
            graphics.drawString(text.substring(start, end), lineX, lineY, 20);
            lineY += font.getHeight();
            start = end + 1;
            end = text.indexOf(94, start) < 0 ? text.length() : text.indexOf(94, start);
        }
    }

    public final void drawSingleLine(Graphics graphics, String string, int x, int y, int anchor) {
        if (string == null || string.length() == 0) {
            return;
        }
        int top = y - this.frameData[2];
        if ((anchor & 43) != 0) {
            this.measureSingleLine(string);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 32) != 0) {
                top -= textHeight;
            } else if ((anchor & 2) != 0) {
                top -= textHeight >> 1;
            }
        }
        int penX = x;
        int penY = top;
        int savedPalette = this.currentPalette;
        int from = textStart >= 0 ? textStart : 0;
        int to = textEnd >= 0 ? textEnd : string.length();
        for (int i = from; i < to; ++i) {
            char c = string.charAt(i);
            int glyph;
            if (this.glyphCount > 15) {
                if (c == '^') {
                    penX = x;
                    penY += this.lineSpacing + (this.glyphHeights[0] & 255);
                    continue;
                }
                if (c > ' ') {
                    glyph = this.charToGlyph(c);
                } else {
                    if (c == ' ') {
                        penX += this.glyphWidths[this.frameData[this.frameIndices[this.charToGlyph(c)] << 2] & 255] + this.frameData[1];
                        continue;
                    }
                    if (c == '\u0001') {
                        // next character selects the palette
                        ++i;
                        this.currentPalette = string.charAt(i);
                        continue;
                    }
                    if (c != '\u0002') continue;
                    // next character is a raw glyph index
                    ++i;
                    glyph = string.charAt(i);
                }
            } else {
                glyph = this.digitToGlyph(c);
            }
            int module = this.frameData[this.frameIndices[glyph] << 2] & 255;
            this.drawGlyph(graphics, glyph, penX, penY);
            penX += (this.glyphWidths[module] & 255) - this.frameData[(this.frameIndices[glyph] << 2) + 1] + this.frameData[1] + this.charSpacing;
        }
        this.currentPalette = savedPalette;
    }

    public final void drawTextLines(Graphics graphics, String string, int x, int y, int anchor) {
        int lineCount = 0;
        int length = string.length();
        int[] lineEnds = new int[100];
        for (int i = 0; i < length; i++) {
            if (string.charAt(i) == '^') {
                lineEnds[lineCount++] = i;
            }
        }
        lineEnds[lineCount++] = length;
        int lineHeight = this.lineSpacing + (this.glyphHeights[0] & 255);
        if ((anchor & 32) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        for (int i = 0; i < lineCount; i++) {
            textStart = i > 0 ? lineEnds[i - 1] + 1 : 0;
            textEnd = lineEnds[i];
            this.drawText(graphics, string, x, y + i * lineHeight, anchor);
        }
        textStart = -1;
        textEnd = -1;
    }

    public final int charToGlyph(int ch) {
        if (ch >= 48 && ch <= 57) {
            ch -= 22;
        } else if (ch >= 97 && ch <= 122) {
            ch -= 22;
        } else if (ch >= 65 && ch <= 90) {
            ch -= 65;
        } else if (ch >= 191) {
            ch = glyphMap[ch - 191] + 2;
        } else if (ch == '!') {
            ch = 36;
        } else if (ch == '?') {
            ch = 37;
        } else if (ch == ':') {
            ch = 38;
        } else if (ch == '-') {
            ch = 39;
        } else if (ch == '+') {
            ch = 40;
        } else if (ch == '*') {
            ch = 41;
        } else if (ch == '.') {
            ch = 42;
        } else if (ch == ' ') {
            ch = 43;
        } else if (ch == '#') {
            ch = 44;
        } else if (ch == ',') {
            ch = 45;
        } else if (ch == '\'') {
            ch = 46;
        } else if (ch == '%') {
            ch = 47;
        } else if (ch == '/') {
            ch = 48;
        } else if (ch == '\"') {
            ch = 49;
        } else if (ch == '@') {
            ch = 75;
        } else if (ch == '$') {
            ch = 76;
        } else if (ch == 161) {
            ch = 73;
        } else if (ch == 176 || ch == 186) {
            ch = 74;
        } else {
            ch = 37;
        }
        return ch;
    }

    public final int digitToGlyph(int ch) {
        if (ch == ':') {
            ch = 10;
            return ch;
        }
        ch = ch == '0' ? 9 : ch - 49;
        return ch;
    }

    public final void setPaletteCount(int n) {
        int i = this.paletteCount;
        while (i < n) {
            this.palettes[i] = new int[this.palettes[0].length];
            ++i;
        }
        this.paletteSlots = new int[n];
        this.paletteCount = n;
    }

    public final void releaseImages(int n) {
        if (this.images == null || this.images[n] == null) {
            return;
        }
        int n2 = 0;
        while (n2 < this.images[n].length) {
            this.images[n][n2] = null;
            ++n2;
        }
        this.images[n] = null;
        System.gc();
    }

    public final void setPalette(int slot, int colorIndex) {
        if (colorIndex != this.paletteSlots[slot] && this.images != null && this.images[slot] != null) {
            this.releaseImages(slot);
        }
        this.paletteSlots[slot] = colorIndex;
        if (colorIndex < 0) {
            return;
        }
        int color = SudokuCanvas.palette[colorIndex];
        int i = 0;
        while (i < this.palettes[slot].length) {
            if ((this.palettes[0][i] & -16777216) == -16777216) {
                this.palettes[slot][i] = color | -16777216;
            } else {
                this.palettes[slot][i] = this.palettes[0][i];
            }
            ++i;
        }
    }

    public final void findPalette(int n) {
        int i = 0;
        while (i < this.paletteCount) {
            if (this.paletteSlots[i] == n) {
                this.currentPalette = i;
                return;
            }
            ++i;
        }
    }
}
