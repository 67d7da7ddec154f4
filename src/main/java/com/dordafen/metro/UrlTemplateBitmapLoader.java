package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;

public class UrlTemplateBitmapLoader implements c.d.a.c.a_2 {

    @Override
    public Bitmap a(c.d.a.g.a_2 bounds, Context context) {
        Bitmap bitmap = null;
        if(bounds.g() instanceof String) {
            String imgUrl = String.format((String)bounds.g(),bounds.f(),bounds.l());
            try {
                bitmap = Picasso.get().load(imgUrl).get();
            } catch (Throwable e) {
                return null;
            }
        }
        return bitmap;
    }
}
