/*
 * Inflates the first walkthrough page and swaps its guide image to a version for the device
 * language.
 */
package com.zenrolio.rope.init_page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrolio.rope.R;

public class WalkFragment1 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.walkthrough_1,container,false);
        ImageView img = (ImageView)rootView.findViewById(R.id.iv_guide_1);
        // 언어별 안내 이미지
        String language = getActivity().getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        if(language.equals("ko")) {
            img.setImageResource(R.drawable.walkthrough_1_back);
        } else if(language.equals("en")) {
            img.setImageResource(R.drawable.walkthrough_1_back_en);
        } else if(language.equals("ja")) {
            img.setImageResource(R.drawable.walkthrough_1_back_ja);
        }
        return rootView;
    }


}
