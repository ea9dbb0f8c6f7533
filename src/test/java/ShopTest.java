/*
 * Buys the first two attack upgrades with the right soft key, checking that each needs its cash
 * and is not bought twice, then checks that the bought upgrade knocks out a rider.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyingNeedsTheCashAndNeverRebuysTheUpgradeHeld() {
		GameScreen2 game = Phone.startAtMenu();
		Phone.confirmThrough(new int[]{22, 46, 53, 50, 52});
		// The shop opens on upgrade 1.
		assertEquals(1, game.selectedUpgrade);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("no cash", 1, game.attackDuration);

		game.cashTotal = 2500;
		Phone.press(Phone.SOFT_RIGHT);
		// 2500 pays for upgrade 1 at 1000, leaving 1500; the next press is refused because
		// attackDuration is already 2.
		assertEquals(2, game.attackDuration);
		assertEquals(1500, game.cashTotal);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("held already", 1500, game.cashTotal);

		Phone.press(Phone.DOWN);
		assertEquals(2, game.selectedUpgrade);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("5000 needed", 2, game.attackDuration);
		// Upgrade 2 costs 5000, which leaves 0.
		game.cashTotal = 5000;
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, game.attackDuration);
		assertEquals(0, game.cashTotal);

		Phone.confirmThrough(new int[]{25});

		// Hits of 3 take a rider's 5 points past zero; the second still knocks him out.
		game.hitPoints = 5;
		// One frame of left attack with zero shifts puts the rider in reach; checkAttackHit is
		// called without the race loop.
		game.leftAttackFrames = 1;
		game.cameraShift = 0;
		game.obstacleOffset = 0;
		game.checkAttackHit();
		game.checkAttackHit();
		assertEquals(1, game.normalKills);
	}
}
