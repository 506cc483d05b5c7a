/*
 * Turns a list of photo file paths into ViewPager pages. For each page, instantiateItem inflates a
 * layout and decodes the file at half size. It then reads the EXIF orientation tag and turns the
 * bitmap upright through exifOrientationToDegrees and rotate, then hides the page's placeholder
 * text block. Each page's image view reports taps to the registered imageClickListener with its
 * position. isViewFromObject and destroyItem rely on instantiateItem returning the inflated view
 * itself as the page key. The image view is kept in the static add_accident.imageView, which each
 * newly created page overwrites.
 */
package com.zenrolio.rope.accident_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrolio.rope.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Pages are built from a list of file paths; a page whose path does not name an existing file
 * that decodes as an image keeps the layout's placeholder and shows no picture.
 */
public class SlidingImage_Adapter extends PagerAdapter {

    /**
     * Receives the tapped page's position; it is set through setImageClickListener and must be set
     * before any page is tapped.
     */
    public imageClickListener mListener = null;

    /**
     * One page per entry, in list order, including empty or missing paths, which keep the
     * placeholder.
     */
    private ArrayList<String> imageModelArrayList;

    private LayoutInflater inflater;

    SlidingImage_Adapter(Context context, ArrayList<String> imageModelArrayList) {
        this.imageModelArrayList = imageModelArrayList;
        inflater = LayoutInflater.from(context);
    }

    public interface imageClickListener {
        void onSuccess(int position);
    }

    public void setImageClickListener(imageClickListener listener) {
        this.mListener = listener;
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so turning a 400x300 bitmap by 90 gives
     * 300x400; the true flag enables filtering.
     */
    private Bitmap rotate(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return imageModelArrayList.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        // Not attached here because the view is added to the container explicitly before
        // returning.
        View imageLayout = inflater.inflate(R.layout.slidingimages_layout, container, false);
        add_accident.imageView = (ImageView) imageLayout
                .findViewById(R.id.image);
        if (imageModelArrayList.size()>0) {
            if (new File(imageModelArrayList.get(position)).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and height, so a 4000x3000 photo becomes 2000x1500, a
                // quarter of the pixels.
                options.inSampleSize = 2;

                String photoPath = imageModelArrayList.get(position);
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);

                // If the EXIF reader cannot open the file, orientation stays 0, which
                // exifOrientationToDegrees maps to no rotation.
                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(photoPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int orientation = 0;
                if (ei != null) {
                    orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                }

                int rotationAngle = 0;
                rotationAngle = exifOrientationToDegrees(orientation);

                // decodeFile gives null for files that are not decodable images; the placeholder
                // then stays visible.
                if (bitmap != null) {
                    add_accident.imageView.setImageBitmap(rotate(bitmap, rotationAngle));

                    LinearLayout add_text = (LinearLayout) imageLayout.findViewById(R.id.add_text);
                    // INVISIBLE rather than GONE, so the block still takes up its space in the
                    // layout.
                    add_text.setVisibility(View.INVISIBLE);
                }
            }
        }

        add_accident.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onSuccess(position);
            }
        });
        container.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem uses the page view itself as the key object.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Nothing is saved; pages are rebuilt from the path list.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * Only the three pure rotation tags map to degrees; every other value, including flipped
     * variants and ORIENTATION_NORMAL, gives 0.
     */
    private int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }


}
