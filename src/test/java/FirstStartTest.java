import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

public class FirstStartTest {

    @Test
    public void soundQuestionIsStoredThenSplashLeadsToMenuAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        Phone.waitFor(() -> menu.screenState == 2 && menu.splashImg != null);
        Phone.waitFor(() -> menu.screenState == 10);

        // up and down stay within the two rows
        Phone.press(ButtonName.DOWN);
        Phone.press(ButtonName.DOWN);
        assertEquals(1, menu.selectedOption);
        Phone.press(ButtonName.UP);
        Phone.press(ButtonName.UP);
        assertEquals(0, menu.selectedOption);

        // the left soft key answers, the answer is in record 1, and the menu music starts
        Phone.press(ButtonName.SOFT1);
        Phone.waitFor(() -> menu.screenState == 1);
        assertEquals(1, Phone.record(1)[0]);
        assertFalse(menu.menuShowing);
        assertEquals(Player.STARTED, menu.player.getState());

        // without a key the menu comes after about five seconds, and the key did not choose an item
        long shown = System.currentTimeMillis();
        Phone.waitFor(() -> menu.menuShowing);
        assertTrue(System.currentTimeMillis() - shown > 3000);
        assertEquals(0, menu.currentState);

        // Exit is the last root item; it ends the MIDlet
        Phone.choose(4);
        Phone.waitFor(() -> !midlet.running);
        assertNotEquals(midlet.class, MIDletBridge.getCurrentMIDlet().getClass());

        // the next start asks again; a soft key that skips a splash answers nothing and chooses nothing
        Phone.restart();
        MenuCanvas next = Phone.menu();
        Phone.waitFor(() -> next.screenState == 2);
        Phone.press(ButtonName.SOFT1);
        Phone.waitFor(() -> next.screenState == 10);
        Thread.sleep(300);
        assertEquals(10, next.screenState);
        // No turns the sound off, stores it and plays no music
        Phone.press(ButtonName.DOWN);
        Phone.press(ButtonName.SELECT);
        Phone.waitFor(() -> next.screenState == 1);
        Phone.press(ButtonName.SOFT1);
        Phone.waitFor(() -> next.menuShowing);
        Thread.sleep(300);
        assertEquals(0, next.currentState);
        assertEquals(0, midlet.soundLevel);
        assertEquals(0, Phone.record(1)[0]);
        assertNotNull(next.player);
        assertNotEquals(Player.STARTED, next.player.getState());
        assertSame(next, Phone.current());
    }
}
