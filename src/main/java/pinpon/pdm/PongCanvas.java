/*
 * Draws and runs one phone's side of a networked Pong game on an LCDUI canvas. A thread that lives
 * while the canvas is shown calls tick and repaint every 50 ms, and only the host's tick moves the
 * ball. The host sends ball, score and paddle updates as text through the GameConnection, and the
 * public setters let incoming updates change the state. Scores are read when a canvas is built and
 * saved after each change.
 */
package pinpon.pdm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameConnection;

/**
 * Pong for two phones. Player 1 (red, at the bottom) hosts and moves the
 * ball; player 2 (blue, at the top) joins and shows what the host sends.
 */
public final class PongCanvas extends Canvas implements Runnable {
    static final int PADDLE_WIDTH = 30, PADDLE_HEIGHT = 4, BALL = 4;
    private static final int STEP = 6, SERVE_TICKS = 30;

    private final int player;
    private GameConnection link;
    private volatile Thread loop;
    /**
     * Ticks left before a served ball starts moving; 30 ticks at 50 ms each is about 1.5 s.
     */
    int serveDelay;
    int ballX, ballY, dx = 2, dy = 3;
    int player1Offset, player2Offset;
    int redScore, blueScore;

    /** @param player 1 for the phone that hosts, 2 for the one that joins */
    public PongCanvas(int player) {
        this.player = player;
        int[] scores = GameConnection.loadScores();
        redScore = scores[0];
        blueScore = scores[1];
        // Both paddles start centred; on a 240-pixel-wide screen the offset is (240 - 30) / 2 =
        // 105.
        player1Offset = player2Offset = (getWidth() - PADDLE_WIDTH) / 2;
        serve();
    }

    public void setLink(GameConnection link) {
        this.link = link;
    }

    public void resetServeDelay() {
        serveDelay = SERVE_TICKS;
    }

    public void setBallPosition(int x, int y) {
        ballX = x;
        ballY = y;
    }

    public void setPlayer1Offset(int offset) {
        player1Offset = offset;
    }

    public void setPlayer2Offset(int offset) {
        player2Offset = offset;
    }

    public void setRedScore(int score) {
        redScore = score;
        // Both scores are stored on every change, so a later canvas starts from them.
        GameConnection.saveScores(redScore, blueScore);
    }

    public void setBlueScore(int score) {
        blueScore = score;
        GameConnection.saveScores(redScore, blueScore);
    }

    /** Puts the ball back in the middle, to move after the serve delay. */
    private void serve() {
        setBallPosition((getWidth() - BALL) / 2, (getHeight() - BALL) / 2);
        resetServeDelay();
    }

    /** One step of the game: on the host, moves the ball and sends it. */
    void tick() {
        // The short-circuit means serveDelay counts down only on a linked host, and it keeps
        // dropping below zero once play starts.
        if (player != 1 || link == null || serveDelay-- > 0) {
            return;
        }
        int w = getWidth(), h = getHeight();
        ballX += dx;
        ballY += dy;
        // The ball bounces off the side walls and is clamped to 0..w-4.
        if (ballX < 0 || ballX > w - BALL) {
            dx = -dx;
            ballX = ballX < 0 ? 0 : w - BALL;
        }
        // A bounce needs the ball to cross this line during this step; with h = 320, bottom is
        // 312, and a ball going from 310 to 313 is snapped back to 312 with dy reversed.
        int bottom = h - PADDLE_HEIGHT - BALL;
        if (dy > 0 && ballY > bottom && ballY - dy <= bottom
            && overPaddle(player1Offset)) {
            ballY = bottom;
            dy = -dy;
        }
        // The top paddle works the same way, with the line at y = 4.
        if (dy < 0 && ballY < PADDLE_HEIGHT && ballY - dy >= PADDLE_HEIGHT
            && overPaddle(player2Offset)) {
            ballY = PADDLE_HEIGHT;
            dy = -dy;
        }
        // A ball past the bottom edge scores for blue, and one fully above the top scores for red;
        // serve then re-centres it.
        if (ballY > h) {
            setBlueScore(blueScore + 1);
            link.send("PONTOSJOGADOR2::" + blueScore);
            serve();
        } else if (ballY < -BALL) {
            setRedScore(redScore + 1);
            link.send("PONTOSJOGADOR1::" + redScore);
            serve();
        }
        // Sent on every moving tick, including the one that re-centres the ball after a point.
        link.send("BOLA::" + ballX + "||" + ballY);
    }

    private boolean overPaddle(int offset) {
        // True when the ball's 4-pixel span overlaps the paddle's 30-pixel span horizontally.
        return ballX + BALL > offset && ballX < offset + PADDLE_WIDTH;
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        int move = action == LEFT ? -STEP : action == RIGHT ? STEP : 0;
        int offset = player == 1 ? player1Offset : player2Offset;
        // The paddle is kept within 0..width-30; keys other than LEFT and RIGHT move it by 0 but
        // still send its offset.
        offset = Math.max(0, Math.min(getWidth() - PADDLE_WIDTH, offset + move));
        if (player == 1) {
            player1Offset = offset;
        } else {
            player2Offset = offset;
        }
        if (link != null) {
            link.send("JOGADOR" + player + "::" + offset);
        }
    }

    protected void showNotify() {
        loop = new Thread(this);
        loop.start();
    }

    protected void hideNotify() {
        // Dropping the reference ends run at its next check; a later showNotify starts a new
        // thread, and any old one exits because it no longer matches loop.
        loop = null;
    }

    /** The game loop, while the canvas is shown. */
    public void run() {
        while (loop == Thread.currentThread()) {
            tick();
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        if (link == null) {
            // One line is anchored at its bottom and the other at its top, so the two lines meet
            // at the screen's middle.
            g.drawString("Waiting for the", w / 2, h / 2, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("other phone...", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        g.fillRect(ballX, ballY, BALL, BALL);
        g.setColor(0xFF0000);
        g.fillRect(player1Offset, h - PADDLE_HEIGHT, PADDLE_WIDTH, PADDLE_HEIGHT);
        // Red's score sits just below the middle, on the red paddle's half, and blue's score sits
        // just above it.
        g.drawString(String.valueOf(redScore), 2, h / 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x3366FF);
        g.fillRect(player2Offset, 0, PADDLE_WIDTH, PADDLE_HEIGHT);
        g.drawString(String.valueOf(blueScore), 2, h / 2, Graphics.LEFT | Graphics.BOTTOM);
    }
}
