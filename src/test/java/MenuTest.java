import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** Every test starts and ends on the root menu of one running MIDlet, with sound on. */
public class MenuTest {

    // visible root items while no game is saved
    static final int SETTINGS = 1, HIGH_SCORES = 2, INFO = 3;

    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        Phone.start();
        Phone.toMenu(true);
    }

    @Test
    public void cursorMovesWithinTheItemsAndBackLeavesEverySubMenu() throws Exception {
        MenuCanvas menu = Phone.menu();
        // no saved game: Continue is hidden, five items remain
        Phone.press(ButtonName.UP);
        assertEquals(0, menu.currentIndex);
        for (int i = 0; i < 6; i++) {
            Phone.press(ButtonName.DOWN);
        }
        assertEquals(4, menu.currentIndex);

        // state reached by each root item, then the sub-menus inside Settings and Info
        int[][] paths = { { SETTINGS }, { HIGH_SCORES }, { INFO }, { 0 }, { 0, 0 },
                { SETTINGS, 0 }, { SETTINGS, 1 }, { SETTINGS, 2 } };
        int[] reached = { 2, 9, 5, 7, 8, 4, 6, 3 };
        for (int p = 0; p < paths.length; p++) {
            for (int item : paths[p]) {
                Phone.choose(item);
            }
            final int state = reached[p];
            Phone.waitFor(() -> menu.currentState == state);
            while (menu.currentState != 0) {
                Phone.press(ButtonName.SOFT2);
            }
            assertEquals(paths[p][0], menu.currentIndex);
        }
        assertTrue(menu.menuShowing);
    }

    @Test
    public void settingsAreStoredAtOnceAndOpenOnTheCurrentValue() throws Exception {
        MenuCanvas menu = Phone.menu();
        Phone.choose(SETTINGS);
        Phone.choose(0);
        assertEquals(1, menu.currentIndex); // Low, the level chosen at the start
        Phone.choose(0); // Off
        assertEquals(0, Phone.record(1)[0]);
        assertNotEquals(Player.STARTED, menu.player.getState());
        Phone.choose(0);
        assertEquals(0, menu.currentIndex);
        Phone.choose(3); // High
        assertEquals(3, Phone.record(1)[0]);
        assertEquals(Player.STARTED, menu.player.getState());

        // Vibration (Off, On) and Volume (On, Off) open on On, are turned off, then open on Off:
        // item, cursor on On, cursor on Off, byte of record 1
        int[][] switches = { { 1, 1, 0, 1 }, { 2, 0, 1, 3 } };
        for (int[] s : switches) {
            Phone.choose(s[0]);
            assertEquals(s[1], menu.currentIndex);
            Phone.choose(s[2]);
            assertEquals(0, Phone.record(1)[s[3]]);
            Phone.choose(s[0]);
            assertEquals(s[2], menu.currentIndex);
            Phone.press(ButtonName.SOFT2);
        }
        Phone.press(ButtonName.SOFT2);
        Phone.waitFor(() -> menu.currentState == 0);

        // a new run reads them back: sound High, vibration Off, volume Off
        Phone.choose(4);
        Phone.waitFor(() -> !midlet.running);
        Phone.restart();
        MenuCanvas next = Phone.menu();
        Phone.waitFor(() -> next.screenState == 10);
        assertEquals(3, midlet.soundLevel);
        assertEquals(0, midlet.vibration);
        assertEquals(0, midlet.volume);
        Phone.press(ButtonName.SELECT); // keeps High
        Phone.press(ButtonName.SELECT);
        Phone.waitFor(() -> next.menuShowing);
        assertEquals(3, midlet.soundLevel);
        Phone.choose(SETTINGS);
        Phone.choose(0);
        assertEquals(3, next.currentIndex);
        Phone.press(ButtonName.SOFT2);
        Phone.press(ButtonName.SOFT2);
        Phone.waitFor(() -> next.currentState == 0);
    }

    @Test
    public void highScoresShowTheChosenLevelByMode() throws Exception {
        midlet.loadSettings();
        midlet.loadData();
        midlet.scores[9] = 700;
        midlet.names[9].append("ANN");
        midlet.scores[10] = 300;
        midlet.names[10].append("BOB");
        midlet.scores[15] = 90;
        midlet.names[15].append("CY");
        midlet.saveData();

        Phone.choose(HIGH_SCORES);
        Phone.choose(1); // the middle level
        Form form = Phone.form();
        assertEquals("High scores", form.getTitle());
        assertEquals("Calm\n1. ANN: 700\n2. BOB: 300\n3. \n"
                + "Quick\n1. \n2. \n3. \n"
                + "Wild\n1. CY: 90\n2. \n3. \n", Phone.formText());
        Phone.press(ButtonName.SOFT1);
        Phone.waitFor(() -> Phone.menu().menuShowing);
    }

    @Test
    public void helpAndAboutShowTheirForms() throws Exception {
        Phone.choose(INFO);
        Phone.choose(0);
        assertEquals("Help", Phone.form().getTitle());
        String help = Phone.formText();
        assertTrue(help, help.contains("4: left\n6: right\n2: jump\n1: music/effects\n"));
        Phone.press(ButtonName.SOFT1);
        Phone.waitFor(() -> Phone.menu().menuShowing);

        Phone.choose(INFO);
        Phone.choose(1);
        assertEquals("About", Phone.form().getTitle());
        assertEquals("Version 1.0.0", Phone.formText());
        Phone.press(ButtonName.SOFT1);
        Phone.waitFor(() -> Phone.menu().menuShowing);
    }
}
