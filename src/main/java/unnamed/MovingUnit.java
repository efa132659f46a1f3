/*
 * Holds the state shared by map units (fixed-point position, facing, pending one-tile step,
 * sector) and moves them over the 80 by 80 tile map held by GameCanvas. Units are placed through
 * setTile or setPosition, or through arriveFrom when they enter from another sector. stepTowards
 * runs a best-first search on the static occupancy grid, using the canvas's path arrays as its
 * node list, then takes the first step, turns toward it and claims the destination cell. canHit
 * and canReach test a target against per-facing range tables plus a line-of-sight count, and
 * updateVisibility decides whether the unit shows in the view window. Subclasses supply
 * onPositionSet and updateState.
 */
package unnamed;

public abstract class MovingUnit {
   public int kind;
   // position in hundredths of a pixel; a tile is 12 x 6 pixels
   public int posX;
   public int posY;
   // offset of the next tile on the current path
   public int stepX;
   public int stepY;
   public int speed;
   /**
    * Set only by setSpeed, to speed scaled by the 6-to-12 tile height-to-width ratio.
    */
   public int verticalSpeed;
   // facing: 0 is up, then clockwise in eight steps
   public int direction;
   public int health;
   public int morale;
   public boolean visible;
   /**
    * The sector this unit belongs to; inOtherSector compares it with the canvas's current sector.
    */
   public int sectorX;
   public int sectorY;
   public int timer;
   /**
    * Signed turn request from turnToward, twice the number of eighth turns, negative for
    * clockwise; faceTowards ignores new targets while it is non-zero.
    */
   public int turnSteps;
   /**
    * Selects which formula getRenderX and getRenderY use; the constructor and stepTowards set it
    * to true.
    */
   public boolean stepping;
   public int group;
   private final GameCanvas canvas;

   /**
    * A negative x asks for a random spawn tile and y is then ignored; otherwise (x, y) is a tile
    * coordinate. Every unit starts facing 5 with health 100, morale 0 and no pending step.
    */
   public MovingUnit(GameCanvas canvas, int x, int y) {
      this.canvas = canvas;
      this.timer = 0;
      this.stepX = 0;
      this.stepY = 0;
      this.direction = 5;
      this.health = 100;
      this.morale = 0;
      if (x < 0) {
         boolean blocked;
         // pick random free tiles until one is away from tiles 95/96 and from every zone
         do {
            // Guesses lie between 5 and 75, leaving a margin for the 5 by 5 scan below, which
            // reads two tiles past the chosen cell on every side.
            this.setPosition(canvas.findFreeTile(GameCanvas.randomRange(5, 75), GameCanvas.randomRange(5, 75), true));
            blocked = false;
            int cellX = tileX();
            int cellY = tileY();

            search:
            for(int offsetX = -2; offsetX <= 2; ++offsetX) {
               for(int offsetY = -2; offsetY <= 2; ++offsetY) {
                  int tile = canvas.tileMap[cellY + offsetY][cellX + offsetX];
                  // The first tile 95 or 96 ends both loops at once.
                  if (tile == 95 || tile == 96) {
                     blocked = true;
                     break search;
                  }
               }
            }

            if (!blocked) {
               for(int zone = 0; zone < canvas.zoneCount; ++zone) {
                  // Each zone's width and height are passed as twice the size minus one, e.g. a
                  // zone 3 wide is tested with extent 5.
                  if (GameCanvas.insideZone(cellX, cellY, canvas.zoneX[zone], canvas.zoneY[zone], canvas.zoneWidth[zone] * 2 - 1, canvas.zoneHeight[zone] * 2 - 1)) {
                     blocked = true;
                     break;
                  }
               }
            }
         } while(blocked);
      } else {
         this.setTile(x, y);
      }

      this.stepping = true;
   }

   /**
    * Puts the unit on the side of the map it enters through. A larger canvas sector X than the
    * sector left gives column 0, a smaller one gives column 79. On an axis that did not change, a
    * unit with morale of -100 or lower keeps its tile, others go to 40. E.g. leaving sector (2, 3)
    * for canvas sector (3, 3) gives column 0 and row 40.
    */
   public void arriveFrom(int fromSectorX, int fromSectorY) {
      int deltaX = this.canvas.sectorX - fromSectorX;
      int deltaY = this.canvas.sectorY - fromSectorY;
      int arrivalX;
      if (deltaX > 0) {
         arrivalX = 0;
      } else if (deltaX < 0) {
         arrivalX = 79;
      } else if (this.morale <= -100) {
         arrivalX = this.tileX();
      } else {
         arrivalX = 40;
      }

      int arrivalY;
      if (deltaY > 0) {
         arrivalY = 0;
      } else if (deltaY < 0) {
         arrivalY = 79;
      } else if (this.morale <= -100) {
         arrivalY = this.tileY();
      } else {
         arrivalY = 40;
      }

      int tile = this.canvas.findFreeTile(arrivalX, arrivalY, true);
      // findFreeTile packs a tile as y * 1000 + x; e.g. 12034 is tile x 34, y 12, giving posX
      // 40800 and posY 7200.
      this.posX = tile % 1000 * 12 * 100;
      this.posY = tile / 1000 * 6 * 100;
   }

   /**
    * While stepping this is the tile plus the pending step. Otherwise a positive offset rounds up
    * one tile and a negative one is ignored. E.g. tile 10 with stepX -1 gives 9 while stepping and
    * 10 when not.
    */
   public final int getRenderX() {
      if (this.stepping) {
         return this.tileX() + this.stepX;
      } else {
         return this.stepX > 0 ? this.tileX() + 1 : this.tileX();
      }
   }

   public final int getRenderY() {
      if (this.stepping) {
         return this.tileY() + this.stepY;
      } else {
         return this.stepY > 0 ? this.tileY() + 1 : this.tileY();
      }
   }

   /**
    * Maps only the signs of dx and dy to the eight facings, with y growing downward: (1, -1) gives
    * 1, (0, 1) gives 4, (-1, 0) gives 6. (0, 0) falls through to 4.
    */
   public static int directionOf(int dx, int dy) {
      if (dx < 0) {
         if (dy < 0) {
            return 7;
         } else {
            return dy == 0 ? 6 : 5;
         }
      } else if (dx == 0) {
         return dy < 0 ? 0 : 4;
      } else if (dy < 0) {
         return 1;
      } else {
         return dy == 0 ? 2 : 3;
      }
   }

   /**
    * Squared tile distance, so thresholds are squared too: 2 or less means the same or a
    * neighbouring tile.
    */
   public final int distanceSquared(MovingUnit other) {
      int dx = this.tileX() - other.tileX();
      int dy = this.tileY() - other.tileY();
      return dx * dx + dy * dy;
   }

   /**
    * stepTowards compares this with its minDistance, so minDistance is a squared tile count.
    */
   public final int distanceSquaredTo(int x, int y) {
      int dx = this.tileX() - x;
      int dy = this.tileY() - y;
      return dx * dx + dy * dy;
   }

   // Best-first search over the 80x80 occupancy grid; cells on the search list hold 10000 + node index.
   public final void stepTowards(int targetX, int targetY, int minDistance) {
      // Plans only when no step is pending, the target lies on the map and the squared distance is
      // at least minDistance; otherwise nothing changes.
      if (this.stepX == 0 && this.stepY == 0) {
         if (targetX >= 0 && targetY >= 0 && targetX < 80 && targetY < 80) {
            if (this.distanceSquaredTo(targetX, targetY) >= minDistance) {
               byte startX = (byte)this.tileX();
               byte startY = (byte)this.tileY();
               int lastNode = 0;
               // Border rows and columns are closed off below, so targets on them move one tile
               // inward, e.g. (0, 79) becomes (1, 78).
               if (targetX == 0) {
                  targetX = 1;
               }

               if (targetY == 0) {
                  targetY = 1;
               }

               if (targetX == 79) {
                  targetX = 78;
               }

               if (targetY == 79) {
                  targetY = 78;
               }

               // The search writes node marks over the target cell, so its old content is put back
               // at the end.
               short savedCell = GameCanvas.occupancy[targetX][targetY];

               // close the map border
               int index;
               for(index = 0; index < 80; ++index) {
                  // Only empty border cells are marked, so cells already occupied keep their
                  // values; the cleanup resets only cells equal to 10300.
                  if (GameCanvas.occupancy[index][0] == 0) {
                     GameCanvas.occupancy[index][0] = 10300;
                  }

                  if (GameCanvas.occupancy[index][80 - 1] == 0) {
                     GameCanvas.occupancy[index][80 - 1] = 10300;
                  }
               }

               for(index = 0; index < 80; ++index) {
                  if (GameCanvas.occupancy[0][index] == 0) {
                     GameCanvas.occupancy[0][index] = 10300;
                  }

                  if (GameCanvas.occupancy[80 - 1][index] == 0) {
                     GameCanvas.occupancy[80 - 1][index] = 10300;
                  }
               }

               // Node 0 is the start at cost 0; being the only node, it is chosen first whatever
               // its heuristic.
               this.canvas.pathX[0] = startX;
               this.canvas.pathY[0] = startY;
               this.canvas.pathHeuristic[0] = 15000;
               this.canvas.pathCost[0] = 0;
               GameCanvas.occupancy[startX][startY] = 10000;
               int bestNode;
               int distance;

               while(true) {
                  // 300 is the node cap and also means no open node was found. distance starts
                  // above 2, so the loop ends as a success only when a node near the target is
                  // added.
                  int bestHeuristic = 2000000;
                  bestNode = 300;
                  distance = 30000;

                  for(int node = 0; node <= lastNode; ++node) {
                     if (this.canvas.pathHeuristic[node] >= 0 && this.canvas.pathHeuristic[node] < bestHeuristic) {
                        bestHeuristic = this.canvas.pathHeuristic[node];
                        bestNode = node;
                     }
                  }

                  // No open node is left: the target cannot be reached, and no step is set.
                  if (bestNode == 300) {
                     break;
                  }

                  int current = bestNode;
                  boolean expanded = false;

                  for(int dir = 0; dir < 8; ++dir) {
                     int dx = GameCanvas.dirDx(dir);
                     int dy = GameCanvas.dirDy(dir);
                     int nextX = this.canvas.pathX[current] + dx;
                     int nextY = this.canvas.pathY[current] + dy;
                     // Skips cells off the map, cells holding 255 and the 10300 border marks.
                     if (nextX < 0 || nextX > 80 - 1 || nextY < 0 || nextY > 80 - 1 || GameCanvas.occupancy[nextX][nextY] == 255 || GameCanvas.occupancy[nextX][nextY] >= 10300) {
                        continue;
                     }

                     int cost;
                     // Diagonal moves cost 14 and straight ones 10, about ten times the Euclidean
                     // length.
                     if (dx != 0 && dy != 0) {
                        cost = 14;
                     } else {
                        cost = 10;
                     }

                     // The cell is already a node: only its cost is lowered if this route is
                     // cheaper, and no node is added. bestNode is reused here as a scratch index.
                     if (GameCanvas.occupancy[nextX][nextY] >= 10000) {
                        bestNode = GameCanvas.occupancy[nextX][nextY] - 10000;
                        if (this.canvas.pathCost[current] + cost < this.canvas.pathCost[bestNode]) {
                           this.canvas.pathCost[bestNode] = (short)(this.canvas.pathCost[current] + cost);
                        }
                        continue;
                     }

                     // The heuristic is the plain squared distance to the target, so the node
                     // nearest the target is expanded next, not the cheapest one.
                     distance = (nextX - targetX) * (nextX - targetX) + (nextY - targetY) * (nextY - targetY);
                     // Node indices stay below 300; reaching the cap ends the search without a
                     // path.
                     if (lastNode + 1 >= 300) {
                        break;
                     }

                     ++lastNode;
                     this.canvas.pathX[lastNode] = (byte)(this.canvas.pathX[current] + dx);
                     this.canvas.pathY[lastNode] = (byte)(this.canvas.pathY[current] + dy);
                     this.canvas.pathHeuristic[lastNode] = (short)distance;
                     this.canvas.pathCost[lastNode] = (short)(this.canvas.pathCost[current] + cost);
                     GameCanvas.occupancy[this.canvas.pathX[lastNode]][this.canvas.pathY[lastNode]] = (short)(10000 + lastNode);
                     expanded = true;
                     // A new node within one tile of the target (squared distance 2 or less) ends
                     // the search at once.
                     if (distance <= 2) {
                        break;
                     }
                  }

                  // A node is closed, by negating its heuristic, only on a round where it adds
                  // nothing. An expanding node is picked again until all its free neighbours are
                  // nodes.
                  if (!expanded) {
                     this.canvas.pathHeuristic[current] = (short)(-Math.abs(this.canvas.pathHeuristic[current]));
                  } else if (distance <= 2) {
                     break;
                  }

                  if (lastNode + 1 >= 300) {
                     break;
                  }
               }

               if (distance <= 2) {
                  // walk back along the cheapest nodes until next to the start
                  int cellX = targetX;
                  int cellY = targetY;

                  // Each pass moves to the neighbour node with the lowest cost and stops once the
                  // cell is within one tile of the start. E.g. start (10, 10) and target (14, 10)
                  // on open ground walk 14, 13, 12, 11 and stop with step (1, 0).
                  for(; (cellX - startX) * (cellX - startX) + (cellY - startY) * (cellY - startY) > 2; cellX = this.canvas.pathX[bestNode], cellY = this.canvas.pathY[bestNode]) {
                     int bestCost = 2000000;

                     for(int dir = 0; dir < 8; ++dir) {
                        int dx = GameCanvas.dirDx(dir);
                        int dy = GameCanvas.dirDy(dir);
                        if (GameCanvas.occupancy[cellX + dx][cellY + dy] < 10300 && GameCanvas.occupancy[cellX + dx][cellY + dy] >= 10000) {
                           int node = GameCanvas.occupancy[cellX + dx][cellY + dy] - 10000;
                           if (this.canvas.pathCost[node] < bestCost) {
                              bestNode = node;
                              bestCost = this.canvas.pathCost[node];
                           }
                        }
                     }
                  }

                  // The walk stops within one tile of the start, so each step component lies
                  // between -1 and 1.
                  this.stepX = cellX - startX;
                  this.stepY = cellY - startY;
                  this.faceTowards(cellX, cellY);
                  this.updateState();
               }

               // Cleanup runs whether or not a path was found: border marks first, then every node
               // cell, then the start and target cells.
               for(index = 0; index < 80; ++index) {
                  if (GameCanvas.occupancy[index][0] == 10300) {
                     GameCanvas.occupancy[index][0] = 0;
                  }

                  if (GameCanvas.occupancy[index][80 - 1] == 10300) {
                     GameCanvas.occupancy[index][80 - 1] = 0;
                  }
               }

               for(index = 0; index < 80; ++index) {
                  if (GameCanvas.occupancy[0][index] == 10300) {
                     GameCanvas.occupancy[0][index] = 0;
                  }

                  if (GameCanvas.occupancy[80 - 1][index] == 10300) {
                     GameCanvas.occupancy[80 - 1][index] = 0;
                  }
               }

               for(index = 0; index <= lastNode; ++index) {
                  GameCanvas.occupancy[this.canvas.pathX[index]][this.canvas.pathY[index]] = 0;
               }

               // The start cell stays occupied and the step's destination is claimed as well, so
               // other searches avoid both. With no path the step is zero and this marks the
               // unit's own tile again. clearOccupied later frees the pair.
               GameCanvas.occupancy[startX][startY] = 255;
               GameCanvas.occupancy[targetX][targetY] = savedCell;
               GameCanvas.occupancy[this.tileX() + this.stepX][this.tileY() + this.stepY] = 255;
               this.stepping = true;
            }
         }
      }
   }

   /**
    * While stepping, getRenderX and getRenderY give the destination, and subtracting the step
    * gives the origin, which are the two cells stepTowards marked.
    */
   public final void clearOccupied() {
      int x = this.getRenderX();
      int y = this.getRenderY();
      GameCanvas.occupancy[x][y] = 0;
      GameCanvas.occupancy[x - this.stepX][y - this.stepY] = 0;
   }

   public final int tileX() {
      // Pixel position divided by tile size; e.g. posX 40800 gives 408 pixels, tile 34.
      return this.posX / 12 / 100;
   }

   /**
    * Same conversion with 6-pixel rows, e.g. posY 7200 is 72 pixels, row 12.
    */
   public final int tileY() {
      return this.posY / 6 / 100;
   }

   /**
    * updateVisibility treats a negative region as always visible.
    */
   public final int getRegion() {
      return this.canvas.regionAt(this.tileX(), this.tileY());
   }

   public abstract void onPositionSet(int x, int y);

   /**
    * Firing-arc test for tile (x, y) within 12 columns and 20 rows. The own tile counts, and a
    * neighbour counts unless it lies opposite the facing. Farther tiles must fall in the column
    * range the hit table gives for the row offset under the current facing, with obstaclesBetween
    * returning 0. Facings 5, 6 and 7 mirror 3, 2 and 1 by negating and swapping the table bounds.
    */
   public final boolean canHit(int x, int y) {
      int dx = x - this.tileX();
      int dy = y - this.tileY();
      if (dx >= -12 && dx <= 12 && dy >= -20 && dy <= 20) {
         if (dx == 0 && dy == 0) {
            return true;
         } else if (dx * dx + dy * dy <= 2) {
            return !(dx == -GameCanvas.dirDx(this.direction) && dy == -GameCanvas.dirDy(this.direction));
         } else {
            switch(this.direction) {
            case 0:
               // Facing up covers only rows above the unit; the table row 20 - dy then runs from
               // 21 to 40 for dy -1 to -20.
               if (dy > -1) {
                  return false;
               }

               if (dx >= GameCanvas.hitRangeVertical[20 - dy][0] && dx <= GameCanvas.hitRangeVertical[20 - dy][1]) {
                  if (this.canvas.obstaclesBetween(x, y, this.tileX(), this.tileY()) == 0) {
                     return true;
                  }

                  return false;
               }
               break;
            case 1:
               // Diagonal facings accept both signs of dy; the row index 20 - dy spans 0 to 40,
               // and only the table decides which rows count.
               if (dx >= GameCanvas.hitRangeDiagonal[20 - dy][0] && dx <= GameCanvas.hitRangeDiagonal[20 - dy][1]) {
                  if (this.canvas.obstaclesBetween(x, y, this.tileX(), this.tileY()) == 0) {
                     return true;
                  }

                  return false;
               }
               break;
            case 2:
               if (dx < 1) {
                  return false;
               }

               // Horizontal arcs are symmetric about the unit's row, so dy is folded to its
               // absolute value, e.g. dy -3 reads row 23.
               if (dy < 0) {
                  dy = -dy;
               }

               if (dx >= GameCanvas.hitRangeHorizontal[20 + dy][0] && dx <= GameCanvas.hitRangeHorizontal[20 + dy][1]) {
                  if (this.canvas.obstaclesBetween(x, y, this.tileX(), this.tileY()) == 0) {
                     return true;
                  }

                  return false;
               }
               break;
            case 3:
               if (dx >= GameCanvas.hitRangeDiagonal[20 + dy][0] && dx <= GameCanvas.hitRangeDiagonal[20 + dy][1]) {
                  if (this.canvas.obstaclesBetween(x, y, this.tileX(), this.tileY()) == 0) {
                     return true;
                  }

                  return false;
               }
               break;
            case 4:
               if (dy < 1) {
                  return false;
               }

               if (dx >= GameCanvas.hitRangeVertical[20 + dy][0] && dx <= GameCanvas.hitRangeVertical[20 + dy][1]) {
                  if (this.canvas.obstaclesBetween(x, y, this.tileX(), this.tileY()) == 0) {
                     return true;
                  }

                  return false;
               }
               break;
            case 5:
               if (dx >= -GameCanvas.hitRangeDiagonal[20 + dy][1] && dx <= -GameCanvas.hitRangeDiagonal[20 + dy][0]) {
                  if (this.canvas.obstaclesBetween(x, y, this.tileX(), this.tileY()) == 0) {
                     return true;
                  }

                  return false;
               }
               break;
            case 6:
               if (dx > -1) {
                  return false;
               }

               if (dy < 0) {
                  dy = -dy;
               }

               if (dx >= -GameCanvas.hitRangeHorizontal[20 + dy][1] && dx <= -GameCanvas.hitRangeHorizontal[20 + dy][0]) {
                  if (this.canvas.obstaclesBetween(x, y, this.tileX(), this.tileY()) == 0) {
                     return true;
                  }

                  return false;
               }
               break;
            case 7:
               if (dx >= -GameCanvas.hitRangeDiagonal[20 - dy][1] && dx <= -GameCanvas.hitRangeDiagonal[20 - dy][0]) {
                  if (this.canvas.obstaclesBetween(x, y, this.tileX(), this.tileY()) == 0) {
                     return true;
                  }

                  return false;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   public final void markOccupied() {
      GameCanvas.occupancy[this.tileX()][this.tileY()] = 255;
   }

   /**
    * faceTowards and updateVisibility rely on this indirectly: units outside the current sector
    * are never shown.
    */
   public final boolean inOtherSector() {
      return this.sectorX != this.canvas.sectorX || this.sectorY != this.canvas.sectorY;
   }

   public final void setPosition(int position) {
      this.setTile(position % 1000, position / 1000);
   }

   public final void setTile(int tx, int ty) {
      this.posX = tx * 12 * 100;
      this.posY = ty * 6 * 100;
   }

   /**
    * Moves the facing one eighth, wrapping 7 to 0 and 0 to 7, then lets the subclass react through
    * updateState.
    */
   public final void rotate(boolean counterClockwise) {
      if (counterClockwise) {
         --this.direction;
      } else {
         ++this.direction;
      }

      if (this.direction < 0) {
         this.direction = 7;
      }

      if (this.direction > 7) {
         this.direction = 0;
      }

      this.updateState();
   }

   /**
    * Records the shorter way round without changing direction. A gap of -4 to 4 gives -2 times the
    * gap, and larger gaps go the other way. E.g. 2 to 4 gives -4, 1 to 7 gives (8 - 6) * 2 = 4,
    * and 7 to 1 gives (6 - 8) * 2 = -4.
    */
   public final void turnToward(int targetDirection) {
      int turnDelta = targetDirection - direction;
      if (turnDelta < 5 && turnDelta > -5) {
         this.turnSteps = -turnDelta * 2;
      } else if (turnDelta > 0) {
         this.turnSteps = (8 - turnDelta) * 2;
      } else {
         this.turnSteps = (-turnDelta - 8) * 2;
      }
   }

   /**
    * The own tile counts as a neighbour, and directionOf then gives facing 4. For farther targets
    * direction is overwritten while facings 0 to 7 are tried with canReach, then restored. If none
    * reaches, newDir is 8, which turnToward handles like facing 0, e.g. from facing 3 turnSteps
    * becomes 6.
    */
   public final void faceTowards(int x, int y) {
      if (turnSteps != 0) {
         return;
      }

      final int dx = x - tileX();
      final int dy = y - tileY();

      // The target is the own tile or a neighbouring one
      if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
         final int dir = directionOf(dx, dy);
         turnToward(dir);
         return;
      }

      // Look for the first facing from which the target can be reached
      final int saved = direction;

      direction = 0;

      while (direction < 8) {
         if (canReach(x, y)) {
            break;
         }

         direction++;
      }

      final int newDir = direction;
      direction = saved;
      turnToward(newDir);
   }

   public final void setSpeed(int speed) {
      this.speed = speed;
      // Integer division: speed 5 gives 30 / 12 = 2.
      this.verticalSpeed = speed * 6 / 12;
   }

   /**
    * The same arc test as canHit, using the reach tables: 8 columns, 15 rows, rows indexed around
    * 15. Here the own tile is refused, and neighbours get no special case. faceTowards uses it to
    * pick a facing.
    */
   public final boolean canReach(int x, int y) {
      final int dx = x - tileX();
      int dy = y - tileY();

      // is (x, y) within reach?
      if (dx >= -8 && dx <= 8 && dy >= -15 && dy <= 15) {
         if (dx == 0 && dy == 0) {
            return false;
         }

         switch (direction) {
            case 0:
               if (dy > -1) {
                  return false;
               }

               if (dx >= GameCanvas.reachRangeVertical[15 - dy][0] && dx <= GameCanvas.reachRangeVertical[15 - dy][1]) {
                  return this.canvas.obstaclesBetween(x, y, tileX(), tileY()) == 0;
               }
               break;

            case 1:
               if (dx >= GameCanvas.reachRangeDiagonal[15 - dy][0] && dx <= GameCanvas.reachRangeDiagonal[15 - dy][1]) {
                  return this.canvas.obstaclesBetween(x, y, tileX(), tileY()) == 0;
               }
               break;

            case 2:
               if (dx < 1) {
                  return false;
               }

               if (dy < 0) {
                  dy = -dy;
               }

               if (dx >= GameCanvas.reachRangeHorizontal[15 + dy][0] && dx <= GameCanvas.reachRangeHorizontal[15 + dy][1]) {
                  return this.canvas.obstaclesBetween(x, y, tileX(), tileY()) == 0;
               }
               break;

            case 3:
               if (dx >= GameCanvas.reachRangeDiagonal[15 + dy][0] && dx <= GameCanvas.reachRangeDiagonal[15 + dy][1]) {
                  return this.canvas.obstaclesBetween(x, y, tileX(), tileY()) == 0;
               }
               break;

            case 4:
               if (dy < 1) {
                  return false;
               }

               if (dx >= GameCanvas.reachRangeVertical[15 + dy][0] && dx <= GameCanvas.reachRangeVertical[15 + dy][1]) {
                  return this.canvas.obstaclesBetween(x, y, tileX(), tileY()) == 0;
               }
               break;

            case 5:
               if (dx >= -GameCanvas.reachRangeDiagonal[15 + dy][1] && dx <= -GameCanvas.reachRangeDiagonal[15 + dy][0]) {
                  return this.canvas.obstaclesBetween(x, y, tileX(), tileY()) == 0;
               }
               break;

            case 6:
               if (dx > -1) {
                  return false;
               }

               if (dy < 0) {
                  dy = -dy;
               }

               if (dx >= -GameCanvas.reachRangeHorizontal[15 + dy][1] && dx <= -GameCanvas.reachRangeHorizontal[15 + dy][0]) {
                  return this.canvas.obstaclesBetween(x, y, tileX(), tileY()) == 0;
               }
               break;

            case 7:
               if (dx >= -GameCanvas.reachRangeDiagonal[15 - dy][1] && dx <= -GameCanvas.reachRangeDiagonal[15 - dy][0]) {
                  return this.canvas.obstaclesBetween(x, y, tileX(), tileY()) == 0;
               }
         }
      }

      return false;
   }

    public abstract void updateState();

    /**
     * Visible only in the current sector, with the pixel position between viewX - 48 and viewX +
     * 180 and between viewY - 24 and viewY + 235, and with a region that is negative or marked
     * visible by the canvas.
     */
    public final void updateVisibility() {
        final int x = posX / 100;
        final int y = posY / 100;
        // Cleared first so every early return leaves the unit hidden.
        visible = false;
        if (inOtherSector()) {
            return;
        }
        if (y + 24 >= canvas.viewY && y - 35 - 24 <= canvas.viewY + 176 && x + 48 >= canvas.viewX && x - 48 <= canvas.viewX + 132) {
            final int region = getRegion();
            if (region < 0 || canvas.regionVisible[region]) {
                visible = true;
            }
        }
    }
}
