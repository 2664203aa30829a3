import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class PauseTest {

    int score, lives, x, y;
    byte[][] tiles;

    /** Takes note of the paused game, which the save is made from. */
    void note(GameScreen g) throws Exception {
        Phone.pause(g, true);
        score = g.levelScore;
        lives = g.lives;
        x = g.playerX;
        y = g.playerY;
        tiles = new byte[g.rows][];
        for (int row = 0; row < g.rows; row++) {
            tiles[row] = g.tiles[row].clone();
        }
    }

    /** The loaded game, before its rows are revealed again, is the one noted. */
    void sameGame(GameScreen g) throws Exception {
        assertEquals(1, midlet.level);
        assertEquals(2, midlet.mode);
        assertEquals(score, g.levelScore);
        assertEquals(lives, g.lives);
        assertEquals(x, g.playerX);
        assertEquals(y, g.playerY);
        assertArrayEquals(tiles, g.savedTiles);
    }

    @Test
    public void pauseMenuResumesSwitchesSoundShowsHelpAndSavesTheGame() throws Exception {
        Phone.start();
        Phone.toMenu(true);
        GameScreen g = Phone.newGame(1, 2);

        // the cursor stays on the five items; Resume and the right soft key play on
        Phone.pause(g, true);
        Phone.press(ButtonName.UP);
        for (int i = 0; i < 6; i++) {
            Phone.press(ButtonName.DOWN);
        }
        assertEquals(4, g.menuIndex);
        Phone.pauseItem(g, 0);
        Phone.waitFor(() -> !g.paused);
        Phone.pause(g, true);
        Phone.pause(g, false);

        // item 1 switches to effects and back
        Phone.pauseItem(g, 1);
        Phone.waitFor(() -> midlet.effectsOn == 1 && !g.paused);
        Phone.pauseItem(g, 1);
        Phone.waitFor(() -> midlet.effectsOn == 0 && !g.paused);

        // Help shows the help form, then the same game goes on
        Phone.pause(g, true);
        g.levelScore = 770;
        g.lives = 2;
        note(g);
        Phone.pauseItem(g, 2);
        assertEquals("Help", Phone.form().getTitle());
        Phone.press(ButtonName.SOFT1);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen && Phone.current() != g);
        GameScreen afterHelp = (GameScreen) Phone.current();
        Phone.waitFor(() -> afterHelp.gameState == 1);
        sameGame(afterHelp);

        // Main menu saves the game; Continue is shown, chosen, and brings it back
        Phone.waitFor(() -> afterHelp.introDone);
        note(afterHelp);
        Phone.pauseItem(afterHelp, 3);
        MenuCanvas menu = Phone.menu();
        Phone.waitFor(() -> menu.menuShowing);
        assertEquals(1, menu.currentIndex);
        Phone.press(ButtonName.SELECT);
        GameScreen continued = Phone.game();
        assertNotSame(afterHelp, continued);
        sameGame(continued);

        // Save and exit ends the MIDlet; after a restart Continue brings the game back
        Phone.waitFor(() -> continued.introDone);
        note(continued);
        Phone.pauseItem(continued, 4);
        Phone.waitFor(() -> !midlet.running);
        Phone.restart();
        MenuCanvas next = Phone.toMenu(false);
        assertEquals(1, next.currentIndex);
        Phone.press(ButtonName.SELECT);
        GameScreen restored = Phone.game();
        sameGame(restored);

        // with sound off key 1 does nothing and the pause menu leaves item 1 out
        Phone.waitFor(() -> restored.introDone);
        Phone.press(ButtonName.KEY_NUM1);
        Thread.sleep(300);
        assertFalse(restored.paused);
        assertEquals(0, midlet.effectsOn);
        Phone.pause(restored, true);
        Phone.press(ButtonName.DOWN);
        assertEquals(2, restored.menuIndex);
        Phone.press(ButtonName.UP);
        assertEquals(0, restored.menuIndex);
    }
}
