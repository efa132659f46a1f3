package unnamed;

/**
 * A unit of the squad (group 0) or an enemy (group 1): turns as turnSteps asks, walks the steps
 * that stepTowards gives, and follows the order it is given.
 */
public class Soldier extends MovingUnit {
   // the tile the unit is ordered to, orderX -1 when it has no order
   public int orderX = -1;
   public int orderY;
   // what is drawn: the facing as a line from the body, and a walking stride
   public int lookX;
   public int lookY;
   public boolean walking;
   private final GameCanvas canvas;

   public Soldier(GameCanvas canvas, int x, int y, int group) {
      super(canvas, x, y);
      this.canvas = canvas;
      this.group = group;
      this.sectorX = canvas.sectorX;
      this.sectorY = canvas.sectorY;
      this.setSpeed(200);
      this.updateState();
   }

   /**
    * One tick: a turn goes one facing every two counts; then a step moves the unit toward its
    * next tile; then an order asks stepTowards for the next step.
    */
   public void update() {
      // Each facing takes two ticks: turnSteps 4 counts 3, 2, 1, 0 and turns at 2 and 0.
      if (this.turnSteps < 0) {
         if (++this.turnSteps % 2 == 0) {
            this.rotate(false);
         }
      } else if (this.turnSteps > 0) {
         if (--this.turnSteps % 2 == 0) {
            this.rotate(true);
         }
      } else if (this.stepX != 0 || this.stepY != 0) {
         int x = this.getRenderX();
         int y = this.getRenderY();
         // Positions are in hundredths of a pixel; within one tick's move of its render tile, the
         // unit snaps onto that tile.
         if (Math.abs(x * 12 * 100 - this.posX) <= this.speed && Math.abs(y * 6 * 100 - this.posY) <= this.verticalSpeed) {
            // still short of the tile, so clearOccupied frees both the tile left and this one
            this.clearOccupied();
            this.setTile(x, y);
            this.stepX = 0;
            this.stepY = 0;
            this.markOccupied();
            this.updateState();
            this.onPositionSet(x, y);
         } else {
            this.stepping = false;
            this.posX += this.stepX * this.speed;
            this.posY += this.stepY * this.verticalSpeed;
         }
      } else if (this.orderX >= 0) {
         this.stepTowards(this.orderX, this.orderY, 1);
         if (this.stepX == 0 && this.stepY == 0) {
            // no step: on the order's tile already (a tile short of the border), or no way yet
            this.onPositionSet(this.tileX(), this.tileY());
         }
      }
   }

   public void onPositionSet(int x, int y) {
      int region = this.canvas.regionAt(x, y);
      if (this.group == 0 && region >= 0) {
         this.canvas.regionVisible[region] = true;
      }

      // stepTowards stops a tile short of the border, where the order ends too
      if (this.orderX >= 0 && x == Math.max(1, Math.min(78, this.orderX)) && y == Math.max(1, Math.min(78, this.orderY))) {
         // An order on column or row 0 or 79 crosses: 0 gives -1, 79 gives 1, and anything between
         // gives 0, so order 79, 24 gives travel(1, 0).
         if (this.group == 0 && (this.orderX % 79 == 0 || this.orderY % 79 == 0)) {
            this.canvas.travel(this.orderX == 0 ? -1 : this.orderX / 79, this.orderY == 0 ? -1 : this.orderY / 79);
         }

         this.orderX = -1;
      }
   }

   public void updateState() {
      // The facing line runs 6 pixels across and 4 down per step, so direction 3 draws 6, 4.
      this.lookX = GameCanvas.dirDx(this.direction) * 6;
      this.lookY = GameCanvas.dirDy(this.direction) * 4;
      this.walking = this.stepX != 0 || this.stepY != 0;
   }
}
