/*
 * Runs a real-time squad game on an 80 by 80 tile map. run restores the saved sector from the
 * record store, builds the squad and enters the sector, then ticks every unit and repaints about
 * every 40 ms until exitRequested is set, and finally saves the sector. enterSector rebuilds
 * tileMap, occupancy and the zones from one map resource for every sector, and adds enemies once
 * per sector key. tick, keyPressed and paint are synchronized on the canvas, so unit moves, player
 * orders and drawing do not interleave. Shots from either side go through fire, which removes dead
 * units and reselects.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import Container.JAlliance;

/**
 * Runs the game: loads the sector's map, moves the units, takes the keys and draws the view.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
   // [x][y]: 0 free, 255 a wall or a unit; stepTowards marks its search from 10000
   public static short[][] occupancy = new short[80][80];
   // row 20 + dy (hit) or 15 + dy (reach) holds {min dx, max dx} of a cone
   public static int[][] hitRangeVertical = new int[41][];
   /**
    * A diagonal row above the middle holds {1, 0}, an empty range since its minimum exceeds its
    * maximum, so this cone covers only rows level with or below its unit.
    */
   public static int[][] hitRangeDiagonal = new int[41][];
   public static int[][] hitRangeHorizontal = new int[41][];
   /**
    * Reach tables have 31 rows with middle 15 and a sideways limit of 8; the row count, not that
    * limit, bounds dy.
    */
   public static int[][] reachRangeVertical = new int[31][];
   public static int[][] reachRangeDiagonal = new int[31][];
   public static int[][] reachRangeHorizontal = new int[31][];
   /**
    * Direction 0 is up and each step turns one eighth clockwise: 2 is right (1, 0), 4 down (0, 1),
    * 6 left (-1, 0).
    */
   private static final int[] STEP_X = {0, 1, 1, 1, 0, -1, -1, -1};
   private static final int[] STEP_Y = {-1, -1, 0, 1, 1, 1, 0, -1};
   private static final Random random = new Random();

   /**
    * run's loop ends once this is true, then saves the sector and calls notifyDestroyed.
    */
   public boolean exitRequested = false;
   /**
    * Set by run after the squad and sector exist, even if loading threw; paint draws only the
    * loading text until then.
    */
   public boolean loaded = false;
   // [y][x]: the map file's characters: '#' a wall, 'a' to 'z' the floor of a room
   public byte[][] tileMap = new byte[80][80];
   /**
    * zoneX to zoneHeight hold one rectangle per zone, read from the numbers after the map.
    */
   public int zoneCount;
   public int[] zoneX;
   public int[] zoneY;
   public int[] zoneWidth;
   public int[] zoneHeight;
   /**
    * enterSector keys visited sectors by "x,y", and run saves and restores these as two ints in
    * record 1.
    */
   public int sectorX;
   public int sectorY;
   // stepTowards' node lists of 300 nodes
   public byte[] pathX = new byte[300];
   public byte[] pathY = new byte[300];
   public short[] pathHeuristic = new short[300];
   public short[] pathCost = new short[300];
   /**
    * Indexed by regionAt, 'a' as 0 to 'z' as 25; replaced on each sector entry, so every room
    * starts dark.
    */
   public boolean[] regionVisible = new boolean[26];
   // the top-left pixel of the 132 x 176 view
   public int viewX;
   public int viewY;
   /**
    * The cursor tile, kept in 0..79; FIRE acts on it.
    */
   public int cursorX;
   public int cursorY;
   // the squad first, then the enemies of every sector visited
   public Vector units = new Vector();
   /**
    * Null when selectNext finds no squad unit; paint and keyPressed check for that.
    */
   public Soldier selected;
   private final JAlliance midlet;
   /**
    * Holds a key for each sector that has had its enemies added, so coming back adds none.
    */
   private final Hashtable visitedSectors = new Hashtable();
   private RecordStoreOpener saved;

   static {
      fillCones(hitRangeVertical, hitRangeDiagonal, hitRangeHorizontal, 12);
      fillCones(reachRangeVertical, reachRangeDiagonal, reachRangeHorizontal, 8);
   }

   public GameCanvas(JAlliance midlet) {
      this.midlet = midlet;
      this.addCommand(new Command("Exit", Command.EXIT, 1));
      this.setCommandListener(this);
   }

   /**
    * Each cone spans 45 degrees either side of its facing on screen, where a tile is twice as
    * wide as high: vertical for up and down, horizontal for right, diagonal for down-right.
    */
   private static void fillCones(int[][] vertical, int[][] diagonal, int[][] horizontal, int reach) {
      int middle = vertical.length / 2;
      for(int row = 0; row < vertical.length; ++row) {
         int dy = Math.abs(row - middle);
         // Example for the hit tables: row 24 gives dy 4, so vertical {-2, 2}, horizontal {2, 12}
         // and, below the middle, diagonal {0, 12}; row 16 also gives dy 4 but diagonal {1, 0}.
         vertical[row] = new int[] {-(dy / 2), dy / 2};
         horizontal[row] = new int[] {(dy + 1) / 2, reach};
         diagonal[row] = row < middle ? new int[] {1, 0} : new int[] {0, reach};
      }
   }

   public static int dirDx(int direction) {
      return STEP_X[direction];
   }

   public static int dirDy(int direction) {
      return STEP_Y[direction];
   }

   /**
    * Both ends are included: randomRange(5, 15) gives one of 11 values; max below min makes
    * Random.nextInt throw.
    */
   public static int randomRange(int min, int max) {
      return min + random.nextInt(max - min + 1);
   }

   /**
    * Half-open: the zone covers zoneX to zoneX + width - 1, so a width of 0 contains nothing.
    */
   public static boolean insideZone(int x, int y, int zoneX, int zoneY, int width, int height) {
      return x >= zoneX && y >= zoneY && x < zoneX + width && y < zoneY + height;
   }

   /**
    * run does the loading, ticking and saving on this new thread.
    */
   public void startLoading() {
      new Thread(this).start();
   }

   /**
    * Exit is the only command added, so any command quits.
    */
   public void commandAction(Command command, Displayable displayable) {
      this.midlet.quit();
   }

   public void run() {
      this.saved = new RecordStoreOpener(this, "JAlliance");
      try {
         // With no saved record the sector stays at (0, 0) from the field defaults.
         if (this.saved.countRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.saved.store.getRecord(1)));
            this.sectorX = in.readInt();
            this.sectorY = in.readInt();
         }

         // Locked so tick, keyPressed and paint, which are synchronized, cannot see the squad
         // before enterSector has placed it.
         synchronized(this) {
            for(int index = 0; index < 3; ++index) {
               this.units.addElement(new Soldier(this, 40, 40, 0));
            }

            // The current sector is passed as its own origin, since at start there is no sector
            // the squad came from.
            this.enterSector(this.sectorX, this.sectorY);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Set even after a failure, so the loop and painting still start.
      this.loaded = true;
      while(!this.exitRequested) {
         this.tick();
         this.repaint();
         try {
            Thread.sleep(40);
         } catch (InterruptedException e) {
         }
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(this.sectorX);
         out.writeInt(this.sectorY);
         byte[] data = bytes.toByteArray();
         // Record ids in a record store begin at 1, so the first addRecord makes the record 1 that
         // run reads at the next start.
         if (this.saved.store.getNumRecords() == 0) {
            this.saved.store.addRecord(data, 0, data.length);
         } else {
            this.saved.store.setRecord(1, data, 0, data.length);
         }

         this.saved.store.closeRecordStore();
      } catch (Exception e) {
         // without a store the sector is not kept
      }

      this.midlet.notifyDestroyed();
   }

   /**
    * Loads the sector's map with its walls and its units taken in occupancy, sets the squad down
    * as arrivals from the sector (fromX, fromY), and gives a sector its enemies on the first visit.
    */
   private void enterSector(int fromX, int fromY) throws IOException {
      // Every sector reads the same map; only the units and the visited state differ between
      // sectors.
      InputStream in = this.getClass().getResourceAsStream("/sector.txt");
      for(int y = 0; y < 80; ++y) {
         for(int x = 0; x < 80; ++x) {
            this.tileMap[y][x] = (byte)in.read();
            // Rebuilding occupancy from walls alone drops every unit mark from the previous sector
            // before units are marked again.
            occupancy[x][y] = (short)(this.tileMap[y][x] == '#' ? 255 : 0);
         }

         // Skips one byte after each row of 80 tiles, the row's line end.
         in.read();
      }

      // After the map come the zone count and four numbers per zone: x, y, width and height.
      this.zoneCount = readNumber(in);
      this.zoneX = new int[this.zoneCount];
      this.zoneY = new int[this.zoneCount];
      this.zoneWidth = new int[this.zoneCount];
      this.zoneHeight = new int[this.zoneCount];
      for(int zone = 0; zone < this.zoneCount; ++zone) {
         this.zoneX[zone] = readNumber(in);
         this.zoneY[zone] = readNumber(in);
         this.zoneWidth[zone] = readNumber(in);
         this.zoneHeight[zone] = readNumber(in);
      }

      in.close();
      this.regionVisible = new boolean[26];
      // backwards, so the enemies already here are taken before the squad is set down
      for(int index = this.units.size() - 1; index >= 0; --index) {
         Soldier unit = (Soldier)this.units.elementAt(index);
         // Only the squad changes sector: each member gets the new sector, loses its step and
         // order, and is set down by arriveFrom relative to the sector left.
         if (unit.group == 0) {
            unit.sectorX = this.sectorX;
            unit.sectorY = this.sectorY;
            unit.stepX = 0;
            unit.stepY = 0;
            unit.orderX = -1;
            unit.arriveFrom(fromX, fromY);
         }

         if (!unit.inOtherSector()) {
            unit.markOccupied();
         }
      }

      String sector = this.sectorX + "," + this.sectorY;
      // Enemies are appended after everything already in units, so the squad stays at the front of
      // the list.
      if (this.visitedSectors.get(sector) == null) {
         this.visitedSectors.put(sector, sector);
         for(int index = 0; index < 4; ++index) {
            Soldier enemy = new Soldier(this, -1, 0, 1);
            enemy.markOccupied();
            this.units.addElement(enemy);
         }
      }

      // With selected null, selectNext starts at index 0, so the first squad unit is selected and
      // the view moves to it.
      this.selected = null;
      this.selectNext();
   }

   private static int readNumber(InputStream in) throws IOException {
      // Skips non-digits, reads the digits as a decimal number and consumes the first non-digit
      // after them; at the end of the stream it returns 0. Example: " 12 5" gives 12, then 5.
      int c = in.read();
      while(c != -1 && (c < '0' || c > '9')) {
         c = in.read();
      }

      int value = 0;
      while(c >= '0' && c <= '9') {
         value = value * 10 + c - '0';
         c = in.read();
      }

      return value;
   }

   /**
    * The living squad leaves for the neighbouring sector (dx, dy).
    */
   void travel(int dx, int dy) {
      // enterSector needs the sector left to place the arrivals, so it is kept before the step;
      // onPositionSet calls this from inside tick, so the canvas lock is already held.
      int fromX = this.sectorX;
      int fromY = this.sectorY;
      this.sectorX += dx;
      this.sectorY += dy;
      try {
         this.enterSector(fromX, fromY);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   synchronized void tick() {
      // A copy, because fire can remove units and travel can add enemies during the loop; a unit
      // killed earlier in the same tick is still in the copy, but its health of 0 keeps it from
      // acting.
      Soldier[] list = new Soldier[this.units.size()];
      this.units.copyInto(list);
      for(int index = 0; index < list.length; ++index) {
         Soldier unit = list[index];
         if (unit.health > 0 && !unit.inOtherSector()) {
            // Only enemies count timer down; at 0 or below they act through answer, which resets
            // it.
            if (unit.group != 0 && --unit.timer <= 0) {
               this.answer(unit);
            }

            unit.update();
         }

         unit.updateVisibility();
      }
   }

   /**
    * An enemy takes the nearest squad unit: it fires when it can hit it, else it walks toward it.
    */
   private void answer(Soldier enemy) {
      // The next action comes 50 to 100 ticks later, about 2 to 4 seconds at the loop's 40 ms
      // sleep.
      enemy.timer = randomRange(50, 100);
      Soldier target = null;
      for(int index = 0; index < this.units.size(); ++index) {
         Soldier unit = (Soldier)this.units.elementAt(index);
         // Ties keep the squad unit that comes earlier in units.
         if (unit.group == 0 && (target == null || enemy.distanceSquared(unit) < enemy.distanceSquared(target))) {
            target = unit;
         }
      }

      if (target != null) {
         if (enemy.canHit(target.tileX(), target.tileY())) {
            this.fire(target);
         } else {
            // When stepTowards leaves no step, the enemy at least turns toward its target.
            enemy.stepTowards(target.tileX(), target.tileY(), 3);
            if (enemy.stepX == 0 && enemy.stepY == 0) {
               enemy.faceTowards(target.tileX(), target.tileY());
            }
         }
      }
   }

   /**
    * Used for both sides; damage is 5 to 15 inclusive, so a unit at 1 health always dies, is
    * clamped to 0, loses its tile and leaves units.
    */
   private void fire(Soldier target) {
      target.health -= randomRange(5, 15);
      if (target.health <= 0) {
         target.health = 0;
         target.clearOccupied();
         this.units.removeElement(target);
         // selected is already out of units here, so selectNext's indexOf gives -1 and its search
         // starts at index 0.
         if (target == this.selected) {
            this.selectNext();
         }
      }
   }

   private void selectNext() {
      // Searches forward from the selection, wrapping round, for a group 0 unit. Example: 7 units
      // with the selection at index 2 try 3, 4, 5, 6, then 0, which is taken when 3 to 6 are
      // enemies. An empty list skips the loop, so the modulo never divides by zero.
      int index = this.units.indexOf(this.selected);
      this.selected = null;
      for(int next = 1; next <= this.units.size(); ++next) {
         Soldier unit = (Soldier)this.units.elementAt((index + next) % this.units.size());
         if (unit.group == 0) {
            this.selected = unit;
            this.moveCursor(unit.tileX(), unit.tileY());
            return;
         }
      }
   }

   private void moveCursor(int x, int y) {
      this.cursorX = Math.max(0, Math.min(79, x));
      this.cursorY = Math.max(0, Math.min(79, y));
      // Centres the cursor tile: 60 is half of 132 less half a tile width, 85 half of 176 less
      // half a tile height. Example: cursor (40, 40) gives view (420, 155); cursor (79, 79) clamps
      // to (828, 304).
      this.viewX = Math.max(0, Math.min(80 * 12 - 132, this.cursorX * 12 - 60));
      this.viewY = Math.max(0, Math.min(80 * 6 - 176, this.cursorY * 6 - 85));
   }

   protected synchronized void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      // 0 cycles the selection; 1 and 3 turn the selected unit opposite ways through rotate's
      // flag.
      if (keyCode == KEY_NUM0) {
         this.selectNext();
      } else if (this.selected != null && (keyCode == KEY_NUM1 || keyCode == KEY_NUM3)) {
         this.selected.rotate(keyCode == KEY_NUM1);
      } else if (this.selected != null && action == FIRE) {
         Soldier target = null;
         for(int index = 0; index < this.units.size(); ++index) {
            Soldier unit = (Soldier)this.units.elementAt(index);
            // Matches by the drawn tile; when several enemies match, the last in units is taken.
            if (unit.group != 0 && unit.visible && unit.getRenderX() == this.cursorX && unit.getRenderY() == this.cursorY) {
               target = unit;
            }
         }

         if (target == null) {
            // Only a tile with occupancy 0, neither wall nor unit, takes an order; otherwise FIRE
            // does nothing.
            if (occupancy[this.cursorX][this.cursorY] == 0) {
               this.selected.orderX = this.cursorX;
               this.selected.orderY = this.cursorY;
            }
         } else if (this.selected.canHit(this.cursorX, this.cursorY)) {
            this.fire(target);
         } else {
            this.selected.faceTowards(this.cursorX, this.cursorY);
         }
      } else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
         this.moveCursor(this.cursorX + (action == RIGHT ? 1 : 0) - (action == LEFT ? 1 : 0), this.cursorY + (action == DOWN ? 1 : 0) - (action == UP ? 1 : 0));
      }

      this.repaint();
   }

   /**
    * A held key acts as repeated presses, so the cursor keeps moving.
    */
   protected void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   /**
    * Scans squares of growing radius round (x, y), clamped to 2..77, and returns the first fitting
    * tile packed as y * 1000 + x. Each square is scanned row by row, so the top-left-most fit
    * wins, not the nearest. Example: (40, 40) taken and (39, 39) free gives 39039. unitsBlock
    * false accepts any non-wall tile, even under a unit; with no fit the clamped start comes back.
    */
   public int findFreeTile(int x, int y, boolean unitsBlock) {
      x = Math.max(2, Math.min(77, x));
      y = Math.max(2, Math.min(77, y));
      for(int radius = 0; radius < 76; ++radius) {
         for(int tileY = Math.max(2, y - radius); tileY <= Math.min(77, y + radius); ++tileY) {
            for(int tileX = Math.max(2, x - radius); tileX <= Math.min(77, x + radius); ++tileX) {
               if (occupancy[tileX][tileY] == 0 || !unitsBlock && this.tileMap[tileY][tileX] != '#') {
                  return tileY * 1000 + tileX;
               }
            }
         }
      }

      return y * 1000 + x;
   }

   /**
    * Reads tileMap as [y][x], the reverse of occupancy's [x][y]; anything outside 'a' to 'z' gives
    * -1.
    */
   public int regionAt(int x, int y) {
      int tile = this.tileMap[y][x];
      return tile >= 'a' && tile <= 'z' ? tile - 'a' : -1;
   }

   /**
    * Counts the walls on the straight line between two tiles, the ends left out.
    */
   public int obstaclesBetween(int x1, int y1, int x2, int y2) {
      // Checks steps - 1 points between the ends, each rounded to the nearest tile, halves up, by
      // adding steps before dividing by 2 * steps. Example: (45, 34) to (49, 34) has 4 steps and
      // checks x 46, 47 and 48; neighbouring or equal tiles check nothing and give 0.
      int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
      int count = 0;
      for(int step = 1; step < steps; ++step) {
         int x = ((x1 * (steps - step) + x2 * step) * 2 + steps) / (steps * 2);
         int y = ((y1 * (steps - step) + y2 * step) * 2 + steps) / (steps * 2);
         if (this.tileMap[y][x] == '#') {
            ++count;
         }
      }

      return count;
   }

   protected synchronized void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0xFFFFFF);
      if (!this.loaded) {
         g.drawString("Loading...", this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
         return;
      }

      if (this.selected != null) {
         // Text sits at x 134, right of the 132 pixel map view.
         g.drawString("HP " + this.selected.health, 134, 0, Graphics.LEFT | Graphics.TOP);
      }

      g.drawString(this.sectorX + "," + this.sectorY, 134, 20, Graphics.LEFT | Graphics.TOP);
      // Keeps partly visible tiles and units out of the text panel.
      g.setClip(0, 0, 132, 176);
      // Covers every row and column touching the view, capped at 79.
      for(int y = this.viewY / 6; y <= Math.min(79, (this.viewY + 176) / 6); ++y) {
         for(int x = this.viewX / 12; x <= Math.min(79, (this.viewX + 132) / 12); ++x) {
            int tile = this.tileMap[y][x];
            int region = this.regionAt(x, y);
            if (tile == '#') {
               g.setColor(0x707070);
            } else if (tile == 95 || tile == 96) {
               g.setColor(0x3050C0);
            } else if (region < 0) {
               g.setColor(0x407030);
            } else {
               // a room not yet revealed stays dark
               g.setColor(this.regionVisible[region] ? 0xA08050 : 0x101010);
            }

            g.fillRect(x * 12 - this.viewX, y * 6 - this.viewY, 12, 6);
         }
      }

      for(int index = 0; index < this.units.size(); ++index) {
         Soldier unit = (Soldier)this.units.elementAt(index);
         if (unit.visible) {
            // posX and posY are hundredths of a pixel at a tile's top-left; adding 6 and 3 centres
            // on the 12 by 6 tile.
            int x = unit.posX / 100 - this.viewX + 6;
            int y = unit.posY / 100 - this.viewY + 3;
            g.setColor(unit.group == 0 ? 0x40C0FF : 0xFF4040);
            // A walking unit is drawn one pixel shorter at its top, which makes the stride.
            g.fillRect(x - 3, y - (unit.walking ? 8 : 9), 7, unit.walking ? 9 : 10);
            g.setColor(0xFFFFFF);
            // lookX and lookY are the facing's step times 6 and 4, so the line points the way the
            // unit faces.
            g.drawLine(x, y - 4, x + unit.lookX, y - 4 + unit.lookY);
            if (unit == this.selected) {
               g.drawRect(x - 5, y - 11, 10, 13);
            }
         }
      }

      g.setColor(0xFFFF00);
      // Width 11 and height 5 make drawRect cover 12 by 6 pixels, one tile.
      g.drawRect(this.cursorX * 12 - this.viewX, this.cursorY * 6 - this.viewY, 11, 5);
   }
}
