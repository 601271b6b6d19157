/*
 * Static state of the current map, shared with Player. loadTiles reads per-tile type bytes and the
 * two base tile sheets. loadLevel reads one level's grid from dc.bin into tileGrid, which packs
 * two tile layers and a flag byte into each int. updateTiles then fills the flag byte from the
 * type bytes. movePlayer reads and sets those flags to block moves, mark occupied cells and find
 * actors. setViewSize must run before centerView and drawLayer, which draw only the visible cells,
 * each clipped to 16 by 16.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public static Image[] tileImages;
    public static Image[] tileImagesAlt;
    public static byte[] groupIds;
    public static int currentLevel;
    public static int previousLevel;
    public static int pixelWidth;
    public static int pixelHeight;
    private static int viewWidth;
    private static int viewHeight;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static byte[] tileCounts;
    public static byte[] tileData;
    // Each cell: layer 0 tile in bits 0-7, layer 1 tile in bits 8-15, flags in bits 24-31
    public static int[] tileGrid;
    public static int mapCols;
    public static int mapRows;
    public static byte[] tileSizes;

    /**
     * Direction 0 only sets the action named by facing. An aligned sprite facing somewhere checks
     * the next cell. The move is refused when flag bit 0 is set without 0x40, or when 0x80 is set,
     * which marks the cell as taken. Direction 8 with facing -1 looks for an actor under the
     * sprite and then ahead. If an actor is found, the result comes from
     * StageScene.selectCellByType. Otherwise it is false.
     */
    public static boolean movePlayer(Player owner, int direction, int facing, long time) {
        if (direction == 0) {
            setAction(facing, owner, time);
            return false;
        }
        int tileIdx = -1;
        int found = 0;
        if (owner.isAligned()) {
            // Both cell indices come from the collision edges.
            int curTile = tileIndexAt(owner.getLeftEdge(), owner.getTopEdge());
            int nxtTile = owner.neighborTileIndex(facing, mapCols, mapRows);
            if (facing != -1) {
                owner.play(facing, true);
                if (nxtTile != -1) {
                    if ((tileGrid[nxtTile] >> 24 & 1) != 0 && (tileGrid[nxtTile] >> 24 & 0x40) == 0
                            || (tileGrid[nxtTile] >> 24 & 0x80) != 0) {
                        if ((tileGrid[nxtTile] >> 24 & 0x80) != 0) {
                            found = 1;
                            tileIdx = StageScene.findActorAt(nxtTile, 1);
                        }
                    } else {
                        // Set the high flag bit on the target cell and clear it on the current one
                        tileGrid[nxtTile] |= 0x80000000;
                        tileGrid[curTile] &= 0x7fffffff;
                        setAction(facing, owner, time);
                        int c = StageScene.findActorAt(nxtTile, 0);
                        if (c != -1) {
                            tileIdx = c;
                            found = 1;
                        }
                    }
                }
            } else if (direction == 8) {
                tileIdx = StageScene.findActorAt(curTile, 0);
                if (tileIdx == -1 && nxtTile != -1 && ((byte) (tileGrid[nxtTile] >> 24) & 1) == 1)
                    tileIdx = StageScene.findActorAt(nxtTile, 0);
                if (tileIdx == -1) tileIdx = StageScene.findActorAt(nxtTile, 1);
                if (tileIdx != -1) found = 0;
                GameController.lastAction = 0;
            }
        } else
            setAction(facing, owner, time);
        if (tileIdx != -1) {
            return StageScene.selectCellByType(tileIdx, found);
        }
        return false;
    }

    public static void drawLayer(Graphics g, int minLayer) {
        int startX;
        int xOffset;
        int tilesWide;
        // Scrolls when the map is larger than the view or the offset is positive. Example,
        // viewOffsetX 20 on a 320-wide map with a 176-wide view: startX is 1, xOffset is -4 and
        // tilesWide is 180/16 + 1 = 12. For a smaller map, centerView's negative offset becomes a
        // positive margin in the else branch.
        if(pixelWidth > viewWidth || viewOffsetX > 0) {
            startX = viewOffsetX / 16;
            xOffset = (-viewOffsetX % 16);

            if ((pixelWidth - viewOffsetX) > viewWidth)
                tilesWide = (viewWidth - xOffset) / 16 + 1;
            else
                tilesWide = (mapCols - startX);
        }
        else {
            startX = 0;
            xOffset = -viewOffsetX;
            tilesWide = mapCols;
        }

        int startY;
        int yOffset;
        int tilesHigh;
        if(pixelHeight > viewHeight || viewOffsetY > 0) {
            startY = viewOffsetY / 16;
            yOffset = -viewOffsetY % 16;

            if ((pixelHeight - viewOffsetY) > viewHeight)
                tilesHigh = (viewHeight - yOffset) / 16 + 1;
            else
                tilesHigh = (mapRows - startY);
        }
        else {
            startY = 0;
            yOffset = -viewOffsetY;
            tilesHigh = mapRows;
        }
        if (minLayer == 0) {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
        for (int y = 0; y < tilesHigh; y++) {
            for (int x = 0; x < tilesWide; x++) {
                g.setClip(xOffset + x * 16, yOffset + y * 16, 16, 16);
                // Flag byte of the cell, read before its layers are drawn.
                int type = tileGrid[startX + x + (startY + y) * mapCols] >> 24 & 255;
                for (int layer = 0; layer < 2; layer++) {
                    int t = tileGrid[startX + x + (startY + y) * mapCols] >> layer * 8 & 255;
                    // Pass 0 draws every layer-0 tile and the layer-1 tiles whose flag bit 1 is
                    // clear. Pass 1 draws only layer-1 tiles with that bit set. So calling pass 0
                    // below the sprites and pass 1 above them layers the overhanging tiles.
                    if (t != 0 && layer >= minLayer && (layer == 0 || (type >> 1 & 1)== minLayer)) {
                        if (t <= tileCounts[layer])
                            g.drawImage(tileImages[layer], xOffset + x * 16 - ((t - 1) % 4) * 16, yOffset + y * 16 - ((t - 1) / 4) * 16, 20);
                        else {
                            // Values above the layer's base count come from the group sheet,
                            // renumbered from 1.
                            int ti = t - tileCounts[layer];
                            g.drawImage(tileImagesAlt[layer], xOffset + x * 16 - ((ti - 1) % 4) * 16, yOffset + y * 16 - ((ti - 1) / 4) * 16, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Five-byte records, drawn only when bit 1 of byte 3 is set. The low six bits of byte 0 are
     * the tile value and bit 7 is the tile set. Bytes 1 and 2 are tile coordinates, multiplied by
     * 16.
     */
    public static void drawSprites(Graphics g, byte[] sprites) {
        for (int i = 0; i < sprites.length / 5; i++) {
            if ((sprites[i * 5 + 3]& 2) != 0) {
                int number = sprites[i * 5];
                int value = number & 0x3f;
                int type = number >> 7 & 1;
                byte x = sprites[i * 5 + 1];
                byte y = sprites[i * 5 + 2];
                g.setClip(x * 16, y * 16, 16, 16);
                g.drawImage(tileImagesFor(value, type)[type], x * 16 - ((tileIndexOffset(value, type) - 1) % 4) * 16, y * 16 - ((tileIndexOffset(value, type) - 1) / 4) * 16, 20);
            }
        }
    }

    public static void drawPlayer(Graphics g, Player mob, int width, int height) {
        if (mob.isVisible()) {
            g.setClip(mob.getX(), mob.getY(), width, height);
            mob.paint(g);
        }
    }

    public static Image[] tileImagesFor(int tileValue, int tileSet) {
        if (tileValue <= tileCounts[tileSet])
            return tileImages;
        return tileImagesAlt;
    }

    public static int tileIndexOffset(int tileValue, int tileSet) {
        if (tileValue <= tileCounts[tileSet])
            return tileValue;
        return tileValue - tileCounts[tileSet];
    }

    public static int tileIndexAt(int x, int y) {
        return x / 16 + y / 16 * mapCols;
    }

    /**
     * Finds a tile's type byte in tileData. Base values follow the counts of the layers before
     * them. Group values follow both layer counts and the sizes of the groups before
     * groupIds[layer]. Example: counts {10, 8}, layer 1 and value 3 read tileData[12].
     */
    public static byte tileValue(int layer, int value) {
        int arrayPosition = 0;
        int startPosition = groupIds[layer];
        if (value <= tileCounts[layer]) {
            for (int i = 0; i < layer; i++)
                arrayPosition += tileCounts[i];
        } else {
            value -= tileCounts[layer];
            for (int i = 0; i < 2; i++)
                arrayPosition += tileCounts[i];
            for (int i = 0; i < startPosition - 1; i++)
                arrayPosition += tileSizes[i];
        }
        return tileData[(arrayPosition - 1 + value)];
    }

    public static void loadTiles() {
        tileCounts = new byte[2];
        // r.bin begins with the two base-layer tile counts, followed by one type byte per tile. A
        // failed copy leaves the counts at zero.
        byte[] tds = GameData.extractEntry("dc.bin", "r.bin");
        try {
            System.arraycopy(tds, 0, tileCounts, 0, 2);
            int tileCount = 0;
            for (int i = 0; i < 2; i++)
                tileCount += tileCounts[i];
            if (tileSizes != null) {
                for (int i = 0; i < 0; i++)
                    tileCount += tileSizes[i];
            }
            tileData = new byte[tileCount];
            System.arraycopy(tds, 2, tileData, 0, tileData.length);
        } catch (Exception exception) {
        }
        tileImages = new Image[2];
        for (int i = 0; i < 2; i++)
            tileImages[i] = GameData.loadImage(new StringBuffer().append("c").append(i + 1).append(".png").toString());
    }

    public static void loadLevel(int index) {
        previousLevel = currentLevel;
        currentLevel = index;

        // Only indices 1 to 28 are read from the archive. Any other index gets an empty 11 by 13
        // map with no groups.
        byte[] bs = (index > 0 && index < 29)? GameData.extractEntry("dc.bin", new StringBuffer().append(index).append(".bin").toString()) : null;

        byte[] map;
        if (bs != null) {
            groupIds = new byte[2];
            for (int i = 0; i < 2; i++)
                groupIds[i] = bs[i];
            // Column and row counts are 16-bit little-endian. For example, bytes 0x14 and 0x00
            // give 20.
            mapCols = (bs[2] & 0xff) + ((bs[3] & 0xff) << 8);
            mapRows = (bs[4] & 0xff) + ((bs[5] & 0xff) << 8);
            map = new byte[mapCols * mapRows * 2];
            System.arraycopy(bs, 6, map, 0, map.length);
        } else {
            groupIds = new byte[2];
            mapRows = 13;
            mapCols = 11;
            map = new byte[mapCols * mapRows * 2];
        }
        pixelWidth = mapCols * 16;
        pixelHeight = mapRows * 16;

        try {
            // With both group ids 0, tileImagesAlt keeps the earlier level's array unless
            // unloadLevel cleared it.
            if(groupIds[0] != 0 || groupIds[1] != 0) {
                tileImagesAlt = new Image[2];
            }
            for (int i = 0; i < 2; i++) {
                if (groupIds[i] != 0) {
                    tileImagesAlt[i] = Image.createImage(new StringBuffer().append("/res/group").append(groupIds[i]).append(".png").toString());
                }
            }
        }
        catch(Exception e) {

        }

        int[] formattedMap = new int[mapCols * mapRows];

        // Two bytes per cell, one per layer
        for(int i = 0; i < map.length / 2; i++) {
            for(int j = 0; j < 2; j++) {
                // Layer 0 goes in bits 0-7 and layer 1 in bits 8-15, leaving the flag byte 0 until
                // updateTiles.
                formattedMap[i] += (map[2 * i + j] & 0xff) << (8 * j);
            }
        }
        tileGrid = formattedMap;
    }

    /**
     * Runs one scripted step, then records the action for the mid-tile check in act, and moves.
     */
    public static void moveAndUpdate(Player player, Player player2, int direction, long localTime) {
        player.handleStep(player2, direction);
        if (player.isAligned())
            Player.lastAction = Player.action;
        player.act(localTime);
    }

    public static void setAction(int action, Player mob, long localTime) {
        Player.action = action;
        // lastAction changes only on a tile boundary, so act can tell that a new action arrived
        // mid-tile.
        if (mob.isAligned())
            Player.lastAction = Player.action;
        mob.act(localTime);
    }

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Keeps the player's collision edge centred, held at 0 near the start and at the map size
     * minus the view near the end. Example, view 176, map 320 and left edge 200: the offset is
     * 112. A map only 160 wide gets -8, which drawLayer turns into an 8-pixel margin.
     */
    public static void centerView(Player player) {
        if (pixelWidth > viewWidth) {
            if (player.getLeftEdge() > viewWidth / 2 && player.getLeftEdge() < pixelWidth - viewWidth / 2)
                viewOffsetX = player.getLeftEdge() - viewWidth / 2;
            else if (player.getLeftEdge() <= viewWidth / 2)
                viewOffsetX = 0;
            else
                viewOffsetX = pixelWidth - viewWidth;
        } else
            viewOffsetX = -(viewWidth - pixelWidth) / 2;
        if (pixelHeight > viewHeight) {
            if (player.getTopEdge() > viewHeight / 2 && player.getTopEdge() < pixelHeight - viewHeight / 2)
                viewOffsetY = player.getTopEdge() - viewHeight / 2;
            else if (player.getTopEdge() <= viewHeight / 2)
                viewOffsetY = 0;
            else
                viewOffsetY = pixelHeight - viewHeight;
        } else
            viewOffsetY = -(viewHeight - pixelHeight) / 2;
    }

    public static void setViewOffset(int x, int y) {
        viewOffsetX = x;
        viewOffsetY = y;
    }

    /**
     * For each nonempty layer, ORs the tile's type byte into the flag byte, so both layers' bits
     * combine. A flag byte equal to exactly 1 is left as it is.
     */
    public static void updateTiles() {
        for (int i = 0; i < tileGrid.length; i ++) {
            int[] tile = new int[2];
            for(int j = 0; j < 2; j++) {
                tile[j] = tileGrid[i] >> 8 * j & 0xff;
                if(tile[j] != 0) {
                    byte type = tileValue(j, tile[j]);
                    if ((tileGrid[i] >> 24 & 0xff) != 1) {
                        tileGrid[i] |= 0;
                        tileGrid[i] |= type << 24;
                    }
                }
            }
        }
    }

    /**
     * Expects loadTiles to have run, because tileImages is read without a null check.
     */
    public static void unloadTiles() {
        tileCounts = null;
        tileData = null;
        for (int i = 0; i < tileImages.length; i++)
            tileImages[i] = null;
        tileImages = null;
    }

    /**
     * Zero columns and rows make tileIndexAt and centerView use an empty map until the next
     * loadLevel.
     */
    public static void unloadLevel() {
        tileGrid = null;
        tileImagesAlt = null;
        groupIds = null;
        mapCols = 0;
        mapRows = 0;
    }
}
