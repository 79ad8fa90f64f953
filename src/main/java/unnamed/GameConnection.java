/*
 * Links two players over a stream connection and keeps scores between runs. handleConnection opens
 * the data streams, registers this object with the canvas through setLink, then blocks reading
 * messages of the form ID::value and feeds ball position, paddle offsets and scores into the
 * canvas. send writes to the same output stream, so it does nothing until handleConnection has
 * opened it. loadScores and saveScores store the red and blue scores as two four-byte records in a
 * record store named Test.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;

import pinpon.pdm.PongCanvas;

public class GameConnection {
  
  private PongCanvas game;
  private boolean    running;
  private DataInputStream input;
  private DataOutputStream output;
  
  public GameConnection(PongCanvas game) {
    this.game = game;
  }
  
  /**
   * Silently skipped while output is still null; writeUTF prefixes the string with its two-byte
   * length, which is what readUTF on the other side expects.
   */
  public final void send(final String s) {
    try {
      if (output != null) {
        output.writeUTF(s);
        output.flush();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
  
   public final void handleConnection(final StreamConnection connection) throws IOException {
    try {
      game.resetServeDelay();
      running = true;
      output = connection.openDataOutputStream();
      input = connection.openDataInputStream();
      
      // Registered only after both streams exist, so the canvas can call send as soon as it holds
      // the link.
      this.game.setLink(this);
      
      // Lê mensagens do jogador adversário
      while (running) {
        // Blocks until a full message arrives; an end-of-stream or I/O error leaves the loop by
        // exception, after the finally block closes both streams.
        String msg = this.input.readUTF();
        // A message without "::" gives indexOf -1, so substring throws and ends the loop.
        String id = msg.substring(0, msg.indexOf("::"));
        String value = msg.substring(msg.indexOf("::") + 2);
        
        if (id.equals("BOLA")) {
          // BOLA carries "x||y", e.g. "BOLA::12||30" gives x=12 and y=30.
          int x = Integer.parseInt(value.substring(0, value.indexOf("||")));
          int y = Integer.parseInt(value.substring(value.indexOf("||") + 2));
          this.game.setBallPosition(x, y);
        }
        
        if (id.equals("JOGADOR1")) {
          this.game.setPlayer1Offset(Integer.parseInt(value));
        }
        
        if (id.equals("JOGADOR2")) {
          this.game.setPlayer2Offset(Integer.parseInt(value));
        }
        
        if (id.equals("PONTOSJOGADOR2")) {
          this.game.setBlueScore(Integer.parseInt(value));
        }
        
        if (id.equals("PONTOSJOGADOR1")) {
          this.game.setRedScore(Integer.parseInt(value));
        }
      }
    }
    finally {
      if (this.output != null) {
        this.output.close();
      }
      if (this.input != null) {
        this.input.close();
      }
    }
  }
  
  public void startServer() {
  }
  
  public void startClient() {
  }
  
  public GameConnection() {
  }
  
  public static int[] loadScores() {
    int[] scores = new int[]{0, 0};
    try {
      // Opened with create set to false, so a missing store throws, the exception is swallowed and
      // the result stays {0, 0}.
      RecordStore rs = RecordStore.openRecordStore("Test", false);
      for (int i = 1; i <= rs.getNumRecords(); i++) {
        byte[] data = rs.getRecord(i);
        
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        // Record IDs start at 1, so record 1 fills scores[0] (red) and record 2 fills scores[1]
        // (blue).
        scores[i - 1] = input.readInt();
        input.close();
        
      }
      rs.closeRecordStore();
    }
    catch (Exception ignored) {
    }
    return scores;
  }
  
  public static void saveScores(int redScore, int blueScore) {
    try {
      RecordStore rs = RecordStore.openRecordStore("Test", true);
      
      ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
      DataOutputStream dOutput = new DataOutputStream(bOutput);
      dOutput.writeInt(redScore);
      dOutput.close();
      
      ByteArrayOutputStream bOutput2 = new ByteArrayOutputStream();
      DataOutputStream dOutput2 = new DataOutputStream(bOutput2);
      dOutput2.writeInt(blueScore);
      dOutput2.close();
      
      // An existing store is overwritten in place at IDs 1 and 2; an empty one gets both records
      // appended, red first, so loadScores reads them back in the same order.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, bOutput.toByteArray(), 0, bOutput.size());
        rs.setRecord(2, bOutput2.toByteArray(), 0, bOutput2.size());
      }
      else {
        rs.addRecord(bOutput.toByteArray(), 0, bOutput.size());
        rs.addRecord(bOutput2.toByteArray(), 0, bOutput2.size());
      }
      
      rs.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }
}
