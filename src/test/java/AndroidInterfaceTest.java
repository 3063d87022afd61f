/*
 * Runs the same Robolectric checks against two activity classes through the parameterized runner,
 * and checks what each sends to Unity by reading back the lines the UnityPlayer stub logs under
 * the "Unity" tag. Each test gets a fresh instance, so the controller, activity and AudioManager
 * fields belong to one test only. Every test must call start() first, because it moves the
 * activity through setup and gives it window focus. The helpers then drive it with headset
 * broadcasts, key events and reflective calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import jp.co.cyroRia.FPTsukuren1418.AndroidInterface1418;
import jp.co.melvinor.android.stricia.AndroidInterfaceCapTsukuren1418;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

/** The jobs that both activities share, run on each, as the start runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AndroidInterfaceTest {
    /**
     * The "{0}" pattern names each run after its activity class, so a failure shows which of the
     * two activities broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        return Arrays.asList(new Object[][] {{AndroidInterface1418.class}, {AndroidInterfaceCapTsukuren1418.class}});
    }

    private final ActivityController<? extends Activity> controller;
    private final Activity activity;
    private final AudioManager audio;

    /**
     * The activity is only built here, not yet created, so start() can set the headset state
     * before the activity's startup runs.
     */
    public AndroidInterfaceTest(Class<? extends Activity> activityClass) {
        controller = Robolectric.buildActivity(activityClass);
        activity = controller.get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The headset flag is set before setup so the activity's startup read sees it;
     * headsetAtStartMakesTheFirstBroadcastAnUnplug depends on this order. Focus is given because,
     * as the third test shows, a broadcast without focus changes the state but sends nothing.
     */
    private void start(boolean headset) throws InterruptedException {
        audio.setWiredHeadsetOn(headset);
        controller.setup().windowFocusChanged(true);
        Thread.sleep(60); // the receiver drops broadcasts within 50 ms of the activity's start
    }

    /**
     * The AudioManager flag is set before the broadcast so it matches the intent's "state" extra,
     * even when the activity drops the broadcast. Idling the main looper delivers the broadcast
     * before the caller asserts.
     */
    private void broadcast(boolean plugged) {
        audio.setWiredHeadsetOn(plugged);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the logged messages in the order they were sent, leaving out the tag.
     */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void headsetBroadcastsWithFocusReportEachChangeAndDropThoseWithin50Ms() throws Exception {
        start(false);
        broadcast(true);
        Thread.sleep(60);
        // No sleep separates this unplug from the next plug. The expected three lines follow only
        // if that plug is dropped and the unplug after the next sleep, matching the state the
        // activity already holds, sends nothing.
        broadcast(false);
        broadcast(true);
        Thread.sleep(60);
        broadcast(false);
        Thread.sleep(60);
        broadcast(true);
        assertEquals(Arrays.asList("SoundEnvInterface.OnHeadPhonePluggedIn()",
                "SoundEnvInterface.OnHeadPhonePluggedOut()", "SoundEnvInterface.OnHeadPhonePluggedIn()"), sent());
    }

    @Test
    public void headsetAtStartMakesTheFirstBroadcastAnUnplug() throws Exception {
        start(true);
        // An unplug counts as a change only because the activity read the headset as on at start.
        broadcast(false);
        assertEquals(Arrays.asList("SoundEnvInterface.OnHeadPhonePluggedOut()"), sent());
    }

    @Test
    public void withoutFocusABroadcastSetsTheStateSilentlyAndAResumeRereadsADroppedOne() throws Exception {
        start(false);
        controller.windowFocusChanged(false);
        // Nothing is sent, yet the unplug after focus returns is reported, so this plug did set
        // the state.
        broadcast(true);
        assertEquals(Arrays.asList(), sent());
        controller.windowFocusChanged(true);
        Thread.sleep(60);
        broadcast(false);
        broadcast(true);
        // The plug just before this line came 0 ms after an unplug and was dropped. The unplug
        // after the resume is still reported, so the resume picked up the plugged state.
        controller.pause().resume().windowFocusChanged(true);
        Thread.sleep(60);
        broadcast(false);
        assertEquals(Arrays.asList("SoundEnvInterface.OnHeadPhonePluggedOut()",
                "SoundEnvInterface.OnHeadPhonePluggedOut()"), sent());
    }

    @Test
    public void volumeKeysStepTheAlarmUpToItsMaximumAndOtherKeysDoNothing() throws Exception {
        start(false);
        // Only the alarm stream is asserted. The music volume is set so that a step landing on the
        // music stream would not hide an unchanged alarm.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
        // At the maximum the volume stays put but a message is still sent. The three expected
        // messages come from up, down and this press; KEYCODE_A sends none.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(Arrays.asList("SoundEnvInterface.OnVolumeButtonPressed()",
                "SoundEnvInterface.OnVolumeButtonPressed()", "SoundEnvInterface.OnVolumeButtonPressed()"), sent());
    }

    @Test
    public void generatePopShowsAnUncancelableDialogWhoseButtonsSendTheirResult() throws Exception {
        start(false);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        for (int button : buttons) {
            // Reflection is needed because the field has the static type Activity. getMethod
            // throws NoSuchMethodException unless the class has a public GeneratePop taking
            // exactly five Strings: title, message, then the positive, neutral and negative button
            // texts.
            activity.getClass().getMethod("GeneratePop", String.class, String.class, String.class, String.class,
                    String.class).invoke(activity, "Sound", "Play anyway?", "Yes", "No", "Later");
            // The dialog is looked up only after idling, so it may be shown through the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Sound", shadowOf(dialog).getTitle().toString());
            assertEquals("Play anyway?", shadowOf(dialog).getMessage().toString());
            assertEquals("Yes No Later", dialog.getButton(buttons[0]).getText() + " "
                    + dialog.getButton(buttons[1]).getText() + " " + dialog.getButton(buttons[2]).getText());
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result follows the button: positive 0, neutral 1, negative 2, in the loop's order.
        assertEquals(Arrays.asList("SoundEnvInterface.SetResult(0)", "SoundEnvInterface.SetResult(1)",
                "SoundEnvInterface.SetResult(2)"), sent());
    }

    @Test
    public void setMuteOffUnmutesMusic() throws Exception {
        start(false);
        audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
        activity.getClass().getMethod("SetMuteOFF").invoke(activity);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void audioFocusIsRequestedForMusicAndAbandonedWithNoListener() throws Exception {
        start(false);
        activity.getClass().getMethod("setAudioFocus").invoke(activity);
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        // Abandoning with a throwaway listener makes the last abandoned listener non-null. The
        // null asserted next can then only come from restoreAudioFocus abandoning with no
        // listener.
        audio.abandonAudioFocus(focusChange -> { });
        activity.getClass().getMethod("restoreAudioFocus").invoke(activity);
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
