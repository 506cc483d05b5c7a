/*
 * Shows a two-page walkthrough in a ViewPager backed by WalkthroughAdapter, and 1.2 s after
 * creation scrolls it to the second page with animation. start() leaves the walkthrough: it opens
 * Init_Insurance, forwards the MODIFY flag (default false) and USER_ID extras it was launched
 * with, sets start to false, and finishes this activity.
 */
package com.zenrolio.rope.init_page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.zenrolio.rope.R;

public class WalkActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough);

        // Instantiate a ViewPager and a PagerAdapter.
        final ViewPager pager = findViewById(R.id.pager);
        FragmentManager fm = getSupportFragmentManager();
        pager.setAdapter(new WalkthroughAdapter(fm));
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                // Index 1 is the second and last page in WalkthroughAdapter.
                pager.setCurrentItem(1, true);
            }
        };
        handler.postDelayed(runnable, 1200);
    }

    public void start() {
        Intent intent = new Intent(this, Init_Insurance.class);
        boolean mod = getIntent().getBooleanExtra("MODIFY", false);
        intent.putExtra("MODIFY",mod);
        intent.putExtra("USER_ID", getIntent().getStringExtra("USER_ID"));
        intent.putExtra("start", false);
        startActivity(intent);
        finish();

    }

}
