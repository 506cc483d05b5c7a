/*
 * Lets a user recover a login ID or get a temporary password on one screen, chosen by the "type"
 * extra of the starting intent. initView shows the matching input block, and each text change
 * rechecks the required fields to enable or disable the complete button. Pressing it calls findId
 * or findPw, which send a request tagged API_FIND_ID or API_FIND_PW. onSuccess reads the reply by
 * that tag and calls completeId or completePw. Those switch to the result block and set
 * isComplete, so the next press of the same button closes the screen.
 */
package com.zenrolio.rope.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.R;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindInfoActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Tags echoed back to onSuccess to tell the two replies apart.
     */
    private final String API_FIND_ID = "find_id";
    private final String API_FIND_PW = "find_pw";
    private TextView tvMsg, tvId, tvJoinDate, tvPw;
    private EditText edtName, edtNumber, edtPwId, edtPwName, edtPwNumber;
    private Button btnComplete;
    private LinearLayout layoutId, layoutPw, layoutCompleteId, layoutCompletePw;
    private RelativeLayout main_lay = null;

    /**
     * Set by completeId or completePw. After that, the complete button closes the screen instead
     * of sending again.
     */
    private boolean isComplete = false;
    /**
     * Defaults to ID mode, so an intent with a missing or different type shows the ID form but
     * leaves the title unchanged.
     */
    private boolean isTypeId = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);

        String type = getIntent().getStringExtra("type");
        // Calling equals on the literal keeps this check working when the extra is null.
        if ("id".equals(type)) {
            isTypeId = true;
            ((TextView)findViewById(R.id.find_tv_title)).setText(getString(R.string.find_id));
        } else if ("pw".equals(type)) {
            isTypeId = false;
            ((TextView)findViewById(R.id.find_tv_title)).setText(getString(R.string.find_pw));
        }

        initView();
    }

    private void initView() {
        findViewById(R.id.ic_back).setOnClickListener(this);
        btnComplete = (Button)findViewById(R.id.find_btn_complete);
        btnComplete.setOnClickListener(this);
        layoutId = (LinearLayout)findViewById(R.id.find_layout_id);
        layoutPw = (LinearLayout)findViewById(R.id.find_layout_pw);
        layoutCompleteId = (LinearLayout)findViewById(R.id.find_layout_complete_id);
        layoutCompletePw = (LinearLayout)findViewById(R.id.find_layout_complete_pw);
        edtName = (EditText)findViewById(R.id.find_id_edt_name);
        edtNumber = (EditText)findViewById(R.id.find_id_edt_phone_number);
        edtPwId = (EditText)findViewById(R.id.find_pw_edt_id);
        edtPwName = (EditText)findViewById(R.id.find_pw_edt_name);
        edtPwNumber = (EditText)findViewById(R.id.find_pw_edt_phone_number);
        edtName.addTextChangedListener(this);
        edtNumber.addTextChangedListener(this);
        edtPwId.addTextChangedListener(this);
        edtPwName.addTextChangedListener(this);
        edtPwNumber.addTextChangedListener(this);
        tvMsg = (TextView)findViewById(R.id.find_tv_msg);
        tvId = (TextView)findViewById(R.id.find_tv_id);
        tvJoinDate = (TextView)findViewById(R.id.find_tv_join_date);
        tvPw = (TextView)findViewById(R.id.find_tv_temp_pw);
        main_lay = (RelativeLayout)findViewById(R.id.main_lay);
        main_lay.setOnClickListener(this);

        tvMsg.setText(getString(R.string.find_msg));
        btnComplete.setText(getString(R.string.complete));
        // Stays disabled until setButtonEnabled sees the required fields filled in.
        btnComplete.setEnabled(false);

        if (isTypeId) {
            layoutId.setVisibility(View.VISIBLE);
        } else {
            layoutPw.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_back:
                finish();
                break;
            case R.id.find_btn_complete:
                // The keyboard is hidden through each field, because the code does not track which
                // one has focus.
                hideKeyboard(edtName);
                hideKeyboard(edtNumber);
                hideKeyboard(edtPwId);
                hideKeyboard(edtPwName);
                hideKeyboard(edtPwNumber);
                if (isComplete) {
                    finish();
                } else {
                    if (isTypeId) {
                        findId();
                    } else {
                        findPw();
                    }
                }
                break;
            case R.id.main_lay:
                hideKeyboard(edtName);
                hideKeyboard(edtNumber);
                hideKeyboard(edtPwId);
                hideKeyboard(edtPwName);
                hideKeyboard(edtPwNumber);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        setButtonEnabled();
    }

    /**
     * Runs on every text change of any of the five fields. In ID mode both name and phone number
     * are required. In password mode only ID and name are required, and the phone number stays
     * optional, matching findPw, which sends it only when filled. The background switches between
     * the disabled and normal button drawables.
     */
    public void setButtonEnabled() {
        if (isTypeId) {
            if (TextUtils.isEmpty(edtName.getText().toString()) || TextUtils.isEmpty(edtNumber.getText().toString())) {
                btnComplete.setEnabled(false);
                btnComplete.setBackgroundResource(R.drawable.btn_login01_d);
            } else {
                btnComplete.setEnabled(true);
                btnComplete.setBackgroundResource(R.drawable.btn_login01_n);
            }
        } else {
            if (TextUtils.isEmpty(edtPwId.getText().toString()) || TextUtils.isEmpty(edtPwName.getText().toString())) {
                btnComplete.setEnabled(false);
                btnComplete.setBackgroundResource(R.drawable.btn_login01_d);
            } else {
                btnComplete.setEnabled(true);
                btnComplete.setBackgroundResource(R.drawable.btn_login01_n);
            }
        }
    }

    /**
     * Builds the listByCondition query as JSON text: USER_NAME equals the name, plus PHONE_NO
     * equals the number when one is given, joined with "and". Results are sorted by USER_NAME
     * ascending and limited to the first 10 rows. A JSONException while parsing the text is only
     * printed, and no request is sent.
     */
    public void findId() {
        try {
            String str_name = edtName.getText().toString();
            String str_phone_number = edtNumber.getText().toString();
            String jString = null;
            // user input is quoted so it cannot alter the query structure
            if (TextUtils.isEmpty(str_phone_number)) {
                jString = "{\"CONDITION_ARRAY_LIST\":[{\"clause\":\"and\", \"name\":\"USER_NAME\", \"operator\":\"=\", \"value\":" + JSONObject.quote(str_name) + "}]," +
                        "\"ORDERBY_ARRAY_LIST\":[{\"name\":\"USER_NAME\", \"operator\":\"asc\"}],\"LIMIT\":{\"start\":0, \"size\":10}}";
            } else {
                jString = "{\"CONDITION_ARRAY_LIST\":[{\"clause\":\"and\", \"name\":\"USER_NAME\", \"operator\":\"=\", \"value\":" + JSONObject.quote(str_name) + "},"
                        + "{\"clause\":\"and\", \"name\":\"PHONE_NO\", \"operator\":\"=\", \"value\":" + JSONObject.quote(str_phone_number) + "}]," +
                        "\"ORDERBY_ARRAY_LIST\":[{\"name\":\"USER_NAME\", \"operator\":\"asc\"}],\"LIMIT\":{\"start\":0, \"size\":10}}";
            }
            sendJsonObjectRequest(API_FIND_ID, "/api/user/listByCondition", new JSONObject(jString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the ID result block and relabels the button for sign-in. Pressing it now
     * finishes this screen.
     */
    public void completeId(String id, String date) {
        isComplete = true;
        layoutId.setVisibility(View.GONE);
        layoutCompleteId.setVisibility(View.VISIBLE);
        btnComplete.setText(getString(R.string.sign_in));
        tvMsg.setText(getString(R.string.find_id_complete_msg));
        tvId.setText(id);
        tvJoinDate.setText(date);
    }

    /**
     * Sends LOGIN_ID and USER_NAME as form parameters. PHONE_NO is added only when it is not
     * empty, so the server receives two or three keys.
     */
    public void findPw() {
        String str_id = edtPwId.getText().toString();
        String str_name = edtPwName.getText().toString();
        String str_phone_number = edtPwNumber.getText().toString();
        Map<String, String> param = new HashMap<>();
        param.put("LOGIN_ID", str_id);
        param.put("USER_NAME", str_name);

        if (!TextUtils.isEmpty(str_phone_number)) {
            param.put("PHONE_NO", str_phone_number);
        }
        sendRequest(API_FIND_PW, "/api/user/setTempPassword", param);
    }

    public void completePw(String pw) {
        isComplete = true;
        layoutPw.setVisibility(View.GONE);
        layoutCompletePw.setVisibility(View.VISIBLE);
        btnComplete.setText(getString(R.string.sign_in));
        tvMsg.setText(getString(R.string.find_pw_complete_msg));
        tvPw.setText(pw);
    }

    /**
     * A reply counts as a success only when resCode is 0. For find_id, a reply like
     * {"resCode":0,"resMsg":"..","totalItems":2,"items":[a,b]} shows the LOGIN_ID and CREATED of a
     * only, and a totalItems of 0 gives the error toast. For find_pw, the "item" string is shown
     * as the temporary password, and an empty one gives the error toast.
     */
    @Override
    public void onSuccess(String api_name, String result) {
        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("resCode");
            // The value is unused, but getString throws if resMsg is missing, which sends such a
            // reply to the catch below.
            json.getString("resMsg");
            if (code == 0) {
                if (API_FIND_ID.equals(api_name)) {
                    int totalItems = json.getInt("totalItems");
                    if (totalItems != 0) {
                        JSONArray jArray = json.getJSONArray("items");
                        if (jArray != null) {
                            JSONObject object = (JSONObject)jArray.get(0);
                            String id = JsonUtils.getString(object, "LOGIN_ID");
                            String date = JsonUtils.getString(object, "CREATED");
                            completeId(id, date);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_3, Toast.LENGTH_SHORT).show();
                    }
                } else if (API_FIND_PW.equals(api_name)) {
                    String pw = JsonUtils.getString(json, "item");
                    if (!TextUtils.isEmpty(pw)) {
                        completePw(pw);
                    } else {
                        Toast.makeText(this, R.string.error_3, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_3, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            IMLog.e("error = " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        // If the login_check flag on ApplicationClass is set when this screen resumes, the screen
        // closes itself.
        if (ApplicationClass.login_check) {
            finish();
        }
        super.onResume();
    }
}
