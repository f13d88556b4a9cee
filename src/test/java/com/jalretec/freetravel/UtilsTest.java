/*
 * Robolectric tests for CustomDialog, GetDeviceId and LoadingView. The dialog stays hidden without
 * overlay permission and shows one at a time until confirm closes it. An empty content hides the
 * content view, the confirm text defaults to btn_yes, and setCanotBackPress makes back keys leave
 * it open. The device id is a 32-hex value kept across calls until a single-space lock empties it.
 * Measuring a LoadingView fills exact parent sizes.
 */
package com.jalretec.freetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalretec.freetravel.Utils.CustomDialog;
import com.jalretec.freetravel.Utils.GetDeviceId;
import com.jalretec.freetravel.Utils.LoadingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dialogShowsOneAtATimeOverOtherAppsWithItsDefaults() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without overlay permission, show() leaves the dialog hidden.
        ShadowSettings.setCanDrawOverlays(false);
        CustomDialog first = new CustomDialog(activity, "Title", "", "");
        first.show();
        assertFalse(first.isShowing());

        ShadowSettings.setCanDrawOverlays(true);
        first.show();
        assertTrue(first.isShowing());
        // The empty content string hides the content view.
        assertEquals(View.GONE, first.findViewById(R.id.dialog_content).getVisibility());
        assertEquals(app.getString(R.string.btn_yes), ((TextView) first.findViewById(R.id.dialog_confirm)).getText().toString());
        // Refused while first is still showing.
        CustomDialog second = new CustomDialog(activity, "Other", "Text");
        second.show();
        assertFalse(second.isShowing());

        // Confirm dismisses the dialog and frees the single slot for the next one.
        first.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(first.isShowing());
        CustomDialog third = new CustomDialog(activity, "Third", "Text");
        third.show();
        third.setCanotBackPress();
        third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(third.isShowing());
    }

    @Test
    public void deviceIdIsKeptUntilTheLockEmptiesIt() {
        // Nothing is stored before the first call, so both reads are null.
        assertNull(GetDeviceId.readDeviceID(app));
        assertNull(GetDeviceId.readLock(app));
        String id = GetDeviceId.getDeviceId(app);
        assertTrue(id.matches("[0-9a-f]{32}"));
        // A second call returns the kept id instead of making a new one.
        assertEquals(id, GetDeviceId.getDeviceId(app));

        // A single-space lock makes the stored id read back as empty, and getDeviceId treats that
        // like a missing id.
        GetDeviceId.saveLockID(" ", app);
        assertEquals(" ", GetDeviceId.readLock(app));
        assertEquals("", GetDeviceId.readDeviceID(app));
        String next = GetDeviceId.getDeviceId(app);
        assertTrue(next.matches("[0-9a-f]{32}"));
        assertEquals(next, GetDeviceId.readDeviceID(app));
        // Without IMEI and MAC the id is random, so a new one differs.
        assertTrue(!GetDeviceId.getLocalMac().isEmpty() || !next.equals(id));
    }

    @Test
    public void loadingViewFillsWhatItsParentGives() {
        LoadingView view = new LoadingView(app);
        // The video size is set by reflection. A 100 by 100 video measured with exact specs of 640
        // by 360 still takes the full 640 by 360.
        ReflectionHelpers.setField(view, "mVideoWidth", 100);
        ReflectionHelpers.setField(view, "mVideoHeight", 100);
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        assertEquals(640, view.getMeasuredWidth());
        assertEquals(360, view.getMeasuredHeight());
    }
}
