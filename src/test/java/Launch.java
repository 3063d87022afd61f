/*
 * Plays one activity through a script under Robolectric. It builds the activity named by the
 * "activity" system property, then reads the "events" file line by line. A line is a command word
 * with an optional argument: wait ms, plug, unplug, focus on|off, resume, key CODE, alarm N, mute,
 * call NAME a|b|c, click 0-2, or state. Blank lines and lines starting with # are skipped. After
 * each command the main looper is idled, so broadcasts and posted work finish before the next
 * line. Log output goes to stdout, so the stub's Unity lines appear after the "> line" echo that
 * caused them.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs one activity under Robolectric and plays the phone's and Unity's part from an
 * events file. mvn -q test -Dtest=Launch -Dactivity=CLASS -Devents=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * A click argument indexes this array: 0 positive, 1 neutral, 2 negative. Any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] BUTTONS = {
        DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE
    };

    @Test
    public void run() throws Exception {
        // Set before the activity is built, so log lines from its creation are printed too.
        ShadowLog.stream = System.out;
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(System.getProperty("activity")).asSubclass(Activity.class));
        Activity activity = controller.setup().get();
        // Unlike the test's start(), no headset state is set first and no sleep follows, so the
        // file's own wait lines decide how soon the first broadcast arrives.
        controller.windowFocusChanged(true);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps spaces inside the third word. For example, "call GeneratePop
            // Sound|Play anyway?|Yes|No|Later" gives the name GeneratePop and a five-argument
            // string.
            String[] words = line.split(" ", 3);
            // A missing argument becomes "". A bare "wait" or "key" then throws
            // NumberFormatException, and a bare "focus" means focus off.
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "wait":
                    Thread.sleep(Long.parseLong(arg));
                    break;
                case "plug":
                case "unplug":
                    boolean on = words[0].equals("plug");
                    audio.setWiredHeadsetOn(on);
                    activity.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0));
                    break;
                case "focus":
                    controller.windowFocusChanged(arg.equals("on"));
                    break;
                case "resume":
                    // Focus is not restored, so a script usually follows this with "focus on".
                    controller.pause().resume();
                    break;
                case "key":
                    // The argument is a raw Android key code, for example 24 for
                    // KEYCODE_VOLUME_UP.
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(arg)));
                    break;
                case "alarm":
                    audio.setStreamVolume(AudioManager.STREAM_ALARM, Integer.parseInt(arg), 0);
                    break;
                case "mute":
                    audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    break;
                case "call":
                    // The -1 limit keeps trailing empty strings, so "a||" gives three arguments. A
                    // call with no third word passes none.
                    String[] args = words.length < 3 ? new String[0] : words[2].split("\\|", -1);
                    call(activity, arg, args);
                    break;
                case "click":
                    // Fails with NullPointerException if no dialog has been shown yet.
                    ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTONS[Integer.parseInt(arg)]).performClick();
                    break;
                case "state":
                    printState(audio);
                    break;
                default:
                    throw new IllegalArgumentException("unknown event line: " + line);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Takes the first public method with a matching name and parameter count, in the unspecified
     * order getMethods returns. Every argument is passed as a String, so a match with other
     * parameter types fails inside invoke.
     */
    private static void call(Activity activity, String name, String[] args) throws Exception {
        for (Method method : activity.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.invoke(activity, (Object[]) args);
                return;
            }
        }
        throw new IllegalArgumentException("no public method " + name + " with " + args.length + " arguments");
    }

    /**
     * Prints one summary line. Focus shows "none" until a request is made, and the dialog line
     * appears only while the latest dialog is still showing.
     */
    private static void printState(AudioManager audio) {
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        System.out.println("music volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                + ", alarm volume " + audio.getStreamVolume(AudioManager.STREAM_ALARM)
                + ", music muted " + audio.isStreamMute(AudioManager.STREAM_MUSIC)
                + ", wired headset " + audio.isWiredHeadsetOn()
                + ", audio focus " + (focus == null ? "none" : "stream " + focus.streamType + " hint " + focus.durationHint));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog \"" + shadowOf(dialog).getTitle() + "\": \"" + shadowOf(dialog).getMessage()
                    + "\" [" + dialog.getButton(BUTTONS[0]).getText() + "] [" + dialog.getButton(BUTTONS[1]).getText()
                    + "] [" + dialog.getButton(BUTTONS[2]).getText() + "]");
        }
    }
}
