package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain MIDP 2.0 Canvas
 * that takes the whole screen, soft-key area included, so the game gets its soft keys as key codes.
 */
public abstract class FullCanvas extends Canvas {
  /**
   * Unlike Nokia's FullCanvas, this stub still accepts commands instead of throwing.
   */
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
