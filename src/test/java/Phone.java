import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator's headless host and presses the phone's buttons as a user
 * does. Each test class gets a JVM of its own (see the surefire settings), so a class starts the
 * MIDlet once and may restart it in the same emulator, whose record store stays.
 */
final class Phone {

    interface Check {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "midlet",
                "--propertiesjad", System.getProperty("midlet.properties") });
        waitFor(() -> current() instanceof MenuCanvas);
    }

    /**
     * Starts the MIDlet again after it ended, as a new run of the program would: the static
     * settings go back to their first values, and only the record store remembers.
     */
    static void restart() throws Exception {
        midlet.effectsOn = 0;
        midlet.soundLevel = 1;
        midlet.vibration = 1;
        midlet.volume = 1;
        midlet.slot = 0;
        midlet.mode = 0;
        midlet.level = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> current() instanceof MenuCanvas);
    }

    /** From a fresh start: answers the sound question with the given row, then skips the splash. */
    static MenuCanvas toMenu(boolean soundOn) throws Exception {
        MenuCanvas menu = menu();
        waitFor(() -> menu.screenState == 10);
        press(soundOn ? ButtonName.UP : ButtonName.DOWN);
        press(ButtonName.SELECT);
        waitFor(() -> menu.screenState == 1);
        press(ButtonName.SELECT);
        waitFor(() -> menu.menuShowing);
        return menu;
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static MenuCanvas menu() throws Exception {
        waitFor(() -> current() instanceof MenuCanvas);
        return (MenuCanvas) current();
    }

    static GameScreen game() throws Exception {
        waitFor(() -> current() instanceof GameScreen && ((GameScreen) current()).gameState == 1);
        return (GameScreen) current();
    }

    static Form form() throws Exception {
        waitFor(() -> current() instanceof SlotEditForm);
        return (Form) current();
    }

    static String formText() throws Exception {
        return ((StringItem) form().get(0)).getText();
    }

    /** A press held long enough for the game, which reads held keys once a frame (60 ms). */
    static void press(ButtonName name) throws Exception {
        hold(name, 150);
    }

    /**
     * The host hands on a release 50 ms late, and the game stops every held key at any release,
     * so the next key waits for it.
     */
    static void hold(ButtonName name, long millis) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getFunctionalName() == name) {
                input.buttonPressed(button, '\0');
                Thread.sleep(millis);
                input.buttonReleased(button, '\0');
                Thread.sleep(250);
                return;
            }
        }
        throw new IllegalArgumentException(name.toString());
    }

    /** Moves the menu cursor to a visible item and chooses it. */
    static void choose(int item) throws Exception {
        MenuCanvas menu = menu();
        while (menu.currentIndex != item) {
            press(menu.currentIndex < item ? ButtonName.DOWN : ButtonName.UP);
        }
        press(ButtonName.SELECT);
    }

    /** From the root menu: New game (Yes over a saved game), a level, a mode; waits for the play. */
    static GameScreen newGame(int level, int mode) throws Exception {
        MenuCanvas menu = menu();
        choose(0);
        if (menu.currentState == 1) {
            choose(0);
        }
        choose(level);
        choose(mode);
        GameScreen game = game();
        waitFor(() -> game.introDone);
        return game;
    }

    /** The right soft key opens the pause menu, and closes it again. */
    static void pause(GameScreen game, boolean paused) throws Exception {
        if (game.paused != paused) {
            press(ButtonName.SOFT2);
        }
        waitFor(() -> game.paused == paused);
    }

    /** Opens the pause menu and chooses an item: 0 Resume, 1 music/effects, 2 Help, 3 Main menu, 4 Save and exit. */
    static void pauseItem(GameScreen game, int item) throws Exception {
        pause(game, true);
        while (game.menuIndex != item) {
            press(game.menuIndex < item ? ButtonName.DOWN : ButtonName.UP);
        }
        press(ButtonName.SELECT);
    }

    static void fill(GameScreen game, int row, int tile) {
        for (int column = 0; column < game.columns; column++) {
            game.tiles[row][column] = (byte) tile;
        }
    }

    static void clearSprites(GameScreen game) {
        for (int slot = 0; slot < 16; slot++) {
            game.sprites[slot][2] = -1;
        }
    }

    static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rmsdat", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + current());
            }
            Thread.sleep(20);
        }
    }
}
