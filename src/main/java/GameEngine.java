/*
 * Runs a small zoo-building game on a MIDP phone, keeping all state in static fields and holding
 * one map unit per instance. A frame loop drains queued key events, asks GameCanvas to tick, then
 * sleeps to hold a steady frame rate. Key handlers and draw routines are grouped by screen: title,
 * menus, info text, name entry, modal dialog, message box and the 16×16 map. Each map cell packs a
 * ground value and an object id into one int, and exhibits (Town) own fixed rectangles of it. A
 * 64-entry unit pool is shared by all exhibits, and the settings and one game are saved to record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameEngine {

	// an instance is one unit on the map: an animal, or a visitor (kind 8)
	public int id, uid, kind, x, y, score, weight, yield;
	/**
	 * Six text ids shown under the selected unit on the exhibit screen; 0 leaves a line empty.
	 */
	public int[] alerts;

	/**
	 * Fixed pool of 64 units with ids 1..64; kind -1 marks a free entry, so a unit id maps back to
	 * allUnits[id - 1].
	 */
	public static GameEngine[] allUnits;
	public static Town[] towns;
	public static Town currentTown;
	/**
	 * Indexed [x][y]. The low 3 bits hold the ground value and the bits above hold the object id;
	 * for example 1 << 3 | 2 = 10 is object 1 on ground 2.
	 */
	public static int[][] terrainGrid;
	public static int money, totalUpkeep, gameTime, phase, flags;
	public static String zooName = "";
	public static boolean soundOn, alertActive, upkeepDirty, popupVisible, textInputMode, fireDown;
	public static long lastStartTime, statusTime, tapTime;
	public static String statusText, messageBox;
	public static String[] texts, stateData, activeDialog, popup;
	/**
	 * Screen arrays hold the screen's text id at index 0 and one entry per menu item after it;
	 * selection is the cursor's tile {x, y}, and dragItem is {maskTable row} while an item is
	 * being placed.
	 */
	public static int[] currentScreen, activeScreen, selection, dragItem, resultData;
	public static int menuIndex, menuOffset, selectedIndex, scrollPosition, scrollTarget, transition;
	public static int animationId, animationFrameCount, animationFrame, dragX, dragY;
	public static int messageLength, dialogChoice, tapKey, tapIndex;
	public static StringBuffer inputText;
	public static Image[] images;
	public static Player player;
	/**
	 * Four ints per saved clip, so 32 entries allow 8 nested pushClip calls before popClip.
	 */
	public static int[] clipStack = new int[32];
	public static int clipDepth;
	// pending key events: type (0 press, 1 release), key code
	public static int[] keyQueue = new int[64];
	/**
	 * Counts ints rather than events, so it always moves in steps of 2 and the queue holds at most
	 * 32 events.
	 */
	public static int keyCount;

	// per kind: needs for grass, dirt, rock, water (< 0 dislikes), biome (0 any, 1 land, 2 water), appeal
	public static final byte[] kindTable = {
		8, 2, 0, 1, 1, 30,
		4, 4, 2, 1, 1, 60,
		6, 6, 0, 2, 1, 80,
		10, 0, -2, 1, 1, 50,
		2, 2, 4, 2, 1, 50,
		-4, 0, 4, 8, 0, 70,
		2, 0, 0, 10, 2, 60,
		0, 0, 0, 16, 2, 90,
		0, 0, 0, 0, 0, 0
	};
	// per build item: group (1 ground, 2 building, 3 foliage), ground or building, price / 10, -, -, kinds that like it, -
	public static final byte[] maskTable = {
		1, 1, 1, 0, 0, 0, 0,
		1, 2, 2, 0, 0, 0, 0,
		1, 3, 2, 0, 0, 0, 0,
		1, 4, 3, 0, 0, 0, 0,
		1, 5, 5, 0, 0, 0, 0,
		1, 6, 5, 0, 0, 0, 0,
		2, 0, 10, 0, 0, 0, 0,
		2, 1, 10, 0, 0, 0, 0,
		2, 2, 10, 0, 0, 0, 0,
		2, 3, 15, 0, 0, 0, 0,
		2, 4, 20, 0, 0, 0, 0,
		2, 5, 8, 0, 0, 0, 0,
		2, 6, 12, 0, 0, 0, 0,
		2, 7, 10, 0, 0, 0, 0,
		2, 8, 30, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		3, 0, 3, 0, 0, 12, 0,
		3, 0, 2, 0, 0, 3, 0,
		3, 0, 3, 0, 0, 4, 0,
		3, 0, 4, 0, 0, 72, 0,
		3, 0, 3, 0, 0, 16, 0,
		3, 0, 2, 0, 0, 19, 0,
		3, 0, 4, 0, 0, 32, 0,
		3, 0, 2, 0, 0, 64, 0,
		3, 0, 3, 0, 0, -128, 0
	};
	// per building: -, -, -, tile, feeder type, -
	public static final byte[] buildingTable = {
		0, 0, 0, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 7, 3, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	// upkeep rate by item: 3 care amount, 5 animal
	public static final byte[] upkeepTable = {0, 1, 2, 3, 4, 5};
	// new game exhibits: minX, minY, maxX, maxY, ground
	public static final byte[] exhibitTable = {1, 1, 4, 5, 2, 9, 1, 14, 5, 3, 1, 9, 5, 14, 5, 9, 9, 14, 14, 4};
	// tutorial: the event each phase waits for
	public static final byte[] phaseEvents = {4, 2, 1, 3, 4};
	/**
	 * Indexed by the ground value in a cell's low 3 bits; the shown code writes ground values
	 * 1..6.
	 */
	public static final int[] groundColors = {0, 0xc8b48c, 0x58b040, 0x9c7040, 0x8c8c8c, 0x4080e0, 0x2050a0};
	/**
	 * Indexed by unit kind; the last entry colours visitors.
	 */
	public static final int[] kindColors = {0xffffff, 0xd09020, 0x707070, 0xf0c040, 0x5a3a1a, 0x101010, 0x9a7a8a, 0x80a0c0, 0xff60a0};
	/**
	 * Indexed by key code minus KEY_NUM2, so key 2 gives "ABC" and key 9 gives "WXYZ".
	 */
	public static final String[] tapLetters = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

	/**
	 * Reads a whole resource named by its number. Any failure, including a missing resource,
	 * returns null instead of throwing.
	 */
	public static byte[] loadBytes(int id) {
		try {
			InputStream in = GameEngine.class.getResourceAsStream("/" + id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Returns null when the image can't be created, and drawImage skips null slots.
	 */
	public static Image loadImage(int id) {
		try {
			return Image.createImage("/" + id);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Fills only three of the 172 slots; every other index stays null and draws as nothing.
	 */
	public static void loadImages() {
		images[5] = loadImage(5);
		images[103] = loadImage(103);
		images[171] = loadImage(171);
	}

	public static Image getImage(int id) {
		return images[id];
	}

	public static void drawImage(Graphics g, int id, int x, int y) {
		if (images[id] != null) g.drawImage(images[id], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Big-endian: bytes {0, 0, 1, 2} give 258. The & 0xff stops signed bytes from spreading ones
	 * into the higher bits.
	 */
	public static int readInt(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
	}

	/**
	 * The inverse of readInt; casting to byte keeps the low 8 bits of each shift.
	 */
	public static void writeBytes(int v, byte[] b, int off) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	// CRC-32 as PNG chunks use it
	public static int checksum(byte[] b, int off, int len) {
		// The register starts with all bits set. For each bit, -(c & 1) is all ones when the low
		// bit is set and zero otherwise, so the polynomial is XORed in only on a set bit, without
		// a branch.
		int c = -1;
		for (int i = off; i < off + len; i++) {
			c ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++) c = (c >>> 1) ^ (0xedb88320 & -(c & 1));
		}
		return ~c;
	}

	/**
	 * Asks the canvas to measure itself first when the width is still 0, because an image can't
	 * have zero size.
	 */
	public static Image createScreenBuffer() {
		if (GameCanvas.width == 0) GameCanvas.instance.updateSize();
		return Image.createImage(GameCanvas.width, GameCanvas.height);
	}

	public static void pushClip(Graphics g) {
		clipStack[clipDepth++] = g.getClipX();
		clipStack[clipDepth++] = g.getClipY();
		clipStack[clipDepth++] = g.getClipWidth();
		clipStack[clipDepth++] = g.getClipHeight();
	}

	/**
	 * Must be paired with an earlier pushClip on the same graphics; it restores the most recently
	 * pushed rectangle.
	 */
	public static void popClip(Graphics g) {
		clipDepth -= 4;
		g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	}

	/**
	 * Drops characters from the end until the text plus ".." fits. If not even one character fits,
	 * only ".." is returned. Text that already fits, or null, comes back unchanged.
	 */
	public static String truncateText(String text, BitmapFont font, int maxWidth) {
		if (text == null || font.stringWidth(text) <= maxWidth) return text;
		int n = text.length();
		while (n > 0 && font.stringWidth(text.substring(0, n) + "..") > maxWidth) n--;
		return text.substring(0, n) + "..";
	}

	// texts come as id=text lines
	public static void loadTexts() {
		try {
			// Text ids must be below 400. Lines with no '=' after their first character are
			// skipped, so empty lines and lines starting with '=' are ignored.
			String s = new String(loadBytes(1), "UTF-8");
			texts = new String[400];
			for (int p = 0; p < s.length();) {
				int e = s.indexOf('\n', p), q = s.indexOf('=', p);
				if (e < 0) e = s.length();
				if (q > p && q < e) texts[Integer.parseInt(s.substring(p, q))] = s.substring(q + 1, e);
				// Moves past the newline. The last line needs no trailing newline, because e is
				// set to the string length when none is found.
				p = e + 1;
			}
		} catch (Throwable e) {
		}
	}

	public static String getText(int id) {
		// Missing ids read as "" rather than null, so callers can concatenate or measure the
		// result without checking.
		return texts[id] == null ? "" : texts[id];
	}

	/**
	 * Breaks only at spaces. It measures from the line start to each space and, once that run is
	 * wider than w, cuts at the previous space. A single word wider than w stays whole on its own
	 * line, and the text must wrap to at most 64 lines.
	 */
	private static String[] wrap(String text, int w) {
		String[] lines = new String[64];
		int n = 0, start = 0, last = -1;
		// Running i up to length treats the end of the text as a final break, so the last word is
		// measured too.
		for (int i = 0; i <= text.length(); i++) {
			if (i < text.length() && text.charAt(i) != ' ') continue;
			if (BitmapFont.fontBitmap.stringWidth(text.substring(start, i)) > w && last > start) {
				lines[n++] = text.substring(start, last);
				start = last + 1;
			}
			last = i;
		}
		// Whatever follows the last cut becomes the final line, even if it is empty.
		lines[n++] = text.substring(start);
		String[] r = new String[n];
		System.arraycopy(lines, 0, r, 0, n);
		return r;
	}

	public static void init() {
		clipDepth = 0;
		keyCount = 0;
		images = new Image[172];
	}

	public static void initGame() {
		// towns left null means no game is in progress: saveGame does nothing and the main menu
		// leaves out its item 41.
		allUnits = new GameEngine[64];
		for (int i = 0; i < allUnits.length; i++) {
			allUnits[i] = new GameEngine();
			allUnits[i].id = i + 1;
			allUnits[i].kind = -1;
		}
		towns = null;
	}

	public static void initSound() {
		soundOn = true;
		player = null;
	}

	public static void playSound(int id) {
		// Stops the current sound even when sound is off, so turning sound off also silences
		// anything playing.
		stopSound();
		if (!soundOn) return;
		try {
			player = Manager.createPlayer(GameEngine.class.getResourceAsStream("/" + id), "audio/x-wav");
			// Resource 44 is the music and loops without end (-1); every other sound plays once.
			player.setLoopCount(id == 44 ? -1 : 1);
			player.start();
		} catch (Throwable e) {
		}
	}

	public static void startMusic() {
		playSound(44);
	}

	public static void stopSound() {
		try {
			// Errors from a player that is already closed are swallowed, and the field is cleared
			// either way, so this can be called repeatedly.
			if (player != null) {
				player.stop();
				player.close();
			}
		} catch (Throwable e) {
		}
		player = null;
	}

	private static byte[] readRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			// Record ids in an RMS store start at 1, and writeRecord keeps each store to that
			// single record.
			byte[] b = rs.getRecord(1);
			rs.closeRecordStore();
			return b;
		} catch (Throwable e) {
			return null;
		}
	}

	private static void writeRecord(String name, byte[] b) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// A new store has no records, so the first save adds record 1 and later saves
			// overwrite it.
			if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
			else rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		} catch (Throwable e) {
		}
	}

	public static void loadData() {
		try {
			// A missing store gives a null array, so the stream throws and the defaults stay in
			// place. Fields read before a failure keep their new values.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("settings")));
			soundOn = in.readBoolean();
			flags = in.readInt();
			zooName = in.readUTF();
		} catch (Throwable e) {
		}
		// Bit 1 of flags is set by saveGame, so its presence means a saved game exists to resume.
		if ((flags & 1) != 0) GameCanvas.pendingResume = 1;
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeBoolean(soundOn);
			out.writeInt(flags);
			out.writeUTF(zooName);
			writeRecord("settings", b.toByteArray());
		} catch (Throwable e) {
		}
	}

	/**
	 * The write order here defines the save format, and loadSavedGame must read the same fields in
	 * the same order.
	 */
	public static void saveGame() {
		if (towns == null) return;
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeUTF(zooName);
			out.writeInt(money);
			out.writeInt(gameTime);
			out.writeInt(phase);
			// Cells are written as shorts, so a packed cell must stay below 32768 to read back
			// unchanged.
			for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) out.writeShort(terrainGrid[x][y]);
			out.writeByte(towns.length);
			for (int i = 0; i < towns.length; i++) {
				Town t = towns[i];
				int[] v = {t.minX, t.minY, t.maxX, t.maxY, t.rating, t.food, t.uid, t.lastTick, t.cooldown, t.leaderId};
				for (int k = 0; k < v.length; k++) out.writeInt(v[k]);
				// The whole slots array is written without a length, so loading relies on a new
				// Town's slots having the same size.
				out.write(t.slots);
				out.writeByte(t.units.length);
				for (int u = 0; u < t.units.length; u++) {
					GameEngine n = t.units[u];
					out.writeByte(n.id);
					out.writeByte(n.kind);
					out.writeInt(n.uid);
					out.writeInt(n.x);
					out.writeInt(n.y);
				}
			}
			writeRecord("game0", b.toByteArray());
			// Sets the saved-game flag and writes the settings store, so loadData can offer a
			// resume on the next start.
			flags |= 1;
			saveSettings();
		} catch (Throwable e) {
		}
	}

	/**
	 * Any read error leaves towns null, which the rest of the code treats as no game in progress.
	 */
	public static void loadSavedGame(int slot) {
		GameCanvas.setBusy(true);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("game" + slot)));
			zooName = in.readUTF();
			money = in.readInt();
			gameTime = in.readInt();
			phase = in.readInt();
			terrainGrid = new int[16][16];
			for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) terrainGrid[x][y] = in.readShort();
			// Frees the whole pool before reading, so the saved unit ids can be claimed again in
			// place.
			for (int i = 0; i < allUnits.length; i++) releaseUnit(allUnits[i]);
			towns = new Town[in.readByte()];
			for (int i = 0; i < towns.length; i++) {
				Town t = towns[i] = new Town();
				t.minX = in.readInt();
				t.minY = in.readInt();
				t.maxX = in.readInt();
				t.maxY = in.readInt();
				t.rating = in.readInt();
				t.food = in.readInt();
				t.uid = in.readInt();
				t.lastTick = in.readInt();
				t.cooldown = in.readInt();
				t.leaderId = in.readInt();
				in.readFully(t.slots);
				for (int u = in.readByte(); u > 0; u--) {
					// Saved ids are 1..64, and the id picks the pool entry, so each unit keeps its
					// id across save and load.
					GameEngine n = allUnits[in.readByte() - 1];
					n.kind = in.readByte();
					n.uid = in.readInt();
					n.setPosition(in.readInt(), in.readInt());
					n.yield = kindTable[n.kind * 6 + 5];
					// Score, weight and alerts are not saved; every loaded unit starts with no
					// score, so its appeal() is 0.
					n.score = n.weight = 0;
					n.alerts = new int[6];
					t.addUnit(n);
				}
				t.scanTerrain();
			}
			selection = new int[] {7, 7};
			activeScreen = null;
			dragItem = null;
		} catch (Throwable e) {
			towns = null;
		}
		GameCanvas.setBusy(false);
	}

	public static void stopGame() {
		saveGame();
	}

	public static void mainLoop() {
		while (GameCanvas.thread != null) step();
	}

	// one frame: queued keys, tick, sleep to ~15 frames/s
	private static void step() {
		// Drains every queued event before the tick, taking them in arrival order from the front.
		// The lock covers only the dequeue, so handlers run while the input thread can keep
		// queuing.
		for (;;) {
			int type, key;
			synchronized (keyQueue) {
				if (keyCount == 0) break;
				type = keyQueue[0];
				key = keyQueue[1];
				keyCount -= 2;
				System.arraycopy(keyQueue, 2, keyQueue, 0, keyCount);
			}
			if (type == 0) GameCanvas.pressKey(key);
			else GameCanvas.releaseKey(key);
		}
		long start = System.currentTimeMillis();
		GameCanvas.tick();
		try {
			// Aims for 66 ms per frame and always sleeps at least 5 ms; a tick that took 20 ms
			// sleeps 46 ms, and one that took 80 ms sleeps 5 ms.
			Thread.sleep(Math.max(5, 66 - (System.currentTimeMillis() - start)));
		} catch (InterruptedException e) {
		}
	}

	public static void queueKeyEvent(int type, int key) {
		synchronized (keyQueue) {
			// Events arriving while the queue is full are dropped.
			if (keyCount < keyQueue.length) {
				keyQueue[keyCount++] = type;
				keyQueue[keyCount++] = key;
			}
		}
	}

	public static void setStatusText(String s) {
		statusText = s;
		statusTime = System.currentTimeMillis();
	}

	public static void drawNotification(Graphics g) {
		// The status text stays for 3 seconds after setStatusText, drawn just above the footer.
		if (statusText == null || System.currentTimeMillis() - statusTime > 3000) return;
		int h = BitmapFont.fontBitmap.getRowHeight() + 2, y = GameCanvas.height - getFooterHeight() - h;
		g.setColor(0x255280);
		g.fillRect(0, y, GameCanvas.width, h);
		g.setColor(0xffffff);
		GameCanvas.drawScrollingText(g, statusText, 3, 2, y + 1, GameCanvas.width - 4, false);
	}

	public static boolean isFireKey(int k) {
		// Action 16 counts as fire only when no overlay, dialog, message, popup or name entry is
		// open. It sets fireDown so that inputKeyReleased acts on the matching release.
		if (GameCanvas.keyToAction(k) != 16 || messageBox != null || activeDialog != null || activeScreen != null || textInputMode || popupVisible) return false;
		fireDown = true;
		return true;
	}

	public static void inputKeyReleased(int k) {
		if (textInputMode) {
			// Key -6 with a non-empty name commits the name and builds a fresh map in place of any
			// current one.
			if (k == -6 && inputText.length() > 0) {
				textInputMode = false;
				zooName = inputText.toString();
				for (int i = 0; i < allUnits.length; i++) releaseUnit(allUnits[i]);
				terrainGrid = new int[16][16];
				// Row 7 and column 7 get ground 1 and every other cell gets ground 2.
				for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) terrainGrid[x][y] = x == 7 || y == 7 ? 1 : 2;
				towns = new Town[4];
				for (int i = 0; i < towns.length; i++) {
					Town t = towns[i] = new Town();
					t.minX = exhibitTable[i * 5];
					t.minY = exhibitTable[i * 5 + 1];
					t.maxX = exhibitTable[i * 5 + 2];
					t.maxY = exhibitTable[i * 5 + 3];
					// Covers each exhibit plus a one-tile ring around it. The ring gets object 1
					// on ground 2, and the inside gets the exhibit's ground from exhibitTable. For
					// the first entry (1, 1, 4, 5, 2) the ring spans x 0..5 and y 0..6.
					for (int x = t.minX - 1; x <= t.maxX + 1; x++) for (int y = t.minY - 1; y <= t.maxY + 1; y++) {
						terrainGrid[x][y] = x < t.minX || x > t.maxX || y < t.minY || y > t.maxY ? 1 << 3 | 2 : exhibitTable[i * 5 + 4];
					}
				}
				// a hay feeder on the first exhibit's fence
				terrainGrid[2][6] = 5 << 3 | 2;
				for (int i = 0; i < towns.length; i++) towns[i].scanTerrain();
				money = 2000;
				gameTime = phase = 0;
				selection = new int[] {7, 7};
				activeScreen = null;
				dragItem = null;
				GameCanvas.setState(4);
			}
			return;
		}
		if (isCursorKey(k)) GameCanvas.clearKeys();
		// Key code 0 is accepted as a fire release along with action 16, but only after a press
		// recorded through isFireKey.
		if (fireDown && (k == 0 || GameCanvas.keyToAction(k) == 16)) {
			fireDown = false;
			GameCanvas.handleCommand(GameCanvas.keyToAction(k));
		}
	}

	public static boolean isPressed(int k) {
		return GameCanvas.pressedKey == k;
	}

	public static boolean isHeld(int k) {
		return (GameCanvas.heldActions & GameCanvas.keyToAction(k)) != 0;
	}

	public static boolean isCursorKey(int k) {
		return (GameCanvas.keyToAction(k) & 15) != 0;
	}

	public static boolean isBlocked(int k) {
		// The key is not consulted; input is blocked while the canvas is busy or a menu slide is
		// running.
		return GameCanvas.busy || transition > 0;
	}

	public static void recordKey(int k) {
		if (!textInputMode) return;
		// Key -7 deletes the last character and ends the current multi-tap run. It then returns at
		// the range check, because -7 is below KEY_NUM0.
		if (k == -7 && inputText.length() > 0) {
			inputText.setLength(inputText.length() - 1);
			tapKey = 0;
		}
		// KEY_NUM1 and anything outside 0..9 are ignored; KEY_NUM0 types a space.
		if (k < Canvas.KEY_NUM0 || k > Canvas.KEY_NUM9 || k == Canvas.KEY_NUM1) return;
		String keys = k == Canvas.KEY_NUM0 ? " " : tapLetters[k - Canvas.KEY_NUM2];
		// Pressing the same key again within the tap window cycles the last character: 2, 2, 2
		// gives C, and a fourth press wraps back to A.
		if (k == tapKey) {
			tapIndex = (tapIndex + 1) % keys.length();
			inputText.setCharAt(inputText.length() - 1, keys.charAt(tapIndex));
		} else {
			// The limit applies only to new characters, so cycling still works at 12 characters.
			if (inputText.length() >= 12) return;
			tapIndex = 0;
			inputText.append(keys.charAt(0));
		}
		tapKey = k;
		tapTime = System.currentTimeMillis();
	}

	public static boolean repeatInputKey() {
		if (!textInputMode || GameCanvas.pressedKey != -7 || inputText.length() == 0) return false;
		inputText.setLength(inputText.length() - 1);
		return true;
	}

	// commits a multi-tap letter after ~1 s
	public static void updateInput() {
		// Clearing tapKey makes the next press of the same key start a new character.
		if (textInputMode && System.currentTimeMillis() - tapTime > 1000) tapKey = 0;
	}

	public static boolean isInputActive() {
		return textInputMode;
	}

	public static void drawInput(Graphics g) {
		if (!textInputMode) return;
		int h = BitmapFont.fontBitmap.getRowHeight(), y = GameCanvas.centerY - h * 2;
		g.setColor(0xffffff);
		g.fillRect(8, y, GameCanvas.width - 16, h * 3);
		g.setColor(0);
		// The outline is one pixel narrower than the fill, because drawRect covers width + 1
		// pixels.
		g.drawRect(8, y, GameCanvas.width - 17, h * 3);
		BitmapFont.fontBitmap.drawText(g, getText(64), 12, y + 2, Graphics.TOP | Graphics.LEFT);
		BitmapFont.fontBitmap.drawText(g, inputText + (GameCanvas.blinkOn ? "_" : ""), 12, y + h + 6, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Builds item lists from the current state, so whether items 41, 49 and 50 appear depends on a
	 * game existing and on the exhibit's slots when the list is built. The 32-entry buffer is cut
	 * to the used length.
	 */
	public static int[] buildScreen(int id) {
		int[] s = new int[32];
		int n = 0;
		s[n++] = id;
		if (id == 125) {
			s[n++] = 40;
			if (towns != null) s[n++] = 41;
			s[n++] = 42;
			s[n++] = soundOn ? 43 : 44;
			s[n++] = 45;
		}
		if (id == 126) {
			s[n++] = 46;
			s[n++] = 47;
		}
		if (id == 0xe3) {
			s[n++] = 48;
			if (currentTown.slotCursor >= 0) s[n++] = 49;
			if (currentTown.anySlotSet()) s[n++] = 50;
			s[n++] = 51;
			s[n++] = 52;
		}
		// build menu: items are maskTable rows, adopt menu: kind names
		for (int r = 0; id == 53 && r < 27; r++) if (maskTable[r * 7] != 0) s[n++] = r;
		// Adopt items are text ids 27..34, one per kind 0..7; gameSelect turns them back into
		// kinds by subtracting 27. Visitors (kind 8) are not offered.
		for (int k = 0; id == 48 && k < 8; k++) s[n++] = 27 + k;
		int[] r = new int[n];
		System.arraycopy(s, 0, r, 0, n);
		return r;
	}

	public static int getScreenId(int[] s) {
		return s == null ? -1 : s[0];
	}

	public static void initMenu() {
		currentScreen = buildScreen(125);
	}

	public static void setScreen(int id, boolean reset) {
		currentScreen = buildScreen(id);
		if (reset) menuIndex = menuOffset = 0;
		// drawMenu shifts the page right by transition quarters of the screen width, so the new
		// page slides in as the count drops to 0.
		transition = 4;
		GameCanvas.resetScroll(0);
		GameCanvas.resetScroll(2);
	}

	// an overlay menu over the frozen game picture; null closes it
	public static void setScreen(int[] s) {
		// Reopening the same screen keeps the highlighted item, so refreshing the exhibit screen
		// after an action stays on that item; a different screen starts at the top.
		if (s == null || getScreenId(s) != getScreenId(activeScreen)) selectedIndex = 0;
		activeScreen = s;
		// Clamps to the last item index, since the list may have shrunk.
		if (s != null) selectedIndex = Math.min(selectedIndex, s.length - 2);
		GameCanvas.overlayFrames = 1;
		GameCanvas.resetScroll(0);
		GameCanvas.resetScroll(2);
	}

	public static boolean isMenuOverlayVisible() {
		return activeScreen != null;
	}

	public static void updateTransitions() {
		if (transition > 0) transition--;
	}

	public static boolean isAnimating() {
		return transition > 0;
	}

	public static void refreshMenu() {
		currentScreen = buildScreen(getScreenId(currentScreen));
		// Keeps the cursor on an existing item when a rebuild drops an entry.
		menuIndex = Math.min(menuIndex, currentScreen.length - 2);
	}

	public static void refreshScreen(int n) {
		GameCanvas.skipFrames = n;
	}

	private static void drawItems(Graphics g, int[] s, int index, int offset, int x, int y) {
		int h = BitmapFont.fontBitmap.getRowHeight() + 1, w = GameCanvas.width - 20;
		// Draws from offset down until the next row would run into the footer. Item i's text id
		// sits at s[i + 1] because index 0 holds the title.
		for (int i = offset; i < s.length - 1 && y + h <= GameCanvas.height - getFooterHeight(); i++, y += h) {
			if (i == index) {
				g.setColor(0x255280);
				g.fillRect(x + 6, y - 1, w + 8, h);
				g.setColor(0xffffff);
				GameCanvas.drawScrollingText(g, getText(s[i + 1]), 2, x + 10, y, w, true);
				resetClip(g);
			} else {
				g.setColor(0);
				GameCanvas.drawScrollingText(g, getText(s[i + 1]), 3, x + 10, y, w, false);
			}
		}
	}

	public static void drawMenu(Graphics g) {
		// Equals the full screen width at transition 4 and 0 once the slide has finished.
		int x = transition * GameCanvas.width / 4;
		GameCanvas.drawScrollingText(g, getText(currentScreen[0]), 0, GameCanvas.centerX + x, 20, GameCanvas.width - 8, true);
		resetClip(g);
		drawItems(g, currentScreen, menuIndex, menuOffset, x, 50);
	}

	public static void drawMenuOverlay(Graphics g) {
		if (activeScreen == null) return;
		GameCanvas.drawOverlay(g);
		int h = BitmapFont.fontBitmap.getRowHeight(), y = GameCanvas.contentTop + 2, bottom = GameCanvas.height - getFooterHeight() - 2;
		g.setColor(0xfff8e0);
		g.fillRect(4, y, GameCanvas.width - 8, bottom - y);
		g.setColor(0);
		g.drawRect(4, y, GameCanvas.width - 9, bottom - y);
		GameCanvas.drawScrollingText(g, getText(activeScreen[0]), 0, GameCanvas.centerX, y + 2, GameCanvas.width - 16, true);
		resetClip(g);
		y += 18;
		Town t = currentTown;
		// Only the exhibit screen shows a status block: type, rating and food, upkeep and appeal,
		// an optional status line, then the selected unit's kind and score percentage and up to
		// six alert lines.
		if (activeScreen[0] == 0xe3) {
			String[] info = new String[12];
			info[0] = t.getTypeName();
			info[1] = getText(67) + " " + t.getRating() + "%  " + getText(68) + " " + t.getFood() + "%";
			info[2] = getText(69) + " " + t.getUpkeep() + "  " + getText(70) + " " + t.totalAppeal();
			if (t.getStatusCode() != 0) info[3] = getText(t.getStatusCode());
			if (t.slotCursor >= 0) {
				GameEngine u = t.units[t.indexOfUnit(t.slots[t.slotCursor])];
				// score / weight is shown as a percentage, with a weight of 0 shown as 0 to avoid
				// dividing by zero.
				info[4] = getText(27 + u.kind) + " " + (u.weight == 0 ? 0 : u.score / u.weight) + "%";
				for (int i = 0; i < u.alerts.length; i++) if (u.alerts[i] != 0) info[5 + i] = "- " + getText(u.alerts[i]);
			}
			g.setColor(0);
			for (int i = 0; i < info.length; i++) {
				if (info[i] == null) continue;
				GameCanvas.drawScrollingText(g, info[i], 3, 10, y, GameCanvas.width - 20, false);
				y += h;
			}
			y += 2;
		}
		// Rows that fit under the info block; the offset keeps the highlighted item on the last
		// visible row once it scrolls past.
		int rows = (bottom - y) / (h + 1);
		drawItems(g, activeScreen, selectedIndex, Math.max(0, selectedIndex - rows + 1), 0, y);
	}

	public static boolean menuOverlayKeyPressed(int k) {
		if (activeScreen == null) return false;
		int a = GameCanvas.keyToAction(k), n = activeScreen.length - 1;
		// Adding n - 1 instead of subtracting 1 keeps the modulo non-negative, so moving up from
		// the first item wraps to the last.
		if ((a & 4) != 0) selectedIndex = (selectedIndex + n - 1) % n;
		if ((a & 8) != 0) selectedIndex = (selectedIndex + 1) % n;
		if ((a & 12) != 0) GameCanvas.resetScroll(2);
		if (k == -6 || a == 16) gameSelect(k);
		// Cancelling the adopt submenu returns to the exhibit screen; cancelling any other overlay
		// closes it.
		if (k == -7) setScreen(activeScreen[0] == 48 ? buildScreen(0xe3) : null);
		return true;
	}

	public static void menuKeyPressed(int k) {
		if (textInputMode) return;
		int a = GameCanvas.keyToAction(k), n = currentScreen.length - 1;
		if ((a & 4) != 0) menuIndex = (menuIndex + n - 1) % n;
		if ((a & 8) != 0) menuIndex = (menuIndex + 1) % n;
		if ((a & 12) != 0) GameCanvas.resetScroll(2);
		// Rows visible below the menu top at y = 50. For a 208-pixel screen, a 12-pixel footer and
		// 10-pixel rows, (208 - 12 - 50) / 11 gives 13 rows, so menuIndex 15 gives menuOffset 3.
		int rows = (GameCanvas.height - getFooterHeight() - 50) / (BitmapFont.fontBitmap.getRowHeight() + 1);
		menuOffset = Math.max(0, menuIndex - rows + 1);
		if (k == -6) menuSelect(k);
		if (k == -7 && getScreenId(currentScreen) == 126) GameCanvas.setState(4);
	}

	public static void menuSelect(int k) {
		// The switch is on the item's text id, not its position, so items that appear only
		// sometimes don't shift the cases.
		switch (currentScreen[menuIndex + 1]) {
			case 40:
				textInputMode = true;
				inputText = new StringBuffer();
				tapKey = 0;
				break;
			case 41:
			case 46:
				GameCanvas.setState(4);
				break;
			case 42:
				GameCanvas.setState(6);
				break;
			case 43:
			case 44:
				// Items 43 and 44 are the same entry with different labels; refreshMenu rebuilds
				// the list so the label matches the new setting.
				soundOn = !soundOn;
				saveSettings();
				if (soundOn) startMusic();
				else stopSound();
				refreshMenu();
				break;
			case 45:
				GameCanvas.stop();
				break;
			case 47:
				saveGame();
				GameCanvas.showScreen(125);
				startMusic();
				break;
			default:
				break;
		}
	}

	public static void updateDialog() {
		// Reveals three characters per frame, so a 60-character message takes 20 frames.
		if (messageBox != null) messageLength = Math.min(messageLength + 3, messageBox.length());
	}

	public static boolean messageKeyPressed(int k) {
		if (messageBox == null) return false;
		// The first key completes the text and the second closes the box.
		if (messageLength < messageBox.length()) messageLength = messageBox.length();
		else messageBox = null;
		return true;
	}

	public static void drawMessage(Graphics g) {
		if (messageBox == null) return;
		String[] lines = wrap(messageBox.substring(0, messageLength), GameCanvas.width - 24);
		int h = BitmapFont.fontBitmap.getRowHeight(), y = GameCanvas.height - getFooterHeight() - lines.length * h - 12;
		g.setColor(0xffffff);
		g.fillRect(6, y, GameCanvas.width - 12, lines.length * h + 8);
		g.setColor(0x255280);
		g.drawRect(6, y, GameCanvas.width - 13, lines.length * h + 8);
		for (int i = 0; i < lines.length; i++) BitmapFont.fontBitmap.drawText(g, lines[i], 12, y + 4 + i * h, Graphics.TOP | Graphics.LEFT);
	}

	// opens the yes/no dialog and returns only when it is answered
	public static boolean showConfirm(String title, String text) {
		activeDialog = new String[] {title, text};
		dialogChoice = 0;
		GameCanvas.overlayFrames = 1;
		while (activeDialog != null && GameCanvas.thread != null) step();
		// If the thread stopped with the dialog still open, the answer counts as no.
		boolean yes = activeDialog == null && dialogChoice == 0;
		activeDialog = null;
		return yes;
	}

	public static boolean dialogKeyPressed(int k) {
		if (activeDialog == null) return false;
		// Any direction key swaps between the two choices; -6 and -7 pick choice 0 and choice 1
		// directly, and those keys or fire close the dialog.
		if (isCursorKey(k)) dialogChoice ^= 1;
		if (k == -6) dialogChoice = 0;
		if (k == -7) dialogChoice = 1;
		if (k == -6 || k == -7 || GameCanvas.keyToAction(k) == 16) activeDialog = null;
		return true;
	}

	public static boolean repeatDialogKey() {
		if (activeDialog == null || (GameCanvas.heldActions & 15) == 0) return false;
		dialogChoice ^= 1;
		return true;
	}

	public static boolean isWaiting() {
		return activeDialog != null;
	}

	public static void drawDialog(Graphics g) {
		if (activeDialog == null) return;
		GameCanvas.drawOverlay(g);
		String[] lines = wrap(activeDialog[1], GameCanvas.width - 28);
		int h = BitmapFont.fontBitmap.getRowHeight(), bh = lines.length * h + 2 * h + 24, y = GameCanvas.centerY - bh / 2;
		g.setColor(0xffffff);
		g.fillRect(8, y, GameCanvas.width - 16, bh);
		g.setColor(0x255280);
		g.drawRect(8, y, GameCanvas.width - 17, bh);
		GameCanvas.drawScrollingText(g, activeDialog[0], 1, GameCanvas.centerX, y + 3, GameCanvas.width - 20, true);
		resetClip(g);
		g.setColor(0);
		for (int i = 0; i < lines.length; i++) BitmapFont.fontBitmap.drawText(g, lines[i], 14, y + 18 + i * h, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 2; i++) {
			// Centres the two buttons at one quarter and three quarters of the width, labelled
			// with texts 54 and 55.
			int x = GameCanvas.width * (1 + 2 * i) / 4, by = y + bh - h - 4;
			g.setColor(i == dialogChoice ? 0x255280 : 0xffffff);
			g.fillRect(x - 20, by - 1, 40, h + 2);
			g.setColor(i == dialogChoice ? 0xffffff : 0);
			BitmapFont.fontBitmap.drawText(g, getText(54 + i), x, by, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void closeModal() {
		popupVisible = false;
		popup = null;
	}

	public static void drawPopup(Graphics g) {
		if (!popupVisible || popup == null) return;
		int h = BitmapFont.fontBitmap.getRowHeight(), y = GameCanvas.contentTop + 4;
		g.setColor(0xffffff);
		g.fillRect(10, y, GameCanvas.width - 20, popup.length * h + 6);
		g.setColor(0);
		g.drawRect(10, y, GameCanvas.width - 21, popup.length * h + 6);
		for (int i = 0; i < popup.length; i++) GameCanvas.drawScrollingText(g, popup[i], 3, 14, y + 3 + i * h, GameCanvas.width - 28, false);
	}

	public static void drawSoftKeys(Graphics g) {
		// The labels follow the same priority as input handling: name entry, then dialog, message,
		// menus, map, then any other state.
		int h = getFooterHeight(), y = GameCanvas.height - h, l = 0, r = 0;
		if (textInputMode) {
			l = 58;
			r = 59;
		} else if (activeDialog != null) {
			l = 54;
			r = 55;
		} else if (messageBox != null) {
			r = 58;
		} else if (activeScreen != null || GameCanvas.state == 3) {
			l = 56;
			// The main menu shows no right label, since there is nothing to go back to.
			r = activeScreen == null && getScreenId(currentScreen) == 125 ? 0 : 57;
		} else if (GameCanvas.state == 4) {
			l = 53;
			r = dragItem != null ? 60 : 39;
		} else {
			r = 57;
		}
		resetClip(g);
		g.setColor(0x255280);
		g.fillRect(0, y, GameCanvas.width, h);
		g.setColor(0xffffff);
		if (l != 0) BitmapFont.fontBitmap.drawText(g, getText(l), 2, y + 1, Graphics.TOP | Graphics.LEFT);
		if (r != 0) BitmapFont.fontBitmap.drawText(g, getText(r), GameCanvas.width - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
	}

	public static int getFooterHeight() {
		// States 0..2 have no footer, only state 4 has a header, and layout code subtracts these
		// heights.
		return GameCanvas.state > 2 ? BitmapFont.fontBitmap.getRowHeight() + 2 : 0;
	}

	public static int getHeaderHeight() {
		return GameCanvas.state == 4 ? BitmapFont.fontBitmap.getRowHeight() + 2 : 0;
	}

	public static boolean isBusy() {
		return GameCanvas.busy;
	}

	public static boolean hasPendingWork() {
		return dragItem != null;
	}

	public static void enterTitle() {
		animationId = 1;
		animationFrameCount = 2;
	}

	public static void drawTitle(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		GameCanvas.drawSplash(g);
		GameCanvas.drawScrollingText(g, getText(62), 1, GameCanvas.centerX, 40, GameCanvas.width - 8, true);
		resetClip(g);
		// a zebra walking on the spot
		g.setColor(0);
		g.fillRect(GameCanvas.centerX - 12, 100, 24, 10);
		g.fillRect(GameCanvas.centerX + 10, 94, 6, 8);
		for (int i = 0; i < 2; i++) g.fillRect(GameCanvas.centerX - 10 + i * 16 + animationFrame * 3, 110, 3, 8);
		if (GameCanvas.blinkOn) BitmapFont.fontBitmap.drawText(g, getText(63), GameCanvas.centerX, GameCanvas.height - 40, Graphics.TOP | Graphics.HCENTER);
	}

	public static void updateTitle() {
		// The title screen moves to the main menu on its own after 8 seconds.
		if (GameCanvas.elapsedTime > 8000) titleSelect(0);
	}

	public static void refreshTitle() {
		GameCanvas.resetTimer();
	}

	public static void titleKeyPressed(int k) {
		titleSelect(k);
	}

	/**
	 * The key is ignored; any key press leads to the same result.
	 */
	public static void titleSelect(int k) {
		GameCanvas.showScreen(125);
		startMusic();
	}

	public static void enterInfo() {
		scrollPosition = scrollTarget = 0;
		refreshInfo();
	}

	public static void refreshInfo() {
		stateData = wrap(getText(73), GameCanvas.width - 16);
	}

	public static void resumeInfo() {
		scrollPosition = scrollTarget;
	}

	public static void drawInfo(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		GameCanvas.drawScrollingText(g, getText(42), 0, GameCanvas.centerX, 4, GameCanvas.width - 8, true);
		resetClip(g);
		int h = BitmapFont.fontBitmap.getRowHeight();
		// Clips the text below the 22-pixel title so lines scrolled past the top don't draw over
		// it.
		g.clipRect(0, 22, GameCanvas.width, GameCanvas.height - getFooterHeight() - 22);
		g.setColor(0);
		for (int i = 0; i < stateData.length; i++) BitmapFont.fontBitmap.drawText(g, stateData[i], 8, 22 + i * h - scrollPosition, Graphics.TOP | Graphics.LEFT);
		resetClip(g);
	}

	public static void infoKeyPressed(int k) {
		int a = GameCanvas.keyToAction(k);
		// One row per press; updateInfo keeps the target inside the text.
		if ((a & 4) != 0) scrollTarget -= BitmapFont.fontBitmap.getRowHeight();
		if ((a & 8) != 0) scrollTarget += BitmapFont.fontBitmap.getRowHeight();
		if (k == -6 || k == -7) infoSelect(k);
	}

	// keeps scrolling while a direction is held, within the text
	public static void updateInfo() {
		if (System.currentTimeMillis() - GameCanvas.keyPressTime > 300) {
			if ((GameCanvas.heldActions & 4) != 0) scrollTarget -= 4;
			if ((GameCanvas.heldActions & 8) != 0) scrollTarget += 4;
		}
		// Scroll limit: text height minus the visible height. For 40 lines of 10 pixels and 174
		// visible pixels that is 226. Text shorter than the view gives a negative limit, and the
		// clamp pins the scroll to 0.
		int max = stateData.length * BitmapFont.fontBitmap.getRowHeight() - (GameCanvas.height - getFooterHeight() - 22);
		scrollTarget = Math.max(0, Math.min(scrollTarget, max));
	}

	public static void infoSelect(int k) {
		GameCanvas.showScreen(125);
	}

	public static int getObject(int x, int y) {
		// Cells off the map read as 0, so neighbour checks need no separate bounds tests.
		return x < 0 || y < 0 || x > 15 || y > 15 ? 0 : terrainGrid[x][y] >> 3;
	}

	public static int getGround(int x, int y) {
		return x < 0 || y < 0 || x > 15 || y > 15 ? 0 : terrainGrid[x][y] & 7;
	}

	public static int getTerrainType(int x, int y) {
		int z = getGround(x, y);
		// 0 is off the map, ground values 5 and up count as water (2), and all others as land (1).
		return z == 0 ? 0 : z >= 5 ? 2 : 1;
	}

	/**
	 * Includes the one-tile ring around each exhibit. The first match in array order wins if rings
	 * overlap.
	 */
	public static Town getOwner(int x, int y) {
		for (int i = 0; towns != null && i < towns.length; i++) {
			Town t = towns[i];
			if (x >= t.minX - 1 && x <= t.maxX + 1 && y >= t.minY - 1 && y <= t.maxY + 1) return t;
		}
		return null;
	}

	public static boolean isFreeTile(int x, int y) {
		return getTerrainType(x, y) == 1 && getObject(x, y) == 0;
	}

	public static int getFeederType(int tile) {
		// Tile 0 never matches. Tile 6, for example, matches row 1 and gives 2; a building tile
		// with feeder type 0, such as 11, also gives 0.
		for (int b = 0; b < 9; b++) if (tile != 0 && buildingTable[b * 13 + 3] == tile) return buildingTable[b * 13 + 4];
		return 0;
	}

	public static int getUpkeepRate(int n) {
		return upkeepTable[n];
	}

	/**
	 * Takes the first free pool entry; returns null when all 64 are in use.
	 */
	public static GameEngine createUnit(int kind) {
		for (int i = 0; i < allUnits.length; i++) {
			GameEngine u = allUnits[i];
			if (u.kind < 0) {
				u.kind = kind;
				u.uid = u.score = u.weight = 0;
				u.yield = kindTable[kind * 6 + 5];
				u.alerts = new int[6];
				return u;
			}
		}
		return null;
	}

	public static void releaseUnit(GameEngine u) {
		// Only marks the entry free; the unit must also be removed from its exhibit, which the
		// caller does.
		u.kind = -1;
		u.uid = 0;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int appeal() {
		// For example yield 60, score 150 and weight 2 give 60 * 75 / 100 = 45. Integer division
		// rounds both steps down.
		return weight == 0 ? 0 : yield * (score / weight) / 100;
	}

	public final void addAlert(int textId) {
		// Shows the text in the status bar prefixed with the unit's kind name; nothing is written
		// into alerts.
		setStatusText(getText(27 + kind) + " " + getText(textId));
	}

	public static void triggerEvent(int event, int arg) {
		// Advances only when the event is the one the current phase waits for and no message is
		// showing, so each tutorial text appears once and in order. Here isHandled raises 2,
		// adopting raises 1 and filling slots raises 3.
		if (phase < phaseEvents.length && phaseEvents[phase] == event && messageBox == null) {
			messageBox = getText(100 + phase);
			messageLength = 0;
			phase++;
		}
	}

	private static void moveCursor(int dx, int dy) {
		selection[0] = Math.max(0, Math.min(15, selection[0] + dx));
		selection[1] = Math.max(0, Math.min(15, selection[1] + dy));
	}

	public static boolean gameKeyPressed(int k) {
		if (popupVisible) {
			closeModal();
			return true;
		}
		int a = GameCanvas.keyToAction(k);
		// -6 opens the build overlay. -7 first cancels a drag, and only with nothing dragged opens
		// screen 126.
		if (k == -6) setScreen(buildScreen(53));
		if (k == -7 && dragItem != null) dragItem = null;
		else if (k == -7) GameCanvas.showScreen(126);
		// Non-direction keys are handled only if they were -6 or -7; the result tells the caller
		// whether the key was used.
		if ((a & 15) == 0) return k == -6 || k == -7;
		// Action bits 1 and 2 move left and right, and 4 and 8 move up and down; for example a = 2
		// gives dx = 1 and a = 4 gives dy = -1.
		int dx = (a & 2) / 2 - (a & 1), dy = (a & 8) / 8 - (a & 4) / 4;
		moveCursor(dx, dy);
		if (dragItem != null) {
			// Remembers the last direction so updateGame can keep moving the cursor while it is
			// held.
			dragX = dx;
			dragY = dy;
		}
		return true;
	}

	// # shows what lies on the tile under the cursor
	public static boolean gameActionKeyPressed(int k) {
		if (k != Canvas.KEY_POUND) return false;
		int x = selection[0], y = selection[1], o = getObject(x, y);
		// Picks text ids that match the build menu: foliage objects are row + 20, so o - 20 gives
		// back their row. The loop below maps building tile b to row 6 + b, and ground v uses text
		// v - 1, which is row v - 1.
		int n = o == 1 ? 36 : o >= 38 ? o - 20 : o >= 8 && o <= 10 ? 38 : 0;
		for (int b = 0; b < 9; b++) if (o == buildingTable[b * 13 + 3]) n = 6 + b;
		Town t = getOwner(x, y);
		popup = new String[] {getText(getGround(x, y) - 1), o == 0 ? "" : getText(n), t == null ? "" : t.getTypeName(),
			t == null || t.getStatusCode() == 0 ? "" : getText(t.getStatusCode())};
		popupVisible = true;
		return true;
	}

	// fire places the item being dragged
	public static boolean isHandled(int k) {
		// Runs whenever an item is dragged, whatever the key, and always reports the key as used.
		// The item stays dragged after placing, so it can be placed again until -7 clears it.
		if (dragItem == null) return false;
		// v is the ground value for group 1 rows and the building index for group 2. Price is the
		// table byte times 10: row 9 gives building 3 for 150.
		int r = dragItem[0] * 7, v = maskTable[r + 1], price = maskTable[r + 2] * 10, x = selection[0], y = selection[1], o = getObject(x, y);
		Town t = getOwner(x, y);
		boolean feeder = maskTable[r] == 2 && buildingTable[v * 13 + 4] > 0;
		if (money < price) {
			setStatusText(getText(65));
		} else if (maskTable[r] == 1 || (maskTable[r] == 3 || !feeder) && t != null && o == 0 && (maskTable[r] == 3 || !t.isSlotOpen(v))
			|| feeder && t != null && (o == 1 || o >= 8 && o <= 10)) {
			// Ground keeps the object bits, a building keeps the ground bits, and foliage is ORed
			// in, which relies on the object being 0 as checked above.
			if (maskTable[r] == 1) terrainGrid[x][y] = terrainGrid[x][y] & ~7 | v;
			if (maskTable[r] == 2) terrainGrid[x][y] = terrainGrid[x][y] & 7 | buildingTable[v * 13 + 3] << 3;
			if (maskTable[r] == 3) terrainGrid[x][y] |= (38 + dragItem[0] - 18) << 3;
			// A new feeder resets the exhibit's food level to 0.
			if (feeder) t.food = 0;
			money -= price;
			if (t != null) t.scanTerrain();
			triggerEvent(2, dragItem[0]);
		} else {
			setStatusText(getText(66));
		}
		return true;
	}

	public static void gameSelect(int k) {
		Town t = currentTown;
		if (activeScreen == null) {
			// With no overlay open, fire opens the exhibit under the cursor, or the build menu
			// when the cursor is outside every exhibit.
			t = getOwner(selection[0], selection[1]);
			if (t == null) {
				setScreen(buildScreen(53));
				return;
			}
			t.slotCursor = -4;
			t.advanceSlot();
			t.showScreen(0xe3);
			return;
		}
		int item = activeScreen[selectedIndex + 1];
		if (activeScreen[0] == 53) {
			dragItem = new int[] {item};
			setScreen(null);
			return;
		}
		if (activeScreen[0] == 48) {
			// Price is ten times the kind's appeal: kind 1 costs 600. Slots are 4-byte groups
			// whose first byte holds a unit id, 0 when free, so s reaches 32 when all 8 are taken.
			int kind = item - 27, price = kindTable[kind * 6 + 5] * 10, s = 0;
			while (s < 32 && t.slots[s] != 0) s += 4;
			GameEngine u = money < price || s == 32 ? null : createUnit(kind);
			if (u == null) {
				setStatusText(getText(money < price ? 65 : 66));
				return;
			}
			money -= price;
			// + binds tighter than <<, so a random tile inside the exhibit is shifted into the
			// 8-bit fixed-point form.
			u.setPosition(t.minX + GameCanvas.randomInt(t.maxX - t.minX + 1) << 8, t.minY + GameCanvas.randomInt(t.maxY - t.minY + 1) << 8);
			u.uid = t.uid;
			// The group is the unit id followed by 0, 1, 1, and slotCursor is moved to the new
			// group.
			t.slots[s] = (byte) u.id;
			t.slots[s + 1] = 0;
			t.slots[s + 2] = 1;
			t.slots[s + 3] = 1;
			t.addUnit(u);
			t.slotCursor = s;
			// After adopting, control falls through to the end and rebuilds the exhibit screen,
			// since this screen id is not 0xe3.
			triggerEvent(1, kind);
		}
		if (activeScreen[0] == 0xe3) {
			if (item == 48) {
				setScreen(buildScreen(48));
				return;
			}
			if (item == 49) {
				// Item 49 is listed only while slotCursor is at a slot, so the lookup has a unit
				// id to find.
				GameEngine u = t.units[t.indexOfUnit(t.slots[t.slotCursor])];
				t.removeUnit(u);
				releaseUnit(u);
				t.slotCursor = -1;
			}
			if (item == 50) {
				t.fillSlots();
				triggerEvent(3, 0);
			}
			// Starts from -4 when nothing is selected, the same value the exhibit screen opens
			// with, before advancing.
			if (item == 51 && t.slotCursor < 0) t.slotCursor = -4;
			if (item == 51) t.advanceSlot();
			if (item == 52) {
				setScreen(null);
				return;
			}
		}
		// Rebuilds the exhibit screen so items that depend on slots appear or vanish; setScreen
		// keeps the highlighted item because the id is unchanged.
		setScreen(buildScreen(0xe3));
	}

	public static void updateGame() {
		gameTime++;
		for (int i = 0; i < towns.length; i++) {
			towns[i].tick();
			towns[i].updateTimer();
		}
		// a day: visitors pay and the animals draw, upkeep is paid
		if (gameTime % 150 == 0) {
			for (int i = 0; i < towns.length; i++) money += towns[i].visitors.length * 5 + towns[i].totalAppeal();
			money -= totalUpkeep;
		}
		// Repeats the dragged cursor move every second tick once the key has been held for 300 ms.
		if (dragItem != null && (dragX != 0 || dragY != 0) && gameTime % 2 == 0 && System.currentTimeMillis() - GameCanvas.keyPressTime > 300) {
			moveCursor(dragX, dragY);
		}
	}

	// animals and visitors wander a tile now and then inside their exhibit
	public static void updateGameObjects() {
		// Units move only every 8th tick.
		if (gameTime % 8 != 0) return;
		for (int i = 0; i < towns.length; i++) {
			Town t = towns[i];
			for (int u = 0; u < t.units.length + t.visitors.length; u++) {
				GameEngine n = u < t.units.length ? t.units[u] : t.visitors[u - t.units.length];
				// Each unit tries an offset of randomInt(3) - 1 on each axis and moves only if the
				// target is inside the exhibit. The ring is excluded, so units never stand on the
				// border.
				int x = (n.x >> 8) + GameCanvas.randomInt(3) - 1, y = (n.y >> 8) + GameCanvas.randomInt(3) - 1;
				if (x >= t.minX && x <= t.maxX && y >= t.minY && y <= t.maxY) n.setPosition(x << 8, y << 8);
			}
		}
	}

	public static void updateGameEffects() {
		alertActive = false;
		for (int i = 0; i < towns.length; i++) if (towns[i].getStatusCode() != 0) alertActive = true;
		// The upkeep total is recomputed only when something has set upkeepDirty.
		if (upkeepDirty) refreshGame();
	}

	public static void refreshGame() {
		totalUpkeep = 0;
		for (int i = 0; i < towns.length; i++) totalUpkeep += towns[i].getUpkeep();
		upkeepDirty = false;
	}

	public static void drawGame(Graphics g) {
		// Tile size is width / 16, so a 176-pixel-wide screen draws 11-pixel tiles and a square
		// map below the header.
		int s = GameCanvas.width / 16, top = GameCanvas.contentTop;
		g.setColor(0x255280);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				int v = terrainGrid[x][y], o = v >> 3, px = x * s, py = top + y * s;
				g.setColor(groundColors[v & 7]);
				g.fillRect(px, py, s, s);
				// Object 1 is drawn as an outline, foliage (38 and up) as a disc, and other
				// objects as squares: grey for 8..10, yellow for feeders, brown otherwise.
				if (o == 1) {
					g.setColor(0x6b4226);
					g.drawRect(px + 1, py + 1, s - 3, s - 3);
				} else if (o >= 38) {
					g.setColor(0x1e6b1e);
					g.fillArc(px + 2, py + 2, s - 4, s - 4, 0, 360);
				} else if (o != 0) {
					g.setColor(o >= 8 && o <= 10 ? 0x808080 : getFeederType(o) > 0 ? 0xe8c040 : 0xa05030);
					g.fillRect(px + 2, py + 2, s - 4, s - 4);
				}
			}
		}
		int px = selection[0] * s, py = top + selection[1] * s;
		if (dragItem != null) {
			g.setColor(0xffff00);
			g.fillRect(px + 3, py + 3, s - 6, s - 6);
		}
		// The cursor outline swaps between white and black with the blink flag, so it shows on any
		// ground.
		g.setColor(GameCanvas.blinkOn ? 0xffffff : 0);
		g.drawRect(px, py, s - 1, s - 1);
	}

	public static void drawGameObjects(Graphics g) {
		int s = GameCanvas.width / 16, top = GameCanvas.contentTop;
		for (int i = 0; i < towns.length; i++) {
			Town t = towns[i];
			for (int u = 0; u < t.units.length + t.visitors.length; u++) {
				GameEngine n = u < t.units.length ? t.units[u] : t.visitors[u - t.units.length];
				// Visitors are drawn at half a tile and animals slightly smaller than a tile,
				// centred on their tile.
				int d = n.kind == 8 ? s / 2 : s - 3;
				g.setColor(kindColors[n.kind]);
				g.fillArc((n.x >> 8) * s + (s - d) / 2, top + (n.y >> 8) * s + (s - d) / 2, d, d, 0, 360);
			}
		}
	}

	public static void drawGameHud(Graphics g) {
		// The day counter starts at 1, because gameTime / 150 is 0 during the first day.
		String right = "$" + money + " -" + totalUpkeep + " " + getText(71) + (gameTime / 150 + 1);
		BitmapFont f = BitmapFont.fontBitmap;
		g.setColor(0x255280);
		g.fillRect(0, 0, GameCanvas.width, getHeaderHeight());
		g.setColor(0xffffff);
		// The zoo name gets whatever width is left after the right-hand text and an 8-pixel
		// margin.
		f.drawText(g, truncateText(zooName, f, GameCanvas.width - f.stringWidth(right) - 8), 2, 1, Graphics.TOP | Graphics.LEFT);
		f.drawText(g, right, GameCanvas.width - 2, 1, Graphics.TOP | Graphics.RIGHT);
	}
}
