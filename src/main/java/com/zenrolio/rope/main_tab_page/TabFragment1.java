/*
 * Shows the first tab's list through F1_ListAdapter, rebuilding its rows every time the view is
 * created. It puts the insurance summary from the logged-in user first. It then adds up to two
 * saved contacts from Preference, chosen by the stored count, and the add button last. A deletion
 * position left on MainActivity is applied once and then reset. Tapping any row but the summary
 * opens the contact edit screen and finishes the activity.
 */
package com.zenrolio.rope.main_tab_page;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenrolio.rope.ApplicationClass;
import com.zenrolio.rope.MainActivity;
import com.zenrolio.rope.additional.PhoneListEdit;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.utils.Preference;

public class TabFragment1 extends ListFragment {

    private User userInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Current locale language.
        final String languageCode = getActivity().getApplicationContext().getResources().getConfiguration().locale.getLanguage();

        F1_ListAdapter f1_listadapter = new F1_ListAdapter();
        setListAdapter(f1_listadapter);
        f1_listadapter.setLanguage(languageCode);
        // Context must be set before addItem, since the summary row formats its labels from
        // resources.
        f1_listadapter.setContext(getActivity());

        userInfo = ApplicationClass.getInstance().getUserInfo();
        f1_listadapter.mItemsClear();
        // The insurance date is passed for both the join date and the expiry value. The adapter
        // runs the second through CommonUtils.calcExDate.
        f1_listadapter.addItem(userInfo.getInsuranceCompany(), userInfo.getName(), userInfo.getInsuranceTelNo(), userInfo.getInsuranceDate(), userInfo.getInsuranceDate(), userInfo.getCarNo()); /* 보험회사, 이름, 보험사 전화번호, 가입일, 만기일, 차량번호 */
        f1_listadapter.addButton();

        // Each handled case keeps only the summary row, then adds the stored contacts and the
        // button again. Count 2 gives summary, FIRST, SECOND, button: four rows, which hides the
        // add button. For any other count, the summary and button rows added above stay.
        switch(Preference.getInstance().getInt(userInfo.getLoginId() + "_PHONE_LIST_COUNT")){
            case 0:
                f1_listadapter.mItemsClear();
                f1_listadapter.addButton();
                break;
            case 1:
                f1_listadapter.mItemsClear();
                f1_listadapter.addItem(Preference.getInstance().getString(userInfo.getLoginId() + "_PHONE_LIST_NAME_FIRST"), Preference.getInstance().getString(userInfo.getLoginId() + "_PHONE_LIST_NUMBER_FIRST"));
                f1_listadapter.addButton();
                break;
            case 2:
                f1_listadapter.mItemsClear();
                f1_listadapter.addItem(Preference.getInstance().getString(userInfo.getLoginId() + "_PHONE_LIST_NAME_FIRST"), Preference.getInstance().getString(userInfo.getLoginId() + "_PHONE_LIST_NUMBER_FIRST"));
                f1_listadapter.addItem(Preference.getInstance().getString(userInfo.getLoginId() + "_PHONE_LIST_NAME_SECOND"), Preference.getInstance().getString(userInfo.getLoginId() + "_PHONE_LIST_NUMBER_SECOND"));
                f1_listadapter.addButton();
                break;
        }

        // A nonzero delete_position on MainActivity means a contact is pending removal. It is
        // reset to 0 after use so the next view creation does not delete again.
        if(((MainActivity)getActivity()).delete_position != 0) {
            f1_listadapter.itemDelete(((MainActivity)getActivity()).delete_position);
            ((MainActivity)getActivity()).delete_position = 0;
        }
        // The rows go through the adapter set above, inside ListFragment's default list view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Below API 21 the list keeps its default divider.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ListView listView = getListView();

            listView.setDivider(null);
        }
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the insurance summary row and opens nothing. Other positions are passed as
        // "editposition", and the activity is finished after starting the edit screen.
        if(position != 0) {
            Intent intent = new Intent(v.getContext(), PhoneListEdit.class);
            intent.putExtra("editposition", position);
            startActivity(intent);
            ((Activity)v.getContext()).finish();
        }
    }
}
