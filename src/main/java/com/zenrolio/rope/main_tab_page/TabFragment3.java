/*
 * Renders a settings tab with account details, device connection, setting and update entries,
 * insurance, a switch, terms of use, a store link and logout. Every clickable view is routed to
 * one onClick that switches on the view id. The switch mirrors the acha_check preference, read
 * with a default of true in both onCreateView and onResume, and the preference changes only after
 * the user confirms a notice. Logout disconnects the BLE GATT link when a device address is
 * stored, then doLogout clears session data and returns to a sign-in screen.
 */
package com.zenrolio.rope.main_tab_page;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.DeviceSettingActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.activity.LoginActivity;
import com.zenrolio.rope.activity.ModifyProfileActivity;
import com.zenrolio.rope.activity.ModifyProfileSNSActivity;
import com.zenrolio.rope.activity.SignUpActivity;
import com.zenrolio.rope.additional.ConnectToDevice;
import com.zenrolio.rope.additional.TermsOfUse;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.dfu.DfuActivity;
import com.zenrolio.rope.init_page.Init_Insurance;
import com.zenrolio.rope.utils.Preference;

import java.util.Locale;

public class TabFragment3 extends Fragment implements View.OnClickListener {

    /**
     * Read from ApplicationClass when the view is built; its type decides which profile editor
     * opens.
     */
    public User userInfo;
    private Switch checkMsg;
    private boolean isChecked = false;

    /**
     * checkMsg is assigned in onCreateView, which runs before onResume. The switch is re-synced
     * here with any value stored while another screen was on top.
     */
    @Override
    public void onResume() {
        if (Preference.getInstance().getBoolean("acha_check",true)) {
            checkMsg.setChecked(true);
        } else {
            checkMsg.setChecked(false);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.tab_fragment_3, container, false);
        rootview.findViewById(R.id.userInfo_btn_modify).setOnClickListener(this);
        rootview.findViewById(R.id.deviceConnect_layout).setOnClickListener(this);
        rootview.findViewById(R.id.deviceSetting_layout).setOnClickListener(this);
        rootview.findViewById(R.id.deviceUpdate_layout).setOnClickListener(this);
        rootview.findViewById(R.id.insurance_layout).setOnClickListener(this);
        rootview.findViewById(R.id.checkMsg_layout).setOnClickListener(this);
        rootview.findViewById(R.id.terms_of_use_layout).setOnClickListener(this);
        rootview.findViewById(R.id.url_bt).setOnClickListener(this);
        rootview.findViewById(R.id.btn_logout).setOnClickListener(this);

        // The account row is hidden when ApplicationClass.isUseIdentityVerify is set, the same
        // flag doLogout uses to pick SignUpActivity over LoginActivity.
        rootview.findViewById(R.id.userInfo_layout).setVisibility(ApplicationClass.isUseIdentityVerify ? View.GONE : View.VISIBLE);

        userInfo = ApplicationClass.getInstance().getUserInfo();

        ((TextView) rootview.findViewById(R.id.userInfo_txt_userid)).setText(String.format(getString(R.string.user_id),
                Preference.getInstance().getString("ID")));

        TextView tv_AppVer = rootview.findViewById(R.id.tv_AppVer);
        tv_AppVer.setText(getAppVersionName());

        checkMsg = rootview.findViewById(R.id.checkMsg_switch);
        if (Preference.getInstance().getBoolean("acha_check",true)) {
            checkMsg.setChecked(true);
        } else {
            checkMsg.setChecked(false);
        }
        checkMsg.setOnClickListener(this);

        // Terms of use and the divider line stay visible only when the app's locale language is
        // Korean; any other language hides both.
        Locale language  = getActivity().getApplicationContext().getResources().getConfiguration().locale;
      String strlanguage = language.getLanguage();
        if(!strlanguage.equals("ko")) {
            rootview.findViewById(R.id.terms_of_use_layout).setVisibility(View.GONE);
            rootview.findViewById(R.id.line).setVisibility(View.GONE);
        }
        return rootview;
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_logout:
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
                aBuilder.setMessage(getString(R.string.logout));
                aBuilder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK clears acha_check_gubun, disconnects GATT only when a
                                // MAC_Address has been stored, and then logs out.
                                // isLogoutInsureInfo is set after doLogout returns, since finish
                                // does not stop this method.
                                Preference.getInstance().putBoolean("acha_check_gubun", false);
                                if(!Preference.getInstance().getString("MAC_Address").equals(""))
                                {
                                    ApplicationClass.getInstance().getBaseBLEService().gattDisconnect();
                                }
                                doLogout();
                                ApplicationClass.isLogoutInsureInfo = true;
                            }
                        }
                );

                aBuilder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                );

                aBuilder.show();
                break;

            case R.id.userInfo_btn_modify:
                // Type E opens the standard profile editor. Any other type, including null because
                // equals is called on the literal, opens the SNS variant.
                if ("E".equals(userInfo.getType())) {
                    Intent intent = new Intent(getActivity(), ModifyProfileActivity.class);
                    intent.putExtra("fromFragment3", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ModifyProfileSNSActivity.class);
                    intent.putExtra("fromFragment3", true);
                    startActivity(intent);
                }
                break;

            case R.id.deviceConnect_layout:
                Intent connect_intent = new Intent(getActivity(), ConnectToDevice.class);
                connect_intent.putExtra("fromFragment3", true);
                startActivity(connect_intent);
                break;

            case R.id.deviceSetting_layout:
                // Clears acha_check_gubun before opening device settings, the same flag the logout
                // path resets.
                Preference.getInstance().putBoolean("acha_check_gubun", false);
                Intent setting_intent = new Intent(getActivity(), DeviceSettingActivity.class);
                setting_intent.putExtra("fromFragment3", true);
                startActivity(setting_intent);
                break;

            case R.id.deviceUpdate_layout:
                Intent update_intent = new Intent(getActivity(), DfuActivity.class);
                update_intent.putExtra("fromFragment3", true);
                startActivity(update_intent);
                break;

            case R.id.insurance_layout:
                Intent insurance_intent = new Intent(getActivity(), Init_Insurance.class);
                insurance_intent.putExtra("fromFragment3", true);
                insurance_intent.putExtra("MODIFY", true);
                insurance_intent.putExtra("fromFragment3",true);
                startActivity(insurance_intent);
                break;

            case R.id.url_bt:
                // Tries the store app's market scheme first. If no installed app handles it, the
                // ActivityNotFoundException branch opens the same listing as a web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.batonup.www&hl=ko")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.batonup.www&hl=ko")));
                }
                break;

            case R.id.checkMsg_layout:
                // performClick toggles the switch and then delivers the click to this listener
                // with the switch's id, so tapping the whole row behaves like tapping the switch.
                checkMsg.performClick();
                break;

            case R.id.checkMsg_switch:
                // Both notices close only by OK, which stores what the switch now shows.
                if (!checkMsg.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getString(R.string.a_cha_check_no));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                checkMsg.setChecked(false);
                                Preference.getInstance().putBoolean("acha_check",false);
                                dialog.dismiss();
                            }

                        }
                );
                builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.a_cha_check_yes));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    checkMsg.setChecked(true);
                                    Preference.getInstance().putBoolean("acha_check",true);
                                    dialog.dismiss();
                                }

                            }
                    );
                    builder.show();
                }
                break;

            case R.id.terms_of_use_layout:
                Intent terms_intent = new Intent(getActivity(), TermsOfUse.class);
                startActivity(terms_intent);
                break;
        }
    }

    /**
     * Drops the in-memory user and starts SignUpActivity or LoginActivity with CLEAR_TOP and
     * SINGLE_TOP, so an existing instance in the task is reused and the screens above it are
     * removed. It then deletes the stored LOGIN_TYPE, ID and PASSWORD, clears login_check and
     * finishes the hosting activity. The acha_check preference is kept.
     */
    public void doLogout() {
        ApplicationClass.getInstance().setUserInfo(null);

        Intent intent = new Intent(getActivity(), ApplicationClass.isUseIdentityVerify ? SignUpActivity.class : LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        Preference.getInstance().remove("LOGIN_TYPE");
        Preference.getInstance().remove("ID");
        Preference.getInstance().remove("PASSWORD");

        ApplicationClass.login_check = false;

        getActivity().finish();
    }

    /**
     * Returns an empty string when there is no package manager or the package lookup fails.
     * Otherwise it prefixes the version name, so 1.2.3 becomes v1.2.3.
     */
    public String getAppVersionName() {
        PackageInfo packageInfo = null;
        try {
            if(getActivity().getPackageManager() == null) {
                return "";
            }
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return "v" + packageInfo.versionName;
    }
}
