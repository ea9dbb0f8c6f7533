/*
 * Runs a pseudo-3D road-combat game on a Java ME screen. renderFrame dispatches on gameState once
 * per frame to splash, menu, text-page, shop, name-entry, score and race handlers, and each
 * handler reads and clears the public key flags and moves gameState on. A race frame goes through
 * drawGame: it draws the sky, ground bands and road slices, lets drawRoadSegments place the
 * opponent, pickup, ring and finish line by depth, and then updates the player and HUD. Road shape
 * comes from random per-segment values that groundHeightAt and roadCurveAt interpolate.
 * projectRoad turns a sideways offset, a vertical bend and a depth into projectedX/projectedY
 * using tables from initScaleTables. Scores, the player name and the furthest level are stored as
 * fixed-size byte records, and startStage must run before drawGame because it builds the tables,
 * road and images the race reads.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One object holds all state for every screen: menu, text, shop and race handlers all read and
 * write its public fields, and the static config and resources objects are shared by every
 * instance.
 */
public class GameScreen2 {

	/**
	 * Name being edited by handleTextInput. caretIndex marks the character that up and down
	 * change; right and left move it with the length, so it stays on the last letter.
	 */
	public String nameBuffer = "A";
	public int caretIndex = 0;
	/**
	 * Set by loadTexts when the first string matches a fixed tag. It selects the medium font, the
	 * two-image splash, and character-by-character wrapping in wrapLines.
	 */
	public boolean chiVariant = false;
	/**
	 * Current page of pageLines shown by drawPagedText and tested by pageFull.
	 */
	public int pageIndex = 0;
	/**
	 * drawTextPage repaints only while this is set, so idle frames draw nothing.
	 */
	public boolean needsRedraw = true;

	/**
	 * Source rectangles in the first trackside sheet for six size bands, with band 0 nearest and
	 * largest. The theme setters fill these and drawTrackPiece picks a band by depth.
	 */
	public int[] frameOffsetX = new int[6];
	public int[] frameOffsetY = new int[6];
	public int[] frameWidth = new int[6];
	public int[] frameHeight = new int[6];
	/**
	 * drawTrackPiece pushes a variant-0 piece outward from the road edge by its width divided by
	 * this value (half its width). The two other divisors do the same for variants 1 and 2, and
	 * 100 leaves variant 2 almost on the edge.
	 */
	public int offsetDivA = 2;
	public int[] altOffsetX = new int[6];
	public int[] altOffsetY = new int[6];
	public int[] altWidth = new int[6];
	public int[] altHeight = new int[6];
	public int offsetDivB = 3;
	public int[] thirdOffsetX = new int[6];
	public int[] thirdOffsetY = new int[6];
	public int[] thirdWidth = new int[6];
	public int[] thirdHeight = new int[6];
	public int offsetDivC = 100;

	/**
	 * Screen point written by every projectRoad call.
	 */
	public int projectedX;
	public int projectedY;
	/**
	 * Table indices from the last projectRoad call that searched. Calls with refreshIndices false
	 * reuse them, and drawTrackPiece, updateObstacle and drawItem read them to pick sprite sizes.
	 */
	public int depthIndexA;
	public int depthIndexB;

	/**
	 * Steering from -3 to 3. It picks the player frame and moves cameraShift by 4 units per step
	 * each frame.
	 */
	public int steerOffset = 0;
	public int swayThreshold = 120;
	/**
	 * Frames left before the attack frame counts are cleared while the opponent is alongside.
	 */
	public int actionTimer = 0;
	/**
	 * Sinks the opponent sprite while it is pinned at a road edge. It falls by 2 per pinned frame
	 * and recovers by 1, and below -20 the opponent falls off.
	 */
	public int driftOffset = 0;
	public int movementPeriod = 20;	// rival move frequency, depends on difficulty
	public int scrollDistance = 0;
	/**
	 * drawGame shows messageText while this is positive, and each drawMessage call uses up one
	 * frame.
	 */
	public int messageTimer = 0;
	public String messageText = "";
	/**
	 * Upgrade shown in the shop, either 1 or 2.
	 */
	public int selectedUpgrade = 1;
	public boolean started;
	public boolean quitRequested = false;
	/**
	 * 48-bit state of nextRandom, seeded from the clock at construction.
	 */
	public long randomSeed;
	/**
	 * Screen-state code that renderFrame dispatches on; advanceTimer can step it by one.
	 */
	public int gameState;
	/**
	 * Has two uses. It counts frames for the timed splash states, and it holds the pixel offset of
	 * a running menu scroll.
	 */
	public int stateTimer = 0;
	/**
	 * Highlighted row of whichever menu is showing. It also selects the score table and the
	 * pause-box item.
	 */
	public int menuIndex = 0;
	public int textPageIndex = 0;
	public int wrappedLineCount = 0;
	/**
	 * Strings appended by menu and race code during one frame; renderFrame empties it at the end
	 * of each frame.
	 */
	public String eventLog = "";

	/**
	 * Static, so the constructor's additions to startY, gridSize and tileSize build on whatever
	 * earlier instances left there.
	 */
	public static GameConfig config = new GameConfig();

	public static MediaHelper resources = new MediaHelper();

	public Display display;

	public Font font;

	public int screenWidth;
	public int screenHeight;
	/**
	 * Frame counter used for blinking text and the cursor, and for events that fire every few
	 * frames.
	 */
	public int frameCount;

	public long frameStartMillis;

	public int frameRate;
	/**
	 * Key flags. A handler that acts on a press usually sets the flag back to false, so one press
	 * triggers one action; a flag left set carries into later frames.
	 */
	public boolean rightPressed;
	public boolean leftPressed;
	public boolean downPressed;
	public boolean upPressed;
	public boolean firePressed;
	public boolean confirmPressed;
	public boolean cancelPressed;
	public boolean rightReleased;
	public boolean leftReleased;
	public boolean downReleased;
	public boolean upReleased;
	public boolean key0Pressed;
	public boolean key2Pressed;
	public boolean key4Pressed;
	public boolean key6Pressed;
	public boolean key8Pressed;
	public boolean key0Released;
	public boolean key1Released;
	public boolean key2Released;
	public boolean key3Released;
	public boolean key4Released;
	public boolean rightAttackPressed;
	public boolean key5Released;
	public boolean leftAttackPressed;
	public boolean key6Released;
	public boolean useItemPressed;
	public boolean key7Released;
	/**
	 * While a direction is held, updatePlayerAndDraw treats it as pressed every frame and adds a
	 * brake tap every fourth frame.
	 */
	public boolean leftHeld;
	public boolean key8Released;
	public boolean rightHeld;
	public boolean key9Released;

	public Image backgroundImage;
	public Image softKeyLeftImage;
	public Image softKeyRightImage;
	/**
	 * Portrait sheet with five characters side by side. drawStoryPage shows one of them by its
	 * index.
	 */
	public Image characterImage;
	public Image skyImage;
	public Image trackPieceA;
	public Image trackPieceB;
	public Image trackPieceC;
	public Image playerImage;
	public Image playerHitImage;
	public Image playerHitMirrored;
	public Image playerFarImage;
	public Image playerFarTurnImage;
	public Image playerFarTurnMirrored;
	public Image playerSideImage;
	public Image playerSideMirrored;
	public Image handFrame0;
	public Image handFrame0Mirrored;
	public Image handFrame1;
	public Image handFrame1Mirrored;
	public Image handFrame2;
	public Image handFrame2Mirrored;
	public Image handFrame3;
	public Image handFrame3Mirrored;
	public Image upgradeImage1;
	public Image upgradeImage2;
	public Image rivalImage;
	public Image rivalHitMirrored;
	public Image rivalHitImage;
	public Image rivalFarImage;
	public Image rivalFarTurnImage;
	public Image rivalFarTurnMirrored;
	public Image opponentImage;
	public Image opponentHitMirrored;
	public Image opponentHitImage;
	public Image opponentFarImage;
	public Image opponentFarTurnImage;
	public Image opponentFarTurnMirrored;
	public Image bonusImage0;
	public Image bonusImage1;
	public Image bonusImage2;
	public int animFrame = 0;
	public Image splashImage;
	public Image boostImage;
	public Image ringImage;
	public Image digitImage;
	public Image hudIconImage;

	/**
	 * Main string table. Screens use fixed indices into it, and the options menu rewrites entries
	 * 11..17 in place.
	 */
	public String[] texts = null;
	/**
	 * Strings of the text file behind the current story page.
	 */
	public String[] levelText = null;
	/**
	 * Help or credits text wrapped to screen width; the first wrappedLineCount entries are valid.
	 */
	public String[] wrappedLines = null;
	/**
	 * Current story entry wrapped to screen width; the first pageLineCount entries are valid.
	 */
	public String[] pageLines = null;

	/**
	 * Help text runs from helpIndex up to before helpEndIndex, and credits from creditsIndex up to
	 * before creditsEndIndex. loadTexts finds these bounds from marker strings.
	 */
	public int helpIndex = 0;
	public int helpEndIndex = 0;
	public int creditsIndex = 0;
	public int creditsEndIndex = 0;
	public int pageLineCount = 0;

	/**
	 * Kept in ascending order of score, so index 4 is the best. loadScores rebuilds this table
	 * from the built-in entries and the store; the boss arrays below work the same way for the
	 * second table.
	 */
	public String[] highScoreNames = new String[]{"A", "A", "A", "A", "A"};
	public int[] highScoreValues = new int[]{2000, 4000, 6000, 8000, 10000};
	public String[] bossScoreNames = new String[]{"A", "A", "A", "A", "A"};
	public int[] bossScoreValues = new int[]{2000, 4000, 6000, 8000, 10000};

	public RecordStore recordStore;
	public String playerName;
	public String defaultName = "A";
	public String buildCode = "420603";
	public int savedFlag;
	/**
	 * Written into the score record by saveScore. It is set to cashTotal when the game is won.
	 */
	public int score;

	/**
	 * Initialised from screenWidth and screenHeight while both are still 0. startStage copies the
	 * real size in before a race.
	 */
	public int viewWidth = screenWidth;
	public int viewHeight = screenHeight;

	/**
	 * 128 values growing geometrically. findScaleIndex searches it, and entry 46 is the horizon
	 * depth.
	 */
	public int[] scaleTable = new int[128];
	/**
	 * 1280 values growing by 1% per entry, searched by findDepthIndex.
	 */
	public int[] depthTable = new int[1280];
	/**
	 * Must stay declared above the three arrays whose lengths it sets.
	 */
	public int segmentCount = 128;
	/**
	 * Random per-segment values that groundHeightAt blends. Callers pass the result as
	 * projectRoad's sideways argument, so these values bend the road left and right.
	 */
	public int[] groundHeights = new int[segmentCount];
	/**
	 * Random per-segment values that roadCurveAt blends. They go in as projectRoad's vertical
	 * argument and shift the far road up and down.
	 */
	public int[] curveOffsets = new int[segmentCount];
	public int[] stripeFlags = new int[segmentCount];

	public int extraCounter = 0;
	/**
	 * Lateral position of the road relative to the player, clamped to ±128; its negation is the
	 * player's position. Steering, knockback and bends change it each frame.
	 */
	public int cameraShift = 0;
	/**
	 * Player speed, up to speedCap normally or boostSpeedCap while boosting.
	 */
	public int speed = 0;
	/**
	 * 0 while the opponent is ahead or behind; 1 while it is alongside at depth 0, which allows
	 * attacks and contact.
	 */
	public int obstacleMode = 0;
	public int leftAttackFrames = 0;
	public int rightAttackFrames = 0;
	/**
	 * Damage per attack hit. The shop sets it to 2 or 3.
	 */
	public int attackDuration = 1;
	/**
	 * Sideways push on the player that fades by 1 per frame toward 0.
	 */
	public int lateralKick = 0;
	/**
	 * Shown as a single digit in the HUD. Pickups cap it at 5 and opponent hazards lower it.
	 */
	public int energy = 5;
	/**
	 * Money earned from level bonuses. It is spent in the shop and becomes the final score when
	 * the game is won.
	 */
	public int cashTotal = 0;
	/**
	 * Boosts held, at most 3 from pickups; ringCount counts rings the same way.
	 */
	public int boostCount = 0;
	public int ringCount = 0;
	/**
	 * Opponents left in the race, counting down from 9. The value 1 means none remain.
	 */
	public int stageNumber = 9;
	public int unusedLimit = 50;
	public int boostSpeedCap = 65;
	public int speedCap = 50;
	public int boostFrames = 0;
	/**
	 * Depth of a thrown ring; -100 means no ring is in flight.
	 */
	public int ringZ = -100;
	public int selectedCharacter = 0;
	/**
	 * Depth of the current opponent. 0 means alongside; -100 and below brings on the next one, and
	 * 601 parks it out of sight.
	 */
	public int opponentZ = 200;
	public boolean collisionFlash = false;
	/**
	 * Signed push on the opponent that fades by 1 per frame. Its sign also picks which hit sprite
	 * is shown.
	 */
	public int hitDirection = 0;
	/**
	 * Opponent's lateral position, clamped to ±128.
	 */
	public int obstacleOffset = 0;
	/**
	 * Damage the opponent threatens on each side while close; it also picks the opponent's hand
	 * frame.
	 */
	public int leftHazard = 0;
	public int rightHazard = 0;
	public int hazardDamage = 1;
	/**
	 * Current opponent's hit points, reset to 5 for each new opponent.
	 */
	public int hitPoints = 5;
	/**
	 * Frame of the ring-hit splash, from 2 down to 0; -1 means no splash is playing.
	 */
	public int splashFrame = -1;
	public boolean obstaclesEnabled = true;
	/**
	 * 0 for an opponent with rival sprites and 1 for one with player-style sprites. It decides
	 * which tally a kill or fall adds to.
	 */
	public int stageType = 0;
	public int normalKills = 0;
	public int boostKills = 0;
	public int fallCount = 0;
	public int dodgeCount = 0;
	/**
	 * Depth of the next pickup; itemType is its kind (1 energy, 2 boost, 3 ring).
	 */
	public int itemZ = 800;
	public int itemType = 3;
	/**
	 * Distance covered in the race; it indexes the road segments at 1000 units each.
	 */
	public int distanceTravelled = 0;
	/**
	 * Value both end segments are pinned to in generateRoad.
	 */
	public int edgeCurve = 0;
	public int minHeight = -100;
	public int maxHeight = 100;
	/**
	 * Range of the random sideways offsets: values fall in -roadLength/2 .. roadLength/2 - 1.
	 */
	public int roadLength = 12000;
	/**
	 * Depth scale. Bends at depth z grow by (z / focalLength)^2, and it also sets the segment
	 * spacing.
	 */
	public int focalLength = 881;
	/**
	 * Segments per road screen; segment length is focalLength divided by this.
	 */
	public int segmentsPerScreen = 10;
	/**
	 * 0 for a story game and 1 for a quick race. After a race, only 0 goes on to the results
	 * screen.
	 */
	public int chosenAction = 0;
	/**
	 * Track theme 0..2, which picks the layout tables and images.
	 */
	public int selectedTrack = 0;
	/**
	 * Story level 0..8 being played; it reaches 9 once the last level is won.
	 */
	public int currentLevel = 0;
	/**
	 * Per-stage sprite choice, indexed by stageNumber - 1. shuffleStageSprites refills it.
	 */
	public int[] stageSprites = new int[9];
	/**
	 * Highest level unlocked. It is stored as a one-byte record, and the level list shows one row
	 * per level up to it.
	 */
	public byte maxLevelReached = 0;
	public int distanceLeft = 20000;
	public int difficulty;
	/**
	 * Set when level 8's goal is met. It sends the outcome text on to score entry instead of the
	 * shop.
	 */
	public boolean gameWon = false;

	/**
	 * Sets up a fresh game. It seeds the generator, loads texts, font, soft-key images, a splash
	 * background and stored scores, then adjusts the layout and option labels for the larger
	 * screen modes.
	 */
	public GameScreen2() {
		started = true;
		randomSeed = System.currentTimeMillis();

		// Sound is loaded, and track 1 started, only when one of these three device flags is set.
		if (resources.lightsOn || resources.vibrating || resources.mediumLayout) {
			resources.loadSounds("/music");
			resources.playSound(1);
		}

		// Must run before the font choice below, because loadTexts is what sets chiVariant.
		loadTexts();

		if (!resources.paused && !chiVariant) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} else {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}

		resources.setLights(resources.lightsEnabled);

		softKeyLeftImage = null;
		softKeyRightImage = null;

		// The old soft-key images are dropped and collected before the new ones load, so that
		// memory can be reused.
		System.gc();

		softKeyLeftImage = resources.loadImage("/ac");
		softKeyRightImage = resources.loadImage("/x");

		// The alternate text set starts in state -10, which shows two splash images (-10 then -9).
		// The other path starts in state 0, which shows one.
		if (chiVariant) {
			gameState = -10;
			loadBackground("/1.png");
		} else {
			gameState = 0;
			loadBackground("/l");
		}

		playerName = "A";
		savedFlag = 0;

		// May replace playerName with a stored name, and sets currentLevel from a stored level
		// record.
		loadScores();

		// Larger layouts move the scrolling menu window 64 pixels down. The large layout also
		// widens menu rows and text lines by 4 and fits 8 road segments per screen instead of 10.
		if (resources.mediumLayout || resources.largeLayout) {
			config.startY += 64;
		}

		if (resources.largeLayout) {
			config.gridSize += 4;
			config.tileSize += 4;

			segmentsPerScreen = 8;
		}

		// Reorders the option labels in texts[11..17] for the medium layout. The options menu
		// draws its rows from texts[14] on, and texts[11..13] hold the base labels that toggling
		// copies back, so both groups must match the row numbers drawOptionsMenu uses here.
		if (resources.mediumLayout) {
			texts[11] = texts[17];
			texts[14] = texts[17];

			String saved;

			saved = texts[15];
			texts[15] = texts[16];
			texts[16] = texts[17];
			texts[17] = saved;

			saved = texts[12];
			texts[12] = texts[13];
			texts[13] = saved;
		}

		// Rotates both label groups by one place for the large layout, moving the first row's
		// label to the last row. This matches drawOptionsMenu, where the lights toggle becomes row
		// 3 on this layout.
		if (resources.largeLayout) {
			String saved;

			saved = texts[14];
			texts[14] = texts[15];
			texts[15] = texts[16];
			texts[16] = texts[17];
			texts[17] = saved;

			saved = texts[11];
			texts[11] = texts[12];
			texts[12] = texts[13];
			texts[13] = saved;
		}
	}

	/**
	 * Counts the bytes from offset up to the first zero byte. Example: offset 16 over "1200"
	 * followed by a zero gives 4. When no zero byte follows offset, it returns the full array
	 * length instead.
	 */
	public int nullTerminatedLength(int offset, byte[] bytes) {
		for (int pos = offset; pos < bytes.length; pos++) {
			if (bytes[pos] == '\0') {
				return pos - offset;
			}
		}

		return bytes.length;
	}

	/**
	 * Resets the normal table to five built-in entries in ascending order, then folds in every
	 * stored record. Records are told apart by length: 32 bytes is a score (name from byte 0,
	 * decimal score from byte 16, both zero-terminated, byte 31 equal to 0 for this table); 20
	 * bytes holds a name; 1 byte holds a level. A RecordStoreException ends the scan and keeps
	 * what was read so far.
	 */
	public void loadScores() {
		highScoreNames[0] = "MontyZuma";
		highScoreNames[1] = "FearlessFred";
		highScoreNames[2] = "LauraKraft";
		highScoreNames[3] = "AndyJones";
		highScoreNames[4] = "Mr.Outsider";
		
		highScoreValues[0] = 2000;
		highScoreValues[1] = 4000;
		highScoreValues[2] = 6000;
		highScoreValues[3] = 8000;
		highScoreValues[4] = 10000;
		
		try {
			// true creates the store when it is missing, so a first run simply finds no records.
			recordStore = RecordStore.openRecordStore(config.title, true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				byte[] array = recordStore.getRecord(id);

				if (array.length == 32 && array[31] == 0) {
					String name = new String(array, 0, nullTerminatedLength(0, array));
					int value = Integer.parseInt(new String(array, 16, nullTerminatedLength(16, array)));

					// A stored name other than the default becomes the current player name; with
					// several such records, the last one enumerated wins.
					if (!name.equals(defaultName)) {
						playerName = name;
					}

					// Only scores above the lowest entry (index 0) get in. place counts the
					// entries below the new value; entries 1..place-1 shift down one slot, index 0
					// drops out, and the new entry lands at place-1. Example:
					// 2000,4000,6000,8000,10000 plus 7000 gives place 3 and
					// 4000,6000,7000,8000,10000.
					if (highScoreValues[0] < value) {
						int place = 0;

						while (place < 5 && highScoreValues[place] < value) {
							place++;
						}

						for (int shift = 0; shift < place - 1; shift++) {
							highScoreNames[shift] = highScoreNames[shift + 1];
							highScoreValues[shift] = highScoreValues[shift + 1];
						}

						highScoreNames[place - 1] = name;
						highScoreValues[place - 1] = value;
					}
				} else if (array.length == 16) {
					new String(array, 0, nullTerminatedLength(0, array));
				} else if (array.length == 20) {
					String name = new String(array, 0, nullTerminatedLength(0, array));

					if (!name.equals(defaultName)) {
						playerName = name;
					}
				} else if (array.length == 1 && maxLevelReached < array[0]) {
					maxLevelReached = array[0];
					currentLevel = maxLevelReached;
				}
			}

			recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Same scan as loadScores for the second table, taking 32-byte records whose byte 31 is 1.
	 * Unlike loadScores, it leaves playerName and the level alone.
	 */
	public void loadBossScores() {
		bossScoreNames[0] = "MontyZuma";
		bossScoreNames[1] = "FearlessFred";
		bossScoreNames[2] = "LauraKraft";
		bossScoreNames[3] = "AndyJones";
		bossScoreNames[4] = "Mr.Outsider";
		
		bossScoreValues[0] = 2000;
		bossScoreValues[1] = 4000;
		bossScoreValues[2] = 6000;
		bossScoreValues[3] = 8000;
		bossScoreValues[4] = 10000;
		
		try {
			recordStore = RecordStore.openRecordStore(config.title, true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				byte[] array = recordStore.getRecord(id);

				if (array.length == 32 && array[31] == 1) {
					String name = new String(array, 0, nullTerminatedLength(0, array));
					int value = Integer.parseInt(new String(array, 16, nullTerminatedLength(16, array)));

					if (bossScoreValues[0] < value) {
						int place = 0;

						while (place < 5 && bossScoreValues[place] < value) {
							place++;
						}

						for (int shift = 0; shift < place - 1; shift++) {
							bossScoreNames[shift] = bossScoreNames[shift + 1];
							bossScoreValues[shift] = bossScoreValues[shift + 1];
						}

						bossScoreNames[place - 1] = name;
						bossScoreValues[place - 1] = value;
					}
				} else if (array.length == 16) {
					new String(array, 0, nullTerminatedLength(0, array));
				} else if (array.length == 20) {
					new String(array, 0, nullTerminatedLength(0, array));
				}
			}

			recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Writes the current name and score as one 32-byte record, in the layout loadScores reads,
	 * unless skipScoreRecord is set. With saveLevel it also appends a 1-byte record holding
	 * maxLevelReached. Each call adds records; older ones are only removed when space runs low.
	 */
	public void saveScore(boolean skipScoreRecord, boolean saveLevel) {
		try {
			recordStore = RecordStore.openRecordStore(config.title, true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

			// 35 bytes leaves room for the 32-byte record; only the first 32 bytes (or 1) are
			// stored.
			byte[] array = new byte[35];
			byte[] nameBytes = playerName.getBytes();

			// Name entry caps names at 12 characters, so the name and its terminator fit in bytes
			// 0..12, below the score field at 16.
			for (int index = 0; index < playerName.length(); index++) {
				array[index] = nameBytes[index];
			}

			array[playerName.length()] = '\0';

			byte[] valueBytes = Integer.toString(score).getBytes();
			int index = 0;
			int len = Integer.toString(score).length();

			while (index < len) {
				array[16 + index] = valueBytes[index++];
			}

			array[16 + len] = '\0';

			// Kind byte 0 marks an entry for the normal table; loadBossScores only takes kind 1.
			array[31] = 0;

			// With under 32 bytes free, the first two records the enumeration returns are deleted
			// to make room.
			if (recordStore.getSizeAvailable() < 32) {
				recordStore.deleteRecord(re.nextRecordId());
				recordStore.deleteRecord(re.nextRecordId());
			}

			if (!skipScoreRecord) {
				recordStore.addRecord(array, 0, 32);
			}

			if (saveLevel) {
				if (currentLevel > maxLevelReached) {
					maxLevelReached = (byte) currentLevel;
				}

				// array[0] is reused as the one-byte level record; loadScores keeps the largest
				// such byte.
				array[0] = maxLevelReached;
				recordStore.addRecord(array, 0, 1);
			}

			recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Letter-cycling name editor, one key per call. Up steps the last letter toward lowest and
	 * wraps to highest; down steps toward highest and wraps to lowest. Right appends a letter set
	 * to highest (up to 12 characters); left drops the last letter (down to 1). Example with
	 * 'A'..'Z': "AB" then down gives "AC", then right gives "ACZ". Confirm saves a score record
	 * with the current score and returns true; every other case returns false.
	 */
	public boolean handleTextInput(Graphics graphics, char lowest, char highest) {
		int length = nameBuffer.length();
		// 17 slots give room past the 12-character limit for the appended letter.
		char[] chars = new char[17];

		nameBuffer.getChars(0, length, chars, 0);

		char lastChar = chars[caretIndex];

		// A character outside the range is treated as 'A' before the key is applied.
		if (lastChar < lowest || lastChar > highest) {
			chars[caretIndex] = 'A';
		}

		if (upPressed) {
			upPressed = false;
			if (chars[caretIndex] > lowest) {
				chars[caretIndex]--;
			} else {
				chars[caretIndex] = highest;
			}

			nameBuffer = new String(chars, 0, length);
		} else if (downPressed) {
			downPressed = false;
			if (chars[caretIndex] < highest) {
				chars[caretIndex]++;
			} else {
				chars[caretIndex] = lowest;
			}

			nameBuffer = new String(chars, 0, length);
		} else if (rightPressed) {
			rightPressed = false;
			if (length < 12) {
				chars[length] = highest;
				caretIndex++;

				nameBuffer = new String(chars, 0, length + 1);
			}
		} else if (leftPressed) {
			leftPressed = false;
			if (length > 1) {
				caretIndex--;

				nameBuffer = new String(chars, 0, length - 1);
			}
		} else if (confirmPressed) {
			confirmPressed = false;

			saveScore(false, false);

			return true;
		}

		return false;
	}

	/**
	 * Chooses the menu background by device flags. On the three flagged modes it loads one image
	 * and passes it through createFadedImage at screen size with 192; otherwise it loads a
	 * ready-made image.
	 */
	public void loadMenuBackground() {
		if (resources.vibrating || resources.mediumLayout || resources.lightsOn) {
			loadBackground("/t");
			backgroundImage = resources.createFadedImage(backgroundImage, screenWidth, screenHeight, 192);
		} else {
			loadBackground("/std");
		}
	}

	/**
	 * Opens the high-score screen on its first table and reloads both tables from the store, so a
	 * score just saved appears.
	 */
	public void submitScore() {
		loadMenuBackground();

		menuIndex = 0;
		gameState = 23;

		loadScores();
		loadBossScores();
	}

	/**
	 * Shows one of the two score tables, with names at the left and scores right-aligned;
	 * menuIndex 0 is the normal table and 1 the second. Down and up switch tables. Confirm or
	 * cancel goes from the first table to the second, and from the second back to the main menu.
	 */
	public void drawHighScores(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		drawBackground(graphics);
		drawSoftKeys(graphics, true, true);

		graphics.setFont(font);
		graphics.setColor(0, 0, 0);

		int rowCount = highScoreValues.length;

		if (menuIndex == 0) {
			int textWidth = font.charsWidth(texts[1].toCharArray(), 0, texts[1].length());
			graphics.drawString(texts[1], screenWidth / 2 - textWidth / 2, 1, 20);

			// Rows are drawn from the bottom: i 0 (lowest score) at y 97 and i 4 (highest) at y
			// 21, 19 pixels apart, so the best score is at the top.
			for (int row = rowCount; row > 0; row--) {
				int i = rowCount - row;
				font.charsWidth(highScoreNames[i].toCharArray(), 0, highScoreNames[i].length());
				graphics.drawString(highScoreNames[i], 1, 21 + (row - 1) * 19, 20);

				String valueText = Integer.toString(highScoreValues[i]);
				int valueWidth = font.charsWidth(valueText.toCharArray(), 0, valueText.length());
				graphics.drawString(valueText, screenWidth - valueWidth - 1, 21 + (row - 1) * 19, 20);
			}
		} else {
			int textWidth = font.charsWidth(texts[2].toCharArray(), 0, texts[2].length());
			graphics.drawString(texts[2], screenWidth / 2 - textWidth / 2, 1, 20);

			for (int row = rowCount; row > 0; row--) {
				int i = rowCount - row;
				font.charsWidth(bossScoreNames[i].toCharArray(), 0, bossScoreNames[i].length());
				graphics.drawString(bossScoreNames[i], 1, 21 + (row - 1) * 19, 20);

				String valueText = Integer.toString(bossScoreValues[i]);
				int valueWidth = font.charsWidth(valueText.toCharArray(), 0, valueText.length());
				graphics.drawString(valueText, screenWidth - valueWidth - 1, 21 + (row - 1) * 19, 20);
			}
		}

		if (downPressed && menuIndex == 0) {
			menuIndex = 1;
		}

		if (upPressed && menuIndex == 1) {
			menuIndex = 0;
		}

		downPressed = false;
		upPressed = false;

		if (confirmPressed || cancelPressed) {
			if (menuIndex == 0) {
				menuIndex = 1;

				confirmPressed = false;
				cancelPressed = false;
			} else {
				confirmPressed = false;
				cancelPressed = false;

				// Reopens the main menu with row 3 highlighted, the row handleMenuSelect maps to
				// this screen.
				menuIndex = 3;
				gameState = 16;

				loadMenuImage();
			}
		}
	}

	/**
	 * Tests the goal of story level `achievement` (0..8) from the race tallies. normalKills and
	 * fallCount count stageType-0 opponents beaten or sent off; boostKills and dodgeCount count
	 * stageType-1 ones. Example: level 2 passes with 3 kills and 1 fall. Level 5 passes only when
	 * stageNumber has reached 1, meaning every opponent was dealt with. Any other number fails.
	 */
	public boolean checkAchievement(int achievement) {
		if (achievement == 0) {
			return normalKills >= 2 || fallCount >= 2 || normalKills + fallCount >= 2;
		} else if (achievement == 1) {
			return normalKills >= 4 || fallCount >= 4 || normalKills + fallCount >= 4;
		} else if (achievement == 2) {
			return normalKills >= 3 && fallCount >= 1;
		} else if (achievement == 3) {
			return normalKills <= 1;
		} else if (achievement == 4) {
			return normalKills >= 4;
		} else if (achievement == 5) {
			return stageNumber == 1;
		} else if (achievement == 6) {
			return normalKills >= 2 && fallCount >= 2;
		} else if (achievement == 7) {
			return boostKills >= 4 && normalKills == 0;
		} else if (achievement == 8) {
			return boostKills >= 4 && normalKills >= 4;
		}

		return false;
	}

	/**
	 * Pays the reward for a met level goal into cashTotal: 250 more per level for levels 0..6 (250
	 * up to 1750), then 4000 and 5000 for levels 7 and 8. Other values pay nothing.
	 */
	public void addBonusScore(int achievement) {
		if (achievement == 0) {
			cashTotal += 250;
		} else if (achievement == 1) {
			cashTotal += 500;
		} else if (achievement == 2) {
			cashTotal += 750;
		} else if (achievement == 3) {
			cashTotal += 1000;
		} else if (achievement == 4) {
			cashTotal += 1250;
		} else if (achievement == 5) {
			cashTotal += 1500;
		} else if (achievement == 6) {
			cashTotal += 1750;
		} else if (achievement == 7) {
			cashTotal += 4000;
		} else if (achievement == 8) {
			cashTotal += 5000;
		}
	}

	/**
	 * After a story race, lists the four tallies under the labels texts[63..66]. On confirm or
	 * cancel it judges the level goal. A met goal pays the bonus, queues the success text,
	 * advances currentLevel and saves it; past level 8 it also marks the game won and turns the
	 * cash into the final score. A missed goal queues the failure text. Both paths go to state 30,
	 * which shows the text.
	 */
	public void drawStatsScreen(Graphics graphics) {
		int step;

		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawBackground(graphics);

		drawSoftKeys(graphics, true, false);

		graphics.setFont(font);
		graphics.setColor(0, 0, 0);

		step = 14;
		if (resources.lightsOn || resources.paused) {
			step = 12;
		}

		// Centres the eight rows vertically. Example: height 128 with step 14 gives top 8 and puts
		// the last row at 106.
		int top = screenHeight / 2 - step * 8 / 2;

		int width = font.charsWidth(texts[63].toCharArray(), 0, texts[63].length());
		graphics.drawString(texts[63], screenWidth / 2 - width / 2, top + step * 0, 20);

		String line = new StringBuffer().append("").append(normalKills).toString();
		width = font.charsWidth(line.toCharArray(), 0, line.length());
		graphics.drawString(line, screenWidth / 2 - width / 2, top + step * 1, 20);
		width = font.charsWidth(texts[64].toCharArray(), 0, texts[64].length());
		graphics.drawString(texts[64], screenWidth / 2 - width / 2, top + step * 2, 20);

		line = new StringBuffer().append("").append(boostKills).toString();
		width = font.charsWidth(line.toCharArray(), 0, line.length());
		graphics.drawString(line, screenWidth / 2 - width / 2, top + step * 3, 20);
		width = font.charsWidth(texts[65].toCharArray(), 0, texts[65].length());
		graphics.drawString(texts[65], screenWidth / 2 - width / 2, top + step * 4, 20);

		line = new StringBuffer().append("").append(fallCount).toString();
		width = font.charsWidth(line.toCharArray(), 0, line.length());
		graphics.drawString(line, screenWidth / 2 - width / 2, top + step * 5, 20);
		width = font.charsWidth(texts[66].toCharArray(), 0, texts[66].length());
		graphics.drawString(texts[66], screenWidth / 2 - width / 2, top + step * 6, 20);

		line = new StringBuffer().append("").append(dodgeCount).toString();
		width = font.charsWidth(line.toCharArray(), 0, line.length());
		graphics.drawString(line, screenWidth / 2 - width / 2, top + step * 7, 20);

		if (confirmPressed || cancelPressed) {
			confirmPressed = false;
			cancelPressed = false;

			if (checkAchievement(currentLevel)) {
				addBonusScore(currentLevel);
				loadStageText(18, true);

				currentLevel++;

				if (maxLevelReached < currentLevel) {
					maxLevelReached = (byte) currentLevel;
				}

				// skipScoreRecord is true, so only the one-byte level record is written here.
				saveScore(true, true);

				// currentLevel 9 means all nine levels (0..8) are done, and entry 1 of the
				// character's text replaces the queued success text.
				if (currentLevel > 8) {
					loadStageText(1, false);

					menuIndex = 0;
					gameState = 30;
					gameWon = true;
					score = cashTotal;
				} else {
					menuIndex = 0;
					gameState = 30;
				}
			} else {
				menuIndex = 0;
				gameState = 30;

				loadStageText(19, true);
			}
		}
	}

	/**
	 * Name entry shown before a story game. It edits the name with handleTextInput; once
	 * confirmed, it moves to state 45, which loads the character's opening text.
	 */
	public void drawNameEntry(Graphics graphics) {
		String prefix;
		String display;
		int nameWidth;
		int y;
		String line1;
		String line2;
		String line3;
		String line4;
		int width;
		int itemHeight;

		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawBackground(graphics);

		graphics.setFont(font);
		graphics.setColor(0, 0, 0);

		prefix = "Name: ";

		if (handleTextInput(graphics, 'A', 'Z')) {
			playerName = nameBuffer;

			gameState = 45;

			confirmPressed = false;
			cancelPressed = false;
			menuIndex = 0;
			stateTimer = 0;
		}

		// Copied every frame, so playerName follows the buffer even before confirmation.
		playerName = nameBuffer;
		display = playerName;
		nameWidth = font.charsWidth(prefix.toCharArray(), 0, prefix.length());
		y = 4;
		graphics.drawString(prefix, 1, y, 20);

		// blinking cursor on the last character
		if (frameCount / 10 % 2 != 0) {
			// Both divisions must be odd, which holds for frames 15–19 of every 20, so the
			// underscore shows a quarter of the time.
			if (frameCount / 5 % 2 != 0) {
				display = new StringBuffer().append(display.substring(0, display.length() - 1)).append("_").toString();
			}
		}

		graphics.drawString(display, nameWidth + 1, y, 20);

		line1 = texts[28];
		line2 = texts[29];
		line3 = texts[30];
		line4 = texts[31];

		// Row spacing of the four hint lines; 16 on the large layout.
		itemHeight = 11;

		if (resources.largeLayout) {
			itemHeight = 16;
		}

		width = font.charsWidth(line1.toCharArray(), 0, line1.length());
		graphics.drawString(line1, screenWidth / 2 - width / 2, 24 + itemHeight * 0, 20);

		width = font.charsWidth(line2.toCharArray(), 0, line2.length());
		graphics.drawString(line2, screenWidth / 2 - width / 2, 24 + itemHeight * 1, 20);

		width = font.charsWidth(line3.toCharArray(), 0, line3.length());
		graphics.drawString(line3, screenWidth / 2 - width / 2, 24 + itemHeight * 2, 20);

		width = font.charsWidth(line4.toCharArray(), 0, line4.length());
		graphics.drawString(line4, screenWidth / 2 - width / 2, 24 + itemHeight * 3, 20);
	}

	/**
	 * Final score entry after the game is won. With menuIndex 0 it shows the score, the editable
	 * name and hint lines. Confirming saves the record through handleTextInput and then opens the
	 * high-score table through submitScore.
	 */
	public void drawScoreEntry(Graphics graphics) {
		String scorePrefix;
		String namePrefix;
		String display;
		int nameWidth;
		String line1;
		String line2;
		String line3;
		String line4;
		int width;

		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawBackground(graphics);

		graphics.setFont(font);
		graphics.setColor(0, 0, 0);

		scorePrefix = "Score: ";
		namePrefix = "Name: ";

		if (menuIndex == 0) {
			if (handleTextInput(graphics, 'A', 'Z')) {
				playerName = nameBuffer;

				submitScore();

				confirmPressed = false;
				cancelPressed = false;
				menuIndex = 0;
				stateTimer = 0;
			}

			playerName = nameBuffer;
			display = playerName;
			nameWidth = font.charsWidth(namePrefix.toCharArray(), 0, namePrefix.length());
			graphics.drawString(new StringBuffer().append(scorePrefix).append(score).toString(), 1, 0, 20);
			graphics.drawString(namePrefix, 1, 12, 20);

			if (frameCount / 10 % 2 != 0) {
				if (frameCount / 5 % 2 != 0) {
					display = new StringBuffer().append(display.substring(0, display.length() - 1)).append("_").toString();
				}
			}

			graphics.drawString(display, nameWidth + 1, 12, 20);
		}

		line1 = texts[28];
		line2 = texts[29];
		line3 = texts[30];
		line4 = texts[31];

		// The hint lines show only for these menuIndex values. Their fixed 11-pixel spacing does
		// not grow on the large layout.
		if (menuIndex == 0 || menuIndex == 2 || menuIndex == 6) {
			width = font.charsWidth(line1.toCharArray(), 0, line1.length());
			graphics.drawString(line1, screenWidth / 2 - width / 2, 24, 20);

			width = font.charsWidth(line2.toCharArray(), 0, line2.length());
			graphics.drawString(line2, screenWidth / 2 - width / 2, 35, 20);

			width = font.charsWidth(line3.toCharArray(), 0, line3.length());
			graphics.drawString(line3, screenWidth / 2 - width / 2, 46, 20);

			width = font.charsWidth(line4.toCharArray(), 0, line4.length());
			graphics.drawString(line4, screenWidth / 2 - width / 2, 57, 20);
		}
	}

	// 48-bit linear congruential generator
	public int nextRandom() {
		// The mask keeps the state to 48 bits. The result is its low 32 bits as an int with
		// negatives flipped, and callers reduce it with % to pick a range.
		randomSeed = (randomSeed * 25214903917L + 11L) & 0xffffffffffffL;
		int value = (int) randomSeed;

		if (value < 0) {
			value *= -1;
		}

		return value;
	}

	/**
	 * Timer-driven input pass. Any splash state (below 16) skips straight to the main menu. The
	 * scrolling menus start a one-row scroll when up or down is down and no scroll is running.
	 * During a race, confirm or cancel opens the pause box (state 40).
	 */
	public void onTimerTick(int times) {
		if (gameState < 16) {
			firePressed = false;
			confirmPressed = false;
			cancelPressed = false;

			gameState = 16;
			stateTimer = 0;

			loadMenuImage();
		} else if (gameState == 16 || gameState == 21 || gameState == 22 || gameState == 46 || gameState == 24 || gameState == 25) {
			// stateTimer 0 means no scroll is in progress. Setting it to ±gridSize lets
			// drawScrollingMenu move the selection one row and then slide the text back in 2-pixel
			// steps.
			if (stateTimer == 0) {
				if (downPressed) {
					stateTimer = config.gridSize;
				} else if (upPressed) {
					stateTimer = -config.gridSize;
				}
			}
		}

		if (gameState == 32) {
			if (confirmPressed || cancelPressed) {
				menuIndex = 0;
				gameState = 40;

				confirmPressed = false;
				cancelPressed = false;
			}
		}
	}

	public void handleMenuInput(int keyCode) {
	}

	public void loadTexts() {
		texts = resources.loadStrings("/texts");

		for (int index = 0; index < texts.length; index++) {
			if (texts[index].compareTo("!H") == 0) {
				helpIndex = index + 1;
			}

			if (texts[index].compareTo("!HE") == 0) {
				helpEndIndex = index;
			}

			if (texts[index].compareTo("!C") == 0) {
				creditsIndex = index + 1;
			}

			if (texts[index].compareTo("!CE") == 0) {
				creditsEndIndex = index;
			}
		}

		chiVariant = texts[0].compareTo("3dGame_Chi") == 0;
	}

	/**
	 * Returns input with every occurrence of target replaced by the whole replacement string.
	 * Example: '^' in "Go ^!" with "ANA" gives "Go ANA!". An input without target comes back
	 * unchanged.
	 */
	public String replaceChars(char target, String input, String replacement) {
		String result = "";

		for (int index = 0; index < input.length(); index++) {
			if (input.charAt(index) == target) {
				result = new StringBuffer().append(result).append(replacement).toString();	
			} else {
				result = new StringBuffer().append(result).append(input.charAt(index)).toString();
			}
		}

		return result;
	}

	/**
	 * Per-frame dispatcher: draws the screen for gameState and lets that handler move to the next
	 * state. A story game runs 22 difficulty, 46 character, 53 name, 45/50 opening text, 51/52
	 * shop, 25 level list, 26 level intro, 31/32 race, 27/28 results and 30 outcome text, then
	 * returns to the shop or goes to 42 score entry. A quick race goes from 24 straight to 31.
	 */
	public void renderFrame(Graphics graphics) {
		resources.setGraphics(graphics);

		// advanceTimer moves gameState to -9 after 32 frames, and the second image then shows for
		// the same time.
		if (gameState == -10) {
			drawBackground(graphics);

			if (advanceTimer(30)) {
				loadBackground("/2.png");
			}
		} else if (gameState == -9) {
			drawBackground(graphics);

			// advanceTimer has already set gameState to -8; it is overwritten so the title state
			// follows.
			if (advanceTimer(30)) {
				loadBackground("/t");

				gameState = 1;
			}
		} else if (gameState == 0) {
			drawBackground(graphics);

			if (advanceTimer(30)) {
				loadBackground("/t");
			}
		} else if (gameState == 1) {
			drawBackground(graphics);

			// advanceTimer would leave state 2 here; 16, the main menu, replaces it.
			if (advanceTimer(50)) {
				loadMenuImage();
				gameState = 16;
			}
		} else if (gameState == 16) {
			drawScrollingMenu(graphics, 1, 7);
			drawSoftKeys(graphics, true, false);

			handleMenuSelect(graphics);
		} else if (gameState == 17) {
			// Wrapping is done once, in its own state; the next state only pages through the
			// result.
			wrapTexts(helpIndex, helpEndIndex);
			gameState = 18;
		} else if (gameState == 18) {
			drawTextPage(graphics, false);
		} else if (gameState == 19) {
			wrapTexts(creditsIndex, creditsEndIndex);
			gameState = 20;
		} else if (gameState == 20) {
			drawTextPage(graphics, true);
		} else if (gameState == 21) {
			if (resources.mediumLayout || resources.largeLayout) {
				drawScrollingMenu(graphics, 14, 3);
			} else {
				drawScrollingMenu(graphics, 14, 4);
			}

			drawSoftKeys(graphics, true, true);
			drawOptionsMenu(graphics);
		} else if (gameState == 22) {
			drawScrollingMenu(graphics, 18, 4);
			drawSoftKeys(graphics, true, true);
			drawDifficultyMenu(graphics);
		} else if (gameState == 23) {
			drawHighScores(graphics);
		} else if (gameState == 24) {
			drawScrollingMenu(graphics, 48, 4);
			drawSoftKeys(graphics, true, true);
			drawTrackMenu(graphics);
		} else if (gameState == 25) {
			// One row per level reached plus the Back row, capped at 10 rows for the nine levels.
			drawScrollingMenu(graphics, 52, Math.min(maxLevelReached + 2, 10));
			drawSoftKeys(graphics, true, true);
			drawStoryMenu(graphics);
		} else if (gameState == 26) {
			drawPageWithOptions(graphics, true);
		} else if (gameState == 27) {
			// End of race. Stage images are released before the menu background loads, and only a
			// story game (chosenAction 0) goes on to the results.
			downPressed = false;
			releaseStageResources();
			loadMenuBackground();

			if (chosenAction == 0) {
				gameState = 28;
			} else {
				menuIndex = 0;
				gameState = 16;
				loadMenuImage();
			}
		} else if (gameState == 28) {
			drawStatsScreen(graphics);
		} else if (gameState == 29) {
			drawStoryPage(graphics, selectedCharacter, 31);
		} else if (gameState == 30) {
			if (gameWon) {
				drawStoryPage(graphics, selectedCharacter, 42);
			} else {
				drawStoryPage(graphics, selectedCharacter, 51);
			}
		} else if (gameState == 54) {
			// Reselects the current level, which reloads its text, and then shows the intro page.
			selectLevel(currentLevel);

			gameState = 26;
		} else if (gameState == 31) {
			// startStage does all the loading in one frame, and the race itself runs from the next
			// frame.
			startStage(graphics, 0);
			gameState = 32;
		} else if (gameState == 32) {
			drawGame(graphics, 0);
		} else if (gameState == 48) {
		} else if (gameState == 40) {
			drawChoiceBox(graphics);
		} else if (gameState == 42) {
			drawScoreEntry(graphics);
		} else if (gameState == 45) {
			// Entry 0 of the character's text is the opening page shown in state 50.
			loadStageText(0, false);
			gameState = 50;
		} else if (gameState == 46) {
			drawScrollingMenu(graphics, 32, 6);
			drawSoftKeys(graphics, true, true);
			drawCharacterMenu(graphics);
		} else if (gameState == 50) {
			drawStoryPage(graphics, selectedCharacter, 51);
		} else if (gameState == 51) {
			loadUpgradeImages();
			gameState = 52;
		} else if (gameState == 52) {
			drawPurchaseScreen(graphics);
		} else if (gameState == 53) {
			upReleased = false;
			downReleased = false;
			leftReleased = false;
			rightReleased = false;

			drawNameEntry(graphics);
		}

		// eventLog only gathers strings within one frame.
		eventLog = "";
		System.gc();
	}

	public void unloadBackground() {
		backgroundImage = null;
		System.gc();
	}

	/**
	 * The old image is dropped and collected before the new one loads, so it need not stay in
	 * memory during the load.
	 */
	public void loadBackground(String imagePath) {
		backgroundImage = null;
		System.gc();

		backgroundImage = resources.loadImage(imagePath);
	}

	/**
	 * Centres backgroundImage on screen. It must be loaded; startStage unloads it for a race.
	 */
	public void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		int x = screenWidth / 2 - backgroundImage.getWidth() / 2;
		int y = screenHeight / 2 - backgroundImage.getHeight() / 2;

		graphics.drawImage(backgroundImage, x, y, 0);
	}

	/**
	 * Draws the left and/or right soft-key label images in the bottom corners with a 1-pixel
	 * margin.
	 */
	public void drawSoftKeys(Graphics graphics, boolean left, boolean right) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (left) {
			graphics.drawImage(softKeyLeftImage, 1, screenHeight - softKeyLeftImage.getHeight() - 1, 0);
		}

		if (right) {
			graphics.drawImage(softKeyRightImage, screenWidth - softKeyRightImage.getWidth() - 1, screenHeight - softKeyRightImage.getHeight() - 1, 0);
		}
	}

	/**
	 * Clears to white and centres texts[8]. Callers draw it on the same frame just before a slow
	 * step such as loading or wrapping.
	 */
	public void drawLoadingScreen(Graphics graphics) {
		String loadingText = texts[8];
		graphics.setClip(0, 0, screenWidth, screenHeight);

		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.setColor(0, 0, 0);
		graphics.setFont(font);

		int textWidth = font.charsWidth(loadingText.toCharArray(), 0, loadingText.length());
		graphics.drawString(loadingText, screenWidth / 2 - textWidth / 2, screenHeight / 2 - 6, 20);
	}

	/**
	 * Main-menu counterpart of loadMenuBackground. On the flagged modes the shared image goes
	 * through createGradientImage instead of createFadedImage.
	 */
	public void loadMenuImage() {
		if (resources.vibrating || resources.mediumLayout || resources.lightsOn) {
			loadBackground("/t");
			backgroundImage = resources.createGradientImage(backgroundImage, screenWidth, screenHeight);
		} else {
			loadBackground("/m");
		}
	}

	/**
	 * Draws a three-row, wrap-around carousel of texts[firstIndex .. firstIndex+count-1] with the
	 * selection in the middle row. On the frame onTimerTick sets stateTimer to ±gridSize, the
	 * division below moves menuIndex one row; later frames shrink stateTimer by 2, so the rows
	 * slide back into place. Example: with gridSize 16 the selection changes at once and the slide
	 * lasts 8 frames.
	 */
	public void drawScrollingMenu(Graphics graphics, int firstIndex, int count) {
		drawBackground(graphics);

		graphics.setFont(font);

		// Pulls a menuIndex that stepped one row past either end back into 0..count-1. A jump of
		// more than count is not folded.
		if (menuIndex < 0) {
			menuIndex += count;
		} else if (menuIndex > count - 1) {
			menuIndex -= count;
		}

		menuIndex += stateTimer / config.gridSize;

		if (stateTimer > 0) {
			stateTimer -= 2;
		} else if (stateTimer < 0) {
			stateTimer += 2;
		}

		// The selected row sits one gridSize below startY, in the middle of the three-row clip
		// window.
		int anchor = menuIndex - 1;

		resources.setClip(graphics, 0, config.startY, screenWidth, 3 * config.gridSize);

		// Rows from -3 to count+1 are wrapped, so items from the other end appear above the first
		// entry and below the last.
		for (int row = -3; row < count + 2; row++) {
			int wrapped = row;

			if (wrapped >= count) {
				wrapped -= count;
			}

			if (wrapped < 0) {
				wrapped += count;
			}

			int y = config.startY + row * config.gridSize + stateTimer - anchor * config.gridSize;

			// Rows outside the window are skipped. The window starts 11 pixels above startY, so a
			// row partly scrolled in still draws.
			if (y > config.startY - 11 && y < config.startY + 3 * config.gridSize) {
				if (wrapped == menuIndex) {
					graphics.setColor(config.selectedRed, config.selectedGreen, config.selectedBlue);
				} else {
					graphics.setColor(config.rowRed, config.rowGreen, config.rowBlue);
				}

				int charsWidth = font.charsWidth(texts[wrapped + firstIndex].toCharArray(), 0, texts[wrapped + firstIndex].length());

				graphics.drawString(texts[wrapped + firstIndex], config.offsetX + screenWidth / 2 - charsWidth / 2, y, 20);
			}
		}
	}

	/**
	 * Main-menu actions by row: 0 story game through difficulty (chosenAction 0), 1 quick race
	 * through track choice (chosenAction 1), 2 options, 3 high scores, 4 help, 5 credits, 6 quit.
	 * Submenus open with row 1 highlighted. Help and credits show the loading text first, because
	 * the next state wraps the text.
	 */
	public void handleMenuSelect(Graphics graphics) {
		if (!confirmPressed) {
			return;
		}

		confirmPressed = false;

		if (menuIndex == 0) {
			chosenAction = 0;
			menuIndex = 1;

			gameState = 22;
		} else if (menuIndex == 1) {
			chosenAction = 1;
			menuIndex = 1;

			gameState = 24;
		} else if (menuIndex == 2) {
			menuIndex = 1;
			gameState = 21;
		} else if (menuIndex == 6) {
			quitRequested = true;
		} else if (menuIndex == 4) {
			drawLoadingScreen(graphics);
			gameState = 17;
		} else if (menuIndex == 5) {
			drawLoadingScreen(graphics);
			gameState = 19;
		} else if (menuIndex == 3) {
			submitScore();

			gameState = 23;
		}
	}

	/**
	 * Handles the options list. Cancel or the back row returns to the main menu, and other rows
	 * toggle lights, vibration or sound. The toggle rows depend on the layout. Toggling rebuilds
	 * the row's label as texts[11+row] followed by a space and texts[9] when on or texts[10] when
	 * off.
	 */
	public void drawOptionsMenu(Graphics graphics) {
		int lightsIndex;
		int vibrationIndex;
		int soundIndex;
		int backIndex;

		if (cancelPressed) {
			cancelPressed = false;

			gameState = 16;
			menuIndex = 0;
		}

		if (!confirmPressed) {
			return;
		}

		confirmPressed = false;

		lightsIndex = 0;
		vibrationIndex = 1;
		soundIndex = 2;
		backIndex = 3;

		// On the medium layout the lights row is turned into the back row, so lights cannot be
		// toggled there.
		if (resources.mediumLayout) {
			lightsIndex = 0;
			soundIndex = 1;
			backIndex = 2;
			vibrationIndex = 3;

			if (menuIndex == lightsIndex) {
				menuIndex = backIndex;
			}
		}

		if (resources.largeLayout) {
			vibrationIndex = 0;
			soundIndex = 1;
			backIndex = 2;

			lightsIndex = 3;
		}

		if (menuIndex == lightsIndex) {
			resources.lightsEnabled = !resources.lightsEnabled;

			resources.setLights(resources.lightsEnabled);

			texts[14 + menuIndex] = texts[11 + menuIndex];

			if (resources.lightsEnabled) {
				texts[14 + menuIndex] = new StringBuffer().append(texts[14 + menuIndex]).append(" ").append(texts[9]).toString();
			} else {
				texts[14 + menuIndex] = new StringBuffer().append(texts[14 + menuIndex]).append(" ").append(texts[10]).toString();
			}
		} else if (menuIndex == vibrationIndex) {
			resources.vibrationEnabled = !resources.vibrationEnabled;

			if (resources.vibrationEnabled) {
				// A vibration confirms the setting was turned on.
				resources.vibrate(500);
			}

			texts[14 + menuIndex] = texts[11 + menuIndex];

			if (resources.vibrationEnabled) {
				texts[14 + menuIndex] = new StringBuffer().append(texts[14 + menuIndex]).append(" ").append(texts[9]).toString();
			} else {
				texts[14 + menuIndex] = new StringBuffer().append(texts[14 + menuIndex]).append(" ").append(texts[10]).toString();
			}
		} else if (menuIndex == soundIndex) {
			resources.soundEnabled = !resources.soundEnabled;

			if (resources.soundEnabled) {
				resources.playSound(0);

				if (resources.paused) {
					AlertType.ERROR.playSound(display);
				}
			}

			texts[14 + menuIndex] = texts[11 + menuIndex];

			if (resources.soundEnabled) {
				texts[14 + menuIndex] = new StringBuffer().append(texts[14 + menuIndex]).append(" ").append(texts[9]).toString();
			} else {
				texts[14 + menuIndex] = new StringBuffer().append(texts[14 + menuIndex]).append(" ").append(texts[10]).toString();
			}
		} else if (menuIndex == backIndex) {
			gameState = 16;
			menuIndex = 0;
		}
	}

	public void setDifficulty(int difficulty) {
		// distanceLeft is the distance left in the stage, reduced by speed / 5 per frame. For
		// example, 20000 at speed 50 lasts 2000 frames.
		if (difficulty == 0) {
			distanceLeft = 20000;
			// movementPeriod is how many frames pass between opponent re-aims in updateObstacle:
			// every 30th frame on difficulty 0 and every 12th on 2. Other values change nothing.
			movementPeriod = 30;
		} else if (difficulty == 1) {
			distanceLeft = 18000;
			movementPeriod = 20;
		} else if (difficulty == 2) {
			distanceLeft = 16000;
			movementPeriod = 12;
		}
	}
		
	/**
	 * Rows 0–2 set the difficulty for the story game and open the character menu; row 3 or cancel
	 * returns to the main menu.
	 */
	public void drawDifficultyMenu(Graphics graphics) {
		if (cancelPressed) {
			cancelPressed = false;

			gameState = 16;
			menuIndex = 0;
		}

		if (!confirmPressed) {
			return;
		}

		confirmPressed = false;

		if (menuIndex == 0 || menuIndex == 1 || menuIndex == 2) {
			setDifficulty(menuIndex);

			difficulty = menuIndex;

			gameState = 46;
		} else if (menuIndex == 3) {
			gameState = 16;
			menuIndex = 0;
		}

		eventLog = new StringBuffer().append(eventLog).append("").append(menuIndex).toString();
	}

	/**
	 * Rows 0–4 choose the character, whose number later picks the portrait and the text file; row
	 * 5 or cancel goes back. Choosing a character loads the menu background and fills the name
	 * buffer for state 53.
	 */
	public void drawCharacterMenu(Graphics graphics) {
		if (cancelPressed) {
			cancelPressed = false;

			gameState = 16;
			menuIndex = 0;
		}

		if (!confirmPressed) {
			return;
		}

		confirmPressed = false;

		if (menuIndex < 5) {
			selectedCharacter = menuIndex;
			drawLoadingScreen(graphics);

			loadMenuBackground();

			// Without a stored name, the buffer starts with a built-in 7-letter name and the caret
			// on its last letter (index 6).
			if (playerName == defaultName) {
				nameBuffer = "ANTONIO";
				caretIndex = 6;
			} else {
				nameBuffer = playerName;
				caretIndex = nameBuffer.length() - 1;
			}

			gameState = 53;
		} else if (menuIndex == 5) {
			gameState = 16;
			menuIndex = 0;
		}

		eventLog = new StringBuffer().append(eventLog).append("").append(menuIndex).toString();
	}

	/**
	 * Quick race: rows 0–2 pick a track theme and go straight to state 31, skipping the shop and
	 * story pages. Row 3 or cancel returns to the main menu.
	 */
	public void drawTrackMenu(Graphics graphics) {
		if (cancelPressed) {
			cancelPressed = false;

			gameState = 16;
			menuIndex = 0;
		}

		if (!confirmPressed) {
			return;
		}

		confirmPressed = false;

		if (menuIndex == 3) {
			loadMenuImage();

			gameState = 16;
			menuIndex = 0;

			return;
		}

		// Also sets currentLevel to 0 and reshuffles which opponents use which sprites.
		selectLevel(0);

		// Set after selectLevel, which resets selectedTrack to 0 for level 0.
		selectedTrack = menuIndex;

		confirmPressed = false;

		gameState = 31;
		drawLoadingScreen(graphics);

		menuIndex = 0;

		eventLog = new StringBuffer().append(eventLog).append("").append(menuIndex).toString();
	}

	/**
	 * Marks every opponent slot 1, then sets four random slots to 0. Repeated picks can hit the
	 * same slot, so one to four slots end up 0. advanceStage gives slot-0 opponents the rival
	 * sprites and stageType 0, and the rest the player-style sprites and stageType 1.
	 */
	public void shuffleStageSprites() {
		for (int index = 0; index < 9; index++) {
			stageSprites[index] = 1;
		}

		for (int index = 0; index < 4; index++) {
			stageSprites[nextRandom() % 9] = 0;
		}
	}

	/**
	 * Starts story level `level`. It stores the level, reshuffles the opponents, wraps entry
	 * `level` of the level file for the intro page, and then picks the theme.
	 */
	public void selectLevel(int level) {
		currentLevel = level;

		shuffleStageSprites();

		loadLevelText(level);

		// Levels 0–2, 3–5 and 6–8 map to themes 0, 1 and 2. Other values leave selectedTrack
		// unchanged.
		if (level == 0) {
			selectedTrack = 0;
		} else if (level == 1) {
			selectedTrack = 0;
		} else if (level == 2) {
			selectedTrack = 0;
		} else if (level == 3) {
			selectedTrack = 1;
		} else if (level == 4) {
			selectedTrack = 1;
		} else if (level == 5) {
			selectedTrack = 1;
		} else if (level == 6) {
			selectedTrack = 2;
		} else if (level == 7) {
			selectedTrack = 2;
		} else if (level == 8) {
			selectedTrack = 2;
		}
	}

	/**
	 * Level list for a story game; row 0 (Back) or cancel returns to the main menu.
	 */
	public void drawStoryMenu(Graphics graphics) {
		if (cancelPressed) {
			cancelPressed = false;

			gameState = 16;
			menuIndex = 0;
		}

		if (!confirmPressed) {
			return;
		}

		confirmPressed = false;

		if (menuIndex == 0) {
			loadMenuImage();

			gameState = 16;
			menuIndex = 0;

			return;
		}

		// Row 0 is Back, so row n starts level n - 1. The row count of maxLevelReached + 2, at most
		// 10 for the nine levels, offers every level reached.
		selectLevel(menuIndex - 1);

		confirmPressed = false;

		gameState = 26;
		menuIndex = 0;

		eventLog = new StringBuffer().append(eventLog).append("").append(menuIndex).toString();
	}

	/**
	 * Counts frames in stateTimer. Once the count before incrementing exceeds duration, it steps
	 * gameState by one and restarts the count. Example: duration 30 returns true on the 32nd call,
	 * when stateTimer was 31.
	 */
	public boolean advanceTimer(int duration) {
		if (stateTimer++ > duration) {
			gameState++;
			stateTimer = 0;

			return true;
		}

		return false;
	}

	/**
	 * Greedy word wrap of texts[startIndex .. endIndex-1] to screen width into at most 512
	 * wrappedLines, then resets paging to the first page.
	 */
	public void wrapTexts(int startIndex, int endIndex) {
		loadMenuBackground();

		wrappedLines = new String[512];

		int lineCounter = 0;

		for (int textIndex = startIndex; textIndex < endIndex; textIndex++) {
			String line = texts[textIndex];

			while (true) {
				int lastGoodBreak = 0;
				int lineLength = line.length();

				// Break candidates are spaces and the line's end. When the text up to a candidate
				// is too wide, the line ends at the previous candidate and the space is dropped.
				for (int index = 1; index <= lineLength; index++) {
					if (index == lineLength || line.charAt(index) == ' ') {
						int width = font.charsWidth(line.toCharArray(), 0, index);

						if (width > screenWidth) {
							wrappedLines[lineCounter++] = line.substring(0, lastGoodBreak);
							line = line.substring(lastGoodBreak + 1);
							break;
						}

						lastGoodBreak = index;
					}
				}

				// The remainder is emitted and the paragraph ends once it fits; otherwise the
				// outer loop wraps it again. Example: if "aa bb" fits but "aa bb cc" does not, the
				// third candidate emits "aa bb", and the remaining "cc" fits and ends the
				// paragraph.
				if (font.charsWidth(line.toCharArray(), 0, line.length()) <= screenWidth) {
					wrappedLines[lineCounter++] = line;
					break;
				}
			}
		}

		wrappedLineCount = lineCounter;
		textPageIndex = 0;

		needsRedraw = true;
	}

	/**
	 * Same greedy wrap as wrapTexts, for one entry of levelText into at most 25 pageLines. With
	 * chiVariant every character position is a break candidate, not only spaces.
	 */
	public void wrapLines(int startIndex) {
		if (pageLines != null) {
			pageLines = null;
		}

		pageLines = new String[25];

		int lineCounter = 0;
		String line = levelText[startIndex];

		while (true) {
			int breakIndex = 0;
			int lineLength = line.length();

			for (int index = 1; index <= lineLength; index++) {
				if (index == lineLength || line.charAt(index) == ' ' || chiVariant) {
					int width = font.charsWidth(line.toCharArray(), 0, index);

					if (width > screenWidth) {
						pageLines[lineCounter++] = line.substring(0, breakIndex);
						line = line.substring(breakIndex + 1);

						break;
					}

					breakIndex = index;
				}
			}

			if (font.charsWidth(line.toCharArray(), 0, line.length()) <= screenWidth) {
				pageLines[lineCounter++] = line;
				break;
			}
		}

		pageLineCount = lineCounter;
	}

	/**
	 * True when pageIndex is the last page of pageLines for text starting at y. Example: height
	 * 160 and y 59 give 9 rows of 11 pixels; 20 lines fill pages 0..2, so it is true on page 2.
	 */
	public boolean pageFull(int y) {
		eventLog = new StringBuffer().append(eventLog).append("").append(pageIndex).toString();

		int rowHeight = 11;

		if (resources.largeLayout) {
			rowHeight += 4;
		}

		int maxRow = (screenHeight - y) / rowHeight;

		return (pageLineCount - 1) / maxRow == pageIndex;
	}

	/**
	 * Pages through pageLines below startY. Down or right goes forward, and up or left goes back.
	 * stayAfterScrolling forces one step forward, which is how a confirm before the last page
	 * turns the page. It uses the same rows-per-page math as pageFull, so both agree on which page
	 * is last.
	 */
	public void drawPagedText(Graphics graphics, boolean justify, int startY, boolean fillBackground, boolean stayAfterScrolling) {
		eventLog = new StringBuffer().append(eventLog).append("").append(pageIndex).toString();

		int lineHeight = 11;

		if (resources.largeLayout) {
			lineHeight += 4;
		}

		int linesPerPage = (screenHeight - startY) / lineHeight;
		int pageCount = (pageLineCount - 1) / linesPerPage;

		if ((downPressed || rightPressed || stayAfterScrolling) && pageIndex < pageCount) {
			rightPressed = false;
			downPressed = false;

			pageIndex++;
		} else if ((upPressed || leftPressed) && pageIndex > 0) {
			leftPressed = false;
			upPressed = false;

			pageIndex--;
		}

		int endLine = (pageIndex + 1) * linesPerPage;

		if (endLine > pageLineCount) {
			endLine = pageLineCount;
		}

		graphics.setFont(font);

		// The fill covers pageLineCount rows, not only the visible page.
		if (fillBackground) {
			graphics.setColor(255, 190, 144);
			graphics.fillRect(0, startY, screenWidth, pageLineCount * lineHeight);
		}

		graphics.setColor(0, 0, 0);

		for (int lineIndex = pageIndex * linesPerPage; lineIndex < endLine; lineIndex++) {
			int relativeIndex = lineIndex - pageIndex * linesPerPage;
			if (justify) {
				int width = font.charsWidth(pageLines[lineIndex].toCharArray(), 0, pageLines[lineIndex].length());
				graphics.drawString(pageLines[lineIndex], screenWidth / 2 - width / 2, relativeIndex * lineHeight + startY, 20);
			} else {
				graphics.drawString(pageLines[lineIndex], 0, relativeIndex * lineHeight + startY, 20);
			}
		}
	}

	/**
	 * Pages help or credits from wrappedLines, screenHeight / tileSize lines per page; cancel
	 * returns to the main menu. The screen is repainted only when needsRedraw is set: after
	 * wrapping, on a page change, or on cancel.
	 */
	public void drawTextPage(Graphics graphics, boolean justify) {
		int lineHeight = config.tileSize;
		int pageCount = (wrappedLineCount - 1) / (screenHeight / lineHeight);

		if (downPressed && textPageIndex < pageCount) {
			needsRedraw = true;
			downPressed = false;

			textPageIndex++;
		} else if (upPressed && textPageIndex > 0) {
			needsRedraw = true;
			upPressed = false;

			textPageIndex--;
		}

		if (cancelPressed) {
			needsRedraw = true;
			cancelPressed = false;

			loadMenuImage();

			gameState = 16;
			stateTimer = 0;
		}

		int startLine = textPageIndex * (screenHeight / config.tileSize);
		int endLine = (textPageIndex + 1) * (screenHeight / config.tileSize);

		if (endLine > wrappedLineCount) {
			endLine = wrappedLineCount;
		}

		if (needsRedraw) {
			needsRedraw = false;

			drawBackground(graphics);
			drawSoftKeys(graphics, false, true);

			graphics.setFont(font);

			for (int lineIndex = startLine; lineIndex < endLine; lineIndex++) {
				if (justify) {
					int width = font.charsWidth(wrappedLines[lineIndex].toCharArray(), 0, wrappedLines[lineIndex].length());
					graphics.drawString(wrappedLines[lineIndex], screenWidth / 2 - width / 2, (lineIndex - startLine) * config.tileSize, 20);
				} else {
					graphics.drawString(wrappedLines[lineIndex], 0, (lineIndex - startLine) * config.tileSize, 20);
				}
			}
		}
	}

	/**
	 * Level intro page. Text starts 21 pixels above the centre. Confirm or cancel turns the page
	 * and, on the last page, starts the race build in state 31.
	 */
	public void drawPageWithOptions(Graphics graphics, boolean justify) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawBackground(graphics);

		int startY = screenHeight / 2 - 21;
		boolean fullPage = pageFull(startY);

		boolean stayAfterScrolling = false;

		if (cancelPressed || confirmPressed) {
			cancelPressed = false;
			confirmPressed = false;

			if (fullPage) {
				cancelPressed = false;
				confirmPressed = false;

				gameState = 31;
				menuIndex = 0;
			} else {
				stayAfterScrolling = true;
			}
		}

		drawPagedText(graphics, justify, startY, false, stayAfterScrolling);
		drawSoftKeys(graphics, true, false);
	}

	/**
	 * Loads the theme's layout tables, its sky image and its three trackside sheets, numbered
	 * themeIndex*3 to themeIndex*3+2; theme 1 uses /d3, /d4 and /d5.
	 */
	public void loadStageGraphics(Graphics graphics, int themeIndex) {
		applyTheme(themeIndex);

		skyImage = resources.loadImage(new StringBuffer().append("/s").append(themeIndex).toString());
		trackPieceA = resources.loadImage(new StringBuffer().append("/d").append(themeIndex * 3 + 0).toString());
		trackPieceB = resources.loadImage(new StringBuffer().append("/d").append(themeIndex * 3 + 1).toString());
		trackPieceC = resources.loadImage(new StringBuffer().append("/d").append(themeIndex * 3 + 2).toString());
	}

	/**
	 * Builds a race. It resets tallies and pickups, applies the difficulty, frees the menu
	 * background, builds the projection tables and a random road, and loads every race image.
	 * viewHeight must be set before initScaleTables, and both sprite sets must be loaded before
	 * advanceStage picks the first opponent's set.
	 */
	public void startStage(Graphics graphics, int mode) {
		gameWon = false;
		distanceLeft = 20000;
		downPressed = false;
		speed = 0;
		obstacleMode = 0;
		lateralKick = 0;
		energy = 5;
		boostCount = 0;
		ringCount = 0;
		stageNumber = 9;
		boostFrames = 0;
		ringZ = -100;
		normalKills = 0;
		boostKills = 0;
		fallCount = 0;
		dodgeCount = 0;
		// advanceStage(true) below replaces this depth with 599 and these hit points with 5, while
		// keeping stageNumber at 9.
		opponentZ = 201;
		obstaclesEnabled = true;
		hitPoints = 3;

		setDifficulty(difficulty);

		viewWidth = screenWidth;
		viewHeight = screenHeight;

		characterImage = null;

		unloadBackground();
		initScaleTables();
		generateRoad();
		loadStageGraphics(graphics, selectedTrack);

		handFrame0 = resources.loadImage("/h0");
		handFrame0Mirrored = resources.echoImage(handFrame0, "/h0");
		handFrame1 = resources.loadImage("/h1");
		handFrame1Mirrored = resources.echoImage(handFrame1, "/h1");
		handFrame2 = resources.loadImage("/hb");
		handFrame2Mirrored = resources.echoImage(handFrame2, "/hb");
		handFrame3 = resources.loadImage("/hc");
		handFrame3Mirrored = resources.echoImage(handFrame3, "/hc");
		bonusImage0 = resources.loadImage("/bh");
		bonusImage1 = resources.loadImage("/bn");
		bonusImage2 = resources.loadImage("/br");
		splashImage = resources.loadImage("/e");
		ringImage = resources.loadImage("/r");
		hudIconImage = resources.loadImage("/i");
		digitImage = resources.loadImage("/n");
		boostImage = resources.loadImage("/nb");

		loadPlayerImages(0);
		loadEnemyImages(1);
		advanceStage(true);
	}

	/**
	 * Drops the race images and the background so the collector can reclaim them before menu
	 * images load.
	 */
	public void releaseStageResources() {
		characterImage = null;

		unloadBackground();

		skyImage = null;
		trackPieceA = null;
		trackPieceB = null;
		trackPieceC = null;
		handFrame0 = null;
		handFrame0Mirrored = null;
		handFrame1 = null;
		handFrame1Mirrored = null;
		handFrame2 = null;
		handFrame2Mirrored = null;
		handFrame3 = null;
		handFrame3Mirrored = null;
		bonusImage0 = null;
		bonusImage1 = null;
		bonusImage2 = null;
		splashImage = null;
		hudIconImage = null;
		digitImage = null;
		boostImage = null;

		releaseActiveImages();
		releaseEnemyImages();

		System.gc();
	}

	/**
	 * Pause box over the frozen race, with rows texts[23..25] in a 64x48 box at the centre.
	 * Confirm on row 0, or cancel, resumes the race. Row 1 frees the stage and goes to the main
	 * menu, and row 2 requests quit.
	 */
	public void drawChoiceBox(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setFont(font);

		if (downPressed && menuIndex < 2) {
			menuIndex++;

			if (menuIndex > 2) {
				menuIndex = 2;
			}

			downPressed = false;
		} else if (upPressed && menuIndex > 0) {
			menuIndex--;

			if (menuIndex < 0) {
				menuIndex = 0;
			}

			upPressed = false;
		}

		int y = screenHeight / 2 - 18;
		String[] items = new String[]{texts[23], texts[24], texts[25]};

		graphics.setColor(255, 190, 144);
		graphics.fillRect(screenWidth / 2 - 32, screenHeight / 2 - 24, 64, 48);

		graphics.setColor(0, 0, 0);
		graphics.drawLine(screenWidth / 2 - 32, screenHeight / 2 - 24, screenWidth / 2 - 32 + 64, screenHeight / 2 - 24);
		graphics.drawLine(screenWidth / 2 - 32 + 64, screenHeight / 2 - 24, screenWidth / 2 - 32 + 64, screenHeight / 2 - 24 + 48);
		graphics.drawLine(screenWidth / 2 - 32 + 64, screenHeight / 2 - 24 + 48, screenWidth / 2 - 32, screenHeight / 2 - 24 + 48);
		graphics.drawLine(screenWidth / 2 - 32, screenHeight / 2 - 24 + 48, screenWidth / 2 - 32, screenHeight / 2 - 24);

		for (int choice = 0; choice < 3; choice++) {
			if (menuIndex == choice) {
				graphics.setColor(0, 0, 0);
			} else {
				graphics.setColor(160, 160, 96);
			}

			int width = font.charsWidth(items[choice].toCharArray(), 0, items[choice].length());
			graphics.drawString(items[choice], screenWidth / 2 - width / 2, y + choice * 12, 20);
		}

		drawSoftKeys(graphics, true, true);

		if (confirmPressed) {
			confirmPressed = false;

			if (menuIndex == 0) {
				gameState = 32;
			} else if (menuIndex == 1) {
				releaseStageResources();

				loadMenuImage();

				gameState = 16;
				menuIndex = 0;
			} else if (menuIndex == 2) {
				quitRequested = true;
			}
		}

		if (cancelPressed) {
			cancelPressed = false;
			gameState = 32;
		}
	}

	/**
	 * Fills the 128 road segments with random values: curveOffsets in -1600..1599, and
	 * groundHeights in -roadLength/2 .. roadLength/2 - 1 (-6000..5999 by default).
	 */
	public void generateRoad() {
		for (int index = 0; index < segmentCount; index++) {
			curveOffsets[index] = nextRandom() % 3200 - 1600;
			int height = nextRandom() % roadLength - roadLength / 2;

			groundHeights[index] = height;
			stripeFlags[index] = nextRandom() % 2;
		}

		// The end segments are pinned to edgeCurve. groundHeightAt blends from segment 127 into
		// segment 0, so the wrap has no jump.
		groundHeights[0] = edgeCurve;
		groundHeights[segmentCount - 1] = edgeCurve;
	}

	/**
	 * Builds the two geometric lookup tables that findScaleIndex and findDepthIndex search.
	 */
	public void initScaleTables() {
		int scale;
		int depth;

		scale = 100;
		for (int index = 0; index < 128; index++) {
			scaleTable[index] = scale / 10;
			// Growth per step depends on the view height: 10% for heights 128..255, 5% for
			// 256..383. Example at 10%: scale 100, 110, 121, 133 stores 10, 11, 12, 13.
			scale = scale * (110 - ((viewHeight / 128 - 1) * 5)) / 100;
		}

		depth = 100;
		for (int index2 = 0; index2 < 1280; index2++) {
			depthTable[index2] = depth / 10;
			// Grows 1% per entry, so early entries repeat: depths 100..109 all store 10.
			depth = (depth * 101) / 100;
		}
	}

	/**
	 * Sets theme 0's source rectangles for the three trackside sheets, six size bands each, plus
	 * the sky, ground and road colours and two lane lines. The offsets say where each band's frame
	 * sits in its sheet; drawTrackPiece shifts the sheet by them inside a clip of the band's size.
	 */
	public void applyThemeA() {
		frameOffsetX[0] = 0;
		frameOffsetY[0] = 0;
		frameOffsetX[1] = 56;
		frameOffsetY[1] = 7;
		frameOffsetX[2] = 64;
		frameOffsetY[2] = 48;
		frameOffsetX[3] = 32;
		frameOffsetY[3] = 55;
		frameOffsetX[4] = 8;
		frameOffsetY[4] = 64;
		frameOffsetX[5] = 16;
		frameOffsetY[5] = 48;

		frameWidth[0] = 56;
		frameHeight[0] = 48;
		frameWidth[1] = 48;
		frameHeight[1] = 41;
		frameWidth[2] = 40;
		frameHeight[2] = 34;
		frameWidth[3] = 32;
		frameHeight[3] = 27;
		frameWidth[4] = 24;
		frameHeight[4] = 21;
		frameWidth[5] = 16;
		frameHeight[5] = 13;

		altOffsetX[0] = 0;
		altOffsetY[0] = 0;
		altOffsetX[1] = 40;
		altOffsetY[1] = 0;
		altOffsetX[2] = 45;
		altOffsetY[2] = 112;
		altOffsetX[3] = 20;
		altOffsetY[3] = 128;
		altOffsetX[4] = 0;
		altOffsetY[4] = 128;
		altOffsetX[5] = 0;
		altOffsetY[5] = 128;

		altWidth[0] = 40;
		altHeight[0] = 128;
		altWidth[1] = 35;
		altHeight[1] = 112;
		altWidth[2] = 30;
		altHeight[2] = 96;
		altWidth[3] = 25;
		altHeight[3] = 80;
		altWidth[4] = 20;
		altHeight[4] = 64;
		altWidth[5] = 15;
		altHeight[5] = 48;

		thirdOffsetX[0] = 0;
		thirdOffsetY[0] = 0;
		thirdOffsetX[1] = 32;
		thirdOffsetY[1] = 0;
		thirdOffsetX[2] = 41;
		thirdOffsetY[2] = 74;
		thirdOffsetX[3] = 28;
		thirdOffsetY[3] = 90;
		thirdOffsetX[4] = 20;
		thirdOffsetY[4] = 107;
		thirdOffsetX[5] = 17;
		thirdOffsetY[5] = 123;

		thirdWidth[0] = 32;
		thirdHeight[0] = 90;
		thirdWidth[1] = 29;
		thirdHeight[1] = 74;
		thirdWidth[2] = 20;
		thirdHeight[2] = 58;
		thirdWidth[3] = 13;
		thirdHeight[3] = 42;
		thirdWidth[4] = 8;
		thirdHeight[4] = 25;
		thirdWidth[5] = 3;
		thirdHeight[5] = 9;

		config.colorBlue = 201;
		config.colorGreenDark = 189;
		config.colorRedLight = 176;
		config.colorGreenLight = 149;
		config.colorYellowMid = 138;
		config.colorRedDark = 127;
		config.colorBrown = 102;
		config.colorGrey = 93;
		config.colorTealDark = 85;
		config.colorTealLight = 136;
		config.colorGold = 128;
		config.colorBlueDark = 119;

		config.colorWhite = 238;
		config.colorCream = 238;
		config.colorPaleBlue = 221;

		// The three colours drawGame fills the sky with differ on the larger layouts.
		if (resources.mediumLayout || resources.largeLayout) {
			config.colorWhite = 226;
			config.colorCream = 235;
			config.colorPaleBlue = 225;
		}

		config.laneLines = 2;
	}

	/**
	 * Theme 1 tables in the same layout as applyThemeA, with a single centre lane line.
	 */
	public void applyThemeB() {
		frameOffsetX[0] = 0;
		frameOffsetY[0] = 0;
		frameOffsetX[1] = 39;
		frameOffsetY[1] = 0;
		frameOffsetX[2] = 45;
		frameOffsetY[2] = 43;
		frameOffsetX[3] = 24;
		frameOffsetY[3] = 51;
		frameOffsetX[4] = 2;
		frameOffsetY[4] = 51;
		frameOffsetX[5] = 2;
		frameOffsetY[5] = 51;

		frameWidth[0] = 39;
		frameHeight[0] = 51;
		frameWidth[1] = 33;
		frameHeight[1] = 43;
		frameWidth[2] = 27;
		frameHeight[2] = 35;
		frameWidth[3] = 21;
		frameHeight[3] = 27;
		frameWidth[4] = 14;
		frameHeight[4] = 19;
		frameWidth[5] = 8;
		frameHeight[5] = 11;

		altOffsetX[0] = 0;
		altOffsetY[0] = 0;
		altOffsetX[1] = 30;
		altOffsetY[1] = 0;
		altOffsetX[2] = 35;
		altOffsetY[2] = 46;
		altOffsetX[3] = 19;
		altOffsetY[3] = 54;
		altOffsetX[4] = 8;
		altOffsetY[4] = 62;
		altOffsetX[5] = 1;
		altOffsetY[5] = 70;

		altWidth[0] = 30;
		altHeight[0] = 54;
		altWidth[1] = 26;
		altHeight[1] = 46;
		altWidth[2] = 21;
		altHeight[2] = 38;
		altWidth[3] = 16;
		altHeight[3] = 30;
		altWidth[4] = 11;
		altHeight[4] = 22;
		altWidth[5] = 7;
		altHeight[5] = 14;

		thirdOffsetX[0] = 0;
		thirdOffsetY[0] = 0;
		thirdOffsetX[1] = 63;
		thirdOffsetY[1] = 0;
		thirdOffsetX[2] = 73;
		thirdOffsetY[2] = 46;
		thirdOffsetX[3] = 39;
		thirdOffsetY[3] = 54;
		thirdOffsetX[4] = 14;
		thirdOffsetY[4] = 54;
		thirdOffsetX[5] = 0;
		thirdOffsetY[5] = 54;

		thirdWidth[0] = 63;
		thirdHeight[0] = 54;
		thirdWidth[1] = 53;
		thirdHeight[1] = 46;
		thirdWidth[2] = 43;
		thirdHeight[2] = 38;
		thirdWidth[3] = 34;
		thirdHeight[3] = 30;
		thirdWidth[4] = 25;
		thirdHeight[4] = 22;
		thirdWidth[5] = 14;
		thirdHeight[5] = 14;

		config.colorBlue = 161;
		config.colorGreenDark = 140;
		config.colorRedLight = 83;
		config.colorGreenLight = 210;
		config.colorYellowMid = 191;
		config.colorRedDark = 137;
		config.colorTealLight = 112;
		config.colorGold = 99;
		config.colorBlueDark = 74;
		config.colorBrown = 161;
		config.colorGrey = 140;
		config.colorTealDark = 83;

		config.colorWhite = 111;
		config.colorCream = 168;
		config.colorPaleBlue = 213;

		config.laneLines = 1;

		if (resources.mediumLayout || resources.largeLayout) {
			config.colorWhite = 210;
			config.colorCream = 222;
			config.colorPaleBlue = 255;
		}
	}

	/**
	 * Theme 2 tables in the same layout, with a single centre lane line.
	 */
	public void applyThemeC() {
		frameOffsetX[0] = 0;
		frameOffsetY[0] = 0;
		frameOffsetX[1] = 39;
		frameOffsetY[1] = 0;
		frameOffsetX[2] = 46;
		frameOffsetY[2] = 35;
		frameOffsetX[3] = 27;
		frameOffsetY[3] = 42;
		frameOffsetX[4] = 14;
		frameOffsetY[4] = 42;
		frameOffsetX[5] = 21;
		frameOffsetY[5] = 56;

		frameWidth[0] = 39;
		frameHeight[0] = 42;
		frameWidth[1] = 32;
		frameHeight[1] = 35;
		frameWidth[2] = 25;
		frameHeight[2] = 28;
		frameWidth[3] = 19;
		frameHeight[3] = 21;
		frameWidth[4] = 13;
		frameHeight[4] = 14;
		frameWidth[5] = 6;
		frameHeight[5] = 7;

		altOffsetX[0] = 0;
		altOffsetY[0] = 0;
		altOffsetX[1] = 22;
		altOffsetY[1] = 0;
		altOffsetX[2] = 25;
		altOffsetY[2] = 80;
		altOffsetX[3] = 14;
		altOffsetY[3] = 96;
		altOffsetX[4] = 7;
		altOffsetY[4] = 96;
		altOffsetX[5] = 10;
		altOffsetY[5] = 128;

		altWidth[0] = 22;
		altHeight[0] = 96;
		altWidth[1] = 18;
		altHeight[1] = 80;
		altWidth[2] = 15;
		altHeight[2] = 64;
		altWidth[3] = 11;
		altHeight[3] = 48;
		altWidth[4] = 7;
		altHeight[4] = 32;
		altWidth[5] = 4;
		altHeight[5] = 16;

		thirdOffsetX[0] = 0;
		thirdOffsetY[0] = 0;
		thirdOffsetX[1] = 0;
		thirdOffsetY[1] = 37;
		thirdOffsetX[2] = 44;
		thirdOffsetY[2] = 72;
		thirdOffsetX[3] = 26;
		thirdOffsetY[3] = 87;
		thirdOffsetX[4] = 15;
		thirdOffsetY[4] = 87;
		thirdOffsetX[5] = 20;
		thirdOffsetY[5] = 113;

		thirdWidth[0] = 37;
		thirdHeight[0] = 87;
		thirdWidth[1] = 31;
		thirdHeight[1] = 72;
		thirdWidth[2] = 24;
		thirdHeight[2] = 57;
		thirdWidth[3] = 18;
		thirdHeight[3] = 42;
		thirdWidth[4] = 44;
		thirdHeight[4] = 26;
		thirdWidth[5] = 6;
		thirdHeight[5] = 12;

		config.colorBlue = 233;
		config.colorGreenDark = 240;
		config.colorRedLight = 245;
		config.colorGreenLight = 245;
		config.colorYellowMid = 248;
		config.colorRedDark = 248;
		config.colorTealLight = 213;
		config.colorGold = 213;
		config.colorBlueDark = 225;
		config.colorBrown = 226;
		config.colorGrey = 227;
		config.colorTealDark = 233;

		config.colorWhite = 228;
		config.colorCream = 228;
		config.colorPaleBlue = 228;

		config.laneLines = 1;

		if (resources.mediumLayout || resources.largeLayout) {
			config.colorWhite = 222;
			config.colorCream = 231;
			config.colorPaleBlue = 233;
		}
	}

	/**
	 * Runs the chosen theme's setter (0..2; other values keep the previous tables). On the larger
	 * layouts it then scales every rectangle by 1.5 with integer truncation, so width 35 becomes
	 * 52.
	 */
	public void applyTheme(int themeIndex) {
		if (themeIndex == 0) {
			applyThemeA();
		} else if (themeIndex == 1) {
			applyThemeB();
		} else if (themeIndex == 2) {
			applyThemeC();
		}

		if (resources.mediumLayout || resources.largeLayout) {
			for (int index = 0; index < 6; index++) {
				frameWidth[index] = frameWidth[index] * 15 / 10;
				frameHeight[index] = frameHeight[index] * 15 / 10;
				altWidth[index] = altWidth[index] * 15 / 10;
				altHeight[index] = altHeight[index] * 15 / 10;
				thirdWidth[index] = thirdWidth[index] * 15 / 10;
				thirdHeight[index] = thirdHeight[index] * 15 / 10;

				frameOffsetX[index] = frameOffsetX[index] * 15 / 10;
				frameOffsetY[index] = frameOffsetY[index] * 15 / 10;
				altOffsetX[index] = altOffsetX[index] * 15 / 10;
				altOffsetY[index] = altOffsetY[index] * 15 / 10;
				thirdOffsetX[index] = thirdOffsetX[index] * 15 / 10;
				thirdOffsetY[index] = thirdOffsetY[index] * 15 / 10;
			}
		}
	}

	/**
	 * Loads sprite set setIndex from files named "/p" plus the set number plus a letter, and
	 * builds mirrored copies with echoImage. The hit frames reuse the side-view sheet, and the
	 * opponent fields start out pointing at these same images.
	 */
	public void loadPlayerImages(int setIndex) {
		playerImage = resources.loadImage(new StringBuffer().append("/p").append(setIndex).append("a").toString());
		playerFarImage = resources.loadImage(new StringBuffer().append("/p").append(setIndex).append("l").toString());
		playerSideImage = resources.loadImage(new StringBuffer().append("/p").append(setIndex).append("b").toString());
		playerSideMirrored = resources.echoImage(playerSideImage, new StringBuffer().append("/p").append(setIndex).append("b").toString());
		playerFarTurnImage = resources.loadImage(new StringBuffer().append("/p").append(setIndex).append("r").toString());
		playerFarTurnMirrored = resources.echoImage(playerFarTurnImage, new StringBuffer().append("/p").append(setIndex).append("r").toString());
		playerHitImage = resources.loadImage(new StringBuffer().append("/p").append(setIndex).append("b").toString());
		playerHitMirrored = resources.echoImage(playerHitImage, new StringBuffer().append("/p").append(setIndex).append("b").toString());

		opponentImage = playerImage;
		opponentHitMirrored = playerHitMirrored;
		opponentHitImage = playerHitImage;
		opponentFarImage = playerFarImage;
		opponentFarTurnImage = playerFarTurnImage;
		opponentFarTurnMirrored = playerFarTurnMirrored;
	}

	/**
	 * Loads the rival sprite set. advanceStage points the opponent fields at either this set or
	 * the player set.
	 */
	public void loadEnemyImages(int setIndex) {
		rivalImage = resources.loadImage(new StringBuffer().append("/p").append(setIndex).append("a").toString());
		rivalFarImage = resources.loadImage(new StringBuffer().append("/p").append(setIndex).append("l").toString());
		rivalFarTurnImage = resources.loadImage(new StringBuffer().append("/p").append(setIndex).append("r").toString());

		rivalFarTurnMirrored = resources.echoImage(rivalFarTurnImage, new StringBuffer().append("/p").append(setIndex).append("r").toString());

		rivalHitImage = resources.loadImage(new StringBuffer().append("/p").append(setIndex).append("b").toString());
		rivalHitMirrored = resources.echoImage(rivalHitImage, new StringBuffer().append("/p").append(setIndex).append("b").toString());
	}

	public void releaseActiveImages() {
		playerImage = null;
		playerFarTurnImage = null;
		playerFarTurnMirrored = null;
	}

	public void releaseEnemyImages() {
		rivalImage = null;
		rivalFarImage = null;
		rivalFarTurnImage = null;
		rivalFarTurnMirrored = null;
		rivalHitImage = null;
	}

	/**
	 * Linear blend between the previous segment's value and this one's, with 1000 distance units
	 * per segment and a repeat every 128 segments. Example: distance 2500 blends segments 1 and 2
	 * half and half. In segment 0 the previous segment is 127.
	 */
	public int groundHeightAt(int distance) {
		int index = (distance / 1000) % segmentCount;
		int height = groundHeights[index];

		int previous = index - 1;

		if (previous < 0) {
			previous = segmentCount - 1;
		}

		int previousHeight = groundHeights[previous];
		int fraction = distance % 1000;

		return previousHeight * (1000 - fraction) / 1000 + height * fraction / 1000;
	}

	/**
	 * Same blend as groundHeightAt, over curveOffsets.
	 */
	public int roadCurveAt(int distance) {
		int index = (distance / 1000) % segmentCount;
		int curve = curveOffsets[index];

		int previous = index - 1;

		if (previous < 0) {
			previous = segmentCount - 1;
		}

		int previousCurve = curveOffsets[previous];
		int fraction = distance % 1000;

		return previousCurve * (1000 - fraction) / 1000 + curve * fraction / 1000;
	}

	// binary search in the scale table
	public int findScaleIndex(int scale) {
		// Starts at 63 and halves the step from 64 down to 1. It moves down when scale is below
		// the entry and up otherwise, and never goes below 1; the result is one less than the
		// final index.
		int step = 64;
		int index = 63;

		while (step > 0) {
			index += (scale < scaleTable[index] ? -1 : 1) * step;

			step /= 2;

			if (index < 1) {
				index = 1;
			}
		}

		return index - 1;
	}

	// binary search in the depth table
	public int findDepthIndex(int depth) {
		// Same walk over depthTable, starting at 639 with steps 639, 319, 159 and so on.
		int step = 639;
		int index = 639;

		while (step > 0) {
			index += (depth < depthTable[index] ? -1 : 1) * step;

			step /= 2;

			if (index < 1) {
				index = 1;
			}
		}

		return index - 1;
	}

	/**
	 * Projects a point to the screen. sideOffset (±128 is a road edge) and curve are scaled by
	 * view size / 256, and depth becomes two table indices: the vertical index places the point
	 * above the bottom edge, and the horizontal index pulls it toward the centre. refreshIndices
	 * false reuses the indices of the previous call, which must have used the same depth.
	 */
	public void projectRoad(int sideOffset, int curve, int scale, boolean refreshIndices) {
		sideOffset = sideOffset * viewWidth / 256;
		curve = curve * viewHeight / 256;

		int indexA;
		int indexB;

		if (refreshIndices) {
			indexA = findScaleIndex(scale);
			indexB = findDepthIndex(scale);
			
			depthIndexA = indexA;
			depthIndexB = indexB;
		} else {
			indexA = depthIndexA;
			indexB = depthIndexB;
		}

		// curve's effect fades to zero at index 47. Example: indexA 20 and curve 0 on a 128-high
		// view give projectedY 108.
		int projectedYValue = indexA + curve * (47 - indexA) / 47;
		// Example: on a 128-wide view, sideOffset 128 becomes 64. indexB 260 halves that to 32,
		// giving projectedX 96.
		int projectedXValue = sideOffset * (520 - indexB) / 520;

		// Clamping keeps a point from crossing the centre once indexB passes 520.
		if (sideOffset > 0) {
			if (projectedXValue < 0) {
				projectedXValue = 0;
			}
		} else {
			if (projectedXValue > 0) {
				projectedXValue = 0;
			}
		}

		projectedX = projectedXValue;
		projectedY = projectedYValue;

		projectedX += viewWidth / 2;
		projectedY = viewHeight - projectedY;
	}

	/**
	 * Draws one trackside decoration at a road edge with its bottom at yPos. The size band comes
	 * from depthIndexA of the last projection, with 0..46 mapping to bands 0..5. The piece sits
	 * outward from xPos, to the right when mirrored and to the left otherwise, and a clip of the
	 * band's size shows only that frame of the sheet. Example: variant 0, width 40, xPos 30, not
	 * mirrored gives offset 10 and a clip from -30 to 10.
	 */
	public void drawTrackPiece(Graphics graphics, int xPos, int yPos, int scale, boolean mirrored, int variantIndex) {
		int horizontalOffset;

		int segment = depthIndexA * 5 / 46;
		int pieceWidth = 0;
		int pieceHeight = 0;

		horizontalOffset = xPos;

		if (variantIndex == 0) {
			pieceWidth = frameWidth[segment];
			pieceHeight = frameHeight[segment];
		} else if (variantIndex == 1) {
			pieceWidth = altWidth[segment];
			pieceHeight = altHeight[segment];
		} else if (variantIndex == 2) {
			pieceWidth = thirdWidth[segment];
			pieceHeight = thirdHeight[segment];
		}
		
		int mirrorOffset = pieceWidth;

		if (mirrored) {
			mirrorOffset = 0;

			if (variantIndex == 0) {
				horizontalOffset += pieceWidth / offsetDivA;
			} else if (variantIndex == 1) {
				horizontalOffset += pieceWidth / offsetDivB;
			} else if (variantIndex == 2) {
				horizontalOffset += pieceWidth / offsetDivC;
			}
		} else {
			if (variantIndex == 0) {
				horizontalOffset -= pieceWidth / offsetDivA;
			} else if (variantIndex == 1) {
				horizontalOffset -= pieceWidth / offsetDivB;
			} else if (variantIndex == 2) {
				horizontalOffset -= pieceWidth / offsetDivC;
			}
		}

		graphics.setClip(horizontalOffset - mirrorOffset, yPos - pieceHeight, pieceWidth, pieceHeight);

		if (variantIndex == 0) {
			graphics.drawImage(trackPieceA, horizontalOffset - frameOffsetX[segment] - mirrorOffset, yPos - frameOffsetY[segment] - pieceHeight, 0);
		} else if (variantIndex == 1) {
			graphics.drawImage(trackPieceB, horizontalOffset - altOffsetX[segment] - mirrorOffset, yPos - altOffsetY[segment] - pieceHeight, 0);
		} else if (variantIndex == 2) {
			graphics.drawImage(trackPieceC, horizontalOffset - thirdOffsetX[segment] - mirrorOffset, yPos - thirdOffsetY[segment] - pieceHeight, 0);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Fills the ground below the horizon with alternating colour bands, far to near. Each band's
	 * edges are projected at their depth, with the road's vertical bend scaled by (depth /
	 * focalLength)^2.
	 */
	public void drawGroundBands(Graphics graphics) {
		// Java's % keeps the dividend's sign, so phase runs from 0 down to -175 with the defaults
		// (881 / 5 = 176). That period is two bands, so the colour pattern scrolls without a jump.
		// Example: distanceTravelled 200 gives phase -24.
		int phase = -distanceTravelled % (-focalLength / (segmentsPerScreen / 2));
		int scale = scaleTable[46];

		int curve = -roadCurveAt(distanceTravelled);
		projectRoad(0, curve * (scale * scale) / (focalLength * focalLength), scale, true);

		int prevY = projectedY;
		int bandCount = 0;

		int bandHeight = focalLength / segmentsPerScreen;

		for (int bandY = scale + phase; bandY >= -bandHeight; bandY -= bandHeight) {
			bandCount++;

			if (bandCount % 2 == 0) {
				graphics.setColor(config.colorBlue, config.colorGreenDark, config.colorRedLight);
			} else {
				graphics.setColor(config.colorGreenLight, config.colorYellowMid, config.colorRedDark);
			}

			projectRoad(0, curve * bandY / focalLength * bandY / focalLength, bandY, true);

			if (projectedY > viewHeight) {
				projectedY = viewHeight;
			}

			int bandH = projectedY - prevY;

			// Only a band that projects lower on screen than the previous one is filled.
			if (prevY < projectedY) {
				graphics.fillRect(0, prevY, viewWidth, bandH);
			}

			prevY = projectedY;
		}
	}

	/**
	 * Draws the road far to near in alternating-colour segments split into slices. Along the way
	 * it updates and draws the opponent, pickup, ring and finish line at their depths, so nearer
	 * slices paint over them. It also moves the pickup, ring and remaining distance once per
	 * frame, and pushes cameraShift outward on bends.
	 */
	public void drawRoadSegments(Graphics graphics) {
		int prevY;
		int lastSegY;

		scrollDistance += speed / 10;

		int maxCamera = 0;
		int stripe = 0;

		int phase = -distanceTravelled % (-focalLength / (segmentsPerScreen / 2));
		int scale = scaleTable[46];
		int drawnCount = 0;

		int curve = -roadCurveAt(distanceTravelled);

		int groundOffset = groundHeightAt(distanceTravelled);
		int alpha = opponentZ;

		// The lateral road offset is scaled by min(opponentZ, 100) / 100. At opponentZ 50 half the
		// offset applies, and the full offset applies once the opponent is knocked out.
		if (hitPoints <= 0) {
			alpha = 100;
		}

		if (alpha > 100) {
			alpha = 100;
		}

		groundOffset = groundOffset * alpha / 100;

		// Bends push the player outward in proportion to speed: groundOffset 3000 at speed 50 adds
		// 10 per frame.
		cameraShift += (groundOffset / 300) * speed / 50;

		projectRoad(0, curve * scale / focalLength * scale / focalLength, scale, true);

		prevY = projectedY;
		lastSegY = prevY;

		int centerMidX = 0;
		int leftThird = 0;
		int rightThird = 0;

		int obstacleDrawn = 0;
		int itemDrawn = 0;
		int itemMoved = 0;
		int ringMoved = 0;
		int ringDrawn = 0;
		int finishDrawn = 0;
		int distanceCounted = 0;

		// segmentPos steps from the horizon depth down to 0, one segment length (88 with the
		// defaults) at a time.
		for (int segmentPos = scale + phase; segmentPos >= 0; segmentPos -= focalLength / segmentsPerScreen) {
			int sliceCount;

			stripe++;

			if (stripe % 2 == 0) {
				graphics.setColor(config.colorBrown, config.colorGrey, config.colorTealDark);
			} else {
				graphics.setColor(config.colorTealLight, config.colorGold, config.colorBlueDark);
			}

			// Nearer segments (higher stripe) get more slices. On a 128-high view, segment 1 has 1
			// slice and segment 3 has 4.
			sliceCount = stripe * viewHeight / 96;

			if (sliceCount > 0) {
				for (int slice = sliceCount; slice >= 0; slice--) {
					int sliceZ;

					// Linear interpolation from the segment's far depth, segmentPos, down to one segment
					// length nearer.
					sliceZ = segmentPos * slice / sliceCount + (segmentPos - focalLength / segmentsPerScreen) * (sliceCount - slice) / sliceCount;

					// This runs inside the loop, but advanceStage resets opponentZ and hitPoints, so
					// normally it fires only once per frame.
					if (opponentZ <= -100 || hitPoints <= 0) {
						advanceStage(false);
					}

					// Caps the depth at 701, just past the 700 beyond which updateObstacle draws
					// nothing.
					if (opponentZ > 701) {
						opponentZ = 701;
					}

					// Each object is drawn once, at the first slice nearer than it: farther slices
					// are already painted, and nearer ones paint over it.
					if (obstacleDrawn == 0) {
						if (sliceZ < opponentZ) {
							updateObstacle(graphics);
							obstacleDrawn = 1;
						}
					}

					if (itemDrawn == 0) {
						if (sliceZ < itemZ) {
							drawItem(graphics);
							itemDrawn = 1;
						}
					}

					// A pickup that has passed behind the camera respawns far ahead.
					if (itemZ < -100) {
						spawnItem();
					}

					// The pickup closes in by speed / 5 per frame. The flag makes this happen once
					// per frame rather than once per slice.
					if (itemMoved == 0) {
						itemZ -= speed / 5;
						itemMoved = 1;
					}

					// A ring in flight (depth 0 or more) moves out 3 units per frame here and is
					// cleared past 600.
					if (ringMoved == 0) {
						if (ringZ >= 0) {
							ringMoved = 1;
							ringZ += 3;

							if (ringZ > 600) {
								ringZ = -100;
							}
						}
					}

					if (ringDrawn == 0) {
						if (sliceZ < ringZ) {
							drawRing(graphics);
							ringDrawn = 1;
						}
					}

					if (finishDrawn == 0) {
						if (sliceZ < distanceLeft) {
							drawFinishLine(graphics);
							finishDrawn = 1;

							// drawFinishLine changes the colour, so the slice colour is restored.
							if (stripe % 2 == 0) {
								graphics.setColor(config.colorBrown, config.colorGrey, config.colorTealDark);
							} else {
								graphics.setColor(config.colorTealLight, config.colorGold, config.colorBlueDark);
							}
						}
					}

					// Once per frame the remaining distance shrinks by speed / 5;
					// updatePlayerAndDraw forces braking when it reaches 0.
					if (distanceCounted == 0) {
						distanceCounted = 1;
						distanceLeft -= speed / 5;
					}

					if (maxCamera < sliceZ) {
						maxCamera = sliceZ;
					}

					// Bends grow with the square of depth over focalLength, so the near road stays
					// under the player while the far road swings.
					int curveShift = curve * sliceZ / focalLength * sliceZ / focalLength;
					int groundShift = groundOffset * sliceZ / focalLength * sliceZ / focalLength;

					// Road edges lie 128 units either side of the centre, shifted by the bend and
					// the player's position. The right edge reuses the left edge's table indices.
					projectRoad(groundShift - 128 + cameraShift, curveShift, sliceZ, true);

					int leftX = projectedX;
					int leftY = projectedY;

					projectRoad(groundShift + 128 + cameraShift, curveShift, sliceZ, false);

					int rightX = projectedX;

					// Each slice fills from just below the previous slice's top down to its own
					// top; slices at depth 0 or less are not filled.
					if (sliceZ > 0) {
						graphics.fillRect(leftX, prevY + 1, rightX - leftX, leftY - prevY);
						drawnCount++;
					}

					// The first slice of each segment places the decorations and the lane-line
					// points.
					if (slice == sliceCount) {
						// Based on world distance, so a decoration stays with its stretch of road
						// and the variants cycle 0, 1, 2 along it.
						int decorIndex = (distanceTravelled + segmentPos) / (focalLength / segmentsPerScreen) % 3;
						drawTrackPiece(graphics, leftX, prevY, sliceZ, false, decorIndex);
						drawTrackPiece(graphics, rightX, prevY, sliceZ, true, decorIndex);

						if (stripe % 2 == 0) {
							graphics.setColor(255, 255, 255);

							// laneLines 1 draws a centre line and 2 draws two lines at the
							// thirds. Each joins this slice to the points saved at the previous
							// segment.
							if (config.laneLines == 1) {
								graphics.drawLine((leftX + rightX) / 2, prevY, centerMidX, lastSegY);
							} else if (config.laneLines == 2) {
								graphics.drawLine(leftX * 2 / 3 + rightX * 1 / 3, prevY, leftThird, lastSegY);
								graphics.drawLine(leftX * 1 / 3 + rightX * 2 / 3, prevY, rightThird, lastSegY);
							}

							if (stripe % 2 == 0) {
								graphics.setColor(config.colorBrown, config.colorGrey, config.colorTealDark);
							} else {
								graphics.setColor(config.colorTealLight, config.colorGold, config.colorBlueDark);
							}
						}

						centerMidX = (leftX + rightX) / 2;
						leftThird = leftX * 2 / 3 + rightX * 1 / 3;
						rightThird = leftX * 1 / 3 + rightX * 2 / 3;

						lastSegY = prevY;
					}

					prevY = leftY;
				}
			}
		}
	}

	/**
	 * Resolves an attack while the opponent is alongside; the player's position is -cameraShift.
	 * The left attack hits an opponent 0..48 units above the player's position, and the right
	 * attack one 0..48 units below it. A hit vibrates, pushes the opponent further that way and
	 * takes attackDuration hit points; at 0 or below, the kill is counted by stageType. Example:
	 * attackDuration 2 takes 5 hit points to -1 in three hits.
	 */
	public void checkAttackHit() {
		int cameraX;
		int enemyX;

		cameraX = -cameraShift;
		enemyX = obstacleOffset;

		if (leftAttackFrames != 0) {
			if (cameraX > enemyX) {
				return;
			}

			if (cameraX <= enemyX && cameraX + 48 >= enemyX) {
				resources.vibrate(50);
				collisionFlash = true;
				hitDirection = 5;

				if (hitPoints > 0) {
					hitPoints -= attackDuration;
				}

				if (hitPoints <= 0) {
					if (stageType == 0) {
						normalKills++;
					} else if (stageType == 1) {
						boostKills++;
					}
				}
			}
		} else if (rightAttackFrames != 0) {
			if (cameraX < enemyX) {
				return;
			}

			if (cameraX >= enemyX && cameraX - 48 <= enemyX) {
				resources.vibrate(50);
				collisionFlash = true;
				hitDirection = -5;

				if (hitPoints > 0) {
					hitPoints -= attackDuration;
				}

				if (hitPoints <= 0) {
					if (stageType == 0) {
						normalKills++;
					} else if (stageType == 1) {
						boostKills++;
					}
				}
			}
		}
	}

	/**
	 * One frame of player control and drawing: held keys, steering, attacks, boost and ring use,
	 * braking and off-road slowdown, and contact with an alongside opponent. It then draws the
	 * player sprite with hand or boost overlays and applies steering and knockback to cameraShift.
	 */
	public void updatePlayerAndDraw(Graphics graphics) {
		// Once distanceLeft reaches 0 the brake is forced. The stage ends (state 27) on the first
		// frame the speed is 0.
		if (distanceLeft <= 0) {
			downPressed = true;

			if (speed == 0) {
				gameState = 27;
				drawMessage(graphics, texts[62]);
			}
		}

		// Side-by-side mode ends once the opponent's depth leaves 0..200.
		if (obstacleMode == 1) {
			if (opponentZ < 0 || opponentZ > 200) {
				obstacleMode = 0;
			}
		}

		boolean flicker = frameCount % 2 == 0;

		// A held direction acts as a press every frame plus a brake tap every fourth frame. These
		// simulated flags are cleared again at the end of the method.
		if (leftHeld) {
			leftPressed = true;
			if (frameCount % 4 == 0) {
				downPressed = true;
			}
		}

		if (rightHeld) {
			rightPressed = true;
			if (frameCount % 4 == 0) {
				downPressed = true;
			}
		}

		if (obstacleMode == 0) {
			if (leftPressed && steerOffset > -3) {
				steerOffset--;
			}
			if (rightPressed && steerOffset < 3) {
				steerOffset++;
			}
		} else {
			// Attacks only work while the opponent is alongside. Each attack is checked for a hit
			// at once, and its frame shows for this frame only, since both counts are zeroed at
			// the end.
			if (leftAttackPressed) {
				leftAttackFrames = attackDuration;
				actionTimer = 3;
				checkAttackHit();
			}
			if (rightAttackPressed) {
				rightAttackFrames = attackDuration;
				actionTimer = 3;
				checkAttackHit();
			}
			if (actionTimer > 0) {
				actionTimer--;
			} else {
				leftAttackFrames = 0;
				rightAttackFrames = 0;
			}
			if (leftPressed && steerOffset > -3) {
				steerOffset--;
			}
			if (rightPressed && steerOffset < 3) {
				steerOffset++;
			}
		}

		// A boost lasts 25 frames, during which drawGame lets speed climb toward boostSpeedCap.
		if (useItemPressed && boostCount > 0) {
			useItemPressed = false;
			boostCount--;
			boostFrames = 25;
			resources.vibrate(50);
		}

		// Up throws a stored ring from depth 0.
		if (upPressed && ringCount > 0) {
			upPressed = false;
			ringZ = 0;
			ringCount--;
			resources.vibrate(5);
		}

		if (ringZ >= 0) {
			ringZ += speed / 10;
		}

		// The player sheet holds three frames stacked vertically; drawY makes the shown frame end
		// at the bottom edge.
		int drawX = screenWidth / 2 - playerImage.getWidth() / 2;
		int drawY = screenHeight - playerImage.getHeight() / 3 - 1;

		// Beyond swayThreshold (120) to either side the player is off the road. On even frames it
		// vibrates, shakes the sprite, and costs 4 speed while speed is above 10.
		if ((cameraShift > swayThreshold || cameraShift < -swayThreshold) && frameCount % 2 == 0) {
			resources.vibrate(5);
			if (speed > 8) {
				drawY++;
			}
			if (speed > 10) {
				speed -= 4;
			}
		}

		// Braking costs 4 speed per frame down to 0, so stopping from 50 takes 13 frames.
		if (downPressed && speed > 0) {
			if (speed > 8 && frameCount % 2 == 0 && speed > 2) {
				drawY++;
			}
			speed -= 4;
			if (speed < 0) {
				speed = 0;
			}
		}

		if (obstacleMode == 1) {
			int cameraX = -cameraShift;
			int enemyX = obstacleOffset;
			// While alongside and within 28 units, steering into the opponent knocks it away
			// (hitDirection ±6) and bounces the player by 12. Holding still instead costs energy
			// from the opponent's hazard and bounces the player by 10.
			if (steerOffset != 0) {
				if (cameraX > enemyX - 28 && cameraX <= enemyX) {
					hitDirection = 6;
					lateralKick = -12;
					resources.vibrate(5);
				}
				if (cameraX < enemyX + 28 && cameraX >= enemyX) {
					hitDirection = -6;
					lateralKick = 12;
					resources.vibrate(5);
				}
			} else {
				if (cameraX > enemyX - 28 && cameraX <= enemyX) {
					if (leftHazard != 0) {
						energy -= leftHazard;
					}
					lateralKick = -10;
					resources.vibrate(5);
				}
				if (cameraX < enemyX + 28 && cameraX >= enemyX) {
					if (rightHazard != 0) {
						energy -= rightHazard;
					}
					lateralKick = 10;
					resources.vibrate(5);
				}
			}
		}

		if (steerOffset == 0) {
			if (obstacleMode == 0) {
				int frameH = playerImage.getHeight() / 3;
				graphics.setClip(drawX, drawY, playerImage.getWidth(), frameH);
				// Straight ahead shows the third frame below speed 8 and the second frame
				// otherwise. Alongside, it shows the first frame with two hand overlays.
				if (speed < 8) {
					graphics.drawImage(playerImage, drawX, drawY - frameH * 2, 0);
				} else {
					graphics.drawImage(playerImage, drawX, drawY - frameH, 0);
				}
			} else {
				int frameH = playerImage.getHeight() / 3;
				graphics.setClip(drawX, drawY, playerImage.getWidth(), frameH);
				graphics.drawImage(playerImage, drawX, drawY, 0);
				int handOffsetX = 12;
				if (resources.mediumLayout || resources.largeLayout) {
					drawX += 6;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// The hand overlay frame follows the attack frame count. The right-hand frames are
				// mirrored and shifted further left with each step.
				if (leftAttackFrames == 0) {
					graphics.drawImage(handFrame0, drawX + handOffsetX, drawY - 2, 0);
				} else if (leftAttackFrames == 1) {
					graphics.drawImage(handFrame1, drawX + handOffsetX, drawY - 2, 0);
				} else if (leftAttackFrames == 2) {
					graphics.drawImage(handFrame2, drawX + handOffsetX, drawY - 2, 0);
				} else if (leftAttackFrames == 3) {
					graphics.drawImage(handFrame3, drawX + handOffsetX, drawY - 2, 0);
				}
				int handBaseX;
				if (rightAttackFrames == 0) {
					handBaseX = 4;
					if (resources.mediumLayout || resources.largeLayout) {
						handBaseX -= 4;
					}
					resources.drawImage(handFrame0Mirrored, drawX + handBaseX, drawY - 2, 0, graphics);
				} else if (rightAttackFrames == 1) {
					handBaseX = -3;
					if (resources.mediumLayout || resources.largeLayout) {
						handBaseX -= 6;
					}
					resources.drawImage(handFrame1Mirrored, drawX + handBaseX, drawY - 2, 0, graphics);
				} else if (rightAttackFrames == 2) {
					handBaseX = -10;
					if (resources.mediumLayout || resources.largeLayout) {
						handBaseX -= 8;
					}
					resources.drawImage(handFrame2Mirrored, drawX + handBaseX, drawY - 2, 0, graphics);
				} else if (rightAttackFrames == 3) {
					handBaseX = -17;
					if (resources.mediumLayout || resources.largeLayout) {
						handBaseX -= 7;
					}
					resources.drawImage(handFrame3Mirrored, drawX + handBaseX, drawY - 2, 0, graphics);
				}
			}
		} else if (steerOffset < 0) {
			int frameH = playerSideImage.getHeight() / 3;
			graphics.setClip(drawX, drawY, playerSideImage.getWidth(), frameH);
			graphics.drawImage(playerSideImage, drawX, drawY + (steerOffset + 1) * frameH, 0);
		} else {
			int frameH = playerSideMirrored.getHeight() / 3;
			graphics.setClip(drawX, drawY, playerSideMirrored.getWidth(), frameH);
			resources.drawImage(playerSideMirrored, drawX, drawY - (steerOffset - 1) * frameH, 0, graphics);
		}

		// The boost overlay cycles through its three frames, one per frame.
		if (boostFrames > 0) {
			int frameH = boostImage.getHeight() / 3;
			animFrame++;
			if (animFrame > 2) {
				animFrame = 0;
			}
			graphics.setClip(drawX, drawY, boostImage.getWidth(), frameH);
			graphics.drawImage(boostImage, drawX, drawY - animFrame * frameH, 0);
		}

		// With no direction key down, steering relaxes one step toward 0 every other frame.
		if (!leftPressed && !rightPressed) {
			if (flicker) {
				if (steerOffset > 0) {
					steerOffset--;
				} else if (steerOffset < 0) {
					steerOffset++;
				}
			}
		}

		// The lateral position moves 4 units per steering step per frame (12 at full lock), plus
		// the knockback.
		cameraShift -= steerOffset * 4;
		cameraShift -= lateralKick;

		// Keeps player and opponent at least 24 units apart while alongside by snapping the player
		// out.
		if (obstacleMode == 1) {
			int cameraX = -cameraShift;
			int enemyX = obstacleOffset;
			if (cameraX > enemyX - 24 && cameraX <= enemyX) {
				cameraShift = -enemyX + 24;
			}
			if (cameraX < enemyX + 24 && cameraX >= enemyX) {
				cameraShift = -enemyX - 24;
			}
		}

		if (lateralKick > 0) {
			lateralKick--;
		}

		if (lateralKick < 0) {
			lateralKick++;
		}

		// The player is kept within ±128, the road edges.
		if (cameraShift > 128) {
			cameraShift = 128;
		}

		if (cameraShift < -128) {
			cameraShift = -128;
		}

		leftAttackFrames = 0;
		rightAttackFrames = 0;

		if (leftHeld) {
			leftPressed = false;
			downPressed = false;
		}

		if (rightHeld) {
			rightPressed = false;
			downPressed = false;
		}

		leftAttackPressed = false;
		rightAttackPressed = false;
	}

	/**
	 * Moves and draws the current opponent; drawRoadSegments calls it once per frame at the
	 * opponent's depth. The opponent closes in or falls back with the player's speed and becomes
	 * alongside at depth 0. From then on it steers at the player and threatens damage, and it can
	 * be pinned at an edge and fall, or be passed. The method ends by drawing the sprite that fits
	 * the distance.
	 */
	public void updateObstacle(Graphics graphics) {
		if (!obstaclesEnabled || stageNumber == 1) {
			stageNumber = 1;
			opponentZ = 601;

			return;
		}

		if (obstacleMode == 1) {
			// Every movementPeriod frames the opponent aims at the player with a push of 8. At
			// equal positions the second test wins and the push is +8.
			if (frameCount % movementPeriod == 0) {
				int cameraX = -cameraShift;
				int enemyX = obstacleOffset;

				if (cameraX <= enemyX) {
					hitDirection = -8;
				}

				if (cameraX >= enemyX) {
					hitDirection = 8;
				}
			}
		}

		if (obstacleMode == 1) {
			// hitDirection fades by 1 at the end of each frame that reaches it, so a push of 8
			// moves the opponent 8+7+...+1 = 36 units.
			obstacleOffset += hitDirection;
		}

		if (obstacleMode == 1) {
			int cameraX = -cameraShift;
			int enemyX = obstacleOffset;

			if (cameraX > enemyX - 24 && cameraX <= enemyX) {
				obstacleOffset = cameraX + 24;
			}

			if (cameraX < enemyX + 24 && cameraX >= enemyX) {
				obstacleOffset = cameraX - 24;
			}

			// Within 48 units, on every fourth frame, the opponent threatens that side.
			// updatePlayerAndDraw subtracts the value from energy during contact, and the value
			// also picks the opponent's hand frame.
			if (cameraX > enemyX - 48 && cameraX <= enemyX && frameCount % 4 == 0) {
				leftHazard = hazardDamage;
			} else {
				leftHazard = 0;
			}

			if (cameraX < enemyX + 48 && cameraX >= enemyX && frameCount % 4 == 0) {
				rightHazard = hazardDamage;
			} else {
				rightHazard = 0;
			}
		}

		// Being pinned at either road edge costs 2 drift per frame and the recovery below returns
		// 1. After 21 pinned frames driftOffset drops below -20 and the opponent falls.
		if (obstacleOffset > 128) {
			obstacleOffset = 128;
			driftOffset -= 2;
		}

		if (obstacleOffset < -128) {
			obstacleOffset = -128;
			driftOffset -= 2;
		}

		if (driftOffset < 0) {
			driftOffset++;
		}

		// A fall counts toward fallCount or dodgeCount by stageType. opponentZ -101 makes
		// drawRoadSegments call advanceStage.
		if (driftOffset < -20) {
			if (stageType == 0) {
				fallCount++;
			} else if (stageType == 1) {
				dodgeCount++;
			}

			driftOffset = 0;

			opponentZ = -101;

			return;
		}

		int obstacleIndex;
		boolean hasAlternateSprite;
		Image obstacleImage;

		// Speed relative to a fixed 35: at speed 50 the opponent comes 3 units closer per frame,
		// and at speed 20 it pulls 3 away. Truncation makes speeds 31..39 hold the gap.
		int speedDelta = (speed - 35) / 5;

		if (obstacleMode == 0) {
			opponentZ -= speedDelta;
		} else {
			// Dropping to speed 30 or less while alongside lets the opponent pull ahead and ends
			// contact.
			if (speedDelta < 0) {
				obstacleMode = 0;

				opponentZ -= speedDelta;
				opponentZ += 10;
			}

			// Going above speedCap while alongside, which only a boost allows, passes the
			// opponent: it counts as a fall or dodge and removes the opponent.
			if (speed > speedCap) {
				if (stageType == 0) {
					fallCount++;
				} else if (stageType == 1) {
					dodgeCount++;
				}

				opponentZ = -100;

				return;
			}
		}

		if (opponentZ > focalLength) {
			opponentZ = focalLength;
		}

		// Beyond depth 700 the opponent is still moved but not drawn.
		if (opponentZ > 700) {
			return;
		}

		// Reaching depth 0..9 makes the opponent alongside and shows texts[47] for 20 frames.
		if (opponentZ < 10 && opponentZ >= 0 && obstacleMode != 1) {
			opponentZ = 0;

			obstacleMode = 1;
			messageText = texts[47];
			messageTimer = 20;
		}

		int curveY;
		int groundY;

		curveY = -roadCurveAt(distanceTravelled) * opponentZ / focalLength * opponentZ / focalLength;
		
		groundY = groundHeightAt(distanceTravelled);

		// Uses the same bend scaling as the road, offset by the opponent's position and the
		// camera. A falling opponent sinks by driftOffset.
		projectRoad(obstacleOffset + cameraShift + groundY * opponentZ / focalLength * opponentZ / focalLength, curveY, opponentZ, true);

		projectedY -= driftOffset;

		// Distance band 0..3 from the depth index. Band 0 uses the near sheet with hit and hand
		// frames. Bands 1..3 draw shrinking frames of the far sheet, which switches to a turn view
		// when the road bends beyond ±800.
		obstacleIndex = depthIndexA * 4 / 48;

		if (obstacleIndex > 3) {
			obstacleIndex = 3;
		}

		obstacleImage = opponentFarImage;
		hasAlternateSprite = false;

		if (groundY > 800) {
			obstacleImage = opponentFarTurnMirrored;
			hasAlternateSprite = true;
		} else if (groundY < -800) {
			obstacleImage = opponentFarTurnImage;
		}

		// After a ring hit, the splash plays frames 2, 1, 0, one step every second frame; then the
		// opponent counts as beaten and is removed.
		if (splashFrame >= 0) {
			int width = splashImage.getWidth();
			int frameHeight = splashImage.getHeight() / 3;
			int clipX = projectedX - width / 2;
			int clipY = projectedY - frameHeight - 1;
			graphics.setClip(clipX, clipY, width, frameHeight);
			graphics.drawImage(splashImage, clipX, clipY - splashFrame * frameHeight, 0);

			if (frameCount % 2 == 0) {
				splashFrame--;
			}

			if (splashFrame < 0) {
				if (stageType == 0) {
					normalKills++;
				} else if (stageType == 1) {
					boostKills++;
				}

				opponentZ = -100;
			}
		} else if (obstacleIndex == 0) {
			int width = opponentImage.getWidth();
			int frameHeight = opponentImage.getHeight() / 3;
			int clipX = projectedX - width / 2;
			int clipY = projectedY - frameHeight - 1;

			graphics.setClip(clipX, clipY, width, frameHeight);

			if (hitDirection == 0) {
				graphics.drawImage(opponentImage, clipX, clipY, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);

				int handOffsetX = 12;

				if (resources.mediumLayout || resources.largeLayout) {
					clipX += 6;
				}

				if (rightHazard == 0) {
					graphics.drawImage(handFrame0, clipX + handOffsetX, clipY - 2, 0);
				} else if (rightHazard == 1) {
					graphics.drawImage(handFrame1, clipX + handOffsetX, clipY - 2, 0);
				} else if (rightHazard == 2) {
					graphics.drawImage(handFrame2, clipX + handOffsetX, clipY - 2, 0);
				} else if (rightHazard == 3) {
					graphics.drawImage(handFrame3, clipX + handOffsetX, clipY - 2, 0);
				}

				int handBaseX;

				if (leftHazard == 0) {
					handBaseX = 4;
					if (resources.mediumLayout || resources.largeLayout) {
						handBaseX -= 4;
					}
					resources.drawImage(handFrame0Mirrored, clipX + handBaseX, clipY - 2, 0, graphics);
				} else if (leftHazard == 1) {
					handBaseX = -3;
					if (resources.mediumLayout || resources.largeLayout) {
						handBaseX -= 6;
					}
					resources.drawImage(handFrame1Mirrored, clipX + handBaseX, clipY - 2, 0, graphics);
				} else if (leftHazard == 2) {
					handBaseX = -10;
					if (resources.mediumLayout || resources.largeLayout) {
						handBaseX -= 8;
					}
					resources.drawImage(handFrame2Mirrored, clipX + handBaseX, clipY - 2, 0, graphics);
				} else if (leftHazard == 3) {
					handBaseX = -17;
					if (resources.mediumLayout || resources.largeLayout) {
						handBaseX -= 7;
					}
					resources.drawImage(handFrame3Mirrored, clipX + handBaseX, clipY - 2, 0, graphics);
				}
			} else if (hitDirection < 0) {
				// A beaten opponent shows the sheet's third frame instead of the first.
				if (hitPoints > 0) {
					graphics.drawImage(opponentHitImage, clipX, clipY, 0);
				} else {
					graphics.drawImage(opponentHitImage, clipX, clipY - frameHeight * 2, 0);
				}
			} else if (hitDirection > 0) {
				if (hitPoints > 0) {
					resources.drawImage(opponentHitMirrored, clipX, clipY, 0, graphics);
				} else {
					resources.drawImage(opponentHitMirrored, clipX, clipY - frameHeight * 2, 0, graphics);
				}
			}
		} else if (obstacleIndex == 1) {
			int width = obstacleImage.getWidth();
			int frameHeight = 22;

			if (resources.mediumLayout || resources.largeLayout) {
				frameHeight = frameHeight * 15 / 10;
			}

			int clipX = projectedX - width / 2;
			int clipY = projectedY - frameHeight;

			graphics.setClip(clipX, clipY, width, frameHeight);

			if (hasAlternateSprite) {
				resources.drawImage(obstacleImage, clipX, clipY - 0, 0, graphics);
			} else {
				graphics.drawImage(obstacleImage, clipX, clipY - 0, 0);
			}
		} else if (obstacleIndex == 2) {
			int width = obstacleImage.getWidth();
			int frameHeight = 16;

			if (resources.mediumLayout || resources.largeLayout) {
				frameHeight = frameHeight * 15 / 10;
			}

			int clipX = projectedX - width / 2;
			int clipY = projectedY - frameHeight;

			graphics.setClip(clipX, clipY, width, frameHeight);

			int yOffset = 22;

			if (resources.mediumLayout || resources.largeLayout) {
				yOffset = yOffset * 15 / 10;
			}

			if (hasAlternateSprite) {
				resources.drawImage(obstacleImage, clipX, clipY - yOffset, 0, graphics);
			} else {
				graphics.drawImage(obstacleImage, clipX, clipY - yOffset, 0);
			}
		} else if (obstacleIndex == 3) {
			int width = opponentFarImage.getWidth();
			int frameHeight = 8;

			if (resources.mediumLayout || resources.largeLayout) {
				frameHeight = frameHeight * 15 / 10;
			}

			int clipX = projectedX - width / 2;
			int clipY = projectedY - frameHeight;

			int yOffset = 38;
			if (resources.mediumLayout || resources.largeLayout) {
				yOffset = yOffset * 15 / 10;
			}

			graphics.setClip(clipX, clipY, width, frameHeight);

			if (hasAlternateSprite) {
				resources.drawImage(obstacleImage, clipX, clipY - yOffset, 0, graphics);
			} else {
				graphics.drawImage(obstacleImage, clipX, clipY - yOffset, 0);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Knock and aim pushes fade by 1 per frame.
		if (hitDirection > 0) {
			hitDirection--;
		}

		if (hitDirection < 0) {
			hitDirection++;
		}
	}

	/**
	 * Picks the next pickup: 61..99 (39%) gives a ring, 21..60 (40%) a boost and 0..20 (21%)
	 * energy. It is placed at depth 4800, and drawItem only shows depths 0..600, so at speed 50
	 * (10 units a frame) it takes 420 frames to come into view.
	 */
	public void spawnItem() {
		int choice = nextRandom() % 100;

		if (choice > 60) {
			itemType = 3;
		} else if (choice > 20) {
			itemType = 2;
		} else {
			itemType = 1;
		}

		itemZ = 4800;
	}

	/**
	 * Brings on the next opponent. With preserveProgress (race start) stageNumber stays; otherwise
	 * it counts down by one. While more than one remains, the new opponent starts at depth 599
	 * with 5 hit points in the road centre. stageSprites[stageNumber - 1] then picks its sprites
	 * and stageType.
	 */
	public void advanceStage(boolean preserveProgress) {
		if (stageNumber > 1) {
			if (!preserveProgress) {
				stageNumber--;
			}
						
			opponentZ = 599;
			hitPoints = 5;

			obstacleOffset = 0;
			obstaclesEnabled = true;
			driftOffset = 0;
		} else {
			// stageNumber 1 means no opponents remain. updateObstacle then parks opponentZ at 601
			// and draws nothing.
			stageNumber = 1;
			
			opponentZ = 601;
			obstaclesEnabled = false;
		}

		if (stageSprites[stageNumber - 1] == 1) {
			stageType = 1;

			opponentImage = playerImage;
			opponentHitMirrored = playerHitMirrored;
			opponentHitImage = playerHitImage;
			opponentFarImage = playerFarImage;
			opponentFarTurnImage = playerFarTurnImage;
			opponentFarTurnMirrored = playerFarTurnMirrored;
		} else {
			stageType = 0;

			opponentImage = rivalImage;
			opponentHitMirrored = rivalHitMirrored;
			opponentHitImage = rivalHitImage;
			opponentFarImage = rivalFarImage;
			opponentFarTurnImage = rivalFarTurnImage;
			opponentFarTurnMirrored = rivalFarTurnMirrored;
		}
	}

	public void drawFinishLine(Graphics graphics) {
		int curveY = -roadCurveAt(distanceTravelled) * distanceLeft / focalLength * distanceLeft / focalLength;
		int groundX = groundHeightAt(distanceTravelled) * distanceLeft / focalLength * distanceLeft / focalLength;
		// The sideways bend is scaled by the same min(opponentZ, 100) / 100 factor as the road, so
		// the line stays on it.
		int alpha = opponentZ;

		if (hitPoints <= 0) {
			alpha = 100;
		}

		if (alpha > 100) {
			alpha = 100;
		}

		int centerX = groundX * alpha / 100 + cameraShift;

		graphics.setClip(0, 0, screenWidth, screenHeight);

		graphics.setColor(255, 255, 255);
		// Three blocks are drawn across the road at depth distanceLeft: one 32 units outside each
		// edge and one between the edges.
		projectRoad(centerX - 128 - 32, curveY + 128 + 32, distanceLeft, true);

		int x1 = projectedX;
		int y1 = projectedY;

		projectRoad(centerX - 128, curveY, distanceLeft, false);
		graphics.fillRect(x1, y1, projectedX - x1, projectedY - y1);

		graphics.setColor(255, 128, 128);
		projectRoad(centerX - 128, curveY + 128 + 32, distanceLeft, false);
		x1 = projectedX;
		y1 = projectedY;

		projectRoad(centerX + 128, curveY + 128, distanceLeft, false);
		graphics.fillRect(x1, y1, projectedX - x1, projectedY - y1);

		graphics.setColor(255, 255, 255);
		projectRoad(centerX + 128, curveY + 128 + 32, distanceLeft, false);
		x1 = projectedX;
		y1 = projectedY;

		projectRoad(centerX + 128 + 32, curveY, distanceLeft, false);
		graphics.fillRect(x1, y1, projectedX - x1, projectedY - y1);
	}

	/**
	 * Draws a thrown ring at depth ringZ (only 0..600) and checks it against the opponent. Once
	 * the ring is at or beyond the opponent's depth, and the road's sideways bend at the ring is
	 * within ±100, the opponent's splash starts and the ring is spent. The test uses neither
	 * obstacleOffset nor cameraShift.
	 */
	public void drawRing(Graphics graphics) {
		if (ringZ < 0 || ringZ > 600) {
			return;
		}

		int leftTrackEdge;
		int rightTrackEdge;

		leftTrackEdge = -roadCurveAt(distanceTravelled) * ringZ / focalLength * ringZ / focalLength;
		rightTrackEdge = -groundHeightAt(distanceTravelled) * ringZ / focalLength * ringZ / focalLength;

		int alpha = opponentZ;

		if (hitPoints <= 0) {
			alpha = 100;
		}

		if (alpha > 100) {
			alpha = 100;
		}

		projectRoad(rightTrackEdge * alpha / 100, leftTrackEdge, ringZ, true);

		int width = ringImage.getWidth();
		int height = ringImage.getHeight();

		graphics.setClip(projectedX - width / 2, projectedY - height, width, height);
		graphics.drawImage(ringImage, projectedX - width / 2, projectedY - height, 0);
		
		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (ringZ >= opponentZ && opponentZ >= 0) {
			if (rightTrackEdge > -100 && rightTrackEdge < 100) {
				resources.vibrate(50);

				splashFrame = 2;
				ringZ = -100;
			}
		}
	}

	/**
	 * Draws the pickup at itemZ (0..600 only). It is collected when it is within 10 units of depth
	 * and the player is within 48 of the road centre: energy for type 1 (cap 5), a boost for type
	 * 2 (cap 3) or a ring for type 3 (cap 3). A new pickup then spawns.
	 */
	public void drawItem(Graphics graphics) {
		if (itemZ < 0 || itemZ > 600) {
			return;
		}

		int leftTrackSide;
		int rightTrackSide;

		if (itemZ < 10) {
			if (cameraShift > -48 && cameraShift < 48) {
				if (itemType == 1) {
					energy++;
				} else if (itemType == 2) {
					boostCount++;

					messageText = texts[46];
					messageTimer = 20;
				} else if (itemType == 3) {
					ringCount++;

					messageText = texts[45];
					messageTimer = 20;
				}

				if (energy > 5) {
					energy = 5;
				}

				if (boostCount > 3) {
					boostCount = 3;
				}

				if (ringCount > 3) {
					ringCount = 3;
				}

				spawnItem();
			}
		}

		leftTrackSide = -roadCurveAt(distanceTravelled) * itemZ / focalLength * itemZ / focalLength;
		rightTrackSide = groundHeightAt(distanceTravelled) * itemZ / focalLength * itemZ / focalLength;

		int alpha = opponentZ;

		if (hitPoints <= 0) {
			alpha = 100;
		}

		if (alpha > 100) {
			alpha = 100;
		}

		projectRoad(rightTrackSide * alpha / 100 + cameraShift, leftTrackSide, itemZ, true);

		// Size band from the depth index: 0..15 uses the 20-pixel frame, 16..31 the 12-pixel one
		// and 32..47 the 8-pixel one. A higher band leaves a zero-size clip, so nothing shows.
		int frameIndex = depthIndexA * 3 / 48;
		Image itemImage = bonusImage0;

		if (itemType == 1) {
			itemImage = bonusImage0;
		} else if (itemType == 2) {
			itemImage = bonusImage1;
		} else if (itemType == 3) {
			itemImage = bonusImage2;
		}

		int sheetHeight = itemImage.getHeight();
		itemImage.getWidth();

		int frameWidth = 0;
		int frameHeight = 0;
		int frameOffsetX = 0;
		int frameOffsetY = 0;

		if (frameIndex == 0) {
			frameWidth = 20;
			frameHeight = 20;
			frameOffsetX = 0;
			frameOffsetY = 0;
		}
		if (frameIndex == 1) {
			frameWidth = 12;
			frameHeight = 12;
			frameOffsetX = 20;
			frameOffsetY = 0;
		}
		if (frameIndex == 2) {
			frameWidth = 8;
			frameHeight = 8;
			frameOffsetX = 20;
			frameOffsetY = 12;
		}

		if (resources.mediumLayout || resources.largeLayout) {
			frameWidth = frameWidth * 15 / 10;
			frameHeight = frameHeight * 15 / 10;
			frameOffsetX = frameOffsetX * 15 / 10;
			frameOffsetY = frameOffsetY * 15 / 10;
		}

		int clipX = projectedX - frameWidth / 2;
		int clipY = projectedY - frameHeight;

		// A sheet 15 pixels high gets halved frame heights and vertical offsets.
		if (sheetHeight == 15) {
			frameHeight /= 2;
			frameOffsetY /= 2;
		}

		graphics.setClip(clipX, clipY, frameWidth, frameHeight);
		graphics.drawImage(itemImage, clipX - frameOffsetX, clipY - frameOffsetY, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Loads the portrait sheet and one text entry, replaces each '^' in it with playerName, and
	 * wraps it for drawStoryPage. force true reads the level file "/lev"; false reads the selected
	 * character's "/texts" file. Paging restarts at page 0.
	 */
	public void loadStageText(int entryIndex, boolean force) {
		needsRedraw = true;
		pageIndex = 0;

		characterImage = resources.loadImage("/b");

		if (force) {
			levelText = resources.loadStrings("/lev");
			levelText[entryIndex] = replaceChars('^', levelText[entryIndex], playerName);
			wrapLines(entryIndex);
		} else {
			levelText = resources.loadStrings(new StringBuffer().append("/texts").append(selectedCharacter).toString());
			levelText[entryIndex] = replaceChars('^', levelText[entryIndex], playerName);
			wrapLines(entryIndex);
		}
	}

	/**
	 * Loads "/lev" and wraps entry lineIndex without name substitution.
	 */
	public void loadLevelText(int lineIndex) {
		pageIndex = 0;

		levelText = resources.loadStrings("/lev");
		wrapLines(lineIndex);
	}

	/**
	 * Portrait and speech page: the chosen character's portrait at the top left, a grey outline
	 * below it, and pageLines paged inside it. Confirm or cancel turns the page and, on the last
	 * page, moves to nextState.
	 */
	public void drawStoryPage(Graphics graphics, int imageIndex, int nextState) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		// The sheet holds the 5 characters side by side; imageIndex selects one.
		int imageWidth = characterImage.getWidth() / 5;
		int imageHeight = characterImage.getHeight();

		graphics.setClip(4, 0, imageWidth, characterImage.getHeight());
		graphics.drawImage(characterImage, 4 - imageIndex * imageWidth, 0, 0);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(128, 128, 128);
		// Two lines run from beside the portrait down to the top of the text frame, and the rest
		// outline the frame.
		graphics.drawLine(4 + imageWidth + 2, imageHeight * 3 / 4, 3 * imageWidth, imageHeight + 2);
		graphics.drawLine(4 + imageWidth + 2, imageHeight * 3 / 4, 3 * imageWidth / 2, imageHeight + 2);
		graphics.drawLine(3 * imageWidth, imageHeight + 2, screenWidth - 1, imageHeight + 2);
		graphics.drawLine(3 * imageWidth / 2, imageHeight + 2, 0, imageHeight + 2);
		graphics.drawLine(0, imageHeight + 2, 0, screenHeight - 1);
		graphics.drawLine(screenWidth - 1, imageHeight + 2, screenWidth - 1, screenHeight - 1);
		graphics.drawLine(0, screenHeight - 1, screenWidth - 1, screenHeight - 1);

		boolean fullPage = pageFull(imageHeight + 4);
		boolean stayAfterScrolling = false;

		if (cancelPressed || confirmPressed) {
			cancelPressed = false;
			confirmPressed = false;

			if (fullPage) {
				cancelPressed = false;
				confirmPressed = false;

				gameState = nextState;
				menuIndex = 0;
			} else {
				stayAfterScrolling = true;
			}
		}

		drawPagedText(graphics, false, imageHeight + 4, false, stayAfterScrolling);
	}

	/**
	 * Shows a centred message on a white strip at y 18 and uses up one frame of messageTimer per
	 * call.
	 */
	public void drawMessage(Graphics graphics, String message) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		messageTimer--;

		int width = font.charsWidth(message.toCharArray(), 0, message.length());
		int x = screenWidth / 2 - width / 2;

		graphics.setColor(255, 255, 255);
		graphics.fillRect(x, 18, width, 14);

		graphics.setFont(font);
		graphics.setColor(0, 0, 0);
		graphics.drawString(message, x, 20, 20);
	}

	public void loadUpgradeImages() {
		upgradeImage1 = resources.loadImage("/i1");
		upgradeImage2 = resources.loadImage("/i2");
	}

	/**
	 * Shop between story races. Any direction toggles between upgrade 1 (price 1000) and upgrade 2
	 * (price 5000). The cancel key buys the one shown when it is affordable and not already owned.
	 * Confirm moves on to the level list with the current level's row selected.
	 */
	public void drawPurchaseScreen(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		graphics.setColor(255, 255, 221);
		if (resources.mediumLayout || resources.largeLayout) {
			graphics.setColor(251, 244, 208);
		}
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.setFont(font);
		graphics.setColor(0, 0, 0);

		int price = 0;
		int y = 0;

		if (selectedUpgrade == 1) {
			y = screenHeight / 2 - upgradeImage1.getHeight() / 2;
			graphics.drawImage(upgradeImage1, screenWidth / 2 - upgradeImage1.getWidth() / 2, y, 0);
			String line = texts[38];
			int width = font.charsWidth(line.toCharArray(), 0, line.length());
			int x = screenWidth / 2 - width / 2;
			y = y + 2 + upgradeImage1.getHeight();
			graphics.drawString(line, x, y, 20);
			price = 1000;
		} else if (selectedUpgrade == 2) {
			y = screenHeight / 2 - upgradeImage2.getHeight() / 2;
			graphics.drawImage(upgradeImage2, screenWidth / 2 - upgradeImage2.getWidth() / 2, y, 0);
			String line = texts[39];
			int width = font.charsWidth(line.toCharArray(), 0, line.length());
			int x = screenWidth / 2 - width / 2;
			y = y + 2 + upgradeImage2.getHeight();
			graphics.drawString(line, x, y, 20);
			price = 5000;
		}

		String line = new StringBuffer().append(texts[40]).append(price).append(texts[41]).toString();
		int width = font.charsWidth(line.toCharArray(), 0, line.length());
		int x = screenWidth / 2 - width / 2;
		y = y + 14;
		graphics.drawString(line, x, y, 20);

		line = new StringBuffer().append(texts[44]).append(cashTotal).toString();
		width = font.charsWidth(line.toCharArray(), 0, line.length());
		x = screenWidth / 2 - width / 2;
		y = 1;
		graphics.drawString(line, x, y, 20);

		boolean cashEnough = false;

		if (cashTotal >= price) {
			// An upgrade sets attackDuration to selectedUpgrade + 1, so owning one means
			// attackDuration is 2 or 3. Buying the other upgrade replaces it.
			if (attackDuration != selectedUpgrade + 1) {
				cashEnough = true;
			}
		}

		if (cashEnough) {
			line = texts[42];
			// The prompts turn red on one frame in ten.
			if ((frameCount + 5) % 10 != 0) {
				graphics.setColor(0, 0, 0);
			} else {
				graphics.setColor(255, 0, 0);
			}
			width = font.charsWidth(line.toCharArray(), 0, line.length());
			x = screenWidth - width;
			y = screenHeight - 14;
			graphics.drawString(line, x, y, 20);
		}

		line = texts[43];
		if ((frameCount + 5) % 10 != 0) {
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor(255, 0, 0);
		}
		x = 0;
		y = screenHeight - 14;
		graphics.drawString(line, x, y, 20);

		line = "<<";
		// The two arrows flash in opposite phase, alternating every frame.
		if ((frameCount + 0) % 2 != 0) {
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor(255, 0, 0);
		}
		x = 0;
		y = screenHeight / 2 - 6;
		graphics.drawString(line, x, y, 20);

		line = ">>";
		width = font.charsWidth(line.toCharArray(), 0, line.length());
		x = screenWidth - width;
		if ((frameCount + 1) % 2 != 0) {
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor(255, 0, 0);
		}
		y = screenHeight / 2 - 6;
		graphics.drawString(line, x, y, 20);

		if (leftPressed || rightPressed || upPressed || downPressed) {
			leftPressed = false;
			rightPressed = false;
			upPressed = false;
			downPressed = false;

			if (selectedUpgrade == 1) {
				selectedUpgrade = 2;
			} else {
				selectedUpgrade = 1;
			}
		}

		if (cancelPressed) {
			if (cashEnough) {
				cancelPressed = false;

				cashTotal -= price;
				attackDuration = selectedUpgrade + 1;
			}
		}

		if (confirmPressed) {
			confirmPressed = false;

			drawLoadingScreen(graphics);

			gameState = 25;
			// Row 0 of the level list is Back, so level n is row n + 1.
			menuIndex = currentLevel + 1;
		}
	}

	/**
	 * Draws the top status bar from two strips: hudIconImage holds 10-pixel icons and digitImage
	 * 4-pixel digits 0..9 side by side. Each glyph is drawn shifted left inside a small clip so
	 * only one shows; digit d at x is drawn at x - 4d.
	 */
	public void drawHud(Graphics graphics, int itemIndex) {
		int frameIndex;
		int x;

		graphics.setClip(0, 0, screenWidth, screenHeight);

		graphics.setColor(255, 170, 0);
		graphics.fillRect(0, 0, viewWidth, 12);

		graphics.setClip(1, 1, 10, 10);
		graphics.drawImage(hudIconImage, -29, 1, 0);

		// Energy is shown as a single digit, so it is capped at 9.
		if (energy > 9) {
			energy = 9;
		}

		graphics.setClip(11, 1, 4, 10);
		graphics.drawImage(digitImage, -energy * 4 + 11, 1, 0);
		x = 20;

		graphics.setClip(x, 1, 10, 10);
		graphics.drawImage(hudIconImage, -10 + x, 1, 0);

		// Speed is shown as speed * 6.2: speed 50 reads 310, drawn as 3, 1, 0.
		int speedReading = speed * 62 / 10;

		int hundreds = speedReading / 100;
		int tens = (speedReading - hundreds * 100) / 10;
		int ones = speedReading - hundreds * 100 - tens * 10;

		graphics.setClip(x + 10, 1, 4, 10);
		graphics.drawImage(digitImage, -hundreds * 4 + x + 10, 1, 0);
		graphics.setClip(x + 14, 1, 4, 10);
		graphics.drawImage(digitImage, -tens * 4 + x + 14, 1, 0);
		graphics.setClip(x + 18, 1, 4, 10);
		graphics.drawImage(digitImage, -ones * 4 + x + 18, 1, 0);

		// The boost and ring counters appear only when neither of these flags is set.
		if (!resources.lightsOn) {
			if (!resources.paused) {
				x += 28;
				graphics.setClip(x, 1, 10, 10);
				graphics.drawImage(hudIconImage, -20 + x, 1, 0);
				graphics.setClip(x + 10, 1, 4, 10);
				graphics.drawImage(digitImage, -boostCount * 4 + x + 10, 1, 0);

				x += 24;
				graphics.setClip(x, 1, 10, 10);
				graphics.drawImage(hudIconImage, x, 1, 0);
				graphics.setClip(x + 14, 1, 4, 10);
				graphics.drawImage(digitImage, -ringCount * 4 + x + 14, 1, 0);
			}
		}

		x += 24;
		graphics.setClip(x, 1, 4, 10);
		graphics.drawImage(digitImage, -stageNumber * 4 + x, 1, 0);

		graphics.setClip(x + 6, 1, 7, 10);

		// The icon after the opponents-left digit uses frames 0..3 by stageNumber - 1, capped at
		// 3.
		frameIndex = stageNumber - 1;

		if (frameIndex > 3) {
			frameIndex = 3;
		}

		graphics.drawImage(hudIconImage, x + 6 - 50 - frameIndex * 7, 1, 0);

		// The opponent's hit points appear only while it is alongside.
		if (opponentZ == 0) {
			x = screenWidth - 14;
			graphics.setClip(x, 1, 10, 10);
			graphics.drawImage(hudIconImage, -40 + x, 1, 0);
			graphics.setClip(x + 10, 1, 4, 10);
			graphics.drawImage(digitImage, -hitPoints * 4 + x + 10, 1, 0);
		}
	}

	/**
	 * One race frame: sky and sky fill, ground bands, the road with opponent, pickup, ring and
	 * finish line, then the player, the HUD and any message, then movement. The frame shows the
	 * position before distanceTravelled advances by speed.
	 */
	public void drawGame(Graphics graphics, int itemIndex) {
		eventLog = new StringBuffer().append(eventLog).append(" ").append(opponentZ).toString();

		int horizonDepth;
		int curveValue;
		int xPos;
		int xPositionB;

		graphics.setClip(0, 0, screenWidth, screenHeight);

		horizonDepth = scaleTable[46];
		curveValue = -roadCurveAt(distanceTravelled);
		// Projects the horizon point at depth scaleTable[46]; the sky follows its X and sits on
		// its Y.
		projectRoad(-(groundHeightAt(distanceTravelled) * horizonDepth / focalLength * horizonDepth / focalLength), curveValue * horizonDepth / focalLength * horizonDepth / focalLength, horizonDepth, true);

		// Two sky copies one screen apart wrap horizontally. Example: width 128 and projectedX 100
		// give xPos 36 and the second copy at -92.
		xPos = (projectedX - screenWidth / 2) % screenWidth;

		if (xPos > 0) {
			xPositionB = xPos - screenWidth;
		} else {
			xPositionB = xPos + screenWidth;
		}

		graphics.drawImage(skyImage, xPos, projectedY - skyImage.getHeight(), 0);
		graphics.drawImage(skyImage, xPositionB, projectedY - skyImage.getHeight(), 0);

		graphics.setColor(config.colorWhite, config.colorCream, config.colorPaleBlue);
		graphics.fillRect(0, 0, viewWidth, projectedY - skyImage.getHeight());

		drawGroundBands(graphics);
		drawRoadSegments(graphics);
		updatePlayerAndDraw(graphics);
		drawHud(graphics, itemIndex);

		if (messageTimer > 0) {
			drawMessage(graphics, messageText);
		}

		distanceTravelled += speed;

		// Boosting adds 1 speed every frame up to boostSpeedCap (65). Otherwise speed rises by 1
		// every second frame up to speedCap (50), so full speed from rest takes 100 frames.
		// Braking blocks both.
		if (boostFrames > 0) {
			boostFrames--;

			if (speed < boostSpeedCap && !downPressed) {
				speed++;
			}
		} else if (speed < speedCap && !downPressed && frameCount % 2 == 0) {
			speed++;
		}
	}
}
