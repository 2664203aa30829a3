/*
 * Drives one game of level 0, mode 0 through the emulated keypad and checks its fields and pixels.
 * All tests share one static game, which playing() creates for whichever test runs first. Each
 * rule test calls scene() to pause and reset the board, edits tiles, sprites or fields directly,
 * then unpauses and polls with Phone.waitFor until the expected state appears. Player coordinates
 * are stored as pixels times 36, so the tests divide by 36 to compare them with tile rows of 12
 * pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** One game, level 0 and mode 0, with sound on; the rule tests set up their scene while paused. */
public class GameTest {

    /**
     * Tile ids written into g.tiles; BRIDGE is the first of four consecutive bridge ids, and an
     * opened bridge uses the four ids after those.
     */
    static final int FREE = 0, SOLID = 22, SPRING = 2, BRIDGE = 43;

    /**
     * Null until the first playing() call, then reused, so state left by one test carries into the
     * next unless scene() resets it.
     */
    static GameScreen game;

    @BeforeClass
    public static void startAGame() throws Exception {
        Phone.start();
        Phone.toMenu(true);
    }

    /**
     * JUnit does not fix test order, so the game is created on first use rather than in
     * startAGame.
     */
    static GameScreen playing() throws Exception {
        if (game == null) {
            game = Phone.newGame(0, 0);
        }
        return game;
    }

    /** Pauses, freezes the scroll, clears the rows and puts the player at the bottom centre. */
    static GameScreen scene() throws Exception {
        GameScreen g = playing();
        Phone.pause(g, true);
        // A large fuel value keeps the scroll from speeding up while a scene is prepared.
        g.fuel = 300;
        for (int row = 0; row < g.rows; row++) {
            Phone.fill(g, row, FREE);
        }
        Phone.clearSprites(g);
        g.jumpImpulse = 0;
        g.velocity = 0;
        // Centres the player: with a viewWidth of 176, 36 * 161 / 2 = 2898, which is pixel 80.
        g.playerX = 36 * (g.viewWidth - 15) / 2;
        // playHeight - 16 is the floor row that the jump test also waits for.
        g.playerY = 36 * (g.playHeight - 16);
        return g;
    }

    /** Pauses, puts a sprite of the given type over the player, and plays on until it is taken. */
    static void take(GameScreen g, int type) throws Exception {
        Phone.pause(g, true);
        Phone.clearSprites(g);
        g.fuel = 300;
        // The sprite is spawned at the player's own pixel position, so it is touched on the first
        // unpaused frame.
        int slot = g.spawnSprite(g.playerX / 36, g.playerY / 36, type);
        Phone.pause(g, false);
        // Taking a sprite changes its type field at index 2; if it is never taken, waitFor fails
        // after 15 seconds.
        Phone.waitFor(() -> g.sprites[slot][2] != type);
    }

    @Test
    public void leftAndRightAccelerateAndUpJumpsFromTheFloor() throws Exception {
        GameScreen g = scene();
        Phone.pause(g, false);
        int x = g.playerX;
        Phone.hold(ButtonName.RIGHT, 400);
        assertTrue(g.playerX > x);
        x = g.playerX;
        Phone.hold(ButtonName.KEY_NUM4, 300);
        assertTrue(g.playerX < x);

        int floor = g.playHeight - 16;
        Phone.waitFor(() -> g.playerY / 36 == floor);
        Phone.press(ButtonName.UP);
        Phone.waitFor(() -> g.playerY / 36 < floor - 12);
        Phone.waitFor(() -> g.playerY / 36 == floor);
    }

    @Test
    public void thePlayerLandsOnPlatformsFallsThroughGapsAndBouncesOnSprings() throws Exception {
        GameScreen g = scene();
        Phone.fill(g, 8, SOLID);
        Phone.fill(g, 12, SPRING);
        // The platform top is row * 12 - rowOffset; starting 40 pixels above it makes the player
        // fall and land 16 pixels above it, for example at 80 when rowOffset is 0.
        g.playerY = 36 * (8 * 12 - g.rowOffset - 40);
        Phone.pause(g, false);
        int standing = 8 * 12 - g.rowOffset - 16;
        Phone.waitFor(() -> g.playerY / 36 == standing);
        // The pause shows that the player stays on the platform instead of passing through it.
        Thread.sleep(300);
        assertEquals(standing, g.playerY / 36);

        // a gap under the player: down to the springs, which throw the player up and then open
        Phone.pause(g, true);
        // Clears four tiles around the player's column, clamped to the board, so the gap is wider
        // than the player.
        int column = g.playerX / 36 / 12;
        for (int c = column - 1; c <= column + 2; c++) {
            g.tiles[8][Math.max(0, Math.min(g.columns - 1, c))] = FREE;
        }
        Phone.pause(g, false);
        Phone.waitFor(() -> g.hitType == SPRING && g.jumpImpulse > 0);
        int hit = g.hitX;
        assertEquals(12, g.hitY);
        Phone.waitFor(() -> g.tiles[12][hit] == 4);
    }

    @Test
    public void rowsScrollUpAndSpeedUpOnceTheFuelIsOut() throws Exception {
        GameScreen g = scene();
        // Negative fuel starts the speed-up that this test waits for.
        g.fuel = -1;
        int speed = g.speed;
        int distance = g.distance;
        Phone.pause(g, false);
        Phone.waitFor(() -> g.speed > speed);
        assertTrue(g.distance > distance);
    }

    @Test
    public void everyPickupKindDoesItsWork() throws Exception {
        GameScreen g = scene();
        int score = g.levelScore;
        take(g, 39); // kind 0
        assertEquals(score + 10, g.levelScore);
        take(g, 38); // kind 3
        assertEquals(score + 30, g.levelScore);

        Phone.pause(g, true);
        g.speed = 40;
        take(g, 4); // kind 2: slower, refuelled, vibrating
        assertTrue(g.speed <= 37 && g.fuel > 30 && g.fuel <= 40);
        Phone.waitFor(() -> !g.vibrateRequested);

        Phone.pause(g, true);
        int faster = g.speed;
        take(g, 18); // kind 4
        // The result is capped at 71, and the delta of 1 allows for rounding.
        assertEquals(Math.min(faster + 5, 71), g.speed, 1);

        take(g, 5); // kind 5: wide jump, for 100 frames
        assertEquals(358, g.targetVelocity);
        Phone.waitFor(() -> g.targetVelocity == 179);

        take(g, 6); // kind 6: power-up doubles the score of a pickup and shows a pop-up
        assertTrue(g.powerUp);
        score = g.levelScore;
        take(g, 39);
        assertEquals(score + 20, g.levelScore);

        // kind 1 opens the bridge on the switch's row
        Phone.pause(g, true);
        int row = 8;
        for (int c = 0; c < 4; c++) {
            g.tiles[row][5 + c] = (byte) (BRIDGE + c);
        }
        // The switch, type 3, sits where the player stands on row 8 and is expected to become type
        // 2 once it is used.
        int slot = g.spawnSprite(g.playerX / 36, row * 12 - 8 - g.rowOffset, 3);
        g.playerY = 36 * (row * 12 - 8 - g.rowOffset);
        g.fuel = 300;
        Phone.pause(g, false);
        Phone.waitFor(() -> g.sprites[slot][2] == 2);
        for (int c = 0; c < 4; c++) {
            assertEquals(BRIDGE + 4 + c, g.tiles[row][5 + c]);
        }
    }

    @Test
    public void aLifeIsWonEvery2000PointsAndLostAtTheTop() throws Exception {
        GameScreen g = scene();
        // 1990 plus the 10 from a type-39 pickup crosses 2000.
        g.levelScore = 1990;
        int lives = g.lives;
        take(g, 39);
        assertEquals(lives + 1, g.lives);

        // a platform pushes the player over the top edge: a life goes, the player starts again
        GameScreen h = scene();
        Phone.fill(h, 2, SOLID);
        h.playerY = 36 * (2 * 12 - h.rowOffset - 16);
        h.fuel = -1;
        Phone.pause(h, false);
        // lives was read before the extra life, so returning to it means exactly one life was
        // lost.
        Phone.waitFor(() -> h.lives == lives);
        assertTrue(h.playerY / 36 >= h.playHeight - 16);
        assertTrue(h.fuel > 100);
    }

    @Test
    public void theStatusBarShowsFuelLivesAndScore() throws Exception {
        GameScreen g = scene();
        g.lives = 2;
        g.levelScore = 120;
        g.fuel = 60;
        // Waiting for the game to clear needRedraw ensures it has drawn a frame with the new
        // values before the copy is painted.
        g.needRedraw = true;
        Phone.waitFor(() -> !g.needRedraw);
        Image screen = Image.createImage(g.getWidth(), g.getHeight());
        g.paint(screen.getGraphics());
        int fuelBar = count(screen, 0, g.playHeight + 4, g.getWidth(), 1, 0x592a05);
        int lifeIcons = count(screen, 0, g.playHeight + 7, 100, 5, 0xe62828);
        int digits = count(screen, 100, g.playHeight + 7, 54, 11, 0xe6e6e6);
        // A full tank of 120 fills viewWidth - 24 pixels, so 60 fills half of that width.
        assertEquals(60 * (g.viewWidth - 24) / 120, fuelBar);
        assertEquals(2 * 25, lifeIcons);
        assertEquals(6 * 7 * 11, digits);
    }

    /**
     * Reads the rectangle row by row with a scan length of w and counts pixels whose colour,
     * ignoring alpha, matches exactly.
     */
    static int count(Image image, int x, int y, int w, int h, int rgb) {
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        int n = 0;
        for (int p : pixels) {
            if ((p & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void musicPlaysAndKey1SwitchesToEffects() throws Exception {
        GameScreen g = scene();
        Phone.pause(g, false);
        // players[0] is the music; after key 1 the game plays effects instead, such as sound 4 for
        // a type-4 pickup.
        Phone.waitFor(() -> g.players[0].getState() == Player.STARTED);
        Phone.press(ButtonName.KEY_NUM1);
        Phone.waitFor(() -> midlet.effectsOn == 1);
        assertNotEquals(Player.STARTED, g.players[0].getState());
        take(g, 4); // its effect is sound 4
        Phone.waitFor(() -> g.players[4].getState() == Player.STARTED);
        Phone.press(ButtonName.KEY_NUM1);
        Phone.waitFor(() -> midlet.effectsOn == 0 && g.players[0].getState() == Player.STARTED);
        assertFalse(g.paused);
    }
}
