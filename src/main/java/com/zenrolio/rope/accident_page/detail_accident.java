/*
 * Shows one accident record received as a serialized History extra. It fills the text fields and
 * collects up to four non-empty image paths into a pager built on SlidingImage_Adapter. Tapping an
 * image shows it in a full-screen overlay. Buttons open the record's coordinates in a map, pass
 * the record to add_accident for editing, or confirm and send a delete request; onSuccess returns
 * to MainActivity when resCode is 0. Between onResume and onPause, a receiver listens for BLE GATT
 * broadcasts and updates the battery icon from the reported level. Back navigation restarts
 * MainActivity with clearing flags instead of returning to the previous screen.
 */
package com.zenrolio.rope.accident_page;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.activity.BaseActivity;
import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.data.History;
import com.zenrolio.rope.utils.CommonUtils;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class detail_accident extends BaseActivity {

    private TextView view_accident_type;
    private TextView view_insurance;
    private TextView view_driver;
    private TextView view_record;
    private TextView toolbar_title;
    private TextView view_location;

    private Button view_location_btn;
    private Button view_modify;

    private ImageButton view_delete_btn;
    private ImageButton back_btn;
    private ImageView iv_battery;
    private ImageView bigImage;

    private History history;

    private String[] myImageList = new String[4];
    /**
     * The adapter holds this same list instance, so the cleanup in initView is exactly what the
     * pager shows.
     */
    private ArrayList<String> imageModelArrayList;
    /**
     * Coordinates kept as strings; "0.0" or empty counts as having no location.
     */
    private String latitude = "";
    private String longitude = "";

    private RelativeLayout bigLayout;

    @Override
    protected void onResume() {
        // Registered on each resume and unregistered in onPause, so battery updates arrive only
        // while this screen is in front.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        super.onResume();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accident_detail);
        Preference.getInstance().setContext(detail_accident.this);

        // The History extra must be present, because the later getters and initView all
        // dereference it.
        history = (History) getIntent().getSerializableExtra("acc_position");



        imageModelArrayList = new ArrayList<>();

        view_accident_type = findViewById(R.id.view_accident_type);
        view_insurance = findViewById(R.id.view_insurance);
        view_driver = findViewById(R.id.view_driver);
        view_record = findViewById(R.id.view_record);
        toolbar_title = findViewById(R.id.toolbar_title);
        view_location = findViewById(R.id.view_location);

        view_location_btn = findViewById(R.id.view_location_btn);
        view_modify = findViewById(R.id.view_modify);

        view_delete_btn = findViewById(R.id.record_delete);
        back_btn = findViewById(R.id.view_back_btn);

        iv_battery = findViewById(R.id.iv_battery);

        bigImage = findViewById(R.id.acc_iv_big_image);
        bigLayout = findViewById(R.id.acc_rl_big_image);

        // The overlay is opened only by the adapter's click listener, and tapping anywhere on it
        // hides it again.
        bigLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bigLayout.getVisibility() == View.VISIBLE)
                    bigLayout.setVisibility(View.GONE);
            }
        });

        latitude = history.getLatitude();
        longitude = history.getLongitude();

        toolbar_title.setText(CommonUtils.convertDateFormat(history.getAccidentDate()));
        view_accident_type.setText(history.getAccidentType());
        view_record.setText(history.getAccidentDesc());
        view_insurance.setText(history.getInsuranceCompany());
        view_driver.setText(history.getDispatchName());
        view_location.setText(history.getArea1() + " " + history.getArea2() + " " + history.getArea3());

        // Each slot is added only when non-null and non-empty, so img1..img4 order is kept and
        // gaps are skipped; for example, img1 and img3 set gives a two-page pager.
        if (history.getImg1() != null && !history.getImg1().equals("")) {
            imageModelArrayList.add(history.getImg1());
        }
        if (history.getImg2() != null && !history.getImg2().equals("")) {
            imageModelArrayList.add(history.getImg2());
        }
        if (history.getImg3() != null && !history.getImg3().equals("")) {
            imageModelArrayList.add(history.getImg3());
        }
        if (history.getImg4() != null && !history.getImg4().equals("")) {
            imageModelArrayList.add(history.getImg4());
        }

        // Dims the location button to 20% alpha and disables it when either coordinate is "0.0" or
        // empty.
        if (latitude.equals("0.0") || longitude.equals("0.0") || latitude.equals("") || longitude.equals("")) {
            view_location_btn.setAlpha((float) 0.2);
            view_location_btn.setEnabled(false);
        }

        // Must run after the image list is filled, because the adapter it builds reads that list.
        initView();

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        view_delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                showDeleteAlert();
            }
        });


        view_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The edit screen gets a modify flag and the whole History object in a bundle
                // under "history".
                Intent intent = new Intent(detail_accident.this, add_accident.class);
                intent.putExtra("acc_modify", true);
                intent.putExtra("acc_position", getIntent().getIntExtra("acc_position", 1));

                Bundle bundle = new Bundle();
                bundle.putSerializable("history", history);

                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        view_location_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only "0.0" is tested here, because empty coordinates already left the button
                // disabled in onCreate.
                if (latitude.equals("0.0") || longitude.equals("0.0")) {
                    showInputDialog();
                    view_location_btn.setBackgroundResource(R.drawable.btn_view_n);
                    Toast.makeText(detail_accident.this, getString(R.string.error_1), Toast.LENGTH_SHORT).show();
                } else {
                    String uri = String.format("http://maps.google.com/?q=%s+%s", latitude, longitude);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(i);
                    view_location_btn.setBackgroundResource(R.drawable.btn_view_o);
                }
            }
        });
    }


    @Override
    public void onBackPressed() {

        // Replaces the normal back behavior: MainActivity is started with add_finish set and the
        // clearing flags, then this screen finishes.
        Intent intent = new Intent(this, MainActivity.class);

        intent.putExtra("add_finish", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }


    /**
     * The entered text only replaces the on-screen location label; it is not written back to
     * history or sent anywhere here.
     */
    private void showInputDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.user_input_location, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        final EditText editText = promptView.findViewById(R.id.edittext);
        // setup a dialog window
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Read at the moment OK is pressed, so an empty field sets an
                                // empty label.
                                String strLocation = editText.getText().toString();
                                view_location.setText(strLocation);

                            }
                        })
                .setNegativeButton("취소",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Copies all four slots of myImageList, including any null ones, because subList(0, 4) matches
     * the array length.
     */
    private ArrayList<String> populateList() {

        ArrayList<String> list = new ArrayList<>();

        list.addAll(Arrays.asList(myImageList).subList(0, 4));

        return list;
    }

    private ViewPager mPager;

    private void initView() {
        mPager = findViewById(R.id.pager2);

        // Loops over a copy so that removing from the original list cannot throw
        // ConcurrentModificationException; each match removes one empty string.
        for (String st : new ArrayList<>(imageModelArrayList)) {
            if (st.equals("")) {
                imageModelArrayList.remove("");
            }
        }
        // An empty list gets one "" entry so the pager still shows a single placeholder page,
        // because that path's file check fails.
        if (imageModelArrayList.size() == 0) {
            imageModelArrayList.add("");
        }
        slidingImage_adapter = new SlidingImage_Adapter(detail_accident.this, imageModelArrayList);
        slidingImage_adapter.setImageClickListener(new SlidingImage_Adapter.imageClickListener() {
            @Override
            public void onSuccess(int position) {
                bigLayout.setVisibility(View.VISIBLE);
                // The overlay is made visible before this check, so for a missing file it keeps
                // whatever image it already held.
                if (new File(imageModelArrayList.get(position)).exists()){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Same half-size decode as the pager pages, but without the EXIF rotation.
                    options.inSampleSize = 2;
                    Bitmap bitMap = BitmapFactory.decodeFile(imageModelArrayList.get(position), options);
                    bigImage.setImageBitmap(bitMap);
                }
            }
        });
        mPager.setAdapter(slidingImage_adapter);

        CirclePageIndicator indicator = (CirclePageIndicator)
                findViewById(R.id.indicator2);

        // The indicator is attached only when there is more than one page, so a single image shows
        // no dots.
        if (imageModelArrayList.size() > 1) {
            indicator.setViewPager(mPager);
        }

        // Each callback body is empty, so this listener changes nothing on page moves.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
            }


            @Override
            public void onPageScrolled(int pos, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int pos) {

            }
        });
    }

    private SlidingImage_Adapter slidingImage_adapter = null;

    /**
     * Orders maps by the first key their key-set iterator returns; an empty map makes next() throw
     * NoSuchElementException.
     */
    static class NameDescCompare implements Comparator<HashMap<String, String>> {
        public int compare(HashMap<String, String> mMap1, HashMap<String, String> mMap2) {
            return mMap1.keySet().iterator().next().compareTo(mMap2.keySet().iterator().next());
        }
    }


    /**
     * delete runs only after the user confirms with OK; Cancel just closes the dialog.
     */
    public void showDeleteAlert() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(detail_accident.this);

        alertDialogBuilder
                .setMessage(getString(R.string.ask_delete))

                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                delete();

                            }
                        })

                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void delete() {

        Map<String, String> map = new HashMap<>();
        // The server identifies the record to remove by its device history id.
        map.put("DEVICE_HISTORY_ID", history.getDeviceHistoryId());

        // onSuccess below expects the reply as JSON carrying resCode and resMsg.
        sendRequest("", "/api/deviceHistory/delete", map);
    }


    @Override
    public void onSuccess(String key, String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int resCode = jsonObject.getInt("resCode");
            String resMsg = jsonObject.getString("resMsg");

            if (resCode == 0) {

                Intent intent = new Intent(detail_accident.this, MainActivity.class);

                intent.putExtra("add_finish", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                finish();

            } else {
                IMLog.e("resMsg = " + resMsg);
                // Any nonzero resCode keeps this screen open and shows the server's message.
                Toast.makeText(detail_accident.this, resMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            IMLog.e("error = " + e.getMessage());
            Toast.makeText(detail_accident.this, e.getMessage(), Toast.LENGTH_SHORT).show();

        }
    }


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BLEService.ACTION_GATT_CONNECTED.equals(action)) {
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_CONNECTED<>>>>>>>>>>>>>>>>>>>>>>>>>");
                // check_count is reset to 0 on connect and raised only from 0 to 1 on disconnect,
                // so repeated disconnects leave it at 1 until the next connect.
                ApplicationClass.getInstance().check_count = 0;
            } else if (BLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_DISCONNECTED<>>>>>>>>>>>>>>>>>>>>>>>>>");

                if (ApplicationClass.getInstance().check_count == 0) {
                    ApplicationClass.getInstance().check_count++;

                }

            } else if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_SERVICES_DISCOVERED<>>>>>>>>>>>>>>>>>>>>>>>>>");
            } else if (BLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_DATA_AVAILABLE<>>>>>>>>>>>>>>>>>>>>>>>>>");

                // Only messages whose EXTRA_DATA2 is "11" are read as a battery level, with
                // EXTRA_DATA1 parsed as an integer.
                if (intent.getStringExtra(BLEService.EXTRA_DATA2).equals("11")) {
                    int level = Integer.parseInt(intent.getStringExtra(BLEService.EXTRA_DATA1));

                    // Levels up to 30 show the 10 icon, 31–50 the 50 icon and 51–100 the 100 icon;
                    // for example, 45 shows the 50 icon, and values above 100 leave the icon
                    // unchanged.
                    if (level <= 30)
                        iv_battery.setBackgroundResource(R.drawable.icon_battery_10);
                    else if (level <= 50)
                        iv_battery.setBackgroundResource(R.drawable.icon_battery_50);
                    else if (level <= 100)
                        iv_battery.setBackgroundResource(R.drawable.icon_battery_100);
                }

            }
        }
    };

    /**
     * Covers the four BLEService actions that the receiver's branches test.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // would throw.
        unregisterReceiver(mGattUpdateReceiver);
    }


}
