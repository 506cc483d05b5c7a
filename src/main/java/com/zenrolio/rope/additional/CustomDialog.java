/*
 * Shows a two-button confirmation dialog on a dimmed, translucent window with no title bar. The
 * caller passes a prompt and two click listeners at construction, and onCreate inflates the layout
 * and wires them to the yes and no buttons. Closing the dialog is left to the listeners
 * themselves.
 */
package com.zenrolio.rope.additional;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenrolio.rope.R;

public class CustomDialog extends Dialog{
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;
    private String mtitle;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window's attributes; FLAG_DIM_BEHIND with dimAmount
        // 0.8 darkens whatever lies behind the dialog to 80 percent.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.custom_dialog);

        /*커스텀 다이얼로그의 각 위젯들을 정의한다.*/
        TextView title =  (TextView)findViewById(R.id.textView);
        Button yes = (Button)findViewById(R.id.yes_bt);
        Button no = (Button)findViewById(R.id.no_bt);

        // 클릭 이벤트 셋팅
        if(mLeftClickListener!=null && mRightClickListener!=null) {
            // Reached only when both listeners are non-null; otherwise neither button gets a
            // handler and the title keeps the layout's own text.
            yes.setOnClickListener(mLeftClickListener);
            no.setOnClickListener(mRightClickListener);
            title.setText(mtitle);
        }
    }

    public CustomDialog(Context context, View.OnClickListener leftListener, View.OnClickListener rightListener, String title) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;
        this.mtitle = title;
    }

    public CustomDialog(Context context, String title, View.OnClickListener leftListener, View.OnClickListener rightListener ) {
        // Same result as the other constructor; the two differ only in argument order, with the
        // title first here.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.mtitle = title;
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;
    }
}
