/*
 * Nokia's FullCanvas also defines soft-key and arrow key codes, which this stub leaves out.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API (served by no registry): a Canvas that covers the whole
 * screen, as MIDP 2.0's full-screen mode does.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
