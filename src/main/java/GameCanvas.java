/*
 * Runs a MIDP game's display canvas, its worker thread, the current state number, key input and a
 * repaint handshake, with the screen content delegated to GameEngine. start() builds the canvas
 * and a thread whose run() loads resources, switches through states 1 and 2 and then hands control
 * to GameEngine.mainLoop. Each tick() updates the current state, eases the scroll position and
 * calls repaintAndWait(), which renders into an off-screen buffer that paint() then copies to the
 * screen. All state is held in static fields shared by the game thread and the platform's event
 * callbacks, and the visibility callbacks route to pause() and resume().
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Must be set before start(), because start() takes the Display from it and run() calls
     * notifyDestroyed on it when the game thread ends.
     */
    public static ZT2MMMidlet midlet;
    public static GameCanvas instance;
    public static Display display;
    public static Thread thread;
    /**
     * State numbers used here: 0 before loading, 1 while data loads (a white screen), 2 title, 3
     * menu screens, 4 game, 6 info; entering 8 clears resultData.
     */
    public static int state = 0;
    public static int width;
    public static int centerX;
    public static int height;
    public static int centerY;
    public static Random random = new Random(System.currentTimeMillis());
    public static boolean paused = false;
    public static long keyPressTime;
    public static long lastRepeatTime;
    /**
     * Milliseconds until the next auto-repeat: 500 after a fresh press, then 100 for every repeat
     * after that.
     */
    public static int repeatDelay;
    public static long elapsedTime;
    public static boolean blinkOn;
    public static int frameCount;
    public static long stateStartTime;
    /**
     * Zero means no key is down, which stops handleKeyRepeat from repeating.
     */
    public static int pressedKey;
    public static int pressedAction;
    /**
     * Bitwise OR of the action bits of every key currently held; releaseKey removes one key's
     * bits.
     */
    public static int heldActions;
    public static int contentTop;
    public static int contentHeight;
    /**
     * Number of ticks that still skip the repaint; tick() repaints only when this has reached
     * zero.
     */
    public static int skipFrames;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image overlayBuffer;
    public static Graphics overlayGraphics;
    /**
     * Number of renders that still draw the scene into overlayBuffer while a menu overlay or
     * dialog is up; render() counts it down by one each call.
     */
    public static byte overlayFrames;
    public static boolean busy;
    // per slot: start frame and overflow width of scrolling text
    public static int[] scrollState;
    // 0 = idle, 1 = repaint requested, 2 = painting
    public static int repaintState;
    /**
     * Set to -1 at startup; setState(3) acts on the value 1 once and then sets it to 0.
     */
    public static int pendingResume;
    /**
     * Becomes true only after loading finishes, so pause() and resume() do nothing while run() is
     * still loading.
     */
    public static boolean initialized;

    public GameCanvas() {
    }

    /**
     * Renders one frame into the given Graphics: the scene for the current state, then the overlay
     * layers. blinkOn is true for the first half of each second since the state began, e.g. 1250
     * ms elapsed gives 250 and it is on, 1700 ms gives 700 and it is off.
     */
    public static void render(Graphics graphics) {
        try {
            if (graphics == null) return;
            elapsedTime = System.currentTimeMillis() - stateStartTime;
            blinkOn = (elapsedTime % 1000L) < 500L;
            Graphics target = graphics;
            contentTop = GameEngine.getHeaderHeight() + 1;
            contentHeight = height - contentTop - GameEngine.getFooterHeight() - 1;
            // With an overlay or dialog up and no text input active, the scene goes to
            // overlayGraphics while overlayFrames is positive and is otherwise not redrawn at all.
            if (GameEngine.isMenuOverlayVisible() || GameEngine.activeDialog != null) {
                if (!GameEngine.isInputActive()) {
                    target = overlayFrames > 0 ? overlayGraphics : null;
                }
            }
            if (target != null) {
                target.setClip(0, 0, width, height);
                switch (state) {
                    case 1:
                        GameEngine.resetClip(target);
                        target.setColor(0xffffff);
                        target.fillRect(0, 0, width, height);
                        break;
                    case 2:
                        GameEngine.drawTitle(target);
                        break;
                    case 3:
                        drawSplash(target);
                        if (GameEngine.activeDialog == null) GameEngine.drawMenu(target);
                        break;
                    case 4:
                        GameEngine.drawGame(target);
                        if (GameEngine.alertActive && blinkOn) {
                            GameEngine.drawImage(graphics, 171, centerX, 51);
                        }
                        GameEngine.drawGameObjects(target);
                        GameEngine.drawGameHud(target);
                        break;
                    case 6:
                        GameEngine.drawInfo(target);
                        break;
                    default:
                        break;
                }
            }
            // The overlay layers are drawn on the passed Graphics in every state, whether or not
            // the scene was drawn, and in this order, so later layers cover earlier ones.
            GameEngine.resetClip(graphics);
            GameEngine.drawMenuOverlay(graphics);
            GameEngine.drawDialog(graphics);
            GameEngine.drawMessage(graphics);
            GameEngine.drawInput(graphics);
            GameEngine.drawPopup(graphics);
            // Soft key labels appear only from state 3 on, not on the loading or title screens.
            if (state > 2) GameEngine.drawSoftKeys(graphics);
            GameEngine.drawNotification(graphics);
            if (overlayFrames <= 0) return;
            overlayFrames--;
        } catch (Throwable e) {
        }
    }

    /**
     * Game thread body. The loading white screen (state 1) is painted before loadData so something
     * shows while data loads, and initialized is set only after the title state begins. When
     * mainLoop returns or any Throwable escapes, sound is stopped, settings saved and the MIDlet
     * destroyed.
     */
    public void run() {
        display.setCurrent(instance);
        pendingResume = -1;
        try {
            initialized = false;
            backBuffer = GameEngine.createScreenBuffer();
            backGraphics = backBuffer.getGraphics();
            overlayBuffer = GameEngine.createScreenBuffer();
            overlayGraphics = overlayBuffer.getGraphics();
            GameEngine.init();
            GameEngine.loadImages();
            BitmapFont.initFonts();
            GameEngine.loadTexts();
            GameEngine.initGame();
            GameEngine.initSound();
            GameEngine.selection = new int[] { -1, -1 };
            GameEngine.selectedIndex = -1;
            paused = false;
            setState(1);
            repaintAndWait();
            GameEngine.loadData();
            GameEngine.initMenu();
            pressedAction = 0;
            GameEngine.setStatusText(null);
            GameEngine.startMusic();
            setState(2);
            System.gc();
            initialized = true;
            GameEngine.mainLoop();
        } catch (Throwable e) {
        }
        GameEngine.stopSound();
        GameEngine.saveSettings();
        midlet.notifyDestroyed();
    }

    /**
     * Renders a frame into the back buffer (skipped while busy) and blocks until paint() has
     * consumed it. repaintState goes 1 here, 2 and then 0 in paint(), and the loop yields until it
     * is 0 again. It re-requests a repaint every 100 ms in case one was dropped. resume() also
     * sets it to 0, which releases a waiting caller.
     */
    public static void repaintAndWait() {
        try {
            repaintState = 1;
            if (!busy) render(backGraphics);
            instance.repaint();
            instance.serviceRepaints();
            long deadline = System.currentTimeMillis() + 100L;
            while (repaintState != 0) {
                Thread.yield();
                if (System.currentTimeMillis() > deadline) {
                    instance.repaint();
                    deadline = System.currentTimeMillis() + 100L;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Called when the canvas becomes visible again. releaseKey(0) and clearKeys() drop any keys
     * that were held while hidden.
     */
    public static void resume() {
        if (!initialized) return;
        releaseKey(0);
        clearKeys();
        GameEngine.stopSound();
        // Sound 44 is started again only on menu screen id 125 when no overlay, dialog or message
        // is showing.
        if (state == 3 && GameEngine.getScreenId(GameEngine.currentScreen) == 125 && !isOverlayActive()) {
            GameEngine.playSound(44);
        }
        if (state == 6) GameEngine.resumeInfo();
        paused = false;
        refreshState();
        repaintState = 0;
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Caches the canvas size and its centre, e.g. a 240x320 canvas gives centre 120,160.
     */
    public final void updateSize() {
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
    }

    /**
     * Clearing thread makes the next start() build a new canvas and thread instead of resuming.
     */
    public static void stop() {
        thread = null;
        if (state == 4) GameEngine.stopGame();
    }

    public void showNotify() {
        resume();
    }

    /**
     * Key code 0 clears every held action; otherwise only that key's bits are removed, e.g. held 5
     * (key 1) minus key 4 (bit 1) leaves 4.
     */
    public static void releaseKey(int keyCode) {
        pressedAction = 0;
        pressedKey = 0;
        if (keyCode == 0) heldActions = 0;
        else heldActions &= ~keyToAction(keyCode);
        GameEngine.inputKeyReleased(keyCode);
    }

    /**
     * Key events from the platform are queued (type 1 for release, 0 for press) rather than
     * handled here.
     */
    public void keyReleased(int keyCode) {
        GameEngine.queueKeyEvent(1, keyCode);
    }

    /**
     * Advances one frame unless paused. The animation frame steps once per second, e.g. 3500 ms
     * elapsed with 3 frames gives 3 % 3 = 0. In the game state, event 4 fires on every tenth
     * frame.
     */
    public static void tick() {
        if (paused) return;
        try {
            handleKeyRepeat();
            frameCount++;
            GameEngine.updateInput();
            GameEngine.updateDialog();
            if (GameEngine.animationId != 0 && GameEngine.animationFrameCount != 0) {
                GameEngine.animationFrame = (int) (elapsedTime / 1000L % GameEngine.animationFrameCount);
            }
            switch (state) {
                case 2:
                    GameEngine.updateTitle();
                    break;
                case 4:
                    GameEngine.updateGame();
                    GameEngine.updateGameObjects();
                    GameEngine.updateGameEffects();
                    if (frameCount % 10 == 0) {
                        GameEngine.triggerEvent(4, 0);
                    }
                    break;
                case 6:
                    GameEngine.updateInfo();
                    break;
                default:
                    break;
            }
            // ease the scroll position halfway towards its target each frame
            if (GameEngine.scrollPosition != GameEngine.scrollTarget) {
                // Integer halving converges to the target, e.g. 0 towards 9 goes 4, 6, 7, 8, and
                // then a step of 0 snaps it to 9; towards -3 it goes -1, -2 and then snaps.
                int step = (GameEngine.scrollTarget - GameEngine.scrollPosition) / 2;
                if (step == 0) {
                    GameEngine.scrollPosition = GameEngine.scrollTarget;
                } else {
                    GameEngine.scrollPosition += step;
                }
            }
            GameEngine.updateTransitions();
            if (skipFrames <= 0) {
                repaintAndWait();
                return;
            }
            skipFrames--;
        } catch (Throwable e) {
        }
    }

    /**
     * Forgets all key state; a drag in progress also has its offset reset to 0,0.
     */
    public static void clearKeys() {
        pressedKey = -1;
        pressedAction = 0;
        heldActions = 0;
        if (GameEngine.dragItem != null) {
            GameEngine.dragX = 0;
            GameEngine.dragY = 0;
        }
    }

    public static void pauseApp() {
        pause();
    }

    /**
     * Copies the prepared back buffer to the screen. The first call, with width still 0, measures
     * the canvas. Only repaints requested by repaintAndWait (state 1) draw anything; while busy,
     * image 103 is centred on the screen instead. repaintState is always reset to 0 afterwards so
     * the waiting thread can continue.
     */
    public void paint(Graphics graphics) {
        try {
            if (graphics == null) return;
            if (width == 0) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 1, 1);
                instance.updateSize();
            }
            if (repaintState != 1) return;
            repaintState = 2;
            if (busy) {
                GameEngine.drawImage(graphics, 103, centerX, centerY);
                repaintState = 0;
                return;
            }
            if (backBuffer != null) {
                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            graphics.fillRect(0, 0, 0, 0);
        } catch (Throwable e) {
        }
        repaintState = 0;
    }

    /**
     * Used by start(); switches to full screen so the whole display belongs to the game.
     */
    public GameCanvas(int mode) {
        this();
        setFullScreenMode(true);
        state = 0;
    }

    /**
     * Draws image 5 at the left edge, 10 pixels down.
     */
    public static void drawSplash(Graphics graphics) {
        GameEngine.resetClip(graphics);
        graphics.drawImage(GameEngine.getImage(5), 0, 10, Graphics.TOP | Graphics.LEFT);
    }

    // maps a key code to its action bits
    public static int keyToAction(int keyCode) {
        switch (keyCode) {
            case KEY_POUND:
                return 128;
            case KEY_STAR:
                return 32;
            case KEY_NUM0:
                return 64;
            case KEY_NUM1:
                return 5;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 6;
            case KEY_NUM4:
                return 1;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 2;
            case KEY_NUM7:
                return 9;
            case KEY_NUM8:
                return 8;
            case KEY_NUM9:
                return 10;
            default:
                try {
                    switch (instance.getGameAction(keyCode)) {
                        case UP: return 4;
                        case LEFT: return 1;
                        case RIGHT: return 2;
                        case DOWN: return 8;
                        case FIRE:
                            if (keyCode != KEY_NUM0) {
                                return 16;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                }
                return 0;
        }
    }

    /**
     * Returns 0 to bound-1, e.g. bound 6 gives 0 to 5; a bound of zero or less returns 0.
     */
    public static int randomInt(int bound) {
        if (bound > 0) return Math.abs(random.nextInt()) % bound;
        return 0;
    }

    /**
     * Restarts the clock used for elapsedTime and blinkOn; setState calls it on every state
     * change.
     */
    public static void resetTimer() {
        stateStartTime = System.currentTimeMillis();
        elapsedTime = 0L;
    }

    public void hideNotify() {
        pause();
    }

    /**
     * The first call creates the canvas and starts the game thread; later calls only resume.
     * lastStartTime is recorded either way.
     */
    public static void start() {
        if (thread == null) {
            display = Display.getDisplay(midlet);
            instance = new GameCanvas(0);
            thread = new Thread(instance);
            thread.start();
        } else {
            resume();
        }
        GameEngine.lastStartTime = System.currentTimeMillis();
    }

    /**
     * A negative item is refused with false. Otherwise the item is passed to the current state's
     * handler unless one of the four GameEngine checks claims it, and keys are cleared and true
     * returned in both cases.
     */
    public static boolean handleCommand(int item) {
        if (item < 0) return false;
        if (!GameEngine.isPressed(item) && !GameEngine.isHeld(item)
            && !GameEngine.isCursorKey(item) && !GameEngine.isBlocked(item)) {
            int current = state;
            if (current == 2) GameEngine.titleSelect(item);
            if (current == 3) GameEngine.menuSelect(item);
            if (current == 4 && !GameEngine.isHandled(item)) GameEngine.gameSelect(item);
            if (current == 6) GameEngine.infoSelect(item);
        }
        clearKeys();
        return true;
    }

    /**
     * Zeroing a slot's start frame makes the next drawScrollingText call measure the text again
     * and restart its scroll.
     */
    public static void resetScroll(int slot) {
        if (scrollState != null) {
            scrollState[2 * slot] = 0;
        }
    }

    /**
     * Turning busy on forces an immediate repaint, so paint() shows image 103 rather than the back
     * buffer.
     */
    public static void setBusy(boolean busy) {
        GameCanvas.busy = busy;
        if (GameCanvas.busy) repaintAndWait();
    }

    /**
     * A visible popup is closed instead of refreshing the screen. Nothing is refreshed while
     * GameEngine reports waiting, busy or animating.
     */
    public static void refreshState() {
        if (GameEngine.popup != null && GameEngine.popupVisible) {
            GameEngine.closeModal();
            return;
        }
        if (!GameEngine.isWaiting() && !GameEngine.isBusy() && !GameEngine.isAnimating()) {
            if (state == 0) GameEngine.refreshScreen(0);
            if (state == 1) GameEngine.refreshScreen(0);
            if (state == 2) GameEngine.refreshTitle();
            if (state == 3) GameEngine.refreshMenu();
            if (state == 4 && !GameEngine.hasPendingWork()) GameEngine.refreshGame();
            if (state == 6) GameEngine.refreshInfo();
        }
    }

    /**
     * Draws text in one of four slots (the array holds a start frame and an overflow width per
     * slot). Text wider than the area scrolls back and forth; otherwise it is drawn cut to fit.
     * Slots 0 and 1 use the system font, centred on x with a shadow one pixel down and right, and
     * the other slots use the bitmap font from x.
     */
    public static void drawScrollingText(Graphics graphics, String text, int slot, int x, int y, int maxWidth, boolean scroll) {
        if (scroll) {
            if (scrollState == null) scrollState = new int[8];
            int index = slot * 2;
            // A start frame of 0 marks the slot as not measured, so the first call records the
            // frame and the width by which the text overflows.
            if (scrollState[index] == 0) {
                scrollState[index] = frameCount;
                scrollState[index + 1] = (slot < 2 ? BitmapFont.fontSystem : BitmapFont.fontBitmap).stringWidth(text) - maxWidth;
            }
            int offset = 0;
            int overflow = scrollState[index + 1];
            if (overflow > 0) {
                overflow++;
                // pause 7 frames, scroll out, then scroll back
                int period = 7 + overflow;
                int phase = (frameCount - scrollState[index]) % (period * 2);
                // E.g. an overflow of 10 becomes 11, period 18, cycle 36: phases 0 to 7 give 0,
                // phase 12 gives 5, phase 20 gives min(16, 11) = 11, and phase 30 gives 6.
                offset = phase < period ? Math.max(phase - 7, 0) : Math.min(period * 2 - phase, overflow);
            }
            if (slot < 2) {
                int textWidth = BitmapFont.fontSystem.stringWidth(text);
                int left;
                if (textWidth < maxWidth) {
                    left = x - textWidth / 2;
                } else {
                    left = x - maxWidth / 2;
                }
                graphics.setClip(left, 0, maxWidth, 320);
                int drawX = left - offset;
                graphics.setColor(0x255280);
                BitmapFont.fontSystem.drawText(graphics, text, drawX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                BitmapFont.fontSystem.drawText(graphics, text, drawX, y, 0xffc34a, 0xfffbf3, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // The clip starts 3 pixels left of x and is one font row high, so scrolled text stays
            // inside its box.
            graphics.setClip(x - 3, y, maxWidth + 3, BitmapFont.fontBitmap.getRowHeight());
            BitmapFont.fontBitmap.drawText(graphics, text, x - offset, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        BitmapFont.fontBitmap.drawText(graphics, GameEngine.truncateText(text, BitmapFont.fontBitmap, maxWidth), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Records a new press: the first repeat waits 500 ms. In text input mode a digit keeps its
     * held bits but its pressedAction is cleared. Fire, message, dialog and menu overlay handlers
     * get the key first; only if none claims it does the current state's handler run, and in the
     * game the action handler is the fallback.
     */
    public static void pressKey(int keyCode) {
        keyPressTime = lastRepeatTime = System.currentTimeMillis();
        repeatDelay = 500;
        pressedKey = keyCode;
        pressedAction = keyToAction(keyCode);
        heldActions |= pressedAction;
        if (GameEngine.textInputMode && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            pressedAction = 0;
        }
        GameEngine.recordKey(keyCode);
        if (!GameEngine.isFireKey(keyCode) && !GameEngine.messageKeyPressed(keyCode)
            && !GameEngine.dialogKeyPressed(keyCode) && !GameEngine.menuOverlayKeyPressed(keyCode)) {
            switch (state) {
                case 2:
                    GameEngine.titleKeyPressed(keyCode);
                    return;
                case 3:
                    GameEngine.menuKeyPressed(keyCode);
                    return;
                case 4:
                    if (!GameEngine.gameKeyPressed(keyCode)) GameEngine.gameActionKeyPressed(keyCode);
                    return;
                case 6:
                    GameEngine.infoKeyPressed(keyCode);
                    return;
                default:
                    break;
            }
        }
    }

    public void keyPressed(int keyCode) {
        GameEngine.queueKeyEvent(0, keyCode);
    }

    /**
     * True when text input, the menu overlay, a dialog or a message box is showing.
     */
    public static boolean isOverlayActive() {
        if (!GameEngine.isInputActive() && !GameEngine.isMenuOverlayVisible()
            && GameEngine.activeDialog == null && GameEngine.messageBox == null) {
            return false;
        }
        return true;
    }

    /**
     * Repeats a held key first after 500 ms and then every 100 ms, giving it to the input handler
     * and to the dialog only if input did not take it.
     */
    public static void handleKeyRepeat() {
        if (pressedKey == 0) return;
        long now = System.currentTimeMillis();
        if (now - lastRepeatTime < repeatDelay) return;
        lastRepeatTime = now;
        repeatDelay = 100;
        if (!GameEngine.repeatInputKey()) GameEngine.repeatDialogKey();
    }

    /**
     * Switches state, restarting the timer and clearing stateData. Entering state 3 resets the
     * menu and, on screen id 125 with pendingResume at 1, asks once whether to load saved game 0,
     * otherwise clearing bit 0 of flags. Every other state stops sound. refreshState runs last so
     * the new state is drawn.
     */
    public static void setState(int newState) {
        state = newState;
        resetTimer();
        GameEngine.stateData = null;
        if (state == 2) GameEngine.enterTitle();
        if (state == 3) {
            GameEngine.menuIndex = 0;
            GameEngine.alertActive = false;
            GameEngine.menuOffset = 0;
            if (pendingResume == 1 && GameEngine.getScreenId(GameEngine.currentScreen) == 125) {
                pendingResume = 0;
                if (GameEngine.showConfirm(GameEngine.getText(37), GameEngine.getText(161))) {
                    GameEngine.loadSavedGame(0);
                    GameEngine.playSound(44);
                } else {
                    GameEngine.flags &= ~(1L << 0);
                }
            }
        } else {
            GameEngine.stopSound();
        }
        if (state == 6) GameEngine.enterInfo();
        if (state == 8) GameEngine.resultData = null;
        if (state > 2 && GameEngine.dragItem != null) {
            GameEngine.dragX = 0;
            GameEngine.dragY = 0;
        }
        refreshState();
    }

    /**
     * Sets the screen before setState(3), so the menu checks in setState see the new screen.
     */
    public static void showScreen(int screen) {
        GameEngine.setScreen(screen, true);
        setState(3);
    }

    /**
     * Called when the canvas is hidden. A game running with no overlay is saved and replaced by
     * menu screen 126, so the player returns to that screen.
     */
    public static void pause() {
        if (!initialized) return;
        paused = true;
        GameEngine.stopSound();
        if (state == 4 && !isOverlayActive()) {
            GameEngine.saveGame();
            showScreen(126);
        }
        clearKeys();
    }

    /**
     * Copies the overlay buffer, if created, to the given Graphics at the top left.
     */
    public static void drawOverlay(Graphics graphics) {
        if (overlayBuffer != null) {
            graphics.drawImage(overlayBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
