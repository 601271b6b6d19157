/*
 * Empty abstract base over the Nokia full-screen canvas, for the game's screens to extend.
 */
package app.base;

import com.nokia.mid.ui.FullCanvas;

public abstract class FullCanvasBase extends FullCanvas {
}
