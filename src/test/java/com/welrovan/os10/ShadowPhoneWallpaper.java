package com.welrovan.os10;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's wallpaper, which PanelView and PullableView blur behind the panel. Replaces
 * Robolectric's own WallpaperManager shadow, whose getDrawable() names an SDK 36 class.
 */
@Implements(WallpaperManager.class)
public class ShadowPhoneWallpaper {

    /**
     * Every WallpaperManager in a run that configures this shadow returns this drawable.
     */
    @Implementation
    protected Drawable getDrawable() {
        // 320 by 470, the screen size the panel tests assume; the gradient runs corner to corner.
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 320, 470, Color.rgb(20, 40, 90), Color.rgb(90, 30, 80), Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawPaint(paint);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
