/*
 * Integration tests that drive the running game through its static state. startGame launches the
 * MIDlet once in the headless emulator and waits for the title. Each test then either queues key
 * events, which the game loop consumes, and polls with waitFor, or pauses the loop and calls
 * engine methods directly. All tests share one live game, so each starts from toMainMenu or
 * newGame, and unpause runs after every test so a failure never leaves the loop frozen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// drives the real MIDlet, started once in MicroEmulator's Headless host
public class GameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// The emulator starts only while the canvas thread is unset, so the MIDlet is not launched
		// a second time in the same JVM.
		if (GameCanvas.thread == null) org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "ZT2MMMidlet"});
		// Startup has finished once the canvas reports itself initialized and its state has
		// reached 2 or more.
		waitFor("title", () -> GameCanvas.initialized && GameCanvas.state >= 2);
	}

	@After
	public void unpause() {
		GameCanvas.paused = false;
	}

	interface Cond {
		boolean ok();
	}

	/**
	 * Polls up to 100 times, 50 ms apart, which is about five seconds. A last check in the assert
	 * lets a condition that comes true on the final sleep still pass, and the failure message
	 * names what was awaited.
	 */
	static void waitFor(String what, Cond c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.ok(); i++) Thread.sleep(50);
		assertTrue("waited for " + what, c.ok());
	}

	// presses and releases as the canvas queues them, then a few frames
	static void keys(int... ks) throws InterruptedException {
		// Each key is queued as a 0 event followed by a 1 event, in the order given. The 400 ms
		// wait comes once after the whole batch, not after each key.
		for (int k : ks) {
			GameEngine.queueKeyEvent(0, k);
			GameEngine.queueKeyEvent(1, k);
		}
		Thread.sleep(400);
	}

	// holds the game loop still so a test may call the engine itself
	static void pause() throws InterruptedException {
		// The 200 ms sleep gives a frame already in progress time to finish before the test
		// touches engine state.
		GameCanvas.paused = true;
		Thread.sleep(200);
	}

	static void toMainMenu() throws InterruptedException {
		// Modal, message box, screen and pending resume are all cleared so that nothing left by an
		// earlier test swallows keys. Screen 125 is then shown, and the wait for the animation to
		// end keeps the first key from landing mid-transition.
		pause();
		GameEngine.closeModal();
		GameEngine.messageBox = null;
		GameEngine.setScreen(null);
		GameCanvas.pendingResume = 0;
		GameCanvas.showScreen(125);
		GameCanvas.paused = false;
		waitFor("menu", () -> !GameEngine.isAnimating());
	}

	static void newGame() throws InterruptedException {
		toMainMenu();
		keys(-5);
		assertTrue(GameEngine.textInputMode);
		// These keys and the second batch after the 1200 ms wait spell the name that later tests
		// check as ZOO.
		keys(57, 57, 57, 57, 54, 54, 54);
		Thread.sleep(1200);
		keys(54, 54, 54, 50, -7, -6);
		// The zoo has loaded once the canvas reaches state 4, and the tutorial's message box
		// appears after that.
		waitFor("the zoo", () -> GameCanvas.state == 4);
		waitFor("the tutorial's welcome", () -> GameEngine.messageBox != null);
		keys(42, 42);
	}

	@Test
	public void titleMenuHelpAndBack() throws Exception {
		toMainMenu();
		keys(-1, -1, -1);
		// Entries are read one past menuIndex, so slot 0 of currentScreen is not a menu entry.
		assertEquals(42, GameEngine.currentScreen[GameEngine.menuIndex + 1]);
		keys(-5);
		waitFor("help", () -> GameCanvas.state == 6);
		// Help text is loaded into stateData, and scrolling down is expected to raise scrollTarget
		// above 0.
		assertTrue(GameEngine.stateData.length > 10);
		keys(-2, -2);
		assertTrue(GameEngine.scrollTarget > 0);
		keys(-7);
		waitFor("back to the menu", () -> GameCanvas.state == 3);
	}

	@Test
	public void bitmapFontRecoloursWhiteThroughPalette() throws Exception {
		byte[] png = GameEngine.loadBytes(8);
		// PNG data starts after the 8-byte signature. Each chunk takes its length plus 12 bytes
		// for length, type and CRC, so the loop hops from chunk to chunk until it reaches PLTE.
		int pos = 8;
		while (!new String(png, pos + 4, 4).equals("PLTE")) pos += GameEngine.readInt(png, pos) + 12;
		int len = GameEngine.readInt(png, pos);
		// The stored CRC follows the palette data and covers the type and data, hence the range
		// pos + 4 with length len + 4.
		assertEquals(GameEngine.readInt(png, pos + 8 + len), GameEngine.checksum(png, pos + 4, len + 4));
		// The loop is paused so it does not draw with the shared font while the test reads its
		// tint.
		pause();
		Graphics g = Image.createImage(30, 20).getGraphics();
		g.setColor(0xff0000);
		BitmapFont.fontBitmap.drawText(g, "W", 0, 0, 20);
		Image tint = BitmapFont.fontBitmap.currentTint;
		int[] px = new int[tint.getWidth() * tint.getHeight()];
		tint.getRGB(px, 0, tint.getWidth(), 0, 0, tint.getWidth(), tint.getHeight());
		boolean red = false;
		for (int i = 0; i < px.length; i++) {
			// Every pixel whose colour is white must be fully transparent, meaning the tint left
			// no opaque white.
			assertTrue((px[i] & 0xffffff) != 0xffffff || px[i] >>> 24 == 0);
			// At least one pixel must carry the drawing colour 0xff0000 at full alpha.
			red |= px[i] == 0xffff0000;
		}
		assertTrue(red);
		// a sheet whose palette holds white before black, tinted black: white and black swap
		BitmapFont f = new BitmapFont(37, 200, 0);
		f.customMode = true;
		g.setColor(0);
		// An empty string draws nothing but still builds currentTint. The two pixels read next are
		// the first two of its top row.
		f.drawText(g, "", 0, 0, 20);
		f.currentTint.getRGB(px, 0, 2, 0, 0, 2, 1);
		assertEquals(0xff000000, px[0]);
		assertEquals(0xffffffff, px[1]);
	}

	@Test
	public void newGameNamesTheZooAndLaysOutExhibits() throws Exception {
		toMainMenu();
		keys(-5, -6);
		// Confirming with no name typed must keep the text input open. The next key leaves it
		// before newGame starts over.
		assertTrue("an empty name keeps the input open", GameEngine.textInputMode);
		keys(-7);
		newGame();
		assertEquals("ZOO", GameEngine.zooName);
		assertEquals(2000, GameEngine.money);
		assertEquals(4, GameEngine.towns.length);
		assertEquals(1, GameEngine.towns[0].type);
		assertEquals(2, GameEngine.towns[2].dominantTerrain);
		// The cursor moves onto the first exhibit, and the last key opens a popup whose third line
		// is the town's type name.
		keys(-3, -3, -3, -3, -1, -1, -1, -1, 35);
		assertTrue(GameEngine.popupVisible);
		assertEquals(GameEngine.towns[0].getTypeName(), GameEngine.popup[2]);
		keys(-2);
		assertFalse(GameEngine.popupVisible);
		assertArrayEquals(new int[] {3, 3}, GameEngine.selection);
		keys(-6, -2, -2, -2, -2, -5);
		assertArrayEquals(new int[] {4}, GameEngine.dragItem);
		int grass = GameEngine.towns[0].counts[2];
		// Placing item 4 adds one to counts[5], uses up one grass tile from counts[2] and costs
		// 50, taking money from 2000 to 1950.
		keys(-5);
		assertEquals(1, GameEngine.towns[0].counts[5]);
		assertEquals(grass - 1, GameEngine.towns[0].counts[2]);
		assertEquals(1950, GameEngine.money);
		assertEquals("building moves the tutorial on", 2, GameEngine.phase);
		keys(42, 42, -7);
		assertNull(GameEngine.dragItem);
	}

	@Test
	public void placingPaysOnceAKindAndRescans() throws Exception {
		newGame();
		pause();
		Town t = GameEngine.getOwner(3, 3);
		GameEngine.selection = new int[] {3, 3};
		GameEngine.dragItem = new int[] {19};
		// With the loop paused, isHandled(-5) places dragItem at selection directly. Item 19 costs
		// 20 (2000 to 1980) and item 9 costs 150 (1980 to 1830).
		GameEngine.isHandled(-5);
		assertEquals(1, t.counts[18]);
		assertEquals(1980, GameEngine.money);
		GameEngine.dragItem = new int[] {9};
		GameEngine.selection = new int[] {4, 4};
		GameEngine.isHandled(-5);
		assertEquals(1830, GameEngine.money);
		GameEngine.selection = new int[] {2, 2};
		GameEngine.isHandled(-5);
		assertEquals("a second shelter is refused", 1830, GameEngine.money);
		assertEquals(0, GameEngine.getObject(2, 2));
		// With 100 left, item 9 cannot be paid for: the status shows text 65 and the tile stays
		// empty.
		GameEngine.money = 100;
		GameEngine.selection = new int[] {10, 2};
		GameEngine.isHandled(-5);
		assertEquals(GameEngine.getText(65), GameEngine.statusText);
		assertEquals(0, GameEngine.getObject(10, 2));
	}

	@Test
	public void terrainQueriesTownRestsOn() throws Exception {
		newGame();
		pause();
		assertSame(GameEngine.towns[0], GameEngine.getOwner(0, 3));
		assertNull(GameEngine.getOwner(7, 3));
		// Coordinates outside the grid read as object 0.
		assertEquals(0, GameEngine.getObject(-1, 3));
		assertEquals(1, GameEngine.getObject(0, 3));
		assertEquals(2, GameEngine.getTerrainType(2, 10));
		assertTrue(GameEngine.isFreeTile(3, 3));
		assertFalse(GameEngine.isFreeTile(0, 3));
		assertFalse(GameEngine.isFreeTile(2, 10));
		assertEquals(1, GameEngine.getFeederType(GameEngine.getObject(2, 6)));
		assertEquals(0, GameEngine.getFeederType(11));
	}

	@Test
	public void adoptingShowsEachAnimalsNeedsAndRemovingLowersUpkeep() throws Exception {
		newGame();
		keys(-3, -3, -3, -3, -1, -1, -1, -1, -5);
		waitFor("the exhibit screen", () -> GameEngine.getScreenId(GameEngine.activeScreen) == 0xe3);
		keys(-5, -1, -1, -5);
		Town t = GameEngine.towns[0];
		GameEngine hippo = t.units[0];
		assertEquals(6, hippo.kind);
		// Adopting the hippo costs 600, so money drops from 2000 to 1400. It raises the exhibit's
		// upkeep to 8 and sets its water needs as alerts.
		assertEquals(1400, GameEngine.money);
		assertEquals(8, t.getUpkeep());
		assertEquals(0x17a, hippo.alerts[t.alertNeedsWater]);
		assertEquals(0x17d, hippo.alerts[t.alertNeedsWaterExhibit]);
		keys(-5, -5);
		GameEngine zebra = t.units[1];
		assertEquals(0, zebra.kind);
		assertEquals(0x17b, zebra.alerts[t.alertNeedsGround]);
		assertEquals(0, zebra.alerts[t.alertNeedsWaterExhibit] + zebra.alerts[t.alertNeedsLandExhibit]);
		assertTrue(zebra.score / zebra.weight > hippo.score / hippo.weight);
		pause();
		// Happiness is score divided by weight in integer arithmetic. Placing item 4 at (2,2) must
		// raise it.
		int happiness = hippo.score / hippo.weight;
		GameEngine.dragItem = new int[] {4};
		GameEngine.selection = new int[] {2, 2};
		GameEngine.isHandled(-5);
		GameEngine.dragItem = null;
		// dragItem and the message box are cleared before the loop resumes, so the placement does
		// not repeat and no box eats keys.
		GameEngine.messageBox = null;
		assertTrue(hippo.score / hippo.weight > happiness);
		assertTrue(GameEngine.statusText.endsWith(GameEngine.getText(169)));
		GameCanvas.paused = false;
		keys(-2, -5);
		assertEquals(1, t.units.length);
		assertTrue(t.getUpkeep() < 16);
		// Once money is down to 100, adopting again fails with text 65 and the exhibit keeps its
		// single animal.
		GameEngine.money = 100;
		keys(-1, -5, -5);
		assertEquals(1, t.units.length);
		assertEquals(GameEngine.getText(65), GameEngine.statusText);
	}

	@Test
	public void exhibitsLiveFromPhaseThree() throws Exception {
		newGame();
		pause();
		Town a = GameEngine.towns[0], b = GameEngine.towns[1];
		GameEngine.phase = 0;
		GameEngine.messageBox = null;
		int[] events = {2, 4, 1, 2, 3, 1, 4, 3, 4};
		int[] phases = {0, 1, 1, 2, 2, 3, 3, 4, 5};
		// Each triggerEvent moves the tutorial only when it matches the current phase. For
		// example, event 2 leaves phase 0 unchanged, event 4 then moves it to 1, and event 1
		// leaves it at 1.
		for (int i = 0; i < events.length; i++) {
			if (i == 5) {
				// At i == 5 the phase is still 2, and a tick must leave town b's rating at 0.
				b.rating = 0;
				b.tick();
				assertEquals("phase 2 holds the exhibits still", 0, b.rating);
			}
			GameEngine.triggerEvent(events[i], 0);
			assertEquals(phases[i], GameEngine.phase);
			GameEngine.messageBox = null;
		}
		b.rating = 51200;
		// With a rating of 51200, twenty ticks bring three visitors.
		for (int i = 0; i < 20; i++) b.tick();
		assertEquals("visitors come as the rating grows", 3, b.visitors.length);
		// A food value of 520 followed by one tick empties the feeder at (2,6), which turns into
		// object 8, and the town reports status 240.
		a.food = 520;
		a.tick();
		assertEquals("an empty feeder", 8, GameEngine.getObject(2, 6));
		assertEquals(240, a.getStatusCode());
		GameEngine u = GameEngine.createUnit(3);
		u.setPosition(3 << 8, 3 << 8);
		// Slots store unit ids as bytes, and the unit is registered both there and through
		// addUnit.
		a.slots[0] = (byte) u.id;
		a.addUnit(u);
		// Backdating lastTick by 600 makes the resumed loop open the care report, screen 0xe3, for
		// town a.
		a.lastTick = GameEngine.gameTime - 600;
		GameEngine.setScreen(null);
		GameCanvas.paused = false;
		waitFor("the care report", () -> GameEngine.getScreenId(GameEngine.activeScreen) == 0xe3 && GameEngine.currentTown == a);
	}

	@Test
	public void unitPoolRunsOut() throws Exception {
		pause();
		// The array is as long as the whole pool, so taking every unit cannot overflow it.
		GameEngine[] taken = new GameEngine[GameEngine.allUnits.length];
		int n = 0;
		for (GameEngine u; (u = GameEngine.createUnit(8)) != null;) taken[n++] = u;
		// After kind 8 has drained the pool, kind 0 fails as well, so all kinds draw from the same
		// pool. Releasing every unit makes allocation succeed again.
		assertNull(GameEngine.createUnit(0));
		for (int i = 0; i < n; i++) GameEngine.releaseUnit(taken[i]);
		assertNotNull(GameEngine.createUnit(0));
	}

	static String snapshot() {
		// The snapshot joins name and money with no separator, then time, phase, every terrain
		// column, each town's fields, slots and counts, and each unit. Two equal strings show that
		// all of these survived a save and load.
		StringBuilder b = new StringBuilder(GameEngine.zooName + GameEngine.money + " " + GameEngine.gameTime + " " + GameEngine.phase);
		for (int[] column : GameEngine.terrainGrid) b.append(Arrays.toString(column));
		for (Town t : GameEngine.towns) {
			b.append(Arrays.toString(new int[] {t.minX, t.minY, t.maxX, t.maxY, t.rating, t.food, t.uid, t.type, t.area}));
			b.append(Arrays.toString(t.slots)).append(Arrays.toString(t.counts));
			for (GameEngine u : t.units) b.append(Arrays.toString(new int[] {u.id, u.kind, u.uid, u.x, u.y, u.score, u.weight}));
		}
		return b.toString();
	}

	// start-up with a saved game: the title's key opens the question on the game thread
	static void restartToQuestion() throws InterruptedException {
		pause();
		// Clearing towns and reloading data, then going back to state 2, brings back the title as
		// it looks at startup with a saved game.
		GameEngine.towns = null;
		GameEngine.loadData();
		GameCanvas.setState(2);
		GameCanvas.paused = false;
		keys(-5);
		waitFor("the question", () -> GameEngine.activeDialog != null);
		assertEquals(GameEngine.getText(37), GameEngine.activeDialog[0]);
	}

	@Test
	public void pauseSaveQuitAndContinue() throws Exception {
		newGame();
		pause();
		Town t = GameEngine.towns[1];
		GameEngine u = GameEngine.createUnit(4);
		u.setPosition(10 << 8, 3 << 8);
		t.slots[4] = (byte) u.id;
		t.addUnit(u);
		// The extra unit and the odd sum make the saved zoo distinct from a fresh one.
		GameEngine.money = 1234;
		GameCanvas.paused = false;
		// Hiding the canvas must switch to screen 126 and set bit 0 of flags.
		GameCanvas.instance.hideNotify();
		assertEquals(126, GameEngine.getScreenId(GameEngine.currentScreen));
		assertEquals(1, GameEngine.flags & 1);
		GameCanvas.instance.showNotify();
		waitFor("the pause menu", () -> !GameEngine.isAnimating());
		keys(-5);
		waitFor("the zoo again", () -> GameCanvas.state == 4);
		keys(-7);
		waitFor("the pause menu", () -> GameCanvas.state == 3 && !GameEngine.isAnimating());
		keys(-2, -5);
		waitFor("save and quit", () -> GameEngine.getScreenId(GameEngine.currentScreen) == 125);
		pause();
		String saved = snapshot();
		restartToQuestion();
		// This answer loads the save. The snapshot must match exactly, and the menu must then show
		// 41 in slot 2.
		keys(-6);
		waitFor("the saved zoo", () -> GameEngine.towns != null);
		assertEquals(saved, snapshot());
		assertEquals(41, GameEngine.currentScreen[2]);
		keys(-2, -5);
		waitFor("continue", () -> GameCanvas.state == 4);
	}

	@Test
	public void answeringNoForgetsTheSavedGame() throws Exception {
		newGame();
		pause();
		GameEngine.saveGame();
		restartToQuestion();
		keys(-7);
		waitFor("the menu", () -> GameEngine.activeDialog == null);
		// Answering no clears bit 0 of flags and leaves a menu with 4 entries, since the first
		// slot is not an entry.
		assertEquals(0, GameEngine.flags & 1);
		assertEquals(4, GameEngine.currentScreen.length - 1);
	}

	@Test
	public void soundSettingIsRemembered() throws Exception {
		toMainMenu();
		boolean before = GameEngine.soundOn;
		keys(-1, -1, -5);
		assertEquals(!before, GameEngine.soundOn);
		pause();
		GameEngine.soundOn = before;
		// Reloading data overwrites the field that was just reset, which shows that the toggle was
		// stored.
		GameEngine.loadData();
		assertEquals(!before, GameEngine.soundOn);
		GameCanvas.paused = false;
		// The cursor is still on the same entry, so this press flips sound back for the tests that
		// follow.
		keys(-5);
	}
}
