/*
 * Tests the insurance entry screen, the insurance card and expiry reminder on MainActivity, the
 * safety-centre number switch and the emergency contact list under Robolectric, against a local
 * RopeServer. setUp inserts one user record on the server, mirrors it into a User set as the app's
 * current user, and saves its login id under ID; the preference keys the tests assert carry that
 * id as a prefix. Tests click views, type text and drain the main looper with idle(). For screens
 * that post to the server they wait with awaitFinish until the activity closes, then check
 * preferences, the server record, toasts and the next started intent.
 */
package com.zenrolio.rope;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.zenrolio.rope.additional.PhoneListAdd;
import com.zenrolio.rope.additional.PhoneListEdit;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.init_page.Init_Insurance;
import com.zenrolio.rope.popup.CustomPopup;
import com.zenrolio.rope.server.RopeServer;
import com.zenrolio.rope.utils.Preference;

import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InsuranceTest {
    private Application app;
    private Preference pref;
    private RopeServer server;
    /**
     * Holds the server-assigned id, so screens that save back update the inserted record.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        server = RopeServer.start(0);
        // Set before any screen opens so server calls made during setup go to this server.
        System.setProperty("rope.server.url", server.url());
        app = RuntimeEnvironment.getApplication();
        pref = Preference.getInstance();
        Map<String, String> rec = new HashMap<>();
        rec.put("LOGIN_ID", "kim");
        rec.put("LOGIN_TYPE", "E");
        rec.put("USER_NAME", "Kim");
        user = new User();
        user.setUserId(server.insert("user", rec));
        user.setLoginId("kim");
        user.setName("Kim");
        user.setType("E");
        ApplicationClass.getInstance().setUserInfo(user);
        // The login id that prefixes keys such as _INS_COMPANY and _PHONE_LIST_COUNT asserted
        // below.
        pref.putString("ID", "kim");
    }

    @After
    public void tearDown() {
        System.clearProperty("rope.server.url");
        server.stop();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the server's replies until the screen closes. */
    private static void awaitFinish(Activity a) throws InterruptedException {
        // 250 rounds of a 20 ms sleep, about 5 s, let the server reply arrive; idle() then runs
        // the callbacks that finish the screen.
        for (int i = 0; i < 250 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(a.isFinishing());
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() runs create, start and resume; idle() then runs the work they posted.
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    private Intent next() {
        // Reads the application-wide queue of started intents, so it sees starts from any activity
        // in the order made.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Object v, int id) {
        // v must be an Activity or a Dialog; any other type fails the cast.
        View view = v instanceof Activity ? ((Activity) v).findViewById(id) : ((Dialog) v).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String date(Calendar c, String f) {
        // Calendar.MONTH is zero-based, hence the +1. For example, 5 January 2024 gives
        // "2024-01-05" with %02d and "2024-1-5" with %d.
        return String.format(f, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void firstEntryPicksInsurerAndTodayThenSaves() throws Exception {
        Init_Insurance a = open(Init_Insurance.class, new Intent(app, Init_Insurance.class).putExtra("USER_ID", user.getUserId()));
        // Validation order: an empty car number is rejected first, then a missing insurer
        // selection.
        a.findViewById(R.id.setting_button).performClick();
        assertEquals(a.getString(R.string.car_number_empty_msg), ShadowToast.getTextOfLatestToast());
        type(a, R.id.ins_edt_car_model, "Avante");
        type(a, R.id.ins_edt_car_number, "12가3456");
        a.findViewById(R.id.setting_button).performClick();
        assertEquals(a.getString(R.string.plz_select_insure), ShadowToast.getTextOfLatestToast());

        ((Spinner) a.findViewById(R.id.ins_list)).setSelection(2);
        idle();
        assertEquals("1588-5114", text(a, R.id.ins_ph_text));
        a.findViewById(R.id.setting_button).performClick(); // join date left at today: asks first
        // Confirms the question about the join date still being today.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_bt).performClick();
        awaitFinish(a);

        Calendar c = Calendar.getInstance();
        String today = date(c, "%d-%02d-%02d");
        // Expected expiry is one year after the join date less one day: joining on 2024-03-15
        // expires on 2025-03-14. It is stored with unpadded month and day.
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.add(Calendar.YEAR, 1);
        assertEquals("삼성화재", pref.getString("kim_INS_COMPANY"));
        assertEquals("1588-5114", pref.getString("kim_INS_NUMBER"));
        assertEquals(today, pref.getString("kim_INS_JOINDAY"));
        assertEquals(date(c, "%d-%d-%d"), pref.getString("kim_INS_EXPDAY"));
        Map<String, String> rec = server.records("user").get(0);
        assertEquals("Avante", rec.get("CAR_NAME"));
        assertEquals("12가3456", rec.get("CAR_NO"));
        assertEquals("1588-5114", rec.get("INSURANCE_TEL_NO"));
        assertEquals(today, rec.get("INSURANCE_DATE"));
        assertEquals("삼성화재", ApplicationClass.getInstance().getUserInfo().getInsuranceCompany());
        // Saving from first entry moves on to MainActivity.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void typedInsurerFromCardEditIsStoredAsTyped() throws Exception {
        user.setInsuranceCompany("삼성화재");
        user.setInsuranceTelNo("1588-5114");
        user.setInsuranceDate("2023-05-10");
        user.setCarNo("12가3456");
        pref.putString("kim_INS_NUMBER", "1588-5114");
        MainActivity m = open(MainActivity.class, new Intent(app, MainActivity.class));
        // The card's edit button opens the entry screen with MODIFY set.
        m.findViewById(R.id.edit_bt).performClick();
        Intent edit = next();
        assertTrue(edit.getBooleanExtra("MODIFY", false));

        Init_Insurance a = open(Init_Insurance.class, edit);
        assertEquals("12가3456", text(a, R.id.ins_edt_car_number));
        ((Spinner) a.findViewById(R.id.ins_list)).setSelection(1); // 직접입력
        idle();
        // The typed-entry choice reveals the company text field.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ins_company_tv).getVisibility());
        type(a, R.id.ins_company_tv, "Acme");
        type(a, R.id.ins_ph_text, "1600-1234");
        ((DatePicker) a.findViewById(R.id.datePicker)).updateDate(2024, 0, 1);
        a.findViewById(R.id.setting_button).performClick();
        awaitFinish(a);

        assertEquals("Acme", pref.getString("kim_INS_COMPANY"));
        assertEquals("1600-1234", pref.getString("kim_INS_NUMBER")); // what the call buttons dial
        assertEquals("2024-01-01", pref.getString("kim_INS_JOINDAY"));
        assertEquals("2024-12-31", pref.getString("kim_INS_EXPDAY"));
        Map<String, String> rec = server.records("user").get(0);
        assertEquals("Acme", rec.get("INSURANCE_COMPANY"));
        assertEquals("1600-1234", rec.get("INSURANCE_TEL_NO"));
        // The in-memory current user is updated as well as preferences and the server.
        assertEquals("Acme", ApplicationClass.getInstance().getUserInfo().getInsuranceCompany());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void cardEditKeepsTheStoredJoinDate() throws Exception {
        user.setInsuranceCompany("삼성화재");
        user.setInsuranceTelNo("1588-5114");
        // A stored date carrying a time part is expected to be saved back as the date alone.
        user.setInsuranceDate("2023-05-10T00:00:00");
        user.setCarNo("12가3456");
        Init_Insurance a = open(Init_Insurance.class, new Intent(app, Init_Insurance.class).putExtra("MODIFY", true));
        // Only the car number changes, and the screen finishes without a join-date question, since
        // awaitFinish passes with no dialog tapped.
        type(a, R.id.ins_edt_car_number, "34나5678");
        a.findViewById(R.id.setting_button).performClick();
        awaitFinish(a);
        assertEquals("2023-05-10", pref.getString("kim_INS_JOINDAY"));
        assertEquals("2023-05-10", server.records("user").get(0).get("INSURANCE_DATE"));
    }

    private void expiresIn(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Expiry days from today, zero-padded, as read by the reminder on return from background.
        pref.putString("kim_INS_EXPDAY", date(c, "%d-%02d-%02d"));
    }

    /** The app goes to the background and comes back; the reminder it then shows, or null. */
    private static CustomPopup backAndForth(ActivityController<?> c) {
        // Taken before the lifecycle replay so an old dialog is not mistaken for a new reminder.
        Dialog before = ShadowDialog.getLatestDialog();
        // pause, stop, restart and resume replay a return from the background, which is when the
        // reminder is checked.
        c.pause().stop().restart().resume();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no new dialog appeared or it was already dismissed; otherwise the cast assumes
        // a CustomPopup.
        return d == before || !d.isShowing() ? null : (CustomPopup) d;
    }

    @Test
    public void reminderShowsInEachUntickedBandAndAlwaysOnceExpired() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        expiresIn(50);
        // Fifty days out gets no reminder.
        assertNull(backAndForth(c));
        expiresIn(40);
        CustomPopup p = backAndForth(c);
        // The message carries the remaining day count, 40 here.
        assertEquals(String.format(app.getString(R.string.remain_insure_day), 40), text(p, R.id.tv_RemainDesc));
        p.findViewById(R.id.btn_PopupOK).performClick();
        p = backAndForth(c); // not ticked: shown again
        // Ticking the box before OK suppresses the reminder, but 36 days (same band) stays quiet
        // while 5 days shows it again.
        p.findViewById(R.id.imgBtn_Checkbox).performClick();
        p.findViewById(R.id.btn_PopupOK).performClick();
        assertFalse(p.isShowing());
        expiresIn(36);
        assertNull(backAndForth(c));
        expiresIn(5);
        assertNotNull(backAndForth(c));

        expiresIn(0);
        // Once expired, the popup shows the passed message and appears on every return, with the
        // checkbox row hidden.
        assertEquals(View.VISIBLE, backAndForth(c).findViewById(R.id.linear_PassedMsg).getVisibility());
        p = backAndForth(c);
        assertEquals(View.GONE, p.findViewById(R.id.linear_Checkbox).getVisibility());
        // OK on the expired popup opens the entry screen in MODIFY mode and finishes MainActivity.
        p.findViewById(R.id.btn_PopupOK).performClick();
        Intent renew = next();
        assertEquals(Init_Insurance.class.getName(), renew.getComponent().getClassName());
        assertTrue(renew.getBooleanExtra("MODIFY", false));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void firstTabShowsCardAndSetsSafetyCentreAnd119Texts() {
        user.setInsuranceCompany("삼성화재");
        user.setInsuranceTelNo("1588-5114");
        user.setInsuranceDate("2024-03-15T00:00:00");
        user.setCarNo("12가3456");
        MainActivity m = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals("삼성화재", text(m, R.id.ph_name));
        assertTrue(text(m, R.id.user_name).endsWith(": Kim"));
        assertEquals("1588-5114", text(m, R.id.ph_number));
        // The join date 2024-03-15 gives an expiry of 2025-03-14, one day short of a year, both in
        // the localised date format.
        assertEquals(m.getString(R.string.sos_insure_date, "2024년 3월 15일"), text(m, R.id.jn_number));
        assertEquals(m.getString(R.string.sos_insure_exdate, "2025년 3월 14일"), text(m, R.id.ex_number));
        assertEquals(m.getString(R.string.sos_car_number, "12가3456"), text(m, R.id.car_number));

        Switch sms = m.findViewById(R.id.sms_switch);
        assertFalse(sms.isChecked()); // English: no safety report centre number yet
        // The safety row opens a dialog whose positive button saves the typed number as the
        // emergency number and shows it.
        m.findViewById(R.id.linear_Safety).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittext)).setText("911");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("911", pref.getEmergencyNumber());
        assertEquals("911", text(m, R.id.ms_number));
        // Saving a number also switches sending on.
        assertTrue(sms.isChecked());

        sms.performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.no_more_send_msg_119), shadowOf(ask).getMessage().toString());
        // Turning the switch off asks first; the negative button leaves it on and the stored flag
        // true.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(sms.isChecked());
        // Default false here and default true below, so each assert proves the value was actually
        // stored.
        assertTrue(pref.getBoolean("smsSend", false));
        sms.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pref.getBoolean("smsSend", true));
    }

    @Test
    public void safetyCentreNumberTurnsSendingOnWithoutAsking() {
        pref.putBoolean("smsSend", false);
        MainActivity m = open(MainActivity.class, new Intent(app, MainActivity.class));
        m.findViewById(R.id.linear_Safety).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittext)).setText("911");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((Switch) m.findViewById(R.id.sms_switch)).isChecked());
        assertTrue(pref.getBoolean("smsSend", false));
        // No confirmation dialog was shown when sending turned on.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void contactsAddToAFullListWarnsAndKeepsBoth() {
        // Two stored contacts make the list full.
        pref.putInt("kim_PHONE_LIST_COUNT", 2);
        pref.putString("kim_PHONE_LIST_NUMBER_FIRST", "010-1111-2222");
        pref.putString("kim_PHONE_LIST_NUMBER_SECOND", "010-3333-4444");
        PhoneListAdd add = open(PhoneListAdd.class, new Intent(app, PhoneListAdd.class));
        type(add, R.id.et_name, "Aunt");
        type(add, R.id.et_phnumber, "010-5555-6666");
        add.findViewById(R.id.add_bt).performClick();
        assertEquals(add.getString(R.string.error_11), ShadowToast.getTextOfLatestToast());
        // The second slot is left unchanged after the rejected add.
        assertEquals("010-3333-4444", pref.getString("kim_PHONE_LIST_NUMBER_SECOND"));
    }

    @Test
    public void contactsAddTwoChangeOneDeleteFirst() {
        PhoneListAdd add = open(PhoneListAdd.class, new Intent(app, PhoneListAdd.class));
        type(add, R.id.et_phnumber, "010-1111-2222");
        add.findViewById(R.id.add_bt).performClick();
        // A number without a name is rejected with its own toast.
        assertEquals(add.getString(R.string.error_9), ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_name, "Mom");
        add.findViewById(R.id.add_bt).performClick();
        assertTrue(add.isFinishing());
        // Read back as stored, so the duplicate check below uses the exact saved form.
        String mom = pref.getString("kim_PHONE_LIST_NUMBER_FIRST");

        add = open(PhoneListAdd.class, new Intent(app, PhoneListAdd.class));
        type(add, R.id.et_name, "Dad");
        type(add, R.id.et_phnumber, mom);
        add.findViewById(R.id.add_bt).performClick();
        // A number already in the list is rejected.
        assertEquals(add.getString(R.string.error_8), ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_phnumber, "010-3333-4444");
        add.findViewById(R.id.add_bt).performClick();
        String dad = text(add, R.id.et_phnumber);
        assertEquals(2, pref.getInt("kim_PHONE_LIST_COUNT"));

        MainActivity m = open(MainActivity.class, new Intent(app, MainActivity.class));
        ListView list = m.findViewById(android.R.id.list);
        // The list shows 4 rows with two contacts and 3 with one.
        assertEquals(4, list.getCount());
        // Row 1 opens the edit screen for the first contact.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        PhoneListEdit e = open(PhoneListEdit.class, next());
        assertEquals("Mom", text(e, R.id.edit_name));
        type(e, R.id.edit_phnumber, dad);
        e.findViewById(R.id.edit_bt).performClick();
        // Changing a number to one held by the other contact is rejected.
        assertEquals(e.getString(R.string.error_10), ShadowToast.getTextOfLatestToast());
        type(e, R.id.edit_phnumber, "010-5555-6666");
        e.findViewById(R.id.edit_bt).performClick();
        assertEquals(text(e, R.id.edit_phnumber), pref.getString("kim_PHONE_LIST_NUMBER_FIRST"));

        // editposition 1 targets the first contact, the same one row 1 opened.
        e = open(PhoneListEdit.class, new Intent(app, PhoneListEdit.class).putExtra("editposition", 1));
        e.findViewById(R.id.delete_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_bt).performClick();
        Intent back = next();
        // The return intent names the deleted position for MainActivity to apply.
        assertEquals(1, back.getIntExtra("delete_position", 0));
        m = open(MainActivity.class, back);
        list = m.findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        assertEquals(1, pref.getInt("kim_PHONE_LIST_COUNT"));
        // The remaining contact moves up into the FIRST slot and the count drops to 1.
        assertEquals("Dad", pref.getString("kim_PHONE_LIST_NAME_FIRST"));
        assertEquals(dad, pref.getString("kim_PHONE_LIST_NUMBER_FIRST"));
    }
}
