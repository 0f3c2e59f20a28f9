import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		if (GameCanvas.thread == null) org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "ZT2MMMidlet"});
		waitFor("title", new Cond() { public boolean ok() { return GameCanvas.initialized && GameCanvas.state >= 2; } });
	}

	interface Cond {
		boolean ok();
	}

	static void waitFor(String what, Cond c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.ok(); i++) Thread.sleep(50);
		assertTrue("waited for " + what, c.ok());
	}

	// a press and release as the canvas queues them, then a few frames
	static void key(int k) throws InterruptedException {
		GameEngine.queueKeyEvent(0, k);
		GameEngine.queueKeyEvent(1, k);
		Thread.sleep(400);
	}

	@Test
	public void titleMenuHelpAndBack() throws Exception {
		assertEquals(2, GameCanvas.state);
		key(-5);
		waitFor("main menu", new Cond() { public boolean ok() { return GameCanvas.state == 3 && GameEngine.getScreenId(GameEngine.currentScreen) == 125; } });
		key(-2);
		assertEquals(42, GameEngine.currentScreen[GameEngine.menuIndex + 1]);
		key(-5);
		waitFor("help", new Cond() { public boolean ok() { return GameCanvas.state == 6; } });
		assertTrue(GameEngine.stateData.length > 10);
		key(-2);
		key(-2);
		assertTrue(GameEngine.scrollTarget > 0);
		key(-7);
		waitFor("back to the menu", new Cond() { public boolean ok() { return GameCanvas.state == 3; } });
	}

	@Test
	public void bitmapFontRecoloursWhiteThroughPalette() throws Exception {
		byte[] png = GameEngine.loadBytes(8);
		int pos = 8;
		while (!new String(png, pos + 4, 4).equals("PLTE")) pos += GameEngine.readInt(png, pos) + 12;
		int len = GameEngine.readInt(png, pos);
		assertEquals(GameEngine.readInt(png, pos + 8 + len), GameEngine.checksum(png, pos + 4, len + 4));
		GameCanvas.paused = true;
		Thread.sleep(200);
		Image img = Image.createImage(30, 20);
		javax.microedition.lcdui.Graphics g = img.getGraphics();
		g.setColor(0xff0000);
		BitmapFont.fontBitmap.drawText(g, "W", 0, 0, 20);
		GameCanvas.paused = false;
		Image tint = BitmapFont.fontBitmap.currentTint;
		int[] px = new int[tint.getWidth() * tint.getHeight()];
		tint.getRGB(px, 0, tint.getWidth(), 0, 0, tint.getWidth(), tint.getHeight());
		boolean red = false;
		for (int i = 0; i < px.length; i++) {
			assertTrue((px[i] & 0xffffff) != 0xffffff || px[i] >>> 24 == 0);
			red |= px[i] == 0xffff0000;
		}
		assertTrue(red);
	}
}
