// Stands in for the Nokia UI API class of the same name, written from the game's calls
// (not copied from Nokia): a MIDP 2 Canvas shown full screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
