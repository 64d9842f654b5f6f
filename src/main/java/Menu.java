/**
 * Base for the on-screen menus: rows of integer items with a selected index, a title string id and
 * two soft-key label ids. It also holds static helpers that paint colour bands one pixel row per
 * colour. handleInput moves the selection, steps item values and turns confirm and back keys into
 * result codes. Subclasses implement draw and finish with drawFrame. The engine, clip size, cheat
 * progress and labels are static, so every menu shares them.
 */
public abstract class Menu {
   public static GameEngine engine;
   public static boolean cheatEnabled = false;
   /**
    * Keys recordCheat expects in this order; cheatIndex counts the matches and reaches 6 once the
    * whole sequence has been entered.
    */
   public static final int[] cheatSequence = new int[]{1, 2, 3, 3, 4, 2};
   public static int cheatIndex = 0;
   protected int flags;
   /**
    * Texts shown by type-4 items, indexed by the item's value.
    */
   public static String[] labels = new String[8];
   public int[][] items = null;
   protected int itemCount;
   public int selected;
   public int titleId;
   public int rightLabelId = -1;
   public int leftLabelId = -1;
   public static int clipWidth;
   public static int clipHeight;
   /**
    * Each list is drawn one entry per pixel row, so its length is the band height: 20 rows for
    * bgColors at the top, 16 for gradientColors at the bottom, 18 for borderColors under a
    * selection.
    */
   public static final int[] bgColors = new int[]{13738101, 13738101, 13738101, 13738101, 13738101, 13738101, 13738101, 13738101, 13738101, 13738101, 13738101, 13738101, 13474155, 13275744, 12945489, 12614978, 13209693, 14927017, 11169594, 5387548};
   public static final int[] borderColors = new int[]{5387548, 11169594, 14927017, 13209693, 12614978, 12945489, 13275744, 13474155, 13738101, 13738101, 13474155, 13275744, 12945489, 12614978, 13209693, 14927017, 11169594, 5387548};
   public static final int[] gradientColors;

   static {
      gradientColors = new int[]{5387548, 11169594, 14927017, 13209693, 12614978, 12945489, 13275744, 13474155, 13738101, 13738101, 13738101, 13738101, 13738101, 13738101, 13738101, 13738101};
   }

   public static final void drawRows(int y, int[] colors) {
      drawBands(0, y, GameScreen.screenWidth, colors);
   }

   public static final void drawBands(int x, int y, int width, int[] colors) {
      for(int i = 0; i < colors.length; ++i) {
         engine.setColor(colors[i]);
         engine.drawLine(x, y + i, x + width - 1, y + i);
      }

   }

   public Menu(int titleId, int flags, int leftLabelId, int rightLabelId) {
      // Each constructor refreshes the shared static engine, so the static drawing helpers work
      // only after some menu has been built.
      engine = GameEngine.getInstance();
      this.titleId = titleId;
      this.flags = flags;
      this.leftLabelId = leftLabelId;
      this.rightLabelId = rightLabelId;
   }

   /**
    * Only width and height are kept; x and y are ignored. Subclasses center and wrap against these
    * values, so they must be set before draw.
    */
   public static final void setClip(int x, int y, int width, int height) {
      clipWidth = width;
      clipHeight = height;
   }

   public final boolean hasFlag(int flag) {
      if((this.flags & flag) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final int size() {
      if(this.items != null) {
         return this.items.length;
      } else {
         return 0;
      }
   }

   // steps the item value by its increment, wrapping within [min, max]
   private void scrollItem(int index, int direction) {
      int[] item = this.items[index];
      int range = item[4] - item[3];
      int value = item[2] + direction * item[5];
      // Wrapping moves by range + step, not by range. With min 0, max 10 and step 2, stepping down
      // from 0 gives -2 + 12 = 10, and stepping up from 10 gives 12 - 12 = 0.
      if(value < item[3]) {
         value += range + item[5];
      }

      if(value > item[4]) {
         value -= range + item[5];
      }

      item[2] = value;
   }

   public final void scrollAndWrap(int index, int direction) {
      // Flag 512 keeps type-3 items distinct: the chosen item keeps stepping in the same direction
      // until no two type-3 items share a value. Only the moved item changes.
      if(this.hasFlag(512)) {
         boolean unique;
         do {
            this.scrollItem(index, direction);
            unique = true;

            for(int i = 0; i < this.items.length - 1; ++i) {
               for(int j = i + 1; j < this.items.length; ++j) {
                  if(this.items[i][0] == 3 && this.items[j][0] == 3 && this.items[i][2] == this.items[j][2]) {
                     unique = false;
                  }
               }
            }
         } while(!unique);

      } else {
         this.scrollItem(index, direction);
      }
   }

   private void recordCheat(int key) {
      // A key that is not the next expected one leaves cheatIndex unchanged.
      if(cheatEnabled && cheatIndex < cheatSequence.length && cheatSequence[cheatIndex] == key) {
         ++cheatIndex;
      }

   }

   /**
    * Handles at most one key per call, checked in the order 3, 4, 1, 2, 11, then the confirm keys.
    * It returns -1 when there is nothing to report, 998 for the left soft key, 999 for the right
    * one, or the value of the selected type-0 item.
    */
   public int handleInput() {
      int result = -1;
      if(engine.isKeyJustPressed(3)) {
         if(this.items != null) {
            do {
               // Steps toward lower indices and passes over type-1 rows; going below 0 adds
               // itemCount and stops there.
               --this.selected;
               if(this.selected < 0) {
                  this.selected += this.itemCount;
                  break;
               }
            } while(this.items[this.selected][0] == 1);

            this.recordCheat(3);
            return result;
         }
      } else {
         if(engine.isKeyJustPressed(4)) {
            if(this.items != null) {
               do {
                  ++this.selected;
                  if(this.selected >= this.itemCount) {
                     this.selected -= this.itemCount;
                     break;
                  }
               } while(this.items[this.selected][0] == 1);

               this.recordCheat(4);
               return result;
            }

            return result;
         }

         if(engine.isKeyJustPressed(1)) {
            if(this.items != null) {
               // Only number (2) and string-id (3) items change value. The key still counts toward
               // the cheat sequence for every item type.
               switch(this.items[this.selected][0]) {
               case 2:
               case 3:
                  this.scrollAndWrap(this.selected, -1);
                  break;
               default:
                  break;
               }

               this.recordCheat(1);
               return result;
            }

            return result;
         }

         if(engine.isKeyJustPressed(2)) {
            if(this.items != null) {
               switch(this.items[this.selected][0]) {
               case 2:
               case 3:
                  this.scrollAndWrap(this.selected, 1);
                  break;
               default:
                  break;
               }

               this.recordCheat(2);
               return result;
            }

            return result;
         }

         if(engine.isKeyJustPressed(11)) {
            if(this.leftLabelId != -1) {
               result = 998;
            }

            return result;
         }

         // Any of keys 5 to 10 confirms, but only while a right label id is set. A selected type-0
         // item returns its own value instead of 999.
         if((engine.isKeyJustPressed(10) || engine.isKeyJustPressed(5) || engine.isKeyJustPressed(6) || engine.isKeyJustPressed(7) || engine.isKeyJustPressed(8) || engine.isKeyJustPressed(9)) && this.rightLabelId != -1) {
            if(this.items != null && this.items[this.selected][0] == 0) {
               result = this.items[this.selected][2];
               return result;
            }

            result = 999;
         }
      }

      return result;
   }

   public final void drawFrame() {
      drawRows(0, bgColors);
      // The title is drawn after the top band so it sits on it, centered at y = 1 in the bold
      // font.
      if(this.titleId != -1) {
         engine.setFontBank(MathTables.boldFont);
         String title = engine.getString(this.titleId);
         engine.drawStringAt(GameScreen.screenWidth / 2 - engine.getStringWidth(title) / 2, 1, title);
      }

      drawRows(GameScreen.screenHeight - gradientColors.length, gradientColors);
      engine.setFontBank(MathTables.plainFont);
      // Soft-key labels sit one pixel above the bottom edge: the left one at x = 1, the right one
      // right-aligned with a 2-pixel margin.
      if(this.leftLabelId >= 0) {
         engine.drawStringAt(1, GameScreen.screenHeight - engine.getFontHeight() - 1, engine.getString(this.leftLabelId));
      }

      if(this.rightLabelId >= 0) {
         String label = engine.getString(this.rightLabelId);
         engine.drawStringAt(GameScreen.screenWidth - engine.getStringWidth(label) - 2, GameScreen.screenHeight - engine.getFontHeight() - 1, label);
      }

   }

   public abstract void draw(int font, int altFont);
}
