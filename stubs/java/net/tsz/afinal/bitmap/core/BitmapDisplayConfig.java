// Stand-in for afinal's missing BitmapDisplayConfig (net.tsz.afinal.bitmap.core): the display
// settings handed to a Displayer with a loaded bitmap (the DisplayParams defaults).
package net.tsz.afinal.bitmap.core;

import net.tsz.afinal.config.DisplayParams;

public class BitmapDisplayConfig extends DisplayParams {
}
