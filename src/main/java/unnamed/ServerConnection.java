package unnamed;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import pinpon.pdm.PongCanvas;

/**
 * Server side of the link. It advertises an SPP service, waits for one client and runs the shared
 * message loop on its own thread.
 */
public final class ServerConnection extends GameConnection implements
                                                           Runnable {
    /** The server connection notifier. */
    private StreamConnectionNotifier notifier;

    /** The thread running the server. */
    private Thread thread;

    /** The saved discoverable mode. */
    private int savedDiscoverable;

    /** The URL of the service, including its UUID. */
    private String serverUrl =
        "btspp://localhost:0000000000000000000000AF2004BCEF";

    public ServerConnection(PongCanvas game) {
        super(game);
    }

    /**
     * Opens a connection as a 'server' and starts listening for any events.
     * Should be called in a separate thread.
     */
    public final void run() {
        LocalDevice ld = null;
        StreamConnection s = null;

        try {
            // GIAC discoverability lets clients find this device by inquiry. The previous mode is
            // restored in finally.
            ld = LocalDevice.getLocalDevice();

            // Save the previous discoverable mode
            savedDiscoverable = ld.getDiscoverable();

            // Set us to discoverable
            ld.setDiscoverable(DiscoveryAgent.GIAC);

            // Open the server connection Using SPP (Serial Port Profile)
            notifier = (StreamConnectionNotifier) Connector.open(serverUrl);

            // Waits for an client to connect
            s = notifier.acceptAndOpen();

            // Event handling
            handleConnection(s);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (s != null) {
                    s.close();
                }

                // Closing the notifier ends the service, so each run serves only one client.
                if (notifier != null) {
                    // Also close the notifier
                    notifier.close();
                }

                // Reset discoverable state
                if (ld != null) {
                    // A BluetoothStateException here is an IOException and is caught below.
                    ld.setDiscoverable(savedDiscoverable);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Starts a server connection.
     */
    public final void startServer() {
        this.thread = new Thread(this);
        this.thread.start();
    }
}
