import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class GameOverTest {

    /**
     * Plays level 0, mode 0 until its last life is pushed over the top with the given score, then
     * presses the given key.
     */
    static GameScreen lose(int score, ButtonName key) throws Exception {
        GameScreen g = Phone.newGame(0, 0);
        Phone.pause(g, true);
        g.lives = 0;
        g.levelScore = score;
        g.fuel = -1;
        Phone.clearSprites(g);
        Phone.fill(g, 0, 0);
        Phone.fill(g, 1, 0);
        Phone.fill(g, 2, 22);
        g.playerY = 36 * (2 * 12 - g.rowOffset - 16); // standing on row 2, which scrolls up
        Phone.press(ButtonName.SOFT2); // resumes; game over pauses the game again
        Phone.waitFor(() -> g.gameState == 2);
        Phone.waitFor(() -> g.titleWidth > 0); // "Game over" is measured, then drawn
        Phone.press(key);
        return g;
    }

    static void saveName(String expected, String name) throws Exception {
        TextField field = (TextField) Phone.form().get(0);
        assertEquals(expected, field.getString());
        field.setString(name);
        Phone.press(ButtonName.SOFT1);
        Phone.waitFor(() -> Phone.menu().menuShowing);
    }

    @Test
    public void aPlacedScoreAsksForANameAndRanksInItsTable() throws Exception {
        Phone.start();
        Phone.toMenu(true);
        lose(500, ButtonName.SELECT);
        saveName("", "ANN");
        lose(600, ButtonName.SOFT2); // the soft key, too, places the score
        saveName("ANN", "BOB"); // the last name given is the default
        midlet.loadData();
        assertEquals(600, midlet.scores[0]);
        assertEquals("BOB", midlet.names[0].toString());
        assertEquals(500, midlet.scores[1]);
        assertEquals("ANN", midlet.names[1].toString());

        Phone.choose(2); // High scores, Easy
        Phone.choose(0);
        String table = Phone.formText();
        assertTrue(table, table.startsWith("Calm\n1. BOB: 600\n2. ANN: 500\n3. \n"));
        Phone.press(ButtonName.SOFT1);
        Phone.waitFor(() -> Phone.menu().menuShowing);

        // a score below a full table goes straight back to the menu
        lose(400, ButtonName.SELECT);
        saveName("BOB", "CY");
        lose(100, ButtonName.SELECT);
        MenuCanvas menu = Phone.menu();
        Phone.waitFor(() -> menu.menuShowing);
        midlet.loadData();
        assertEquals(400, midlet.scores[2]);
        assertEquals(-1, GameScreen.lastScore);
    }
}
