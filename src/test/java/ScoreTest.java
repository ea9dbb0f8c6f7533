/*
 * Finishes a career as ANTONIN and reuses that game in name order. The first method adds a level
 * record to jump to the last level, wins it, and checks the single 32-byte score record and the
 * ascending high-score table. The second edits the saved name with the arrow keys. The third
 * checks that the level menu wraps after ten rows.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {
	static GameScreen2 game;

	@Test
	public void a_theFinishedCareerSavesItsCashAsOneScore() throws Exception {
		game = Phone.startAtMenu();
		Phone.confirmThrough(new int[]{22, 46, 53});
		Phone.press(Phone.UP);
		assertEquals("ANTONIN", game.nameBuffer);
		Phone.confirmThrough(new int[]{50, 52});

		// A player who has reached the last level before: the level record as the game saves it.
		RecordStore store = RecordStore.openRecordStore(GameScreen2.config.title, true);
		// A one-byte record holding 8 marks the last level as reached; loadScores reads it before
		// the level menu opens.
		store.addRecord(new byte[]{8}, 0, 1);
		store.closeRecordStore();
		game.loadScores();

		Phone.confirmThrough(new int[]{25});
		assertEquals("level 9", 9, game.menuIndex);
		Phone.confirmThrough(new int[]{26, 32});
		Phone.finishRace(28);
		// Four normal and four boost kills meet level 8's goal, as met(8, 4, 4, 0, 9) does in
		// CareerTest.
		game.normalKills = 4;
		game.boostKills = 4;
		Phone.confirmThrough(new int[]{30, 42});
		assertEquals(5000, game.score);
		Phone.sleep(500);
		assertEquals("nothing pressed", "ANTONIN", game.nameBuffer);
		Phone.confirmThrough(new int[]{23});

		int saved = 0;
		byte[][] records = Phone.records();
		for (int i = 0; i < records.length; i++) {
			// A score record is 32 bytes, holding the name padded with zero bytes to 13 and the
			// score as text from byte 16.
			if (records[i].length == 32 && new String(records[i], 0, 13).equals("ANTONIN\0\0\0\0\0\0") && new String(records[i], 16, 4).equals("5000")) {
				saved++;
			}
		}
		assertEquals(1, saved);
		assertEquals("ANTONIN", game.highScoreNames[1]);
		assertEquals(5000, game.highScoreValues[1]);
		// The table is kept ascending, so 5000 lands between the 4000 and 6000 already held.
		assertEquals(4000, game.highScoreValues[0]);
		assertEquals(6000, game.highScoreValues[2]);
	}

	@Test
	public void b_aReturningPlayerEditsTheSavedName() {
		Phone.press(Phone.SOFT_LEFT);
		Phone.confirmThrough(new int[]{16});
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.UP);
		}
		Phone.confirmThrough(new int[]{22, 46, 53});
		assertEquals("ANTONIN", game.nameBuffer);
		Phone.press(Phone.UP);
		// UP turns the last letter back from N to M, RIGHT then DOWN append an A, and each LEFT
		// drops one letter.
		assertEquals("ANTONIM", game.nameBuffer);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		assertEquals("ANTONIMA", game.nameBuffer);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals("ANTONI", game.nameBuffer);
	}

	@Test
	public void c_theFinishedCareerOffersNineLevelsAndBack() {
		Phone.confirmThrough(new int[]{50, 52, 25});
		Phone.press(Phone.DOWN);
		int row = game.menuIndex;
		for (int i = 0; i < 10; i++) {
			Phone.press(Phone.DOWN);
		}
		// Ten DOWNs bring the menu back to the same row, so it has ten rows.
		assertEquals("ten rows", row, game.menuIndex);
	}
}
