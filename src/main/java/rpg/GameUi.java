/*
 * Draws every screen of the game on a 176×208 canvas and forwards key events to GameController.
 * paint chooses a drawing routine from GameController.state. The static draw methods build screens
 * from shared primitives such as drawOutlinedRect, drawClippedImage and drawOutlinedText. Cursor
 * and selection come from the public static fields at the end of the class; most draw methods only
 * read them, but drawTroopList also writes remaining. update advances GameController and then
 * repaints synchronously unless stopped is set. init creates the font that every text measurement
 * uses, so it must run before painting.
 */
package rpg;

import app.game.EventListener;
import app.game.GameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Is both the canvas and the event listener, so one instance receives key events and also paints.
 */
public class GameUi extends GameCanvas implements EventListener {

    /**
     * Stores g in the static graphics field and applies the shared bold font before dispatching on
     * state; states 4, 8, 9 and any other unlisted value draw nothing.
     */
    protected void paint(Graphics g){
        // Any exception thrown while drawing is swallowed, so a failing screen gives a partly
        // drawn frame instead of ending the repaint.
        try {
            graphics = g;
            graphics.setFont(font);
            switch (GameController.state) {
                case 0:
                    // While StageScene.delay is above 10 the start message covers the map, and at
                    // 10 or below the map shows. menuIndex 0 picks one of two continue texts by
                    // GameData.saveVersion; any other value shows the load text.
                    if (StageScene.delay > 10) {
                        drawMessage(graphics, menuIndex == 0
                                ? (GameData.saveVersion == 1 ? "自江北得胜而归之后" : "继续游戏")
                                : "读取记录", null, null, null);
                    } else {
                        StageScene.paintMap(graphics);
                    }
                    // Runs after either branch so that the curtain drawn by drawCurtain lies over
                    // whatever was painted first.
                    drawMapName(graphics);
                    break;
                case 1:
                    StageScene.paintMap(graphics);
                    break;
                case 2:
                    StageScene.paint(graphics);
                    break;
                case 3:
                    drawScreen(graphics, 0, 0);
                    break;
                case 5:
                    drawTitle(graphics);
                    break;
                case 6:
                    drawSaveSlots(graphics);
                    break;
                case 7:
                    drawTitle(graphics);
                    drawPageIndicator(graphics);
                    break;
                case 10:
                    // Confirmation screen: two centred lines, with the yes and no labels in the
                    // bottom corners.
                    drawMessage(graphics, "是否返回", "主菜单", "是", "否");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws two fixed 80×16 rows inside a white-framed black box at (48,88), and highlights the
     * row whose number equals selected (0 or 1). A slot level of -1 prints a dash placeholder and
     * any other level prints as " Lv" plus the number; for example slotLevels {3,-1} gives " Lv3"
     * and a dash.
     */
    public static void drawSaveSlots(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // A border of 2 around 80×32 means a white fill of 84×36 at (46,86), then a black fill of
        // 80×32 at (48,88).
        drawOutlinedRect(g, 0xffffff, 0, 48, 88, 80, 32, 2);
        for (int i = 0; i <= 1; i++) {
            if (selected == i) {
                g.setColor(0x88ad42);
                g.fillRect(48, 88 + i * 16, 80, 16);
            }
            g.setColor(0xffffff);
            g.drawString("存档 " + (i + 1) + "："
                            + (slotLevels[i] == -1 ? "——" : (" Lv" + slotLevels[i])),
                    48 + 2, 88 + i * 16 + 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Tiles the 32-pixel tile image in a 6×7 grid of 192×224 pixels, which spills past the 176×208
     * screen; the clip set first keeps that overflow off-screen.
     */
    public static void drawBackground(Graphics g, boolean isGame) {
        g.setClip(0, 0, 176, 208);
        int i, j;
        for (i = 0; i < 6; i++) {
            for (j = 0; j < 7; j++) {
                g.drawImage(tile, i * 32,
                        j * 32, Graphics.LEFT
                                | Graphics.TOP);
            }
        }

        // Game screens add a black outer frame and two white inset frames at 4 and 8 pixels.
        // drawRect(0,0,175,207) covers pixels 0 to 175, which is the full width.
        if (isGame) {
            g.setColor(0x000000);
            g.drawRect(0, 0, 175, 207);
            g.setColor(0xffffff);
            g.drawRect(4, 4, 167, 199);
            g.drawRect(8, 8, 159, 191);
        }

    }

    /**
     * Draws portrait frame 2 of the 20-pixel portrait strip just above a 124×30 box at y, then the
     * buy and sell labels. The green square sits at x+32 for cursor 0 and at x+80 for cursor 1 (32
     * + 1*3*16), which puts it over the two labels.
     */
    public static void drawShopPanel(Graphics g, int x, int y) {
        drawClippedImage(g, ResourceFiles.portraits, x, y - 2 - 20, 2, 20);
        g.setColor(0xffffff);
        g.drawString("老板", x + 20, y - 4, Graphics.LEFT | Graphics.BOTTOM);
        drawOutlinedRect(g, 0xffffff, 0, x + 2, y, 124, 30, 2);
        g.setColor(0x88ad42);
        g.drawRect(x + 32 + cursor * 3 * 16, y + 8, 16, 16);
        g.setColor(0xffffff);
        g.drawString("买", x + 32 + 3, y + 8 + 2, Graphics.LEFT | Graphics.TOP);
        g.drawString("卖", x + 80 + 3, y + 8 + 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Shapes the black bars from delay. Above 10 each bar is (20-delay)*16 tall, so delay 20 shows
     * nothing and delay 14 gives 96-pixel bars. At 10 or below each bar is 104-(10-delay)*16 tall,
     * so delay 10 fills the screen with two 104-pixel halves and delay 4 leaves 8-pixel bars. At
     * delay 3 or less the height is negative and fillRect draws nothing.
     */
    public static void drawCurtain(Graphics g, int delay) {
        g.setColor(0x000000);
        if (delay > 10) {
            g.fillRect(0, 0, 176, (20 - delay) * 16);
            g.fillRect(0, 208 - (20 - delay) * 16, 176, (20 - delay) * 16);
        } else {
            g.fillRect(0, 0, 176, 104 - (10 - delay) * 16);
            g.fillRect(0, 104 + (10 - delay) * 16, 176, 104 - (10 - delay) * 16);
        }
    }

    /**
     * Shows two lines of StageScene.messageLines starting at textIndex, in a box whose top follows
     * StageScene.textY. textIndex must be a valid index into messageLines, and a second line is
     * drawn only if one exists.
     */
    public static void drawDialogText(Graphics g) {
        int h = font.getHeight();
        g.setClip(0, 0, 176, 208);
        drawBorderedBox(g, 0xffffff, 0, 16, StageScene.textY + 2, 144, h * 2 + 8);
        g.setColor(0xffffff);
        g.drawString(StageScene.messageLines[StageScene.textIndex], 16 + h / 4, StageScene.textY + 0 * h
                + 4 + 2, Graphics.LEFT | Graphics.TOP);
        if (StageScene.textIndex + 1 < StageScene.messageLines.length) {
            g.drawString(StageScene.messageLines[StageScene.textIndex + 1], 16 + h / 4, StageScene.textY + 1 * h
                    + 4 + 2, Graphics.LEFT | Graphics.TOP);
        }
        // The '>' marker appears only when a third line remains after the two on display.
        if (StageScene.textIndex + 2 < StageScene.messageLines.length) {
            g.drawString(">", 160, 202, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // The speaker label shows only when the box is at its bottom position, 208 - 2h - 12 (168
        // with a 14-pixel font), and textAlign is positive. textAlign then indexes characterNames,
        // so 0 means no label.
        if (StageScene.textY == 208 - h * 2 - 12
                && StageScene.textAlign > 0) {
            drawLabel(g, 0x00ff00, 16, StageScene.textY - h - 3, font.stringWidth(GameData.characterNames[StageScene.textAlign]) + 2, h + 2,
                    GameData.characterNames[StageScene.textAlign]);
        }
    }

    /**
     * Works in three layers: drawOutlinedRect paints a black ring two pixels out and a
     * backgroundColor ring one pixel out, then the area itself is filled with textColor. Called
     * with (0xffffff, 0), this gives a black line, a white ring and a black inside.
     */
    public static void drawBorderedBox(Graphics g, int backgroundColor, int textColor, int x, int y, int width, int height) {
        drawOutlinedRect(g, 0x000000, backgroundColor, x - 1, y - 1, width + 2, height + 2, 1);
        g.setColor(textColor);
        g.fillRect(x, y, width, height);
    }

    /**
     * Fills the rectangle enlarged by width on every side with insideColor, then covers the inner
     * xLength×yLength area with textColor. insideColor therefore ends up as the border and
     * textColor as the fill.
     */
    public static void drawOutlinedRect(Graphics g, int insideColor, int textColor, int x, int y, int xLength, int yLength, int width) {
        g.setColor(insideColor);
        g.fillRect(x - width, y - width, xLength + 2 * width, yLength + 2 * width);

        g.setColor(textColor);
        g.fillRect(x, y, xLength, yLength);
    }

    /**
     * Draws a black outline, a white ring and a black field, then the label in textColor one pixel
     * in from the top-left.
     */
    public static void drawLabel(Graphics g, int textColor, int x, int y, int width, int height, String label) {
        drawOutlinedRect(g, 0x000000, 0xffffff, x - 1, y - 1, width + 2, height + 2, 1);
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);
        g.setColor(textColor);
        g.drawString(label, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Stacks the resource bar, a five-row list 32 pixels lower and, for tab 1 or 2, a detail card
     * at +128 for the entry under cursor. Entry n's id is at index 1 + 2n. Cursor -1 passes id 0,
     * which leaves the card without attributes.
     */
    public static void drawEquipPage(Graphics g, int x, int y) {
        drawResourceBar(g, x + 0, y + 0);
        drawEquipList(g, x + 0, y + 32);
        if (tab == 1) {
            drawItemCard(g, 0 + x, y + 128, cursor != -1 ? GameData.inventory[1 + cursor * 2] : 0, tab);
        } else if (tab == 2) {
            drawItemCard(g, 0 + x, y + 128, cursor != -1 ? GameData.books[1 + cursor * 2] : 0, tab);
        }
    }

    /**
     * Reads two attribute kind/value pairs from fields 7 to 10 of the item's 11-short record, only
     * when tab is 1 and index is above 0; otherwise all four stay 0 and the card is blank. Kind k
     * prints statusTexts[k+1], so kind 2 with value 5 prints statusTexts[3] followed by "+5". Zero
     * or negative values print unchanged, for example -3.
     */
    public static void drawItemCard(Graphics g, int x, int y, int index, int tab) {
        int weaponFirstAttr = 0;
        int weaponFirstAttrValue = 0;
        int weaponSecondAttr = 0;
        int weaponSecondAttrValue = 0;
        if (index > 0) {
            if (tab == 1) {
                weaponFirstAttr = GameData.itemTable[index * 11 + 7];
                weaponFirstAttrValue = GameData.itemTable[index * 11 + 8];
                weaponSecondAttr = GameData.itemTable[index * 11 + 9];
                weaponSecondAttrValue = GameData.itemTable[index * 11 + 10];
            }

        }

        drawOutlinedRect(g, 0xffffff, 0, x + 2, y, 124, 30, 2);
        g.setColor(0xffffff);
        if (weaponFirstAttr > 0) {
            g.drawString(GameData.statusTexts[2 + weaponFirstAttr - 1] + " "
                            + (weaponFirstAttrValue > 0 ? ("+" + weaponFirstAttrValue) : (Integer.toString(weaponFirstAttrValue))),
                    x + 16, y + 16, Graphics.LEFT | Graphics.BASELINE);
        }
        if (weaponSecondAttr > 0) {
            g.drawString(GameData.statusTexts[2 + weaponSecondAttr - 1] + " "
                            + (weaponSecondAttrValue > 0 ? ("+" + weaponSecondAttrValue) : (Integer.toString(weaponSecondAttrValue))),
                    x + 80, y + 16, Graphics.LEFT | Graphics.BASELINE);
        }

        // Outside state 3 the card also carries the portrait and title header that drawShopPanel
        // draws.
        if (GameController.state != 3) {
            drawClippedImage(g, ResourceFiles.portraits, x, y - 2 - 20, 2, 20);
            g.setColor(0xffffff);
            g.drawString("老板", x + 20, y - 4, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Lists the five entries of the page that holds cursor, starting at cursor / 5 * 5; cursor 7
     * shows entries 5 to 9 with row 2 highlighted. Cursor -1 matches no row and shows page 0,
     * because Java truncates -1/5 to 0.
     */
    public static void drawEquipList(Graphics g, int x, int y) {
        int index = 0;
        int count = 0;
        int offset = 0;

        drawOutlinedRect(g, 0xffffff, 0x345d, x + 1, y, 126, 80, 1);
        for (int i = 0; i < 5; i++) {
            // 选中框
            if (cursor % 5 == i) {
                g.setColor(0x88ad42);
                g.fillRect(x + 1, y + i * 16, 126, 16);
            }
            g.setColor(0xffffff);
            index = tab == 1 ? GameData.inventory[1 + (cursor / 5 * 5 + i) * 2] : GameData.books[1 + (cursor / 5 * 5 + i) * 2];
            if (tab == 1) {
                // Item records are 11 shorts with the name offset in field 0. A name offset of 0
                // returns at once, so an empty slot ends the list and hides every row below it.
                offset = GameData.itemTable[index * 11 + 0];
                if (offset == 0) {
                    return;
                }
                g.drawString(" " + GameData.itemTexts[offset], x + 16, y + i * 16, Graphics.LEFT | Graphics.TOP);
            } else {
                // Book records are 4 shorts; a name offset of 0 ends the list here too.
                offset = GameData.bookTable[index * 4 + 0];
                if (offset == 0) {
                    return;
                }
                g.drawString(" " + GameData.skillTexts[offset], x + 16, y + i * 16, Graphics.LEFT | Graphics.TOP);
            }
            // The count is the second short of each pair, right after the id.
            count = tab == 1 ? GameData.inventory[1 + (cursor / 5 * 5 + i) * 2 + 1] : GameData.books[1 + (cursor / 5 * 5 + i) * 2 + 1];
            g.drawString(Integer.toString(count),
                    x + 16 + 64 + 8,
                    y + i * 16, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Clears the screen to the tiled background, prints two centred lines in blue and two labels
     * in the bottom corners; any null argument prints as an empty string.
     */
    public static void drawMessage(Graphics g, String message, String msg2, String leftOption, String rightOption) {
        drawBackground(g, false);
        g.setColor(0xff);
        g.drawString(message == null ? "" : message, 88, 104,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(msg2 == null ? "" : msg2, 88, 136,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(leftOption == null ? "" : leftOption, 1, 205,
                Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(rightOption == null ? "" : rightOption, 173, 206,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Shows one of two pages of GameLet.menuItems. selected 0 lists entries 4 to 13, selected 1
     * lists entries 14 to 20 (seven lines), and a page number such as "1/2" sits at the bottom
     * right.
     */
    public static void drawPageIndicator(Graphics g) {
        int stepIndex = 4 + selected * 10;
        int stepCount = selected == 1 ? 7 : 10;

        drawOutlinedRect(g, 0xffffff, 0, 7, 24, 162, 160, 2);
        for (int i = stepIndex; i < stepCount + stepIndex; i++) {
            g.setColor(0xffffff);
            g.drawString(GameLet.menuItems[i], 11, 24 + (i - stepIndex) * 16 + 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        g.drawString((selected + 1) + "/" + 2, 169,
                184,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Resource bar, the troop list 32 pixels below, and a yes/no chooser once a target is chosen.
     */
    public static void drawTroopScreen(Graphics g, int x, int y) {
        g.setClip(0, 0, 176, 208);
        drawResourceBar(g, 0 + x, 0 + y);
        drawTroopList(g, x + 0, y + 32);
        if (target > 0) {
            drawYesNo(g, x + 96, y + 128);
        }

    }

    /**
     * Draws a 32×32 two-row chooser. cursor is read as a row index: 0 frames the top row and 1 the
     * bottom row.
     */
    public static void drawYesNo(Graphics g, int x, int y) {
        g.setColor(0x3e5b75);
        g.fillRect(x, y, 32, 32);
        g.setColor(0xffffff);
        g.drawString("是", x, y + 16 - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("否", x, y + 32 - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawRect(x, y + cursor * 16, 32, 16);
    }

    /**
     * Builds the character page from four panels at fixed offsets: resources, member tabs, stats
     * and equipment summary.
     */
    public static void drawCharacterPage(Graphics g, int x, int y) {
        drawResourceBar(g, x + 20, y + 16);
        drawMemberTabs(g, x + 14, y + 62);
        drawStatsPanel(g, x + 64, y + 48);
        drawEquipSummary(g, x + 64, y + 148);
    }

    /**
     * Draws menu entries 0 to 3 of GameLet.menuItems, each centred with (176 - width)/2 and spaced
     * 16 pixels apart from y 129; the entry equal to menuIndex is drawn red.
     */
    public static void drawTitle(Graphics g) {
        drawBackground(g, false);
        g.drawImage(logo, 88, 16, Graphics.HCENTER | Graphics.TOP);

        for (int i = 0; i < 4; i++) {
            int textColor = menuIndex == i ? 0xff0000 : 0xffffff;
            drawOutlinedText(g, GameLet.menuItems[0 + i], 0, textColor, (176 - font.stringWidth(GameLet.menuItems[0 + i])) / 2,
                    129 + i * 16);
        }

        g.setColor(0xffffff);
        g.drawString("© Sample Studio, 2005", 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Chooses a view from GameController.screen over the framed background. 0 is the character
     * page, 1 adds the two-button chooser, and 2 shows the equipment page shifted by 24. Any other
     * value leaves only the background.
     */
    public static void drawScreen(Graphics g, int x, int y) {
        drawBackground(g, true);
        switch (GameController.screen) {
            case 0:
                drawCharacterPage(g, x, y);
                break;
            case 1:
                drawCharacterPage(g, x, y);
                drawEquipButtons(g, x + 62,
                        y + 62);
                break;
            case 2:
                drawEquipPage(g, x + 24,
                        y + 24);
                break;
            default:
                break;
        }
    }

    public static void drawEquipButtons(Graphics g, int x, int y) {
        // Reads member target - 1, so target counts members from 1. A field 18 value of 0 shows
        // one label and any other value shows the other.
        int mode = GameData.getField(target - 1, 18);
        g.setColor(0x3e5b75);
        g.fillRect(x, y, 32, 32);
        g.setColor(0xffffff);
        g.drawString("装备", x, y + 16 - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(mode == 0 ? "修养" : "出战", x, y + 32 - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawRect(x, y + cursor * 16, 32, 16);
    }

    /**
     * Icon frames 0 and 1 are 16 pixels square, each followed by its number (money, then troops).
     */
    public static void drawResourceBar(Graphics g, int x, int y) {
        drawClippedImage(g, ResourceFiles.icons, x, y, 0, 16);
        g.setColor(0xffffff);
        g.drawString(" " + GameData.money, x + 16, y + 2, Graphics.LEFT | Graphics.TOP);
        drawClippedImage(g, ResourceFiles.icons, x + 64, y, 1, 16);
        g.setColor(0xffffff);
        g.drawString(" " + GameData.troops, x + 80, y + 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Shows the soldier count and the recruit amount split into three digit cells. Text x
     * positions use x + 48 >> 1, which Java groups as (x + 48) >> 1 because + binds tighter than
     * >>, so x 0 gives 24.
     */
    public static void drawRecruitPanel(Graphics g, int x, int y, int maxQuantity) {
        int start = 3;
        drawOutlinedRect(g, 0xffffff, 0x345d, x + 1, y, 126, 64, 1);
        g.setColor(0xffffff);
        g.drawString("兵数     " + soldiers, x + 48 >> 1, y + 2, Graphics.LEFT | Graphics.TOP);
        g.drawString("招募", x + 48 >> 1, y + 2 + 16, Graphics.LEFT | Graphics.TOP);
        // one digit of the amount per cell
        g.drawString(" " + (recruits / 100),
                x + (start + 0) * 16, y + 2 + 16,
                Graphics.LEFT | Graphics.TOP);
        // For recruits 257 the cells show 2, 5 and 7 at x+48, x+64 and x+80. recruits / 100 fills
        // the first cell alone, so an amount of 1000 or more puts two digits there.
        g.drawString(" " + ((recruits % 100) / 10),
                x + (start + 1) * 16, y + 2 + 16,
                Graphics.LEFT | Graphics.TOP);
        // Ones digit. The frame below counts selected from this digit: with maxQuantity 3,
        // selected 0 frames this cell and selected 2 frames the hundreds cell.
        g.drawString(" " + ((recruits % 10) / 1),
                x + (start + 2) * 16, y + 2 + 16,
                Graphics.LEFT | Graphics.TOP);
        //光标
        g.drawRect(
                x + (start + maxQuantity - selected - 1) * 16,
                y + 16, 16, 16);
        g.drawString("共需银两 ", x + 48 >> 1, y + 48, Graphics.LEFT | Graphics.TOP);
        // The cost is recruits times one, so 257 recruits cost 257.
        g.drawString(" " + (recruits * 1),
                x + (start + 2) * 16, y + 48,
                Graphics.LEFT | Graphics.TOP);
        drawClippedImage(g, ResourceFiles.portraits, x, y + 96 - 2 - 20, 0, 20);
        g.drawString("官吏", x + 20, y + 96 - 4, Graphics.LEFT |
                Graphics.BOTTOM);
        drawOutlinedRect(g, 0xffffff, 0, x + 2, y + 96, 124, 30, 2);
        g.setColor(0xffffff);
        // A positive target switches the prompt from choosing an amount to confirming it.
        if (target > 0) {
            g.drawString("招募兵马？", x + 32, y + 112, Graphics.LEFT | Graphics.BASELINE);
        } else {
            g.drawString("选择招募兵数", x + 32, y + 112, Graphics.LEFT | Graphics.BASELINE);
        }
    }

    /**
     * Shows one frame of a horizontal strip of size×size frames. The clip limits drawing to one
     * cell and the sheet is shifted left by frame*size; frame 2 of size 20 draws the sheet at
     * x-40. The clip then resets to the full screen, so any narrower clip a caller had set is
     * lost.
     */
    public static void drawClippedImage(Graphics g, Image sheet, int x, int y, int frame, int size) {
        g.setClip(x, y, size, size);
        g.drawImage(sheet, x - frame * size, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Shows stats for member selected - 1. Field 3 is the level, and health prints as field 21
     * over levelValue(field 7, level). Rows 2 to 4 pair statusTexts[i+1] with field 20+i, plus any
     * bonus from findLinkedValue.
     */
    public static void drawStatsPanel(Graphics g, int x, int y) {
        int offset = 0;
        String bonusText = "";
        int level = GameData.getField(selected - 1, 3);

        g.setColor(0x3e5b75);
        g.fillRect(x + 32, y, 66, 140);
        drawOutlinedText(g, "等级", 0, 0xffffff, x + 4, y + 2);
        drawOutlinedText(g, "生命", 0, 0xffffff, x + 4, y + 2 + 20);
        g.setColor(0xffffff);
        g.drawString(" " + level, x + 32, y + 2, Graphics.LEFT | Graphics.TOP);

        offset = GameData.getField(selected - 1, 7);
        g.drawString(" " + (GameData.getField(selected - 1, 21)) + "/" + (GameData.levelValue(offset, level)),
                x + 32, y + 2 + 20,
                Graphics.LEFT | Graphics.TOP);

        for (int i = 2; i <= 4; i++) {
            drawOutlinedText(g, GameData.statusTexts[2 + i - 1], 0, 0xffffff, x + 4,
                    y + 2 + i * 20);

            g.setColor(0xffffff);

            offset = GameData.findLinkedValue(selected - 1, i);
            // A zero bonus adds nothing; positive bonuses get a plus sign, so 3 prints "+3" and -2
            // prints "-2".
            if (offset != 0) {
                bonusText = offset > 0 ? ("+" + offset) : Integer.toString(offset);
            }

            g.drawString(" " + GameData.getField(selected - 1, 20 + i) + " " + bonusText,
                    x + 32, y + 2 + i * 20,
                    Graphics.LEFT | Graphics.TOP);

            // The reset keeps one row's bonus from carrying over to the next.
            bonusText = "";
        }
    }

    /**
     * Fields 13 and 17 hold the equipped item and book ids; a value of 0 or less leaves that row
     * blank.
     */
    public static void drawEquipSummary(Graphics g, int x, int y) {
        int weapon = GameData.getField(selected - 1, 13);
        int weaponBook = GameData.getField(selected - 1, 17);

        // tab 1 or 2 highlights the matching row; rows are 20 pixels apart.
        if (tab != 0) {
            g.setColor(0x345d);
            g.fillRect(x, y + (tab - 1) * 20,
                    32, 18);
        }

        drawOutlinedText(g, "装备", 0, 0xffffff, x + 4, y + 2);
        drawOutlinedText(g, "兵书", 0, 0xffffff, x + 4, y + 2 + 20);

        g.setColor(0xffffff);
        if (weapon > 0) {
            g.drawString(" " + GameData.itemTexts[GameData.itemTable[weapon * 11 + 0]],
                    x + 32, y + 2, Graphics.LEFT | Graphics.TOP);
        }
        if (weaponBook > 0) {
            g.drawString(" " + GameData.skillTexts[GameData.bookTable[weaponBook * 4 + 0]],
                    x + 32, y + 2 + 20, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Lists members from scroll onward in a 48-pixel box. The clip keeps only three 16-pixel rows
     * visible. Each row shows the name, field 21 and the capacity from levelValue. target and
     * selected count members from 1.
     */
    public static void drawTroopList(Graphics g, int x, int y) {
        drawOutlinedRect(g, 0xffffff, 0x345d, x + 1, y, 126, 48, 1);
        g.setClip(x, y, 128, 48);
        for (int i = scroll; i < GameData.partySize; i++) {
            int nameIndex = GameData.getField(i, 0);
            int used = GameData.getField(i, 21);
            int capacity = GameData.levelValue(GameData.getField(i, 7), GameData.getField(i, 3));

            if (target == i + 1) {
                g.setColor(0x88ad42);
                g.fillRect(x, y + (i - scroll) * 16, 128, 16);
            }

            //光标框
            if (selected == i + 1) {
                g.setColor(0xffffff);
                g.drawRect(x, y + (i - scroll) * 16, 127, 15);
                // remaining is set as a side effect of painting the selected row, and the cost
                // line below reads it, so it reflects the selection painted in this pass.
                remaining = capacity - used;
            }

            g.setColor(0xffffff);
            g.drawString(GameData.characterNames[nameIndex],
                    x + 16, y + (i - scroll) * 16,
                    Graphics.LEFT | Graphics.TOP);

            g.drawString(used + "/"
                            + capacity,
                    x + 80,
                    y + (i - scroll) * 16 + 2,
                    Graphics.LEFT | Graphics.TOP
            );
        }
        // The clip is restored before drawClippedImage, which would reset it anyway.
        g.setClip(0, 0, 176, 208);

        drawClippedImage(g, ResourceFiles.portraits, x, y - 2 + 96 - 20, 1, 20);
        g.drawString("郎中", x + 20, y - 4 + 96, Graphics.LEFT | Graphics.BOTTOM);
        drawOutlinedRect(g, 0xffffff, 0, x + 2, y + 96, 124, 30, 2);
        g.setColor(0xffffff);
        if (target == 0) {
            g.drawString("医治何人？", x + 32,
                    y + 112, Graphics.LEFT | Graphics.BASELINE);
        } else {
            // The cost is remaining times price; 30 missing at price 2 gives 60.
            g.drawString("共需银两 " + (remaining * price),
                    x + 16, y + 112, Graphics.LEFT | Graphics.BASELINE);
        }
    }

    /**
     * Stacks one 48×18 tab per member at 22-pixel spacing. Fills are drawn in order, so the green
     * target fill covers the field-18-value-11 fill and the selection outline sits on top.
     */
    public static void drawMemberTabs(Graphics g, int x, int y) {
        int index = 0;
        for (index = 0; index < GameData.partySize
                ; index++) {
            g.setColor(0x3e5b75);
            g.fillRect(x, y + index * 22, 48, 18);
            if (GameData.getField(index, 18) == 11) {
                g.setColor(0x71b4cc);
                g.fillRect(x, y + index * 22, 48, 18);
            }
            if (target == index + 1) {
                g.setColor(0x88ad42);
                g.fillRect(x, y + index * 22, 48, 18);
            }

            if (selected == index + 1) {
                g.setColor(0xffffff);
                g.drawRect(x, y + index * 22, 47, 17);
            }

            drawOutlinedText(g, GameData.characterNames[GameData.getField(index, 0)], 0, 0xffffff, x + 3 * 4, y + index * 22 + 2);
        }
    }

    public static void drawRecruitScreen(Graphics g, int x, int y) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        drawResourceBar(g, x + 0, y + 0);
        // maxQuantity 3 matches the three digit cells.
        drawRecruitPanel(g, x + 0, y + 32, 3);
        if (target > 0) {
            drawYesNo(g, x + 96, y + 128);
        }
    }

    /**
     * Chooses by GameController.shopMode: 0 is the stock with the buy/sell panel, 1 is the stock
     * with the selected item's card, and 2 is the inventory for selling. Mode 1 indexes with
     * selected - 1 directly, while mode 2 passes id 0 when selected is 0.
     */
    public static void drawShopScreen(Graphics g, int x, int y) {
        g.setClip(0, 0, 176, 208);
        switch (GameController.shopMode) {
            case 0:
                drawResourceBar(g, 0 + x, 0 + y);
                drawWeaponList(g, 0 + x, 0 + y + 32,
                        items, 1, 1);
                drawShopPanel(g, x + 0, y + 128);
                break;
            case 1:
                drawResourceBar(g, 0 + x, 0 + y);
                drawWeaponList(g, x, 0 + y + 32,
                        items, 1, 1);
                drawItemCard(g, x + 0, y + 128, items[1 + (selected - 1) * 2], 1);
                if (target > 0) {
                    drawYesNo(g, x + 96, y + 128);
                }
                break;
            case 2:
                drawResourceBar(g, 0 + x, 0 + y);
                // A count of 2 halves each listed price, so an item worth 120 lists at 60 when
                // selling.
                drawWeaponList(g, x + 0, y + 32,
                        GameData.inventory, 2, 1);
                drawItemCard(g, x + 0, y + 128, selected > 0 ? GameData.inventory[1 + (selected - 1) * 2] : 0, 1);
                if (target > 0) {
                    drawYesNo(g, x + 96, y + 128);
                }
                break;
            default:
                break;
        }
    }

    public static void drawMapName(Graphics g) {
        int strHeight = font.getHeight();
        g.setClip(0, 0, 176, 208);
        // While the curtain is open or opening (delay 10 or less) and the level has changed, a
        // centred box shows the level's name; mapNames is indexed from level 1. Level 29 and
        // levels with a null name show no box.
        if (TileMap.currentLevel != 29 && TileMap.currentLevel != TileMap.previousLevel && GameData.mapNames[TileMap.currentLevel - 1] != null && StageScene.delay <= 10) {
            g.setClip(0, 0, 176, 208);
            drawBorderedBox(g, 0xffffff, 0
                    , (176 - font.stringWidth(GameData.mapNames[TileMap.currentLevel - 1]) - 2) / 2,
                    (208 - strHeight - 2) / 2,
                    font.stringWidth(GameData.mapNames[TileMap.currentLevel - 1]) + 2, strHeight + 2);
            g.setColor(0xffffff);
            g.drawString(GameData.mapNames[TileMap.currentLevel - 1], 88, (208 - strHeight) / 2,
                    Graphics.HCENTER | Graphics.TOP);
        }
        // The curtain is drawn last so it covers the name box and the map.
        drawCurtain(g, StageScene.delay);
    }

    /**
     * Shows the current message line alone in a box near the screen centre, sized to the text
     * width plus 8.
     */
    public static void drawNotice(Graphics g) {
        int h = font.getHeight();
        int w = font.stringWidth(StageScene.messageLines[StageScene.textIndex]);
        g.setClip(0, 0, 176, 208);
        drawBorderedBox(g, 0xffffff, 0, (168 - w) / 2, (200 - h) / 2, w + 8, 8
                + h);
        g.setColor(0xffffff);
        g.drawString(StageScene.messageLines[StageScene.textIndex], (176 - w) / 2, (208 - h) / 2,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Event id 1 passes param to keyPressed and id 2 to keyReleased; the return is the id handled,
     * or 0 for any other id.
     */
    public int handleEvent(int id, int param, int score, Object obj) {
        int result = 0;
        switch (id) {
            case 1:
                GameController.keyPressed(param);
                result = 1;
                break;
            case 2:
                GameController.keyReleased(param);
                result = 2;
                break;
            default:
                break;
        }
        return result;
    }

    public void init() {
        GameController.loadResource();
        // The font is created here, so paint and every width or height measurement depend on init
        // having run.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Lists up to three entries from scroll. items[0] is the entry count and entry n's id is at 1
     * + 2n. With three or fewer entries the loop ends at the count; otherwise it ends at scroll +
     * 3.
     */
    public static void drawWeaponList(Graphics g, int x, int y, short[] items, int count, int tab) {
        int firstAttrValue = 0;
        int secondAttrValue = 0;
        int itemIndex = 0;

        drawOutlinedRect(g, 0xffffff, 0x345d, x + 1, y, 126, 48, 1);
        if (items[0] > 0) {// 显示
            int end = items[0] <= 3 ? (items[0]) : (scroll + 3);
            for (int i = scroll; i < (end); i++) {
                // 目标
                if (target == i + 1) {
                    g.setColor(0x88ad42);
                    g.fillRect(x, y + (i - scroll) * 16, 128, 16);
                }

                if (selected == i + 1) {
                    g.setColor(0xffffff);
                    g.drawRect(x + 16, y + (i - scroll) * 16, 95, 15);
                }

                itemIndex = items[1 + i * 2];
                if (tab == 1) {
                    // For tab 1 the name offset is field 0. For any other tab both values stay 0,
                    // so the name lookup uses itemTexts[0].
                    firstAttrValue = GameData.itemTable[itemIndex * 11 + 0];
                    // 16-bit value from bytes 5 (low) and 6 (high)
                    secondAttrValue = ((GameData.itemTable[itemIndex * 11 + 6] & 0x00ff) << 8)
                            + (GameData.itemTable[itemIndex * 11 + 5] & 0x00ff);
                    // The number shown is the 16-bit value divided by count; fields 5 = 0x2C and 6
                    // = 0x01 give 300, shown as 150 when count is 2.
                    secondAttrValue = secondAttrValue / count;
                }

                g.setColor(0xffffff);
                g.drawString(" " + GameData.itemTexts[firstAttrValue],
                        x + 16, y + (i - scroll) * 16
                                + 2, Graphics.LEFT | Graphics.TOP);
                g.drawString(Integer.toString(secondAttrValue),
                        x + 80,
                        y + (i - scroll) * 16 + 2,
                        Graphics.LEFT | Graphics.TOP
                );
            }
        } else {
            // Message shown when the count in items[0] is 0 or less.
            g.setColor(0xffffff);
            g.drawString(" 没有可卖的武器装备！", x, y + 16, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the text nine times, at every offset from -1 to 1 including the centre, in
     * backgroundColor, then once more in textColor, which leaves a one-pixel halo.
     */
    public static void drawOutlinedText(Graphics g, String text, int backgroundColor, int textColor, int x, int y) {
        g.setColor(backgroundColor);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                g.drawString(text, x + i, y + j, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Runs game logic first so the repaint shows the new state. serviceRepaints blocks until paint
     * returns, so each frame finishes within this call. Exceptions from either step are swallowed.
     */
    public void update(long timeSpan) {
        try {
            GameController.updateStates(timeSpan);
            if (stopped) return;
            repaint();
            serviceRepaints();
        } catch (Exception e) {
        }
    }

    public boolean isRunning() {
        return true;
    }
    /**
     * Class fields
     */
    public static short[] items;
    /**
     * Recruit amount, shown one digit per cell by drawRecruitPanel.
     */
    public static int recruits;
    /**
     * 0 means no list, 1 items (itemTable) and 2 books (bookTable) in the equipment views.
     */
    public static int tab;
    /**
     * Entry index in the equipment list, where -1 means none; row 0 or 1 in the yes/no and shop
     * choosers.
     */
    public static int cursor;
    /**
     * Written by drawTroopList while painting and read there for the cost line.
     */
    public static int remaining;
    /**
     * Cost per point of remaining in the troop list.
     */
    public static int price;
    /**
     * First visible entry in the troop and weapon lists.
     */
    public static int scroll;
    /**
     * The Graphics most recently passed to paint.
     */
    public static Graphics graphics;
    public static int menuIndex;
    public static Image tile;
    public static Image logo;
    public static Image image;
    public static Font font;
    /**
     * Chosen entry or member counted from 1; 0 means nothing chosen and hides the yes/no choosers.
     */
    public static int target;
    public static int soldiers;
    /**
     * Meaning varies by screen: slot or page 0/1 in the save slots and page indicator, a 1-based
     * entry or member in the lists, and a digit position in the recruit panel.
     */
    public static int selected;
    /**
     * One level per save slot; -1 marks an empty slot.
     */
    public static int[] slotLevels;

}
