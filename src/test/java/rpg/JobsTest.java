/*
 * Plays the game's jobs end to end through Phone. Each test moves with walk and press, lets
 * scripts run with frames and talk, then checks the static state of GameController, StageScene,
 * TileMap, GameData and GameUi. That state is shared and outlives a test, so each begins with
 * Phone.title or Phone.newGame, which reseed the random source to 7 and go back to state 5. Every
 * position and sum asserted here holds for that seed and the shipped data, starting from tile
 * (14,5) with 500 money and 500 troops.
 */
package rpg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** One short test a job of the game, played with keys and frames on the shipped data. */
@RunWith(PhoneRunner.class)
public class JobsTest {
    @Test
    public void titleShowsFourEntriesAndUpDownMovesTheMark() {
        Phone.title();
        // The title's own entries are counted as menuItems' length less 17.
        assertEquals(4, GameLet.menuItems.length - 17);
        // UP from mark 0 wraps to the last entry, 3; two DOWNs then wrap past the end to 0 and on
        // to 1.
        Phone.press(Canvas.UP);
        assertEquals(3, GameUi.menuIndex);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        assertEquals(1, GameUi.menuIndex);
    }

    @Test
    public void newGameStartsInTownBehindTheIntro() {
        Phone.title();
        Phone.press(Canvas.FIRE);
        // State 0 runs the intro with the player hidden; state 1, the map, comes back only after
        // its dialogue is passed.
        assertEquals(0, GameController.state);
        assertEquals(1, TileMap.currentLevel);
        assertEquals(14, Phone.tileX());
        assertEquals(5, Phone.tileY());
        assertFalse(StageScene.player.isVisible());
        Phone.frames(25);
        assertEquals(1, StageScene.mode);
        // Mode 1 shows a line of dialogue, and textAlign indexes the speaker in characterNames.
        assertEquals("刘备", GameData.characterNames[StageScene.textAlign]);
        Phone.talk();
        assertTrue(StageScene.player.isVisible());
        assertFalse(GameData.isFlagSet(0));
        assertEquals(1, GameController.state);
    }

    @Test
    public void arrowsWalkTileByTileUntilAWallAndTheViewFollows() {
        Phone.newGame();
        int view = TileMap.viewOffsetX;
        // One step is one 16-pixel tile, and the view follows by the same 16 pixels.
        Phone.walk(Canvas.LEFT, 1);
        assertEquals(13, Phone.tileX());
        assertEquals(view - 16, TileMap.viewOffsetX);
        // From row 5, six presses move only four rows, to row 1; the last two meet the wall.
        Phone.walk(Canvas.UP, 6);
        assertEquals(1, Phone.tileY());
        // tileGrid keeps flags in each entry's top byte; mask 2 is tested at column 3, row 9.
        assertEquals(2, TileMap.tileGrid[3 + 9 * TileMap.mapCols] >> 24 & 2);
    }

    @Test
    public void bumpingTheGuardAndTalkingToTheElderRunTheirScripts() {
        Phone.newGame();
        Phone.walk(Canvas.DOWN, 2);
        // Column 14 to 17 is three steps; the fourth bumps the guard, whose script takes over and
        // stops the walk.
        Phone.walk(Canvas.RIGHT, 4);
        assertEquals(17, Phone.tileX());
        assertEquals("守卫", GameData.characterNames[StageScene.textAlign]);
        Phone.talk();
        Phone.walk(Canvas.LEFT, 3);
        Phone.walk(Canvas.UP, 3);
        Phone.walk(Canvas.LEFT, 4);
        // FIRE faces the elder, and one frame lets his script open before the speaker is read.
        Phone.press(Canvas.FIRE);
        Phone.frames(1);
        assertEquals("长老", GameData.characterNames[StageScene.textAlign]);
        // Flag 3, set by the elder's talk, moves the blocking cell from (18,7) to (18,6).
        assertTrue(Phone.blocked(18, 7));
        Phone.talk();
        assertTrue(GameData.isFlagSet(3));
        assertFalse(Phone.blocked(18, 7));
        assertTrue(Phone.blocked(18, 6));
    }

    @Test
    public void theChestGivesMoneyWeaponBookAndTroopsThenIsGone() {
        Phone.newGame();
        Phone.walk(Canvas.DOWN, 2);
        Phone.walk(Canvas.LEFT, 11);
        // From row 7 four presses reach only row 4, since the chest at row 3 stops the last one.
        Phone.walk(Canvas.UP, 4);
        assertEquals(4, Phone.tileY());
        Phone.press(Canvas.FIRE);
        Phone.frames(1);
        // Mode 20 is a notice, one of the modes 20 to 24 that Phone.talk passes with FIRE.
        assertEquals(20, StageScene.mode);
        assertEquals("银两: +300", StageScene.messageLines[0]);
        Phone.talk();
        // 500 plus 300 gives 800; troops rise by 100 to 600.
        assertEquals(800, GameData.money);
        assertEquals(600, GameData.troops);
        // A list holds its entry count at index 0, then id and count pairs; {1,1,1} is one entry
        // of item 1, once.
        assertArrayEquals(new short[] {1, 1, 1}, new short[] {GameData.inventory[0], GameData.inventory[1], GameData.inventory[2]});
        assertArrayEquals(new short[] {1, 1, 1}, new short[] {GameData.books[0], GameData.books[1], GameData.books[2]});
        Phone.walk(Canvas.UP, 1);
        // With the chest gone, the step into row 3 now succeeds.
        assertEquals(3, Phone.tileY());
    }

    @Test
    public void aHeroJoinsAndLeavesAgain() {
        Phone.newGame();
        Phone.walk(Canvas.DOWN, 6);
        Phone.walk(Canvas.RIGHT, 2);
        Phone.walk(Canvas.DOWN, 1);
        Phone.talk();
        // The first talk puts character 8 in slot 4, raising the party from four to five; the
        // second takes him out and clears the slot.
        assertEquals(5, GameData.partySize);
        assertEquals(8, GameData.slots[4]);
        Phone.talk();
        assertEquals(4, GameData.partySize);
        assertEquals(0, GameData.slots[4]);
    }

    /** To the row above the town's shop, healer, recruiter and scribe, facing the one at column x. */
    private static void toStall(int x) {
        Phone.newGame();
        toStallFromHere(x);
        // The extra frames let the stall's screen open before the test reads its mode.
        Phone.frames(24);
    }

    @Test
    public void theShopSellsForItsPriceBuysBackForHalfAndRefusesTheTooDear() {
        // Column 6 is the shop, which runs in mode 26.
        toStall(6);
        assertEquals(26, StageScene.mode);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // Three FIREs buy item 1 for 100, so 500 becomes 400 and the list holds one entry of id 1.
        assertEquals(400, GameData.money);
        assertEquals(1, GameData.inventory[1]);
        // The second ware costs more than the 400 left, so money and list stay as they are.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        assertEquals(400, GameData.money);
        assertEquals(1, GameData.inventory[0]);
        // GAME_A backs out and RIGHT turns to selling; item 1 sells for half its 100, so 400
        // becomes 450 and the list is empty.
        Phone.press(Canvas.GAME_A);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        assertEquals(450, GameData.money);
        assertEquals(0, GameData.inventory[0]);
        // A stack of nine item 1 is placed directly; the next buy leaves money at 450 and the
        // count at 9, the most one stack holds.
        StageScene.adjustInventory((byte) 0, (short) 1, 9, GameData.inventory);
        Phone.press(Canvas.GAME_A);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        assertEquals(450, GameData.money);
        assertEquals(9, GameData.inventory[2]);
        Phone.press(Canvas.GAME_A);
        Phone.press(Canvas.GAME_A);
        // Two GAME_A presses close the shop, and two frames bring the map back.
        Phone.frames(2);
        assertEquals(1, GameController.state);
    }

    @Test
    public void theHealerRestoresAWoundedMembersTroopsForMoney() {
        // Column 8 is the healer, which runs in mode 44.
        toStall(8);
        assertEquals(44, StageScene.mode);
        // Member 2's troops, field 21, are cut to 40; two DOWNs pick him and two FIREs heal him.
        GameData.setField(2, 21, 40);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // Full troops are levelValue of fields 7 and 3, and each restored soldier costs one: 500
        // less the gain over 40.
        assertEquals(GameData.levelValue(GameData.getField(2, 7), GameData.getField(2, 3)), GameData.getField(2, 21));
        assertEquals(500 - (GameData.getField(2, 21) - 40), GameData.money);
        // With partySize cut to 2, three UPs must keep the mark and scroll inside the shortened
        // list, ending at mark 2 with no scroll.
        GameData.partySize = 2;
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        assertEquals(2, GameUi.selected);
        assertEquals(0, GameUi.scroll);
    }

    @Test
    public void theRecruiterSellsSoldiersDigitByDigit() {
        // Column 10 is the recruiter, which runs in mode 102.
        toStall(10);
        assertEquals(102, StageScene.mode);
        // Each UP raises the current digit: three make the ones 3, LEFT moves to the tens, and two
        // more give 23.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        assertEquals(23, GameUi.recruits);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // 23 soldiers cost one money each, so troops go 500 to 523 and money 500 to 477;
        // GameUi.soldiers falls by 23 to 177.
        assertEquals(523, GameData.troops);
        assertEquals(477, GameData.money);
        assertEquals(177, GameUi.soldiers);
    }

    @Test
    public void theGuideWalksWithThePlayerWhileTheViewScrollsAndReturns() {
        Phone.newGame();
        Phone.walk(Canvas.UP, 2);
        // From (14,5), up 2 and left 6 reach column 9, beside the guide.
        Phone.walk(Canvas.LEFT, 6);
        assertEquals(9, Phone.tileX());
        int view = TileMap.viewOffsetX;
        boolean guideUp = false, playerUp = false, scrolled = false;
        Phone.press(Canvas.FIRE);
        // The loop FIREs through dialogue until the map returns, within 400 frames. It records
        // that tile (8,2) was held, that the player reached row 2 and that the view moved more
        // than 32 pixels, two tiles, right.
        for (int i = 0; i < 400 && GameController.state != 1; i++) {
            Phone.frames(1);
            if (StageScene.mode == 1) Phone.press(Canvas.FIRE);
            guideUp |= Phone.blocked(8, 2);
            playerUp |= Phone.tileY() == 2;
            scrolled |= TileMap.viewOffsetX > view + 32;
        }
        assertTrue(guideUp && playerUp && scrolled);
        // Afterwards the guide stands at (8,3) again, the player is on row 3 and the view is back
        // where it began.
        assertTrue(Phone.blocked(8, 3));
        assertEquals(3, Phone.tileY());
        assertEquals(view, TileMap.viewOffsetX);
    }

    @Test
    public void theEastGateLeadsToTheFieldWithItsName() {
        Phone.toField();
        assertEquals(2, TileMap.currentLevel);
        assertEquals(1, TileMap.previousLevel);
        assertEquals(1, Phone.tileX());
        assertEquals(7, Phone.tileY());
        // With -1, neighborTileIndex names tile (2,7), the one just east of the player at (1,7).
        assertEquals(2 + 7 * TileMap.mapCols, StageScene.player.neighborTileIndex(-1, TileMap.mapCols, TileMap.mapRows));
        // mapNames is indexed by level less one.
        assertEquals("城外荒野", GameData.mapNames[TileMap.currentLevel - 1]);
    }

    @Test
    public void walkingTheFieldMeetsItsTeamsAndARetreatLeavesTheBattle() {
        Phone.toField();
        // Five steps right, then five left, repeated up to 30 steps, until a random battle stops
        // the walk.
        for (int i = 0; i < 30 && GameController.state == 1; i++) {
            Phone.walk(i % 10 < 5 ? Canvas.RIGHT : Canvas.LEFT, 1);
        }
        assertEquals(25, StageScene.mode);
        // The enemy in unitStats[0] is 20 or 21 here; flag 3 is 0 in this battle and 1 in the
        // chief's.
        assertTrue(BattleScene.unitStats[0] == 20 || BattleScene.unitStats[0] == 21);
        assertEquals(0, BattleScene.getFlag(3));
        int money = GameData.money;
        // Three RIGHTs and one FIRE give every member the same command, which ends this battle
        // with money unchanged and the party back on level 2.
        Phone.fight(3, 1);
        Phone.frames(2);
        assertEquals(1, GameController.state);
        assertEquals(2, TileMap.currentLevel);
        assertEquals(money, GameData.money);
    }

    @Test
    public void aWonBattlePaysMoneyAndExperienceAndTheEndingFollows() {
        Phone.toChief();
        assertEquals(25, StageScene.mode);
        assertEquals(1, BattleScene.getFlag(3));
        // The chief's battle: enemy 18, with flag 3 set.
        assertEquals(18, BattleScene.unitStats[0]);
        int money = GameData.money;
        Phone.fight(0, 2);
        // The win pays 200, lifts member 0's level, field 3, above 5, and leaves the book list
        // with its one entry.
        assertEquals(money + 200, GameData.money);
        assertTrue(GameData.getField(0, 3) > 5);
        assertEquals(1, GameData.books[0]);
        Phone.talk();
        Phone.frames(25);
        // After the closing talk, 25 frames lead the game to level 29.
        assertEquals(29, TileMap.currentLevel);
    }

    @Test
    public void aLostBattleEndsTheGameAtTheTitleAndAHitNeverHeals() {
        Phone.toField();
        Phone.stride(Canvas.RIGHT, 7);
        Phone.stride(Canvas.UP, 4);
        // Strides right and up, each leaving any random battle, reach (8,4), facing the one who
        // challenges.
        assertEquals(8, Phone.tileX());
        assertEquals(4, Phone.tileY());
        Phone.challenge();
        assertEquals("吕布", GameData.characterNames[BattleScene.unitStats[0]]);
        Phone.round(0, 2);
        // One round of plain attacks lowers unitStats[2] from 30000 by at most 3, and it never
        // rises back.
        assertTrue(BattleScene.unitStats[2] < 30000);
        assertTrue(BattleScene.unitStats[2] >= 29997);
        Phone.fight(0, 2);
        Phone.frames(25);
        // Losing the battle brings state 5, the title, within 25 frames.
        assertEquals(5, GameController.state);
    }

    @Test
    public void thePartyMenuReordersEquipsAndRests() {
        Phone.newGame();
        Phone.press(Canvas.GAME_A);
        // GAME_A on the map opens the party menu, state 3.
        assertEquals(3, GameController.state);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // FIRE, DOWN, FIRE swaps the first two slots, so 4 and 5 become 5 and 4.
        assertEquals(5, GameData.slots[0]);
        assertEquals(4, GameData.slots[1]);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // Four FIREs take member 0's item in field 13 off, so the list gains an entry of id 3.
        assertEquals(0, GameData.getField(0, 13));
        assertEquals(3, GameData.inventory[1]);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // Two more FIREs put it back: field 13 is 3 again and the list is empty.
        assertEquals(3, GameData.getField(0, 13));
        assertEquals(0, GameData.inventory[0]);
        Phone.press(Canvas.GAME_A);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // The rest choice sets field 18 to 11, and choosing it again clears it to 0.
        assertEquals(11, GameData.getField(0, 18));
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(0, GameData.getField(0, 18));
        Phone.press(Canvas.GAME_A);
        // Two GAME_A presses leave the menu for the map.
        Phone.press(Canvas.GAME_A);
        assertEquals(1, GameController.state);
    }

    @Test
    public void aSaveFromTheScribeLoadsBackPartyGoodsFlagsAndPlace() {
        Phone.newGame();
        // Money, one item 2 and the swapped slots are set before saving, so each can be told apart
        // from a fresh game's values.
        GameData.money = 777;
        StageScene.adjustInventory((byte) 0, (short) 2, 1, GameData.inventory);
        GameData.slots[0] = 5;
        GameData.slots[1] = 4;
        toStallFromHere(12);
        // Column 12 is the scribe, mode 41; FIRE saves.
        assertEquals(41, StageScene.mode);
        Phone.press(Canvas.FIRE);
        Phone.frames(2);
        Phone.newGame();
        // A new game starts from its own values, 500 and slot 4, not from the save.
        assertEquals(500, GameData.money);
        assertEquals(4, GameData.slots[0]);
        Phone.title();
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // The title's second entry opens loading, state 6: save slot 0 shows level 5 and slot 1,
        // empty, shows -1.
        assertEquals(6, GameController.state);
        assertEquals(5, GameUi.slotLevels[0]);
        assertEquals(-1, GameUi.slotLevels[1]);
        Phone.press(Canvas.FIRE);
        // FIRE loads money, items, party, flags and the place (12,10), with the player shown.
        assertEquals(777, GameData.money);
        assertEquals(2, GameData.inventory[1]);
        assertEquals(5, GameData.slots[0]);
        assertTrue(GameData.isFlagSet(2));
        assertFalse(GameData.isFlagSet(0));
        assertEquals(12, Phone.tileX());
        assertEquals(10, Phone.tileY());
        assertTrue(StageScene.player.isVisible());
    }

    private static void toStallFromHere(int x) {
        // From (14,5): down five to row 10, then 14 - x steps left to column x (8 steps for the
        // shop at 6). The blocked step down faces the stall, and two FIREs, each followed by a
        // frame, open it.
        Phone.walk(Canvas.DOWN, 5);
        Phone.walk(Canvas.LEFT, 14 - x);
        Phone.walk(Canvas.DOWN, 1);
        Phone.press(Canvas.FIRE);
        Phone.frames(1);
        Phone.press(Canvas.FIRE);
        Phone.frames(1);
    }

    @Test
    public void helpTurnsItsTwoPagesAndGoesBack() {
        Phone.title();
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // The title's third entry opens help, state 7; DOWN and UP turn selected between its pages
        // 0 and 1.
        assertEquals(7, GameController.state);
        assertEquals(0, GameUi.selected);
        Phone.press(Canvas.DOWN);
        assertEquals(1, GameUi.selected);
        Phone.press(Canvas.UP);
        assertEquals(0, GameUi.selected);
        Phone.press(Canvas.GAME_A);
        // GAME_A goes back to the title, state 5.
        assertEquals(5, GameController.state);
    }

    @Test
    public void theLeftSoftKeyAsksBeforeGoingBackToTheTitle() {
        Phone.newGame();
        // Soft key -6 asks first (state 10), -7 answers no and returns to the map, and -6 twice
        // confirms, going to the title.
        Phone.press(-6);
        assertEquals(10, GameController.state);
        Phone.press(-7);
        assertEquals(1, GameController.state);
        Phone.press(-6);
        Phone.press(-6);
        assertEquals(5, GameController.state);
    }
}
