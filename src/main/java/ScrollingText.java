/**
 * Word-wraps one string from the engine's table to the clip width and shows it line by line,
 * centered, between the top and bottom frame bands, scrolled a whole line at a time. The first
 * draw runs wrapText in measuring mode to count totalLines without drawing. Every draw then wraps
 * again from the start, counting lines before scrollPos but buffering and drawing only from there
 * on. Words that start with '$' are replaced by the version text or a key label.
 */
public final class ScrollingText extends Menu {
   private String text;
   private int totalLines;
   private boolean measuring;
   private int scrollPos;
   private int visibleLines;
   private int lineCount;
   private int startLine;
   private boolean scrollable = true;
   private int top;
   private int bottom;
   /**
    * Parallel tables: '$' followed by codes[i] becomes the label of key codeSlots[i], so "$A"
    * shows the label of key 6.
    */
   private static char[] codes = new char[]{'A', 'B', 'C', 'D', 'F', 'u', 'd', 'l', 'r'};
   private static int[] codeSlots = new int[]{6, 7, 8, 9, 5, 3, 4, 1, 2};
   private int lineWidth;
   private int lineY;
   private static String SPACE = " ";
   private StringBuffer lineBuffer;

   public ScrollingText(int titleId, int textId, int flags, int leftLabelId, int rightLabelId) {
      super(titleId, flags, leftLabelId, rightLabelId);
      this.text = GameEngine.getInstance().getString(textId);
      this.scrollPos = 0;
      this.measuring = true;
      this.top = bgColors.length + 1;
      this.bottom = GameScreen.screenHeight - gradientColors.length - 1;
   }

   public final int handleInput() {
      int result = -1;
      // Keys 3 and 4 scroll only while the text is scrollable. Once draw finds that the text fits,
      // these keys fall through to Menu's selection handling.
      if(this.scrollable && engine.isKeyJustPressed(4)) {
         // scrolling stops at totalLines - visibleLines / 2, e.g. 30 lines and 10 visible stop at
         // 25, leaving the last line at mid-screen
         if(this.scrollPos < this.totalLines - this.visibleLines / 2) {
            ++this.scrollPos;
         }
      } else if(this.scrollable && engine.isKeyJustPressed(3)) {
         if(this.scrollPos > 0) {
            --this.scrollPos;
         }
      } else {
         result = super.handleInput();
      }

      return result;
   }

   private void flushLine() {
      this.lineWidth = 0;
      // Lines before startLine only advance lineCount, so lineY starts moving at the first visible
      // line.
      if(this.lineCount >= this.startLine) {
         if(this.lineBuffer.length() > 0 && !this.measuring) {
            // trim drops the space words addWord put around words, so centering uses only the
            // visible width.
            String line = (new String(this.lineBuffer)).trim();
            engine.drawStringAt((GameScreen.screenWidth - engine.getStringWidth(line)) / 2, this.lineY, line);
         }

         this.lineY += engine.getFontHeight();
      }

      this.lineBuffer = new StringBuffer();
      ++this.lineCount;
   }

   // "$V" expands to the version, the other codes to key labels
   private String expandCode(char code) {
      if(code == 'V') {
         return GameEngine.getInstance().getAppVersion() + " EFIGS";
      } else {
         for(int i = 0; i < codes.length; ++i) {
            if(code == codes[i]) {
               return engine.getKeyLabel(codeSlots[i]);
            }
         }

         return null;
      }
   }

   private void addWord(String word) {
      // The first two characters are replaced by the uppercased expansion and the rest is kept, so
      // "$A," becomes the key label plus ",". An unknown code simply drops the two characters.
      if(word.charAt(0) == '$') {
         String expanded;
         if((expanded = this.expandCode(word.charAt(1))) == null) {
            word = word.substring(2);
         } else {
            word = expanded.toUpperCase() + word.substring(2);
         }
      }

      int width = engine.getStringWidth(word);
      if(this.lineWidth + width > clipWidth) {
         this.flushLine();
      }

      // A space never starts a line, so wrapped lines do not begin with a gap.
      if(word.compareTo(SPACE) == 0 && this.lineWidth == 0) {
         return;
      }

      // Width is added even when the word is not stored, so the measuring pass and the drawing
      // passes break lines in the same places and totalLines matches what draw shows.
      if(this.lineCount >= this.startLine && !this.measuring) {
         this.lineBuffer.append(word);
      }

      this.lineWidth += width;
   }

   private void wrapText(int y, int firstLine, int maxLines) {
      int pos = 0;
      int length = this.text.length();
      this.lineWidth = 0;
      this.lineY = y;
      this.lineCount = 0;
      this.startLine = firstLine;
      this.lineBuffer = new StringBuffer();
      int wordStart = -1;

      // Reads one position past the end as a newline so the last word gets flushed. It stops once
      // lineCount passes startLine + maxLines, so lines below the view are not wrapped.
      while(pos <= length && this.lineCount <= this.startLine + maxLines) {
         char c = pos < length?this.text.charAt(pos):'\n';
         ++pos;
         // Outside a word, a space adds a space word, a newline ends the line, and other control
         // characters are dropped. Inside a word, any character at or below ' ' ends it and adds
         // one space.
         if(wordStart == -1) {
            if(c > ' ') {
               wordStart = pos - 1;
               continue;
            }

            if(c == ' ') {
               this.addWord(SPACE);
               continue;
            }

            if(c == '\n') {
               this.flushLine();
            }

            continue;
         }

         if(c <= ' ') {
            this.addWord(this.text.substring(wordStart, pos - 1));
            this.addWord(SPACE);
            wordStart = -1;
            if(c == '\n') {
               this.flushLine();
            }
         }
      }

      this.flushLine();
   }

   public final void draw(int font, int altFont) {
      engine.setFontBank(font);
      // Recomputed from the current font each frame; for example, a 170-pixel area with 12-pixel
      // lines shows 14.
      this.visibleLines = (this.bottom - this.top) / engine.getFontHeight();
      // Measuring waits for the first draw because the widths depend on the font set just above.
      if(this.measuring) {
         this.totalLines = 0;
         this.wrapText(0, 0, 10000);
         this.totalLines = this.lineCount;
         this.measuring = false;
      }

      int y = this.top;
      // Shorter text is centered and scrolling is turned off. For example, 4 lines of 12 pixels in
      // 170 pixels start (170 - 48) / 2 = 61 pixels below top.
      if(this.totalLines < this.visibleLines) {
         y += (this.bottom - this.top - this.totalLines * engine.getFontHeight()) / 2;
         this.scrollable = false;
      }

      this.wrapText(y, this.scrollPos, this.visibleLines);
      // The frame is painted after the text, so its bands cover any line that spills past the top
      // or bottom.
      super.drawFrame();
      if(this.scrollable) {
         engine.setColor(0);
         int centerX = GameScreen.screenWidth / 2;
         int baseY = GameScreen.screenHeight - 1;
         // At the top only the downward triangle on the bottom edge is drawn; at the end only the
         // upward one, 6 pixels higher; anywhere in between, both.
         if(this.scrollPos == 0) {
            engine.drawLine(centerX, baseY, centerX - 2, baseY - 2);
            engine.drawLine(centerX, baseY, centerX + 2, baseY - 2);
            engine.drawLine(centerX - 2, baseY - 2, centerX + 2, baseY - 2);
            return;
         }

         if(this.scrollPos == this.totalLines - this.visibleLines / 2) {
            engine.drawLine(centerX, baseY - 6, centerX - 2, baseY - 6 + 2);
            engine.drawLine(centerX, baseY - 6, centerX + 2, baseY - 6 + 2);
            engine.drawLine(centerX - 2, baseY - 6 + 2, centerX + 2, baseY - 6 + 2);
            return;
         }

         engine.drawLine(centerX, baseY, centerX - 2, baseY - 2);
         engine.drawLine(centerX, baseY, centerX + 2, baseY - 2);
         engine.drawLine(centerX - 2, baseY - 2, centerX + 2, baseY - 2);
         engine.drawLine(centerX, baseY - 6, centerX - 2, baseY - 6 + 2);
         engine.drawLine(centerX, baseY - 6, centerX + 2, baseY - 6 + 2);
         engine.drawLine(centerX - 2, baseY - 6 + 2, centerX + 2, baseY - 6 + 2);
      }
   }
}
