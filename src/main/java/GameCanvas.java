/*
 * Full-screen canvas that hands painting, key presses and visibility changes to the shared
 * GameEngine. Keys are mapped to the engine's own codes, and hiding or showing the canvas pauses
 * or resumes the engine.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends FullCanvas {
    private GameEngine game = null;
    private Display display = null;

    public GameCanvas() {
        game = GameEngine.getInstance();
        display = Display.getDisplay(TowerMIDlet.getInstance());
    }

    public final void show() {
        // Setting the current canvas again would hand it a hide after the show.
        if (display.getCurrent() != this)
            display.setCurrent(this);
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so the frame is on screen when
     * this returns.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    protected final void paint(Graphics g) {
        if (game.isRunning()) {
            game.paint(g);
        }
    }

    /**
     * Soft keys -6 and -7 map to 11 and 10 before game actions are tried. Left, right, up and down
     * give 1 to 4, fire gives 5, and game keys A to D give 6 to 9; anything else gives 0.
     */
    private int mapKey(int keyCode) {
        if (keyCode == -6) {
            return 11;
        }
        if (keyCode == -7) {
            return 10;
        }
        switch (getGameAction(keyCode)) {
            case 2: {
                return 1;
            }
            case 6: {
                return 4;
            }
            case 5: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 8: {
                return 5;
            }
            case 9: {
                return 6;
            }
            case 10: {
                return 7;
            }
            case 11: {
                return 8;
            }
            case 12: {
                return 9;
            }
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        game.markKeyDown(mapKey(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        game.markKeyUp(mapKey(keyCode));
    }

    public final int screenWidth() {
        return getWidth();
    }

    public final int screenHeight() {
        return getHeight();
    }

    public final void hideNotify() {
        game.setHostPaused(true);
    }

    public final void showNotify() {
        game.setHostPaused(false);
    }

    /**
     * Returns false only when the platform property begins with the N-Gage prefix.
     */
    public final boolean isNotNGage() {
        String ngageTest = System.getProperty("microedition.platform");
        new StringBuffer().append("microedition.platform = ").append(ngageTest).toString();
        return !ngageTest.startsWith("Nokia N-Gage");
    }
}
