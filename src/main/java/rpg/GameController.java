/*
 * Runs the game's top-level state machine from static fields shared with the scene, map, data and
 * UI classes. keyPressed and keyReleased record one pending game action, the raw key and, in state
 * 1, a walk direction. updateStates runs once per frame with elapsed milliseconds, acts on the
 * current state and then clears the raw key. setState keeps the prior state in previousState and
 * does each state's entry work, and setMap rebuilds the map and actors for a round. loadResource
 * must run first, since it loads data and images and then enters title state 5.
 */
package rpg;

public class GameController
{

    /**
     * Pending game action. 0 means none, and keyPressed records a new action only while this is 0,
     * so the first press is kept until a handler clears it.
     */
    public static int lastAction = 0;
    public static int lastKey;
    /**
     * Walk direction used only in state 1: -1 is none, and 0 to 3 come from actions 1, 2, 6 and 5
     * in keyPressed.
     */
    public static int direction = -1;
    public static int tick;
    public static int state;
    public static int screen;
    /**
     * Set by every setState call and restored by state 10 on key -7. Direct assignments to state
     * skip it.
     */
    public static int previousState;
    public static int shopMode;
    public static int reserveCursor;

    /**
     * Picks the party-menu sub-screen that handleInput dispatches on and resets its cursor. Mode 2
     * opens the item list for the current tab.
     */
    public static void setMenuMode(int mode) {
        switch (mode) {
            case 0:
                GameUi.cursor = 0;
                GameController.screen = 0;
                break;
            case 1:
                GameUi.cursor = 0;
                GameController.screen = 1;
                break;
            case 2:
                // Element 0 of inventory and books holds the entry count. With a count of 0 the
                // cursor becomes -1, which makes handleInput ignore moves and selection on that
                // list.
                if ((GameUi.tab == 1 ? GameData.inventory[0] : GameData.books[0]) > 0) {
                    GameUi.cursor = 0;
                } else {
                    GameUi.cursor = -1;
                }
                GameController.screen = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Entry work runs only through this method. Assigning state directly, as states 6, 7 and 10 do
     * when leaving, switches state without it.
     */
    public static void setState(int state) {
        GameController.previousState = GameController.state;
        GameController.state = state;
        switch (GameController.state) {
            case 0:
                // With delay 20, the post-decrement test in updateStates compares 20 down to -1,
                // so state 1 starts on the 22nd frame.
                StageScene.delay = 20;
                GameController.tick = 0;
                break;
            case 2:
                // Clears any held action and direction before the stage script starts, so a key
                // held earlier does not move the player during it.
                resetState();
                StageScene.initScript();
                break;
            case 3:
                GameController.screen = 0;
                GameUi.selected = 1;
                break;
            // Falls through into case 7, so loading the two slot levels also resets selected to 0.
            // A slot whose byte at offset 0 reads -1 cannot be loaded later.
            case 6:
                GameUi.slotLevels = new int[2];
                GameUi.slotLevels[0] = GameData.readSaveByte(0, 0);
                GameUi.slotLevels[1] = GameData.readSaveByte(1, 0);
            case 7:
                GameUi.selected = 0;

                break;
            case 5:
                // When StageScene.mode is 25, the battle object is disposed and dropped before
                // tiles are reloaded. After that, every entry to state 5 re-runs initGame and
                // initFlags and resets the menu to entry 0.
                if (StageScene.mode == 25) {
                    StageScene.mode = 0;
                    StageScene.battle.dispose();
                    StageScene.battle = null;
                    System.gc();
                    TileMap.loadTiles();
                }
                GameData.initGame();
                GameData.initFlags();
                GameUi.menuIndex = 0;
            default:

                break;
        }
    }

    /**
     * Steps run in order: the old level is unloaded before round is loaded, and tiles are updated
     * before the player is placed. The tile index is x + y * mapCols, so with 20 columns, tile
     * (14, 5) is index 114. The stage data and actors are built last, after the view is centred on
     * the player.
     */
    public static void setMap(int round, int x, int y) {
        TileMap.unloadLevel();
        StageScene.resetState();
        TileMap.loadLevel(round);
        TileMap.updateTiles();
        StageScene.player.setTilePosition(x, y);
        // mark the player's start tile
        TileMap.tileGrid[x + y * TileMap.mapCols] |= 0x80000000;
        StageScene.player.play(2, true);
        // The player starts visible only when the title menu entry at call time is 1.
        StageScene.player.setVisible(GameUi.menuIndex == 1);
        StageScene.player.steps = 0;
        TileMap.centerView(StageScene.player);
        StageScene.loadStageData(round);
        StageScene.loadStage(round);
        StageScene.buildActors();
    }

    /**
     * Resets game data and the title selection, then loads strings and four images into the UI and
     * resource holders.
     */
    public static void resourcesLoad() {
        GameData.initGame();
        GameUi.selected = 1;
        GameUi.target = 0;
        GameData.loadStrings();
        GameUi.tile = GameData.loadImage("mbg.png");
        GameUi.logo = GameData.loadImage("cover.png");
        ResourceFiles.portraits = GameData.loadImage("tx.png");
        ResourceFiles.icons = GameData.loadImage("tb.png");
    }

    /**
     * Order matters: data files and tiles load before the tables, the player and images that use
     * them. If any step throws, the exception is caught silently and state is left as it was, not
     * set to 5.
     */
    public static void loadResource() {
        try {
            ResourceFiles.loadDataFiles();
            TileMap.loadTiles();
            TileMap.setViewSize(176, 208);
            GameData.initFlags();
            StageScene.initTables();
            StageScene.createPlayer(2);
            BattleScene.loadImages();
            resourcesLoad();
            // no save in slot 2 yet: create a default one
            if (GameData.readSaveByte(2, 10) == -1) {
                // Builds the default save for slot 2 at round 1, tile (14, 5), which the title
                // menu's first entry later loads.
                GameData.loadMode();
                GameData.setPosition(1, 14, 5);
                GameData.saveGame(2);
            }
            // Assigned directly, so state 5's entry work does not run here. resourcesLoad and
            // initFlags above already did the matching setup.
            state = 5;
        } catch (Exception ex) {
        }

    }

    /**
     * Key code -10 maps to action 0. Both the key and the action are recorded, but a new action
     * replaces the pending one only when none is waiting.
     */
    public static void keyPressed(int keyCode) {
        int gameAction;
        if (keyCode == -10) {
            gameAction = 0;
        } else {
            gameAction = GameLet.menu.getGameAction(keyCode);
        }

        GameController.lastKey = keyCode;
        if (GameController.lastAction == 0) {
            GameController.lastAction = gameAction;
            // In state 1, a new direction is taken only when none is held. Action 1 gives 0, 2
            // gives 1, 5 gives 3 and 6 gives 2, and any other action gives -1.
            if (GameController.state == 1 && GameController.direction == -1) {
                switch (gameAction) {
                    case 1:
                        GameController.direction = 0;
                        break;
                    case 2:
                        GameController.direction = 1;
                        break;
                    case 5:
                        GameController.direction = 3;
                        break;
                    case 6:
                        GameController.direction = 2;
                        break;
                    default:
                        GameController.direction = -1;
                        break;
                }
            }
        }

    }

    /**
     * In state 1, releasing the pending action clears it unless it is 1, 2, 5, 6, 8 or 9, which
     * updateStates consumes itself. Any release while a direction is held clears both, so
     * releasing action 2 after it set direction 1 leaves direction -1 and action 0.
     */
    public static void keyReleased(int keyCode) {
        int gameAction;
        if (keyCode == -10) {
            gameAction = 0;
        } else {
            gameAction = GameLet.menu.getGameAction(keyCode);
        }

        if (GameController.lastAction == gameAction && GameController.state == 1 && GameController.lastAction != 8 && GameController.lastAction != 9 && GameController.lastAction != 1 && GameController.lastAction != 2 && GameController.lastAction != 6 && GameController.lastAction != 5) {
            GameController.lastAction = 0;
        }
        if (GameController.state == 1 && GameController.direction != -1) {
            GameController.direction = -1;
            GameController.lastAction = 0;
        }
    }

    public static void resetState() {
        GameController.lastAction = 0;
        GameController.direction = -1;
    }

    public static void updateStates(long ms) {
        // tick counts frames from the last entry to state 0. lastKey is zeroed at the end, so each
        // soft key -6 or -7 acts on only one frame.
        GameController.tick++;
        switch (GameController.state) {
            case 0:
                if (GameController.lastKey == -6) {
                    setState(10);
                    GameController.lastAction = 0;
                }

                if (StageScene.delay-- < 0) {
                    setState(1);
                }
                GameController.lastAction = 0;
                break;
            case 1: {
                // started is set when this frame already moved to state 2, either because
                // findNextSelectable returned true or movePlayer reported a trigger. That keeps
                // the encounter check from starting a battle script in the same frame.
                int started = 0;
                if (StageScene.findNextSelectable()) {
                    BattleScene.setFlag(3, 1);
                    started = 1;
                    setState(2);
                }

                // Action 9 opens the party menu, state 3, except on level 29. The action is
                // cleared either way.
                if (GameController.lastAction == 9) {
                    if (TileMap.currentLevel != 29) {
                        setState(3);
                    }

                    GameController.lastAction = 0;
                } else if (GameController.lastKey == -6) {
                    setState(10);
                    GameController.lastAction = 0;
                } else if (GameController.lastKey == -7) {
                    GameController.lastAction = 0;
                }

                StageScene.updateActors(ms);
                if (TileMap.movePlayer(StageScene.player, GameController.lastAction, GameController.direction, ms)) {
                    BattleScene.setFlag(3, 1);
                    started = 1;
                    setState(2);
                }
                TileMap.centerView(StageScene.player);
                if (started != 1 && StageScene.tryEncounter(StageScene.player)) {
                    resetState();
                    StageScene.startBattleScript();
                }
                break;
            }
            case 2:
                if (GameController.lastKey == -6) {
                    setState(10);
                    GameController.lastAction = 0;
                }
                // During state 2 the player takes a step only when not busy, its stepTimer is 0
                // and StageScene.mode is not 29.
                if (!StageScene.player.isBusy() && StageScene.player.stepTimer == 0 && StageScene.mode != 29) {
                    TileMap.setAction(GameController.direction, StageScene.player, ms);
                    TileMap.centerView(StageScene.player);
                }
                StageScene.updateActors(ms);
                StageScene.updateFrame(ms);
                break;
            case 3:
                handleInput();
                GameController.lastAction = 0;
                break;
            case 5:
                if (GameController.lastAction == 1) {
                    // The four title entries wrap: up from 0 gives 3, and down from 3 gives 0.
                    GameUi.menuIndex = GameUi.menuIndex <= 0 ? 3 : GameUi.menuIndex - 1;
                } else if (GameController.lastAction == 6) {
                    GameUi.menuIndex = GameUi.menuIndex >= 3 ? 0 : GameUi.menuIndex + 1;
                } else if (GameController.lastAction == 8 || GameController.lastKey == -6) {
                    if (GameUi.menuIndex == 0) {
                        // Loads slot 2 and enters the map only if saveVersion is 1. Otherwise the
                        // title menu stays.
                        GameData.loadGame(2);
                        if (GameData.saveVersion == 1) {
                            setMap(GameData.level & 255, GameData.posX, GameData.posY);
                            setState(0);
                        }
                    } else {
                        // Entry 3 releases tiles, level and stage state before exiting. Entries 2
                        // and 1 open states 7 and 6.
                        if (GameUi.menuIndex == 3) {
                            TileMap.unloadTiles();
                            TileMap.unloadLevel();
                            StageScene.resetState();
                            GameLet.exitGame();
                        } else if (GameUi.menuIndex == 2) {
                            GameController.setState(7);
                        } else if (GameUi.menuIndex == 1) {
                            setState(6);
                        }
                    }

                }
                GameController.lastAction = 0;
                break;
            case 6:
                if (GameController.lastAction == 1 || GameController.lastAction == 6) {
                    // Toggles between slots 0 and 1. Actions 1 and 6 both flip, so the selection
                    // always ends on 0 or 1.
                    GameUi.selected = GameUi.selected % 2 == 0 ? 1 : 0;
                } else if (GameController.lastAction == 9 || GameController.lastKey == -7) {
                    state = 5;
                } else if (GameController.lastAction == 8 || GameController.lastKey == -6) {
                    // The level byte read at state entry gates loading, so an empty slot that
                    // reads -1 ignores confirm.
                    if (GameUi.slotLevels[GameUi.selected] > -1) {
                        GameData.loadGame(GameUi.selected);
                        setMap(GameData.level & 255, GameData.posX, GameData.posY);
                        setState(0);
                    }
                }
                GameController.lastAction = 0;
                break;
            case 7:
                if (GameController.lastAction == 1) {
                    // Clamps selected to 0..1 with no wrap. Unlike state 6, key -6 here leaves
                    // instead of confirming.
                    GameUi.selected = GameUi.selected <= 0 ? 0 : GameUi.selected - 1;
                } else if (GameController.lastAction == 6) {
                    GameUi.selected = GameUi.selected >= 1 ? 1 : GameUi.selected + 1;
                } else if (GameController.lastAction == 9 || GameController.lastKey == -6) {
                    state = 5;
                }
                GameController.lastAction = 0;
                break;
            case 10:
                // Key -6 goes to the title through setState, so game data is reset. Key -7
                // restores previousState directly, so the paused state resumes without its entry
                // work.
                if (GameController.lastKey == -6) {
                    GameController.setState(5);
                } else if (GameController.lastKey == -7) {
                    GameController.state = GameController.previousState;
                }

                GameController.lastAction = 0;
                break;
            default:
                break;
        }
        GameController.lastKey = 0;
    }

    /**
     * Key -6 switches to state 10, but the current screen still handles lastAction in the same
     * call.
     */
    public static final void handleInput() {
        if (GameController.lastKey == -6) {
            GameController.setState(10);
        }

        switch (screen) {
            case 0:
                // Tab 0 is the party order: selected runs from 1 to partySize and wraps. Action 8
                // marks a member as target and then swaps order on a second, different member.
                if (GameUi.tab == 0) {
                    switch (GameController.lastAction) {
                        case 1:
                            GameUi.selected--;
                            if (GameUi.selected < 1) {
                                GameUi.selected = GameData.partySize;
                            }
                            break;
                        case 6:
                            GameUi.selected++;
                            if (GameUi.selected > GameData.partySize) {
                                GameUi.selected = 1;
                            }
                            break;
                        case 8:
                            if (GameUi.target == 0) {
                                GameUi.target = GameUi.selected;
                            } else if (GameUi.selected != GameUi.target) {
                                // Slots are 0-based while selected and target are 1-based. With
                                // target 3 and selected 2, slots[2] and slots[1] swap and the mark
                                // clears.
                                int tmp = GameData.slots[GameUi.target - 1];
                                GameData.slots[GameUi.target - 1] = GameData.slots[GameUi.selected - 1];
                                GameData.slots[GameUi.selected - 1] = tmp;
                                GameUi.target = 0;
                            } else if (GameUi.selected == GameUi.target) {
                                setMenuMode(1);
                            }
                            break;
                        case 9:
                            // Action 9 leaves the menu for state 1 only when nothing is marked.
                            // Otherwise it just clears the mark.
                            if (GameUi.target == 0) {
                                GameController.setState(1);
                            } else {
                                GameUi.target = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (GameController.lastAction) {
                        case 1:
                            // Tabs 1 and 2 cycle between each other, and action 9 returns to tab
                            // 0.
                            GameUi.tab--;
                            if (GameUi.tab < 1) {
                                GameUi.tab = 2;
                            }
                            break;
                        case 6:
                            GameUi.tab++;
                            if (GameUi.tab > 2) {
                                GameUi.tab = 1;
                            }
                            break;
                        case 8: {
                            // Tab 1 uses member field 13 and tab 2 uses field 17. An empty field
                            // (0) opens the list screen, while a filled one returns its id to the
                            // matching list through adjustInventory mode 0 and clears the field.
                            int item = GameData.getField(GameUi.selected - 1, 13);
                            int equip = GameData.getField(GameUi.selected - 1, 17);
                            if (GameUi.tab == 1) {
                                if (item == 0) {
                                    setMenuMode(2);
                                } else {
                                    StageScene.adjustInventory((byte) 0, (short) item, 1, GameData.inventory);
                                    GameData.setField(GameUi.selected - 1, 13, 0);
                                }
                            } else {
                                if (equip == 0) {
                                    setMenuMode(2);
                                } else {
                                    StageScene.adjustInventory((byte) 0, (short) equip, 1, GameData.books);
                                    GameData.setField(GameUi.selected - 1, 17, 0);
                                }
                            }
                            break;
                        }
                        case 9:
                            GameUi.tab = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                switch (GameController.lastAction) {
                    case 1:
                    case 6:
                        // The two options toggle on either vertical action. Option 0 switches to
                        // tab 1 and goes back to screen 0.
                        GameUi.cursor = GameUi.cursor == 0 ? 1 : 0;
                        break;
                    case 8:
                        if (GameUi.cursor == 0) {
                            GameUi.tab = 1;
                            setMenuMode(0);
                        } else if (GameUi.cursor == 1) {
                            // Toggles member field 18 between 0 and 11. When hasFreeSlot returns
                            // false, turning it on leaves it 0.
                            if (GameData.getField(GameUi.selected - 1, 18) == 0) {
                                GameData.setField(GameUi.selected - 1, 18, GameData.hasFreeSlot() ? 11 : 0);
                            } else {
                                GameData.setField(GameUi.selected - 1, 18, 0);
                            }

                            setMenuMode(0);
                        }
                        break;
                    case 9:
                        setMenuMode(0);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (GameController.lastAction) {
                    case 1:
                        if (GameUi.cursor != -1) {
                            GameUi.cursor--;
                            if (GameUi.cursor < 0) {
                                // The cursor wraps within 0..count-1, where the count is element 0
                                // of the tab's list.
                                GameUi.cursor = (GameUi.tab == 1 ? GameData.inventory[0] : GameData.books[0]) - 1;
                            }
                        }
                        break;
                    case 6:
                        if (GameUi.cursor != -1) {
                            GameUi.cursor++;
                            if (GameUi.cursor > (GameUi.tab == 1 ? GameData.inventory[0] : GameData.books[0]) - 1) {
                                GameUi.cursor = 0;
                            }
                        }
                        break;
                    case 8:
                        if (GameUi.cursor != -1) {
                            if (GameUi.tab == 1) {
                                // Entries are stored in pairs from index 1, with entry k's id at 1
                                // + 2k, so cursor 2 reads index 5. The id goes into the member's
                                // field and is passed to adjustInventory mode 1 on the same list.
                                GameData.setField(GameUi.selected - 1, 13, GameData.inventory[(1 + GameUi.cursor * 2)]);
                                StageScene.adjustInventory((byte) 1, GameData.inventory[(1 + GameUi.cursor * 2)], 1, GameData.inventory);
                            } else if (GameUi.tab == 2) {
                                GameData.setField(GameUi.selected - 1, 17, GameData.books[(1 + GameUi.cursor * 2)]);
                                StageScene.adjustInventory((byte) 1, GameData.books[(1 + GameUi.cursor * 2)], 1, GameData.books);
                            }

                            setMenuMode(0);
                        }
                        break;
                    case 9:
                        setMenuMode(0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Clearing here makes each press act on only one frame of the menu, whatever screen
        // handled it.
        GameController.lastAction = 0;
    }
}
