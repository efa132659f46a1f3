/*
 * Drives the whole game under MicroEmulator's headless runner. start boots the MIDlet with a
 * record store kept in memory or in files and waits until the canvas is loaded; tearDown quits any
 * MIDlet still running. Tests lock the canvas while they move units with put, as tick does, then
 * act through keyPressed and poll results with waitFor. calmEnemies parks the four enemies first
 * so their timers never fire and the middle of the map is free.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Container.JAlliance;

/**
 * Each test starts the MIDlet as MicroEmulator does and plays one job through the canvas's keys.
 */
public class GameTest {
   private JAlliance midlet;
   private GameCanvas canvas;

   private void start(String rms) throws Exception {
      Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "Container.JAlliance"});
      this.midlet = (JAlliance)MIDletBridge.getCurrentMIDlet();
      this.canvas = this.midlet.canvas;
      waitFor(() -> this.canvas.loaded);
   }

   /**
    * Returns once the emulator no longer reports this MIDlet as current.
    */
   private void quit() throws Exception {
      this.midlet.quit();
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != this.midlet);
   }

   @After
   public void tearDown() throws Exception {
      // Skips a MIDlet the test has quit already.
      if (this.midlet != null && MIDletBridge.getCurrentMIDlet() == this.midlet) {
         quit();
      }
   }

   private static void waitFor(BooleanSupplier condition) throws InterruptedException {
      // Each wait fails the test after 30 seconds; polling every 20 ms is finer than one 40 ms
      // tick.
      long end = System.currentTimeMillis() + 30000;
      while(!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   private Soldier squad(int index) {
      return (Soldier)this.canvas.units.elementAt(index);
   }

   /**
    * Frees the old tile before moving and marks the new one, so each unit holds one mark; clearing
    * steps and turns keeps a walk or turn from carrying on. Callers hold the canvas lock.
    */
   private static Soldier put(Soldier unit, int x, int y) {
      unit.clearOccupied();
      unit.stepX = 0;
      unit.stepY = 0;
      unit.turnSteps = 0;
      unit.setTile(x, y);
      unit.markOccupied();
      return unit;
   }

   /** Stills the enemies and sets them down in a row at the top of the map, out of the way. */
   private Soldier[] calmEnemies() {
      synchronized(this.canvas) {
         Soldier[] enemies = new Soldier[4];
         for(int index = 0; index < 4; ++index) {
            // Enemies are units 3 to 6, after the three squad units; they go to (3, 3), (6, 3),
            // (9, 3) and (12, 3).
            enemies[index] = put(squad(3 + index), 3 + index * 3, 3);
            // tick counts timer down one per tick, so from Integer.MAX_VALUE it never reaches 0
            // within a test.
            enemies[index].timer = Integer.MAX_VALUE;
         }
         return enemies;
      }
   }

   private void press(int keyCode) {
      this.canvas.keyPressed(keyCode);
   }

   /**
    * Moves the cursor one tile per key, x first, then y, then presses the action; getKeyCode turns
    * a game action into a key code keyPressed reads.
    */
   private void pressAt(int x, int y, int action) throws InterruptedException {
      while(this.canvas.cursorX != x || this.canvas.cursorY != y) {
         int dx = x - this.canvas.cursorX;
         int dy = y - this.canvas.cursorY;
         press(this.canvas.getKeyCode(dx > 0 ? Canvas.RIGHT : dx < 0 ? Canvas.LEFT : dy > 0 ? Canvas.DOWN : Canvas.UP));
      }
      Thread.sleep(150); // a tick or more, so what is seen follows the view
      press(this.canvas.getKeyCode(action));
   }

   private int takenTiles() {
      int taken = 0;
      for(int x = 0; x < 80; ++x) {
         for(int y = 0; y < 80; ++y) {
            // A 255 mark on a non-wall tile is a unit's tile.
            if (GameCanvas.occupancy[x][y] == 255 && this.canvas.tileMap[y][x] != '#') {
               ++taken;
            }
         }
      }
      return taken;
   }

   @Test
   public void startShowsSquadNearCentreAndEnemiesAwayFromZonesAndTiles95And96() throws Exception {
      start("memory");
      synchronized(this.canvas) {
         // Three squad units and the four enemies of the first visit.
         assertEquals(7, this.canvas.units.size());
         for(int index = 0; index < 7; ++index) {
            Soldier unit = squad(index);
            int x = unit.tileX();
            int y = unit.tileY();
            assertEquals(index < 3 ? 0 : 1, unit.group);
            assertEquals(255, GameCanvas.occupancy[x][y]);
            if (unit.group == 0) {
               // Each squad unit starts within one tile of (40, 40), diagonals included.
               assertTrue(unit.distanceSquaredTo(40, 40) <= 2);
            } else {
               for(int zone = 0; zone < this.canvas.zoneCount; ++zone) {
                  assertFalse(GameCanvas.insideZone(x, y, this.canvas.zoneX[zone], this.canvas.zoneY[zone], this.canvas.zoneWidth[zone], this.canvas.zoneHeight[zone]));
               }
               // The 5 by 5 square round an enemy holds no tile 95 or 96.
               for(int dy = -2; dy <= 2; ++dy) {
                  for(int dx = -2; dx <= 2; ++dx) {
                     int tile = this.canvas.tileMap[y + dy][x + dx];
                     assertTrue(tile != 95 && tile != 96);
                  }
               }
            }
         }
      }
   }

   @Test
   public void exitEndsTheLoopAndTheMidlet() throws Exception {
      start("memory");
      quit();
      assertTrue(this.canvas.exitRequested);
   }

   @Test
   public void exitSavesTheSectorThatTheNextStartResumesIn() throws Exception {
      start("file");
      synchronized(this.canvas) {
         this.canvas.sectorX = 3;
         this.canvas.sectorY = -2;
      }
      quit();
      start("file");
      assertEquals(3, this.canvas.sectorX);
      assertEquals(-2, this.canvas.sectorY);
      // enterSector gives the restored sector to the squad too.
      assertEquals(3, squad(0).sectorX);
   }

   @Test
   public void orderedUnitWalksRoundTheWallAndFreesTheTilesItLeft() throws Exception {
      start("memory");
      calmEnemies();
      Soldier unit = this.canvas.selected;
      synchronized(this.canvas) {
         put(unit, 2, 2);
      }
      // too far for the search's 300 nodes: no step yet, and the game goes on
      pressAt(77, 77, Canvas.FIRE);
      Thread.sleep(200);
      synchronized(this.canvas) {
         assertEquals(2, unit.tileX());
         // Between (45, 34) and (49, 34) stands the wall at x 47, so the unit must walk round it.
         put(unit, 45, 34);
      }
      pressAt(49, 34, Canvas.FIRE);
      waitFor(() -> unit.tileX() == 49 && unit.tileY() == 34 && !unit.walking);
      synchronized(this.canvas) {
         // Seven units and seven marked tiles: every tile left on the way was freed.
         assertEquals(7, takenTiles());
         assertEquals(-1, unit.orderX);
      }
   }

   @Test
   public void turnKeysTurnTheSelectedUnit() throws Exception {
      start("memory");
      Soldier unit = this.canvas.selected;
      int direction = unit.direction;
      press(Canvas.KEY_NUM3);
      // KEY_NUM3 turns one facing clockwise; two KEY_NUM1 presses then end one facing
      // anticlockwise of the start.
      assertEquals((direction + 1) % 8, unit.direction);
      press(Canvas.KEY_NUM1);
      press(Canvas.KEY_NUM1);
      assertEquals((direction + 7) % 8, unit.direction);
   }

   @Test
   public void enteringARoomRevealsItAndTheEnemyInIt() throws Exception {
      start("memory");
      Soldier enemy = calmEnemies()[0];
      synchronized(this.canvas) {
         put(enemy, 13, 13);
         put(this.canvas.selected, 15, 24);
      }
      // The enemy in the room round (13, 13) stays hidden until the squad reveals that room.
      pressAt(15, 19, Canvas.FIRE);
      assertFalse(enemy.visible);
      waitFor(() -> this.canvas.regionVisible[this.canvas.regionAt(13, 13)] && enemy.visible);
      // out of the view it is hidden again
      pressAt(40, 60, Canvas.UP);
      waitFor(() -> !enemy.visible);
   }

   @Test
   public void fireHitsOnlyInTheConeAndNotThroughAWall() throws Exception {
      start("memory");
      Soldier[] enemies = calmEnemies();
      Soldier unit = this.canvas.selected;
      synchronized(this.canvas) {
         // Direction 2 faces right, along +x.
         put(unit, 45, 41).direction = 2;
         put(enemies[0], 50, 42);
         put(enemies[1], 40, 41);
      }
      // (50, 42) lies 5 tiles right and 1 down, inside the right-facing cone, so the shot lands.
      pressAt(50, 42, Canvas.FIRE);
      assertTrue(enemies[0].health < 100);
      // behind: no hit, the unit turns toward it instead
      pressAt(40, 41, Canvas.FIRE);
      assertEquals(100, enemies[1].health);
      // faceTowards turns over several ticks; once turnSteps is 0 the unit faces left and can hit
      // (40, 41).
      waitFor(() -> unit.turnSteps == 0 && unit.canHit(40, 41));
      // through the wall at x 47: no hit
      synchronized(this.canvas) {
         put(unit, 45, 34).direction = 2;
         put(enemies[2], 49, 34);
      }
      pressAt(49, 34, Canvas.FIRE);
      assertEquals(100, enemies[2].health);
   }

   @Test
   public void anEnemyAtNoHealthLeavesTheMap() throws Exception {
      start("memory");
      Soldier enemy = calmEnemies()[0];
      synchronized(this.canvas) {
         put(this.canvas.selected, 45, 41).direction = 2;
         // Any hit of 5 to 15 kills at health 1.
         put(enemy, 48, 41).health = 1;
      }
      pressAt(48, 41, Canvas.FIRE);
      assertEquals(0, enemy.health);
      assertFalse(this.canvas.units.contains(enemy));
      // fire cleared the dead enemy's tile.
      assertEquals(0, GameCanvas.occupancy[48][41]);
   }

   @Test
   public void enemiesFireAtTheNearestSquadUnitOrWalkTowardIt() throws Exception {
      start("memory");
      Soldier[] enemies = calmEnemies();
      synchronized(this.canvas) {
         // From the enemy at (60, 40) the squared distances are 18 to squad 0, 98 to squad 1 and
         // far more to squad 2, so squad 0 is its target.
         put(squad(0), 57, 43);
         put(squad(1), 53, 47);
         put(squad(2), 20, 30);
         // Direction 5 faces down-left, toward (57, 43).
         put(enemies[0], 60, 40).direction = 5;
         // With timer 0, the next tick counts it to -1 and calls answer.
         enemies[0].timer = 0;
      }
      waitFor(() -> squad(0).health < 100);
      assertEquals(100, squad(1).health);
      // behind the wall it cannot hit, so it walks
      synchronized(this.canvas) {
         put(enemies[0], 3, 3).timer = Integer.MAX_VALUE;
         put(squad(2), 45, 34);
         // Squad 2 at (45, 34) is now nearest to (49, 34), at a squared distance of 16, and the
         // wall at x 47 blocks the shot.
         put(enemies[1], 49, 34).direction = 6;
         enemies[1].timer = 0;
      }
      waitFor(() -> enemies[1].walking);
      assertEquals(100, squad(2).health);
   }

   @Test
   public void theSquadAtTheEastBorderEntersTheSectorToTheEast() throws Exception {
      start("memory");
      Soldier[] enemies = calmEnemies();
      synchronized(this.canvas) {
         // From (76, 20) the order goes to (79, 24) on the east edge.
         put(this.canvas.selected, 76, 20);
      }
      // on the slant, so the search expands tiles next to the border
      pressAt(79, 24, Canvas.FIRE);
      waitFor(() -> this.canvas.sectorX == 1);
      Thread.sleep(200);
      synchronized(this.canvas) {
         assertEquals(0, this.canvas.sectorY);
         for(int index = 0; index < 3; ++index) {
            assertEquals(1, squad(index).sectorX);
            // Arrivals from the west stand within the first four columns.
            assertTrue(squad(index).tileX() <= 3);
            assertEquals(255, GameCanvas.occupancy[squad(index).tileX()][squad(index).tileY()]);
         }
         // The old enemies stay in units, hidden and holding no tile; units 7 to 10 are the new
         // sector's enemies.
         for(int index = 0; index < 4; ++index) {
            assertFalse(enemies[index].visible);
            assertEquals(0, GameCanvas.occupancy[enemies[index].tileX()][3]);
            assertEquals(1, squad(7 + index).sectorX);
         }
      }
   }
}
