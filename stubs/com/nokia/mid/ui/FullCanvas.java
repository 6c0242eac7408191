package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API full-screen canvas: a Canvas that switches itself to
 * full-screen mode, so the soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
