/*
 * Hosts three tabs in a ViewPager tied to a TabLayout and picks the starting tab from intent
 * extras, both on creation and when reused through onNewIntent. On creation it also starts
 * BeaconService and BLEService if ApplicationClass reports they are not running. It shows the
 * insurance expiry popup once per app start, and again after a re-login or an insurance info
 * change, clearing the static flags that asked for it.
 */
package com.zenrolio.rope;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zenrolio.rope.activity.BaseActivity;
import com.zenrolio.rope.ble.BLEService;
import com.zenrolio.rope.main_tab_page.TabFragment1;
import com.zenrolio.rope.main_tab_page.TabFragment2;
import com.zenrolio.rope.main_tab_page.TabFragment3;

/**
 * 메인 화면: 보험/비상연락처(TabFragment1), 사고이력(TabFragment2), 설정(TabFragment3) 탭
 */
public class MainActivity extends BaseActivity {

    /**
     * Page indexes in TabPagerAdapter's order: 1 is TabFragment2 and 2 is TabFragment3.
     */
    private static final int TAB_HISTORY = 1;
    private static final int TAB_SETTING = 2;

    // PhoneListEdit 에서 삭제한 번호 위치, TabFragment1 이 목록을 만들 때 지운 뒤 0으로 돌림
    public int delete_position = 0;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Defaults to 0 when the extra is absent.
        delete_position = getIntent().getIntExtra("delete_position", 0);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        moveTab(getIntent());

        // BLE/비콘 서비스 시작 (ConnectToDevice, 로그아웃이 getBaseBLEService() 를 사용)
        if (!ApplicationClass.getInstance().isServiceRunningCheck()) {
            startService(new Intent(this, BeaconService.class));
            startService(new Intent(this, BLEService.class));
        }

        // 보험 만료 안내: 앱 시작, 재로그인, 보험정보 변경 후 한번
        if (!ApplicationClass.isCheckedInsurePopup || ApplicationClass.isLogoutInsureInfo || ApplicationClass.isSettingInsureInfo) {
            // All three flags are cleared before the popup, so it is not shown on the next
            // creation until one of them is set again.
            ApplicationClass.isCheckedInsurePopup = true;
            ApplicationClass.isLogoutInsureInfo = false;
            ApplicationClass.isSettingInsureInfo = false;
            ApplicationClass.getInstance().checkInsurePopup(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras instead of the ones the
        // activity was created with.
        setIntent(intent);
        // Replaced on each new intent; an intent without the extra resets it to 0.
        delete_position = intent.getIntExtra("delete_position", 0);
        moveTab(intent);
    }

    private void moveTab(Intent intent) {
        // add_finish wins when both extras are set. With neither, the pager stays on its current
        // page.
        if (intent.getBooleanExtra("add_finish", false)) {
            viewPager.setCurrentItem(TAB_HISTORY);
        } else if (intent.getBooleanExtra("fromFragment3", false)) {
            viewPager.setCurrentItem(TAB_SETTING);
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 gives TabFragment3, which with a count of 3 can only
            // be position 2.
            switch (position) {
                case 0:
                    return new TabFragment1();
                case 1:
                    return new TabFragment2();
                default:
                    return new TabFragment3();
            }
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.main_tab_insurance);
                case 1:
                    return getString(R.string.main_tab_history);
                default:
                    return getString(R.string.main_tab_setting);
            }
        }
    }
}
