/*
 * Runs the map stage: it loads each stage's cell records, script commands and text, turns cells
 * into moving actors and static objects, and interprets stage scripts one command at a time.
 * executeCommand sets mode and prepares whatever a command needs. updateFrame is called once per
 * frame; it advances the current mode and, when that mode is done, calls executeCommand(100, 0),
 * so the next frame fetches the 6-byte command at scriptPos. paint draws the map plus the overlay
 * for the current mode. All state is static and shared: each cell's byte 9 links to actors or
 * objectData, and bits in TileMap.tileGrid are kept in step with what is shown. The map-change
 * command shows the load order: resetState, then loadStageData, loadStage and buildActors.
 */
package rpg;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;
import app.game.TileSheet;

public class StageScene {
   /**
    * Sprite sheet image for every actor, and the one below for the player; both are loaded by
    * initTables.
    */
   private static Image npcSprite;
   private static Image playerSprite;
   private static int scriptCount;
   /**
    * Number of 6-byte commands in script; mode 100 stops fetching once scriptPos reaches it.
    */
   private static int scriptLength;
   /**
    * Every command of the stage, 6 bytes each; initScript copies one cell's slice of it into
    * script.
    */
   private static byte[] scriptBank;
   /**
    * The script now running; startTitle and startBattleScript replace it with one-command scripts.
    */
   private static byte[] script;
   /**
    * Ten result slots for the running script; a battle's result is written into the slot named by
    * byte 1 of its command.
    */
   private static int[] variables;
   /**
    * Index of the next command to fetch; after a fetch it is one past the running command, which
    * is why the battle handler reads scriptPos - 1.
    */
   private static int scriptPos;
   private static int cellCount;
   /**
    * Raw 14-byte cell records; buildActors rewrites byte 9 of each record in place into a link
    * index.
    */
   private static byte[] cells;
   private static int objectCount;
   /**
    * Five bytes per object: layer and tile packed in byte 0, tile x, tile y, state bits (bit 1
    * shown, bit 0 compared with findActorAt's solid argument) and the owning cell index.
    */
   private static byte[] objectData;
   private static int actorCount;
   /**
    * Actors built from cells whose byte 9 has the high bit clear; a cell links to one as
    * actors[link - 1].
    */
   private static Player[] actors;
   public static Player player;
   public static BattleScene battle;
   /**
    * Steps between random encounters; zero turns encounters and the step regeneration in
    * tryEncounter off.
    */
   private static int encounterRate;
   /**
    * Current command code; updateFrame and paint both switch on it, and 100 means "fetch the next
    * command".
    */
   public static int mode;
   /**
    * Frame countdown used by timed modes and by the curtain of full-screen menus.
    */
   public static int delay;
   public static String[] messageLines;
   private static String[] textTable;
   /**
    * Index of the first of the two message lines shown; updateFrame advances it by two.
    */
   public static int textIndex;
   public static int textAlign;
   public static int textY;
   /**
    * Cell whose script initScript runs, and whose unit the move command moves when its first
    * argument is 1.
    */
   private static int selectedCell;
   /**
    * Zero means the move command moves the player; otherwise it holds the cell id whose unit
    * moves.
    */
   private static int selectMode;
   private static int targetCell;
   private static int scrollDir;
   private static int scrollRemaining;
   /**
    * Pixels per frame for camera scrolls; the move command reuses it to carry the top two bits of
    * the mover's tile to the arrival tile.
    */
   private static int scrollStep;
   /**
    * Maps an actor kind minus one to byte 0 of its animation data; built by initTables.
    */
   private static byte[] unitIndexMap;
   /**
    * Nine animation bytes per actor kind, 51 kinds; buildActors copies them after the unitIndexMap
    * byte.
    */
   private static byte[] terrainFlags;
   public static int scrollOffset;

   // Script commands are 6 bytes: opcode, result slot and four arguments.
   public static void executeCommand(int command, int step) {
      // Command 100 is the internal fetch state, not a script record, so its arguments stay zero
      // and step is not read.
      byte[] args = new byte[4];
      if(command != 100) {
         args[0] = script[step * 6 + 2];
         args[1] = script[step * 6 + 3];
         args[2] = script[step * 6 + 4];
         args[3] = script[step * 6 + 5];
      }

      // Setting mode first lets updateFrame and paint pick up this command on the next frame.
      mode = command;
      switch(command) {
         case 1:
            try {
               // Text ids are 1-based; any exception here is swallowed and leaves messageLines as
               // it was.
               messageLines = wrapText(textTable[args[0] - 1], 144);
            } catch (Exception e) {
               ;
            }

            textAlign = args[1];
            textIndex = 0;
            // Text starts at 208 and updateFrame raises it to the box position on the next frame.
            textY = 208;
            break;
         case 6:
            delay = args[0];
            break;
         case 16: {
            // Flag ids are 1-based and read unsigned; args[2] == 1 sets the flag and any other
            // value clears it.
            int flag = args[0] & 255;
            GameData.setFlag(flag - 1, args[2] == 1);
            if(cells != null) {
               for(int bid = 0; bid < cellCount; ++bid) {
                  int vf0 = cellField(bid, 3) & 255;
                  int vf1 = cellField(bid, 4) & 255;
                  // Cells sharing byte 0 are alternates, and only the first currently valid one is
                  // shown. Example: cells 4 and 5 share id 3 and cell 4 needs flag 7. Setting flag
                  // 7 makes cell 4 first valid, so cell 5 (now second) is hidden and 4 shown.
                  // Clearing it makes 5 first, so 4 (lower index) is hidden and 5 shown.
                  if(vf0 == flag || vf1 == flag) {
                     int on = findCellByIndex(cellField(bid, 0), 1);
                     if(isValidCell(vf0, vf1)) {
                        // A valid cell is only shown when it is the first valid cell of its id;
                        // the second valid one is the alternate that was showing before.
                        if(on == bid) {
                           int off = findCellByIndex(cellField(bid, 0), 2);
                           if(off != -1 && cellField(off, 9) != 0) {
                              setCellActive(off, false);
                           }

                           if(cellField(bid, 9) != 0) {
                              setCellActive(bid, true);
                           }
                        }
                     } else if(on != -1) {
                        if(bid < on) {
                           if(cellField(bid, 9) != 0) {
                              setCellActive(bid, false);
                           }

                           if(cellField(on, 9) != 0) {
                              setCellActive(on, true);
                           }
                        }
                     } else if(cellField(bid, 9) != 0) {
                        setCellActive(bid, false);
                     }
                  }
               }
            }
            break;
         }
         case 20: {
            // combineBytes ignores its first argument, so the amount is args[2] | args[3] << 8;
            // for example 0x10 and 0x02 give 528.
            int value = combineBytes(args[1], args[2], args[3]);
            String text = GameData.statusTexts[0] + ": +" + value;
            GameData.money += value;
            messageLines = wrapText(text, 144);
            textIndex = 0;
            textY = 208;
            break;
         }
         case 22: {
            int itemId = args[0] & 255;
            int value = combineBytes(args[2], args[3], (byte)0);
            // Item records are 11 bytes; byte 0 indexes itemTexts.
            byte itemNameId = GameData.itemTable[itemId * 11 + 0];
            // args[1] == 0 adds and any other value removes, matching the sign in the message; the
            // message is built whatever adjustInventory returns.
            adjustInventory(args[1], (short)itemId, value, GameData.inventory);
            messageLines = wrapText(GameData.itemTexts[itemNameId] + ": " + (args[1] == 0?"+":"-") + value, 144);
            textIndex = 0;
            textY = 208;
            break;
         }
         case 23: {
            int bookId = args[0] & 255;
            int value = combineBytes(args[2], args[3], (byte)0);
            byte skillId = GameData.bookTable[bookId * 4 + 0];
            // The books list uses the same count-prefixed (id, amount) layout as the item
            // inventory.
            adjustInventory(args[1], (short)bookId, value, GameData.books);
            messageLines = wrapText("兵书: + 1", 144);
            textIndex = 0;
            textY = 208;
            break;
         }
         case 24:
            // Nonzero args[1] removes character args[0] from the party, zero adds it; character
            // records are 27 bytes with the name index at byte 0.
            if(args[1] != 0) {
               messageLines = wrapText(GameData.characterNames[GameData.table[args[0] * 27 + 0]] + "  离开", 144);

               for(int bid = 0; bid < GameData.partySize; ++bid) {
                  if(GameData.slots[bid] == args[0]) {
                     // The last party slot moves into the removed one and is zeroed, keeping slots
                     // 0 to partySize - 1 packed.
                     GameData.slots[bid] = GameData.slots[GameData.partySize - 1];
                     GameData.slots[GameData.partySize - 1] = 0;
                     --GameData.partySize;
                  }
               }
            } else {
               messageLines = wrapText(GameData.characterNames[GameData.table[args[0] * 27 + 0]] + "  加入", 144);
               // The party is capped at six; a join past that still shows its message but adds no
               // one.
               if(GameData.partySize < 6) {
                  GameData.slots[GameData.partySize] = args[0];
                  ++GameData.partySize;
               }
            }

            textIndex = 0;
            textY = 208;
            break;
         case 25:
            scrollStep = 1;

            try {
               // A collection runs first, then the battle is built for battle id args[0]; any
               // exception is swallowed.
               System.gc();
               battle = new BattleScene();
               battle.initBattle(args[0]);
               battle.startBattle();
            } catch (Exception e) {
               ;
            }
            break;
         case 26: {
            int value = 0;
            GameController.shopMode = 0;

            // Counts the nonzero ids in args[1..3]; ids are copied from args[1] on, so they must
            // be packed at the front.
            for(int id = 1; id < 4; ++id) {
               if(args[id] != 0) {
                  ++value;
               }
            }

            // Shop list layout: items[0] is the count, then (id, 99) pairs. Example: args 0, 5, 9,
            // 0 give {2, 5, 99, 9, 99}.
            GameUi.items = new short[1 + value * 2];
            GameUi.items[0] = (short)value;

            for(int id = 0; id < value; ++id) {
               GameUi.items[1 + id * 2] = (short)args[id + 1];
               GameUi.items[1 + id * 2 + 1] = 99;
            }

            GameUi.selected = 0;
            // Twenty frames of curtain; paint keeps the map hidden and draws the shop only once
            // delay drops to 10 or less.
            delay = 20;
            break;
         }
         case 27:
            // Map change: args[0] is the level, args[1] and args[2] the player's tile, args[3] the
            // facing.
            TileMap.unloadLevel();
            resetState();
            TileMap.loadLevel(args[0]);
            TileMap.updateTiles();
            player.setTilePosition(args[1], args[2]);
            // The top bit of a tile is set wherever a solid unit stands; the player's new tile is
            // marked here.
            TileMap.tileGrid[args[1] + args[2] * TileMap.mapCols] |= Integer.MIN_VALUE;
            // Facing codes 2 and 3 are swapped before play uses args[3] - 1, and 0 plays sequence
            // 0. Example: 2 becomes 3, so play(2).
            if(args[3] == 2) {
               ++args[3];
            } else if(args[3] == 3) {
               --args[3];
            }

            player.play(args[3] > 0?args[3] - 1:0, true);
            player.steps = 0;
            TileMap.centerView(player);
            // Stage data must follow the level load, because buildActors writes into the new
            // tileGrid and needs the counts that loadStageData computes from zero after
            // resetState.
            loadStageData(args[0]);
            loadStage(args[0]);
            buildActors();
            delay = 20;
            break;
         case 29:
            // Camera scroll: args[0] is the direction, args[1] tiles of 16 pixels, args[2] a power
            // of two for speed. Example: 3, 4, 2 scroll 64 pixels at 4 per frame, which takes 16
            // frames.
            scrollDir = args[0];
            scrollRemaining = args[1] * 16;
            scrollStep = 1;

            for(int id = 0; id < args[2]; ++id) {
               scrollStep *= 2;
            }
            break;
         case 30:
            // Picks the mover: 0 is the player, 1 is the selected cell's unit, and otherwise it is
            // the first valid cell with id args[1].
            if(args[0] == 0) {
               selectMode = 0;
            } else if(args[0] == 1) {
               selectMode = cellField(selectedCell, 0);
               targetCell = selectedCell;
            } else {
               selectMode = args[1];
               targetCell = findCellByIndex(selectMode, 1);
            }

            scrollDir = args[2];
            scrollRemaining = args[3];
            // A positive step count walks the mover; its sequence is {row, count}, with direction
            // codes 1, 3, 4, 2 mapping to rows 0, 2, 1, 3 and other codes keeping row 0.
            if(scrollRemaining > 0) {
               int[] sequence = new int[2];
               sequence[1] = scrollRemaining;
               if(scrollDir == 1) {
                  sequence[0] = 0;
               } else if(scrollDir == 3) {
                  sequence[0] = 2;
               } else if(scrollDir == 4) {
                  sequence[0] = 1;
               } else if(scrollDir == 2) {
                  sequence[0] = 3;
               }

               if(selectMode == 0) {
                  // The player leaves its tile, so the top bit is cleared; updateFrame sets it
                  // again on arrival.
                  TileMap.tileGrid[TileMap.tileIndexAt(player.getLeftEdge(), player.getTopEdge())] &= Integer.MAX_VALUE;
                  player.setSequence(sequence, 1);
               } else {
                  byte tx = cellField(targetCell, 1);
                  byte ty = cellField(targetCell, 2);
                  // The top two bits of the mover's start tile are saved in scrollStep and
                  // cleared, then ORed into the arrival tile in updateFrame.
                  scrollStep = TileMap.tileGrid[tx + ty * TileMap.mapCols] & -1073741824;
                  TileMap.tileGrid[tx + ty * TileMap.mapCols] &= 1073741823;
                  byte unit = cellField(targetCell, 9);
                  // Only actors, whose links have the high bit clear, are given a walk; objects
                  // cannot move.
                  if(unit != 0 && (unit & 128) == 0) {
                     actors[unit - 1].setSequence(sequence, 1);
                  }
               }
            } else if(selectMode == 0) {
               // With no steps the player only turns, using play(scrollDir - 15); for example
               // scrollDir 16 plays sequence 1.
               player.play(scrollDir - 15, true);
            }
            break;
         case 41:
            GameUi.slotLevels = new int[2];
            // Byte 0 of each of the two save slots is shown on the save screen.
            GameUi.slotLevels[0] = GameData.readSaveByte(0, 0);
            GameUi.slotLevels[1] = GameData.readSaveByte(1, 0);
            GameUi.selected = 0;
            break;
         case 42:
            delay = 20;
            break;
         case 44:
            // Troop screen setup at a price of one unit of money per troop.
            GameUi.price = 1;
            GameUi.selected = 1;
            GameUi.target = 0;
            GameUi.cursor = 0;
            GameUi.scroll = 0;
            delay = 20;
            break;
         case 47:
            player.setVisible(args[0] != 0);
            break;
         case 101: {
            int value = combineBytes(args[1], args[2], args[3]);
            // The amount comes from args[2] and args[3], as in the money command.
            messageLines = wrapText("兵: +" + value, 144);
            GameData.troops += value;
            textIndex = 0;
            textY = 208;
            break;
         }
         case 102:
            // Available soldiers: args[0] is the low byte and args[1] the high byte. Example: 0x2C
            // and 0x01 give 300.
            GameUi.soldiers = args[0] & 255 | (args[1] & 255) << 8;
            GameUi.recruits = 0;
            GameUi.selected = 0;
            GameUi.target = 0;
            GameUi.cursor = 0;
            delay = 20;
            break;
         default:
            break;
      }

   }

   /**
    * A step is counted only when the tile under the player's top-left corner changes. While
    * encounters are enabled, each step restores 3 of field 21 to party members whose field 18 is
    * 11, capped at the level value from field 7.
    */
   public static boolean tryEncounter(Player player) {
      int tile = TileMap.tileIndexAt(player.getLeftEdge(), player.getTopEdge());
      if(player.lastTile != tile) {
         ++player.steps;
         player.lastTile = tile;
         if(encounterRate > 0) {
            for(int member = 0; member < GameData.partySize; ++member) {
               if(GameData.getField(member, 18) == 11) {
                  int level = GameData.getField(member, 3);
                  int maxEnergy = GameData.levelValue(GameData.getField(member, 7), level);
                  int currentEnergy = GameData.getField(member, 21);
                  GameData.setField(member, 21, currentEnergy < maxEnergy - 3?currentEnergy + 3:maxEnergy);
               }
            }
         }
      }

      // An encounter fires when steps is a positive multiple of the rate. Steps then restarts at 1
      // and a new rate is drawn, so with a new rate of 6 the next encounter comes five steps
      // later.
      if(encounterRate != 0 && player.steps % encounterRate == 0 && player.steps > 0) {
         player.steps = 1;
         encounterRate = GameCanvas.randomRange(5, 11);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Searches in a fixed order and returns a cell index, or -1: first visible, aligned actors,
    * then shown objects, then, only when solid is 0, valid cells with no unit. Actors are matched
    * by their cell's stored tile, not their live position, and solid is compared with one bit, so
    * only 0 and 1 can match.
    */
   public static int findActorAt(int tileNumber, int solid) {
      if(cells != null) {
         int id;
         if(actors != null) {
            for(id = 0; id < actors.length; ++id) {
               byte tx = cellField(actors[id].cellIndex, 1);
               byte ty = cellField(actors[id].cellIndex, 2);
               if(actors[id].isVisible() && (actors[id].flags & 1) == solid && TileMap.tileIndexAt(tx * 16, ty * 16) == tileNumber && actors[id].isAligned()) {
                  return actors[id].cellIndex;
               }
            }
         }

         if(objectData != null) {
            for(id = 0; id < objectData.length / 5; ++id) {
               byte ox = objectData[id * 5 + 1];
               byte oy = objectData[id * 5 + 2];
               byte state = objectData[id * 5 + 3];
               if((state & 2) != 0 && (state & 1) == solid && TileMap.tileIndexAt(ox * 16, oy * 16) == tileNumber) {
                  return objectData[id * 5 + 4];
               }
            }
         }

         if(solid == 0) {
            for(id = 0; id < cellCount; ++id) {
               int vf0 = cellField(id, 3) & 255;
               int vf1 = cellField(id, 4) & 255;
               byte cx = cellField(id, 1);
               byte cy = cellField(id, 2);
               if(cellField(id, 9) == 0 && TileMap.tileIndexAt(cx * 16, cy * 16) == tileNumber && isValidCell(vf0, vf1)) {
                  return id;
               }
            }

            return -1;
         }
      }

      return -1;
   }

   /**
    * A gate byte of 0 means no condition; otherwise it is a 1-based flag id that must be set, and
    * both gates must pass.
    */
   public static boolean isValidCell(int vf0, int vf1) {
      return (vf0 == 0 || GameData.isFlagSet(vf0 - 1)) && (vf1 == 0 || GameData.isFlagSet(vf1 - 1));
   }

   /**
    * Byte 12 of the selected cell is its first command in scriptBank and byte 13 its command
    * count; the slice is copied, fresh result slots are made, and mode becomes 100, so the first
    * command runs on the next frame.
    */
   public static void initScript() {
      int startIndex = cellField(selectedCell, 12) & 255;
      scriptLength = cellField(selectedCell, 13) & 255;
      scriptPos = 0;
      script = new byte[scriptLength * 6];
      System.arraycopy(scriptBank, startIndex * 6, script, 0, script.length);
      variables = new int[10];
      executeCommand(100, 0);
   }

   /**
    * Advances the current mode by one frame and clears lastAction at the end, so each key is
    * handled once.
    */
   public static void updateFrame(long ticks) {
      int height = GameUi.font.getHeight();
      switch(mode) {
         case 1:
         case 20:
         case 22:
         case 23:
         case 24:
         case 101:
            // The box target is 208 minus two lines and 12 pixels; with a height of 12 that is
            // 172, so textY moves from 208 to 172 in one frame and is clamped there.
            if(textY > 208 - height * 2 - 8 - 4) {
               textY -= height * 2 + 8 + 4;
            }

            if(textY < 208 - height * 2 - 8 - 4) {
               textY = 208 - height * 2 - 8 - 4;
            }

            // Action 8 pages two lines at a time; after the last page the message closes and the
            // script continues. Example: five lines show 0, 2 and 4, then end.
            if(GameController.lastAction == 8) {
               if(textIndex + 2 < messageLines.length) {
                  textIndex += 2;
               } else {
                  messageLines = null;
                  textAlign = 0;
                  executeCommand(100, 0);
               }
            }
            break;
         case 6:
         case 27:
            // The check reads delay before it is decremented, so delay 20 lets the script continue
            // on the 22nd frame.
            if(delay-- < 0) {
               executeCommand(100, 0);
            }
            break;
         case 25:
            try {
               if(battle != null) {
                  battle.update(ticks);
                  int result = BattleScene.battleResult;
                  if(result > 0) {
                     BattleScene.setFlag(2, 0);
                     // The slot comes from byte 1 of the battle command, which scriptPos has
                     // already passed.
                     variables[script[(scriptPos - 1) * 6 + 1]] = result;
                     battle.dispose();
                     battle = null;
                     System.gc();
                     // Result 2 swaps in the one-command game-over script, so the fetch below runs
                     // command 42.
                     if(result == 2) {
                        startTitle();
                     }

                     executeCommand(100, 0);
                  } else {
                     // While no result has been set, the key goes to the battle.
                     BattleScene.onKey(GameController.lastAction);
                  }
               }
            } catch (Exception e) {
               ;
            }
            break;
         case 26:
            if(delay-- < 0) {
               // Shop mode 0 is the buy/sell choice: cursor 0 opens buying (mode 1), otherwise
               // selling (mode 2), with rows starting at 1 or at 0 when the inventory is empty.
               if(GameController.shopMode == 0) {
                  if(GameController.lastAction == 9) {
                     GameUi.items = null;
                     executeCommand(100, 0);
                  } else if(GameController.lastAction == 8) {
                     if(GameUi.cursor == 0) {
                        GameController.shopMode = 1;
                        GameUi.selected = 1;
                     } else {
                        GameController.shopMode = 2;
                        GameUi.selected = GameData.inventory[0] > 0?1:0;
                     }
                  } else if(GameController.lastAction == 2 || GameController.lastAction == 5) {
                     GameUi.cursor = GameUi.cursor == 0?1:0;
                  }
               } else if(GameController.shopMode == 1 || GameController.shopMode == 2) {
                  if(GameController.lastAction == 9) {
                     GameController.shopMode = 0;
                     GameUi.selected = 0;
                     GameUi.target = 0;
                     GameUi.scroll = 0;
                  } else if(GameController.lastAction == 8) {
                     short itemId;
                     if(GameController.shopMode == 1) {
                        // selected is a 1-based row; itemId becomes 0 with no money or an empty
                        // inventory, so confirming does nothing.
                        itemId = GameData.money > 0?GameUi.items[1 + (GameUi.selected - 1) * 2]:(short)0;
                     } else {
                        itemId = GameData.inventory[0] > 0?GameData.inventory[1 + (GameUi.selected - 1) * 2]:(short)0;
                     }

                     if(GameUi.target == 0) {
                        // The first confirm picks an item only if it has a price; a second confirm
                        // trades when cursor is 0 and cancels otherwise.
                        if(itemId > 0 && (GameData.itemTable[itemId * 11 + 6] != 0 || GameData.itemTable[itemId * 11 + 5] != 0)) {
                           GameUi.target = GameUi.selected;
                           GameUi.cursor = 0;
                        }
                     } else if(GameUi.cursor == 0) {
                        // Price is byte 6 high and byte 5 low. Example: 1 and 0x2C give 300, and
                        // selling refunds half rounded down, 150.
                        int cost = ((GameData.itemTable[itemId * 11 + 6] & 255) << 8) + (GameData.itemTable[itemId * 11 + 5] & 255);
                        if(GameController.shopMode == 1) {
                           // A purchase goes through only when money covers it and adjustInventory
                           // accepts the unit, meaning the stack was below 9 or a free slot was
                           // found.
                           if(GameData.money >= cost && adjustInventory((byte)0, (short)itemId, 1, GameData.inventory)) {
                              GameData.money -= cost;
                              GameUi.target = 0;
                           }
                        } else {
                           int refund = cost >> 1;
                           adjustInventory((byte)1, (short)itemId, 1, GameData.inventory);
                           GameData.money += refund;
                           // A sale can empty a stack, which removes its row, so the selection is
                           // clamped to the new count.
                           if(GameUi.selected > GameData.inventory[0]) {
                              GameUi.selected = GameData.inventory[0];
                           }

                           GameUi.target = 0;
                        }

                        // The list shows three rows; scroll moves back when fewer than three rows
                        // remain below it.
                        if(GameUi.scroll > 0 && GameData.inventory[0] - GameUi.scroll < 3) {
                           --GameUi.scroll;
                        }
                     } else {
                        GameUi.target = 0;
                     }
                  } else {
                     short count;
                     if(GameController.lastAction == 1) {
                        if(GameUi.target == 0) {
                           if(GameController.shopMode == 1) {
                              count = GameUi.items[0];
                           } else {
                              count = GameData.inventory[0];
                           }

                           // Up wraps from row 1 to the last row and moves the three-row window to
                           // show it.
                           --GameUi.selected;
                           if(GameUi.selected < 1) {
                              GameUi.selected = count;
                           }

                           if(GameUi.selected < GameUi.scroll + 1) {
                              --GameUi.scroll;
                           } else if(GameUi.selected == count) {
                              GameUi.scroll = count - 3;
                              if(GameUi.scroll < 0) {
                                 GameUi.scroll = 0;
                              }
                           }
                        } else {
                           GameUi.cursor = GameUi.cursor == 0?1:0;
                        }
                     } else if(GameController.lastAction == 6) {
                        if(GameUi.target == 0) {
                           if(GameController.shopMode == 1) {
                              count = GameUi.items[0];
                           } else {
                              count = GameData.inventory[0];
                           }

                           // Down wraps from the last row to row 1 and resets the window.
                           ++GameUi.selected;
                           if(GameUi.selected > count) {
                              GameUi.selected = 1;
                           }

                           if(GameUi.selected > GameUi.scroll + 3) {
                              ++GameUi.scroll;
                           } else if(GameUi.selected == 1) {
                              GameUi.scroll = 0;
                           }
                        } else {
                           GameUi.cursor = GameUi.cursor == 0?1:0;
                        }
                     }
                  }
               }
            }
            break;
         case 29:
            if(scrollRemaining > 0) {
               if(scrollDir == 0) {
                  // Each direction clamps the view to the map, leaving a 176 by 208 pixel view
                  // inside it; scrollRemaining still drops by the full step, so a clamped scroll
                  // ends on schedule.
                  TileMap.viewOffsetY = TileMap.viewOffsetY - scrollStep > 0?TileMap.viewOffsetY - scrollStep:0;
               } else if(scrollDir == 1) {
                  TileMap.viewOffsetY = TileMap.viewOffsetY + scrollStep + 208 < TileMap.pixelHeight?TileMap.viewOffsetY + scrollStep:TileMap.pixelHeight - 208;
               } else if(scrollDir == 2) {
                  TileMap.viewOffsetX = TileMap.viewOffsetX - scrollStep > 0?TileMap.viewOffsetX - scrollStep:0;
               } else if(scrollDir == 3) {
                  TileMap.viewOffsetX = TileMap.viewOffsetX + scrollStep + 176 < TileMap.pixelWidth?TileMap.viewOffsetX + scrollStep:TileMap.pixelWidth - 176;
               }

               scrollRemaining -= scrollStep;
            } else {
               executeCommand(100, 0);
            }
            break;
         case 30:
            if(scrollRemaining > 0) {
               if(selectMode == 0) {
                  // The walk ends once the player has stopped and is tile-aligned; the top bit is
                  // set on the arrival tile and the script continues.
                  if(player.mode == 0 && player.isAligned()) {
                     TileMap.tileGrid[TileMap.tileIndexAt(player.getLeftEdge(), player.getTopEdge())] |= Integer.MIN_VALUE;
                     executeCommand(100, 0);
                  } else {
                     TileMap.moveAndUpdate(player, (Player)null, 0, ticks);
                     TileMap.centerView(player);
                  }
               } else {
                  byte unit = cellField(targetCell, 9);
                  if((unit & 128) == 0) {
                     if(actors[unit - 1].mode == 0 && actors[unit - 1].isAligned()) {
                        // The actor's arrival tile is stored back in cell bytes 1 and 2, so
                        // findActorAt and setCellActive use the new position; the saved tile bits
                        // are then restored there.
                        cells[targetCell * 14 + 1] = (byte)(actors[unit - 1].getLeftEdge() / 16);
                        cells[targetCell * 14 + 2] = (byte)(actors[unit - 1].getTopEdge() / 16);
                        TileMap.tileGrid[TileMap.tileIndexAt(actors[unit - 1].getLeftEdge(), actors[unit - 1].getTopEdge())] |= scrollStep;
                        executeCommand(100, 0);
                     } else {
                        TileMap.moveAndUpdate(actors[unit - 1], (Player)null, 0, ticks);
                     }
                  }
               }
            } else {
               executeCommand(100, 0);
            }
            break;
         case 41:
            // Actions 1 and 6 toggle between save slots 0 and 1; 9 cancels, and 8 records the
            // level and player tile and then saves into the chosen slot.
            if(GameController.lastAction != 1 && GameController.lastAction != 6) {
               if(GameController.lastAction == 9) {
                  executeCommand(100, 0);
               } else if(GameController.lastAction == 8) {
                  GameData.loadMode();
                  GameData.setPosition(TileMap.currentLevel, player.getLeftEdge() / 16, player.getTopEdge() / 16);
                  GameData.saveGame(GameUi.selected);
                  executeCommand(100, 0);
               }
            } else {
               GameUi.selected = GameUi.selected % 2 == 0?1:0;
            }
            break;
         case 42:
            // Once the game-over wait ends, mode 0 is set and control passes to controller state
            // 5.
            if(delay-- < 0) {
               mode = 0;
               GameController.setState(5);
            }
            break;
         case 44:
            if(delay-- < 0) {
               if(GameController.lastAction == 9) {
                  if(GameUi.target == 0) {
                     executeCommand(100, 0);
                  } else {
                     GameUi.target = 0;
                  }
               } else if(GameController.lastAction == 8) {
                  if(GameUi.target == 0) {
                     // A member is picked only when there is money and remaining is nonzero.
                     GameUi.target = GameData.money > 0 && GameUi.remaining != 0?GameUi.selected:0;
                  } else if(GameUi.cursor == 0) {
                     // Buys remaining troops into field 21 of the chosen member, or as many as
                     // money allows. Example: price 1, remaining 50 and money 30 add 30 and leave
                     // money 0.
                     if(GameData.money >= GameUi.remaining * GameUi.price) {
                        GameData.money -= GameUi.remaining * GameUi.price;
                        GameData.table[GameData.slots[GameUi.selected - 1] * 27 + 21] += GameUi.remaining;
                     } else {
                        GameData.table[GameData.slots[GameUi.selected - 1] * 27 + 21] += GameData.money / GameUi.price;
                        GameData.money %= GameUi.price;
                     }

                     GameUi.target = 0;
                  } else {
                     GameUi.cursor = 0;
                     GameUi.target = 0;
                  }
               } else if(GameController.lastAction == 6) {
                  if(GameUi.target == 0) {
                     ++GameUi.selected;
                     // Rows are 1-based over the party and wrap, with a three-row window kept in
                     // view.
                     if(GameUi.selected > GameData.partySize) {
                        GameUi.selected = 1;
                        GameUi.scroll = 0;
                     }

                     if(GameUi.selected - GameUi.scroll > 3) {
                        ++GameUi.scroll;
                     }
                  } else {
                     GameUi.cursor = GameUi.cursor == 0?1:0;
                  }
               } else if(GameController.lastAction == 1) {
                  if(GameUi.target == 0) {
                     --GameUi.selected;
                     if(GameUi.selected == 0) {
                        GameUi.selected = GameData.partySize;
                        GameUi.scroll = GameData.partySize - 3;
                        if(GameUi.scroll < 0) {
                           GameUi.scroll = 0;
                        }
                     }

                     if(GameUi.selected == GameUi.scroll) {
                        --GameUi.scroll;
                     }
                  } else {
                     GameUi.cursor = GameUi.cursor == 0?1:0;
                  }
               }
            }
            break;
         case 100:
            // Fetch runs the command at scriptPos; past the end the result slots are dropped and
            // control goes to controller state 1.
            if(scriptPos < scriptLength) {
               executeCommand(script[scriptPos * 6 + 0] & 255, scriptPos);
               ++scriptPos;
            } else {
               variables = null;
               GameController.setState(1);
            }
            break;
         case 102:
            if(delay-- < 0) {
               if(GameController.lastAction == 9) {
                  if(GameUi.target == 0) {
                     executeCommand(100, 0);
                  } else {
                     GameUi.target = 0;
                  }
               } else if(GameController.lastAction == 8) {
                  if(GameUi.target == 0) {
                     GameUi.target = GameData.money > 0?1:0;
                  } else if(GameUi.cursor == 0) {
                     GameData.troops += GameUi.recruits;
                     GameUi.soldiers -= GameUi.recruits;
                     GameData.money -= GameUi.recruits * 1;
                     GameUi.recruits = 0;
                     GameUi.target = 0;
                  } else {
                     GameUi.cursor = 0;
                     GameUi.target = 0;
                  }
               } else {
                  int unitStep;
                  if(GameController.lastAction == 6) {
                     if(GameUi.target == 0) {
                        // selected is a digit position from 0 to 2, so the step is 10 to the power
                        // selected; for example selected 2 gives 100.
                        unitStep = 1;

                        for(int i = 0; i < GameUi.selected; ++i) {
                           unitStep *= 10;
                        }

                        // Subtracting happens only when recruits is at least one step.
                        if(GameUi.recruits / unitStep > 0) {
                           GameUi.recruits -= unitStep;
                        }
                     } else {
                        GameUi.cursor = GameUi.cursor == 0?1:0;
                     }
                  } else if(GameController.lastAction == 1) {
                     if(GameUi.target == 0) {
                        unitStep = 1;

                        for(int i = 0; i < GameUi.selected; ++i) {
                           unitStep *= 10;
                        }

                        // Adding happens only while recruits stays within available soldiers,
                        // money at one per recruit, and 999.
                        if(GameUi.recruits + unitStep <= GameUi.soldiers && (GameUi.recruits + unitStep) * 1 <= GameData.money && GameUi.recruits + unitStep <= 999) {
                           GameUi.recruits += unitStep;
                        }
                     } else {
                        GameUi.cursor = GameUi.cursor == 0?1:0;
                     }
                  } else if(GameController.lastAction == 2) {
                     // Actions 2 and 5 move between the three digit positions with wraparound.
                     if(GameUi.target == 0) {
                        ++GameUi.selected;
                        if(GameUi.selected > 2) {
                           GameUi.selected = 0;
                        }
                     }
                  } else if(GameController.lastAction == 5 && GameUi.target == 0) {
                     --GameUi.selected;
                     if(GameUi.selected < 0) {
                        GameUi.selected = 2;
                     }
                  }
               }
            }
            break;
         default:
            // Modes with no per-frame work, such as the flag and visibility commands, go straight
            // on to the next command.
            executeCommand(100, 0);
      }

      GameController.lastAction = 0;
   }

   public static void paintMap(Graphics g) {
      // Level 29 shows the ending screen instead of the map.
      if(TileMap.currentLevel != 29) {
         TileMap.drawLayer(g, 0);
         // Sprites are drawn in world coordinates between two map layers. Actors whose top edge is
         // not below the player's are drawn before the player, and the rest after, so lower
         // sprites overlap higher ones; layer 1 is drawn over all of them.
         g.translate(-TileMap.viewOffsetX, -TileMap.viewOffsetY);
         int i;
         if(actors != null) {
            for(i = 0; i < actors.length; ++i) {
               if(actors[i].getTopEdge() <= player.getTopEdge()) {
                  TileMap.drawPlayer(g, actors[i], 12, 20);
               }
            }
         }

         if(objectData != null) {
            TileMap.drawSprites(g, objectData);
         }

         TileMap.drawPlayer(g, player, 12, 20);
         if(actors != null) {
            for(i = 0; i < actors.length; ++i) {
               if(actors[i].getTopEdge() > player.getTopEdge()) {
                  TileMap.drawPlayer(g, actors[i], 12, 20);
               }
            }
         }

         g.translate(TileMap.viewOffsetX, TileMap.viewOffsetY);
         TileMap.drawLayer(g, 1);
      } else {
         GameUi.drawMessage(g, "新英雄传说", "完", "返回", (String)null);
      }

   }

   public static void paint(Graphics g) {
      // Full-screen menus hide the map until their curtain has opened.
      if((mode != 27 && mode != 26 && mode != 102 && mode != 44 || delay <= 10) && mode != 25) {
         // Battle mode replaces the map entirely.
         paintMap(g);
      }

      switch(mode) {
         case 1:
            GameUi.drawDialogText(g);
            break;
         case 20:
         case 22:
         case 23:
         case 24:
         case 101:
            GameUi.drawNotice(g);
            break;
         case 25:
            if(battle != null) {
               BattleScene.paint(g);
            }
            break;
         case 26:
            if(delay <= 10) {
               GameUi.drawBackground(g, true);
               GameUi.drawShopScreen(g, 24, 24);
            }

            // The curtain is drawn every frame with the current delay, and the menu appears under
            // it once delay is 10 or less.
            GameUi.drawCurtain(g, delay);
            break;
         case 27:
            GameUi.drawMapName(g);
            break;
         case 41:
            GameUi.drawSaveSlots(g);
            break;
         case 42:
            GameUi.drawMessage(g, "游戏结束", (String)null, (String)null, (String)null);
            break;
         case 44:
            if(delay <= 10) {
               GameUi.drawBackground(g, true);
               GameUi.drawTroopScreen(g, 24, 24);
            }

            GameUi.drawCurtain(g, delay);
            break;
         case 102:
            if(delay <= 10) {
               GameUi.drawBackground(g, true);
               GameUi.drawRecruitScreen(g, 24, 24);
            }

            GameUi.drawCurtain(g, delay);
            break;
         default:
            break;
      }

   }

   /**
    * Returns the nth (1-based) valid cell with the given id, in cell order, or -1 if there are
    * fewer than n.
    */
   public static int findCellByIndex(int cellId, int nth) {
      int count = 0;

      for(int i = 0; i < cellCount; ++i) {
         int vf0 = cellField(i, 3) & 255;
         int vf1 = cellField(i, 4) & 255;
         if(cellField(i, 0) == cellId && isValidCell(vf0, vf1)) {
            ++count;
            if(count == nth) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Replaces the script with a single command 42, so the next fetch ends the game after its
    * delay.
    */
   public static void startTitle() {
      scriptLength = 1;
      scriptPos = 0;
      script = new byte[]{(byte)42, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
   }

   /**
    * Only b1 and b2 are read, low byte then high byte. Example: (x, 0x34, 0x12) gives 4660.
    */
   public static int combineBytes(byte b0, byte b1, byte b2) {
      return b1 & 255 | (b2 & 255) << 8;
   }

   // Cell records are 14 bytes each.
   public static byte cellField(int index, int offset) {
      // Offsets used: 0 id, 1 and 2 tile x and y, 3 and 4 flag gates, 8 type, 9 unit link, 10
      // speed in the low 3 bits, 11 bit 0 collision option, 12 and 13 script start and length.
      return cells[index * 14 + offset];
   }

   /**
    * Counts shown actors and shown objects whose cell stands on tile (x, y); it relies on the link
    * values that buildActors writes into byte 9.
    */
   public static int countActorsAt(int x, int y) {
      int n = 0;

      for(int i = 0; i < cellCount; ++i) {
         byte bx = cellField(i, 1);
         byte by = cellField(i, 2);
         byte b = cellField(i, 9);
         if(bx == x && by == y && b != 0) {
            if((b & 128) == 0) {
               if(actors[b - 1].isVisible()) {
                  ++n;
               }
            } else if((objectData[((b & 127) - 1) * 5 + 3] & 2) != 0) {
               ++n;
            }
         }
      }

      return n;
   }

   /**
    * Selects the lowest-indexed valid cell of type 3 that has a nonempty script.
    */
   public static boolean findNextSelectable() {
      if(cells != null) {
         for(int i = 0; i < cellCount; ++i) {
            int vf0 = cellField(i, 3) & 255;
            int vf1 = cellField(i, 4) & 255;
            if(cellField(i, 8) == 3 && isValidCell(vf0, vf1) && cellField(i, 13) != 0) {
               selectedCell = i;
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Builds actors and objects from the raw byte 9 of each cell and rewrites it as a 1-based link:
    * n for actors, 128 | n for objects. nextIndex shows only the first valid cell of each id,
    * assuming ids ascend in cell order. Example: ids 1, 1, 2 with cell 0 invalid show cells 1 and
    * 2.
    */
   public static void buildActors() {
      int nextIndex = 1;
      if(objectCount > 0) {
         // The counts come from loadStageData; arrays are only allocated when their count is
         // positive.
         objectData = new byte[objectCount * 5];
      }

      if(actorCount > 0) {
         actors = new Player[actorCount];
      }

      int actIndex = 0;
      int objIndex = 0;
      if(cells != null) {
         for(int i = 0; i < cellCount; ++i) {
            if(nextIndex < cellField(i, 0)) {
               ++nextIndex;
            }

            byte b = cellField(i, 9);
            int vf0 = cellField(i, 3) & 255;
            int vf1 = cellField(i, 4) & 255;
            if(b != 0) {
               byte x = cellField(i, 1);
               byte y = cellField(i, 2);
               byte speed = (byte)(cellField(i, 10) & 7);
               byte b1 = cellField(i, 11);
               if((b & 128) != 0) {
                  // A raw object byte packs the layer in bit 6 and a tile number in bits 0 to 5.
                  byte layer = (byte)(b >> 6 & 1);
                  byte len = (byte)(b & 63);
                  objectData[objIndex * 5 + 0] = (byte)(layer << 7 | len);
                  objectData[objIndex * 5 + 1] = x;
                  objectData[objIndex * 5 + 2] = y;
                  objectData[objIndex * 5 + 4] = (byte)i;
                  // Unless bit 0 of cell byte 11 is set, the object's solid bit copies bit 0 of
                  // its tile value; otherwise it stays 0.
                  if((b1 & 1) == 0) {
                     objectData[objIndex * 5 + 3] = (byte)(TileMap.tileValue(layer, len) & 1);
                  }

                  if(isValidCell(vf0, vf1) && nextIndex == cellField(i, 0)) {
                     ++nextIndex;
                     objectData[objIndex * 5 + 3] |= 2;
                     if((b1 & 1) == 0) {
                        // Bit 30 of the tile is set when cell byte 11 bit 0 is clear, and the top
                        // bit when the unit is solid.
                        TileMap.tileGrid[x + y * TileMap.mapCols] |= 1073741824;
                     }

                     if((objectData[objIndex * 5 + 3] & 1) == 1) {
                        TileMap.tileGrid[x + y * TileMap.mapCols] |= Integer.MIN_VALUE;
                     }
                  }

                  ++objIndex;
                  // The link is stored after the increment, so the first object gets 128 | 1.
                  cells[i * 14 + 9] = (byte)(128 | objIndex & 255);
               } else {
                  byte[] sequence = new byte[10];
                  byte kind = (byte)(b & 127);
                  // An actor's sequence is its unitIndexMap byte followed by the nine terrainFlags
                  // bytes for its kind; kinds are 1-based.
                  sequence[0] = unitIndexMap[kind - 1];
                  System.arraycopy(terrainFlags, (kind - 1) * 9, sequence, 1, 9);
                  actors[actIndex] = new Player();
                  TileSheet sheet = new TileSheet(npcSprite, 12, 20);
                  actors[actIndex].setContent(sheet);
                  actors[actIndex].loadSequence(sequence);
                  actors[actIndex].setTilePosition(cellField(i, 1), cellField(i, 2));
                  actors[actIndex].cellIndex = (byte)i;
                  if((b1 & 1) == 0) {
                     actors[actIndex].flags |= 1;
                  }

                  actors[actIndex].setSpeedLevel(speed);
                  // Actors start hidden and are shown only when they are the first valid cell of
                  // their id.
                  actors[actIndex].setVisible(false);
                  if(isValidCell(vf0, vf1) && nextIndex == cellField(i, 0)) {
                     ++nextIndex;
                     actors[actIndex].setVisible(true);
                     if((b1 & 1) == 0) {
                        TileMap.tileGrid[x + y * TileMap.mapCols] |= 1073741824;
                     }

                     if((actors[actIndex].flags & 1) == 1) {
                        TileMap.tileGrid[x + y * TileMap.mapCols] |= Integer.MIN_VALUE;
                     }
                  }

                  ++actIndex;
                  cells[i * 14 + 9] = (byte)actIndex;
               }
            } else if(isValidCell(vf0, vf1) && nextIndex == cellField(i, 0)) {
               ++nextIndex;
            }
         }
      }

   }

   public static void createPlayer(int direction) {
      // Byte 1 is the starting direction; the player stays hidden and inactive until a map change
      // places it.
      byte[] sequence = new byte[]{(byte)0, (byte)direction, (byte)1, (byte)1, (byte)1, (byte)1, (byte)2, (byte)2, (byte)2, (byte)2};
      player = new Player();
      TileSheet sheet = new TileSheet(playerSprite, 12, 20);
      player.setContent(sheet);
      player.loadSequence(sequence);
      player.setVisible(false);
      player.active = false;
   }

   /**
    * Picks a random battle id by level (0 on other levels), runs it as a one-command script with
    * result slot 0, and switches the controller to state 2.
    */
   public static void startBattleScript() {
      byte b = 0;
      switch(TileMap.currentLevel) {
         case 2:
            b = (byte)GameCanvas.randomRange(6, 8);
            break;
         case 5:
         case 7:
         case 11:
            b = (byte)GameCanvas.randomRange(5, 12);
            break;
         case 13:
         case 15:
         case 17:
            b = (byte)GameCanvas.randomRange(13, 21);
            break;
         default:
            break;
      }

      GameController.state = 2;
      scriptPos = 0;
      scriptLength = 1;
      script = new byte[]{(byte)25, (byte)0, (byte)b, (byte)0, (byte)0, (byte)0};
      variables = new int[10];
      BattleScene.setFlag(3, 0);
      executeCommand(100, 0);
   }

   // Fills data from the stream, or as much of it as the stream holds
   public static void readFully(InputStream stream, byte[] data) throws IOException {
      // Stops when read returns 0 or -1, leaving the rest of data untouched.
      for(int n = 0, r; n < data.length && (r = stream.read(data, n, data.length - n)) > 0; n += r) {}
   }

   public static byte[] readResource(String filename) {
      // The buffer is a fixed 5000 bytes; a longer resource is cut off, and a missing resource or
      // an exception returns the buffer unfilled.
      byte[] data = new byte[5000];

      try {
         InputStream stream = data.getClass().getResourceAsStream(filename);
         if(stream != null) {
            readFully(stream, data);
            stream.close();
            stream = null;
         }
      } catch (Exception e) {
         ;
      }

      return data;
   }

   public static void loadStage(int id) {
      // Only stage ids 1 to 28 have text; the strings are indexed 1-based by the message command.
      byte[] data = id > 0 && id < 29?GameData.extractEntry("dd.bin", "d" + id + ".bin"):null;
      textTable = GameData.parseStrings(data);
      data = null;
   }

   public static void loadStageData(int id) {
      byte[] data = null;

      try {
         // Stage layout: byte 0 is the encounter rate, byte 2 the cell count, and cells start at
         // byte 3, 14 bytes each.
         data = id > 0 && id < 29?GameData.extractEntry("dc.bin", "e" + id + ".bin"):null;
         if(data != null) {
            encounterRate = data[0];
            // On these levels the stored rate is replaced by a random one from the same range
            // tryEncounter uses.
            if(id == 2 || id == 5 || id == 7 || id == 11 || id == 13 || id == 15 || id == 17) {
               encounterRate = GameCanvas.randomRange(5, 11);
            }

            cellCount = data[2];
            if(cellCount > 0) {
               cells = new byte[cellCount * 14];
               System.arraycopy(data, 3, cells, 0, cells.length);
            }

            byte unit;
            if(cells != null) {
               // The counts are added to the current values, so resetState must zero them before a
               // stage loads.
               for(int i = 0; i < cells.length; i += 14) {
                  unit = cells[i + 9];
                  if(unit != 0) {
                     if((unit & 128) != 0) {
                        ++objectCount;
                     } else {
                        ++actorCount;
                     }
                  }
               }
            }

            byte[] scripts = id > 0 && id < 29?GameData.extractEntry("dd.bin", "c" + id + ".bin"):null;
            if(scripts != null) {
               // Script file: byte 0 is the unsigned command count, followed by 6-byte commands.
               scriptCount = scripts[0] & 255;
               scriptBank = null;
               if(scriptCount > 0) {
                  scriptBank = new byte[scriptCount * 6];
                  System.arraycopy(scripts, 1, scriptBank, 0, scriptBank.length);
               }
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   public static void initTables() {
      int[] template = new int[]{0, 8, 3, 4, 4, 1, 3, 1, 4, 1, 0, 3};
      int index = 0;
      npcSprite = GameData.loadImage("npc.png");
      playerSprite = GameData.loadImage("player.png");
      terrainFlags = new byte[459];

      // Pairs of (kind, repeat count); kind 0 writes a 36-byte block, others a 9-byte one.
      for(int type = 0; type < template.length; type += 2) {
         // Kind 0 writes four 9-byte records at once; kind k writes one record with byte 0 set to
         // k - 1 and byte k set to 1. The pairs add up to 51 records, 459 bytes.
         for(int n = 0; n < template[type + 1]; ++n) {
            if(template[type] == 0) {
               terrainFlags[index + 1] = 1;
               terrainFlags[index + 9] = 1;
               terrainFlags[index + 11] = 1;
               terrainFlags[index + 18] = 2;
               terrainFlags[index + 21] = 1;
               terrainFlags[index + 27] = 3;
               terrainFlags[index + 31] = 1;
               index += 36;
            } else {
               terrainFlags[index] = (byte)(template[type] - 1);
               terrainFlags[index + template[type]] = 1;
               index += 9;
            }
         }
      }

      // Byte 309 is byte 3 of record 34.
      terrainFlags[309] = 2;
      unitIndexMap = new byte[51];

      for(int i = 0; i < 51; ++i) {
         // Skips value 35: indices below 35 map to themselves and the rest to i + 1, so index 35
         // gives 36.
         unitIndexMap[i] = (byte)(i < 35?i:i + 1);
      }

   }

   /**
    * Estimates widths: characters below 32 or from 123 up count 12 pixels, the rest count the
    * width of 'A'. A line breaks before the character that brings the width to w - 12. With 'A' 6
    * wide and w 144, that is 21 Latin characters or 10 wide ones per line, up to 20 lines.
    */
   public static String[] wrapText(String text, int w) {
      int fontw = GameUi.font.charWidth('A');
      int maxwidth = 0;
      int offset = 0;
      int numLines = 0;
      int seq = 0;
      byte blanksize = 12;
      String[] array = new String[20];
      int len1;
      char c;
      while(seq < text.length()) {
         offset = seq;
         maxwidth = 0;

         while(seq < text.length()) {
            c = text.charAt(seq);
            if(c < 32 || c >= 123) {
               maxwidth += blanksize;
            } else {
               maxwidth += fontw;
            }

            if(maxwidth >= w - blanksize) {
               break;
            }

            ++seq;
         }

         array[numLines] = text.substring(offset, seq);
         ++numLines;
      }

      String[] lines = new String[numLines];

      // A line that starts with a space drops it.
      for(int line = 0; line < numLines; ++line) {
         c = ' ';
         // Each line holds at least one character, so charAt(0) has a character to read.
         len1 = array[line].charAt(0);
         if(len1 == c) {
            lines[line] = array[line].substring(1);
         } else {
            lines[line] = array[line];
         }
      }

      return lines;
   }

   /**
    * Clears per-stage data and zeroes the unit counts that loadStageData adds to; cellCount and
    * scriptCount are overwritten by the next load.
    */
   public static void resetState() {
      cells = null;
      scriptBank = null;
      objectCount = 0;
      actorCount = 0;
      actors = null;
      objectData = null;
      textTable = null;
   }

   public static boolean selectCellByType(int cellIndex, int type) {
      // Selects the cell when its type byte matches and it has a script; unlike
      // findNextSelectable, the flag gates are not checked.
      if(cellField(cellIndex, 8) == type && cellField(cellIndex, 13) != 0) {
         selectedCell = cellIndex;
         return true;
      } else {
         return false;
      }
   }

   public static void setCellActive(int cellIndex, boolean active) {
      byte x = cellField(cellIndex, 1);
      byte y = cellField(cellIndex, 2);
      byte flags = cellField(cellIndex, 11);
      byte idx = cellField(cellIndex, 9);
      // Cells without a unit link are left alone; this needs the link encoding written by
      // buildActors.
      if((idx & 127) > 0) {
         if(active) {
            if((idx & 128) == 0) {
               actors[idx - 1].setVisible(true);
               TileMap.tileGrid[x + y * TileMap.mapCols] |= Integer.MIN_VALUE;
            } else {
               // Showing an object sets its shown bit and makes the tile's top bit equal to its
               // solid bit.
               objectData[((idx & 127) - 1) * 5 + 3] = (byte)(objectData[((idx & 127) - 1) * 5 + 3] | 2);
               TileMap.tileGrid[x + y * TileMap.mapCols] = TileMap.tileGrid[x + y * TileMap.mapCols] & Integer.MAX_VALUE;
               int bit = objectData[((idx & 127) - 1) * 5 + 3] & 1;
               TileMap.tileGrid[x + y * TileMap.mapCols] |= bit << 31;
            }

            // Bit 30 follows bit 0 of cell byte 11, as in buildActors.
            if((flags & 1) == 0) {
               TileMap.tileGrid[x + y * TileMap.mapCols] |= 1073741824;
            }
         } else {
            if((idx & 128) == 0) {
               actors[idx - 1].setVisible(false);
            } else {
               objectData[((idx & 127) - 1) * 5 + 3] = (byte)(objectData[((idx & 127) - 1) * 5 + 3] & -3);
            }

            if((flags & 1) == 0) {
               TileMap.tileGrid[x + y * TileMap.mapCols] &= -1073741825;
            }

            // The top bit is cleared only when no other shown unit stands on the same tile.
            if(countActorsAt(x, y) == 0) {
               TileMap.tileGrid[x + y * TileMap.mapCols] &= Integer.MAX_VALUE;
            }
         }
      }

   }

   /**
    * Layout: inventory[0] is the count, then (id, amount) pairs, with room for (length - 1) / 2
    * pairs. Adding caps a stack at 9 and returns true only if it was below 9; for example 8 plus 3
    * gives 9 and true, while 9 plus 1 stays 9 and returns false.
    */
   public static boolean adjustInventory(byte remove, short itemId, int amount, short[] inventory) {
      boolean yes = true;
      boolean no = false;
      boolean result = false;
      boolean found = false;
      int i;
      if(remove == 0) {
         for(i = 0; i < inventory[0] << 1; i += 2) {
            if(inventory[1 + i] == itemId) {
               result = inventory[1 + i + 1] < 9;
               found = yes;
               inventory[1 + i + 1] = (short)(inventory[1 + i + 1] + amount);
               if(inventory[1 + i + 1] > 9) {
                  inventory[1 + i + 1] = 9;
               }
               break;
            }
         }

         if(found == no) {
            found = yes;
            if(inventory[0] < (inventory.length - 1) / 2) {
               result = yes;
               inventory[1 + inventory[0] * 2] = itemId;
               // A new entry takes the amount cast to a byte, uncapped.
               inventory[1 + inventory[0] * 2 + 1] = (short)((byte)amount);
               ++inventory[0];
            } else {
               result = no;
            }
         }
      } else {
         for(i = 0; i < inventory[0] << 1; i += 2) {
            if(inventory[1 + i] == itemId) {
               found = yes;
               inventory[1 + i + 1] = (short)(inventory[1 + i + 1] - amount);
               // An emptied entry is replaced by the last entry and the last pair is zeroed,
               // keeping the list packed; removing an id that is not listed returns false.
               if(inventory[1 + i + 1] <= 0) {
                  --inventory[0];
                  inventory[1 + i] = inventory[1 + inventory[0] * 2];
                  inventory[1 + i + 1] = inventory[1 + inventory[0] * 2 + 1];
                  inventory[1 + inventory[0] * 2] = 0;
                  inventory[1 + inventory[0] * 2 + 1] = 0;
               }

               result = yes;
               break;
            }
         }
      }

      return result;
   }

   public static void updateActors(long ticks) {
      if(actors != null) {
         for(int i = 0; i < actors.length; ++i) {
            // Only visible actors whose frameWidth and frameHeight are both 0 are updated.
            if(actors[i].isVisible() && actors[i].frameWidth == 0 && actors[i].frameHeight == 0) {
               actors[i].update(ticks);
            }
         }
      }

   }
}
