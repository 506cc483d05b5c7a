/*
 * Collects a user's car and car-insurance details, stores them locally and on the server, and then
 * returns to MainActivity. onCreate fills the form from the current user in modify mode, or from
 * defaults otherwise. Three listeners share the mData array: the insurer spinner writes the
 * company and phone, and the date picker writes the join and expiry dates. The complete button
 * checks the form in order, possibly via a confirm dialog, and then calls settingData. settingData
 * saves the four values under the per-login keys in mList and posts an update. onSuccess chains a
 * user-info fetch after that update before navigating.
 */
package com.zenrolio.rope.init_page;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.activity.BaseActivity;
import com.zenrolio.rope.additional.CustomDialog;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.JsonUtils;
import com.zenrolio.rope.utils.Preference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity for the insurance form; it relies on BaseActivity for sendRequest, hideKeyboard and the
 * onSuccess callback that receives request results.
 */
public class Init_Insurance extends BaseActivity {

    /**
     * Preference keys are prefixed with the current login id, so ApplicationClass must already
     * hold user info when the activity is constructed; index i pairs with mData[i] in settingData.
     */
    private String[] mList = {ApplicationClass.getInstance().getUserInfo().getLoginId() + "_INS_COMPANY", ApplicationClass.getInstance().getUserInfo().getLoginId() + "_INS_NUMBER",
            ApplicationClass.getInstance().getUserInfo().getLoginId() + "_INS_JOINDAY", ApplicationClass.getInstance().getUserInfo().getLoginId() + "_INS_EXPDAY"};// SharedPreference Key
    /**
     * Working values in a fixed order: company, phone, join date, expiry date. Indices 0 and 2
     * start as placeholder text, and the code compares against that text later.
     */
    private String[] mData = {"손해보험사 선택" /* mList[0] = 보험사 */,
            "" /* mList[1] = 전화번호 */,
            "등록해주세요" /* mList[2] = 가입일 */,
            "" /* mList[3] = 만료일 */};
    private EditText edtCarModel;
    private EditText edtCarNumber;
    /**
     * Spinner backed by R.array.insurance_company; its positions must line up one-to-one with
     * R.array.insurance_phlist for numberMatching.
     */
    private Spinner ins_list;
    private TextView mIns_Phone; // 보험사 전화번호
    /**
     * Free-text company field, shown instead of the spinner only in manual-entry mode.
     */
    private EditText company;
    private Calendar calendar;
    private int mThis_Year;
    /**
     * Zero-based month as Calendar returns it, so each place that shows it adds 1.
     */
    private int mThis_Month;
    private int mThis_Days;
    /**
     * Today as zero-padded yyyy-MM-dd, the same shape onDateChanged and the defaults write into
     * mData[2], so the two can be compared with equals.
     */
    private String today;
    private CustomDialog customDialog;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final static int MULTIPLE_PERMISSIONS = 101;
    private String[] permissions = { // 앱에서 사용할 권한을 배열로 처리한다.
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    private final String API_UPDATE = "update";
    private final String API_GET_USERINFO = "get_user_info";

    /**
     * True when the form edits an existing user, which switches prefilling and where userId comes
     * from.
     */
    private boolean isModify = false;
    private String userId = "";
    private User userInfo;
    private ImageView ins_iv_company;
    private LinearLayout main_lay = null;
    private RelativeLayout layoutSpinner;
    private boolean isCheckfromFragment3 = false;
    String todayYear = "";
    String todayMonth = "";
    String todayDay = "";
    /**
     * Stored join date without its time part in modify mode, otherwise empty; a non-empty value
     * moves the picker at startup.
     */
    private String joinday;
    /**
     * Stays false until the spinner's first selection callback, which the listener skips so that
     * prefilled values survive the programmatic selection.
     */
    boolean check = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.init_insurance);

        // Preference is given this context before any getBoolean or putString calls below and in
        // the listeners.
        Preference.getInstance().setContext(this);

        isModify = getIntent().getBooleanExtra("MODIFY", false);
        isCheckfromFragment3 = getIntent().getBooleanExtra("fromFragment3", false);
        // In modify mode this extra is replaced by the id of the user already held in
        // ApplicationClass.
        userId = getIntent().getStringExtra("USER_ID");
        if (isModify) {
            userInfo = ApplicationClass.getInstance().getUserInfo();
            userId = userInfo.getUserId();
        }
        // Runtime permission requests exist only from API 23 onward; on older versions the
        // manifest grants them at install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
        main_lay = findViewById(R.id.main_lay);
        // Tapping empty layout space closes the soft keyboard for both car text fields.
        main_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(edtCarModel);
                hideKeyboard(edtCarNumber);
            }
        });

        edtCarModel = (EditText)findViewById(R.id.ins_edt_car_model);
        edtCarNumber = (EditText) findViewById(R.id.ins_edt_car_number);

        ins_iv_company = (ImageView) findViewById(R.id.ins_iv_company);
        ins_iv_company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The company image opens the spinner's dropdown as if the spinner itself were
                // tapped.
                ins_list.performClick();
            }
        });
        DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
        ins_list = (Spinner) findViewById(R.id.ins_list);
        mIns_Phone =  (TextView) findViewById(R.id.ins_ph_text);
        company = (EditText) findViewById(R.id.ins_company_tv);
        Button complete = (Button) findViewById(R.id.setting_button);
        ImageButton back = (ImageButton)findViewById(R.id.btn_back);
        calendar = Calendar.getInstance(); // 현재 날짜를 알기 위해 선언
        mThis_Year = calendar.get(Calendar.YEAR); // 오늘년도 가져옴
        mThis_Month = calendar.get(Calendar.MONTH); // 오늘월 가져옴
        mThis_Days = calendar.get(Calendar.DAY_OF_MONTH); // 오늘일 가져옴
        if(isModify == true){
            // Server dates include a time part after a T; convertDate keeps only the part before
            // it. This assumes userInfo is non-null whenever MODIFY is true.
            joinday = convertDate(userInfo.getInsuranceDate());
        } else {
            joinday = "";
        }
        todayYear = Integer.toString(mThis_Year);
        todayMonth = Integer.toString(mThis_Month + 1);
        todayDay = Integer.toString(mThis_Days);
        // Zero-padding keeps today in yyyy-MM-dd; for example, month 3 and day 5 become 03 and 05.
        if (todayMonth.length() == 1) todayMonth = "0" + todayMonth;
        if (todayDay.length() == 1) todayDay = "0" + todayDay;

        today = todayYear + "-" + todayMonth + "-" + todayDay;

        // The phone field stays read-only by default; only manual-entry mode and modify prefill
        // enable it.
        mIns_Phone.setEnabled(false);

        /*
          보험사 종류를 어댑터에 등록
         */
        // 커스텀한 어댑터 등록...
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.insurance_company, R.layout.row_spinner_insurance);
        adapter.setDropDownViewResource(R.layout.row_spinner_dropdown);
        ins_list.setAdapter(adapter);

        if (isModify) {
            String carName = userInfo.getCarName();
            String carNo = userInfo.getCarNo();
            String insuranceCompany = userInfo.getInsuranceCompany();
            String insuranceTelNo = userInfo.getInsuranceTelNo();

            edtCarModel.setText(carName);
            edtCarNumber.setText(carNo);

            // A stored company missing from the resource list must have been typed by hand, so the
            // form opens in manual-entry mode with the typed name and number.
            boolean isChoice = false;
            String[] companyList = getResources().getStringArray(R.array.insurance_company);
            for (String companyString : companyList) {
                if (companyString.equals(insuranceCompany)) {
                    isChoice = true;
                    break;
                }
            }

            if (!isChoice) {
                mData[0] = "직접입력"; // 보험사
                mData[1] = insuranceTelNo; // 보험사번호

                ins_list.setVisibility(View.INVISIBLE);
                company.setVisibility(View.VISIBLE);
                mIns_Phone.setEnabled(true);
                company.setText(insuranceCompany);
                mIns_Phone.setText(insuranceTelNo);
            } else {
                // An empty stored company falls back to the select-prompt text, so the complete
                // button still rejects it until one is chosen.
                if (insuranceCompany != null && !insuranceCompany.equals("")) {
                    mData[0] = insuranceCompany; // 보험사
                } else {
                    mData[0] = "손해보험사 선택"; // 보험사
                }
                mData[1] = insuranceTelNo; // 보험사번호

                ins_list.setVisibility(View.VISIBLE);
                company.setVisibility(View.GONE);
                mIns_Phone.setText(insuranceTelNo);
                mIns_Phone.setEnabled(true);

                // If mData[0] matches nothing, getCompanyPosition returns the last index, so the
                // last item gets selected.
                int position = getCompanyPosition();
                ins_list.setSelection(position);
            }
        } else {
            // A new user starts at the first entry. Its selection callback is the one the check
            // flag skips.
            ins_list.setSelection(0);
        }

        IMLog.i("mData[0] = " + mData[0]);
        IMLog.i("mData[1] = " + mData[1]);

        // The placeholder becomes today without zero padding, e.g. "2024-3-5", so it will not
        // equal the zero-padded today string; a stored join date is kept and set on the picker below.
        if (joinday.equals("등록해주세요")){
            joinday = String.format("%d-%d-%d", mThis_Year, (mThis_Month + 1), mThis_Days);
        }

        ins_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { //보험사 선택하는 부분
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Later selections store the item text and let numberMatching set the phone number
                // or switch to manual entry.
                if (check) {
                    ins_list.setVisibility(View.VISIBLE); // 스피너 가시화
                    mData[0] = parent.getItemAtPosition(position).toString(); // mData[0] 에 보험사 이름 저장
                    numberMatching();
                } else {
                    // 최초 선택 이벤트는 무시
                    check = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                IMLog.e("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<onNothingSelected>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            }
        });

        /*
            가입일이 선택되면 가입일과 만료일(1년 후 전날)을 계산한다.
         */
        datePicker.init(mThis_Year, mThis_Month, mThis_Days, new DatePicker.OnDateChangedListener() {
            @SuppressLint("DefaultLocale")
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String days = Integer.toString(dayOfMonth);
                String years = Integer.toString(year);
                // DatePicker months are zero-based, so 1 is added before padding.
                String months = Integer.toString(monthOfYear + 1);

                Calendar cal = Calendar.getInstance();

                if (months.length() == 1) {
                    months = "0" + months;
                }
                if (days.length() == 1) {
                    days = "0" + days;
                }
                mData[2] = years + "-" + months + "-" + days; // mData[2] = 가입일

                // 만료일
                int yearEndMonth = year + 1;
                int monthEndMonth = monthOfYear + 1;
                int daySetDay;
                // On the 1st the previous day falls in the prior month. Join 03-01 of Y moves to
                // February of Y+1, and getActualMaximum gives 28 or 29. Join 01-01 of Y rolls back
                // to December of Y, giving Y-12-31.
                if (dayOfMonth == 1) { // 선택된 날짜가 1일인경우
                    if (monthEndMonth == 1) { // 선택된 달이 1월인경우 전년도 12월로 감
                        monthEndMonth = 12;
                        yearEndMonth--;
                    }
                    else
                        monthEndMonth = monthOfYear;

                    // Calendar months are zero-based here, hence monthEndMonth - 1; the day only
                    // needs to be valid so that getActualMaximum reads that month's length.
                    cal.set(yearEndMonth , monthEndMonth - 1, dayOfMonth);
                    daySetDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH); // 마지막 날짜 가져오기
                }
                else // 아닌경우
                    daySetDay = dayOfMonth - 1;

                years = Integer.toString(yearEndMonth);
                months = Integer.toString(monthEndMonth);
                days = Integer.toString(daySetDay);

                if (months.length() == 1) {
                    months = "0" + months;
                }

                if (days.length() == 1) {
                    days = "0" + days;

                }
                mData[3] = years + "-" + months + "-" + days; // mData[3] = 만료일
            }
        });

        // Tapping the picker itself also closes the keyboard for both car fields.
        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(edtCarModel);
                hideKeyboard(edtCarNumber);
            }
        });

        /*
            기본 설정
         */

        // 가입일
        String days = Integer.toString(mThis_Days);
        String years = Integer.toString(mThis_Year);
        String months = Integer.toString(mThis_Month + 1);
        Calendar cal = Calendar.getInstance();

        if (months.length() == 1) {
            months = "0" + months;
        }
        if (days.length() == 1) {
            days = "0" + days;
        }
        mData[2] = mThis_Year + "-" + months + "-" + days; // mData[2] = 가입일

        // 만료일
        int yearEndMonth = mThis_Year + 1;
        int monthEndMonth = mThis_Month + 1;
        int daySetDay;
        if (mThis_Days == 1) { // 선택된 날짜가 1일인경우
            if (monthEndMonth == 1) { // 선택된 달이 1월인경우 전년도 12월로 감
                monthEndMonth = 12;
                yearEndMonth--;
            }
            else
                monthEndMonth = mThis_Month;

            // Same month-length lookup as in onDateChanged, applied to today's date.
            cal.set(yearEndMonth , monthEndMonth - 1, mThis_Days);
            daySetDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH); // 마지막 날짜 가져오기
        }
        else // 아닌경우
            daySetDay = mThis_Days - 1;

        years = Integer.toString(yearEndMonth);
        months = Integer.toString(monthEndMonth);
        days = Integer.toString(daySetDay);

        if (months.length() == 1) {
            months = "0" + months;
        }

        if (days.length() == 1) {
            days = "0" + days;

        }
        mData[3] = years + "-" + months + "-" + days; // mData[3] = 만료일

        // A stored join date (modify mode) starts the picker, whose listener fills mData[2] and mData[3] from it.
        if (!joinday.equals("")) {
            String[] join = joinday.split("-");
            // Split parts are year, month, day; the month is lowered by 1 for the zero-based
            // picker. Any part that is not numeric throws NumberFormatException.
            datePicker.updateDate(Integer.parseInt(join[0]), Integer.parseInt(join[1]) - 1, Integer.parseInt(join[2]));
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delegates to the overridden onBackPressed, which chooses between finishing and
                // returning to MainActivity.
                onBackPressed();
            }
        });
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure: car number, a chosen insurer,
                // then the manual company name and phone, then the join date.
                if (TextUtils.isEmpty(edtCarNumber.getText().toString())) {
                    Toast.makeText(Init_Insurance.this, getString(R.string.car_number_empty_msg), Toast.LENGTH_SHORT).show();
                } else if (mData[0].equals(getString(R.string.select_insure))) {
                    Toast.makeText(Init_Insurance.this, getString(R.string.plz_select_insure), Toast.LENGTH_SHORT).show();
                } else if (mData[0].equals("직접입력") && company.getText().toString().equals("")) {
                    Toast.makeText(Init_Insurance.this, getString(R.string.plz_select_insure_1), Toast.LENGTH_SHORT).show();
                } else if (mData[0].equals("직접입력") && mIns_Phone.getText().toString().equals("")) {
                    Toast.makeText(Init_Insurance.this, getString(R.string.plz_select_insure_2), Toast.LENGTH_SHORT).show();
                } else if (mData[2].equals("등록해주세요") || today.equals(mData[2])) {
                    /*
                        팝업 다이얼로그 만들기
                     */
                    customDialog = new CustomDialog(view.getContext(), getString(R.string.input_date_setting), leftListener, rightListener);
                    // The confirm dialog shows on first use, or whenever mData[2] holds a real
                    // date (today), since the first condition is already true there.
                    if (Preference.getInstance().getBoolean("first_user", true) || !mData[2].equals("등록해주세요")) {
                        customDialog.show();
                    } else if (!today.equals(joinday)) {
                        String days = Integer.toString(mThis_Days);
                        String years = Integer.toString(mThis_Year);
                        String months = Integer.toString(mThis_Month + 1);
                        Calendar cal = Calendar.getInstance();

                        if (months.length() == 1) {
                            months = "0" + months;
                        }
                        if (days.length() == 1) {
                            days = "0" + days;
                        }
                        mData[2] = years + "-" + months + "-" + days; // mData[2] = 가입일

                        // 만료일
                        int yearEndMonth = mThis_Year + 1;
                        int monthEndMonth = mThis_Month + 1;
                        int daySetDay;
                        if (mThis_Days == 1) { // 선택된 날짜가 1일인경우
                            if (monthEndMonth == 1) { // 선택된 달이 1월인경우 전년도 12월로 감
                                monthEndMonth = 12;
                                yearEndMonth--;
                            }
                            else
                                monthEndMonth = mThis_Month;

                            // Same previous-month length lookup as the defaults above.
                            cal.set(yearEndMonth , monthEndMonth - 1, mThis_Days);
                            daySetDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH); // 마지막 날짜 가져오기
                        }
                        else // 아닌경우
                            daySetDay = mThis_Days - 1;

                        years = Integer.toString(yearEndMonth);
                        months = Integer.toString(monthEndMonth);
                        days = Integer.toString(daySetDay);

                        if (months.length() == 1) {
                            months = "0" + months;
                        }

                        if (days.length() == 1) {
                            days = "0" + days;

                        }
                        mData[3] = years + "-" + months + "-" + days; // mData[3] = 만료일
                        settingData();
                    } else {
                        // The remaining case, where joinday equals today, also falls back to
                        // asking the user.
                        customDialog.show();
                    }
                } else {
                    // Any other valid join date is saved directly.
                    settingData();
                }
            }
        });


    }

    /*
        팝업 다이얼로그 버튼 선언부
     */
    private View.OnClickListener leftListener = new View.OnClickListener() {
        @Override
        @SuppressLint("DefaultLocale")
        public void onClick(View v) {

            // 가입일
            mData[2] = String.format("%s", today);

            // 만료일
            Calendar cal = Calendar.getInstance();
            int yearEndMonth = mThis_Year + 1;
            int monthEndMonth = mThis_Month + 1;
            int daySetDay;
            if (mThis_Days == 1) { // 선택된 날짜가 1일인경우
                if (monthEndMonth == 1) { // 선택된 달이 1월인경우 전년도 12월로 감
                    monthEndMonth = 12;
                    yearEndMonth--;
                } else {
                    monthEndMonth = mThis_Month;
                }

                cal.set(yearEndMonth , monthEndMonth - 1, mThis_Days);
                daySetDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH); // 마지막 날짜 가져오기
            } else { // 아닌경우
                daySetDay = mThis_Days - 1;
            }

            // Unlike the padded builders above, %d leaves month and day unpadded; for example,
            // (Y+1)-3-14.
            mData[3] = String.format("%d-%d-%d", yearEndMonth, monthEndMonth, daySetDay);

            customDialog.dismiss();
            settingData();
        }
    };

    /**
     * Cancel button: closes the dialog and keeps the form open so the user can pick a date.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialog.dismiss();
        }
    };

    /*
        보험 정보 저장 및 업데이트 요청
     */
    private void settingData() {



        // The My_map preference entry is cleared before the insurance values are written.
        Preference.getInstance().remove("My_map");
        final int length = 4;
        int checkSave = 0;
        // A hand-typed insurer is stored and sent as typed; mData[0] only holds the manual-entry marker.
        String[] values = mData.clone();
        // mData stays unchanged, so the marker still drives the UI; only the copy carries the
        // typed name and number.
        if (mData[0].equals("직접입력")) {
            values[0] = company.getText().toString();
            values[1] = mIns_Phone.getText().toString();
        }

        // The loop runs once per key and increments checkSave each time, so after it checkSave
        // equals length and the block below runs.
        for (int i = 0; i < length; i++) { // mList 키로 mData 값을 저장함
            Preference.getInstance().putString(mList[i], values[i]); // 보험사, 번호, 가입일, 만료일을 저장하는 부분
            checkSave = checkSave + 1;
        }
        if (checkSave == length) { // 정보 4가지가 모두 저장된 경우
            // Marks insurance as set app-wide, records the count of saved values and ends
            // first-user mode, which changes onBackPressed and the date prompt.
            ApplicationClass.isSettingInsureInfo = true;
            int total = length;
            Preference.getInstance().putInt("INS_COUNT", total);
            Preference.getInstance().putBoolean("first_user", false);
        }

        Map<String, String> params = new HashMap<>();
        params.put("USER_ID", userId);
        params.put("CAR_NAME", edtCarModel.getText().toString());
        params.put("CAR_NO", edtCarNumber.getText().toString());
        params.put("INSURANCE_COMPANY", values[0]);
        params.put("INSURANCE_TEL_NO", values[1]);
        // Only the join date goes to the server; the expiry date exists only in the local
        // preferences.
        params.put("INSURANCE_DATE", mData[2]);

        sendRequest(API_UPDATE, "/api/user/update", params);
    }

    @Override
    public void onSuccess(String reqestTag, String result) {
        Log.e("test", "result = " + result);
        try {
            JSONObject data = new JSONObject(result);
            // getInt and getString throw when a key is missing; the catch below turns that into a
            // logged error and a toast.
            int resCode = data.getInt("resCode");
            String resMsg = data.getString("resMsg");

            if (resCode == 0) {
                // getJSONObject throws rather than returning null when item is absent, so that
                // case also ends in the catch.
                JSONObject jsonObject = data.getJSONObject("item");

                if (jsonObject != null) {
                    if (API_UPDATE.equals(reqestTag)) {
                        Map<String, String> params = new HashMap<>();
                        params.put("USER_ID", userId);

                        sendRequest(API_GET_USERINFO, "/api/user/findById", params);
                    } else if (API_GET_USERINFO.equals(reqestTag)) {
                        User user = new User();

                        user.setType(JsonUtils.getString(jsonObject, "LOGIN_TYPE"));
                        user.setUserId(JsonUtils.getString(jsonObject, "USER_ID"));
                        user.setLoginId(JsonUtils.getString(jsonObject, "LOGIN_ID"));
                        user.setName(JsonUtils.getString(jsonObject, "USER_NAME"));
                        user.setGender(JsonUtils.getString(jsonObject, "GENDER"));
                        user.setBirth(JsonUtils.getString(jsonObject, "BIRTH_DATE"));
                        user.setPhoneNo(JsonUtils.getString(jsonObject, "PHONE_NO"));
                        user.setTelNo(JsonUtils.getString(jsonObject, "TEL_NO"));
                        user.setCarName(JsonUtils.getString(jsonObject, "CAR_NAME"));
                        user.setCarNo(JsonUtils.getString(jsonObject, "CAR_NO"));
                        user.setInsuranceCompany(JsonUtils.getString(jsonObject, "INSURANCE_COMPANY"));
                        user.setInsuranceTelNo(JsonUtils.getString(jsonObject, "INSURANCE_TEL_NO"));
                        user.setInsuranceDate(JsonUtils.getString(jsonObject, "INSURANCE_DATE"));
                        user.setOsType(JsonUtils.getString(jsonObject, "OS_TYPE"));
                        user.setPhoneNo1(JsonUtils.getString(jsonObject, "PHONE_NO_1"));
                        user.setPhoneNo2(JsonUtils.getString(jsonObject, "PHONE_NO_2"));
                        user.setPhoneNoE(JsonUtils.getString(jsonObject, "PHONE_NO_E"));
                        user.setIsEmergencyCall(JsonUtils.getString(jsonObject, "IS_EMERGENCY_CALL"));

                        // The rebuilt User replaces the cached one, so later screens, and mList
                        // keys built later, see the new values.
                        ApplicationClass.getInstance().setUserInfo(user);
                        Preference.getInstance().putBoolean("first_user", false);

                        if (isModify) {
                            Intent intent = new Intent(this, MainActivity.class);
                            // Passes on the caller's fromFragment3 flag; if the extra is missing,
                            // this default is true, unlike the false used in onBackPressed.
                            intent.putExtra("fromFragment3", getIntent().getBooleanExtra("fromFragment3", true));
                            // CLEAR_TOP reuses an existing MainActivity in the task and removes
                            // the activities above it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                }

            } else {
                IMLog.e("resMsg = " + resMsg);
                Toast.makeText(this, resMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            IMLog.e("error = " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // A user still in first-user mode has no main screen to return to, so the activity simply
        // closes.
        boolean createUser = Preference.getInstance().getBoolean("first_user", true);
        if (createUser) {
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // SINGLE_TOP together with CLEAR_TOP delivers the intent to the existing MainActivity
            // instead of recreating it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromFragment3", getIntent().getBooleanExtra("fromFragment3", false));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns the index of mData[0] in the company array. When nothing matches, the counter ends
     * on the last index (length - 1); for an empty array it stays -1.
     */
    public int getCompanyPosition() {
        String[] arr = getResources().getStringArray(R.array.insurance_company);
        int result = -1;

        for (String temp : arr) {
            ++result;

            if (temp.equals(mData[0]))
                break;
        }

        return result;
    }

    /**
     * Fills the phone for the chosen insurer, or switches to manual entry when the choice sits at
     * index 1 of the company array.
     */
    @SuppressLint("SetTextI18n")
    public void numberMatching() {

        String[] array_str = getResources().getStringArray(R.array.insurance_company);
        String arrcom = mData[0];
        int cnt = -1;
        // Same search as getCompanyPosition: a name with no match leaves cnt on the last index.
        for (String str: array_str){cnt++;
            if(str.equals(arrcom)) break;
        }
        // Index 1 opens manual entry: the spinner is hidden, the company field shown, and both
        // fields cleared and made editable for typing.
        if (cnt == 1){
            ins_list.setVisibility(View.INVISIBLE); // 스피너 감춤
            company.setVisibility(View.VISIBLE); // 직접입력 칸 보이게 함
            mIns_Phone.setEnabled(true); //mIns_Phone 직접입력 가능하게함
            company.setText("");
            mIns_Phone.setText("");
        }
        else{
            // Reads the phone at the same index, so insurance_phlist must be at least as long as
            // insurance_company.
            String arrayStr[] = getResources().getStringArray(R.array.insurance_phlist);
            String arphstr = arrayStr[cnt];
            mIns_Phone.setText(arphstr); //위에서 자료들과 비교하여 얻은값과 같은 자료를 arrayStr내 자료에서 찾아와서 mIns_Phone번호 알려주는부분
            ins_list.setVisibility(View.VISIBLE);
            company.setVisibility(View.GONE);
            // Stored in mData[1] as well as shown, because settingData reads the phone from mData
            // for spinner-chosen insurers.
            mData[1] = arphstr; //arphstr 로 저장해놓고나중에 settingdata에 데이터로보냄
            mIns_Phone.setEnabled(false);
        }
    }

    /**
     * Requests only the permissions not yet granted, in one batch; nothing is requested if all are
     * already held.
     */
    private void checkPermissions() {
        List<String> permissionList = new ArrayList<>();
        for (String pm : permissions) {
            int result = ContextCompat.checkSelfPermission(this, pm);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(pm);
            }
        }

        if (!permissionList.isEmpty()) {
            // The result arrives asynchronously in onRequestPermissionsResult under
            // MULTIPLE_PERMISSIONS.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:
                // An empty result array means the request was interrupted, and it is handled like
                // a denial.
                if (grantResults.length > 0) {
                    // Any one of the three requested permissions being denied closes the screen;
                    // names outside the field array are ignored.
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(this.permissions[0])) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                                showNoPermissionToastAndFinish();
                        } else if (permissions[i].equals(this.permissions[1])) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                                showNoPermissionToastAndFinish();
                        } else if (permissions[i].equals(this.permissions[2])) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                                showNoPermissionToastAndFinish();
                        }
                    }
                } else {
                    showNoPermissionToastAndFinish();
                }
                break;
        }
    }

    /**
     * Shows a message asking the user to allow the permissions in settings, then closes this
     * activity.
     */
    private void showNoPermissionToastAndFinish() {
        Toast.makeText(this, "권한 요청에 동의 해주셔야 이용 가능합니다. 설정에서 권한 허용 하시기 바랍니다.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Dialog that asks for a company name; OK puts the text in the company field and mData[0] and
     * swaps the spinner for that field.
     */
    private void showInputInsureDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogLayout = layoutInflater.inflate(R.layout.user_input_location, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogLayout);

        final EditText editText = dialogLayout.findViewById(R.id.edittext);
        TextView textView = dialogLayout.findViewById(R.id.textView);

        textView.setText(getString(R.string.add_insure_info));
        editText.setHint(getString(R.string.input_insure));

        builder.setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                company.setText(editText.getText().toString());
                mData[0] = editText.getText().toString();
                company.setVisibility(View.VISIBLE);
                // GONE also removes the spinner from layout, whereas numberMatching uses
                // INVISIBLE, which keeps its space.
                ins_list.setVisibility(View.GONE);
            }
        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dialog that asks for a phone number with a phone keypad; OK writes it to both the phone view
     * and mData[1].
     */
    private void showInputTelNumberDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogLayout = layoutInflater.inflate(R.layout.user_input_location, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogLayout);

        final EditText editText = dialogLayout.findViewById(R.id.edittext);
        TextView textView = dialogLayout.findViewById(R.id.textView);

        textView.setText(getString(R.string.add_number));
        editText.setHint(getString(R.string.input_number));
        editText.setInputType(InputType.TYPE_CLASS_PHONE);

        builder.setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mIns_Phone.setText(editText.getText().toString());
                mData[1] = editText.getText().toString();
            }
        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Selects each item whose text contains the given text, so the last match wins; an empty
     * string matches every item and selects the last.
     */
    public void setSpinText(Spinner spin, String text) {
        for(int i = 0; i < spin.getAdapter().getCount(); i++) {
            if(spin.getAdapter().getItem(i).toString().contains(text)) {
                spin.setSelection(i);
            }
        }
    }

    /**
     * Keeps the text before the first T, turning a value like YYYY-MM-DDThh:mm:ss into YYYY-MM-DD;
     * text without a T comes back whole.
     */
    public String convertDate(String date) {
        String[] splitStr = date.split("T");

        for (String str: splitStr) {
            Log.e("test", "convertDate = " + str);
        }

        return splitStr[0];
    }
}
