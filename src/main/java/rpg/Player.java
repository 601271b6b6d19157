/*
 * A sprite that moves on a 16-pixel tile grid, with a collision box whose left edge is x minus 2
 * and whose top edge is y plus 4. frameWidth and frameHeight serve as the per-step displacement,
 * and their signs choose the direction, which act, applyStep and the move methods read. Direction
 * codes are 0 up, 1 left, 2 down and 3 right. Animations 4 to 7 play while moving and 0 to 3 when
 * stopped, in the same order. The static action and lastAction are shared by every Player.
 * Scripted walks set by setSequence are stepped by advanceSequence while mode is 1.
 */
package rpg;

import app.game.AnimationPlayer;

public class Player extends AnimationPlayer {
    public boolean active;
    public int runSpeed;
    public int walkSpeed;
    public int mode;
    public int walkSequence[];
    public int sequenceLength;
    public int sequenceIndex;
    public int stepTimer;
    public static int action;
    public static int lastAction;
    public byte moveX;
    public byte cellIndex;
    public int flags;
    public int steps;
    public int lastTile;

    public Player() {
        // Both speeds default to 4 pixels per step, the same as setSpeedLevel(2). Each divides 16,
        // so a straight walk lands exactly on tile edges.
        runSpeed = walkSpeed = 4;
        active = true;
    }

    /**
     * Pulls the sprite back to the tile boundary it was leaving and plays the standing animation.
     * Example, moving down with top edge 37: 37 % 16 is 5, so y drops by 5 and the top edge
     * becomes 32. Moving up from 37, y gains 11 and the top edge becomes 48.
     */
    public void snapToTile() {
        if (frameHeight > 0) {
            setPosition(getX(), getY() - getTopEdge() % 16);
            play(2, true);
        } else if (frameHeight < 0) {
            setPosition(getX(), (getY() + 16) - getTopEdge() % 16);
            play(0, true);
        }
        if (frameWidth > 0) {
            setPosition(getX() - getLeftEdge() % 16, getY());
            play(3, true);
        } else if (frameWidth < 0) {
            setPosition((getX() + 16) - getLeftEdge() % 16, getY());
            play(1, true);
        }
        if (mode == 1) {
        	stepTimer++;
        }
    }

    public void act(long localTime) {
        // Mid-tile, when the action has changed or lastAction is -1, the current motion continues
        // until the next boundary. An unchanged action falls through and moves again.
        if (!isAligned() && (lastAction != action || lastAction == -1)) {
            applyStep(localTime);
            return;
        }
        switch (action) {
        case -1: 
            stopMoving();
            break;
        case 0:
            moveUp(localTime);
            break;
        case 1:
            moveLeft(localTime);
            break;
        case 2:
            moveDown(localTime);
            break;
        case 3:
            moveRight(localTime);
            break;
        }
    }

    /**
     * While moving down or right, the cell ahead is counted. When aligned it uses TileMap's column
     * count, not widthTiles.
     */
    public int currentTileIndex(int widthTiles) {
        int tileX = getLeftEdge() / 16;
        int tileY = getTopEdge() / 16;
        if (frameWidth == 0 && frameHeight > 0)
            tileY = getTopEdge() / 16 + 1;
        if (frameWidth > 0 && frameHeight == 0)
            tileX = getLeftEdge() / 16 + 1;
        if (isAligned())
            return TileMap.tileIndexAt(getLeftEdge(), getTopEdge());
        return tileX + tileY * widthTiles;
    }

    // Index of the adjacent cell in the given direction, or -1 outside the map
    public int neighborTileIndex(int direction, int widthTiles, int mapHeight) {
        // Direction -1 falls back to the inherited sequence field.
        direction = direction != -1 ? direction : sequence;
        // Worked through: 0 gives dx 0 and dy -1, 1 gives dx -1, 2 gives dy +1, and 3 gives dx +1.
        int x = getLeftEdge() / 16 + ((direction & 2) - 1) * (direction & 1);
        int y = getTopEdge() / 16 + ((direction & 2) - 1) * (1 - (direction & 1));
        if (x >= 0 && x < widthTiles && y >= 0 && y < mapHeight)
            return x + y * widthTiles;
        return -1;
    }

    public int getLeftEdge() {
        return getX()-2;
    }

    public int getTopEdge() {
        return getY()+4;
    }

    public void moveDown(long localTime) {
        // A new downward motion starts only if the sprite was not already moving down. This
        // restarts animation 6 and drops any horizontal motion.
        if (frameHeight <= 0) {
            play(6, true);
            frameHeight = walkSpeed;
            frameWidth = 0;
        }

        update(localTime);

        // Clamps at the bottom row: the top edge stops at pixelHeight - 16, which is y =
        // pixelHeight - 20.
        if (getTopEdge() > TileMap.pixelHeight - 16) {
            if (!active) {}
            setPosition(getX(), TileMap.pixelHeight - 16 -4);
            play(2, true);
        }
    }

    public void moveLeft(long localTime) {
        if (frameWidth >= 0) {
            play(5, true);
            // Horizontal moves use runSpeed, while vertical moves use walkSpeed.
            frameWidth = -runSpeed;
            frameHeight = 0;
        }

        update(localTime);

        if (getLeftEdge() < 0) {
            if (!active) {}
            setPosition(2, getY());
            play(1, true);
        }
    }

    /**
     * Continues the current motion for one step and clamps at the next tile boundary. Example,
     * moving down from top edge 30: the tile is 1 before the step and 2 at top edge 34, so y falls
     * by 2 and the top edge lands on 32.
     */
    public void applyStep(long localTime) {
        if (frameHeight > 0) {
            int tileY = getTopEdge() / 16;

            update(localTime);

            if (getTopEdge() / 16 > tileY)
                setPosition(getX(), getY() - getTopEdge() % 16);
        } else if (frameHeight < 0) {
            int tileY = getTopEdge() / 16;
            update(localTime);

            if (getTopEdge() / 16 < tileY)
                setPosition(getX(), (getY() + 16) - getTopEdge() % 16);
            // Division truncates toward zero, so a top edge of -2 still reads as tile 0. This
            // second check subtracts the negative remainder and brings the edge back to 0.
            if (getTopEdge() % 16 < 0)
                setPosition(getX(), getY() - getTopEdge() % 16);
        }

        if (frameWidth < 0) {
            int lx = getLeftEdge() / 16;
            update(localTime);
            if (getLeftEdge() / 16 < lx)
                setPosition((getX() + 16) - getLeftEdge() % 16, getY());
            if (getLeftEdge() % 16 < 0)
                setPosition(getX() - getLeftEdge() % 16, getY());
        } else if (frameWidth > 0) {
            int lx = getLeftEdge() / 16;
            update(localTime);
            if (getLeftEdge() / 16 > lx)
                setPosition(getX() - getLeftEdge() % 16, getY());
        }
    }

    public void moveRight(long localTime) {
        if (frameWidth <= 0) {
            play(7, true);
            frameWidth = runSpeed;
            frameHeight = 0;
        }

        update(localTime);

        if (getLeftEdge() > TileMap.pixelWidth - 16) {
            if (!active) {
            }
            // Right clamp: the left edge stops at pixelWidth - 16, which is x = pixelWidth - 14.
            setPosition(TileMap.pixelWidth - 16 + 2, getY());
            play(3, true);
        }
    }

    public void stopMoving() {
        if (frameHeight > 0)
            play(2, true);
        else if (frameHeight < 0)
            play(0, true);
        if (frameWidth > 0)
            play(3, true);
        else if (frameWidth < 0)
            play(1, true);
        frameWidth = 0;
        frameHeight = 0;
    }

    public void moveUp(long localTime) {
        if (frameHeight >= 0) {
            play(4, true);
            frameHeight = -walkSpeed;
            frameWidth = 0;
        }

        update(localTime);

        // Top clamp: a top edge of 0 is y = -4.
        if (getTopEdge() < 0) {
            if (!active) {
            }
            setPosition(getX(), -4);
            play(0, true);
        }
    }

    // A scripted walk is under way
    public boolean isBusy() {
        return mode != 0;
    }

    public boolean isAligned() {
        return getLeftEdge() % 16 == 0 && getTopEdge() % 16 == 0;
    }

    public void handleStep(Player player, int previousAction) {
        switch (mode) {
        case 1:
            advanceSequence(previousAction);
            break;
        default:
            action = -1;
            break;
        }
    }

    /**
     * stepTimer counts frames left in the current pair. Above 1 the pair's action is issued, and
     * at 1 a stop is issued. At zero the next pair starts, wrapping round. When previousAction is
     * 0 and the last pair has finished, the walk is cleared and mode becomes 0.
     */
    public void advanceSequence(int previousAction) {
        if (sequenceLength == 0) {
            return;
        }
        if (stepTimer > 1) {
            action = walkSequence[sequenceIndex * 2];
        } else {
            action = -1;
        }
        stepTimer--;
        if (stepTimer == 0) {
            if (previousAction == 0 && sequenceIndex + 1 == sequenceLength) {
                setSequence(null, 0);
            } else {
                sequenceIndex = ++sequenceIndex % sequenceLength;
                stepTimer = walkSequence[sequenceIndex * 2 + 1];
                // Setting lastAction to -1 makes act finish the tile in progress before it turns.
                lastAction = -1;
            }
        }
    }

    /**
     * bytes[0] is the first frame number, bytes[1] the sequence to play, and each later byte a
     * frame count for one sequence. Each sequence is a leading 0 followed by that many pairs, with
     * frame numbers running on across sequences. Example: {5, 0, 2, 1} gives sequence 0 frames 5
     * and 6, and sequence 1 frame 7. If every count is 0, all entries are null.
     */
    public void loadSequence(byte[] bytes) {
        int sequenceCount = bytes.length - 2;
        int frameStart = bytes[0];
        byte frameId = bytes[1];

        int sequencesData[][] = new int[sequenceCount][];
        int selectedSeq[] = null;
        for (int i = 0; i < sequenceCount; i++) {
            byte actionId = bytes[i + 2];

            sequencesData[i] = new int[actionId * 2 + 1];

            sequencesData[i][0] = 0;
            for (int j = 0; j < actionId * 2; j += 2) {
                sequencesData[i][j + 1] = 2 | frameStart << 20;
                sequencesData[i][j + 2] = 0;
                frameStart++;
            }
            if(actionId > 0) {
                selectedSeq = sequencesData[i];
            }
        }
        // Empty sequences reuse the last non-empty one
        for (int i = 0; i < sequenceCount; i++) {
            if (bytes[i + 2] == 0)
                sequencesData[i] = selectedSeq;
        }
        setSequences(sequencesData);
        play(frameId, true);
    }

    public void setTilePosition(int x, int y) {
        // Inverse of the edge offsets: the left edge becomes x*16 and the top edge y*16.
        setPosition(x * 16 + 2, y * 16 - 4);
    }

    // Entries are (action, tiles) pairs; tile counts are converted to step counts
    public void setSequence(int newSequence[], int mode) {
        this.mode = mode;
        walkSequence = newSequence;
        if (walkSequence == null) {
            return;
        }
        for (int i = 0; i < walkSequence.length; i += 2) {
            if (walkSequence[i] == 1 || walkSequence[i] == 3) {
                walkSequence[i + 1] *= 16;
                walkSequence[i + 1] /= runSpeed;
                walkSequence[i + 1] += 1;
            } else if (walkSequence[i] == 0 || walkSequence[i] == 2) {
                walkSequence[i + 1] *= 16;
                walkSequence[i + 1] /= walkSpeed;
                walkSequence[i + 1] += 1;
            } else {
                walkSequence[i + 1] *= 16;
                walkSequence[i + 1] /= runSpeed;
                walkSequence[i + 1] += 1;
            }
        }

        sequenceLength = walkSequence.length / 2;
        sequenceIndex = 0;
        stepTimer = walkSequence[1];
    }

    /**
     * The speed is 2 to the power level: 0 gives 1, 2 gives 4 and 4 gives 16.
     */
    public void setSpeedLevel(int level) {
        int value = 1;
        for (int i = 0; i < level; i++)
            value *= 2;
        runSpeed = walkSpeed = value;
    }
}
