/*
 * Edits or deletes one of the two stored entries, chosen by the editposition extra (1 or 2).
 * onCreate snapshots both slots' names and numbers from Preference and fills the fields from the
 * chosen slot. Confirm checks the new number against the other slot, writes only the values that
 * changed, and returns to MainActivity. Delete asks through a CustomDialog: its left listener
 * hands the slot to MainActivity as the delete_position extra, and its right listener only closes
 * the dialog.
 */
package com.zenrolio.rope.additional;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.R;
import com.zenrolio.rope.utils.Preference;

public class PhoneListEdit extends AppCompatActivity implements View.OnClickListener {

    /**
     * 1 or 2 for the slot being edited; 0 when the extra is missing, which leaves the fields empty
     * and keeps the delete dialog from showing.
     */
    private int mEdit_Position;

    private EditText mEdit_Name;
    private EditText mEdit_Phnumber;

    /**
     * Kept in a field so the two listeners below can dismiss the same dialog that shows them.
     */
    private CustomDialog mCustomDialog;

    /**
     * These four values are read once in onCreate; later comparisons use this snapshot, not the
     * current store.
     */
    private String PHONE_LIST_NAME_FIRST;
    private String PHONE_LIST_NUMBER_FIRST;
    private String PHONE_LIST_NAME_SECOND;
    private String PHONE_LIST_NUMBER_SECOND;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_phone_list);
        Preference.getInstance().setContext(this);

        // Keys are built the same way PhoneListAdd writes them: the stored "ID" value followed by
        // the slot suffix.
        PHONE_LIST_NAME_FIRST = Preference.getInstance().getString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_FIRST");
        PHONE_LIST_NUMBER_FIRST = Preference.getInstance().getString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_FIRST");
        PHONE_LIST_NAME_SECOND = Preference.getInstance().getString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_SECOND");
        PHONE_LIST_NUMBER_SECOND = Preference.getInstance().getString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_SECOND");
        mEdit_Position = getIntent().getIntExtra("editposition", 0); //수정할 번호의 위치

        ImageButton mEdit_Button2 = (ImageButton) findViewById(R.id.delete_bt); //휴지통
        Button mEdit_Button1 = (Button) findViewById(R.id.edit_bt);
        mEdit_Name = (EditText) findViewById(R.id.edit_name);
        mEdit_Phnumber = (EditText) findViewById(R.id.edit_phnumber);
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);

        // Formats the number as it is typed, matching the formatted form the add screen saves, so
        // the equality checks compare like with like.
        mEdit_Phnumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        /* 버튼의 Listener 연결*/
        btn_back.setOnClickListener(this);
        mEdit_Button2.setOnClickListener(this);
        mEdit_Button1.setOnClickListener(this);


        // Any value other than 1 or 2 leaves both fields blank.
        switch (mEdit_Position) {
            case 1:
                mEdit_Name.setText(PHONE_LIST_NAME_FIRST);
                mEdit_Phnumber.setText(PHONE_LIST_NUMBER_FIRST);
                break;
            case 2:
                mEdit_Name.setText(PHONE_LIST_NAME_SECOND);
                mEdit_Phnumber.setText(PHONE_LIST_NUMBER_SECOND);
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back: //되돌아가기 버튼을 눌렀을 때
                onBackPressed();
                break;

            case R.id.delete_bt: //휴지통을 눌렀을 때
                // Built on every tap but shown only for a real slot; with position 0 the tap does
                // nothing visible.
                mCustomDialog = new CustomDialog(view.getContext(), leftListener, rightListener, getString(R.string.ask_number_delete));
                if(mEdit_Position != 0) //적어도 번호하나가 있을 때
                    mCustomDialog.show();
                break;

            case R.id.edit_bt: //확인버튼을 눌렀을 때
                // Redundance shows its own toast and returns true on a clash; then nothing is
                // written and the screen stays open.
                if(!Redundance(mEdit_Position)) {

                    switch (mEdit_Position) { //첫번째 번호, 두번째 번호
                        case 1:
                            // Each field is written only if it differs from the snapshot, so an
                            // unchanged name or number is left as stored.
                            if(!PHONE_LIST_NAME_FIRST.equals(mEdit_Name.getText().toString())) {
                                Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_FIRST",
                                        mEdit_Name.getText().toString());
                            }
                            if(!PHONE_LIST_NUMBER_FIRST.equals(mEdit_Phnumber.getText().toString())) {
                                Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_FIRST",
                                        mEdit_Phnumber.getText().toString());
                            }
                            break;
                        case 2:
                            if(!PHONE_LIST_NAME_SECOND.equals(mEdit_Name.getText().toString())) {
                                Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_SECOND",
                                        mEdit_Name.getText().toString());
                            }
                            if(!PHONE_LIST_NUMBER_SECOND.equals(mEdit_Phnumber.getText().toString())) {
                                Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_SECOND",
                                        mEdit_Phnumber.getText().toString());
                            }
                            break;
                        default:
                            break;
                    }

                    // Reached for any position once the duplicate check passes, including 0, where
                    // nothing was saved.
                    onBackPressed();
                }
                break;
        }
    }

    /* 번호 삭제를 눌렀을 시*/
    private View.OnClickListener leftListener = new View.OnClickListener() {
        // Created with the activity instance, before onCreate, so it already exists when the trash
        // button builds the dialog.
        public void onClick(View v) {
            // Toast first, then dismiss, then go to MainActivity carrying the slot number; this
            // activity removes nothing from the store itself.
            Toast.makeText(v.getContext(), getString(R.string.deleted_desc), Toast.LENGTH_SHORT).show();
            mCustomDialog.dismiss();

            //삭제했다고 알려준다.
            Intent intent = new Intent(PhoneListEdit.this, MainActivity.class);
            intent.putExtra("delete_position", mEdit_Position);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    };
    /* 번호 삭제를 거절했을 시 그냥 Dialog를 없앤다.*/
    private View.OnClickListener rightListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Declining only closes the dialog; the fields and stored values are untouched.
            mCustomDialog.dismiss();
        }
    };


    @Override
    public void onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of stacking a new
        // one, and finish closes this screen.
        final Intent intent = new Intent(PhoneListEdit.this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /* 번호 중복을 경고하고, 수정되는 번호가 다른 번호와 중복되면 true 아니면 false를 리턴 */
    public boolean Redundance(int position){
        // Compares the edited number with the other slot's snapshot: editing slot 1 to the number
        // held in slot 2 shows error_10 and returns true. Position 0 never clashes.
        switch (position) {
            case 1:
                if(PHONE_LIST_NUMBER_SECOND.equals(mEdit_Phnumber.getText().toString())) {
                    Toast.makeText(this, getString(R.string.error_10), Toast.LENGTH_SHORT).show();
                    return true;
                }

                break;
            case 2:
                if(PHONE_LIST_NUMBER_FIRST.equals(mEdit_Phnumber.getText().toString())) {
                    Toast.makeText(this, getString(R.string.error_10), Toast.LENGTH_SHORT).show();
                    return true;
                }

                break;
            default:
                break;
        }

        return false;
    }

}
