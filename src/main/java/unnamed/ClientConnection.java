package unnamed;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import pinpon.pdm.PongCanvas;

/**
 * Client side of the two-player link. It connects to a service record found elsewhere and runs the
 * shared message loop on its own thread.
 */
public final class ClientConnection extends GameConnection implements
                                                           Runnable {
  
  /**
   * The service record of the connection.
   */
  private ServiceRecord serviceRecord;
  
  /**
   * The saved discoverable mode. When our connection is complete,
   * we can return the local device to it's previous discoverable mode.
   */
  private int           savedDiscoverable;
  
  /**
   * Constructor.
   * 
   * @param game Game instance
   * @param serviceRecord The service record to connect with
   */
  public ClientConnection(PongCanvas game, final ServiceRecord serviceRecord) {
    super(game);
    this.serviceRecord = serviceRecord;
  }
  
  /**
   * Opens a connection to a 'server' and starts listening for any events.
   * Should be called in a separate thread.
   */
  public final void run() {
    LocalDevice ld = null;
    StreamConnection s = null;
    try {
      // The device stays non-discoverable while connected. The saved mode is put back in finally,
      // even when opening the connection fails.
      ld = LocalDevice.getLocalDevice();
      
      // Save the previous discoverable mode
      savedDiscoverable = ld.getDiscoverable();
      
      // Set us to non-discoverable
      ld.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
      
      // Connect to the server
      String url = this.serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
      // Authentication and encryption are off and mustBeMaster is false, so either role is
      // accepted.
      s = (StreamConnection) Connector.open(url);
      
      // Normal connection handler
      handleConnection(s);
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    finally {
      try {
        if (s != null) {
          s.close();
        }
        
        // Reset discoverable state
        if (ld != null) {
          // A BluetoothStateException here is an IOException, so it is swallowed along with close
          // errors.
          ld.setDiscoverable(savedDiscoverable);
        }
      }
      catch (IOException ignored) {
      }
    }
  }
  
  /**
   * Starts the connection handler thread.
   */
  @Override
  public final void startClient() {
    new Thread(this).start();
  }
  
}
