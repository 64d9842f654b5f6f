/**
 * a sprite fixed in world space; its screen position is computed once and only the camera offset
 * is applied per frame
 */
public final class Marker extends GameObject {
   private int screenX;
   private int screenY;
   private int spriteId;

   public Marker(int x, int spriteId) {
      this.spriteId = spriteId;
      this.screenX = MathTables.scaleUp(x) >> 8;
      this.screenY = MathTables.scaleUp(spriteId) >> 8;
   }

   public final int getKind() {
      return this.spriteId;
   }

   public final void update() {
      canvas.setActiveBank(Match.pitchBank);
      int x = this.screenX - Camera.camX;
      int y = this.screenY - Camera.camY;
      canvas.drawBankImage(x, y, 0);
      super.queueDraw(Match.pitchBank, x, y, 0);
   }

   public final void drawHighlight() {
      canvas.setActiveBank(Match.pitchBank);
      // frame 1 is the highlight; update draws frame 0
      canvas.drawBankImage(this.screenX - Camera.camX, this.screenY - Camera.camY, 1);
   }
}
