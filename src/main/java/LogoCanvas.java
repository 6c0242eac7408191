/*
 * Shows a logo full-screen, then builds the game and hands painting and key input over to it. A
 * stage counter drives each paint call: the first two paints draw the logo on black, the third
 * constructs GameCanvas with the display and logo, and later paints draw the game. Key and hide
 * events are dropped until the game exists.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoCanvas extends FullCanvas {
    public GameCanvas game;
    private Display display;
    private int stage;
    public Image logo;
    private Graphics screenGraphics;
    public LogoCanvas(Display display) {
        this.display = display;

        try {
            this.logo = Image.createImage("/01gyroxlogo.png");
        } catch (Exception e) {
        }

    }
    public void paint(Graphics graphics) {
        if (stage == 3) {
            for (int i = 0; i < 2; ++i) {
                game.paint(graphics);
            }
        } else if (this.stage == 2) {
            // The game is built inside paint, only after the logo has been painted twice.
            game = new GameCanvas(display, logo);
            ++this.stage;
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if (this.logo != null) {
                // Anchor VCENTER|HCENTER centres the logo at the middle of the 176x208 screen.
                graphics.drawImage(this.logo, 88, 104, 0 | 2 | 1);
            }

            ++this.stage;
        }
    }
    public void refresh() {
        this.repaint();
    }
    public void hideNotify() {
        // Hiding before the game exists, as on the logo, has nothing to pause.
        if (game != null) {
            this.game.pauseGame();
        }
    }
    public void keyPressed(int keyCode) {
        if (game != null) {
            game.handleKey(keyCode, true, true);
        }
    }
    public void keyReleased(int keyCode) {
        if (game != null) {
            game.handleKey(keyCode, false, true);
        }
    }
}
