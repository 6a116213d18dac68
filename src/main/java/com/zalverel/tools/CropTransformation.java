package com.zalverel.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that scales an image to the given width, keeping its aspect ratio, and
 * then keeps at most the given height of it, cut from the top. An image shorter than that height
 * after scaling is only scaled.
 */
public class CropTransformation extends BitmapTransformation {

    public enum CropType {
        TOP
    }

    private final int mWidth;
    private final int mHeight;
    private final CropType mCropType;

    public CropTransformation(Context context, int width, int height, CropType cropType) {
        super(context);
        mWidth = width;
        mHeight = height;
        mCropType = cropType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        float scale = (float) mWidth / toTransform.getWidth();
        int height = Math.min(mHeight, Math.round(toTransform.getHeight() * scale));

        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(mWidth, height, config);
        if (result == null) {
            result = Bitmap.createBitmap(mWidth, height, config);
        }

        // Drawn from the top-left corner, so anything below the height is left out
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public String getId() {
        return "CropTransformation(width=" + mWidth + ", height=" + mHeight + ", cropType=" + mCropType + ")";
    }
}
