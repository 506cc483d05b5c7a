/*
 * Shows a dimmed notice with up to three text lines, a confirm button and an optional checkbox.
 * The constructor chosen decides the shape: the six-argument one supplies a checkbox listener and
 * a third line, and the four-argument one leaves both null. onCreate then hides the checkbox and
 * third line in that case. What happens on a click or check belongs wholly to the listeners passed
 * in.
 */
package com.zenrolio.rope.additional;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenrolio.rope.R;

public class ExpireAlarmDialog extends Dialog{
    private View.OnClickListener checkButtonClickListener;
    private CompoundButton.OnCheckedChangeListener checkBoxChangedListener;
    private String mtitle1;
    private String mtitle2;
    private String mtitle3;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.remainday_dialog);

        /*커스텀 다이얼로그의 각 위젯들을 정의한다.*/
        TextView title1 =  (TextView)findViewById(R.id.textView1);
        TextView title2 =  (TextView)findViewById(R.id.textView2);
        TextView title3 =  (TextView)findViewById(R.id.textView3);
        CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox);
        Button checkButton = (Button)findViewById(R.id.yes_bt);

        // 클릭 이벤트 셋팅
        if(this.checkBoxChangedListener!=null && this.checkButtonClickListener!=null) {
            // Both listeners are present, so the checkbox and the button are both live and every
            // view stays visible.
            checkBox.setOnCheckedChangeListener(checkBoxChangedListener);
            checkButton.setOnClickListener(checkButtonClickListener);
        } else if(this.checkBoxChangedListener==null&&this.checkButtonClickListener!=null) {
            // Button-only case, as left by the four-argument constructor: the checkbox and the
            // third text line are set GONE so they take no space. If the button listener is null
            // too, neither branch runs and nothing is wired.
            checkButton.setOnClickListener(checkButtonClickListener);
            checkBox.setVisibility(View.GONE);
            title3.setVisibility(View.GONE);
        }
        // Text is set whichever branch ran above; in the four-argument case mtitle3 is still null
        // when it reaches title3, which is hidden by then.
        title1.setText(mtitle1);
        title2.setText(mtitle2);
        title3.setText(mtitle3);
    }

    /*checkBox와 Button이 Click되었을때 Listener 연결 */
    public ExpireAlarmDialog(Context context, String title1, String title2, CompoundButton.OnCheckedChangeListener checkBoxListener, String title3, View.OnClickListener buttonListener){
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mtitle1=title1;
        this.mtitle2=title2;
        this.mtitle3=title3;
        this.checkBoxChangedListener=checkBoxListener;
        this.checkButtonClickListener=buttonListener;
    }

    /*Button이 Click되었을 때 Listener 연결 */
    public ExpireAlarmDialog(Context context, String title1, String title2, View.OnClickListener buttonListener){
        // mtitle3 and checkBoxChangedListener stay null here, which is what sends onCreate into
        // its button-only branch.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mtitle1=title1;
        this.mtitle2=title2;
        this.checkButtonClickListener=buttonListener;
    }

}
