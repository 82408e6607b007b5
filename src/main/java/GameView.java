/*
 * Runs a full-screen 132 by 176 game canvas as a numeric state machine. Each update() call
 * dispatches on state to one screen's update and draw pair, then flushes the off-screen buffer.
 * Key callbacks turn key codes into bits in keyState, and keyPending marks a press the menus have
 * not consumed yet. The update methods read those bits, move the shared cursor and set state,
 * previousState and returnState. State 7 is the loading step between menus and a race:
 * previousState selects which RaceTrack to dispose or build, and returnState is where it goes
 * afterwards. While transitioning is true, an animated metal dial slides over the screen and the
 * screen content is drawn only after the animation ends.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every centring, clipping and fill in this class uses the fixed 132 by 176 size rather than the
 * canvas size.
 */
public final class GameView extends GameCanvas {
    /**
     * Set in the constructor; vibrate does nothing while it is still null.
     */
    public static Display display;
    private static Random random;
    /**
     * Used by collectGarbage together with System.gc.
     */
    private static final Runtime runtime;
    /**
     * Suffixes for the quad image resources; an index into this array is the value stored in
     * quadColor and shown at the same cursor in the quad choice.
     */
    private static final String[] colorNames;
    private Graphics graphics;
    private GameMIDlet midlet;
    /**
     * state is the current screen code; previousState chooses the branch taken in updateFade;
     * returnState is where state 7 goes when it finishes; cursor is shared by every screen and
     * most screen changes reset it to 0.
     */
    private int state, previousState, returnState, cursor;
    /**
     * While transitioning is true the dial animates and screen content is hidden; slidingIn gives
     * the direction animateDial moves the two dial halves.
     */
    private boolean transitioning = true, slidingIn;
    public Image loadingImage;
    public Image[] quadImages;
    public char[][] menuLabels, subLabels, choiceLabels;
    public char[] lockedText, titleText, subtitleText;
    public char[][] statLabels;
    public char[] resultText, nameEntryText, checkpointText, finishText;
    public char[][] menuItems;
    private String introSource, helpSource;
    private String[] levelDescriptionSources, resultSources;
    private char[][] quadNames;
    private String[] introLines, helpLines;
    private String[][] levelDescriptions, resultLines;
    /**
     * levelCount is how many levels can be picked, and lastCursor set to -1 makes
     * drawScrollingText recentre its text on the next frame.
     */
    private int topLimit, bottomLimit, blink, chosenLevel, levelCount, textX, lastCursor = -1, resultIndex;
    /**
     * Y positions of the upper and lower halves of the metal frame, moved 8 pixels per frame by
     * animateDial.
     */
    private int dialTop, dialBottom;
    private boolean scrollRight = true;
    public SpriteAnimation mainLogo, challengeLogo, lightning, metalFrame, arrows, dial;
    public Image selectionBanner;
    private int barX, barY, barWidth;
    /**
     * Filled through setValue: index 0 is the race outcome, where 0 unlocks the next level and
     * allows a record, and index 4 is the score compared with the stored record.
     */
    private int[] statValues;
    private int scrollOffset;
    private RaceTrack level;
    private char[] nameLetters;
    /**
     * Name and score of the stored record for the chosen level, loaded in updateLevelPicker and
     * shown on the briefing.
     */
    private char[] recordName, recordScore;
    /**
     * Index into colorNames chosen on the quad choice screen and passed to the RaceTrack
     * constructor.
     */
    private static int quadColor;
    /**
     * Three 0 or 1 toggles flipped by the menus; subLabels[options[i]] shows each one, and vibrate
     * runs only while options[2] is 0.
     */
    public static int[] options;
    /**
     * Volatile so that bits written by the key callbacks are seen by whichever thread calls
     * update.
     */
    private volatile int keyState;
    private boolean keyPending;

    /**
     * Builds one image per suffix through loadQuadImage, all sharing the same prefix data and
     * trailer resources.
     */
    public static final Image[] loadImages(String prefix, String[] suffixes) {
        Image[] images = new Image[suffixes.length];
        for (int i = 0; i < suffixes.length; i++) {
            images[i] = loadQuadImage(prefix, suffixes[i]);
        }
        return images;
    }

    public GameView(GameMIDlet midlet) {
        // Passing false keeps key events enabled, so keyPressed and keyReleased are called and
        // keep keyState up to date.
        super(false);
        // Five spaces (code 32) make up the blank name; updateNameEntry keeps the cursor in 0..4
        // to match the array length.
        nameLetters = new char[]{32, 32, 32, 32, 32};
        statValues = new int[5];
        // drawOptions moves the selected options line by this many pixels on every other frame.
        scrollOffset = -4;
        blink = 0;
        keyState = 0;
        keyPending = false;
        level = null;
        Font.getDefaultFont();
        super.setFullScreenMode(true);
        graphics = super.getGraphics();
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        // Levels whose index is below this stored count can be selected in the level picker.
        levelCount = ArenaStorage.readLevel();
        // State 0 only hands over to the logo state 6 on the first update.
        state = 0;
    }

    public final void update() {
        // Outside the race, a press that arrives while the dial animates is dropped every frame,
        // so it cannot act on a screen that is not yet shown.
        if (transitioning && state != 80) {
            keyPending = false;
        }
        switch (state) {
            case 0:
                state = 6;
                return;
            case 2:
                // Music is stopped before the midlet is asked to exit; break is reached only from
                // state 2.
                MidiPlayer.stop();
                midlet.exitGame();
                break;
            case 3:
                // The pause menu is painted over the current race frame, so level.paint must run
                // before drawOptions.
                updateOptions();
                level.paint(graphics);
                drawOptions(graphics);
                super.flushGraphics();
                return;
            case 4:
                return;
            case 5:
                showSplash();
                return;
            case 6:
                // The logo plays inside this call, blocking until LogoAnimation.update reports
                // completion and pausing 20 ms per frame.
                LogoAnimation.initScreen(132, 176);
                while (!LogoAnimation.update()) {
                    LogoAnimation.render(graphics);
                    super.flushGraphics();
                    sleep(20L);
                }
                // The logo resources are released before moving to the splash state 5.
                LogoAnimation.release();
                state = 5;
                return;
            case 7:
                updateFade();
                return;
            case 8:
                updateMainMenu();
                drawMainMenu(graphics);
                super.flushGraphics();
                return;
            case 9:
                updateLevelPicker();
                drawLevelPicker(graphics);
                super.flushGraphics();
                return;
            case 10:
                updateIntro();
                drawIntro(graphics);
                super.flushGraphics();
                return;
            case 11:
                updateHelp();
                drawHelp(graphics);
                super.flushGraphics();
                return;
            case 12:
                updateBriefing();
                drawBriefing(graphics);
                super.flushGraphics();
                return;
            case 13:
                updateQuadChoice();
                drawQuadChoice(graphics);
                super.flushGraphics();
                return;
            case 14:
                updateNameEntry();
                drawNameEntry(graphics);
                super.flushGraphics();
                return;
            case 15:
                updateStats();
                drawStats(graphics);
                super.flushGraphics();
                return;
            case 16:
                updateResult();
                drawResult(graphics);
                super.flushGraphics();
                return;
            case 80:
                // A new press that sets bit 8192 opens the pause menu; the bit is cleared so the
                // same hold is not read again.
                if (keyPending && (keyState & 8192) != 0) {
                    keyState &= -8193;
                    state = 3;
                    keyPending = false;
                    return;
                }
                // Otherwise the full keyState goes to the level every frame, so held keys keep
                // acting here, unlike on the menus, which wait for keyPending.
                level.update(keyState);
                level.updateScroll();
                level.paint(graphics);
                super.flushGraphics();
                return;
            default:
                break;
        }
    }

    /**
     * unloadGraphics releases the dial sprites without null checks, so this needs loadGraphics to
     * have run since the last unload.
     */
    public final void release() {
        if (level != null) {
            level.dispose();
            level = null;
        }
        unloadGraphics();
        clearLoading();
    }

    public final void render(Graphics graphics) {
        // The whole screen is filled with the background colour every frame before any screen
        // draws on it.
        graphics.setColor(416411);
        graphics.setClip(0, 0, 132, 176);
        graphics.fillRect(0, 0, 132, 176);
        if (!transitioning) {
            // The text screens (intro, help, briefing, stats, result) and any frame that is still
            // transitioning show no lightning; all other screens advance it by one frame.
            switch (state) {
                case 10:
                case 11:
                case 12:
                case 15:
                case 16:
                    return;
                default:
                    graphics.setClip(0, 0, 132, 176);
                    lightning.nextFrame();
                    lightning.draw(graphics);
                    break;
            }
        }
    }

    public final void showResults() {
        // Ends a race through state 7: with previousState 80, updateFade disposes the level,
        // reloads the menu graphics and opens the stats screen 15.
        state = 7;
        returnState = 15;
        previousState = 80;
    }

    // Maps a device key code to one of the internal key bits.
    private final int mapKey(int keyCode) {
        // The case labels -4, -1, 35, 42, 48, 49, 51, 55 and 57 match directly even though default
        // comes before them. Any other code goes through the game action, then the key name, and
        // gives 32768 if neither matches. For example '#' (35) gives 1024 and '1' (49) gives 32.
        switch (keyCode) {
            case -4:
                return 16384;
            default:
                // MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE map to bits 4, 1, 2, 8 and 16;
                // GAME_A maps to 8192 and GAME_B to 16384.
                switch (super.getGameAction(keyCode)) {
                    case 1:
                        return 4;
                    case 2:
                        return 1;
                    case 5:
                        return 2;
                    case 6:
                        return 8;
                    case 8:
                        return 16;
                    case 9:
                        return 8192;
                    case 10:
                        return 16384;
                    default:
                        String keyName;
                        // Key names are device strings, so these checks only help devices that
                        // report these exact names.
                        if ((keyName = super.getKeyName(keyCode)).equals("SOFT1")) {
                            return 8192;
                        }
                        if (keyName.equals("SOFT2")) {
                            return 16384;
                        }
                        if (keyName.equals("SELECT")) {
                            return 16;
                        }
                        if (keyName.equals("UP")) {
                            return 4;
                        }
                        if (keyName.equals("DOWN")) {
                            return 8;
                        }
                        if (keyName.equals("LEFT")) {
                            return 1;
                        }
                        if (keyName.equals("RIGHT")) {
                            return 2;
                        }
                        return 32768;
                }
            case -1:
                return 8192;
            case 35:
                return 1024;
            case 42:
                return 4096;
            case 48:
                return 2048;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
        }
    }

    protected final void keyPressed(int keyCode) {
        // OR-ing keeps several held keys active at once; keyPending marks that a press is waiting
        // for a menu.
        keyPending = true;
        keyState |= mapKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Only this key's bit is cleared, but keyPending is cleared too, so a press that is
        // released before the next update is never seen by the menus.
        keyPending = false;
        keyState &= ~mapKey(keyCode);
    }

    private final void updateFade() {
        // The branch is chosen by the screen that entered state 7, and the destination comes from
        // returnState.
        switch (previousState) {
            case 3:
                // Leaving a race from the pause menu: stats are reported before disposal, and the
                // menu graphics are reloaded between loading bar steps before returning to
                // returnState, which updateOptions set to 8.
                level.reportStats();
                level.dispose();
                level = null;
                collectGarbage();
                loadLoading();
                MidiPlayer.stop();
                drawLoading(graphics, 100);
                drawLoading(graphics, 75);
                drawLoading(graphics, 50);
                loadGraphics();
                drawLoading(graphics, 25);
                drawLoading(graphics, 5);
                state = returnState;
                MidiPlayer.play(0);
                break;
            case 13:
                // Leaving the quad choice: the dial keeps animating until transitioning ends.
                // Only then are the menu graphics unloaded and the RaceTrack built with the chosen
                // quad and level.
                render(graphics);
                drawDial(graphics);
                super.flushGraphics();
                if (!transitioning) {
                    MidiPlayer.stop();
                    unloadGraphics();
                    collectGarbage();
                    loadLoading();
                    drawLoading(graphics, 5);
                    drawLoading(graphics, 25);
                    drawLoading(graphics, 75);
                    resetValues();
                    // statValues is cleared just before the level is built, so the results the
                    // race reports start from zero.
                    level = new RaceTrack(this, 4, quadColor, chosenLevel);
                    drawLoading(graphics, 95);
                    drawLoading(graphics, 100);
                    state = returnState;
                    MidiPlayer.play(1);
                    return;
                }
                break;
            case 80:
                // Race finished through showResults: like the pause exit, but transitioning is set
                // so the stats screen 15 opens with the dial animation.
                MidiPlayer.stop();
                level.reportStats();
                level.dispose();
                level = null;
                loadLoading();
                drawLoading(graphics, 100);
                drawLoading(graphics, 75);
                drawLoading(graphics, 50);
                loadGraphics();
                drawLoading(graphics, 25);
                drawLoading(graphics, 5);
                state = returnState;
                transitioning = true;
                MidiPlayer.play(0);
                return;
            default:
                break;
        }
    }

    private final void resetValues() {
        for (int i = 0; i < 5; i++) {
            statValues[i] = 0;
        }
    }

    /**
     * Frame 0 of metalFrame is the upper half and frame 1 the lower half. They are centred
     * horizontally and moved first while transitioning. The dial cells then add a top strip, a
     * bottom strip and the same side cell on the left and right edges.
     */
    private final void drawDial(Graphics graphics) {
        int left = (132 - metalFrame.getCellWidth()) / 2;
        if (transitioning) {
            animateDial(graphics);
            metalFrame.drawFrame(graphics, left, dialTop, 0);
            metalFrame.drawFrame(graphics, left, dialBottom, 1);
        } else {
            metalFrame.drawFrame(graphics, left, dialTop, 0);
            metalFrame.drawFrame(graphics, left, dialBottom, 1);
        }
        dial.drawFrame(graphics, 0, 0, 0);
        dial.drawFrame(graphics, 0, 176 - dial.getFrameHeight(1), 1);
        dial.drawFrame(graphics, 0, dial.getFrameHeight(0), 2);
        dial.drawFrame(graphics, 132 - dial.getFrameWidth(2), dial.getFrameHeight(0), 2);
    }

    public static final int randomInt(int bound) {
        // The remainder of nextInt can be negative, so abs brings it into 0..bound-1; for example
        // -7 % 3 is -1, which gives 1. A bound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * When slidingIn is true, the halves close 8 pixels per frame until dialTop reaches topLimit;
     * they are then pinned at topLimit and 88 and transitioning ends. Otherwise they open. With a
     * cell height of 40 (limits 48 and 128), opening from 48/88 takes five frames to reach 8/128.
     * At that point text screens stop with the dial open, and the other screens switch to closing
     * it again.
     */
    public final void animateDial(Graphics graphics) {
        if (slidingIn) {
            dialTop += 8;
            dialBottom -= 8;
            if (dialTop >= topLimit) {
                transitioning = false;
                slidingIn = false;
                dialTop = topLimit;
                // 88 is half the 176 screen height, so the closed halves meet at the centre.
                dialBottom = 88;
                return;
            }
        } else {
            dialTop -= 8;
            dialBottom += 8;
            if (dialTop <= topLimit && dialBottom >= bottomLimit) {
                switch (state) {
                    case 10:
                    case 11:
                    case 12:
                    case 15:
                    case 16:
                        transitioning = false;
                        return;
                    default:
                        slidingIn = true;
                        break;
                }
            }
        }
    }

    public final void setValue(int index, int value) {
        // index must be 0..4, the size of statValues.
        statValues[index] = value;
    }

    private final void showSplash() {
        // The splash stays up for 1.5 s, and each drawLoading call below adds a 150 ms pause.
        Image image = loadImage("splash");
        graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        super.flushGraphics();
        collectGarbage();
        sleep(1500L);
        // The loading image must be loaded before the first drawLoading call, because that call
        // measures the bar from it.
        loadLoading();
        drawLoading(graphics, 5);
        for (int i = 5; i < 60; i += 5) {
            drawLoading(graphics, i);
        }
        // Fonts are loaded before loadTexts because wrapText measures words with
        // TextRenderer.textWidth.
        TextRenderer.loadFonts();
        drawLoading(graphics, 65);
        loadTexts();
        drawLoading(graphics, 80);
        loadGraphics();
        drawLoading(graphics, 90);
        // Starts the dial closed, as animateDial leaves it after sliding in.
        dialTop = topLimit;
        dialBottom = 88;
        MidiPlayer.play(0);
        drawLoading(graphics, 100);
        // Forces the main menu label to be centred on its first frame.
        lastCursor = -1;
        state = 8;
    }

    public final void loadLoading() {
        loadingImage = loadImage("loading");
    }

    public static final Image loadImage(String name) {
        // Returns null when the PNG cannot be read; loadGraphics calls methods on its results
        // directly, so each image it names must be present.
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException ex) {
            System.out.println("error: " + name);
            ex.printStackTrace();
            return null;
        }
    }

    public final void loadGraphics() {
        selectionBanner = loadImage("nume-selectie");
        Image arrowsImage = loadImage("nume-arrows");
        // The arrows sheet holds two frames stacked vertically: frame 0 is drawn above the name
        // slot and frame 1 below it.
        arrows = new SpriteAnimation(arrowsImage, arrowsImage.getWidth(), arrowsImage.getHeight() / 2);
        Image dialImage = loadImage("cadran");
        // The dial sheet is cut into three cells. Cell 0 is the top 132 by 30 strip, and cell 1 is
        // the rest of the left 132 columns below y 30. Cell 2 is the part to the right of x 132,
        // with height 176 minus the sheet height. For example, a 142 by 146 sheet gives a 10 by 30
        // side cell.
        int[] dialOffsets = new int[]{0, 0, 0};
        int[] dialAnchorX = new int[]{0, 0, 132};
        int[] dialAnchorY = new int[]{0, 0, 0};
        dialAnchorY[1] = 30;
        int[] dialWidths = new int[]{132, 132, dialImage.getWidth() - 132};
        int[] dialHeights = new int[]{dialAnchorY[1], dialImage.getHeight() - dialAnchorY[1], 176 - dialImage.getHeight()};
        dial = new SpriteAnimation(dialImage, dialOffsets.length, dialOffsets, dialOffsets, dialAnchorX, dialAnchorY, dialWidths, dialHeights);
        Image metalImage = loadImage("cadran-metal");
        metalFrame = new SpriteAnimation(metalImage, metalImage.getWidth(), metalImage.getHeight() / 2);
        // The limits are one cell height either side of the screen centre 88; animateDial stops
        // against them.
        bottomLimit = 88 + metalFrame.getCellHeight();
        topLimit = 88 - metalFrame.getCellHeight();
        Image lightningImage = loadImage("lightning");
        // Six hand-set rectangles from the lightning sheet, all using zero offsets; the sprite is
        // centred on screen once.
        int[] zeros = new int[]{0, 0, 0, 0, 0, 0};
        int[] xs = new int[]{0, 100, 0, 100, 186, 199};
        int[] ys = new int[]{0, 0, 59, 74, 74, 0};
        int[] ws = new int[]{100, 99, 100, 86, 104, 106};
        int[] hs = new int[]{59, 74, 73, 62, 46, 74};
        lightning = new SpriteAnimation(lightningImage, zeros.length, zeros, zeros, xs, ys, ws, hs);
        lightning.setPosition((132 - lightning.getCellWidth()) / 2, (176 - lightning.getCellHeight()) / 2);
        // The logos and quad images are loaded last, and each loader skips its image when it is
        // already present.
        loadMainLogo();
        loadChallengeLogo();
        loadQuads();
    }

    public final void unloadGraphics() {
        // The loading image is not touched here; release clears it separately.
        dial.release();
        selectionBanner = null;
        arrows.release();
        metalFrame.release();
        metalFrame = null;
        lightning.release();
        lightning = null;
        dial = null;
        arrows = null;
        freeBackgrounds();
    }

    public static final void collectGarbage() {
        // Both collectors are requested and the thread yields, giving the VM a chance to collect
        // before the next large allocation.
        runtime.gc();
        System.gc();
        Thread.yield();
    }

    private final void freeBackgrounds() {
        // Each logo and the quad images may already be absent, so each is null-checked before
        // release.
        if (mainLogo != null) {
            mainLogo.release();
            mainLogo = null;
        }
        if (quadImages != null) {
            for (int i = 0; i < quadImages.length; i++) {
                quadImages[i] = null;
            }
            quadImages = null;
        }
        if (challengeLogo != null) {
            challengeLogo.release();
            challengeLogo = null;
        }
        collectGarbage();
    }

    private final void loadChallengeLogo() {
        if (challengeLogo == null) {
            Image image = loadImage("logo_challenge_0");
            // The challenge logo sheet is a 5 by 2 grid of cells; drawLevelPicker shows the cell
            // that matches the cursor.
            challengeLogo = new SpriteAnimation(image, image.getWidth() / 5, image.getHeight() / 2);
            challengeLogo.setPosition((132 - challengeLogo.getCellWidth()) / 2, (176 - challengeLogo.getCellHeight()) / 2);
        }
    }

    private final void loadMainLogo() {
        if (mainLogo == null) {
            Image image = loadImage("logo_main_0");
            // Seven cells in one row; drawMainLogo shows the cell that matches the main menu
            // cursor.
            mainLogo = new SpriteAnimation(image, image.getWidth() / 7, image.getHeight());
        }
    }

    private final void loadQuads() {
        // Loads one image per entry in colorNames, in the same order, so quadImages[quadColor]
        // matches the chosen colour.
        if (quadImages == null) {
            int length = colorNames.length;
            quadImages = new Image[length];
            for (int i = 0; i < length; i++) {
                quadImages[i] = loadQuadImage("quad", colorNames[i]);
            }
        }
    }

    // Builds a PNG from a per-colour header, shared image data and a shared trailer.
    public static final Image loadQuadImage(String prefix, String suffix) {
        // For prefix "quad" and suffix "red" this reads quad_red_header.bin, quad_data.bin and
        // quad_end.bin. Only the header differs between colours.
        byte[] header = readResourceBytes(prefix + "_" + suffix + "_header.bin");
        byte[] data = readResourceBytes(prefix + "_data.bin");
        byte[] end = readResourceBytes(prefix + "_end.bin");
        int total;
        // The parts are copied back to back; for example, headers of 40 bytes, data of 900 and an
        // end of 12 give a 952 byte array, which is decoded as one image.
        byte[] combined = new byte[total = header.length + data.length + end.length];
        System.arraycopy(header, 0, combined, 0, header.length);
        System.arraycopy(data, 0, combined, header.length, data.length);
        System.arraycopy(end, 0, combined, header.length + data.length, end.length);
        return Image.createImage(combined, 0, total);
    }

    private static final byte[] readResourceBytes(String path) {
        byte[] bytes = null;
        try {
            // The resource must exist, since only IOException is caught. Its content is whatever a
            // single read returns into a 10000 byte buffer, trimmed to the count read.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/" + path);
            byte[] buffer = new byte[10000];
            int count;
            bytes = new byte[count = resourceAsStream.read(buffer)];
            System.arraycopy(buffer, 0, bytes, 0, count);
            resourceAsStream.close();
        } catch (IOException ex) {
        }
        return bytes;
    }

    public final void loadTexts() {
        // loadData must fill the source strings first; every text is wrapped to 92 pixels in font
        // 1.
        loadData("/lng.en");
        introLines = wrapText(92, introSource, 1);
        // Help lines come from helpSource, the last string in the file, and introLines from the
        // one before it.
        helpLines = wrapText(92, helpSource, 1);
        levelDescriptions = new String[levelDescriptionSources.length][];
        for (int i = 0; i < levelDescriptionSources.length; i++) {
            levelDescriptions[i] = wrapText(92, levelDescriptionSources[i], 1);
        }
        resultLines = new String[resultSources.length][];
        for (int i = 0; i < resultSources.length; i++) {
            resultLines[i] = wrapText(92, resultSources[i], 1);
        }
        // After wrapping, only the line arrays are kept; the source strings are dropped.
        introSource = null;
        helpSource = null;
        levelDescriptionSources = null;
        resultSources = null;
    }

    // Splits text into lines no wider than maxWidth; a "|" word starts a new line.
    private final String[] wrapText(int maxWidth, String text, int fontIndex) {
        // Appending a space makes every word end with one, so each loop pass cuts off exactly one
        // word. The first word starts the first line. Each later word joins the last line if the
        // joined width stays within maxWidth, or else starts a new line. For example, if "GO FAST"
        // fits but "GO FAST NOW" measures 100 pixels against 92, the result is ["GO FAST", "NOW"].
        Vector lines = new Vector<String>();
        String joined;
        int firstSpace = (joined = text + " ").indexOf(" ");
        lines.addElement(joined.substring(0, firstSpace));
        int nextSpace;
        for (String rest = joined.substring(firstSpace + 1, joined.length()); rest.length() > 0; rest = rest.substring(nextSpace + 1, rest.length())) {
            nextSpace = rest.indexOf(" ");
            String word = rest.substring(0, nextSpace);
            String last = lines.lastElement().toString();
            // A "|" word adds an empty line, and the next word is joined to it after a space.
            if (word.equals("|")) {
                lines.addElement("");
            } else {
                if (TextRenderer.textWidth((last + " " + word).toCharArray(), fontIndex) > maxWidth) {
                    lines.addElement(word);
                } else {
                    int lastIndex = lines.size() - 1;
                    lines.setElementAt(last + " " + word, lastIndex);
                }
            }
        }
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++) {
            result[j] = lines.elementAt(j).toString();
        }
        return result;
    }

    public final void loadData(String path) {
        // The tables are read in a fixed order that must match the file. Any exception is printed
        // and ends the load, so fields already read keep their values and the rest stay as they
        // were.
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            menuLabels = readCharMatrix(stream);
            subLabels = readCharMatrix(stream);
            choiceLabels = readCharMatrix(stream);
            quadNames = readCharMatrix(stream);
            menuItems = readCharMatrix(stream);
            statLabels = readCharMatrix(stream);
            char[][] resultData = readCharMatrix(stream);
            // The result table must have at least 6 rows and the briefing table at least 10, or an
            // exception aborts the rest of the load.
            resultSources = new String[]{new String(resultData[0]), new String(resultData[1]), new String(resultData[2]), new String(resultData[3]), new String(resultData[4]), new String(resultData[5])};
            char[][] briefingData = readCharMatrix(stream);
            levelDescriptionSources = new String[10];
            for (int i = 0; i < 10; i++) {
                levelDescriptionSources[i] = new String(briefingData[i]);
            }
            lockedText = readCharArray(stream);
            // This string is read only to move past it; its value is not kept.
            readCharArray(stream);
            titleText = readCharArray(stream);
            subtitleText = readCharArray(stream);
            resultText = readCharArray(stream);
            nameEntryText = readCharArray(stream);
            checkpointText = readCharArray(stream);
            finishText = readCharArray(stream);
            introSource = new String(readCharArray(stream));
            helpSource = new String(readCharArray(stream));
            stream.close();
            collectGarbage();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * The length is a signed 16-bit value, followed by one unsigned byte per character, so each
     * character is 0..255. Returns null if reading fails.
     */
    public final char[] readCharArray(DataInputStream stream) {
        char[] result = null;
        try {
            char[] chars = new char[stream.readShort()];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) stream.readUnsignedByte();
            }
            result = chars;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public final char[][] readCharMatrix(DataInputStream stream) {
        char[][] matrix = null;
        try {
            // The matrix is assigned before the rows are read, so a read failure returns it with
            // the remaining rows left null.
            matrix = new char[stream.readShort()][];
            for (int i = 0; i < matrix.length; i++) {
                char[] row = new char[stream.readShort()];
                for (int j = 0; j < row.length; j++) {
                    row[j] = (char) stream.readUnsignedByte();
                }
                matrix[i] = row;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return matrix;
    }

    public final void drawLoading(Graphics graphics, int percent) {
        // Only the first call after loadLoading draws the image and measures the bar. It then
        // drops the image, so later calls draw just the bar with the stored geometry. For a 110
        // pixel image, the inset is 10, barWidth is 90 and barX is 21.
        if (loadingImage != null) {
            barWidth = loadingImage.getWidth() - loadingImage.getWidth() / 11 * 2;
            barX = (132 - loadingImage.getWidth()) / 2 + loadingImage.getWidth() / 11;
            barY = centerY(0);
            graphics.drawImage(loadingImage, centerX(loadingImage.getWidth()), centerY(loadingImage.getHeight()), 0);
            clearLoading();
        }
        graphics.setColor(16777215);
        graphics.fillRect(barX, barY - 3, barWidth, 4);
        graphics.setColor(65280);
        // The filled part scales with percent; for example, 90 * 25 / 100 gives 22 pixels.
        graphics.fillRect(barX, barY - 3, barWidth * percent / 100, 4);
        super.flushGraphics();
        collectGarbage();
        // Every step blocks for 150 ms after flushing, so each loading sequence takes at least
        // that long per step.
        sleep(150L);
    }

    public final void clearLoading() {
        loadingImage = null;
    }

    public static final int centerX(int size) {
        return (132 - size) / 2;
    }

    public static final int centerY(int size) {
        return (176 - size) / 2;
    }

    public static final void sleep(long millis) {
        // Non-positive durations return at once; an interrupt just ends the sleep early.
        if (millis <= 0L) {
            return;
        }
        try {
            Thread.sleep(millis);
            return;
        } catch (InterruptedException ex) {
            return;
        }
    }

    /**
     * The title is at y 36, then the record name and score centred together with a 4 pixel gap,
     * then the subtitle, then the level's description lines down to y 140, starting at the cursor.
     */
    public final void drawBriefing(Graphics graphics) {
        render(this.graphics);
        if (!transitioning) {
            TextRenderer.drawText(graphics, titleText, centerX(TextRenderer.textWidth(titleText, 1)), 36, 1);
            int nameWidth = TextRenderer.textWidth(recordName, 1);
            int nameX = centerX(nameWidth + TextRenderer.textWidth(recordScore, 1));
            int rowY = 36 + TextRenderer.fontHeight(1);
            TextRenderer.drawText(graphics, recordName, nameX, rowY, 1);
            TextRenderer.drawText(graphics, recordScore, nameX + nameWidth + 4, rowY, 1);
            int nextRowY = rowY + TextRenderer.fontHeight(0);
            TextRenderer.drawText(graphics, subtitleText, centerX(TextRenderer.textWidth(subtitleText, 1)), nextRowY, 1);
            drawList(graphics, nextRowY + TextRenderer.fontHeight(1), 140, 1, levelDescriptions[chosenLevel]);
        }
        drawDial(graphics);
    }

    private final void drawList(Graphics graphics, int top, int bottom, int font, String[] items) {
        graphics.setClip(0, 0, 132, 176);
        int count = items.length;
        int lineHeight = TextRenderer.fontHeight(font);
        // The cursor is the first line shown, and as many whole lines as fit are drawn, each
        // centred. For example, top 79, bottom 158 and a 12 pixel line give 6 rows.
        int rows = (bottom - top) / lineHeight;
        int y = top;
        int first = cursor;
        int end;
        if ((end = cursor + rows) > count) {
            end = count;
        }
        graphics.setClip(0, 0, 132, 176);
        int index = first;
        int row = 0;
        while (index < end) {
            int x = (132 - TextRenderer.textWidth(items[index].toCharArray(), font)) / 2;
            TextRenderer.drawText(graphics, items[index].toCharArray(), x, y + row * lineHeight, font);
            index++;
            row++;
        }
    }

    public final void updateBriefing() {
        // Up and down scroll the description. Bit 8192 goes back to the level picker, and select
        // goes to the quad choice. Both set slidingIn so the open dial closes over the next
        // screen.
        if (keyPending) {
            lastCursor = -1;
            if ((keyState & 4) != 0 && cursor > 0) {
                cursor--;
            }
            if ((keyState & 8) != 0 && cursor < levelDescriptions[chosenLevel].length - 1) {
                cursor++;
            }
            if ((keyState & 8192) != 0) {
                keyState &= -8193;
                transitioning = true;
                slidingIn = true;
                previousState = state;
                returnState = state;
                state = 9;
                cursor = 0;
            }
            // Checked after the back key, so if both are set in the same frame, the quad choice
            // wins.
            if ((keyState & 16) != 0 || (keyState & 128) != 0) {
                transitioning = true;
                slidingIn = true;
                previousState = state;
                returnState = state;
                state = 13;
                cursor = 0;
            }
            keyPending = false;
        }
    }

    public final void drawLevelPicker(Graphics graphics) {
        render(this.graphics);
        if (!transitioning) {
            // The logo cell follows the cursor for every level, including locked ones.
            challengeLogo.setFrame(cursor);
            challengeLogo.draw(graphics);
            drawDial(graphics);
            // Levels at or beyond levelCount are still locked: they show lockedText and cannot be
            // selected.
            drawScrollingText(graphics, cursor < levelCount ? choiceLabels[cursor] : lockedText, 0);
            return;
        }
        drawDial(graphics);
    }

    /**
     * The label sits in the bottom dial strip and is clipped to x 25..107. On main menu items 1 to
     * 3, the label for that item's option is drawn 5 pixels after the text.
     */
    public final void drawScrollingText(Graphics graphics, char[] text, int font) {
        graphics.setClip(0, 0, 132, 176);
        int lineY = 176 - dial.getFrameHeight(1) / 3;
        int textWidth = TextRenderer.textWidth(text, font);
        int extraWidth = 0;
        if (state == 8 && cursor > 0 && cursor < 4) {
            extraWidth = TextRenderer.textWidth(subLabels[options[cursor - 1]], font);
            textWidth += extraWidth;
        }
        // Text that fits stays centred. Wider text moves left 1 pixel per frame until its right
        // end reaches 107, then right until its left edge reaches 25, and repeats. For example, a
        // width of 100 starts at x 16, moves to 7, then back to 25.
        if (lastCursor != cursor) {
            lastCursor = cursor;
            textX = centerX(textWidth);
        } else {
            if (scrollRight && textX + textWidth > 107) {
                textX--;
            } else {
                scrollRight = false;
            }
            if (!scrollRight && textX < 25) {
                textX++;
            } else {
                scrollRight = true;
            }
        }
        graphics.clipRect(25, lineY - 2, 82, TextRenderer.fontHeight(0));
        TextRenderer.drawText(graphics, text, textX, lineY + 5, font);
        if (state == 8 && cursor > 0 && cursor < 4) {
            TextRenderer.drawText(graphics, subLabels[options[cursor - 1]], textX + textWidth - extraWidth + 5, lineY + 5, font);
        }
        graphics.setClip(0, 0, 132, 176);
    }

    public final void updateLevelPicker() {
        // Left and right move through choiceLabels. Selecting works only on an unlocked level, and
        // it loads that level's record before showing the briefing. Bit 8192 returns to the main
        // menu.
        if (keyPending) {
            lastCursor = -1;
            if ((keyState & 1) != 0 && cursor > 0) {
                cursor--;
            }
            if ((keyState & 2) != 0 && cursor < choiceLabels.length - 1) {
                cursor++;
            }
            if ((keyState & 16) != 0 || (keyState & 128) != 0) {
                if (cursor < levelCount) {
                    transitioning = true;
                    previousState = state;
                    returnState = state;
                    chosenLevel = cursor;
                    char[][] entry = ArenaStorage.loadEntry(cursor);
                    recordName = entry[0];
                    recordScore = entry[1];
                    state = 12;
                    cursor = 0;
                }
            }
            if ((keyState & 8192) != 0) {
                keyState &= -8193;
                transitioning = true;
                slidingIn = false;
                previousState = state;
                returnState = state;
                state = 8;
                cursor = 0;
            }
            keyPending = false;
        }
    }

    public final void drawStats(Graphics graphics) {
        render(this.graphics);
        if (!transitioning) {
            // Row 0 is centred at y 44. Each later row i is at x 13 and y 47 + i * gap, where gap
            // is half the font height plus 5. A 10 pixel font gives y 57, 67 and so on. Row 1
            // shows a marker for statValues[0]; the other rows show statValues[i - 1], so
            // statLabels can have at most 6 rows.
            int labelX = centerX(TextRenderer.textWidth(statLabels[0], 1));
            int rowGap = TextRenderer.fontHeight(1) / 2 + 5;
            TextRenderer.drawText(graphics, statLabels[0], labelX, 44, 1);
            for (int row = 1; row < statLabels.length; row++) {
                TextRenderer.drawText(graphics, statLabels[row], 13, 47 + row * rowGap, 1);
                if (row == 1) {
                    drawMarker(graphics, statValues[row - 1], 96, 47 + row * rowGap);
                } else {
                    TextRenderer.drawText(graphics, String.valueOf(statValues[row - 1]).toCharArray(), 92, 47 + row * rowGap, 1);
                }
            }
            drawDial(graphics);
            drawScrollingText(graphics, resultText, 0);
            return;
        }
        drawDial(graphics);
    }

    public final void drawMarker(Graphics graphics, int kind, int x, int y) {
        // Kind 0 draws a check mark and kind 1 a cross, each two pixels thick and centred near (x,
        // y); any other kind draws nothing.
        switch (kind) {
            case 0:
                graphics.setColor(65280);
                graphics.drawLine(x - 4, y - 4, x - 2, y + 4);
                graphics.drawLine(x - 5, y - 4, x - 3, y + 4);
                graphics.drawLine(x - 2, y + 4, x + 6, y - 6);
                graphics.drawLine(x - 3, y + 4, x + 5, y - 6);
                return;
            case 1:
                graphics.setColor(16711680);
                graphics.drawLine(x - 4, y - 4, x + 4, y + 4);
                graphics.drawLine(x - 5, y - 4, x + 3, y + 4);
                graphics.drawLine(x + 4, y - 4, x - 4, y + 4);
                graphics.drawLine(x + 3, y - 4, x - 5, y + 4);
                return;
            default:
                return;
        }
    }

    public final void updateStats() {
        if (keyPending) {
            lastCursor = -1;
            // The stored record score is parsed as a decimal integer, so it must hold digits only.
            // statValues[0] being 0 is the condition that the comment below describes.
            if ((keyState & 16) != 0 || (keyState & 16384) != 0) {
                // A new name is entered only when the score beats the stored record and
                // statValues[0] is 0. Either way, the result text index is the outcome (0 or 1)
                // plus 2 times a random 0..2, giving 0..5, which matches the 6 result entries.
                if (statValues[4] > Integer.parseInt(String.valueOf(ArenaStorage.loadEntry(chosenLevel)[1])) && statValues[0] == 0) {
                    state = 14;
                    slidingIn = false;
                    transitioning = true;
                } else {
                    state = 16;
                    resultIndex = statValues[0] == 0 ? 0 : 1;
                    resultIndex += 2 * randomInt(3);
                }
                previousState = 15;
            }
            keyPending = false;
        }
    }

    /**
     * Help lines fill y 79..158, and the bottom label reuses menuLabels[5], the main menu item
     * that opens help.
     */
    public final void drawHelp(Graphics graphics) {
        render(this.graphics);
        if (!transitioning) {
            drawList(graphics, 79, 158, 1, helpLines);
            drawDial(graphics);
            drawScrollingText(graphics, menuLabels[5], 0);
            return;
        }
        drawDial(graphics);
    }

    public final void updateHelp() {
        scrollList(helpLines);
    }

    /**
     * Shared by intro and help. Up and down move the first line shown, down to the last line.
     * Select returns to the main menu with the dial opening further and then closing.
     */
    private final void scrollList(String[] items) {
        if (keyPending) {
            lastCursor = -1;
            if ((keyState & 4) != 0 && cursor > 0) {
                cursor--;
            }
            if ((keyState & 8) != 0 && cursor < items.length - 1) {
                cursor++;
            }
            if ((keyState & 16) != 0) {
                previousState = 8;
                returnState = 8;
                state = 8;
                cursor = 0;
                transitioning = true;
                slidingIn = false;
            }
            keyPending = false;
        }
    }

    public final void drawResult(Graphics graphics) {
        render(this.graphics);
        if (!transitioning) {
            // resultIndex is 0..5, set by updateStats or updateNameEntry.
            drawList(graphics, 79, 158, 1, resultLines[resultIndex]);
        }
        drawDial(graphics);
    }

    public final void updateResult() {
        if (keyPending) {
            lastCursor = -1;
            // Select or bit 16384 returns to the level picker. If the outcome was 0 and the
            // finished level is the highest unlocked one, levelCount is increased first and the
            // new count is saved with index 10 and an empty name. For example, a count of 3 after
            // finishing level 2 becomes 4.
            if ((keyState & 16) != 0 || (keyState & 16384) != 0) {
                transitioning = true;
                slidingIn = false;
                state = 9;
                previousState = 16;
                if (statValues[0] == 0 && chosenLevel == levelCount - 1) {
                    ArenaStorage.saveEntry(10, "".toCharArray(), ++levelCount);
                }
            }
            keyPending = false;
        }
    }

    /**
     * Intro lines start higher than help, at y 52, and the bottom label is menuLabels[4], the item
     * that opens the intro.
     */
    public final void drawIntro(Graphics graphics) {
        render(this.graphics);
        if (!transitioning) {
            drawList(graphics, 52, 158, 1, introLines);
            drawDial(graphics);
            drawScrollingText(graphics, menuLabels[4], 0);
            return;
        }
        drawDial(graphics);
    }

    public final void updateIntro() {
        scrollList(introLines);
    }

    public final void drawNameEntry(Graphics graphics) {
        render(this.graphics);
        drawDial(graphics);
        if (!transitioning) {
            // The banner is split into five slots; slot i is centred at (2i + 1) tenths of its
            // width. A 100 pixel banner gives centres 10, 30, 50, 70 and 90. The arrows mark the
            // cursor slot above and below its middle.
            int left = centerX(selectionBanner.getWidth());
            int top;
            int midY = (top = centerY(selectionBanner.getHeight())) + selectionBanner.getHeight() / 2;
            graphics.drawImage(selectionBanner, left, top, 0);
            arrows.drawFrame(graphics, left + selectionBanner.getWidth() / 10 * (cursor * 2 + 1) - arrows.getCellWidth() / 2, midY - selectionBanner.getHeight() / 10 - arrows.getCellHeight(), 0);
            arrows.drawFrame(graphics, left + selectionBanner.getWidth() / 10 * (cursor * 2 + 1) - arrows.getCellWidth() / 2, midY + selectionBanner.getHeight() / 10, 1);
            for (int index = 0; index < nameLetters.length; index++) {
                // Each letter is drawn on its own, so a failure on one glyph is printed and the
                // others are still drawn.
                try {
                    TextRenderer.drawChar(graphics, nameLetters[index], left + selectionBanner.getWidth() / 10 * (index * 2 + 1) - TextRenderer.charWidth(nameLetters[index], 0) / 2, midY, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            drawScrollingText(graphics, nameEntryText, 0);
        }
    }

    public final void updateNameEntry() {
        if (keyPending) {
            lastCursor = -1;
            if ((keyState & 1) != 0 && cursor > 0) {
                cursor--;
            }
            if ((keyState & 2) != 0 && cursor < 4) {
                cursor++;
            }
            // Letters cycle through A..Z and a blank; '[' (after 'Z') stands for the blank.
            if ((keyState & 4) != 0) {
                if (nameLetters[cursor] == ' ') {
                    nameLetters[cursor] = '[';
                }
                nameLetters[cursor]++;
                if (nameLetters[cursor] > '[') {
                    nameLetters[cursor] = 'A';
                }
                if (nameLetters[cursor] == '[') {
                    nameLetters[cursor] = ' ';
                }
            }
            if ((keyState & 8) != 0) {
                if (nameLetters[cursor] == ' ') {
                    nameLetters[cursor] = '[';
                }
                nameLetters[cursor]--;
                if (nameLetters[cursor] < 'A') {
                    nameLetters[cursor] = '[';
                }
                if (nameLetters[cursor] == '[') {
                    nameLetters[cursor] = ' ';
                }
            }
            if ((keyState & 16) != 0 || (keyState & 128) != 0) {
                // The record is saved with statValues[4] as the score, then the letters are reset
                // to blanks for the next entry.
                ArenaStorage.saveEntry(chosenLevel, nameLetters, statValues[4]);
                for (int i = 0; i < nameLetters.length; i++) {
                    nameLetters[i] = ' ';
                }
                transitioning = true;
                slidingIn = false;
                state = 16;
                resultIndex = statValues[0] == 0 ? 0 : 1;
                resultIndex += 2 * randomInt(3);
                previousState = 14;
                cursor = 0;
            }
            keyPending = false;
        }
    }

    public final void drawMainMenu(Graphics graphics) {
        // The main logo cell and the bottom label both follow the cursor, and they are drawn only
        // once the dial has stopped.
        render(this.graphics);
        if (!transitioning) {
            drawMainLogo(graphics);
            drawDial(graphics);
            drawScrollingText(graphics, menuLabels[cursor], 0);
            return;
        }
        drawDial(graphics);
    }

    public final void drawMainLogo(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        mainLogo.setFrame(cursor);
        mainLogo.setPosition((132 - mainLogo.getCellWidth()) / 2, (176 - mainLogo.getCellHeight()) / 2);
        mainLogo.draw(graphics);
    }

    public final void updateMainMenu() {
        if (keyPending) {
            lastCursor = -1;
            if ((keyState & 1) != 0 && cursor > 0) {
                cursor--;
            }
            if ((keyState & 2) != 0 && cursor < menuLabels.length - 1) {
                cursor++;
            }
            // Item 0 opens the level picker, 4 the intro and 5 help, and 6 exits on the next
            // update. Items 1 to 3 flip options[0..2] between 0 and 1 and set transitioning
            // without changing state, which replays the dial on the same screen.
            if ((keyState & 16) != 0 || (keyState & 128) != 0) {
                previousState = state;
                returnState = previousState;
                switch (cursor) {
                    case 0:
                        transitioning = true;
                        slidingIn = false;
                        state = 9;
                        cursor = 0;
                        break;
                    case 1:
                        options[0] = 1 - options[0];
                        MidiPlayer.play(0);
                        transitioning = true;
                        break;
                    case 2:
                        options[1] = 1 - options[1];
                        transitioning = true;
                        break;
                    case 3:
                        options[2] = 1 - options[2];
                        transitioning = true;
                        break;
                    case 4:
                        transitioning = true;
                        slidingIn = false;
                        state = 10;
                        cursor = 0;
                        break;
                    case 5:
                        transitioning = true;
                        slidingIn = false;
                        state = 11;
                        cursor = 0;
                        break;
                    case 6:
                        state = 2;
                        cursor = 0;
                        break;
                }
            }
            keyPending = false;
        }
    }

    private final void drawOptions(Graphics graphics) {
        int lineHeight = TextRenderer.fontHeight(1);
        for (int index = 0; index < menuItems.length; index++) {
            int width;
            int x = centerX(width = TextRenderer.textWidth(menuItems[index], 1));
            // blink flips on every frame the selected line is drawn, so that line is shifted by
            // scrollOffset every other frame.
            if (cursor == index) {
                int blink = this.blink;
                this.blink = 1 - blink;
                if (this.blink == 0) {
                    x += scrollOffset;
                }
            }
            TextRenderer.drawText(graphics, menuItems[index], x, 52 + (index - 0) * lineHeight, 1);
            // Items 2 to 4 are followed by the label for options[0..2], matching the toggles in
            // updateOptions.
            if (index > 1 && index < 5) {
                TextRenderer.drawText(graphics, subLabels[options[index - 2]], x + width + 5, 52 + lineHeight * (index - 0), 1);
            }
        }
    }

    private final void updateOptions() {
        // Items 0 and 1 resume the race, and item 1 first calls resetRace. Items 2 to 4 flip the
        // options, and item 3 also restarts the race music. Item 5 leaves through state 7 with
        // previousState 3, which disposes the race and returns to the main menu.
        if (keyPending) {
            if ((keyState & 4) != 0 && cursor > 0) {
                cursor--;
            }
            if ((keyState & 8) != 0 && cursor < menuItems.length - 1) {
                cursor++;
            }
            if ((keyState & 16) != 0 || (keyState & 128) != 0) {
                previousState = state;
                returnState = previousState;
                switch (cursor) {
                    case 0:
                        state = 80;
                        cursor = 0;
                        break;
                    case 1:
                        level.resetRace();
                        state = 80;
                        cursor = 0;
                        break;
                    case 2:
                        options[0] = 1 - options[0];
                        break;
                    case 3:
                        options[1] = 1 - options[1];
                        MidiPlayer.stop();
                        MidiPlayer.play(1);
                        break;
                    case 4:
                        options[2] = 1 - options[2];
                        break;
                    case 5:
                        transitioning = true;
                        slidingIn = false;
                        previousState = state;
                        state = 7;
                        returnState = 8;
                        cursor = 0;
                        break;
                }
            }
            keyPending = false;
        }
    }

    public final void drawQuadChoice(Graphics graphics) {
        render(this.graphics);
        if (!transitioning) {
            // The image for the cursor's colour is centred on screen; quadImages and quadNames
            // must have at least as many entries as the cursor can reach.
            graphics.drawImage(quadImages[cursor], centerX(quadImages[cursor].getWidth()), (176 - quadImages[cursor].getHeight()) / 2, 0);
            drawDial(graphics);
            drawScrollingText(graphics, quadNames[cursor], 0);
            return;
        }
        drawDial(graphics);
    }

    public final void updateQuadChoice() {
        if (keyPending) {
            lastCursor = -1;
            // Left replays the dial animation even when the cursor is already 0, while right does
            // so only when the cursor actually moves.
            if ((keyState & 1) != 0) {
                if (cursor > 0) {
                    cursor--;
                }
                transitioning = true;
            }
            if ((keyState & 2) != 0 && cursor < quadNames.length - 1) {
                cursor++;
                transitioning = true;
            }
            if ((keyState & 16) != 0 || (keyState & 128) != 0) {
                transitioning = true;
                previousState = state;
                // Choosing a car sets quadColor, which is read when the RaceTrack is built in
                // updateFade. Then the race state 80 follows.
                returnState = 80;
                quadColor = cursor;
                state = 7;
                cursor = 0;
            }
            // Bit 8192 abandons the choice and returns to the main menu without building a race.
            if ((keyState & 8192) != 0) {
                keyState &= -8193;
                transitioning = true;
                previousState = state;
                returnState = state;
                state = 8;
                cursor = 0;
            }
            keyPending = false;
        }
    }

    public static final void vibrate(int duration) {
        // Vibration needs the display from the constructor and options[2] equal to 0.
        if (display != null && options[2] == 0) {
            display.vibrate(duration);
        }
    }

    static {
        // display stays null until a GameView is constructed, and all three options start at 0.
        GameView.display = null;
        GameView.random = new Random();
        runtime = Runtime.getRuntime();
        colorNames = new String[]{"blue", "red"};
        GameView.quadColor = 0;
        GameView.options = new int[]{0, 0, 0};
    }
}
