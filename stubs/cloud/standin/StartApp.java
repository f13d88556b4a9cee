/*
 * The README's start command (mvn -q test -Dtest=StartApp): Robolectric, the host here, stands in for
 * the head unit. It brings up the cloud stand-in, opens the launcher activity named in the manifest,
 * allows storage as a user would, goes on into the main screen and the pairing page, holds the video
 * until the cloud connection answers, then sends the car's ACC off and on, printing what each screen
 * shows and what the cloud receives.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalretec.freetravel.R;
import com.jalretec.freetravel.service.SocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = open(launch);
        shadowOf(start).getNextStartedActivity(); // the system's storage request page
        PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        System.out.println("user allows " + Arrays.toString(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = null;
        for (int i = 0; next == null && i < 50; i++) {
            Thread.sleep(100);
            next = shadowOf(start).getNextStartedActivity();
        }
        Activity main = open(next);
        ServiceController<SocketService> service =
                Robolectric.buildService(SocketService.class, shadowOf(main).getNextStartedService()).create();

        System.out.println("user presses " + ((TextView) main.findViewById(R.id.main_pairing)).getText());
        main.findViewById(R.id.main_pairing).performClick();
        Activity loading = open(shadowOf(main).getNextStartedActivity());
        System.out.println("user holds the video");
        loading.findViewById(R.id.loadingVideo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tick();
        show(loading);

        System.out.println("car: ACC off");
        app.sendBroadcast(new Intent("com.glsx.boot.ACCOFF"));
        tick();
        tick();
        System.out.println("car: ACC on");
        app.sendBroadcast(new Intent("com.glsx.boot.ACCON"));
        tick();
        service.destroy();
        cloud.stop();
    }

    /** Lets the service's next tick run and what it sends arrive. */
    private static void tick() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        show(activity);
        return activity;
    }

    private void show(Activity activity) {
        System.out.println("screen " + activity.getClass().getSimpleName() + ":");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private void print(View view, String indent) {
        Resources res = app.getResources();
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            line += " #" + res.getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof ImageView) {
            line += " image " + name(((ImageView) view).getDrawable());
        }
        if (view instanceof VideoView) {
            String uri = shadowOf((VideoView) view).getVideoURIString();
            line += " video " + res.getResourceEntryName(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)))
                    + ", background " + name(view.getBackground());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private String name(Drawable drawable) {
        return drawable == null ? "none" : app.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }
}
