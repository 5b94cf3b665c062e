/*
 * Runs one set of screen tests on each of four audio activities, parameterized by screen name,
 * whether its playlist expands from a remote list, and the row titles it must show. setUp tells
 * ShadowMediaPlayer that each asset in the screen's folder and two localhost:8089 URLs last 65
 * seconds, then opens the screen by clicking its row in the launcher Activity000. Each test drives
 * views or menus, then calls host.runServices so AudioService and the other services finish before
 * assertions compare the views with the service's state. open and reopen replace controller and
 * activity, so the helpers always read the current instance, and tearDown destroys it and stops
 * Host.
 */
package com.bellarix.dangdutevie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The four audio screens of one design (each its own code), opened from the launcher: one body,
 * run on each. Their services run in Host; the remote tracks are served on this machine.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h400dp")
public class ScreenTest {

    /**
     * "{0}" names each run after the screen's class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The titles the list shows: 78 and 81 expand a remote playlist (LocalServer.M3U).
        return Arrays.asList(new Object[][] {
                {"Audio611178", true, new String[] {"Tone A4", "Local radio", "Remote G5", "Remote radio"}},
                {"Audio611180", false, new String[] {"Tone C5", "Tone E5", "Tone G5", "Local radio"}},
                {"Audio611181", true, new String[] {"Tone D4", "Remote G5", "Remote radio"}},
                {"Audio611183", false, new String[] {"Tone B4", "Tone G5", "Local radio"}}});
    }

    private final String screen;
    private final boolean expandable;
    private final String[] titles;
    private Host host;
    /**
     * Host's AudioService instance, queried directly to compare with what the screen shows.
     */
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen, boolean expandable, String[] titles) {
        this.screen = screen;
        this.expandable = expandable;
        this.titles = titles;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
        // The device's decoder: every track lasts 1:05.
        for (String file : host.app.getAssets().list(screen)) {
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(screen + "/" + file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new MediaInfo(65000, 10));
            }
        }
        // The remote tracks get the same duration under the exact URLs the playlists use.
        for (String url : new String[] {"audio/tone_g5.ogg", "live/radio"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/" + url),
                    new MediaInfo(65000, 10));
        }
        // -1 opens the screen without an AutoPlayTrack extra.
        open(-1);
    }

    @After
    public void tearDown() {
        // The finally block stops Host even if tearing down the activity throws.
        try {
            controller.pause().stop().destroy();
        } finally {
            host.stop();
        }
    }

    /** Opens the screen from the launcher, with an AutoPlayTrack extra unless -1. */
    private void open(int autoPlayTrack) throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The launcher's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row is found by the screen's fully qualified class name, such as
        // com.bellarix.dangdutevie.Audio611180, in the launcher's class array.
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(getClass().getPackage().getName() + "." + screen);
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The extra is added to the captured intent before the activity is built from it, so the
        // screen sees it in getIntent.
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // The class comes from the intent's component, so the screen run is the one the launcher
        // chose.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        host.runServices();
    }

    private void reopen(int autoPlayTrack) throws Exception {
        // The old screen is destroyed before the new one opens, so the new one only has what the
        // old one saved outside the activity.
        controller.pause().stop().destroy();
        open(autoPlayTrack);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    /** Taps the list's row, scrolled into view. */
    private void tap(int row) throws Exception {
        // Scrolling and a 10 ms idle lay the row out so a view holder exists to click.
        list().scrollToPosition(row);
        Host.idle(10);
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        host.runServices();
    }

    private MenuItem option(int id) {
        // The options menu is null until the activity has created it; findItem returns null for an
        // id the menu lacks, which the refresh test uses.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        return menu.findItem(id);
    }

    private void select(int id) throws Exception {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        host.runServices();
    }

    private int firstRow() {
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /**
     * At 320x400dp not every row fits on screen, so each is scrolled into view before its title is
     * read.
     */
    private void assertRows() {
        RecyclerView list = list();
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            list.scrollToPosition(i);
            Host.idle(10);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
    }

    @Test
    public void showsThePlaylistAndKeepsTheListPosition() throws Exception {
        assertRows();
        list().scrollToPosition(titles.length - 1);
        Host.idle(10);
        int first = firstRow();
        // A positive first row proves the list really scrolled, so the later check cannot pass by
        // chance at 0.
        assertTrue(first > 0);

        reopen(-1);
        Host.idle(10);
        assertEquals(first, firstRow());
        assertRows();
    }

    @Test
    public void playAndATappedRowPlayAndTheControlsFollowTheService() throws Exception {
        // Play before any row is tapped starts the first track.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.track_title).contains(titles[0]));
        // 65000 ms formats as 1:05, and the seek bar's max is the duration in milliseconds.
        assertEquals("1:05", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        // While playing, the play button is hidden.
        assertFalse(activity.findViewById(R.id.play).isShown());

        // fromUser true makes the change count as a drag to 30000 ms; 30000 / 1000 gives the 30
        // seconds checked next.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.runServices();
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(activity.findViewById(R.id.play).isShown());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks: each 500 ms idle flips it, so after two flips it
        // is back where it started.
        boolean shown = time.isShown();
        Host.idle(500);
        assertEquals(!shown, time.isShown());
        Host.idle(500);
        assertEquals(shown, time.isShown());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(time.isShown());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.track_title).contains(titles[1]));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(activity.findViewById(R.id.play).isShown());

        tap(1);
        assertTrue(service.isPlaying());
        assertTrue(text(R.id.track_title).contains(titles[1]));

        // Leaving the screen while paused ends the blinking.
        click(R.id.pause);
        controller.pause().stop().destroy();
        // With the screen destroyed, another 500 ms leaves the visibility unchanged, showing the
        // blinking stopped.
        int visibility = time.getVisibility();
        Host.idle(500);
        assertEquals(visibility, time.getVisibility());
        // Reopens so tearDown has a live controller to destroy.
        open(-1);
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndSurviveARestart() throws Exception {
        // Parallel arrays: two shuffle clicks turn it on then off; four repeat clicks cycle
        // current, all, off, current.
        int[] toasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off, R.string.repeating_current_song,
                R.string.repeating_all_songs, R.string.repeat_is_off, R.string.repeating_current_song};
        int[] buttons = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);

        reopen(-1);
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        // After the restart repeat is on all, so one click moves the cycle to off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        // Building the row's context menu directly avoids a long-press and dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // The share item is picked by group id 4; the last match wins, and share stays null if
            // none exists.
            share = menu.getItem(i).getGroupId() == 4 ? menu.getItem(i) : share;
        }
        assertTrue(activity.onContextItemSelected(share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The full text is the failure message; it must begin with the listening-to string
        // formatted with the first title.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT),
                sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, titles[0])));

        tap(0);
        select(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT),
                sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, titles[0])));
    }

    @Test
    public void theOptionsMenuStopsRefreshesAndToastsTheCurrentTrack() throws Exception {
        tap(0);
        select(R.id.stop);
        assertTrue(service.isStopped());

        // With playback stopped there is no current track, so the screen answers with a toast.
        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        MenuItem refresh = option(R.id.refresh);
        // Only the expandable screens have a refresh item.
        assertEquals(expandable, refresh != null);
        if (expandable) {
            assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.refresh, 0));
            // The action view stays expanded while the reload runs and collapses once Host
            // finishes it; the rows must come back unchanged.
            assertTrue(refresh.isActionViewExpanded());
            host.runServices();
            assertFalse(refresh.isActionViewExpanded());
            assertRows();
        }
    }

    @Test
    public void autoPlayTrackPlaysAndARotationKeepsTheState() throws Exception {
        // Reopens with AutoPlayTrack 1, which must start the second row.
        reopen(1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        list().scrollToPosition(titles.length - 1);
        Host.idle(10);
        int first = firstRow();

        // recreate mimics a configuration change, so the activity reference must be fetched again.
        controller.recreate();
        activity = controller.get();
        host.runServices();
        assertTrue(service.isPlaying());
        assertTrue(text(R.id.track_title).contains(titles[1]));
        assertFalse(activity.findViewById(R.id.play).isShown());
        assertEquals(first, firstRow());

        // The launch's track is played once: a later rotation keeps the track played since.
        click(R.id.next);
        controller.recreate();
        activity = controller.get();
        host.runServices();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsLocalCopy() throws Exception {
        String url = "http://localhost:8089/audio/tone_g5.ogg";
        AudioCacheService cache = host.service(AudioCacheService.class);
        // download returns true when accepted; runServices lets AudioCacheService write the file.
        assertTrue(cache.download(url));
        host.runServices();
        String path = cache.getFilePath(url);
        assertTrue(new File(path).exists());
        // The local path needs its own MediaInfo so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(65000, 10));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener keeps the MediaPlayer the service makes, to read its data source
        // afterwards.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);

        // The G5 row's title differs between expandable and fixed playlists.
        tap(Arrays.asList(titles).indexOf(expandable ? "Remote G5" : "Tone G5"));
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(path), shadowOf(player[0]).getDataSource());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // The activity hands Up to the system's activity controller, which Robolectric lacks: record it
        // (other calls get default answers while the click runs).
        Intent[] up = new Intent[1];
        // setActivityClientController returns the previous controller, which the finally block
        // puts back.
        IActivityClientController system = ActivityClient.setActivityClientController(
                (IActivityClientController) Proxy.newProxyInstance(IActivityClientController.class.getClassLoader(),
                        new Class<?>[] {IActivityClientController.class}, (proxy, method, args) -> {
                            Class<?> type = method.getReturnType();
                            if (method.getName().equals("navigateUpTo")) {
                                // navigateUpTo carries the Up intent as its second argument.
                                up[0] = (Intent) args[1];
                            }
                            // Primitive returns get the type's default from a one-element array,
                            // such as false for boolean or 0 for int; void and object returns get
                            // null.
                            return type.isPrimitive() && type != void.class
                                    ? Array.get(Array.newInstance(type, 1), 0) : null;
                        }));
        try {
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        } finally {
            ActivityClient.setActivityClientController(system);
        }
        // Up must target the launcher activity.
        assertEquals(Activity000.class.getName(), up[0].getComponent().getClassName());
    }
}
