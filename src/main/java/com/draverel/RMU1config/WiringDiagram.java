/*
 * Shows a zoomable wiring diagram picture for the selected measurement channel. onCreateView posts
 * its setup so that it runs after layout, when the root height is known. configureImage then sets
 * up the ImageViewTouch, and loadImage picks a PNG asset by channel, scales it to the root height
 * and displays it. updateUI repeats both steps once the height is nonzero. The tap and
 * drawable-change listeners only log.
 */
package com.draverel.RMU1config;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.IOException;
import java.io.InputStream;

public class WiringDiagram extends ViewContainer {

    final private static String TAG = WiringDiagram.class.getSimpleName();
    ImageViewTouch mImage;
    /**
     * Height of the root view in pixels, 0 until measured. The image is scaled to it, and updateUI
     * waits for it.
     */
    int mRootHeight = 0;

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
    }

    public static WiringDiagram newInstance() {
        return new WiringDiagram();
    }

    public WiringDiagram() {
        Log.d(TAG, "New Wiring Diagram View");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.wiring_diagram_view, container, false);

        final View view = mRootView;

        // Posted so the root view has been laid out and getHeight returns its real size.
        mRootView.post(() -> {
            mRootHeight = view.getHeight();

            Log.d(TAG, "Rootheight = " + mRootHeight);
            configureImage();

            loadImage();

            updateUI();
        });
        return mRootView;
    }

    public void configureImage() {
        if (getActivity() == null) return;
        // The image view is looked up through the activity, so it is found only once this view is
        // attached.
        mImage = getActivity().findViewById(R.id.image);

        if (mImage != null) {
            mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

            mImage.setSingleTapListener(new MyOnImageViewTouchSingleTapListener());

            mImage.setDoubleTapListener(new MyOnImageViewTouchDoubleTapListener());

            mImage.setOnDrawableChangedListener(new MyOnDrawableChangeListener());
            // Resets the zoom to 1 over 100 ms.
            mImage.zoomTo(1.0f, 100);
        }
    }

    public void loadImage() {
        if (mImage == null) return;
        if (mBTService == null) return;

        // The asset name is the channel's entry in a description-image table, lower-cased, plus
        // ".png". With a sub RMU selected, the paramXlData channel and the INT1 table are used.
        // Otherwise paramData is used, with a "sub-" prefix when isRmu1Sub holds.
        String imageName;
        if (rmu1Status.isSubRmuSelected()) {
            String channelName = MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_IMAGES[rmu1Status.paramXlData.getChannel()];
            imageName = channelName.toLowerCase() + ".png";
        } else {
            String channelName = MBP_STRUCTS.MEASUREMENT_DESCRIPTION_IMAGES[rmu1Status.paramData.getChannel()];
            imageName = channelName.toLowerCase() + ".png";
            if (rmu1Status.isRmu1Sub()) imageName = "sub-" + imageName;
        }
        Bitmap bitmap = getBitmapFromAsset(imageName);
        if (bitmap != null) {

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Log.d(TAG, "screen size: " + metrics.widthPixels + "x" + metrics.heightPixels);
            Log.d(TAG, "bitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight());

            // The height fills the root view and the width keeps the ratio. For example, a 1200 px
            // root and an 800x400 bitmap give scale 3 and a 2400x1200 result.
            float scale = (float) mRootHeight / bitmap.getHeight();
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();

            int newWidth = (int) (originalWidth * scale);
            int newHeight = (int) (originalHeight * scale);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            Log.d(TAG, "scaled bitmap size: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());

            // Replaces the listener set in configureImage with one that logs the scale values.
            mImage.setOnDrawableChangedListener(drawable -> {
                Log.v(TAG, "image scale: " + mImage.getScale() + "/" + mImage.getMinScale());
                Log.v(TAG, "scale type: " + mImage.getDisplayType() + "/" + mImage.getScaleType());
            });

            // Identity matrix, with zoom limits from 0.25 to 3.5.
            mImage.setImageBitmap(scaledBitmap, new Matrix(), 0.25f, 3.5f);

        } else {
            Toast.makeText(getContext(), "Failed to load the image", Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable
    private Bitmap getBitmapFromAsset(String strName) {
        if (getActivity() == null) return null;
        AssetManager assetManager = getActivity().getAssets();
        InputStream istr = null;
        try {
            istr = assetManager.open(strName);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // A missing asset leaves istr null, which decodeStream turns into a null bitmap, and the
        // caller shows a toast. The stream is closed once decoded.
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        try {
            if (istr != null) istr.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_wiring_diagram);

        // Until the posted setup has measured the root, the image is left alone.
        if (mRootHeight != 0) {
            configureImage();
            loadImage();
        }
    }

    private static class MyOnDrawableChangeListener implements ImageViewTouchBase.OnDrawableChangeListener {

        @Override
        public void onDrawableChanged(final Drawable drawable) {
            Log.i(TAG, "onBitmapChanged: " + drawable);
        }
    }

    private static class MyOnImageViewTouchDoubleTapListener implements ImageViewTouch.OnImageViewTouchDoubleTapListener {
        @Override
        public void onDoubleTap() {
            Log.d(TAG, "onDoubleTap");
        }
    }

    private static class MyOnImageViewTouchSingleTapListener implements ImageViewTouch.OnImageViewTouchSingleTapListener {

        public MyOnImageViewTouchSingleTapListener() {
        }

        @Override
        public void onSingleTapConfirmed() {
            Log.d(TAG, "onSingleTapConfirmed");
        }
    }
}
