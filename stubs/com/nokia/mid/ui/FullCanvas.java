/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves:
 * a MIDP 2.0 Canvas that asks for full screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines none of its key constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
