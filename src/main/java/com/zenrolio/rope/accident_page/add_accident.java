/*
 * Lets the user create a new accident record or edit an existing one, and posts the record to the
 * server. onCreate picks the mode from the "acc_modify" extra: edit mode fills the form from the
 * passed History, and new mode starts from the user's insurance company and today's date. Up to
 * four photos sit in mImageModelArrayList and are shown in a ViewPager. The static currentPage
 * tracks which slot a camera or album result replaces. Submitting builds a field map and calls
 * sendRequest with a tag, and the reply comes back through onSuccess under that tag, while a
 * receiver registered from onResume to onPause swaps the battery icon from BLE broadcasts.
 */
package com.zenrolio.rope.accident_page;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.utils.CommonUtils;
import com.zenrolio.rope.utils.DateUtils;
import com.zenrolio.rope.utils.GpsInfo;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.Preference;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends BaseActivity, which provides sendRequest; the reply to each request comes back through
 * the overridden onSuccess at the end of the class.
 */
public class add_accident extends BaseActivity{
	EditText text_type;
	EditText text_record;
	EditText text_driver;
	EditText text_Location;
	TextView ins_company;

	Button date_btn;
	private Button btn_GetLocation;

	/**
	 * The date picker always opens at this calendar's date. Only new mode sets it, to today;
	 * picking a date never updates it, so in edit mode the picker opens at the current time rather
	 * than the stored date.
	 */
	final Calendar c = Calendar.getInstance();
	/**
	 * year, month and days hold the chosen accident date, with month kept 1-based (1 to 12).
	 * getDate formats them for the request; setDate, set_date and onCreate write them.
	 */
	private int year;
	private int month;
	private int days;

	private ViewPager mPager;

	private ArrayList<String> mImageModelArrayList;

	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_ALBUM = 2;
	private static final int CROP_FROM_CAMERA = 3;
	private static final int MULTIPLE_PERMISSIONS = 101;

	private Uri mPhotoUri;
	private String mPhoto_Path;
	/**
	 * Four photo slots, where an empty string means no photo. populateList copies them into
	 * mImageModelArrayList, which is the list that is actually edited and sent.
	 */
	private String[] mMyImageList = {"", "", "", ""};
	/**
	 * These stay 0 until getAddress reads a GPS fix; on submit in new mode, a value of "0.0" means
	 * no location was read.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	/**
	 * Edit mode only: the stored coordinates and joined address. On submit they are compared with
	 * the location text to tell whether the user changed it.
	 */
	private String mModify_lat = "";
	private String mModify_long = "";
	private String mModify_address = "";
	private String mAddress = null;

	private Map<String, String> values = null;
	private final String API_HISTORY_INSERT = "history_insert";
	private final String API_HISTORY_UPDATE = "history_update";

	GpsInfo gpsInfo = null;
	private User user = null;
	private History history = null;
	private boolean isAccModify = false;

	/**
	 * Static, so the value carries over between instances of this screen. It holds the pager index
	 * of the slot that onActivityResult replaces.
	 */
	private static int currentPage;

	private ImageView bigImage;
	private RelativeLayout bigLayout;
	private ImageView iv_battery;

	private String[] permissions= new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA};

	@SuppressLint("StaticFieldLeak")
	public static ImageView imageView;

	public static int getCurrentPage() {
		return currentPage;
	}

	public static void setCurrentPage(int currentPage) {
		add_accident.currentPage = currentPage;
	}

	/**
	 * Receives BLE status broadcasts while the screen is resumed; only ACTION_DATA_AVAILABLE
	 * changes the UI.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BLEService.ACTION_GATT_CONNECTED.equals(action)) {
				IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_CONNECTED<>>>>>>>>>>>>>>>>>>>>>>>>>");
				// Connecting resets the shared counter, and a disconnect raises it from 0 to 1
				// only, so repeated disconnects leave it at 1.
				ApplicationClass.getInstance().check_count = 0;
			} else if (BLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
				IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_DISCONNECTED<>>>>>>>>>>>>>>>>>>>>>>>>>");
				if(ApplicationClass.getInstance().check_count == 0) {
					ApplicationClass.getInstance().check_count++;
				}

			} else if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_GATT_SERVICES_DISCOVERED<>>>>>>>>>>>>>>>>>>>>>>>>>");
			} else if (BLEService.ACTION_DATA_AVAILABLE.equals(action)) {
				IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>ACTION_DATA_AVAILABLE<>>>>>>>>>>>>>>>>>>>>>>>>>");
				String command = intent.getStringExtra(BLEService.EXTRA_DATA2);
				// Command "11" carries a battery percentage in EXTRA_DATA1. For example, 30 maps
				// to the 10 icon, 45 to the 50 icon and 80 to the 100 icon; a value above 100
				// leaves the icon unchanged.
				if(command.equals("11")) {
					// 배터리 상태
					int battery = Integer.parseInt(intent.getStringExtra(BLEService.EXTRA_DATA1));
					if (battery <= 30) {
						iv_battery.setBackgroundResource(R.drawable.icon_battery_10);
					} else if (battery <=50) {
						iv_battery.setBackgroundResource(R.drawable.icon_battery_50);
					} else if (battery <=100) {
						iv_battery.setBackgroundResource(R.drawable.icon_battery_100);
					}
				}
			}
		}
	};

	/**
	 * Lists the four BLE actions the receiver handles, so no other broadcasts reach it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	@SuppressLint({"SimpleDateFormat", "SetTextI18n"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_acc);
		Preference.getInstance().setContext(this);
		gpsInfo = new GpsInfo(this);

		// Edit mode needs the "history" extra, because every edit branch below dereferences
		// history.
		isAccModify = getIntent().getBooleanExtra("acc_modify", false);
		history = (History)getIntent().getSerializableExtra("history");
		user = ApplicationClass.getInstance().getUserInfo();

		// XML 리소스 파일에서 id 얻어오기
		final Button ins_btn = (Button)findViewById(R.id.insert_acc_btn);
		ImageButton camera_btn = (ImageButton)findViewById(R.id.camera);
		ImageButton backBtn = (ImageButton)findViewById(R.id.back_btn);
		date_btn = (Button)findViewById(R.id.date_btn);
		btn_GetLocation = (Button) findViewById(R.id.btn_GetLocation);
		ins_company = (TextView)findViewById(R.id.ins_company);
		text_type = (EditText)findViewById(R.id.acc_type);
		text_record = (EditText)findViewById(R.id.acc_record);
		text_driver = (EditText)findViewById(R.id.acc_driver);
		text_Location = (EditText)findViewById(R.id.edit_location);

		iv_battery = (ImageView)findViewById(R.id.iv_battery);
		bigImage = (ImageView)findViewById(R.id.acc_iv_big_image);
		bigLayout = (RelativeLayout)findViewById(R.id.acc_rl_big_image);
		// Tapping the full-size overlay hides it again; the pager adapter makes it visible.
		bigLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bigLayout.getVisibility() == View.VISIBLE) {
					bigLayout.setVisibility(View.GONE);
				}
			}
		});

		btn_GetLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each getAddress call reads GPS again, geocodes and updates mLatitude/mLongitude,
				// so this handler does that work twice. The background change shows that a
				// location was filled in.
				if(!TextUtils.isEmpty(getAddress())) {
					text_Location.setText(getAddress());
					btn_GetLocation.setBackgroundResource(R.drawable.btn_view_o);
				}
			}
		});

		// Submit starts disabled, and the watcher enables it only while the type field is
		// non-empty. In edit mode, the setText on text_type below fires the watcher, which enables
		// it.
		ins_btn.setBackgroundResource(R.drawable.btn_login01_d);
		ins_btn.setEnabled(false);
		text_type.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String strTemp = charSequence.toString();
				if ( strTemp.equals("")) {
					// text가 없다
					ins_btn.setBackgroundResource(R.drawable.btn_login01_d);
					ins_btn.setEnabled(false);
				} else {
					// text가 있다
					ins_btn.setBackgroundResource(R.drawable.btn_login01_n);
					ins_btn.setEnabled(true);
				}
			}
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		mImageModelArrayList = new ArrayList<String>();

		if(isAccModify) {
			// Loads the stored date into year, month and days; the button then shows them
			// unpadded, for example month 5 as "5", not "05".
			setDate(CommonUtils.convertDate(history.getAccidentDate()));
			date_btn.setText(year + "-" + month + "-" + days);
			text_type.setText(history.getAccidentType());
			text_record.setText(history.getAccidentDesc());
			ins_company.setText(history.getInsuranceCompany());
			text_driver.setText(history.getDispatchName());
			mModify_lat = history.getLatitude();
			mModify_long = history.getLongitude();
			// The three area parts are joined with single spaces. Submit compares this exact
			// string with the location text to see whether it was edited.
			mModify_address = history.getArea1() + " " + history.getArea2() + " " + history.getArea3();

			text_Location.setText(mModify_address);
			// In edit mode the GPS button is dimmed and disabled, so the location can change only
			// by typing.
			btn_GetLocation.setAlpha((float)0.2);
			btn_GetLocation.setEnabled(false);

			// Only non-null, non-empty image names fill a slot; any other slot keeps "".
			if(history.getImg1() != null) {
				if(!history.getImg1().equals("")) {
					mMyImageList[0] = history.getImg1();
				}
			}
			if(history.getImg2() != null) {
				if(!history.getImg2().equals("")) {
					mMyImageList[1] = history.getImg2();
				}
			}
			if(history.getImg3() != null) {
				if(!history.getImg3().equals("")) {
					mMyImageList[2] = history.getImg3();
				}
			}
			if(history.getImg4() != null) {
				if(!history.getImg4().equals("")) {
					mMyImageList[3] = history.getImg4();
				}
			}
			mImageModelArrayList = populateList();
			checkPermissions();
			// Edit mode reuses the static page index left from earlier, whereas new mode resets it
			// to 0.
			initView(getCurrentPage());
		} else {
			ins_company.setText(user.getInsuranceCompany());
			// The location button is usable only while GPS is enabled at creation time; the state
			// is not rechecked later.
			if(!gpsInfo.isGPSEnableState()) {
				btn_GetLocation.setEnabled(false);
				btn_GetLocation.setAlpha((float)0.2);
			} else {
				btn_GetLocation.setEnabled(true);
				btn_GetLocation.setAlpha((float)1.0);
			}
			mImageModelArrayList = populateList();
			checkPermissions();
			setCurrentPage(0);
			initView(0);
			Date today = new Date();
			SimpleDateFormat simpleDate = new SimpleDateFormat ( "yyyy-MM-dd");
			String Today = simpleDate.format(today);
			date_btn.setText(Today);
			// Today's date goes into the calendar and the date fields, with month shifted from the
			// 0-based Calendar value to 1-based.
			c.setTime(today);
			year = c.get(Calendar.YEAR);
			month = (c.get(Calendar.MONTH)+1);
			days = c.get(Calendar.DAY_OF_MONTH);
		}

		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		date_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(add_accident.this, new DatePickerDialog.OnDateSetListener() {
					@SuppressLint("DefaultLocale")
					@Override
					public void onDateSet(DatePicker datePicker, int mYear, int mMonth, int mDay) {
						// DatePicker months are 0-based, so both the label and set_date add 1.
						// setMaxDate stops future dates from being picked.
						date_btn.setText(String.format("%d-%d-%d", mYear, mMonth+1, mDay));
						set_date(mYear, mMonth, mDay);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dialog.getDatePicker().setMaxDate(new Date().getTime());
				dialog.show();
			}
		});

		ins_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh map is built on each tap, so no field carries over from an earlier
				// submit.
				values = new HashMap<>();

				values.put("ACCIDENT_DATE", getDate());
				values.put("ACCIDENT_TYPE", text_type.getText().toString());

				// An empty description or driver is replaced by " *" in the field itself, so the
				// user sees the value that is sent.
				if(text_record.getText().toString().equals("")) {
					text_record.setText(" *");
				}

				values.put("ACCIDENT_DESC", text_record.getText().toString());

				if(text_driver.getText().toString().equals("")) {
					text_driver.setText(" *");
				}

				values.put("DISPATCH_NAME", text_driver.getText().toString());
				values.put("ZIP_CODE", "");
				values.put("MAJOR_ADDRESS", "");
				values.put("MINOR_ADDRESS", "");
				values.put("AREA2", "");
				values.put("AREA3", "");

				// The 14-character "yyyyMMddHHmmss" string is cut by index: 2-4 is the two-digit
				// year, 4-6 the month, 6-8 the day, 8-10 the hour and 10-12 the minute. Seconds
				// are not sent.
				String currentDate = DateUtils.getCurrentDate("yyyyMMddHHmmss");

				values.put("YY", currentDate.substring(2,4));
				values.put("MM", currentDate.substring(4,6));
				values.put("DD", currentDate.substring(6,8));
				values.put("HH", currentDate.substring(8,10));
				values.put("MI", currentDate.substring(10,12));

				values.put("IS_APPROVED", "");

				if(isAccModify) {
					String location = text_Location.getText().toString();

					values.put("DEVICE_HISTORY_ID", history.getDeviceHistoryId());
					values.put("USER_ID", history.getUserId());

					// If the record had coordinates, they are kept only while the location text
					// still equals the original joined address; otherwise both are blanked and the
					// typed text is sent. Without stored coordinates, the typed text is sent, or
					// error_2 if the text is empty.
					if(!mModify_lat.equals("") && !mModify_long.equals("")) {
						if(!mModify_address.equals(location)) {
							values.put("LATITUDE", "");
							values.put("LONGITUDE", "");
							values.put("AREA1", location);
						} else {
							values.put("LATITUDE", mModify_lat);
							values.put("LONGITUDE", mModify_long);
							values.put("AREA1", mModify_address);
						}
					} else {
						if(!location.equals("")) {
							values.put("LATITUDE", "");
							values.put("LONGITUDE", "");
							values.put("AREA1", location);
						} else {
							values.put("LATITUDE", "");
							values.put("LONGITUDE", "");
							values.put("AREA1", getString(R.string.error_2));
						}
					}

					// Edit mode sends the slots by position, so a gap stays an empty IMG_n.
					values.put("IMG_1", mImageModelArrayList.get(0));
					values.put("IMG_2", mImageModelArrayList.get(1));
					values.put("IMG_3", mImageModelArrayList.get(2));
					values.put("IMG_4", mImageModelArrayList.get(3));

					sendRequest(API_HISTORY_UPDATE, "/api/deviceHistory/update", values);
				} else {
					values.put("USER_ID", Preference.getInstance().getString("USER_ID"));
					// New mode sends the coordinates read so far, even if they are still 0.
					values.put("LATITUDE", String.valueOf(mLatitude));
					values.put("LONGITUDE", String.valueOf(mLongitude));

					// If either coordinate is exactly 0.0, no fix was read, so the typed text or
					// unknown_location is used. Otherwise getAddress geocodes again for AREA1.
					if(String.valueOf(mLatitude).equals("0.0") || String.valueOf(mLongitude).equals("0.0")) {

						String location = text_Location.getText().toString();
						if(!location.equals("")) {
							values.put("AREA1", location);
						} else {
							values.put("AREA1", getString(R.string.unknown_location));
						}
					} else {
						mAddress = getAddress();
						if(mAddress != null && !mAddress.equals("")) {
							// Strips the Korean country-name prefix from the geocoded line.
							mAddress = mAddress.replace("대한민국 ", "");
							values.put("AREA1", mAddress);
						} else {
							values.put("AREA1", getString(R.string.error_2));
						}
					}

					// Moves the non-empty photos to the front. For example, slots ["", a, "", b]
					// send IMG_1=a, IMG_2=b and empty IMG_3 and IMG_4. With no photos, no IMG keys
					// are put at all.
					ArrayList<String> arrayList = new ArrayList<String>();
					for(int i=0; i<mImageModelArrayList.size(); i++) {
						if(mImageModelArrayList.get(i) != null) {
							if(!mImageModelArrayList.get(i).equals("")) {
								arrayList.add(mImageModelArrayList.get(i));
							}
						}
					}

					if(arrayList.size() == 1) {
						values.put("IMG_1", arrayList.get(0));
						values.put("IMG_2", "");
						values.put("IMG_3", "");
						values.put("IMG_4", "");
					} else if(arrayList.size() == 2) {
						values.put("IMG_1", arrayList.get(0));
						values.put("IMG_2", arrayList.get(1));
						values.put("IMG_3", "");
						values.put("IMG_4", "");
					} else if(arrayList.size() == 3) {
						values.put("IMG_1", arrayList.get(0));
						values.put("IMG_2", arrayList.get(1));
						values.put("IMG_3", arrayList.get(2));
						values.put("IMG_4", "");
					} else if(arrayList.size() == 4) {
						values.put("IMG_1", arrayList.get(0));
						values.put("IMG_2", arrayList.get(1));
						values.put("IMG_3", arrayList.get(2));
						values.put("IMG_4", arrayList.get(3));
					}

					sendRequest(API_HISTORY_INSERT, "/api/deviceHistory/insert", values);
				}
			}
		});

		camera_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] items = {getString(R.string.camera), getString(R.string.select_to_album)};

				// A one-element array lets the anonymous listeners share the chosen index; it
				// defaults to 0, the camera, which matches the preselected item.
				final int[] which = {0};
				AlertDialog.Builder ab = new AlertDialog.Builder(add_accident.this);
				ab.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						which[0] = whichButton;
					}
				}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){

						if(which[0] == 0) {
							takePhoto();
						} else {
							goToAlbum();
						}
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						String str = getString(R.string.cancel);
						Toast.makeText(add_accident.this, str, Toast.LENGTH_SHORT).show();
					}
				});
				AlertDialog dialog = ab.create();
				dialog.show();
			}
		});
	}

	@Override
	protected void onResume() {
		// Paired with the unregister in onPause, so the receiver is registered only while the
		// screen is in the foreground.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		super.onResume();
	}

	private String getAddress() {
		// Returns "" when GPS is off. When a fix is available, it is stored in
		// mLatitude/mLongitude; if it cannot be read, the previously stored coordinates, possibly
		// 0, are geocoded.
		if(!gpsInfo.isGPSEnableState()) {
			return "";
		}

		if(gpsInfo.canGetLocation()) {

			double latitude, longitude;
			latitude = gpsInfo.getLatitude();
			longitude = gpsInfo.getLongitude();
			mLatitude = latitude;
			mLongitude = longitude;

			// A coordinate of exactly 0 is treated as no signal: a toast is shown and "" is
			// returned.
			if(longitude == 0 || latitude == 0) {
				Toast.makeText(this, getString(R.string.gps_no_signal), Toast.LENGTH_SHORT).show();
				return "";
			}
		}

		// 지오코더를 생성해준다. Locale.KOREAN -> 한국어로 주소를 가져온다.
		Geocoder geocoder = new Geocoder(this, Locale.KOREAN);
		List<Address> list = null;

		String str = "";
		try {
			// Asks for at most one Korean-language result and uses its first address line. An
			// IOException or an empty list leaves the result "".
			list = geocoder.getFromLocation(mLatitude, mLongitude, 1);

			// 참조할 주소의 index를 넘겨주면 된다.
			if(list != null && !list.isEmpty()) {
				Address address = list.get(0);
				str = address.getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return str;
	}

	@Override
	public void onBackPressed() {
		// Edit mode simply returns to the caller. New mode restarts MainActivity with "add_finish"
		// and clears the task, the same way a successful submit does.
		if(isAccModify) {
			finish();
		} else {
			Intent intent = new Intent(add_accident.this, MainActivity.class);
			intent.putExtra("add_finish", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	private ArrayList<String> populateList(){
		ArrayList<String> alist = new ArrayList<>();
		// Arrays.asList returns a fixed-size view, so the slots are copied into an ArrayList;
		// onActivityResult needs remove and add on it. subList(0, 4) covers the whole four-slot
		// array.
		alist.addAll(Arrays.asList(mMyImageList).subList(0, 4));
		return alist;
	}

	private void initView(int position) {
		// Recreates the adapter and indicator; each page the user selects is stored in the static
		// currentPage.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(newImageAdapter());
		mPager.setCurrentItem(position);

		CirclePageIndicator indicator = (CirclePageIndicator)
				findViewById(R.id.indicator);
		indicator.setViewPager(mPager);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setCurrentPage(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageScrollStateChanged(int pos) { }
		});

	}

	/**
	 * The pager adapter over the four photo slots. Tapping a page that holds a photo shows it full
	 * size in acc_rl_big_image, as detail_accident does; a tap on the big view closes it again.
	 */
	private SlidingImage_Adapter newImageAdapter() {
		SlidingImage_Adapter adapter = new SlidingImage_Adapter(add_accident.this, mImageModelArrayList);
		adapter.setImageClickListener(new SlidingImage_Adapter.imageClickListener() {
			@Override
			public void onSuccess(int position) {
				// Opens the overlay only if the slot holds a path to an existing local file, so
				// server image names from edit mode do not open. inSampleSize 2 decodes at half
				// width and height, a quarter of the pixels.
				if (new File(mImageModelArrayList.get(position)).exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					bigImage.setImageBitmap(BitmapFactory.decodeFile(mImageModelArrayList.get(position), options));
					bigLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		return adapter;
	}

	private void checkPermissions() {
		// Requests only the permissions not yet granted; the answer arrives in
		// onRequestPermissionsResult under MULTIPLE_PERMISSIONS.
		List<String> checklist = new ArrayList<>();
		for(String p : permissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(this, p);
			if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
				checklist.add(p);
			}
		}

		if(!checklist.isEmpty()) {
			ActivityCompat.requestPermissions(this, checklist.toArray(new String[checklist.size()]), MULTIPLE_PERMISSIONS);
		}
	}

	private void takePhoto() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera is launched only if an app can handle the intent. On N and later, the file
		// goes out as a FileProvider content URI and its path is kept in mPhoto_Path. Earlier
		// versions use a file URI, and onActivityResult reads the path from that URI.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			File imageFile = null;
			try {
				imageFile = createImageFile();
			} catch (IOException e) {
				Toast.makeText(this, R.string.image_error_1, Toast.LENGTH_SHORT).show();
				finish();
				e.printStackTrace();
			}

			if (imageFile != null) {

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					mPhotoUri = FileProvider.getUriForFile(this, "com.zenrolio.rope.provider", imageFile);
					mPhoto_Path = imageFile.getAbsolutePath();
				} else {
					mPhotoUri = Uri.fromFile(imageFile);
				}

				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
				startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
			}
		}
	}

	private File createImageFile() throws IOException {
		// createTempFile adds a random part after the prefix, so two shots in the same second
		// still get distinct names. The directory is created on first use.
		String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
		String imageFileName = "ZenroLio_" + timeStamp + "_";

		File track = new File(Environment.getExternalStorageDirectory() + "/.ZenroLio/");
		if (!track.exists()) {
			track.mkdirs();
		}

		return File.createTempFile(imageFileName, ".jpg", track);
	}

	private void goToAlbum() {
		// Opens the image picker; the result is a content URI that getRealPathFromURI turns into a
		// file path.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case MULTIPLE_PERMISSIONS: {
				// A denial of any of the three permissions, or an empty result, shows the toast
				// and closes the screen.
				if (grantResults.length > 0) {
					for(int i=0; i < permissions.length; i++){
						if(permissions[i].equals(this.permissions[0])){
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
								showNoPermissionToastAndFinish();
							}
						} else if(permissions[i].equals(this.permissions[1])){
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
								showNoPermissionToastAndFinish();
							}
						} else if(permissions[i].equals(this.permissions[2])){
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
								showNoPermissionToastAndFinish();
							}
						}
					}
				} else {
					showNoPermissionToastAndFinish();
				}
				return;
			}
		}
	}

	private void showNoPermissionToastAndFinish() {
		Toast.makeText(this,
				"권한 요청에 동의 해주셔야 이용 가능합니다. 설정에서 권한 허용 하시기 바랍니다.",
				Toast.LENGTH_SHORT).show();
		finish();
	}

	@SuppressWarnings("deprecation")
	private String getRealPathFromURI(Uri contentUri) {
		int column_index = 0;
		String[] proj = {MediaStore.Images.Media.DATA};
		// loadInBackground is called directly, so the query runs on the calling thread. The path
		// is null if the cursor is null.
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		String path = null;
		if(cursor != null){
			column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			cursor.close();
		}
		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than OK, for every request code, only shows the "canceled" toast.
		if(resultCode != RESULT_OK){
			String str = getString(R.string.canceled);
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
			return;
		}

		if (requestCode == PICK_FROM_ALBUM) {
			if (data == null) { return; }
			mPhotoUri = data.getData();
			mPhoto_Path = getRealPathFromURI(mPhotoUri);
			if (mPhoto_Path == null) { return; }

			// Removing then inserting at the same index replaces the current slot and keeps the
			// list at four entries. Setting a new adapter redraws the pager, and the page is then
			// restored.
			int index = getCurrentPage();
			mImageModelArrayList.remove(index);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mImageModelArrayList.add(index, mPhoto_Path);
			} else {
				mImageModelArrayList.add(index, mPhoto_Path);
			}
			mPager.setAdapter(newImageAdapter());
			mPager.setCurrentItem(getCurrentPage());
		}
		else if (requestCode == PICK_FROM_CAMERA) {
			// scan the Gallery to show the currently added image
			MediaScannerConnection.scanFile(this, new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? mPhoto_Path : mPhotoUri.getPath()}, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});

			int index = getCurrentPage();
			mImageModelArrayList.remove(index);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mImageModelArrayList.add(index, mPhoto_Path);
			} else {
				mImageModelArrayList.add(index, mPhotoUri.getEncodedPath());
			}
			mPager.setAdapter(newImageAdapter());
			mPager.setCurrentItem(getCurrentPage());
			return;
		} else if (requestCode == CROP_FROM_CAMERA) {

			// Replaces the current slot with the photo path the same way the other branches do.
			int index = getCurrentPage();
			mImageModelArrayList.remove(index);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mImageModelArrayList.add(index, mPhoto_Path);
			} else {
				mImageModelArrayList.add(index, mPhotoUri.getEncodedPath());
			}
			mPager.setAdapter(newImageAdapter());
			mPager.setCurrentItem(getCurrentPage());
		}
	}

	/**
	 * Zero-pads month and day. For example, month 3 and days 9 give "year-03-09 00:00:00", the
	 * form sent as ACCIDENT_DATE.
	 */
	public String getDate(){
		String res = "";

		String strMonth;

		if(month < 10) {
			strMonth = "0" + month;
		} else {
			strMonth = "" + month;
		}

		String strDays;

		if(days < 10) {
			strDays = "0" + days;
		} else {
			strDays = "" + days;
		}

		res = year +"-" + strMonth + "-" +  strDays +" 00:00:00";

		return res;
	}

	public void setDate(String date) {
		Date dt = null;

		try {
			// The "yyyy-M-d" pattern parses padded and unpadded parts alike. If parsing fails,
			// year, month and days keep their previous values.
			dt = new SimpleDateFormat("yyyy-M-d").parse(date);

			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);

			year = cal.get(Calendar.YEAR);
			month = (cal.get(Calendar.MONTH)+1);
			days = cal.get(Calendar.DAY_OF_MONTH);

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void set_date(int _year, int _month , int _days) {
		// The month argument is 0-based, as DatePicker passes it, and is stored 1-based.
		year = _year;
		month = _month+1;
		days = _days;
	}

	public int getYear() { return year; }
	public int getMonth() { return month; }
	public int getDays() { return days; }

	@Override
	public void onSuccess(String tag, String response) {
		try {
			JSONObject json = new JSONObject(response);

			final int resCode = json.getInt("resCode");
			String resMsg = json.getString("resMsg");

			// resCode 0 ends both insert and update the same way, by restarting MainActivity with
			// "add_finish" and clearing the task. Any other code shows resMsg, and a JSON error
			// shows its message.
			if(resCode == 0) {
				if(API_HISTORY_INSERT.equals(tag)) {
					Intent intent = new Intent(add_accident.this, MainActivity.class);
					intent.putExtra("add_finish", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else if(API_HISTORY_UPDATE.equals(tag)) {
					Intent intent = new Intent(add_accident.this, MainActivity.class);
					intent.putExtra("add_finish", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			} else {
				IMLog.e("resMsg = "+resMsg);
				Toast.makeText(this, resMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			IMLog.e("error = "+e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the register in onResume, so the receiver stops getting broadcasts while the
		// screen is paused.
		unregisterReceiver(mGattUpdateReceiver);
	}
}
