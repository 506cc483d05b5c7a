/*
 * Builds the rows of a list with three row kinds: one insurance summary row, contact rows and a
 * closing add-button row. Each row's kind comes from the ItemData type field. The hosting screen
 * must call setContext and setLanguage before rows are added or drawn, because addItem reads
 * string resources from the context and getView branches on the language. getView keeps the
 * summary row's number view and SMS switch in fields, which the phone-number dialog updates later.
 * Contact and switch state are read from and written to Preference, and row taps start other
 * activities.
 */
package com.zenrolio.rope.main_tab_page;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrolio.rope.R;
import com.zenrolio.rope.activity.DevicePointActivity;
import com.zenrolio.rope.additional.PhoneListAdd;
import com.zenrolio.rope.init_page.Init_Insurance;
import com.zenrolio.rope.utils.CommonUtils;
import com.zenrolio.rope.utils.Preference;

import java.util.ArrayList;

public class F1_ListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Rows in display order. The summary row is at index 0, then contact rows, then the add-button
     * row.
     */
    private ArrayList<ItemData> mItems = new ArrayList<>();

    /**
     * Row kinds stored in ItemData.type and returned by getItemViewType to pick a layout in
     * getView.
     */
    private static final int FRAME_LIST = 0;
    private static final int DATA_LIST = 1;
    private static final int ADD_BUTTON = 2;
    /**
     * Number view and switch of the most recently drawn summary row. The dialog and switch
     * callbacks write to these fields after getView returns.
     */
    private TextView em_number;
    /**
     * Language code compared with "ko" and "ja" in getView to choose how the emergency number and
     * SMS switch behave.
     */
    private String languageCode;
    private Switch smsSwitch;
    /**
     * Set through setContext. Used by addItem for resources and by showInputTelNumberDialog to
     * build its dialog, so it must be set before either runs.
     */
    private Context context;

    public F1_ListAdapter(){}

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemData getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0, 1 or 2 from the row's ItemData, which getView switches on.
        return mItems.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Shadows the context field. The switch listener below builds its dialogs from this parent
        // context.
        Context context = parent.getContext();
        int type = getItemViewType(position);

        /* 각 리스트 불러올때 각각 다르게 보여주기 위함 */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ItemData itemData = mItems.get(position);

        LinearLayout lay;
        TextView add_name;

        switch(type)
        {
            case FRAME_LIST:
                // Every call inflates a new row for its kind and does not reuse the old view
                // passed in.
                convertView = inflater.inflate(R.layout.f1_listview_custom_fixed, parent, false);
                TextView name = convertView.findViewById(R.id.ph_name);
                TextView phnumber = convertView.findViewById(R.id.ph_number);
                TextView jn_number = convertView.findViewById(R.id.jn_number);
                TextView ex_number = convertView.findViewById(R.id.ex_number);
                TextView car_number = convertView.findViewById(R.id.car_number);
                add_name = convertView.findViewById(R.id.user_name);
                em_number = convertView.findViewById(R.id.ms_number);
                ImageView iv_EditNumberIcon = convertView.findViewById(R.id.iv_EditNumberIcon);

                LinearLayout layout119 = convertView.findViewById(R.id.lay_119);
                smsSwitch = convertView.findViewById(R.id.sms_switch);

                // For "ko" and "ja" the number view keeps its layout contents and the edit icon is
                // hidden. For other languages, tapping the safety area opens the number dialog and
                // the stored emergency number is shown in bold black 16dp text.
                if (getLanguageCode().equals("ko") || getLanguageCode().equals("ja")) {
                    em_number.setVisibility(View.VISIBLE);
                    iv_EditNumberIcon.setVisibility(View.GONE);
                }
                else {
                    LinearLayout emer = convertView.findViewById(R.id.linear_Safety);
                    emer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showInputTelNumberDialog();
                        }
                    });

                    iv_EditNumberIcon.setVisibility(View.VISIBLE);

                    String telNo = Preference.getInstance().getEmergencyNumber();

                    em_number.setText(telNo);
                    em_number.setTypeface(null, Typeface.BOLD);
                    em_number.setTextColor(Color.BLACK);
                    em_number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                }

                // For "ko" and "ja" the switch follows "smsSend", which defaults to true. For
                // other languages it is off when no number is stored and on when a number exists
                // and "smsSend" is true. If a number exists but "smsSend" is false, the switch
                // stays as the layout inflated it.
                if (getLanguageCode().equals("ko") || getLanguageCode().equals("ja")) {
                    if (Preference.getInstance().getBoolean("smsSend", true)) {
                        smsSwitch.setChecked(true);
                    } else {
                        smsSwitch.setChecked(false);
                    }
                } else {
                    if (Preference.getInstance().getEmergencyNumber().equals("")) {
                        smsSwitch.setChecked(false);
                    } else if (Preference.getInstance().getBoolean("smsSend", true)) {
                        smsSwitch.setChecked(true);
                    }
                }

                // The listener is attached after the initial setChecked calls, so restoring the
                // state above opens no dialog. A dialog appears only when the new switch position
                // differs from the stored "smsSend" value. Cancel puts the switch back, and that
                // second callback then finds the value already matching and asks nothing.
                smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(b) {
                            if (!Preference.getInstance().getBoolean("smsSend", true)) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                                builder.setMessage(R.string.send_msg_119);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Preference.getInstance().putBoolean("smsSend", true);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        smsSwitch.setChecked(false);
                                    }
                                });
                                android.app.AlertDialog alert = builder.create();
                                // Neither the back key nor touching outside closes the dialog, so
                                // the user has to choose OK or Cancel. On OK the preference follows
                                // the switch; on Cancel the switch is set back to the stored value.
                                alert.setCancelable(false);
                                alert.show();
                            }
                        }
                        else {
                            // Mirrors the case above: turning the switch off while "smsSend" is
                            // true asks for confirmation. OK stores false; Cancel turns the switch
                            // back on.
                            if (Preference.getInstance().getBoolean("smsSend", true)) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                                builder.setMessage(R.string.no_more_send_msg_119);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Preference.getInstance().putBoolean("smsSend", false);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        smsSwitch.setChecked(true);
                                    }
                                });
                                android.app.AlertDialog alert = builder.create();
                                alert.setCancelable(false);
                                alert.show();
                            }
                        }
                    }
                });

                ImageView edit_bt = convertView.findViewById(R.id.edit_bt);

                name.setText(itemData.getName());
                phnumber.setText(itemData.getPhnumber());
                jn_number.setText(itemData.getJoinday());
                ex_number.setText(itemData.getExpireday());
                car_number.setText(itemData.getCarNumber());

                // The add name is shown after leading spaces and a fixed label.
                add_name.setText("      \uac00\uc785\uc790 : " + itemData.getAddName());

                // The adapter's own onClick handles the edit button, the add button and the
                // safe-driving button, telling them apart by view id.
                edit_bt.setOnClickListener(this);

                // setElevation exists only from API 21, so older devices get a flat card.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    lay = convertView.findViewById(R.id.lay_119);
                    lay.setElevation(5);
                }
                break;
            case DATA_LIST:
                convertView = inflater.inflate(R.layout.f1_listview_custom_add, parent, false);
                add_name = convertView.findViewById(R.id.add_name);
                TextView add_number = convertView.findViewById(R.id.add_number);
                lay = convertView.findViewById(R.id.lay_add);

                add_name.setText(itemData.getAddName());
                add_number.setText(itemData.getAddPhnumber());

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    lay.setElevation(5);
                }
                break;
            case ADD_BUTTON:
                convertView = inflater.inflate(R.layout.f1_listview_custom_addbutton, parent, false);

                FrameLayout add_button = convertView.findViewById(R.id.add_button);
                // Four rows means the summary row, two contacts and this button, so the add button
                // is hidden at two contacts. With one contact, size is 3 and the button shows.
                if(mItems.size() == 4){
                    add_button.setVisibility(View.GONE);
                }

                ImageButton list_add = convertView.findViewById(R.id.list_add_bt);
                LinearLayout btnSafeDriving = convertView.findViewById(R.id.btn_safedriving);

                list_add.setOnClickListener(this);
                btnSafeDriving.setOnClickListener(this);

                // Below API 21 the add icon is scaled up by 1.2 and center-cropped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    list_add.setScaleX(1.2f);
                    list_add.setScaleY(1.2f);
                    list_add.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_bt: {
                // Opens the insurance screen in modify mode, with "fromFragment3" set to false.
                Intent intent = new Intent(v.getContext(), Init_Insurance.class);
                intent.putExtra("fromFragment3", false);
                intent.putExtra("MODIFY", true);

                v.getContext().startActivity(intent);
                break;
            }
            case R.id.list_add_bt: {
                Intent intent = new Intent(v.getContext(), PhoneListAdd.class);
                v.getContext().startActivity(intent);
                // After starting the add screen, the hosting Activity is finished. Below API 21
                // the view's context is unwrapped through getBaseContext before it is cast to
                // Activity.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    ((Activity)((ContextWrapper)v.getContext()).getBaseContext()).finish();
                else
                    ((Activity)v.getContext()).finish();
                break;
            }
            case R.id.btn_safedriving: {
                Intent intent = new Intent(v.getContext(), DevicePointActivity.class);
                v.getContext().startActivity(intent);
                break;
            }
        }
    }

    /**
     * Removes the contact at list position deleteItem (1 = first contact, 2 = second) from the
     * stored slots and from the list. The stored count is read first and saved as one less.
     * Example: count 2, delete position 1: the second name and number move into the FIRST keys,
     * the SECOND keys are blanked, and the count becomes 1. Any count other than 2 blanks the
     * FIRST keys. All keys are prefixed with the stored "ID" string.
     */
    public void itemDelete(int deleteItem){
        int listCount = Preference.getInstance().getInt(Preference.getInstance().getString("ID") + "_PHONE_LIST_COUNT");
        Preference.getInstance().putInt(Preference.getInstance().getString("ID") + "_PHONE_LIST_COUNT", listCount - 1);

        if(listCount == 2) {
            if(deleteItem == 1) {
                String secondName = Preference.getInstance().getString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_SECOND");
                String secondNumber = Preference.getInstance().getString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_SECOND");
                Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_FIRST", secondName);
                Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_FIRST", secondNumber);
            }

            Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_SECOND", "");
            Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_SECOND", "");
        }
        else {
            Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NAME_FIRST", "");
            Preference.getInstance().putString(Preference.getInstance().getString("ID") + "_PHONE_LIST_NUMBER_FIRST", "");
        }

        // The list row is removed only after the stored slots change. mItems is ArrayList, so the
        // button row shifts down one index.
        mItems.remove(deleteItem);

        // When the stored count was 3, an add-button row is appended after the removal.
        if(listCount == 3)
            addButton();

        // Redraws the list so the add button reappears once the size drops below 4.
        notifyDataSetChanged();
    }

    /**
     * Removes every row except index 0, so the summary row survives. On an empty list nothing
     * happens.
     */
    public void mItemsClear(){
        for(int i = mItems.size() - 1; i > 0; --i)
            mItems.remove(i);
    }

    /**
     * Appends a summary row. Needs context set, since the date and car labels are format
     * resources. An empty add_name blanks name and phone, and fills each label with an empty
     * value. Otherwise the join date passes through CommonUtils.convertDateFormat and the expiry
     * value through CommonUtils.calcExDate.
     */
    public void addItem(String name, String add_name, String ph_number, String jn_number, String ex_number, String car_number){
        ItemData item = new ItemData();

        item.setType(FRAME_LIST);
        if (add_name.equals(""))
        {
            item.setName("");
            item.setAddName("");
            item.setPhnumber("");
            item.setJoinday(String.format(context.getResources().getString(R.string.sos_insure_date), ""));
            item.setExpireday(String.format(context.getResources().getString(R.string.sos_insure_exdate), ""));
            item.setCarNumber(String.format(context.getResources().getString(R.string.sos_car_number), ""));
        } else {
            item.setName(name);
            item.setAddName(add_name);
            item.setPhnumber(ph_number);
            item.setJoinday(String.format(context.getResources().getString(R.string.sos_insure_date), CommonUtils.convertDateFormat(jn_number)));
            item.setExpireday(String.format(context.getResources().getString(R.string.sos_insure_exdate), CommonUtils.calcExDate(ex_number)));
            item.setCarNumber(String.format(context.getResources().getString(R.string.sos_car_number), car_number));
        }

        mItems.add(item);
    }

    /**
     * Appends one contact row. Name and number are stored without any check.
     */
    public void addItem(String add_name, String add_ph_number){
        ItemData item = new ItemData();

        item.setType(DATA_LIST);
        item.setAddName(add_name);
        item.setAddPhnumber(add_ph_number);

        mItems.add(item);
    }

    /**
     * Appends the add-button row. Callers add it last so it sits below the contacts.
     */
    public void addButton(){
        ItemData item = new ItemData();
        item.setType(ADD_BUTTON);

        mItems.add(item);
    }

    public void setLanguage(String language) {
        languageCode = language;
    }

    private String getLanguageCode() {
        return languageCode;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Asks for the emergency number in a dialog that only its buttons can close. The result is
     * written to the em_number and smsSwitch fields, so it affects the summary row drawn most
     * recently.
     */
    private void showInputTelNumberDialog() {
        // Inflated with no parent, because the dialog takes the view through setView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.user_input_location, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);

        final EditText editText = dialogView.findViewById(R.id.edittext);
        TextView tvTitle = dialogView.findViewById(R.id.textView);

        editText.setHint("Please Input the phone number.");
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText("Safey Report Center number");
        // Phone input type brings up the dial-pad keyboard.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);

        builder.setCancelable(false)
                .setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strNumber = editText.getText().toString();

                        // An empty entry is stored as the number too, which clears the displayed
                        // number and turns SMS off below.
                        Preference.getInstance().setEmergencyNumber(strNumber);
                        em_number.setText(strNumber);

                        // The preference is stored first, so the switch listener finds it already
                        // matching and asks nothing.
                        if (strNumber.equals("")) {
                            Preference.getInstance().putBoolean("smsSend", false);
                            smsSwitch.setChecked(false);
                        } else {
                            Preference.getInstance().putBoolean("smsSend", true);
                            smsSwitch.setChecked(true);
                        }
                    }
                })
                .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and show it
        builder.create().show();
    }
}
