/*
 * Serves Picasso image requests from the app's bundled assets by keeping only the last segment of
 * the request URI's path and looking it up under the app_images asset folder. canHandleRequest
 * claims a request only when that asset opens and reports a positive size, and load decodes it,
 * falling back to the launcher icon when opening fails. The context field must be set before the
 * handler is used.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dordafen.metro.bangkok.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetImageRequestHandler extends RequestHandler {
    public Context context;
    @Override
    public boolean canHandleRequest(Request data) {
        String imgPath = new File(data.uri.getPath()).getName();
        int size = 0;
        try {
            InputStream stream = context.getAssets().open("app_images/"+imgPath);
            size = stream.available();
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {}
        // A missing asset leaves size at 0, so this handler declines the request.
        return size > 0 && size < Integer.MAX_VALUE;
    }

    @Override
    public Result load(Request data, int networkPolicy) {
        Bitmap bitmap;
        try {
            String imgPath = new File(data.uri.getPath()).getName();
            InputStream stream = context.getAssets().open("app_images/"+imgPath);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
