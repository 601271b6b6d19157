package rpg;

import javax.microedition.lcdui.Canvas;

public class GameController
{

    public static int count = 0;
    public static int last;
    public static int direction = -1;
    public static int tick;
    public static int state;
    public static int screen;
    public static int previousState;
    public static int auxState;
    public static int auxValue;

    public static void setMenuMode(int mode) {
        switch (mode) {
            case 0:
                MenuState.cursor = 0;
                GameController.screen = 0;
                break;
            case 1:
                MenuState.cursor = 0;
                GameController.screen = 1;
                break;
            case 2:
                if ((MenuState.tab == 1 ? GameData.idx_items[0] : GameData.idx_equips[0]) > 0) {
                    MenuState.cursor = 0;
                } else {
                    MenuState.cursor = -1;
                }
                GameController.screen = 2;
                break;
            default:
                break;
        }
    }

    public static void setState(int state) {
        GameController.previousState = GameController.state;
        GameController.state = state;
        switch (GameController.state) {
            case 0:
                BattleScene.attack_delay = 20;
                GameController.tick = 0;
                break;
            case 2:
                resetState();
                BattleScene.startBattle();
                break;
            case 3:
                GameController.screen = 0;
                MenuState.selection = 1;
                break;
            case 6:
                MenuState.saveSlots = new int[2];
                MenuState.saveSlots[0] = GameData.readByte(0, 0);
                MenuState.saveSlots[1] = GameData.readByte(1, 0);
            case 7:
                MenuState.selection = 0;

                break;
            case 5:
                if (BattleScene.BattleST == 25) {
                    BattleScene.BattleST = 0;
                    BattleScene.battle.release();
                    BattleScene.battle = null;
                    System.gc();
                    TileMap.loadTiles();
                }
                GameData.initGame();
                GameData.loadLevel();
                MenuState.mainMenuIndex = 0;
            default:

                break;
        }
    }

    public static void setMap(int round, int x, int y) {
        TileMap.cleanup();
        BattleScene.free();
        TileMap.loadMap(round);
        TileMap.textureGeneration();
        BattleScene.player.setPos(x, y);
        // mark the player's start tile
        TileMap.maps[x + y * TileMap.width] |= 0x80000000;
        BattleScene.player.setAction(2, true);
        BattleScene.player.setFlipped(MenuState.mainMenuIndex == 1);
        BattleScene.player.state = 0;
        TileMap.centerViewOn(BattleScene.player);
        BattleScene.loadMonsters(round);
        BattleScene.loadBattleData(round);
        BattleScene.init();
    }

    public static void resourcesLoad() {
        GameData.initGame();
        MenuState.selection = 1;
        MenuState.swapIndex = 0;
        GameData.initStrings();
        MenuState.backgroundImage = GameData.loadMapResource("mbg.png");
        MenuState.coverImage = GameData.loadMapResource("cover.png");
        ResourceLoad.txImage = GameData.loadMapResource("tx.png");
        ResourceLoad.tbImage = GameData.loadMapResource("tb.png");
    }

    public static void loadResource() {
        try {
            ResourceLoad.gamedata();
            TileMap.loadTiles();
            TileMap.setViewportSize(176, 208);
            GameData.loadLevel();
            BattleScene.newTiles();
            BattleScene.createPlayer(2);
            GameEvents.loadImage();
            resourcesLoad();
            // no save in slot 2 yet: create a default one
            if (GameData.readByte(2, 10) == -1) {
                GameData.setLevel();
                GameData.up(1, 14, 5);
                GameData.save(2);
            }
            state = 5;
        } catch (Exception ex) {
        }

    }

    public static void keyPressed(int keyCode) {
        int gameAction;
        if (keyCode == -10) {
            gameAction = 0;
        } else {
            gameAction = ((Canvas) GameLet.menu).getGameAction(keyCode);
        }

        GameController.last = keyCode;
        if (GameController.count == 0) {
            GameController.count = gameAction;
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

    public static void keyReleased(int keyCode) {
        int gameAction;
        if (keyCode == -10) {
            gameAction = 0;
        } else {
            gameAction = ((Canvas) GameLet.menu).getGameAction(keyCode);
        }

        if (GameController.count == gameAction && GameController.state == 1 && GameController.count != 8 && GameController.count != 9 && GameController.count != 1 && GameController.count != 2 && GameController.count != 6 && GameController.count != 5) {
            GameController.count = 0;
        }
        if (GameController.state == 1 && GameController.direction != -1) {
            GameController.direction = -1;
            GameController.count = 0;
        }
    }

    public static void resetState() {
        GameController.count = 0;
        GameController.direction = -1;
    }

    public static void updateStates(long ms) {
        GameController.tick++;
        switch (GameController.state) {
            case 0:
                if (GameController.last == -6) {
                    setState(10);
                    GameController.count = 0;
                }

                if (BattleScene.attack_delay-- < 0) {
                    setState(1);
                }
                GameController.count = 0;
                break;
            case 1: {
                int started = 0;
                if (BattleScene.isBattle()) {
                    GameEvents.setBattleFlag(3, 1);
                    started = 1;
                    setState(2);
                }

                if (GameController.count == 9) {
                    if (TileMap.currentRound != 29) {
                        setState(3);
                    }

                    GameController.count = 0;
                } else if (GameController.last == -6) {
                    setState(10);
                    GameController.count = 0;
                } else if (GameController.last == -7) {
                    GameController.count = 0;
                }

                BattleScene.updateMonstersAndItems(ms);
                if (TileMap.move(BattleScene.player, GameController.count, GameController.direction, ms)) {
                    GameEvents.setBattleFlag(3, 1);
                    started = 1;
                    setState(2);
                }
                TileMap.centerViewOn(BattleScene.player);
                if (started != 1 && BattleScene.battleCheck(BattleScene.player)) {
                    resetState();
                    BattleScene.battleStart();
                }
                break;
            }
            case 2:
                if (GameController.last == -6) {
                    setState(10);
                    GameController.count = 0;
                }
                if (!BattleScene.player.isBusy() && BattleScene.player.waitTime == 0) {
                    TileMap.setAction(GameController.direction, BattleScene.player, ms);
                    TileMap.centerViewOn(BattleScene.player);
                }
                BattleScene.updateMonstersAndItems(ms);
                BattleScene.movePose(ms);
                break;
            case 3:
                handleInput();
                GameController.count = 0;
                break;
            case 5:
                if (GameController.count == 1) {
                    MenuState.mainMenuIndex = MenuState.mainMenuIndex <= 0 ? 3 : MenuState.mainMenuIndex - 1;
                } else if (GameController.count == 6) {
                    MenuState.mainMenuIndex = MenuState.mainMenuIndex >= 3 ? 0 : MenuState.mainMenuIndex + 1;
                } else if (GameController.count == 8 || GameController.last == -6) {
                    if (MenuState.mainMenuIndex == 0) {
                        GameData.readSaveFile(2);
                        if (GameData.g_save_version == 1) {
                            setMap(GameData.par & 255, GameData.posX, GameData.posY);
                            setState(0);
                        }
                    } else {
                        if (MenuState.mainMenuIndex == 3) {
                            TileMap.unloadTiles();
                            TileMap.cleanup();
                            BattleScene.free();
                            GameLet.exitGame();
                        } else if (MenuState.mainMenuIndex == 2) {
                            GameController.setState(7);
                        } else if (MenuState.mainMenuIndex == 1) {
                            setState(6);
                        }
                    }

                }
                GameController.count = 0;
                break;
            case 6:
                if (GameController.count == 1 || GameController.count == 6) {
                    MenuState.selection = MenuState.selection % 2 == 0 ? 1 : 0;
                } else if (GameController.count == 9 || GameController.last == -7) {
                    state = 5;
                } else if (GameController.count == 8 || GameController.last == -6) {
                    if (MenuState.saveSlots[MenuState.selection] > -1) {
                        GameData.readSaveFile(MenuState.selection);
                        setMap(GameData.par & 255, GameData.posX, GameData.posY);
                        setState(0);
                    }
                }
                GameController.count = 0;
                break;
            case 7:
                if (GameController.count == 1) {
                    MenuState.selection = MenuState.selection <= 0 ? 0 : MenuState.selection - 1;
                } else if (GameController.count == 6) {
                    MenuState.selection = MenuState.selection >= 1 ? 1 : MenuState.selection + 1;
                } else if (GameController.count == 9 || GameController.last == -6) {
                    state = 5;
                }
                GameController.count = 0;
                break;
            case 10:
                if (GameController.last == -6) {
                    GameController.setState(5);
                } else if (GameController.last == -7) {
                    GameController.state = GameController.previousState;
                }

                GameController.count = 0;
                break;
            default:
                break;
        }
        GameController.last = 0;
    }

    public static final void handleInput() {
        boolean bool = GameController.last == -6;
        if (bool) {
            GameController.setState(10);
        }

        switch (screen) {
            case 0:
                if (MenuState.tab == 0) {
                    switch (GameController.count) {
                        case 1:
                            MenuState.selection--;
                            if (MenuState.selection < 1) {
                                MenuState.selection = GameData.len;
                            }
                            break;
                        case 6:
                            MenuState.selection++;
                            if (MenuState.selection > GameData.len) {
                                MenuState.selection = 1;
                            }
                            break;
                        case 8:
                            if (MenuState.swapIndex == 0) {
                                MenuState.swapIndex = MenuState.selection;
                            } else if (MenuState.selection != MenuState.swapIndex) {
                                int tmp = GameData.members[MenuState.swapIndex - 1];
                                GameData.members[MenuState.swapIndex - 1] = GameData.members[MenuState.selection - 1];
                                GameData.members[MenuState.selection - 1] = tmp;
                                MenuState.swapIndex = 0;
                            } else if (MenuState.selection == MenuState.swapIndex) {
                                setMenuMode(1);
                            }
                            break;
                        case 9:
                            if (MenuState.swapIndex == 0) {
                                GameController.setState(1);
                            } else {
                                MenuState.swapIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (GameController.count) {
                        case 1:
                            MenuState.tab--;
                            if (MenuState.tab < 1) {
                                MenuState.tab = 2;
                            }
                            break;
                        case 6:
                            MenuState.tab++;
                            if (MenuState.tab > 2) {
                                MenuState.tab = 1;
                            }
                            break;
                        case 8: {
                            int item = GameData.getField(MenuState.selection - 1, 13);
                            int equip = GameData.getField(MenuState.selection - 1, 17);
                            if (MenuState.tab == 1) {
                                if (item == 0) {
                                    setMenuMode(2);
                                } else {
                                    BattleScene.updateInventory((byte) 0, (short) item, 1, GameData.idx_items);
                                    GameData.setField(MenuState.selection - 1, 13, 0);
                                }
                            } else {
                                if (equip == 0) {
                                    setMenuMode(2);
                                } else {
                                    BattleScene.updateInventory((byte) 0, (short) equip, 1, GameData.idx_equips);
                                    GameData.setField(MenuState.selection - 1, 17, 0);
                                }
                            }
                            break;
                        }
                        case 9:
                            MenuState.tab = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                switch (GameController.count) {
                    case 1:
                    case 6:
                        MenuState.cursor = MenuState.cursor == 0 ? 1 : 0;
                        break;
                    case 8:
                        if (MenuState.cursor == 0) {
                            MenuState.tab = 1;
                            setMenuMode(0);
                        } else if (MenuState.cursor == 1) {
                            if (GameData.getField(MenuState.selection - 1, 18) == 0) {
                                GameData.setField(MenuState.selection - 1, 18, GameData.isFulls() ? 11 : 0);
                            } else {
                                GameData.setField(MenuState.selection - 1, 18, 0);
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
                switch (GameController.count) {
                    case 1:
                        if (MenuState.cursor != -1) {
                            MenuState.cursor--;
                            if (MenuState.cursor < 0) {
                                MenuState.cursor = (MenuState.tab == 1 ? GameData.idx_items[0] : GameData.idx_equips[0]) - 1;
                            }
                        }
                        break;
                    case 6:
                        if (MenuState.cursor != -1) {
                            MenuState.cursor++;
                            if (MenuState.cursor > (MenuState.tab == 1 ? GameData.idx_items[0] : GameData.idx_equips[0]) - 1) {
                                MenuState.cursor = 0;
                            }
                        }
                        break;
                    case 8:
                        if (MenuState.cursor != -1) {
                            if (MenuState.tab == 1) {
                                GameData.setField(MenuState.selection - 1, 13, GameData.idx_items[(1 + MenuState.cursor * 2)]);
                                BattleScene.updateInventory((byte) 1, GameData.idx_items[(1 + MenuState.cursor * 2)], 1, GameData.idx_items);
                            } else if (MenuState.tab == 2) {
                                GameData.setField(MenuState.selection - 1, 17, GameData.idx_equips[(1 + MenuState.cursor * 2)]);
                                BattleScene.updateInventory((byte) 1, GameData.idx_equips[(1 + MenuState.cursor * 2)], 1, GameData.idx_equips);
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

        GameController.count = 0;
    }
}
