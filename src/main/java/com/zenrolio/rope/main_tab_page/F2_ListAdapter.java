/*
 * Shows accident history records in a list: the photo, date, accident type and insurance company
 * for each. setList replaces the backing list and refreshes it. getView reuses row views and loads
 * the first image from disk at reduced size, rotated upright from its EXIF orientation. Tapping a
 * row opens the detail screen with that record and finishes the current activity.
 */
package com.zenrolio.rope.main_tab_page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrolio.rope.R;
import com.zenrolio.rope.accident_page.detail_accident;
import com.zenrolio.rope.data.History;
import com.zenrolio.rope.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class F2_ListAdapter extends BaseAdapter {
    private ArrayList<History> histories;

    /**
     * Starts empty so getCount returns 0 until setList is called.
     */
    public F2_ListAdapter(){
        histories = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public History getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        // Recycled rows keep their inflated layout. Only their contents are reset below.
        if(convertView == null){
            /* 각 리스트 불러올때 각각 다르게 보여주기 위함 */
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.f2_listview_custom, parent, false);
        }

        ImageView image = convertView.findViewById(R.id.image);
        TextView day = convertView.findViewById(R.id.day);
        TextView accident = convertView.findViewById(R.id.accident);
        TextView insulance = convertView.findViewById(R.id.insulance);

        final History history = getItem(position);

        // The image is set only when a path exists and points to a real file. Otherwise the row
        // shows none, not the image a recycled row had before.
        image.setImageDrawable(null);
        if (history.getImg1() != null && !history.getImg1().equals("")) {
            if (new File(history.getImg1()).isFile()) {
                image.setImageBitmap(StringToRotateBitmap(history.getImg1()));
            }
        }

        day.setText(CommonUtils.convertDateFormat(history.getAccidentDate()));
        accident.setText(history.getAccidentType());
        insulance.setText(history.getInsuranceCompany());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole History object is passed as a Serializable extra under "acc_position".
                Intent intent = new Intent(context, detail_accident.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("acc_position", history);
                intent.putExtras(bundle);
                context.startActivity(intent);

                ((Activity)view.getContext()).finish();
            }
        });

        return convertView;
    }

    /**
     * Keeps the caller's list as is, so later changes to it show after the next
     * notifyDataSetChanged.
     */
    public void setList(ArrayList<History> historys) {
        this.histories = historys;
        notifyDataSetChanged();
    }

    /**
     * Rotates around the origin. Filtering is on, so the rotated pixels are smoothed.
     */
    private Bitmap rotate(Bitmap in, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrix, true);
    }

    /**
     * Returns a downsampled bitmap turned to match its EXIF orientation, or null. If decodeFile
     * cannot decode the file it returns null, and rotate then throws NullPointerException, which
     * is caught. Running out of memory also yields null.
     */
    private Bitmap StringToRotateBitmap(String filePath){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of each side. A 4000x3000 photo becomes 500x375, so one
            // sixty-fourth of the pixels.
            options.inSampleSize = 8;

            Bitmap imgBitmap = BitmapFactory.decodeFile(filePath, options);

            ExifInterface exif = null;
            try{
                exif = new ExifInterface(filePath);
            }catch (IOException ie){
                ie.printStackTrace();
            }

            // If EXIF cannot be read, orientation 0 is used, which maps to no rotation.
            int exifOrientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : 0;

            int exifDegree = exifOrientationToDegrees(exifOrientation);
            return rotate(imgBitmap, exifDegree);

        }catch(NullPointerException npe){
            npe.getMessage();
        }
        catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the three plain rotations map to an angle. Normal, undefined and flipped orientations
     * all give 0.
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
