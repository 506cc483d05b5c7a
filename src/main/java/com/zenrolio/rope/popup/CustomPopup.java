/*
 * Shows an insurance-expiry dialog in one of two modes, chosen in onCreate from isPassedDay. In
 * the remaining-days mode it formats day into a message. If the user ticks the image checkbox
 * before pressing OK, it records a range key for that day count in the insure map kept by
 * Preference. In the expired mode it hides the checkbox, and OK opens Init_Insurance in modify
 * mode and finishes the host activity. Both OK listeners read the fields when clicked, not when
 * created.
 */
package com.zenrolio.rope.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolio.rope.R;
import com.zenrolio.rope.init_page.Init_Insurance;
import com.zenrolio.rope.utils.Preference;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 보험 만료 팝업
 */

public class CustomPopup extends Dialog {

    private Context context;
    private int day;                //만료까지 남은 일수
    private Boolean isPassedDay;    //만료 유무

    private Button btnOK;
    private TextView tv_RemainMsg;
    private LinearLayout linear_Checkbox, linear_PassedMsg;
    private ImageButton img_Checkbox;

    /**
     * Sets none of the fields; onCreate and both message modes read context and isPassedDay, which
     * only the three-argument constructor assigns.
     */
    public CustomPopup(@NonNull Context context) {
        super(context);
    }

    /**
     * 생성자
     * @param context
     * @param day
     * @param isPassedDay
     */
    public CustomPopup(Context context, int day, Boolean isPassedDay) {
        super(context);
        this.context = context;
        this.day = day;
        this.isPassedDay = isPassedDay;
    }

    /**
     * The message text is built once in onCreate, but the OK handler reads day at click time, so
     * calling this after creation changes only the stored key, not the shown text.
     */
    public void setDay(int day){
        this.day = day;
    }

    /**
     * 만료일 남음 메세지 출력
     */
    private void showRemainMsg(){
        linear_PassedMsg.setVisibility(View.GONE);
        tv_RemainMsg.setVisibility(View.VISIBLE);
        linear_Checkbox.setVisibility(View.VISIBLE);

        String message = String.format(Locale.getDefault(), context.getString(R.string.remain_insure_day), day);
        tv_RemainMsg.setText(message);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(img_Checkbox.isSelected()){
                    //체크박스 체크하고 확인 누른경우
                    String key = getKey(day);

                    // The stored map may be absent, so a fresh one is used; the key is added to
                    // what was saved and the whole map is written back. Example: 30 days left
                    // stores 26To35Checked as true.
                    Map<String, Boolean> map = Preference.getInstance().getInsureMap();
                    if(map == null){
                        map = new HashMap<>();
                    }
                    map.put(key, true);
                    Preference.getInstance().saveInsurePopupShowInfo(map);
                }
                dismiss();
            }
        });
    }

    /**
     * 만료됨 메세지 출력
     */
    private void showPassedMsg(){
        linear_PassedMsg.setVisibility(View.VISIBLE);
        tv_RemainMsg.setVisibility(View.GONE);
        linear_Checkbox.setVisibility(View.GONE);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built from the dialog's context but started from the clicked
                // view's context.
                Intent intent = new Intent(context, Init_Insurance.class);
                intent.putExtra("fromFragment3", false);
                intent.putExtra("MODIFY", true);
                v.getContext().startActivity(intent);
                // Below API 21 the dialog's context must be a ContextWrapper whose base is the
                // Activity; from 21 it must be the Activity itself, or the cast throws
                // ClassCastException.
                if(Build.VERSION.SDK_INT < 21){
                    ((Activity)((ContextWrapper)context).getBaseContext()).finish();
                } else {
                    ((Activity)context).finish();
                }
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_popup);

        // Taps outside do not close the dialog; this call does not block the back key.
        setCanceledOnTouchOutside(false);

        tv_RemainMsg = (TextView) findViewById(R.id.tv_RemainDesc);
        linear_Checkbox = (LinearLayout)findViewById(R.id.linear_Checkbox);
        linear_PassedMsg = (LinearLayout)findViewById(R.id.linear_PassedMsg);
        btnOK = (Button) findViewById(R.id.btn_PopupOK);
        img_Checkbox = (ImageButton)findViewById(R.id.imgBtn_Checkbox);

        //유효기간 여부에 따른 메세지 출력
        if(isPassedDay){
            showPassedMsg();
        } else {
            showRemainMsg();
        }

        //체크박스 선택
        img_Checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected flag is the state the remaining-days OK handler reads; the
                // background is swapped to match it.
                if(img_Checkbox.isSelected()){
                    img_Checkbox.setSelected(false);
                    img_Checkbox.setBackgroundResource(R.drawable.bt_checkbox);
                } else {
                    img_Checkbox.setSelected(true);
                    img_Checkbox.setBackgroundResource(R.drawable.bt_checkbox_select);
                }
            }
        });
    }

    /**
     * Maps a day count to a bucket key: 36 to 45, 26 to 35, 16 to 25 and 6 to 15 each share one
     * key, and 1 to 5 each get their own. Any other count, including 0, negatives and values over
     * 45, keeps the initial empty string. Example: 12 gives 6To15Checked.
     */
    private String getKey(int remainDays){
        String returnString = "";

        if (remainDays >= 36 && remainDays <= 45){
            returnString = "36To45Checked";
        }else if (remainDays >= 26 && remainDays <= 35){
            returnString = "26To35Checked";
        }else if (remainDays >= 16 && remainDays <= 25){
            returnString = "16To25Checked";
        }else if (remainDays >= 6 && remainDays <= 15){
            returnString = "6To15Checked";
        }else if (remainDays == 5){
            returnString = "5Checked";
        }else if (remainDays == 4){
            returnString = "4Checked";
        }else if (remainDays == 3){
            returnString = "3Checked";
        }else if (remainDays == 2){
            returnString = "2Checked";
        }else if (remainDays == 1){
            returnString = "1Checked";
        }

        return returnString;
    }
}
