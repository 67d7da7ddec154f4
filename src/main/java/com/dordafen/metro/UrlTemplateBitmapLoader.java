/*
 * Fetches a map tile synchronously through Picasso, using the tile's String data as a format
 * string filled with column then row: "t/%d/%d" at column 3, row 7 becomes "t/3/7". Other data or
 * any failure gives null.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;

import lib.map.tiles.BitmapProvider;
import lib.map.tiles.Tile;

public class UrlTemplateBitmapLoader implements BitmapProvider {

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        Bitmap bitmap = null;
        if(tile.getData() instanceof String) {
            String imgUrl = String.format((String)tile.getData(),tile.getColumn(),tile.getRow());
            try {
                bitmap = Picasso.get().load(imgUrl).get();
            } catch (Throwable e) {
                return null;
            }
        }
        return bitmap;
    }
}
