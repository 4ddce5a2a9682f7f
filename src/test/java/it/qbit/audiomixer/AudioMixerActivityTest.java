/*
 * Robolectric tests that drive the app's launcher activity and check its controls against the
 * AudioManager: six seek bars follow the stream volumes, a spinner follows the ringer mode, two
 * checkboxes follow the vibrate settings, and the volume keys step the bar touched last. The
 * @Before method only builds the controller and presets the AudioManager. Each test can change
 * that state further and then call open(), which creates the activity and drains the main looper.
 * Vibrate settings come from ShadowVibrateAudioManager, because Robolectric's own AudioManager
 * keeps none.
 */
package it.qbit.audiomixer;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioMixerActivityTest {
    /**
     * The three arrays are parallel: index i pairs a bar, its stream and its label, so their
     * orders must stay in step.
     */
    private static final int[] BARS = {R.id.alarm, R.id.music, R.id.voice, R.id.ring, R.id.notification, R.id.system};
    private static final int[] STREAMS = {STREAM_ALARM, STREAM_MUSIC, STREAM_VOICE_CALL, STREAM_RING, STREAM_NOTIFICATION, STREAM_SYSTEM};
    private static final int[] LABELS = {R.id.textAlarm, R.id.textMusic, R.id.textVoice, R.id.textRing, R.id.textNotification, R.id.textSystem};

    /**
     * Built in buildFromLauncher but not created until open(), so tests can change the
     * AudioManager state that the activity reads when it starts.
     */
    private ActivityController<? extends Activity> controller;
    private AudioManager mgr;

    /** Builds the activity that the manifest's launcher entry names, with the intent a launcher sends. */
    @Before
    public void buildFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity class is resolved from the manifest's launcher entry rather than named
        // here, so the tests follow whatever activity the launcher starts.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // Taken from the not-yet-created activity, so presets written here are what it reads on
        // create.
        mgr = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        // Every stream starts at 5, a known level that later tests step from; for example, one
        // volume-up press should give 6.
        for (int stream : STREAMS) mgr.setStreamVolume(stream, 5, 0);
        mgr.setRingerMode(RINGER_MODE_NORMAL);
    }

    private Activity open() {
        // setup() runs the whole create, start and resume sequence; idle() then runs the work the
        // activity posted while doing so.
        controller.setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Spinner selection callbacks are posted to the main looper, so asserting before this runs
        // would see stale state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The position doubles as the ringer-mode constant (silent 0, vibrate 1, normal 2), which
     * holds only while the spinner's items keep that order.
     */
    private void chooseRingerMode(Activity activity, int position) {
        ((Spinner) activity.findViewById(R.id.ringer_mode)).setSelection(position);
        idle();
    }

    /**
     * Returns whether the activity consumed the key, which the volume-key test asserts for volume
     * keys.
     */
    private boolean key(Activity activity, int action, int code) {
        return activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void opensWithEachStreamVolumeTheRingerModeAndHiddenLabels() {
        // Distinct volumes (alarm 1 through system 6) show that each bar reads its own stream and
        // not a neighbour's.
        for (int i = 0; i < STREAMS.length; i++) mgr.setStreamVolume(STREAMS[i], i + 1, 0);
        mgr.setRingerMode(RINGER_MODE_VIBRATE);
        Activity activity = open();
        for (int i = 0; i < STREAMS.length; i++) {
            SeekBar bar = activity.findViewById(BARS[i]);
            assertEquals(i + 1, bar.getProgress());
            assertEquals(mgr.getStreamMaxVolume(STREAMS[i]), bar.getMax());
            assertEquals(View.GONE, activity.findViewById(LABELS[i]).getVisibility());
        }
        assertEquals(RINGER_MODE_VIBRATE, ((Spinner) activity.findViewById(R.id.ringer_mode)).getSelectedItemPosition());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void movingABarSetsItsStreamVolume() {
        ((SeekBar) open().findViewById(R.id.music)).setProgress(9);
        assertEquals(9, mgr.getStreamVolume(STREAM_MUSIC));
        assertEquals(5, mgr.getStreamVolume(STREAM_RING));
    }

    @Test
    public void choosingARingerModeSetsItAndEnablesTheCheckboxes() {
        Activity activity = open();
        CheckBox ringer = activity.findViewById(R.id.vibrateringer);
        CheckBox notification = activity.findViewById(R.id.vibratenotification);
        // Rows are indexed by the mode constant; column 0 is the ringer box and column 1 is the
        // notification box.
        boolean[][] enabled = {{false, false}, {false, true}, {true, true}}; // silent, vibrate, normal
        for (int mode : new int[] {RINGER_MODE_SILENT, RINGER_MODE_VIBRATE, RINGER_MODE_NORMAL}) {
            chooseRingerMode(activity, mode);
            assertEquals(mode, mgr.getRingerMode());
            assertEquals(enabled[mode][0], ringer.isEnabled());
            assertEquals(enabled[mode][1], notification.isEnabled());
        }
    }

    @Test
    public void volumeKeysStepTheBarTouchedLastWithinItsRange() {
        Activity activity = open();
        // No bar has been touched yet, so the first bar, alarm, takes the key: 5 becomes 6.
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, mgr.getStreamVolume(STREAM_ALARM));
        // A key-up is consumed but does not step the volume again.
        assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, mgr.getStreamVolume(STREAM_ALARM));
        // A volume-down key-up alone changes nothing; only the key-down after it takes alarm back
        // to 5.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(6, mgr.getStreamVolume(STREAM_ALARM));
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(5, mgr.getStreamVolume(STREAM_ALARM));

        SeekBar ring = activity.findViewById(R.id.ring);
        // The user moves the ring bar with the d-pad; a change made by code would not count as a touch.
        ring.setProgress(2);
        ring.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // After the d-pad step the ring bar is at 1 or less, so two presses reach 0 and at least
        // one of them is clamped at the lower end.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, mgr.getStreamVolume(STREAM_RING));
        // Alarm is untouched, showing that the keys now go to the ring bar.
        assertEquals(5, mgr.getStreamVolume(STREAM_ALARM));
        // From max minus 1, the second press must stop at the maximum rather than pass it.
        ring.setProgress(ring.getMax() - 1);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(ring.getMax(), mgr.getStreamVolume(STREAM_RING));

        // Other keys get the default handling: Back finishes the activity.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Default handling finishes the activity on the Back key-up, so the down and up events
        // must be sent as a pair.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnAudioServiceItSaysSoAndFinishes() {
        ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).removeSystemService(Context.AUDIO_SERVICE);
        Activity activity = open();
        assertEquals("Can't open AudioManager", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachVibrateCheckboxWritesItsOwnType() {
        Activity activity = open();
        CheckBox ringer = activity.findViewById(R.id.vibrateringer);
        CheckBox notification = activity.findViewById(R.id.vibratenotification);
        // The notification box was not clicked, so its type keeps the OFF that the stub starts
        // with.
        ringer.performClick();
        assertEquals(VIBRATE_SETTING_ON, mgr.getVibrateSetting(VIBRATE_TYPE_RINGER));
        assertEquals(VIBRATE_SETTING_OFF, mgr.getVibrateSetting(VIBRATE_TYPE_NOTIFICATION));
        // Notification goes on, then ringer goes off, showing that each click writes only its own
        // type.
        notification.performClick();
        ringer.performClick();
        assertEquals(VIBRATE_SETTING_OFF, mgr.getVibrateSetting(VIBRATE_TYPE_RINGER));
        assertEquals(VIBRATE_SETTING_ON, mgr.getVibrateSetting(VIBRATE_TYPE_NOTIFICATION));
        notification.performClick();
        assertEquals(VIBRATE_SETTING_OFF, mgr.getVibrateSetting(VIBRATE_TYPE_NOTIFICATION));
    }

    @Test
    public void checkboxesShowTheVibrateSettingsAsEachRingerModeReadsThem() {
        // Preset before open() so the boxes show these values at startup.
        mgr.setVibrateSetting(VIBRATE_TYPE_RINGER, VIBRATE_SETTING_ONLY_SILENT);
        mgr.setVibrateSetting(VIBRATE_TYPE_NOTIFICATION, VIBRATE_SETTING_ON);
        Activity activity = open();
        CheckBox ringer = activity.findViewById(R.id.vibrateringer);
        CheckBox notification = activity.findViewById(R.id.vibratenotification);
        // Normal mode: only ON shows as checked; an unchanged box writes nothing.
        assertFalse(ringer.isChecked());
        assertTrue(notification.isChecked());
        assertEquals(VIBRATE_SETTING_ONLY_SILENT, mgr.getVibrateSetting(VIBRATE_TYPE_RINGER));

        // Silent mode: anything but OFF shows as checked, and showing it writes nothing back.
        mgr.setVibrateSetting(VIBRATE_TYPE_NOTIFICATION, VIBRATE_SETTING_ONLY_SILENT);
        // The notification setting was changed after open(), so the checked state below shows that
        // a mode change reads the settings afresh.
        chooseRingerMode(activity, RINGER_MODE_SILENT);
        assertTrue(ringer.isChecked());
        assertTrue(notification.isChecked());
        assertEquals(VIBRATE_SETTING_ONLY_SILENT, mgr.getVibrateSetting(VIBRATE_TYPE_RINGER));

        // Vibrate mode: the ringer box shows anything but OFF, the notification box only ON.
        chooseRingerMode(activity, RINGER_MODE_VIBRATE);
        assertTrue(ringer.isChecked());
        // ONLY_SILENT, which showed as checked in silent mode, shows unchecked for notifications
        // in vibrate mode.
        assertFalse(notification.isChecked());
        assertEquals(VIBRATE_SETTING_ONLY_SILENT, mgr.getVibrateSetting(VIBRATE_TYPE_RINGER));
        // Showing the settings under each mode left both stored values as they were.
        assertEquals(VIBRATE_SETTING_ONLY_SILENT, mgr.getVibrateSetting(VIBRATE_TYPE_NOTIFICATION));
    }
}
