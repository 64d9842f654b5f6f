/**
 * Fixed pitch sprite whose scaled screen position is worked out once at construction, so each
 * frame only subtracts the camera offset. draw paints frame 0 at once and also passes the same
 * spot to queueDraw.
 */
public final class Marker extends GameObject {
   private int screenX;
   private int screenY;
   private int worldY;

   public Marker(int x, int worldY) {
      this.worldY = worldY;
      this.screenX = MathTables.scaleUp(x) >> 8;
      this.screenY = MathTables.scaleUp(worldY) >> 8;
   }

   public final int getDepth() {
      // Returns the unscaled world y, not screenY.
      return this.worldY;
   }

   public final void draw() {
      engine.setActiveBank(Match.pitchBank);
      int x = this.screenX - Camera.camX;
      int y = this.screenY - Camera.camY;
      engine.drawBankImage(x, y, 0);
      super.queueDraw(Match.pitchBank, x, y, 0);
   }

   public final void drawHighlight() {
      engine.setActiveBank(Match.pitchBank);
      // frame 1 is the highlight; draw() draws frame 0
      engine.drawBankImage(this.screenX - Camera.camX, this.screenY - Camera.camY, 1);
   }
}
