/*
 * Plays a 150 ms tone for a result: the acknowledge tone for SUCCESS, the negative one for every
 * other code.
 */
package unnamed;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Short feedback on a request's answer: an acknowledging tone for success, another for failure. */
public final class TradeNotifier {
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    private static ToneGenerator tones;

    private TradeNotifier() {
    }

    public static void notifyResult(int result, Activity activity) {
        if (activity == null) {
            return;
        }
        // Made on the first call with a non-null activity, at volume 80 on the notification
        // stream, then reused.
        if (tones == null) {
            tones = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        }
        tones.startTone(result == SUCCESS ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, 150);
    }
}
