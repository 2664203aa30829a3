import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameShowsTheLoadingBarRevealsTheLevelAndClearsASavedGame() throws Exception {
        Phone.start();
        MenuCanvas menu = Phone.toMenu(true);
        Phone.choose(0);
        Phone.waitFor(() -> menu.currentState == 7); // no game saved: straight to the levels
        Phone.choose(2);
        Phone.choose(2);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        GameScreen g = (GameScreen) Phone.current();
        Phone.waitFor(() -> g.gameState == 0 && g.loadProgress > 0);
        Phone.waitFor(() -> g.gameState == 1);
        assertEquals(2, midlet.level);
        assertEquals(2, midlet.mode);

        // filler tiles (the last three ids) give way to the level from the top-left corner
        int filler = GameScreen.tileTypes.length - 3;
        Phone.waitFor(() -> g.tiles[0][0] < filler);
        assertTrue(g.tiles[g.rows - 1][g.columns - 1] >= filler);
        Phone.waitFor(() -> g.introDone);
        for (int row = 0; row < g.rows; row++) {
            for (int column = 0; column < g.columns; column++) {
                assertTrue(g.tiles[row][column] < filler);
            }
        }
        // the player starts centred at the bottom of the play area
        assertEquals((g.viewWidth - 15) / 2, g.playerX / 36);
        assertTrue(g.playerY / 36 >= g.playHeight - 16);

        // over a saved game New game asks first: No goes back, Yes starts afresh and clears the save
        Phone.pauseItem(g, 3);
        MenuCanvas saved = Phone.menu();
        Phone.waitFor(() -> saved.menuShowing);
        assertEquals(1, Phone.record(1)[2]);
        Phone.choose(0);
        Phone.waitFor(() -> saved.currentState == 1);
        Phone.choose(1);
        Phone.waitFor(() -> saved.currentState == 0);
        assertEquals(0, saved.currentIndex);
        GameScreen fresh = Phone.newGame(0, 1);
        assertEquals(0, Phone.record(1)[2]);
        assertEquals(0, midlet.level);
        assertEquals(1, midlet.mode);
        assertEquals(0, fresh.levelScore);
    }
}
