/*
 * Checks the rules that the jobs rest on: levelValue's growth, stacking in adjustInventory,
 * archive entries and UTF-16 string tables, cells chosen by flags, walking limits, rest, the
 * loop's frame rate, and battle turns, shields and book costs. Battle tests start from
 * Phone.toChief and change statics such as unitStats, battle slots and bookTable during a battle
 * to build their case. bookTable is put back in a finally block because these statics outlive the
 * test.
 */
package rpg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on, on the shipped data. */
@RunWith(PhoneRunner.class)
public class RulesTest {
    @Test
    public void growthIsZeroOutsideItsKindsAndLevels() {
        Phone.title();
        // levelValue is 0 for kinds 0 and 17 and for levels 0, 1 and 100; kind 1 gives 10 at level
        // 2.
        assertEquals(0, GameData.levelValue(0, 5));
        assertEquals(0, GameData.levelValue(17, 5));
        assertEquals(0, GameData.levelValue(1, 0));
        assertEquals(0, GameData.levelValue(1, 100));
        assertEquals(0, GameData.levelValue(1, 1));
        assertEquals(10, GameData.levelValue(1, 2));
        // For kind 16 at level 99: 7*99*98/2 = 33957, plus 98, plus 294, gives 34349.
        assertEquals(7 * 99 * 98 / 2 + 98 + 3 * 98, GameData.levelValue(16, 99));
    }

    @Test
    public void inventoryAddsStacksToNineRefusesWhenFullAndCloses() {
        // Five shorts hold the entry count and two id and count pairs.
        short[] list = new short[5];
        assertTrue(StageScene.adjustInventory((byte) 0, (short) 3, 1, list));
        assertTrue(StageScene.adjustInventory((byte) 0, (short) 3, 20, list));
        // Adding 20 to a stack of 1 stops at 9, and both calls return true.
        assertArrayEquals(new short[] {1, 3, 9, 0, 0}, list);
        assertTrue(StageScene.adjustInventory((byte) 0, (short) 4, 2, list));
        // A third id finds no room and is refused; removing an id not held fails as well.
        assertFalse(StageScene.adjustInventory((byte) 0, (short) 5, 1, list));
        assertFalse(StageScene.adjustInventory((byte) 1, (short) 5, 1, list));
        assertTrue(StageScene.adjustInventory((byte) 1, (short) 3, 9, list));
        // Removing all nine of id 3 empties its entry, and the list closes up behind it.
        assertArrayEquals(new short[] {1, 4, 2, 0, 0}, list);
    }

    @Test
    public void archiveEntriesAndStringTablesReadAsWritten() {
        Phone.title();
        assertArrayEquals(new String[] {"新野城", "城外荒野"}, GameData.parseStrings(GameData.extractEntry("dc.bin", "sm.bin")));
        assertArrayEquals(GameData.extractEntry("dc.bin", "r.bin"), GameData.extractEntry("dc.bin", "r"));
        // Entry "2" is 16*14*2 + 6 = 454 bytes long.
        assertEquals(16 * 14 * 2 + 6, GameData.extractEntry("dc.bin", "2").length);
        // The first byte of c2 counts 6-byte records after it: n records give 6n + 1 bytes.
        assertEquals(GameData.extractEntry("dd.bin", "c2")[0] * 6 + 1, GameData.extractEntry("dd.bin", "c2").length);
        assertNull(GameData.parseStrings(null));
        // A byte-order mark followed only by a terminator yields null, as a null array does.
        assertNull(GameData.parseStrings(new byte[] {-1, -2, 0, 0}));
        // Little-endian UTF-16 after the mark: 'A', CR LF, 'B' 'C', CR LF, then 0 0 ends the
        // table, giving two strings.
        assertArrayEquals(new String[] {"A", "BC"},
                GameData.parseStrings(new byte[] {-1, -2, 65, 0, 13, 0, 10, 0, 66, 0, 67, 0, 13, 0, 10, 0, 0, 0}));
    }

    @Test
    public void aCellHoldsWhileItsFlagsAreSetAndTheFirstHoldingAlternativeShows() {
        Phone.newGame();
        assertTrue(StageScene.isValidCell(0, 0));
        assertTrue(StageScene.isValidCell(3, 0));
        assertFalse(StageScene.isValidCell(3, 4));
        assertFalse(StageScene.isValidCell(0, 1));
        // Before flag 3, cell 1 found under 3 has field 2 = 7 and no cell answers to index 2.
        int guard = StageScene.findCellByIndex(3, 1);
        assertEquals(7, StageScene.cellField(guard, 2));
        assertEquals(-1, StageScene.findCellByIndex(3, 2));
        // Setting flag 3 switches field 2 to 6 and makes index 2 find the same cell.
        GameData.setFlag(3, true);
        assertEquals(6, StageScene.cellField(StageScene.findCellByIndex(3, 1), 2));
        assertEquals(guard, StageScene.findCellByIndex(3, 2));
    }

    @Test
    public void waterAndTheMapsEdgeStopTheWalk() {
        Phone.newGame();
        // From (14,5), down 7 and left 9 reach (5,12).
        Phone.walk(Canvas.DOWN, 7);
        Phone.walk(Canvas.LEFT, 9);
        assertEquals(5, Phone.tileX());
        assertEquals(12, Phone.tileY());
        Phone.walk(Canvas.DOWN, 1);
        // Water stops the step left at column 5; of three steps down from 13, only one succeeds,
        // to row 14, the map's edge.
        Phone.walk(Canvas.LEFT, 1);
        assertEquals(5, Phone.tileX());
        assertEquals(13, Phone.tileY());
        Phone.walk(Canvas.DOWN, 3);
        assertEquals(14, Phone.tileY());
    }

    @Test
    public void theLastFighterCannotRest() {
        Phone.newGame();
        Phone.press(Canvas.GAME_A);
        // Each pass rests the marked member and moves the mark down.
        for (int member = 0; member < 4; member++) {
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.DOWN);
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.GAME_A);
            Phone.press(Canvas.DOWN);
        }
        // Members 0 and 2 rest with 11 in field 18; member 3, the last one left, stays at 0.
        assertEquals(11, GameData.getField(0, 18));
        assertEquals(11, GameData.getField(2, 18));
        assertEquals(0, GameData.getField(3, 18));
    }

    @Test
    public void theGameLoopPlaysTheFramesASecondItIsSetTo() {
        Phone.title();
        // The loop runs at 20 frames a second for 2.5 s, and at least 10 must be counted; -1 then
        // holds it again for the other tests.
        GameLet.menu.setFrameRate(20);
        Phone.sleep(2500);
        int fps = GameLet.menu.getFps();
        GameLet.menu.setFrameRate(-1);
        Phone.sleep(200);
        assertTrue(fps >= 10);
    }

    /** The chief's battle, its first round fought with these members stunned in it. */
    private static void firstRoundStunning(int... members) {
        Phone.toChief();
        // Six FIREs give three members two presses each, and one frame starts the round.
        for (int i = 0; i < 6; i++) {
            Phone.press(Canvas.FIRE);
        }
        Phone.frames(1);
        for (int member : members) {
            // Field 18 set to 3 stuns these members inside the round already under way.
            GameData.setField(member, 18, 3);
        }
        Phone.playOut();
    }

    @Test
    public void aStunnedMemberLosesItsTurnAndNobodyPlaysItInstead() {
        // 关羽 and 诸葛亮 stunned in this round, so 刘备 alone takes the next one's commands
        firstRoundStunning(1, 2);
        int chief = BattleScene.unitStats[2];
        // FIRE, DOWN, FIRE gives 刘备 the one command asked for.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.frames(1);
        Phone.playOut();
        // he struck the 贼兵: no turn is left over for the chief to strike himself
        assertEquals(chief, BattleScene.unitStats[2]);
    }

    @Test
    public void theCommandsEndAtTheLastPlaceAndNeverAskAShieldForOne() {
        firstRoundStunning(2);
        // 诸葛亮 in the last place is stunned, and a shield worn down to 5 stands before 刘备
        Phone.battleSlots()[3] = 5;
        // Four FIREs command 刘备 and 关羽; the round must then start, so the state leaves 1.
        for (int i = 0; i < 4; i++) {
            Phone.press(Canvas.FIRE);
        }
        Phone.frames(1);
        assertTrue(Phone.battleState() != 1);
    }

    @Test
    public void aBlowOnAShieldIsWeakenedByTheShieldsStrength() {
        Phone.toChief();
        // 诸葛亮 raises 八阵图 every round, a shield as strong as his skill; the chief strikes 70
        int shield = GameData.getField(2, 22);
        int blow = 0;
        // Each round, two FIREs each go to the first two members and RIGHT, FIRE to 诸葛亮, until a
        // full shield in slots 3 to 5 is seen to drop.
        while (blow == 0 && Phone.battleState() == 1) {
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.RIGHT);
            Phone.press(Canvas.FIRE);
            Phone.frames(1);
            for (int i = 0; i < 1000 && blow == 0 && Phone.battleSlots() != null && Phone.battleState() != 1; i++) {
                int[] before = Phone.battleSlots().clone();
                Phone.frames(1);
                for (int s = 3; s < 6 && Phone.battleSlots() != null; s++) {
                    if (before[s] == shield && Phone.battleSlots()[s] < shield) blow = shield - Phone.battleSlots()[s];
                }
            }
        }
        assertTrue(blow > 0);
        // The drop is at most (70 - shield) / 5; a shield of 20 may lose up to 10.
        assertTrue(blow <= (70 - shield) / 5);
    }

    @Test
    public void aBookThatReachesAllEnemiesCostsItsTroopsOnce() {
        Phone.toChief();
        // 刘备's 火攻, made to reach the chief and the 贼兵 both
        GameData.bookTable[1 * 4 + 1] = 1;
        try {
            int troops = GameData.troops;
            // RIGHT, FIRE picks the book for 刘备, and the round is played with plain commands.
            Phone.press(Canvas.RIGHT);
            Phone.press(Canvas.FIRE);
            Phone.round(0, 2);
            // Troops fall by field 22 only once, though the book reaches two enemies.
            assertEquals(troops - GameData.getField(0, 22), GameData.troops);
        } finally {
            GameData.bookTable[1 * 4 + 1] = 0;
        }
    }

    @Test
    public void twoMembersFallingToOneBookBothLeaveTheirPlaces() {
        Phone.toChief();
        // the chief, nearly beaten, burns all three with 火攻; 刘备 and 关羽 are down to their last
        // soldier, the 贼兵 is stunned, and 魏延 joins as a second reserve
        GameData.bookTable[1 * 4 + 1] = 1;
        try {
            // unitStats[15] takes the chief's value from [2] before [2] is cut to 6.
            BattleScene.unitStats[15] = BattleScene.unitStats[2];
            BattleScene.unitStats[2] = 6;
            // Entry 17 + 16 is set to 3, which stuns the 贼兵.
            BattleScene.unitStats[17 + 16] = 3;
            GameData.setField(0, 21, 1);
            GameData.setField(1, 21, 1);
            // 魏延, character 8, is added after the four members, and partySize grows to five.
            GameData.slots[GameData.partySize++] = 8;
            for (int member = 0; member < 3; member++) {
                Phone.press(Canvas.FIRE);
                Phone.press(Canvas.DOWN);
                Phone.press(Canvas.FIRE);
            }
            Phone.frames(1);
            Phone.playOut();
            int[] slots = Phone.battleSlots();
            // Place 0 is taken over by member 3, the first reserve.
            assertEquals(3, slots[0]);
            for (int s = 0; s < 3; s++) {
                // Every place is empty (-1) or holds a member whose field 18 is not 10.
                assertTrue(slots[s] == -1 || GameData.getField(slots[s], 18) != 10);
            }
        } finally {
            GameData.bookTable[1 * 4 + 1] = 0;
        }
    }
}
