/*
 * Checks that setting a track as ringtone, notification or alarm sound copies its bytes into the
 * media store and makes that copy the type's default. setUp fills a 3000-byte patterned track,
 * serves it from a local HttpServer on a free port, reports external storage as mounted, installs
 * MediaStoreFake under the media store authority and collects the service's RINGTONE_SET and ERROR
 * broadcasts in received. The service tests run SetRingtoneService directly through runService and
 * read the outcome back with defaultSoundFile. The screen tests reach the same service through
 * each activity's context menu and permission prompts, with Host running what the screen starts.
 */
package com.bellarix.dangdutevie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification sound or alarm: SetRingtoneService on its own, then
 * the screens' permission flow around it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Action and extra names are this prefix plus a suffix; the intent extras and the broadcast
     * filter both rely on it, so it must match the names the service uses.
     */
    private static final String PREFIX = "com.example.dangdutevie.SetRingtoneService.";
    /**
     * Shared by every test and refilled in setUp; byte i holds (byte) (i * 7), so index 40 gives
     * 280, which wraps to 24.
     */
    private static final byte[] TRACK = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver; the tests read element 0 as the service's outcome.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Created per test in setUp and stopped in tearDown; url() asks it for the port it actually
     * bound.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so a request for any other path, such as /gone.mp3, gets
        // HttpServer's 404.
        server.createContext("/tone.mp3", exchange -> {
            // Giving the exact length sends a fixed Content-Length instead of a chunked body.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering the in-memory fake under MediaStore.AUTHORITY routes every media-store URI
        // the service and RingtoneManager resolve in this test to its rows.
        Robolectric.buildContentProvider(MediaStoreFake.class).create(MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // IntentFilter matching fails when an intent carries a category the filter lacks, so
        // adding CATEGORY_DEFAULT keeps broadcasts that carry it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs SetRingtoneService on an intent with the extras the screens send; delivers its broadcast. */
    private void runService(AudioItem item, String folder, int type) {
        // The three extras are the item to copy, the screen's asset folder and the RingtoneManager
        // type.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Robolectric runs the IntentService's work synchronously on the test thread between
        // create and destroy.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper, so without this idle received
        // stays empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The file of the media store entry that is the type's default sound, after checking that
     * the entry is marked as a sound of that type.
     */
    static File defaultSoundFile(Context context, int type) {
        // Reads the type's default from system settings; it is null when nothing has set one,
        // which the missing-file test depends on.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertNotNull("no default for type " + type, uri);
        // Picks the media store flag column for the type; any type other than ringtone or
        // notification falls through to IS_ALARM.
        String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM;
        // Through the resolver this reaches MediaStoreFake.query, which turns Boolean flags into 1
        // or 0, hence the comparison with 1 below.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            // An id the fake does not hold yields an empty cursor, so moveToFirst is false and the
            // assertion fails.
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(1));
            return new File(cursor.getString(0));
        }
    }

    @Test
    public void remoteFileIsDownloadedIntoTheTypesFolderAndMadeTheDefault() throws Exception {
        AudioItem item = new AudioItem(url("/tone.mp3"), "Tone", null, AudioItem.TrackType.REMOTE_FILE);
        runService(item, "Audio611180", RingtoneManager.TYPE_ALARM);

        // The error extra serves as the assertion message, so a failed download shows the
        // service's own error text.
        assertEquals(received.get(0).getStringExtra("com.example.dangdutevie.extra.ERROR_MESSAGE"),
                PREFIX + "RINGTONE_SET", received.get(0).getAction());
        File copy = defaultSoundFile(app, RingtoneManager.TYPE_ALARM);
        // The copy for TYPE_ALARM must sit directly in the external Alarms directory.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS),
                copy.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingRemoteFileEndsInErrorAndLeavesTheDefault() {
        // /gone.mp3 has no handler, so the download gets a 404.
        AudioItem item = new AudioItem(url("/gone.mp3"), "Gone", null, AudioItem.TrackType.REMOTE_FILE);
        runService(item, "Audio611180", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "ERROR", received.get(0).getAction());
        // The notification default stays unset after the error.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    // The screens: a row's context menu, the permission flow and the service it starts. Host runs
    // the services the screen starts (the expandable playlists expand from LocalServer).

    @Test
    public void audio611178() throws Exception {
        checkScreen(Audio611178.class);
    }

    @Test
    public void audio611180() throws Exception {
        checkScreen(Audio611180.class);
    }

    @Test
    public void audio611181() throws Exception {
        checkScreen(Audio611181.class);
    }

    @Test
    public void audio611183() throws Exception {
        checkScreen(Audio611183.class);
    }

    /**
     * setup() takes the activity through create, start and resume before runServices lets the
     * services it started finish; the finally block destroys the screen and stops Host even when
     * an assertion fails.
     */
    private void checkScreen(Class<? extends Activity> screenClass) throws Exception {
        Host host = new Host();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        try {
            host.runServices();
            checkScreen(host, controller.get());
        } finally {
            // Its receivers leave the process-wide LocalBroadcastManager.
            controller.pause().stop().destroy();
            host.stop();
        }
    }

    private void checkScreen(Host host, Activity screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Both stay -1 until a matching row is found.
        int asset = -1;
        int live = -1;
        // Walking backwards leaves the lowest matching index: with asset rows at 0 and 2, i = 2
        // sets asset to 2 and i = 0 then sets it to 0.
        for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
            AudioItem item = adapter.getItem(i);
            asset = item.isAsset() ? i : asset;
            live = item.type.isLiveStream() ? i : live;
        }
        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);

        // Without telephony the menu offers no ringtone.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // chooseMenuItem returns null when the menu has no item with that title, which is how the
        // absence is checked.
        assertNull(chooseMenuItem(screen, list, asset, R.string.audio_context_menu_ringtone));
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        // Without write-settings a confirm dialog comes first; OK opens the system screen for this app.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        select(screen, list, asset, R.string.audio_context_menu_ringtone);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work run so the settings intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        // With both permissions each item ends with the copied track as that type's default.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Parallel arrays: menu title i pairs with RingtoneManager type i.
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // The expected bytes come from the screen's own asset folder, named after its simple class
        // name, joined to the item's url.
        String asAsset = screen.getClass().getSimpleName() + "/" + adapter.getItem(asset).url;
        byte[] track;
        try (InputStream in = app.getAssets().open(asAsset)) {
            track = in.readAllBytes();
        }
        // Each pass selects one type, lets the started service copy the track, then compares the
        // type's default file with the asset byte for byte.
        for (int i = 0; i < items.length; i++) {
            select(screen, list, asset, items[i]);
            host.runServices();
            assertArrayEquals(track, Files.readAllBytes(defaultSoundFile(app, types[i]).toPath()));
        }

        // A live stream is refused with its toast.
        select(screen, list, live, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the row and picks the context menu's item with that title; null when there is none. */
    private static MenuItem chooseMenuItem(Activity screen, RecyclerView list, int position, int title) {
        // Scrolling and idling lay the row out so a view holder exists for it to long-press.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long press shows the context menu as the latest dialog; its list adapter holds the
        // MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        MenuItem found = null;
        // Every item whose title matches is clicked, and the last one found is returned.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                found = item;
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Dismissing and idling closes the menu and runs whatever the click posted before the
        // caller checks results.
        menu.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    /**
     * Fails the test when the menu lacks the item instead of returning null.
     */
    private static void select(Activity screen, RecyclerView list, int position, int title) {
        assertNotNull(chooseMenuItem(screen, list, position, title));
    }

    /**
     * The device's media store, kept in memory: Robolectric's own fake needs its native SQLite,
     * which Linux on Arm lacks. An insert names the file under external storage from the entry's
     * RELATIVE_PATH and DISPLAY_NAME, as the media store does; openFile opens that file.
     */
    public static class MediaStoreFake extends ContentProvider {
        /**
         * Rows keyed by the id handed out in insert, starting at 1.
         */
        private final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies the caller's values so later changes to them do not reach the stored row.
            ContentValues row = new ContentValues(values);
            // The two values are joined without a separator, so RELATIVE_PATH supplies the
            // trailing slash: "Alarms/" plus "Tone.mp3" gives Alarms/Tone.mp3 under external
            // storage.
            row.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStorageDirectory(),
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                    + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            // Ids count up with the number of stored rows, so the first insert gets 1 and the
            // second 2.
            long id = rows.size() + 1;
            rows.put(id, row);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
            // Creates the folder first so opening the file for writing can succeed.
            file.getParentFile().mkdirs();
            // parseMode turns mode strings such as "w" or "rw" into the descriptor's flags.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns; an unknown id returns it with no rows.
            MatrixCursor cursor = new MatrixCursor(projection);
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row != null) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    Object value = row.get(projection[i]);
                    // Booleans become 1 or 0 as SQLite would store them; columns the row lacks
                    // come back null.
                    values[i] = value instanceof Boolean ? (Boolean) value ? 1 : 0 : value;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports 1 when a row was removed and 0 for an unknown id.
            return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are ignored and report no changed rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
