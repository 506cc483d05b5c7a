/*
 * Shows three texts read from raw resources, one per TextView, and closes on either back control.
 * Each stream is read into a buffer sized from available() and decoded with new String, which uses
 * the platform default charset.
 */
package com.zenrolio.rope.additional;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrolio.rope.R;

import java.io.IOException;
import java.io.InputStream;

public class TermsOfUse extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_of_use);

        ImageButton in_back_btn = (ImageButton) findViewById(R.id.ic_back);
        TextView txtView1 = (TextView) findViewById(R.id.service_info);
        TextView txtView2 = (TextView) findViewById(R.id.privacy_info);
        TextView txtView3 = (TextView) findViewById(R.id.gps_info);
        InputStream ini, ini2, ini3;
        ini = getResources().openRawResource(R.raw.service); //있는 raw 파일 읽기
        ini2 = getResources().openRawResource(R.raw.service2);
        ini3 = getResources().openRawResource(R.raw.gps);
        byte[] buffer;

        // Each resource has its own try, so an IOException on one leaves the other views filled,
        // while the failed view keeps the layout's text.
        try {
            buffer = new byte[ini.available()]; //스트림의 사이즈
            ini.read(buffer); //읽는다.
            ini.close();
            txtView1.setText(new String(buffer)); //텍스트뷰에 넣는다.
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            buffer = new byte[ini2.available()]; //스트림의 사이즈
            ini2.read(buffer); //읽는다.
            ini2.close();
            txtView2.setText(new String(buffer)); //텍스트뷰2에 넣는다.
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            buffer = new byte[ini3.available()]; //스트림의 사이즈
            ini3.read(buffer); //읽는다.
            ini3.close();
            txtView3.setText(new String(buffer)); //텍스트뷰3에 넣는다.
        } catch (IOException e) {
            e.printStackTrace();
        }

        /* 뒤로가기 버튼을 누를 경우에 설정*/
        in_back_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toolbar back icon takes the same path as the back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity and returns to whatever screen opened it, unlike the
        // contact screens, which bring MainActivity forward.
        finish();
    }
}
