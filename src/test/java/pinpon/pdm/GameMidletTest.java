/*
 * Drives GameMidlet on an emulated phone and an emulated Bluetooth stack. One test checks that the
 * splash leads to the menu. The other runs two MIDlets, each on its own emulated radio, and checks
 * that a join fails with no host around. It then checks that, once a host runs, the guest's ball
 * follows the host's and the host sees the guest's paddle. The shared choose helper walks a new
 * phone past its splash and makes a menu choice.
 */
package pinpon.pdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import unnamed.SplashCanvas;

public class GameMidletTest {

    /** The MIDlet as the phone starts it, once for all the tests. */
    private static MIDlet started;

    @BeforeClass
    public static void startPhone() {
        // PongCanvasTest also calls this method, and the static field keeps the headless phone
        // from being started a second time in the same JVM.
        if (started == null) {
            Headless.main(new String[] {"pinpon.pdm.GameMidlet"});
            started = MIDletBridge.getCurrentMIDlet();
        }
    }

    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms for at most 300 rounds, about 30 s, and then asserts the condition
        // one last time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static Displayable shown(MIDlet phone) {
        return Display.getDisplay(phone).getCurrent();
    }

    @Test
    public void splashThenMenuAtAKey() throws Exception {
        waitUntil("splash", () -> shown(started) instanceof Canvas);
        assertEquals("unnamed.SplashCanvas", shown(started).getClass().getName());
        // Key 5 is pressed through the emulator's display access, as a real key press would be.
        MIDletBridge.getMIDletAccess(started).getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
        waitUntil("menu", () -> shown(started) instanceof List);
    }

    /** A new phone past its splash, with its menu's choice made. */
    private static GameMidlet choose(GameMidlet phone, int choice) throws Exception {
        // A phone with nothing shown has not been started, so it is started and its splash is
        // closed with a key; a phone already in use goes straight to its menu.
        if (shown(phone) == null) {
            phone.startApp();
            waitUntil("splash", () -> shown(phone) instanceof SplashCanvas);
            ((SplashCanvas) shown(phone)).keyPressed(0);
        }
        waitUntil("menu", () -> shown(phone) instanceof List);
        List menu = (List) shown(phone);
        menu.setSelectedIndex(choice, true);
        // Calls the MIDlet's handler directly, as an implicit list would on selection.
        phone.commandAction(List.SELECT_COMMAND, menu);
        return phone;
    }

    @Test
    public void joinFindsNoGameThenHostAndJoinPlay() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        // Each thread that calls this gets its own emulated radio, which stays default for the
        // phone objects built on that thread.
        EmulatorTestsHelper.useThreadLocalEmulator();
        Object guestRadio = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(guestRadio);
        GameMidlet guest = choose(new GameMidlet(), 1);
        // No host exists yet, so the search ends with the alert.
        waitUntil("no game alert", () -> shown(guest) instanceof Alert);
        MIDletBridge.getMIDletAccess(guest).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, shown(guest));
        waitUntil("menu back", () -> shown(guest) instanceof List);

        GameMidlet[] host = new GameMidlet[1];
        Thread hostPhone = new Thread(() -> {
            try {
                EmulatorTestsHelper.useThreadLocalEmulator();
                BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
                LocalDevice radio = LocalDevice.getLocalDevice();
                // Made undiscoverable first, so the wait below can only pass once hosting has made
                // the radio GIAC-discoverable.
                radio.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                host[0] = choose(new GameMidlet(), 0);
                waitUntil("host discoverable", () -> radio.getDiscoverable() == DiscoveryAgent.GIAC);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        hostPhone.start();
        hostPhone.join();
        // The host thread changed the default stack, so the guest's radio is made the default
        // again before it joins.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(guestRadio);
        choose(guest, 1);
        waitUntil("guest game", () -> shown(guest) instanceof PongCanvas);
        PongCanvas hostGame = (PongCanvas) shown(host[0]), guestGame = (PongCanvas) shown(guest);
        // The guest's ball starts at the centre, so a change shows that a position arrived from
        // the host.
        int centre = guestGame.ballY;
        waitUntil("guest follows the host's ball", () -> guestGame.ballY != centre
            && guestGame.ballX == hostGame.ballX && guestGame.ballY == hostGame.ballY);
        int start = guestGame.player2Offset;
        // RIGHT moves the guest's paddle by 6 pixels unless it is already at the right edge.
        guestGame.keyPressed(guestGame.getKeyCode(Canvas.RIGHT));
        waitUntil("host follows the guest's paddle", () -> guestGame.player2Offset > start
            && hostGame.player2Offset == guestGame.player2Offset);
    }
}
