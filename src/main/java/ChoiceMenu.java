/**
 * Menu whose rows come from a table of six-value definitions, drawn as centered text or as a label
 * with a value beside it. The constructor copies each definition into items, which
 * Menu.handleInput and scrollAndWrap then edit in place. draw centers the block of rows
 * vertically, calls drawItem for each row, and lets drawFrame paint the title and soft-key bars
 * over them. Column 0 of a row picks what it shows: its label string, a number, a string id, or an
 * entry of Menu.labels.
 */
public final class ChoiceMenu extends Menu {
   private String leftMark = "<";
   private String rightMark = ">";

   public ChoiceMenu(int titleId, short[][] definitions, int flags, int leftLabelId, int rightLabelId) {
      super(titleId, flags, leftLabelId, rightLabelId);
      // Only the first six columns of each definition are read, in the order scrollItem uses them:
      // type, label id, value, minimum, maximum and step. A shorter row throws
      // ArrayIndexOutOfBoundsException.
      this.itemCount = definitions.length;
      this.items = new int[this.itemCount][6];

      for(int i = 0; i < this.itemCount; ++i) {
         for(int j = 0; j < 6; ++j) {
            this.items[i][j] = definitions[i][j];
         }
      }

   }

   public final void draw(int font, int altFont) {
      engine.setFontBank(font);
      // Places the block of rows centered in the clip height. With clipHeight 160, font height 12
      // and 5 rows, y = (160 - 60) / 2 = 50.
      int y = (clipHeight - engine.getFontHeight() * this.items.length) / 2;

      for(int i = 0; i < this.items.length; ++i) {
         int index = i;
         if(i < 0) {
            index = i + this.items.length;
         }

         if(index >= this.items.length) {
            index -= this.items.length;
         }

         // Flag 64 hides the selection mark, flag 4096 hides the highlight bar, and flag 8192
         // draws every row in altFont.
         boolean selected = (this.flags & 64) == 0 && index == this.selected;
         boolean highlight = (this.flags & 4096) == 0;
         int itemFont = (this.flags & 8192) == 0?font:altFont;
         this.drawItem(index, font, itemFont, y, selected, highlight);
         y += engine.getFontHeight();
      }

      // The frame goes last, so its top and bottom colour bands paint over any row that reaches
      // them.
      super.drawFrame();
   }

   private void drawItem(int index, int font, int itemFont, int y, boolean selected, boolean highlight) {
      // With clipWidth 240 the indent is 20, so a row with both texts puts the label at x = 20 and
      // ends the value 20 pixels from the right edge.
      int indent = clipWidth / 12;
      int labelId = this.items[index][1];
      int value = this.items[index][2];
      engine.setFontBank(itemFont);
      String valueText = null;
      String labelText = null;
      boolean showArrows = false;
      // Types 0 and 1 show their label string centered. Types 2 and 3 show the number, or the
      // string whose id is the value, and get side arrows only when they have no label. Type 4
      // shows Menu.labels[value].
      switch(this.items[index][0]) {
      case 0:
      case 1:
         if(labelId >= 0) {
            valueText = engine.getString(labelId);
         }
         break;
      case 2:
         valueText = String.valueOf(value);
         if(labelId >= 0) {
            labelText = engine.getString(labelId);
            break;
         }

         showArrows = true;
         break;
      case 3:
         if(value >= 0) {
            valueText = engine.getString(value);
         }

         if(labelId >= 0) {
            labelText = engine.getString(labelId);
            break;
         }

         showArrows = true;
         break;
      case 4:
         if(value >= 0) {
            valueText = Menu.labels[value];
         }

         if(labelId >= 0) {
            labelText = engine.getString(labelId);
         }
         break;
      default:
         break;
      }

      int valueWidth = 0;
      int valueX = 0;
      int labelX = 0;
      if(valueText != null) {
         valueWidth = engine.getStringWidth(valueText);
         if(labelText != null) {
            valueX = clipWidth - indent - valueWidth;
            labelX = indent;
         } else {
            valueX = (clipWidth - valueWidth) / 2;
         }
      }

      if(highlight && selected) {
         // The bar is valueWidth + 8 wide and centered on the screen even when the value is
         // right-aligned beside a label. It is drawn before the text so the text stays on top.
         int barWidth = valueWidth + 8;
         int barX = (clipWidth - barWidth) / 2;
         drawBands(barX, y, barWidth, Menu.borderColors);
         if(showArrows) {
            // The left arrow ends exactly at barX; the right one starts one pixel past the bar's
            // right edge.
            engine.drawStringAt(barX - engine.getStringWidth(this.leftMark), y, this.leftMark);
            engine.drawStringAt(barX + barWidth + 1, y, this.rightMark);
         }
      }

      if(valueText != null) {
         engine.drawStringAt(valueX, y, valueText);
      }

      if(labelText != null) {
         engine.drawStringAt(labelX, y, labelText);
      }

   }
}
