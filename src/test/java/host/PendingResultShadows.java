/*
 * Gives Robolectric's Activity a working createPendingResult. ActivityShadow makes an ordinary
 * activity PendingIntent and records it in a shared map with its activity and request code. When
 * that PendingIntent is sent, PendingIntentShadow takes the entry out and posts
 * onActivityResult(requestCode, code, intent) to the activity on the main looper, instead of
 * starting anything. A PendingIntent with no entry is sent the way ShadowPendingIntent sends it.
 * The first send consumes the entry, so a second send of the same PendingIntent takes that
 * ordinary path.
 */
package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric lacks: Activity.createPendingResult. Android hands the result
 * that a PendingIntent made by it is sent with back to the activity's onActivityResult, on the main
 * thread; these two shadows (named in robolectric.properties) do the same.
 */
public class PendingResultShadows {
    /**
     * Both shadows share this map and lock it on every access; each value is {activity, Integer
     * requestCode}, and send reads it back by position.
     */
    private static final Map<PendingIntent, Object[]> pendingResults = new HashMap<>();

    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestCode, data, flags);
            synchronized (pendingResults) {
                pendingResults.put(pendingIntent, new Object[] {activity, requestCode});
            }
            return pendingIntent;
        }
    }

    @Implements(PendingIntent.class)
    public static class PendingIntentShadow extends ShadowPendingIntent {
        @RealObject private PendingIntent pendingIntent;

        @Override
        @Implementation
        protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
            final Object[] target;
            synchronized (pendingResults) {
                target = pendingResults.remove(pendingIntent);
            }
            if (target == null) {
                super.send(context, code, intent);
                return;
            }
            // The post only queues the call; under a paused main looper it runs when that looper
            // is idled. onActivityResult is protected, hence the reflective call; target[1]
            // unboxes to the request code, and code becomes the result code.
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(target[0], "onActivityResult",
                    ClassParameter.from(int.class, target[1]), ClassParameter.from(int.class, code),
                    ClassParameter.from(Intent.class, intent)));
        }
    }
}
