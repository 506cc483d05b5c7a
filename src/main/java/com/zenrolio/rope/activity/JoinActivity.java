/*
 * Runs the sign-up screen and, once sign-up succeeds, signs the new account in. When
 * ApplicationClass.isUseIdentityVerify is set, an id taken from the intent or from Preference
 * replaces the email and password fields; otherwise the user types an email, a domain and a
 * password. Field and checkbox listeners all call setButtonEnabled, which enables the complete
 * button only when the required inputs are filled and all three terms are checked. doJoin sends a
 * signup request tagged "0"; onSuccess answers that tag by calling doLogin, whose "1" response is
 * saved to Preference and ApplicationClass before moving to WalkActivity or MainActivity.
 */
package com.zenrolio.rope.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.CustomSpinner;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.additional.TermsOfUse;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.init_page.WalkActivity;
import com.zenrolio.rope.utils.CommonUtils;
import com.zenrolio.rope.utils.IMLog;
import com.zenrolio.rope.utils.JsonUtils;
import com.zenrolio.rope.utils.Preference;
import com.zenrolio.rope.utils.Sha256;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JoinActivity extends BaseActivity implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
	private Button btnComplete;
	private EditText edtEmail;
	private EditText edtDomain;
	private EditText edtPw;
	private EditText edtConfirm;
	private EditText edtName;
	private TextView txtDomain;
	private TextView txtNumber;
	private RelativeLayout trm_1, trm_2, trm_3, all_layout;
	private CheckBox chkTerms1, chkTerms2, chkTerms3;
	/**
	 * True only while the spinner's "email_write" entry is selected; isDomainSelected and
	 * getEmailString then read the typed edtDomain instead of txtDomain.
	 */
	private boolean isDirectly = false;
	private CustomSpinner spinnerDomain = null;
	private ArrayAdapter<String> spinnerAdapter = null;
	
	/**
	 * Assigned only in the identity-verification branch of onCreate; while it stays null, doJoin,
	 * doLogin and onSuccess use the email and password flow.
	 */
	String id;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_join);

		// The intent extra wins; the stored "imp_uid" is used only when that extra is null or
		// empty.
		if (ApplicationClass.isUseIdentityVerify) {
			id = getIntent().getStringExtra("id");

			if (TextUtils.isEmpty(id)) {
				id = Preference.getInstance().getString("imp_uid");
			}
		}

		// initView looks up views, so it has to run after setContentView.
		initView();
	}
	
	private void initView() {
		findViewById(R.id.ic_back).setOnClickListener(this);
		
		btnComplete = (Button) findViewById(R.id.join_btn_complete);
		btnComplete.setOnClickListener(this);
		
		findViewById(R.id.join_btn_domain).setOnClickListener(this);

		findViewById(R.id.join_btn_terms_service).setOnClickListener(this);
		findViewById(R.id.join_btn_terms_privacy).setOnClickListener(this);
		findViewById(R.id.join_btn_terms_location).setOnClickListener(this);
		
		trm_1 = (RelativeLayout) findViewById(R.id.trm_1);
		trm_2 = (RelativeLayout) findViewById(R.id.trm_2);
		trm_3 = (RelativeLayout) findViewById(R.id.trm_3);
		all_layout = (RelativeLayout) findViewById(R.id.all_layout);
		trm_1.setOnClickListener(this);
		trm_2.setOnClickListener(this);
		trm_3.setOnClickListener(this);
		all_layout.setOnClickListener(this);
		
		edtEmail = (EditText) findViewById(R.id.join_edt_email);
		edtDomain = (EditText) findViewById(R.id.join_edt_domain);
		edtPw = (EditText) findViewById(R.id.join_edt_pw);
		edtConfirm = (EditText) findViewById(R.id.join_edt_confirem);
		edtName = (EditText) findViewById(R.id.join_edt_name);
		txtNumber = (TextView) findViewById(R.id.join_tv_number);
		txtDomain = (TextView) findViewById(R.id.join_tv_domain);
		
		chkTerms1 = (CheckBox) findViewById(R.id.join_chk_terms_service);
		chkTerms2 = (CheckBox) findViewById(R.id.join_chk_terms_privacy);
		chkTerms3 = (CheckBox) findViewById(R.id.join_chk_terms_location);
		
		// Checkbox clicks only hide the keyboard in onClick; the button state is recomputed by the
		// checked-change listeners below.
		chkTerms1.setOnClickListener(this);
		chkTerms2.setOnClickListener(this);
		chkTerms3.setOnClickListener(this);
		
		chkTerms1.setOnCheckedChangeListener(this);
		chkTerms2.setOnCheckedChangeListener(this);
		chkTerms3.setOnCheckedChangeListener(this);
		
		// Each edit in any of the five fields re-runs setButtonEnabled through afterTextChanged.
		edtEmail.addTextChangedListener(this);
		edtDomain.addTextChangedListener(this);
		edtPw.addTextChangedListener(this);
		edtConfirm.addTextChangedListener(this);
		edtName.addTextChangedListener(this);

		int prop;

		// With identity verification, the email block and both password fields are hidden, and
		// setButtonEnabled then checks only the name and the terms.
		if (ApplicationClass.isUseIdentityVerify) {
			prop = View.GONE;
		} else {
			prop = View.VISIBLE;
		}

		findViewById(R.id.email_container).setVisibility(prop);
		edtPw.setVisibility(prop);
		edtConfirm.setVisibility(prop);

		if (ApplicationClass.isUseIdentityVerify) {
			String name = getIntent().getStringExtra("name");

			// The stored name is keyed by the id plus "_name"; if both sources give null, the name
			// field keeps its current text.
			if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(id))
				name = Preference.getInstance().getString(id + "_name");

			if (name != null) {
				edtName.setText(name);
			}
		}

		// A number containing "+82" loses its first three characters and gains a leading "0", e.g.
		// "+821012345678" becomes "1012345678" and then "01012345678".
		String phoneNumber = getMyPhoneNumber();
		if(phoneNumber.contains("+82")) {
			phoneNumber = phoneNumber.substring(3);
			phoneNumber = "0" + phoneNumber;
		}

		// A non-empty verified phone number, from the intent or stored under id + "_PHONE_NUMBER",
		// replaces the device number.
		if (ApplicationClass.isUseIdentityVerify) {
			String phone = getIntent().getStringExtra("phone");

			if (TextUtils.isEmpty(phone) && !TextUtils.isEmpty(id)) {
				phone = Preference.getInstance().getString(id + "_PHONE_NUMBER");
			}

			if (!TextUtils.isEmpty(phone)) {
				phoneNumber = phone;
			}
		}

		txtNumber.setText(phoneNumber);

		spinnerDomain = (CustomSpinner)findViewById(R.id.join_sp_domain);
		spinnerAdapter = new ArrayAdapter<String>(this, R.layout.row_spinner_domain, getResources().getStringArray(R.array.email_domain));
		spinnerAdapter.setDropDownViewResource(R.layout.row_spinner_dropdown);
		spinnerDomain.setAdapter(spinnerAdapter);
		
		spinnerDomain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String str = parent.getItemAtPosition(position).toString();
				
				// The "email_write" entry switches to a typed domain: the edit box is cleared,
				// shown and focused. Any other entry is copied into txtDomain, except the hint
				// entry, which blanks it so isDomainSelected returns false.
				if (getString(R.string.email_write).equals(str)) {
					isDirectly = true;
					
					edtDomain.setVisibility(View.VISIBLE);
					txtDomain.setVisibility(View.GONE);
					
					edtDomain.setText("");
					
					edtDomain.performClick();
					edtDomain.requestFocus();
					
				} else {
					isDirectly = false;
					
					edtDomain.setVisibility(View.GONE);
					txtDomain.setVisibility(View.VISIBLE);
					
					txtDomain.setText(str);
					
					if (getString(R.string.hint_domain).equals(str)) {
						txtDomain.setText("");
					}
				}

				// Changing the domain can change whether the complete button is enabled.
				setButtonEnabled();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ic_back:
			finish();
			break;
			
		case R.id.join_btn_complete:
			doJoin();
			break;
			
		case R.id.join_btn_domain:
			hideKeyboard(edtEmail);
			hideKeyboard(edtDomain);
			hideKeyboard(edtPw);
			hideKeyboard(edtConfirm);
			hideKeyboard(edtName);
			
			// All keyboards are hidden first, and the spinner is opened 100 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					spinnerDomain.performClick();		
				}
			}, 100);
			
			break;
		
		case R.id.join_chk_terms_service:
		case R.id.join_chk_terms_privacy:
		case R.id.join_chk_terms_location:
			hideKeyboard(edtEmail);
			hideKeyboard(edtDomain);
			hideKeyboard(edtPw);
			hideKeyboard(edtConfirm);
			hideKeyboard(edtName);
			
			break;
			
		case R.id.join_btn_terms_service:
		case R.id.join_btn_terms_privacy:
		case R.id.join_btn_terms_location:
			hideKeyboard(edtEmail);
			hideKeyboard(edtDomain);
			hideKeyboard(edtPw);
			hideKeyboard(edtConfirm);
			hideKeyboard(edtName);
			
			// All three terms buttons open the same TermsOfUse screen, with no extras.
			Intent intent = new Intent(this, TermsOfUse.class);
			startActivity(intent);
			
			break;

		case R.id.trm_1:
		case R.id.trm_2:
		case R.id.trm_3:
		case R.id.all_layout:
			hideKeyboard(edtEmail);
			hideKeyboard(edtDomain);
			hideKeyboard(edtPw);
			hideKeyboard(edtConfirm);
			hideKeyboard(edtName);
			
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Re-reads the device number after the phone-state permission request, whatever
		// grantResults holds, and applies the same "+82" conversion; the verified phone number
		// from initView is not re-applied here.
		if (requestCode == PERMISSIONS_READ_PHONE_STATE) {
			String phoneNumber = getMyPhoneNumber();
			if(phoneNumber.contains("+82")) {
				phoneNumber = phoneNumber.substring(3, phoneNumber.length());
				phoneNumber = "0" + phoneNumber;
			}

			txtNumber.setText(phoneNumber);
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

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setButtonEnabled();
	}
	
	public void setButtonEnabled() {
		// The parentheses close around the whole conditional, so both branches also need all three
		// terms checked. For example, with verification on, a filled name plus three checked boxes
		// enables the button whatever the email fields hold.
		boolean enabled = (ApplicationClass.isUseIdentityVerify ?
				!TextUtils.isEmpty(edtName.getText().toString()) :
				!TextUtils.isEmpty(edtEmail.getText().toString())
				&& !TextUtils.isEmpty(edtPw.getText().toString())
				&& !TextUtils.isEmpty(edtConfirm.getText().toString())
				&& isDomainSelected())
				&& chkTerms1.isChecked()
				&& chkTerms2.isChecked()
				&& chkTerms3.isChecked();

		// The background drawable is switched together with the enabled state, so the button's
		// look matches whether it can be pressed.
		if (enabled) {
			btnComplete.setEnabled(true);
			btnComplete.setBackgroundResource(R.drawable.btn_login01_n);
		} else {
			btnComplete.setEnabled(false);
			btnComplete.setBackgroundResource(R.drawable.btn_login01_d);
		}
	}
	
	public boolean isDomainSelected() {
		String str = "";
		
		// Reads whichever of the two domain views the spinner made visible.
		if (isDirectly) {
			str = edtDomain.getText().toString();
		} else {
			str = txtDomain.getText().toString();
		}
		
		if (TextUtils.isEmpty(str)) {
			return false;
		}

		return true;
	}
	
	public String getEmailString() {
		// Builds "local@domain" from the local part and the active domain view. An empty domain
		// gives "local@", but the button stays disabled while the domain is empty.
		String result = edtEmail.getText().toString() + "@";
		String str = "";
		
		if (isDirectly) {
			str = edtDomain.getText().toString();
		} else {
			str = txtDomain.getText().toString();
		}
		
		result += str;

		return result;
	}
	
	public void doJoin() {
		String email = getEmailString(); 
		String name = edtName.getText().toString();
		String pw = edtPw.getText().toString();
		String confirm = edtConfirm.getText().toString();
		String phoneNumber = txtNumber.getText().toString();

		// The hint text in the number view is sent as an empty phone number.
		if (getString(R.string.hint_number).equals(phoneNumber)) {
			phoneNumber = "";
		}

		// Password rules and the confirm match are checked only in the email flow. In the verified
		// flow the id serves as both login id and password.
		if (id == null) {
			if (!CommonUtils.validationPasswd(pw)) {
				Toast.makeText(this, getString(R.string.error_4), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!pw.equals(confirm)) {
				Toast.makeText(this, getString(R.string.error_5), Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			email = id;
			pw = id;
		}

		// The hash is kept only when identity verification is on. Since id can be non-null only in
		// that mode, PASSWORD is the SHA-256 of the id in the verified flow and the typed password
		// in the email flow.
		String sha256Passwd = Sha256.encrypt(pw);

		if (!ApplicationClass.isUseIdentityVerify) {
			sha256Passwd = pw;
		}

		Map<String, String> params = new HashMap<>();
		params.put("USER_NAME", name);
		// "E" marks an email account and "Z" an id-based one; EMAIL is sent blank for "Z".
		params.put("LOGIN_TYPE", id == null ? "E" : "Z");
		params.put("LOGIN_ID", email);
		params.put("PASSWORD", id != null ? sha256Passwd : pw);
		params.put("PHONE_NO", phoneNumber);
		params.put("EMAIL", id != null ? "" : email);
		params.put("OS_TYPE", "A");
		params.put("PHONE_NO_E", "119");
		params.put("IS_EMERGENCY_CALL", "Y");

		// Tag "0" makes onSuccess start doLogin once signup returns resCode 0.
		sendRequest("0", "/api/user/signup", params);
	}
	
	private void doLogin() {
		// Signs in with the same credentials signup sent: the id and its hash, or the composed
		// email and the typed password, plus the device UUID as GDID. The response comes back
		// under tag "1".
		String sha256Id = id != null ? Sha256.encrypt(id) : "";

		Map<String, String> params = new HashMap<>();
		params.put("LOGIN_ID", id != null ? id : getEmailString());
		params.put("PASSWORD", id == null ? edtPw.getText().toString() : sha256Id);
		params.put("LOGIN_TYPE", id != null ? "Z" : "E");
		params.put("GDID", ApplicationClass.getInstance().getDeviceUuid());

		sendRequest("1", "/api/user/signin", params);
	}

	@Override
	public void onSuccess(String tag, String response) {
		try {
			JSONObject result = new JSONObject(response);
			int resCode = result.getInt("resCode");
			String resMsg = result.getString("resMsg");
			
			// resCode 0 means success; any other code falls through to the error branch, whatever
			// the tag.
			if (resCode == 0) {				
				if (tag.equals("0")) {
					doLogin();
				} else if (tag.equals("1")) {
					JSONObject item = result.getJSONObject("item");
					User user = new User();
					user.setType(JsonUtils.getString(item, "LOGIN_TYPE"));
					user.setUserId(JsonUtils.getString(item, "USER_ID"));
					user.setLoginId(JsonUtils.getString(item, "LOGIN_ID"));
					user.setName(JsonUtils.getString(item, "USER_NAME"));
					user.setGender(JsonUtils.getString(item, "GENDER"));
					user.setBirth(JsonUtils.getString(item, "BIRTH_DATE"));
					user.setPhoneNo(JsonUtils.getString(item, "PHONE_NO"));
					user.setTelNo(JsonUtils.getString(item, "TEL_NO"));
					user.setCarName(JsonUtils.getString(item, "CAR_NAME"));
					user.setCarNo(JsonUtils.getString(item, "CAR_NO"));
					user.setInsuranceCompany(JsonUtils.getString(item, "INSURANCE_COMPANY"));
					user.setInsuranceTelNo(JsonUtils.getString(item, "INSURANCE_TEL_NO"));
					user.setInsuranceDate(JsonUtils.getString(item, "INSURANCE_DATE"));
					user.setOsType(JsonUtils.getString(item, "OS_TYPE"));
					user.setPhoneNo1(JsonUtils.getString(item, "PHONE_NO_1"));
					user.setPhoneNo2(JsonUtils.getString(item, "PHONE_NO_2"));
					user.setPhoneNoE(JsonUtils.getString(item, "PHONE_NO_E"));
					user.setIsEmergencyCall(JsonUtils.getString(item, "IS_EMERGENCY_CALL"));

					// The saved login type and password follow the same rule as doLogin: "Z" with
					// the id's hash, or "E" with the typed password.
					String plainId = id;

					Preference.getInstance().putString("LOGIN_TYPE", plainId != null ? "Z" : "E");
					Preference.getInstance().putString("USER_ID", user.getUserId());
					Preference.getInstance().putString("ID", user.getLoginId());

					String sha256ID = Sha256.encrypt(plainId);

					Preference.getInstance().putString("PASSWORD", plainId == null ? edtPw.getText().toString() : sha256ID);
					ApplicationClass.getInstance().setUserInfo(user);
					// Setting login_check makes onResume close this screen if it becomes visible
					// again.
					ApplicationClass.login_check = true;
					
					// Stores the insurance phone number under a key made from the login id plus
					// "_INS_NUMBER".
					Preference.getInstance().putString(ApplicationClass.getInstance().getUserInfo().getLoginId() + "_INS_NUMBER", user.getInsuranceTelNo());
					
					// An account with no insurance company is sent to WalkActivity to finish its
					// profile; otherwise MainActivity opens with FLAG_ACTIVITY_CLEAR_TOP.
					if (TextUtils.isEmpty(user.getInsuranceCompany())) {
						Intent intent = new Intent(this, WalkActivity.class);
						intent.putExtra("fromFragment3", false);
						intent.putExtra("MODIFY", false);
						intent.putExtra("USER_ID", user.getUserId());
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			} else {
				// A duplicate-entry response shows the duplicate message. Only in the email flow
				// does it also move to SignInActivity and close this screen.
				if (resMsg.contains("ER_DUP_ENTRY")) {
					Toast.makeText(this, getString(R.string.error_6), Toast.LENGTH_SHORT).show();

					if (!ApplicationClass.isUseIdentityVerify) {
						Intent intent = new Intent(this, SignInActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				} else {
					IMLog.e("resMsg = " + resMsg);
					Toast.makeText(this, resMsg, Toast.LENGTH_SHORT).show();
				}
				
			}
		} catch (Exception e) {
			// Any exception in this handler, such as a response without resCode or item, is logged
			// and its message shown as a toast.
			IMLog.e("error = " + e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		// Closes the screen when a login has already completed, before the normal resume runs.
		if (ApplicationClass.login_check == true) {
			finish();
		}
		super.onResume();
	}
}
