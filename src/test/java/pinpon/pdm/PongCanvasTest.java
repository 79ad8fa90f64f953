/*
 * Unit tests for PongCanvas game logic, run without showing the canvas. A host game is wired to a
 * fake connection whose output collects in a byte buffer, so each test can call tick directly and
 * check both the state and the text sent.
 */
package pinpon.pdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.Proxy;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameConnection;

public class PongCanvasTest {

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    @BeforeClass
    public static void startPhone() {
        GameMidletTest.startPhone();
    }

    /** A host's game, not shown, linked to a connection that records what it sends. */
    private PongCanvas hostGame() throws Exception {
        PongCanvas game = new PongCanvas(1);
        // Every proxy call other than openDataOutputStream returns an empty input stream, so
        // reading ends at once.
        StreamConnection connection = (StreamConnection) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {StreamConnection.class},
            (proxy, method, args) -> method.getName().equals("openDataOutputStream")
                ? new DataOutputStream(sent)
                : new DataInputStream(new ByteArrayInputStream(new byte[0])));
        try {
            // The test expects this call to link the game; the EOFException from the empty input
            // stream is ignored.
            new GameConnection(game).handleConnection(connection);
        } catch (EOFException endOfMessages) {
        }
        // Clearing the serve delay makes the next tick move the ball.
        game.serveDelay = 0;
        return game;
    }

    @Test
    public void ballBouncesOffThePaddle() throws Exception {
        PongCanvas game = hostGame();
        int bottom = game.getHeight() - PongCanvas.PADDLE_HEIGHT - PongCanvas.BALL;
        game.ballX = game.player1Offset + 1;
        // With dy = 3, one tick moves the ball from bottom - 1 to bottom + 2, across the paddle
        // line, so it is snapped back to bottom.
        game.ballY = bottom - 1;
        game.tick();
        assertEquals(bottom, game.ballY);
        assertTrue(game.dy < 0);
        assertTrue(sent.toString().contains("BOLA::" + game.ballX + "||" + bottom));
    }

    @Test
    public void missScoresForTheOtherPlayer() throws Exception {
        PongCanvas game = hostGame();
        int red = game.redScore, blue = game.blueScore;
        game.player1Offset = 0;
        // The ball is far from the paddle at 0; one tick takes ballY from h - 1 to h + 2, past the
        // bottom edge.
        game.ballX = game.getWidth() - PongCanvas.BALL;
        game.ballY = game.getHeight() - 1;
        game.tick();
        assertEquals(red, game.redScore);
        assertEquals(blue + 1, game.blueScore);
        assertTrue(sent.toString().contains("PONTOSJOGADOR2::" + (blue + 1)));
        // After the point the ball is served again from the vertical centre.
        assertEquals((game.getHeight() - PongCanvas.BALL) / 2, game.ballY);
    }

    @Test
    public void scoresKeptForTheNextGame() throws Exception {
        try {
            // The test expects no store named Test to mean zero scores for a new canvas.
            RecordStore.deleteRecordStore("Test");
        } catch (RecordStoreNotFoundException noStoreYet) {
        }
        PongCanvas first = new PongCanvas(2);
        assertEquals(0, first.redScore + first.blueScore);
        first.setRedScore(2);
        first.setBlueScore(5);
        // A new canvas, even for the other player, loads the scores the first one saved.
        PongCanvas next = new PongCanvas(1);
        assertEquals(2, next.redScore);
        assertEquals(5, next.blueScore);
    }
}
