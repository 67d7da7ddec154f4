/*
 * Small replacement of the TileView library's tile loader interface, written for this app from its callers.
 */
package lib.map.tiles;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapProvider {

    /** Called off the UI thread; null means that there is no tile. */
    Bitmap getBitmap(Tile tile, Context context);
}
