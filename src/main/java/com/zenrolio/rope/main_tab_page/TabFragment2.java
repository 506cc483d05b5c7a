/*
 * Shows the signed-in user's accident history as a list and offers a button to report a new
 * accident. When the view is built, getList posts a filtered, paged query through the
 * VolleyHelper. Its callback rebuilds historyList from the JSON items, and setData then either
 * shows the empty-state layout or hands the list to the adapter. The helper must exist before
 * getList runs, and onCreate, which precedes onCreateView, creates it. The bitmap helpers decode
 * an image file at reduced size, and the rotating variant also turns it upright from its EXIF
 * orientation.
 */
package com.zenrolio.rope.main_tab_page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrolio.rope.R;
import com.zenrolio.rope.accident_page.add_accident;
import com.zenrolio.rope.data.History;
import com.zenrolio.rope.http.VolleyHelper;
import com.zenrolio.rope.utils.JsonUtils;
import com.zenrolio.rope.utils.Preference;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFragment2 extends Fragment {

    ArrayList<String> img_list = new ArrayList<>();

    private TextView tv_AddBtnDesc;
    public VolleyHelper volley;
    private RelativeLayout noListData;
    private ListView accList;
    private F2_ListAdapter adapter;
    /**
     * Refilled by the response callback, emptied by removeData and read by setData, whose size
     * check decides whether the empty-state layout shows.
     */
    private ArrayList<History> historyList = new ArrayList<History>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volley = new VolleyHelper(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.tab_fragment_2, container, false);
        noListData = rootview.findViewById(R.id.no_listdata);
        tv_AddBtnDesc = rootview.findViewById(R.id.tv_AddBtnDesc);
        FloatingActionButton fab = rootview.findViewById(R.id.fab);
        fab.setOnClickListener(clickFab);

        accList = rootview.findViewById(R.id.acclist);
        adapter = new F2_ListAdapter();
        accList.setAdapter(adapter);
        // Called after the adapter is attached because the asynchronous response ends in setData,
        // which passes historyList to this adapter; until a response arrives the list stays as
        // inflated.
        getList();

        return rootview;
    }
    /**
     * Decodes the file at one eighth of its width and height, so a 4000x3000 photo yields a
     * 500x375 bitmap with one sixty-fourth of the pixels. Returns null instead of throwing when
     * decoding raises a NullPointerException or runs out of memory.
     */
    public static Bitmap StringToBitmap(String filePath) {

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            return BitmapFactory.decodeFile(filePath, options);
        } catch (NullPointerException e) {
            e.getMessage();
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
    /**
     * Decodes the same way as StringToBitmap, then reads the file's EXIF orientation and rotates
     * the sampled bitmap to match. If the EXIF data cannot be read the image is returned
     * unrotated. If decoding yields null, the getWidth call in rotate throws a
     * NullPointerException, and the outer catch turns that into a null result.
     */
    private Bitmap StringToRotateBitmap(String filePath) {

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filePath);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            int exifOrientation;
            int exifDegree;

            if (exif != null) {
                exifOrientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                exifDegree = exifOrientationToDegrees(exifOrientation);
            } else {
                exifDegree = 0;
            }

            return rotate(bitmap, exifDegree);
        } catch (NullPointerException e) {
            e.getMessage();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps only the three pure rotation tags to degrees. Normal, mirrored, transposed and any
     * unknown values all give 0, so such images are left as decoded.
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
    /**
     * Draws the source through a rotation matrix with filtering on into a new bitmap. For 90 or
     * 270 degrees width and height swap, so a 500x375 input comes back as 375x500.
     */
    private Bitmap rotate(Bitmap src, float degree) {

// Matrix 객체 생성
        Matrix matrix = new Matrix();
// 회전 각도 셋팅
        matrix.postRotate(degree);
// 이미지와 Matrix 를 셋팅해서 Bitmap 객체 생성
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
    public void getList() {

        try {

            // Filters on the stored USER_ID, sorts by it and asks for rows from offset 0 with a
            // page size of 10, so only the first ten records are fetched. If the assembled text is
            // not valid JSON, the JSONObject constructor throws JSONException, the catch at the
            // end prints it and no request is sent.
            String body = "{\"CONDITION_ARRAY_LIST\":[{\"clause\":\"and\", \"name\":\"USER_ID\", \"operator\":\"=\", \"value\":\""+ Preference.getInstance().getString("USER_ID")+"\"}]," +
                    "\"ORDERBY_ARRAY_LIST\":[{\"name\":\"USER_ID\", \"operator\":\"asc\"}]," +
                    "\"LIMIT\":{\"start\":0, \"size\":10}}";

            volley.sendJsonObjectRequest(
                    "",
                    VolleyHelper.serverUrl() + "/api/deviceHistory/listByCondition",
                    new JSONObject(body),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            Log.e("test", "result = " + result);

                            try {
                                int resCode = result.getInt("resCode");
                                String resMsg = result.getString("resMsg");
                                // A resCode of 0 means success. Any other code shows the server's
                                // resMsg as a toast and leaves historyList untouched, so setData
                                // redisplays the previous rows.
                                if (resCode == 0) {
                                    // getJSONArray throws when items is missing. The catch below
                                    // logs that, again leaving the old list in place.
                                    JSONArray array = result.getJSONArray("items");
                                    if (array != null) {
                                        // Clearing before appending keeps rows from piling up when
                                        // getList runs more than once.
                                        removeData();
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = (JSONObject) array.get(i);
                                            History item = new History();

                                            item.setDeviceHistoryId(JsonUtils.getString(object, "DEVICE_HISTORY_ID"));
                                            item.setUserId(JsonUtils.getString(object, "USER_ID"));
                                            item.setAccidentDate(JsonUtils.getString(object, "ACCIDENT_DATE"));
                                            item.setAccidentType(JsonUtils.getString(object, "ACCIDENT_TYPE"));
                                            item.setAccidentDesc(JsonUtils.getString(object, "ACCIDENT_DESC"));
                                            item.setDispatchName(JsonUtils.getString(object, "DISPATCH_NAME"));
                                            item.setImg1(JsonUtils.getString(object, "IMG_1"));
                                            item.setImg2(JsonUtils.getString(object, "IMG_2"));
                                            item.setImg3(JsonUtils.getString(object, "IMG_3"));
                                            item.setImg4(JsonUtils.getString(object, "IMG_4"));
                                            item.setLatitude(JsonUtils.getString(object, "LATITUDE"));
                                            item.setLongitude(JsonUtils.getString(object, "LONGITUDE"));
                                            item.setZipCode(JsonUtils.getString(object, "ZIP_CODE"));
                                            item.setMajorAddr(JsonUtils.getString(object, "MAJOR_ADDRESS"));
                                            item.setMinorAddr(JsonUtils.getString(object, "MINOR_ADDRESS"));
                                            item.setArea1(JsonUtils.getString(object, "AREA1"));
                                            item.setArea2(JsonUtils.getString(object, "AREA2"));
                                            item.setArea3(JsonUtils.getString(object, "AREA3"));
                                            item.setYear(JsonUtils.getString(object, "YY"));
                                            item.setMonth(JsonUtils.getString(object, "MM"));
                                            item.setDay(JsonUtils.getString(object, "DD"));
                                            item.setHour(JsonUtils.getString(object, "HH"));
                                            item.setMin(JsonUtils.getString(object, "MI"));
                                            item.setCreateDate(JsonUtils.getString(object, "CREATED"));
                                            item.setInsuranceCompany(JsonUtils.getString(object, "INSURANCE_COMPANY"));


                                            historyList.add(item);
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), resMsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Log.e("test", "error = " + e.getMessage());
                            }

                            // Runs whether parsing succeeded or failed, so the screen reflects
                            // whatever historyList now holds. An exception from updating the views
                            // is sent to Crashlytics rather than escaping the callback.
                            try {
                                setData();
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures go to the helper's shared handler, and
                            // historyList and the views are left unchanged.
                            volley.errorResponse("", error);
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeData() {
        historyList.clear();
    }

    /**
     * An empty list shows the no-data layout with the press_button hint. Otherwise the layout is
     * hidden, the hint text cleared and the current list handed to the adapter.
     */
    public void setData() {
        if (historyList.size() == 0) {
            noListData.setVisibility(View.VISIBLE);
            tv_AddBtnDesc.setText(getString(R.string.press_button));
        } else {
            noListData.setVisibility(View.GONE);
            tv_AddBtnDesc.setText("");
            adapter.setList(historyList);
        }
    }

    /**
     * Opens the accident entry screen and finishes the activity that owns the clicked view, so
     * that activity is no longer in the back stack behind the new screen.
     */
    private View.OnClickListener clickFab = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), add_accident.class);
            startActivity(intent);
            ((Activity) view.getContext()).finish();
        }
    };

}
