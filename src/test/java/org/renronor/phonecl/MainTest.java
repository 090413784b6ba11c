/*
 * Drives the main activity end to end under Robolectric with native graphics, clicking views by id
 * name through Start's press, settle and topDialog. One NumberServer stub on a free port serves
 * the data file, and its URL goes into the phonecl.numberserver property before the first test.
 * serverDown stops it around some steps and brings it back on the same port, so that URL stays
 * right. The tests cover the first-start dialogs and the preferences they write, keypad editing,
 * the SMS and call intents, the states of a Whats? lookup, the prefix rules of numberToDrawable,
 * the update menu and DBHelper's carriers table.
 */
package org.renronor.phonecl;

import static org.junit.Assert.*;
import static org.renronor.phonecl.Start.press;
import static org.renronor.phonecl.Start.settle;
import static org.renronor.phonecl.Start.topDialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import numberserver.NumberServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renronor.misc.DBHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
    /**
     * Resolved against the working directory, so the tests must run from the folder that holds
     * stubs/, or reading the file fails.
     */
    private static final Path NUMBERS = Paths.get("stubs/numberserver/numbers.txt");
    /**
     * Static so the server outlives a single test; serverDown replaces it with a new one on the
     * same port.
     */
    private static HttpServer server;

    /** DBHelper reads phonecl.numberserver once, when it loads: one stand-in server for all tests */
    @BeforeClass
    public static void startServer() throws Exception {
        // Without this guard a second run would start another server on another port, while the
        // URL already read still points at the first.
        if (server != null) return;
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        server = NumberServer.start(0, NUMBERS);
        // The path must match the /numberserver context that NumberServer.start creates.
        System.setProperty("phonecl.numberserver", "http://localhost:" + server.getAddress().getPort() + "/numberserver");
    }

    /**
     * setup() runs create, start and resume; settle then lets dialogs and threads begun there
     * finish before any assertion.
     */
    private static main start() throws InterruptedException {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        settle();
        return activity;
    }

    /** A first start, past the changelog's OK and the EULA's Accept, as a user goes */
    private static main accepted() throws InterruptedException {
        main activity = start();
        press(activity, "button1");
        press(activity, "button1");
        return activity;
    }

    private static void type(Activity activity, String number) throws InterruptedException {
        // Each digit becomes a keypad id from n0 to n9; a non-digit such as "+" gives "n+", which
        // press rejects with IllegalArgumentException.
        for (char digit : number.toCharArray()) press(activity, "n" + digit);
    }

    /** Types the number and presses Whats?, leaving what it started to run */
    private static main whats(main activity, String number) throws InterruptedException {
        type(activity, number);
        // A direct performClick, unlike press, skips settle, so the caller sees the lookup still
        // running.
        activity.findViewById(R.id.whats_whats).performClick();
        return activity;
    }

    /**
     * A Runnable that may throw checked exceptions, so lambdas can call press and settle.
     */
    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the stand-in server stopped, then starts it again on its port */
    private static void serverDown(Steps steps) throws Exception {
        // Read before stopping, so the new server binds the port already stored in the
        // phonecl.numberserver property.
        int port = server.getAddress().getPort();
        // A delay of 0 closes the server at once, without waiting for exchanges still open.
        server.stop(0);
        try {
            steps.run();
        } finally {
            // In finally, so a failed assertion inside the steps still leaves a running server for
            // later tests.
            server = NumberServer.start(port, NUMBERS);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String icon(Activity activity) {
        // Gives the resource entry name, e.g. "entelpcs", or the drawable's toString when it was
        // not made from a resource.
        return Start.name(activity, ((ImageView) activity.findViewById(R.id.whats_icon)).getDrawable());
    }

    private static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    private static SharedPreferences preferences() {
        // The default preferences, where the tests find eula.accepted and app.version.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartShowsTheEulaThenTheKeypad() throws Exception {
        main activity = start();
        // The first dialog is the changelog; its OK brings up the EULA.
        press(activity, "button1");
        assertEquals(activity.getString(R.string.eula_title), title(topDialog()));
        press(activity, "button1");
        // After Accept no dialog is left and the keypad shows the hint text.
        assertNull(topDialog());
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.hint), text(activity, R.id.whats_text));
    }

    @Test
    public void eulaIsStoredOnlyByAccept() throws Exception {
        main refused = start();
        press(refused, "button1");
        // button2, the negative button of the EULA, refuses it and finishes the activity.
        press(refused, "button2");
        assertTrue(refused.isFinishing());
        main cancelled = start();
        // The EULA now comes first: the changelog's OK on the earlier start already stored the
        // version.
        assertEquals(refused.getString(R.string.eula_title), title(topDialog()));
        // Cancelling, as the back key does, also finishes the activity.
        topDialog().cancel();
        settle();
        assertTrue(cancelled.isFinishing());
        // Neither refusal nor cancel wrote the key.
        assertFalse(preferences().contains("eula.accepted"));

        // Accept on a third start stores true, and a fourth start shows no dialog at all.
        press(start(), "button1");
        assertTrue(preferences().getBoolean("eula.accepted", false));
        start();
        assertNull(topDialog());
    }

    @Test
    public void changelogShowsUntilOkStoresTheVersion() throws Exception {
        // A stored version 0 is below the app's own, so the changelog is shown again.
        preferences().edit().putInt("app.version", 0).commit();
        main activity = start();
        assertEquals(activity.getString(R.string.changelog_title), title(topDialog()));
        press(activity, "button1");
        // OK stores the app's version code, 1 here, so the next start goes straight to the EULA.
        assertEquals(1, preferences().getInt("app.version", -1));
        main next = start();
        assertEquals(next.getString(R.string.eula_title), title(topDialog()));
    }

    @Test
    public void aboutShowsTheNameVersionAndAboutFile() throws Exception {
        main activity = accepted();
        // about is an options-menu item: with no dialog on top and no view by that id, press falls
        // back to clickMenuItem.
        press(activity, "about");
        Dialog about = topDialog();
        assertEquals("phonecl 1.0", title(about));
        WebView page = about.findViewById(R.id.wv_dialog);
        assertEquals("file:///android_asset/about.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws IOException if about.html is not packaged.
        activity.getAssets().open("about.html").close();
    }

    @Test
    public void keypadEditsAtTheCursor() throws Exception {
        main activity = accepted();
        EditText phone = activity.findViewById(R.id.whats_input);
        type(activity, "123");
        // The cursor goes after the 1, so n9 inserts there: 123 becomes 1923 and the cursor moves
        // to 2.
        phone.setSelection(1);
        press(activity, "n9");
        assertEquals("1923", phone.getText().toString());
        // whats_supr deletes the character before the cursor, the 9, giving 123 again.
        press(activity, "whats_supr");
        assertEquals("123", phone.getText().toString());
        phone.setSelection(0);
        // At position 0 nothing lies before the cursor, so the text stays 123.
        press(activity, "whats_supr");
        assertEquals("123", phone.getText().toString());

        // A tap at x 300, past the text, puts the cursor at the end, 3, yet the phone-type field
        // raises no soft keyboard.
        phone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 20, 0));
        phone.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300, 20, 0));
        assertEquals(3, phone.getSelectionStart());
        assertEquals(InputType.TYPE_CLASS_PHONE, phone.getInputType());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void smsAndCallStartTheirAppsOrSayTheyFailed() throws Exception {
        main activity = accepted();
        type(activity, "87654321");
        // SMS opens an sms: URI for the typed number, with the mms_msg text as the sms_body extra.
        press(activity, "whats_mms");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:87654321", sms.getDataString());
        assertEquals(activity.getString(R.string.mms_msg), sms.getStringExtra("sms_body"));
        press(activity, "whats_call");
        Intent call = shadowOf(activity).getNextStartedActivity();
        // ACTION_CALL places the call itself, with a tel: URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:87654321", call.getDataString());

        // With checkActivities on, startActivity throws ActivityNotFoundException when no activity
        // matches, so both buttons show their failure text.
        shadowOf(activity.getApplication()).checkActivities(true);
        press(activity, "whats_mms");
        assertEquals(activity.getString(R.string.mms_failed), text(activity, R.id.whats_text));
        press(activity, "whats_call");
        assertEquals(activity.getString(R.string.call_failed), text(activity, R.id.whats_text));
    }

    @Test
    public void whatsLooksUpAnUncachedPrefix() throws Exception {
        // 87654321 is not cached yet: while the lookup runs, the icon is empty on a loading
        // background and the text asks to wait.
        main activity = whats(accepted(), "87654321");
        assertEquals("empty", icon(activity));
        assertEquals("loading", Start.name(activity, activity.findViewById(R.id.whats_icon).getBackground()));
        assertEquals(activity.getString(R.string.whats_wait), text(activity, R.id.whats_text));
        // Once the server has answered, the carrier's icon, here entelpcs, and the found text
        // appear.
        settle();
        assertEquals("entelpcs", icon(activity));
        assertEquals(activity.getString(R.string.whats_found), text(activity, R.id.whats_text));
    }

    @Test
    public void whatsRefusesAShortNumber() throws Exception {
        // Seven digits are refused at once, with confused_android and the invalid_phone text.
        main activity = whats(accepted(), "8765432");
        assertEquals("confused_android", icon(activity));
        assertEquals(activity.getString(R.string.invalid_phone), text(activity, R.id.whats_text));
        // Advancing the main looper's clock by a second runs the delayed post that turns the text
        // into the suggestion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.whats_suggestion), text(activity, R.id.whats_text));
    }

    @Test
    public void whatsWithTheServerDownShowsTheErrorAndRetries() throws Exception {
        main activity = accepted();
        serverDown(() -> {
            whats(activity, "81234567");
            settle();
            // With no server the lookup ends in ic_menu_block and the error text.
            assertEquals("ic_menu_block", icon(activity));
            assertEquals(activity.getString(R.string.whats_error), text(activity, R.id.whats_text));
        });
        // Pressing Whats? again after the restart retries the same 81234567, which now resolves to
        // claro.
        activity.findViewById(R.id.whats_whats).performClick();
        assertEquals(activity.getString(R.string.whats_wait), text(activity, R.id.whats_text));
        settle();
        assertEquals("claro", icon(activity));

        // A plus typed inside the prefix fails the lookup in the same way
        EditText phone = activity.findViewById(R.id.whats_input);
        phone.setSelection(1);
        // A key event types the plus into the field at the cursor, giving 8+1234567.
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
        press(activity, "whats_whats");
        assertEquals("8+1234567", phone.getText().toString());
        assertEquals("ic_menu_block", icon(activity));
    }

    @Test
    public void numberToDrawableAppliesThePrefixRules() throws Exception {
        main activity = accepted();
        // Country 56 and area 2, written with +, with 00 or with a leading 0, all map to the
        // land-line icon.
        for (String line : new String[] {"+56 2 2345 6789", "0056223456789", "022345678"}) {
            assertEquals(line, R.drawable.line, activity.numberToDrawable(line));
        }
        // Country 1, as +1 or 001, maps to usa whatever follows.
        assertEquals(R.drawable.usa, activity.numberToDrawable("+1 212 555 0100"));
        assertEquals(R.drawable.usa, activity.numberToDrawable("0012125550100"));
        // An uncached 569 mobile answers loading and starts a lookup; after settle the same
        // number, written 00569 with a space, comes from the cache as movistar.
        assertEquals(R.drawable.loading, activity.numberToDrawable("(+569) 9876-5432"));
        settle();
        assertEquals(R.drawable.movistar, activity.numberToDrawable("00569 98765432"));
        // +569123 has too few digits and gives confused_android.
        assertEquals(R.drawable.confused_android, activity.numberToDrawable("+569123"));
    }

    @Test
    public void updateFillsTheCacheAndAlwaysClosesItsDialog() throws Exception {
        main activity = accepted();
        shadowOf(activity).clickMenuItem(R.id.update);
        // The update item shows a ProgressDialog while it fetches every row; settle waits for the
        // fetch, after which the dialog is closed.
        Dialog progress = topDialog();
        assertTrue(progress instanceof ProgressDialog);
        settle();
        assertFalse(progress.isShowing());
        // whats does not settle, so movistar and the found text appearing at once prove that
        // 56781234 came from the cache that update filled.
        whats(activity, "56781234");
        assertEquals("movistar", icon(activity));
        assertEquals(activity.getString(R.string.whats_found), text(activity, R.id.whats_text));

        serverDown(() -> {
            press(activity, "update");
            // With the server down, the progress dialog is closed as well, so none is left on top.
            assertNull(topDialog());
        });
    }

    @Test
    public void dbHelperKeepsTheCacheRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Handler handler = new Handler(Looper.getMainLooper());
        // A first helper creates the carriers table, into which the rows are written directly.
        SQLiteDatabase db = new DBHelper(context, handler).getWritableDatabase();
        String[][] rows = {{"1111", "-2"}, {"2222", "-5"}, {"3333", "2"}};
        for (String[] row : rows) db.execSQL("INSERT INTO carriers VALUES (?, ?)", row);
        // A second helper over the same rows reads both negative ids, -2 and -5, as WRONG and
        // leaves the positive 2.
        DBHelper helper = new DBHelper(context, handler);
        assertEquals(DBHelper.WRONG, carrier(helper, "1111"));
        assertEquals(DBHelper.WRONG, carrier(helper, "2222"));
        assertEquals("2", carrier(helper, "3333"));

        // A three-digit number is answered WRONG.
        assertEquals(DBHelper.WRONG, helper.find("123"));
        helper.getWritableDatabase().execSQL("INSERT INTO carriers VALUES (?, ?)", new String[] {"8765", "-2"});
        // 87654321 has the prefix 8765, whose row holds -2: find answers LOADING, and after settle
        // the row itself holds LOADING.
        assertEquals(DBHelper.LOADING, helper.find("87654321"));
        settle();
        assertEquals(DBHelper.LOADING, carrier(helper, "8765"));

        // The upgrade from 3 to 4 empties the cache, so 3333 is no longer found and reads as
        // NILDB.
        helper.onUpgrade(helper.getWritableDatabase(), 3, 4);
        assertEquals(DBHelper.NILDB, carrier(helper, "3333"));
    }

    private static String carrier(DBHelper helper, String number) {
        // try-with-resources closes the cursor; a number with no row gives NILDB.
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT idcarrier FROM carriers WHERE number = ?", new String[] {number})) {
            return c.moveToFirst() ? c.getString(0) : DBHelper.NILDB;
        }
    }
}
