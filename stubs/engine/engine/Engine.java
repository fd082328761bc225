// Stand-in for the native engine (not in this project), and the program's start: it hosts
// MainActivity under Robolectric, makes the engine's per-frame calls and prints the activity's
// life and every native callback. Run it with the README's start command.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;

import com.quavorio.FlavorManager;
import com.quavorio.GoogleAchievements;
import com.quavorio.GoogleCloudDevice;
import com.quavorio.MainActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Engine {
    private static final int FRAMES = 120;
    private static final float FRAME_MS = 16.0f;

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        System.out.println("activity: create, start, resume");
        MainActivity activity = controller.create().start().resume().get();
        FlavorManager flavor = activity.getFlavorManager();
        System.out.println("attribution: " + AppsFlyerLib.getInstance().getRecorded());
        System.out.println("flavor manager: " + flavor.getClass().getSimpleName() + ", signed in: " + flavor.isSignedIn());
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null) {
            System.out.println("activity asked for: " + asked.intent.getAction() + " (request " + asked.requestCode + ")");
        }

        GoogleCloudDevice cloud = (GoogleCloudDevice) flavor.getCloudDevice();
        GoogleAchievements achievements = (GoogleAchievements) flavor.getAchievements();
        // The engine reaches package-private natives' peers through JNI, which ignores access.
        Method iapUpdate = flavor.getIAPDevice().getClass().getDeclaredMethod("update", float.class);
        iapUpdate.setAccessible(true);
        System.out.println("engine: running " + FRAMES + " frames");
        for (int frame = 0; frame < FRAMES; frame++) {
            cloud.update(FRAME_MS);
            iapUpdate.invoke(flavor.getIAPDevice(), FRAME_MS);
            achievements.tick(FRAME_MS / 1000.0f);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("activity: pause, stop, destroy");
        controller.pause().stop().destroy();
        System.out.println("engine: done");
    }
}
