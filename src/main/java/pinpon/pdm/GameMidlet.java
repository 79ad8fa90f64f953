/*
 * Runs the phone app's front end: a splash, then a menu whose first item hosts a game and whose
 * second looks for one over Bluetooth. Joining is a chain of callbacks: an inquiry fills the
 * device queue, and searchNextDevice then asks one device at a time for the game's service. Each
 * search reports back through servicesDiscovered and serviceSearchCompleted, which either starts a
 * client game or moves on to the next device. The devices, record and agent fields carry that
 * state between callbacks, and an alert leads back to the menu once the queue runs dry.
 */
package pinpon.pdm;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.ClientConnection;
import unnamed.ServerConnection;
import unnamed.SplashCanvas;

public final class GameMidlet extends MIDlet implements CommandListener,
                                                      DiscoveryListener {
    /** The UUID of the game's service, as in ServerConnection's URL. */
    private static final UUID GAME_UUID =
        new UUID("0000000000000000000000AF2004BCEF", false);

    private List menu;
    private DiscoveryAgent agent;
    /**
     * Queue of phones found by the current inquiry, taken from the front one at a time.
     */
    private final Vector devices = new Vector();
    /**
     * First service record found in the current search; null means none yet.
     */
    private ServiceRecord record;

    protected void startApp() {
        // The null check means a resume after pauseApp keeps the current screen instead of
        // building the menu and splash again.
        if (menu == null) {
            menu = new List("Pong", List.IMPLICIT,
                new String[] {"Host a game", "Join a game"}, null);
            menu.setCommandListener(this);
            Display.getDisplay(this).setCurrent(new SplashCanvas(this));
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Called by SplashCanvas: shows the menu. */
    public void splashScreenDone() {
        Display.getDisplay(this).setCurrent(menu);
    }

    public void commandAction(Command c, Displayable d) {
        // Any command on the implicit list ends up here, so only the selected index decides
        // between hosting (0) and joining.
        if (menu.getSelectedIndex() == 0) {
            PongCanvas game = new PongCanvas(1);
            Display.getDisplay(this).setCurrent(game);
            new ServerConnection(game).startServer();
        } else {
            // Looks for nearby phones, then for the game on each of them
            devices.removeAllElements();
            // Clearing both fields drops results left over from an earlier join attempt.
            record = null;
            try {
                agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                agent.startInquiry(DiscoveryAgent.GIAC, this);
            } catch (BluetoothStateException ex) {
                // With no inquiry running, the queue stays empty, so this goes straight to the "No
                // game found" alert.
                searchNextDevice();
            }
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        devices.addElement(device);
    }

    public void inquiryCompleted(int discType) {
        searchNextDevice();
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        if (record == null) {
            // Only the first record of the first batch is kept.
            record = records[0];
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        // The search on this device found nothing, so the next device in the queue is tried.
        if (record == null) {
            searchNextDevice();
        } else {
            PongCanvas game = new PongCanvas(2);
            Display.getDisplay(this).setCurrent(game);
            new ClientConnection(game, record).startClient();
        }
    }

    /** Searches the next device found for the game, until none is left. */
    private void searchNextDevice() {
        while (!devices.isEmpty()) {
            RemoteDevice device = (RemoteDevice) devices.elementAt(0);
            devices.removeElementAt(0);
            try {
                agent.searchServices(null, new UUID[] {GAME_UUID}, device, this);
                // Only one search runs at a time; its result comes back through
                // serviceSearchCompleted, which calls this method again if needed.
                return;
            } catch (BluetoothStateException ex) {
                ex.printStackTrace();
            }
        }
        // The alert's second argument makes the menu return once the alert is dismissed.
        Display.getDisplay(this).setCurrent(new Alert("Pong",
            "No game found nearby.", null, AlertType.INFO), menu);
    }
}
