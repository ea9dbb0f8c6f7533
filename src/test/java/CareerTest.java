/*
 * Plays one career through the running game, with one static game shared by the methods, which run
 * in name order so that the second starts where the first left off. The first race ends with too
 * few kills, and the test checks that nothing is paid, unlocked or saved. The second race meets
 * the goal, and the test checks the cash, the one-byte level record and its reload. The third
 * method sets the counters for each level and calls checkAchievement directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One career, played in the order of the methods: level 1 missed, then met.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	static GameScreen2 game;

	/**
	 * Counts the store's one-byte records, the form in which ScoreTest writes a level record;
	 * score records are 32 bytes long.
	 */
	static int levelRecords() throws Exception {
		byte[][] records = Phone.records();
		int count = 0;

		for (int i = 0; i < records.length; i++) {
			if (records[i].length == 1) {
				count++;
			}
		}

		return count;
	}

	@Test
	public void a_aMissedGoalUnlocksNothing() throws Exception {
		game = Phone.startAtMenu();
		// career, difficulty, character, name, story, shop, story menu, briefing, race
		Phone.confirmThrough(new int[]{22, 46, 53, 50, 52, 25, 26, 32});
		// currentLevel counts from 0, so 0 is the first level.
		assertEquals(0, game.currentLevel);
		Phone.finishRace(28);

		// Set after the race and before the results screen opens, so the goal check sees one kill
		// and no falls, which misses level 0 just as met(0, 1, 0, 0, 9) does below.
		game.normalKills = 1;
		Phone.confirmThrough(new int[]{30});
		// A missed goal opens the page with levelText[19] and a met goal with levelText[18]; only
		// the first wrapped line is compared.
		assertTrue("the goal-missed text", game.levelText[19].startsWith(game.pageLines[0]));
		assertEquals(0, game.maxLevelReached);
		assertEquals(0, game.cashTotal);
		assertEquals(0, levelRecords());

		Phone.confirmThrough(new int[]{52, 25});
		// Index 1 is the row for level 1, since maxLevelReached stayed 0.
		assertEquals("level 1 again", 1, game.menuIndex);
	}

	@Test
	public void b_aMetGoalPaysUnlocksAndSavesTheNextLevel() throws Exception {
		Phone.confirmThrough(new int[]{26, 32});
		Phone.finishRace(28);

		// Two kills meet level 0's goal, which pays 250 and raises maxLevelReached to 1.
		game.normalKills = 2;
		Phone.confirmThrough(new int[]{30});
		assertTrue("the goal-met text", game.levelText[18].startsWith(game.pageLines[0]));
		assertEquals(1, game.maxLevelReached);
		assertEquals(250, game.cashTotal);
		// One one-byte record after two races shows that only the met goal wrote one.
		assertEquals(1, levelRecords());

		// read back as the game reads it at start
		game.maxLevelReached = 0;
		// Zeroing the field first proves that the 1 comes back from the store.
		game.loadScores();
		assertEquals(1, game.maxLevelReached);

		Phone.confirmThrough(new int[]{52, 25});
		// With maxLevelReached at 1, the menu now opens on index 2, one row further than before.
		assertEquals("level 2 offered", 2, game.menuIndex);
		Phone.confirmThrough(new int[]{26});
		assertEquals(1, game.currentLevel);
	}

	@Test
	public void c_eachLevelHasItsOwnGoal() {
		// Arguments are level, normal kills, boost kills, falls and stage number. For example,
		// level 4 passes with 4 kills but fails with 3 kills and 3 falls, and level 5 depends only
		// on the stage, so 8 kills on stage 2 still fail.
		assertTrue(met(0, 2, 0, 0, 9));
		assertTrue(met(0, 1, 0, 1, 9));
		assertFalse(met(0, 1, 0, 0, 9));
		assertTrue(met(1, 2, 0, 2, 9));
		assertFalse(met(1, 3, 0, 0, 9));
		assertTrue(met(2, 3, 0, 1, 9));
		assertFalse(met(2, 3, 0, 0, 9));
		assertTrue(met(3, 1, 0, 5, 9));
		assertFalse(met(3, 2, 0, 0, 9));
		assertTrue(met(4, 4, 0, 0, 9));
		assertFalse(met(4, 3, 0, 3, 9));
		assertTrue(met(5, 0, 0, 0, 1));
		assertFalse(met(5, 8, 0, 0, 2));
		assertTrue(met(6, 2, 0, 2, 9));
		assertFalse(met(6, 3, 0, 1, 9));
		assertTrue(met(7, 0, 4, 0, 9));
		assertFalse(met(7, 1, 4, 0, 9));
		assertTrue(met(8, 4, 4, 0, 9));
		assertFalse(met(8, 3, 4, 0, 9));
		// Index 9 is past the last level, so even large counts fail.
		assertFalse("no tenth level", met(9, 9, 9, 9, 1));
	}

	/**
	 * Writes the counters into the shared game and asks checkAchievement directly, with no race
	 * run; game must already be set by the first method.
	 */
	static boolean met(int level, int normalKills, int boostKills, int fallCount, int stageNumber) {
		game.normalKills = normalKills;
		game.boostKills = boostKills;
		game.fallCount = fallCount;
		game.stageNumber = stageNumber;
		return game.checkAchievement(level);
	}
}
