/*
 * Shows a full-screen splash image on black and hands control back to the midlet after three
 * seconds or on the first key press. The constructor loads the image and shrinks it to fit the
 * screen, then starts a timer thread that runs run. finishSplash is reached only while holding
 * this object's monitor and checks splashDone first, so splashScreenDone is called once even when
 * the timer and a key press both fire.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pinpon.pdm.GameMidlet;

public final class SplashCanvas extends Canvas implements Runnable {
    private final GameMidlet midlet;
    private Image splashImage;
    private volatile boolean splashDone = false;

    public SplashCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        try {
            splashImage = Image.createImage("/splash.png");
            int w = splashImage.getWidth();
            int h = splashImage.getHeight();
            int scaledW = w;
            int scaledH = h;
            // Fits width first, then height, keeping the aspect ratio. For example, 480x320 on a
            // 240x320 screen becomes 240x160, and the height check then leaves it alone.
            if (scaledW > getWidth()) {
                scaledW = getWidth();
                scaledH = scaledW * h / w;
            }
            if (scaledH > getHeight()) {
                scaledH = getHeight();
                scaledW = scaledH * w / h;
            }
            if (scaledW != w || scaledH != h) {
                splashImage = scaleImage(splashImage, scaledW, scaledH);
            }
            new Thread(this).start();
        } catch (IOException e) {
            // No splash image; the timer below still ends the splash
        }
        // Start a thread to implement timer for splash screen
        new Thread(this).start();
    }

    public final void run() {
        // Simple splash display delay (3 seconds)
        synchronized(this) {
            // wait releases the monitor, so keyPressed can enter and finish the splash during the
            // delay.
            try { this.wait(3000); } catch (InterruptedException e) {}
            finishSplash();
        }
    }

    public final void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        if (splashImage != null) {
            g.drawImage(splashImage, 0, 0, 0);
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // Skip splash on any key press
        finishSplash();
    }

    private void finishSplash() {
        if (!splashDone) {
            splashDone = true;
            midlet.splashScreenDone();
        }
    }

    // Simple image scaling algorithm (nearest neighbor)
    private static Image scaleImage(Image img, int newWidth, int newHeight) {
        int w2 = img.getWidth(), h2 = img.getHeight();
        int[] rgb = new int[w2*h2];
        img.getRGB(rgb, 0, w2, 0, 0, w2, h2);
        int[] rgb2 = new int[newWidth*newHeight];
        for (int y2=0; y2<newHeight; y2++) {
            int y1 = y2*h2/newHeight;
            for (int x2=0; x2<newWidth; x2++) {
                // Nearest-neighbour source column, e.g. 480 scaled to 240 maps x2=100 to
                // x1=100*480/240=200.
                int x1 = x2*w2/newWidth;
                rgb2[y2*newWidth + x2] = rgb[y1*w2 + x1];
            }
        }
        // Passing true keeps the alpha channel read by getRGB.
        return Image.createRGBImage(rgb2, newWidth, newHeight, true);
    }
}
