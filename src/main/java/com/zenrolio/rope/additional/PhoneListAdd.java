/*
 * Lets the user store up to two name-and-number entries in the Preference store, under keys
 * prefixed with the value saved under "ID". As text changes, the name field gates the number field
 * and the number field gates the add button. onClick then reads the stored count and writes either
 * the first or the second slot. Every exit, whether something was saved or not, returns to
 * MainActivity with CLEAR_TOP and SINGLE_TOP.
 */
package com.zenrolio.rope.additional;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.utils.Preference;

public class PhoneListAdd extends AppCompatActivity implements View.OnClickListener{

    /* Text */
    TextView nam;
    TextView phnumber;
    EditText et_phnumber;
    EditText et_name;

    /* Button */
    Button add_bt; //추가하기 버튼
    ImageButton btn_back;
    /**
     * Reused by both exit paths to bring MainActivity forward.
     */
    Intent intent;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_phone_list);
        // Points the Preference singleton at this activity before any key below is read or
        // written.
        Preference.getInstance().setContext(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.add_em_list));

        nam = (TextView)findViewById(R.id.name); //이름의 텍스트
        et_name = (EditText)findViewById(R.id.et_name); //이름 적는칸
        phnumber = (TextView)findViewById(R.id.phnumber); //번호 텍스트
        et_phnumber = (EditText)findViewById(R.id.et_phnumber); //번호 적는 칸
        add_bt = (Button)findViewById(R.id.add_bt);
        btn_back = (ImageButton) findViewById(R.id.btn_back);

        // The add button starts grey and disabled; only the number watcher below turns it on.
        add_bt.setBackgroundResource(R.drawable.button_grey_enabled);
        add_bt.setEnabled(false); //비활성화
        et_name.addTextChangedListener(new TextWatcher() {
            //텍스트가 변경되었을 때 호출
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty name disables number entry; the check runs on every change, so deleting
                // the whole name disables the field again but leaves any number already typed.
                if (s.toString().equals("")) {
                    //이름이 없으면 전화번호가 입력되지 않는다.
                    et_phnumber.setEnabled(false);
                } else {
                    et_phnumber.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_phnumber.addTextChangedListener(new TextWatcher() {
            //텍스트가 변경되었을 때 호출

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty number enables and recolours the add button; clearing the field
                // reverts both.
                if (s.toString().length() >= 1) {
                    add_bt.setBackgroundResource(R.drawable.button_grey_abled);
                    add_bt.setEnabled(true);
                } else {
                    add_bt.setBackgroundResource(R.drawable.button_grey_enabled);
                    add_bt.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Formats the number as it is typed, so the text that is saved and compared below is this
        // formatted form.
        et_phnumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            /*Listener 연결 */
        add_bt.setOnClickListener(this);
        btn_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
    /* 추가하기 버튼을 눌렀을 때 */
        switch (view.getId()) {
            case R.id.add_bt:
                // BlankMessage checks both fields again and shows its own toast when one is empty,
                // since the number field can still hold text after the name is cleared.
                if (BlankMessage()) {
                    //전화번호와 이름이 있을 때
                    if (Preference.getInstance().getInt(Preference.getInstance().getString("ID") + "_PHONE_LIST_COUNT") == 0) {
                        // No entry yet, so the input becomes the first slot and the count becomes
                        // 1; the count key is rebuilt from "ID" on every read.
                        Preference.getInstance().putInt(Preference.getInstance().getString("ID") + "_PHONE_LIST_COUNT", 1);
                        Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_FIRST", et_name.getText().toString());
                        Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_FIRST", et_phnumber.getText().toString());
                        onBackPressed();
                    } else if (Preference.getInstance().getInt(Preference.getInstance().getString("ID") + "_PHONE_LIST_COUNT") == 2) {
                        //두 칸이 모두 찼을 때
                        Toast.makeText(this, getString(R.string.error_11), Toast.LENGTH_SHORT).show();
                    } else if (Preference.getInstance().getString(Preference.getInstance().getString("ID") +
                            "_PHONE_LIST_NUMBER_FIRST").equals(et_phnumber.getText().toString())) {
                        //등록번호 둘이 같을 때
                        RedundanceMessage();
                    } else {
                        // The count is 1 and the number differs from the first slot, so the input
                        // goes to the second slot and the count becomes 2. For example, with
                        // 111-2222 stored first, entering 111-2222 again shows error_8, while
                        // 333-4444 lands here.
                        Preference.getInstance().putInt(Preference.getInstance().getString("ID") + "_PHONE_LIST_COUNT", 2);
                        Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_SECOND", et_name.getText().toString());
                        Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_SECOND", et_phnumber.getText().toString());
                        onBackPressed();
                    }
                }
                break;
            case R.id.btn_back: //되돌아가기 버튼을 눌렀을 때
                // Same return as onBackPressed: CLEAR_TOP with SINGLE_TOP pops anything above an
                // existing MainActivity and hands it this intent instead of creating another.
                intent = new Intent(PhoneListAdd.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Overridden so that the back key and a successful add both return to MainActivity the
        // same way and close this screen.
        intent = new Intent(PhoneListAdd.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /* 저장된 번호가 중복이면 Toast msg 출력 */
    public void RedundanceMessage(){
        Toast.makeText(this,getString(R.string.error_8),Toast.LENGTH_SHORT).show();
    }

    /* 이름이나 번호 중 하나가 미기입이면 Toast msg 출력*/
    public boolean BlankMessage(){
        // True only when both fields hold text; otherwise the user sees error_9 and nothing is
        // saved.
        if (!et_name.getText().toString().equals("") &&
                !et_phnumber.getText().toString().equals(""))
            return true;

        Toast.makeText(this,getString(R.string.error_9),Toast.LENGTH_SHORT).show();
        return false;
    }
}
