/*
 * Drives the accident-report screens end to end under Robolectric against an in-process
 * RopeServer. Each test starts a fresh server, points the app at it through the rope.server.url
 * property, stores and signs in a user, and grants camera, storage and fine-location permissions.
 * Tests seed rows with store, build real activities and click through their views and dialogs.
 * They then check both the server's stored rows and what the screens show. Replies arrive on
 * Volley's own thread, so await polls while draining the main looper, and the Places shadow fixes
 * what every geocoder lookup returns.
 */
package com.zenrolio.rope;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.zenrolio.rope.accident_page.add_accident;
import com.zenrolio.rope.accident_page.detail_accident;
import com.zenrolio.rope.data.History;
import com.zenrolio.rope.data.User;
import com.zenrolio.rope.server.RopeServer;
import com.zenrolio.rope.utils.Preference;

import java.io.*;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccidentTest.Places.class)
public class AccidentTest {
    /** The geocoder's answer for any position (Robolectric's own is set per Geocoder, which the app makes itself). */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so it is shared by every Geocoder. setUp resets it to an empty list so one
         * test's address cannot leak into the next, and a test may set null to act like a geocoder
         * that finds no match.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Position and maximum count are ignored, so every lookup in a test returns this same
            // list object.
            return found;
        }
    }

    private RopeServer server;
    private Application app;
    private String userId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, and url() then reports the real address. It is
        // set as the property before any activity in the test is built.
        server = RopeServer.start(0);
        System.setProperty("rope.server.url", server.url());
        app = RuntimeEnvironment.getApplication();
        User user = new User();
        // The user row is stored first so its server-assigned id becomes both the User's id and
        // the USER_ID preference. The history list then shows only rows with this USER_ID, which
        // is why a row stored under "99" never appears.
        user.setUserId(userId = store("user", "LOGIN_ID", "kim@example.com", "INSURANCE_COMPANY", "Samsung"));
        user.setLoginId("kim@example.com");
        user.setName("Kim");
        user.setType("E");
        user.setInsuranceCompany("Samsung");
        ApplicationClass.getInstance().setUserInfo(user);
        Preference.getInstance().putString("USER_ID", userId);
        // Granted up front so the camera, album and location paths run without permission prompts.
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        Places.found = new ArrayList<>();
    }

    @After
    public void tearDown() {
        // Cleared before the server stops, so no later test reads a stale address.
        System.clearProperty("rope.server.url");
        server.stop();
    }

    private String store(String table, String... kv) {
        Map<String, String> m = new HashMap<>();
        // kv alternates column and value: store("user", "LOGIN_ID", "a", "NAME", "b") gives
        // {LOGIN_ID=a, NAME=b}. An odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException. The id the server assigns is returned.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return server.insert(table, m);
    }

    private static String photo(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            // A real 8x8 JPEG, so the app can decode it into a drawable. The directory is created
            // first, and the returned path is what tests store as an image column.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /** Waits for Volley's reply thread, running the main looper meanwhile. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 250 rounds of 20 ms, about five seconds. Each round sleeps so Volley's thread can
        // post its reply, then idles the main looper so the reply's callbacks run. The final
        // assertTrue fails the test if time runs out.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static Intent next(Activity a) {
        // Each call consumes one started intent, so a second call returns the following start, or
        // null if there is none.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static AlertDialog dialog() {
        // Cast to the support AlertDialog, so the latest dialog must be of that kind.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's OK; the dialog hands the tap on through the main looper. */
    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity as a screen opened it; the history tab is shown and has its list. */
    private MainActivity main(Intent intent) throws Exception {
        // setup() runs the create, start and resume steps, so the pager, its pages and the list
        // exist before the checks.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) m.findViewById(R.id.view_pager)).getCurrentItem());
        ListView list = m.findViewById(R.id.acclist);
        // Either rows or the visible empty-state view means the server's reply has been applied.
        await(() -> list.getChildCount() > 0 || m.findViewById(R.id.no_listdata).getVisibility() == View.VISIBLE);
        return m;
    }

    /** GPS on, with a fix at Seoul City Hall. */
    private void gpsFix() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        // The current time makes this the newest fix, so the location lookup picks it, and 37.5665
        // is the LATITUDE the saved rows must show.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Picks this album image for the page on screen. */
    private static void pickFromAlbum(add_accident a, Uri picked) {
        a.findViewById(R.id.camera).performClick();
        // Row 1 of the source chooser is the album. OK then starts the pick, and the result
        // returns picked as the intent's data.
        dialog().getListView().performItemClick(null, 1, 1);
        ok();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
    }

    private View firstRow(MainActivity m) {
        // Only laid-out rows are children, so index 0 is the top row once the list has been drawn.
        return ((ListView) m.findViewById(R.id.acclist)).getChildAt(0);
    }

    /** The first pager page that shows a photo. */
    private static View shownPhoto(ViewPager p) {
        for (int i = 0; i < p.getChildCount(); i++) {
            ImageView v = p.getChildAt(i).findViewById(R.id.image);
            // A page without a photo keeps a null drawable. The method returns null when no page
            // has one, which tests use to prove a page stayed empty.
            if (v.getDrawable() != null) return v;
        }
        return null;
    }

    @Test
    public void historyListsThisUsersReportsOrItsEmptyState() throws Exception {
        // With no rows stored yet, the history tab shows its empty-state view and the add prompt.
        MainActivity m = main(new Intent(app, MainActivity.class).putExtra("add_finish", true));
        assertEquals(View.VISIBLE, m.findViewById(R.id.no_listdata).getVisibility());
        assertEquals(app.getString(R.string.press_button), text(m, R.id.tv_AddBtnDesc));
        m.findViewById(R.id.fab).performClick();
        assertEquals(add_accident.class.getName(), next(m).getComponent().getClassName());

        store("deviceHistory", "USER_ID", userId, "ACCIDENT_DATE", "2024-05-03 00:00:00", "ACCIDENT_TYPE", "추돌",
                "IMG_1", photo(app.getCacheDir(), "a.jpg"));
        // This row belongs to user "99", so the count below must be 1.
        store("deviceHistory", "USER_ID", "99", "ACCIDENT_DATE", "2024-05-04 00:00:00", "ACCIDENT_TYPE", "other");
        m = main(new Intent(app, MainActivity.class).putExtra("add_finish", true));
        assertEquals(1, ((ListView) m.findViewById(R.id.acclist)).getCount());
        View row = firstRow(m);
        assertEquals("2024년 5월 3일", text(row, R.id.day));
        assertEquals("추돌", text(row, R.id.accident));
        assertEquals("Samsung", text(row, R.id.insulance));
        // The drawable exists because IMG_1 points at the decodable JPEG that photo wrote.
        assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
        row.performClick();
        Intent detail = next(m);
        assertEquals(detail_accident.class.getName(), detail.getComponent().getClassName());
        // The tapped row's whole History travels to the detail screen as the serializable extra
        // "acc_position".
        assertEquals("추돌", ((History) detail.getSerializableExtra("acc_position")).getAccidentType());
    }

    @Test
    public void historyRowWithoutPhotoShowsNoneInARecycledRow() throws Exception {
        store("deviceHistory", "USER_ID", userId, "ACCIDENT_DATE", "2024-05-03 00:00:00", "IMG_1", photo(app.getCacheDir(), "a.jpg"));
        store("deviceHistory", "USER_ID", userId, "ACCIDENT_DATE", "2024-05-04 00:00:00", "IMG_1", "");
        MainActivity m = main(new Intent(app, MainActivity.class).putExtra("add_finish", true));
        ListView list = m.findViewById(R.id.acclist);
        // Calling getView directly and passing row back as convertView forces reuse. The second
        // report has IMG_1 "", so the reused row must drop the first row's photo rather than keep
        // it.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
        row = list.getAdapter().getView(1, row, list);
        assertNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void newReportWithDatePlacePhotosReachesTheServerAndTheList() throws Exception {
        gpsFix();
        Address place = new Address(Locale.KOREAN);
        place.setAddressLine(0, "대한민국 서울특별시 중구 세종대로 110");
        Places.found = Collections.singletonList(place);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // A resolvable camera activity is registered so the camera choice has something to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        add_accident a = Robolectric.buildActivity(add_accident.class).setup().get();
        assertEquals("Samsung", text(a, R.id.ins_company));
        Button save = a.findViewById(R.id.insert_acc_btn);
        // Save stays disabled until the accident type has text.
        assertFalse(save.isEnabled());
        ((EditText) a.findViewById(R.id.acc_type)).setText("추돌");
        assertTrue(save.isEnabled());
        ((EditText) a.findViewById(R.id.acc_record)).setText("rear-ended at a light");
        ((EditText) a.findViewById(R.id.acc_driver)).setText("Park");

        Calendar now = Calendar.getInstance();
        a.findViewById(R.id.date_btn).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A date a year ahead is rejected. The button shows today instead, in year-month-day form
        // without zero padding, for example 2025-3-7.
        dp.updateDate(now.get(Calendar.YEAR) + 1, 0, 1);
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH),
                text(a, R.id.date_btn));
        a.findViewById(R.id.date_btn).performClick();
        dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 4 is May, and the saved ACCIDENT_DATE becomes "2024-05-03
        // 00:00:00".
        dp.updateDate(2024, 4, 3);
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

        a.findViewById(R.id.btn_GetLocation).performClick();
        assertEquals("대한민국 서울특별시 중구 세종대로 110", text(a, R.id.edit_location));

        // camera photo on page 1, through the FileProvider
        a.findViewById(R.id.camera).performClick();
        // OK with the chooser's default row starts the camera.
        ok();
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenrolio.rope.provider", out.getAuthority());
        // The capture target sits under .ZenroLio on external storage. The test writes a JPEG
        // there and then returns RESULT_OK with no data intent, as a camera app does.
        File shotFile = new File(Environment.getExternalStorageDirectory(), ".ZenroLio/" + out.getLastPathSegment());
        photo(shotFile.getParentFile(), shotFile.getName());
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = a.findViewById(R.id.pager);
        // Tapping a photo opens the enlarged view, and tapping that view hides it again.
        shownPhoto(pager).performClick();
        View big = a.findViewById(R.id.acc_rl_big_image);
        assertEquals(View.VISIBLE, big.getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.acc_iv_big_image)).getDrawable());
        big.performClick();
        assertEquals(View.GONE, big.getVisibility());

        // album photo on page 2
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "album.jpg");
        // A MediaStore row makes the picked Uri resolvable, so the form can turn it into a file
        // path.
        Uri pickedUri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        pager.setCurrentItem(1);
        a.findViewById(R.id.camera).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        ok();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedUri));

        save.performClick();
        await(a::isFinishing);
        // Only one report exists, so index 0 is the one just saved.
        Map<String, String> saved = server.records("deviceHistory").get(0);
        assertEquals(userId, saved.get("USER_ID"));
        assertEquals("2024-05-03 00:00:00", saved.get("ACCIDENT_DATE"));
        assertEquals("추돌", saved.get("ACCIDENT_TYPE"));
        assertEquals("rear-ended at a light", saved.get("ACCIDENT_DESC"));
        assertEquals("Park", saved.get("DISPATCH_NAME"));
        // AREA1 keeps the geocoder's line minus its leading "대한민국 ".
        assertEquals("서울특별시 중구 세종대로 110", saved.get("AREA1"));
        assertEquals("37.5665", saved.get("LATITUDE"));
        assertEquals(shotFile.getPath(), saved.get("IMG_1"));
        // IMG_2 holds a file path resolved from the album Uri, not the Uri itself.
        assertTrue(saved.get("IMG_2").contains("/Pictures/album"));
        // The finished form starts MainActivity, whose list already shows the new report.
        assertEquals("추돌", text(firstRow(main(next(a))), R.id.accident));
    }

    @Test
    public void detailShowsMapsChangesAndDeletesAReport() throws Exception {
        String img = photo(app.getCacheDir(), "d.jpg");
        store("deviceHistory", "USER_ID", userId, "ACCIDENT_DATE", "2024-05-03 00:00:00", "ACCIDENT_TYPE", "추돌",
                "ACCIDENT_DESC", "rear", "DISPATCH_NAME", "Park", "IMG_1", img, "IMG_2", "", "IMG_3", "", "IMG_4", "",
                "LATITUDE", "37.5", "LONGITUDE", "126.9", "AREA1", "서울 중구", "AREA2", "", "AREA3", "");
        MainActivity m = main(new Intent(app, MainActivity.class).putExtra("add_finish", true));
        firstRow(m).performClick();
        detail_accident d = Robolectric.buildActivity(detail_accident.class, next(m)).setup().get();
        assertEquals("2024년 5월 3일", text(d, R.id.toolbar_title));
        assertEquals("추돌", text(d, R.id.view_accident_type));
        assertEquals("rear", text(d, R.id.view_record));
        assertEquals("Park", text(d, R.id.view_driver));
        assertEquals("Samsung", text(d, R.id.view_insurance));
        // Trimmed because the shown place text may carry padding around the area.
        assertEquals("서울 중구", text(d, R.id.view_location).trim());

        shownPhoto(d.findViewById(R.id.pager2)).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.acc_rl_big_image).getVisibility());
        d.findViewById(R.id.view_location_btn).performClick();
        Intent map = next(d);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Latitude and longitude are joined by "+", the URL form of a space.
        assertEquals("http://maps.google.com/?q=37.5+126.9", map.getDataString());

        d.findViewById(R.id.view_modify).performClick();
        Intent change = next(d);
        // acc_modify opens the form in edit mode, filled from the record, as the description check
        // below shows.
        assertTrue(change.getBooleanExtra("acc_modify", false));
        add_accident a = Robolectric.buildActivity(add_accident.class, change).setup().get();
        assertEquals("rear", text(a, R.id.acc_record));
        ((EditText) a.findViewById(R.id.acc_type)).setText("측면");
        a.findViewById(R.id.insert_acc_btn).performClick();
        await(a::isFinishing);
        // The edit changes the same record instead of adding one. It is still the only row, with
        // its position and photo kept.
        Map<String, String> saved = server.records("deviceHistory").get(0);
        assertEquals("측면", saved.get("ACCIDENT_TYPE"));
        assertEquals("37.5", saved.get("LATITUDE"));
        assertEquals(img, saved.get("IMG_1"));
        assertTrue(next(a).getBooleanExtra("add_finish", false));

        // d is still alive after the edit, so its delete runs on the same record, and OK confirms
        // the deletion dialog.
        d.findViewById(R.id.record_delete).performClick();
        ok();
        await(d::isFinishing);
        assertTrue(server.records("deviceHistory").isEmpty());
        // After the delete, the list reopens on its empty-state view.
        assertEquals(View.VISIBLE, main(next(d)).findViewById(R.id.no_listdata).getVisibility());
    }

    @Test
    public void typedPlaceWithoutAFixIsSavedAndOffersNoMap() throws Exception {
        add_accident a = Robolectric.buildActivity(add_accident.class).setup().get();
        ((EditText) a.findViewById(R.id.acc_type)).setText("접촉");
        ((EditText) a.findViewById(R.id.edit_location)).setText("시청 앞");
        a.findViewById(R.id.insert_acc_btn).performClick();
        await(a::isFinishing);
        Map<String, String> saved = server.records("deviceHistory").get(0);
        assertEquals("시청 앞", saved.get("AREA1"));
        // Without any fix the position reads 0, saved as its double text "0.0".
        assertEquals("0.0", saved.get("LATITUDE"));
        // An empty description is saved as " *".
        assertEquals(" *", saved.get("ACCIDENT_DESC"));
        MainActivity m = main(next(a));
        firstRow(m).performClick();
        detail_accident d = Robolectric.buildActivity(detail_accident.class, next(m)).setup().get();
        assertEquals("시청 앞", text(d, R.id.view_location).trim());
        // The map button stays disabled because the coordinates are 0.
        assertFalse(d.findViewById(R.id.view_location_btn).isEnabled());
    }

    @Test
    public void fixWithoutAnAddressLeavesThePlaceEmptyAndSaves() throws Exception {
        gpsFix();
        add_accident a = Robolectric.buildActivity(add_accident.class).setup().get();
        ((EditText) a.findViewById(R.id.acc_type)).setText("접촉");
        a.findViewById(R.id.btn_GetLocation).performClick();
        // An empty address list leaves the place field empty instead of showing an error.
        assertEquals("", text(a, R.id.edit_location));
        // The address is looked up again on save. A null answer there stores the error_2 text as
        // AREA1, while the fix's latitude is still saved.
        Places.found = null; // a geocoder may answer null for no match
        a.findViewById(R.id.insert_acc_btn).performClick();
        await(a::isFinishing);
        Map<String, String> saved = server.records("deviceHistory").get(0);
        assertEquals(app.getString(R.string.error_2), saved.get("AREA1"));
        assertEquals("37.5665", saved.get("LATITUDE"));
    }

    @Test
    public void newReportPutsItsFirstPhotoOnPageOne() throws Exception {
        ((ViewPager) Robolectric.buildActivity(add_accident.class).setup().get().findViewById(R.id.pager)).setCurrentItem(2);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "album.jpg");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        add_accident a = Robolectric.buildActivity(add_accident.class).setup().get();
        pickFromAlbum(a, picked);
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void albumImageTheGalleryCannotFindLeavesThePageEmpty() throws Exception {
        add_accident a = Robolectric.buildActivity(add_accident.class).setup().get();
        // No provider serves this Uri, so the pick yields no path and no page gets a photo.
        pickFromAlbum(a, Uri.parse("content://gone/images/1"));
        assertNull(shownPhoto(a.findViewById(R.id.pager)));
    }

    @Test
    public void aPhotoFileThatIsNotAnImageShowsThePlaceholder() throws Exception {
        File half = new File(app.getCacheDir(), "half.jpg");
        try (OutputStream out = new FileOutputStream(half)) {
            // Plain text rather than image data, so decoding it fails.
            out.write("cut short".getBytes());
        }
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode it as a device does: to null
        History h = new History();
        // Empty coordinates: the detail screen must still open with them.
        h.setLatitude("");
        h.setLongitude("");
        h.setAccidentDate("2024-05-03 00:00:00");
        h.setImg1(half.getPath());
        detail_accident d = Robolectric.buildActivity(detail_accident.class,
                new Intent(app, detail_accident.class).putExtra("acc_position", h)).setup().get();
        // The undecodable file gives no bitmap, so no page of the detail pager ends up with a
        // drawable.
        assertNull(shownPhoto(d.findViewById(R.id.pager2)));
    }
}
