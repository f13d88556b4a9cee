/*
 * Robolectric tests for LoadingActivity, the pairing screen, with English stored as the language.
 * Touches on the loadingVideo view and LastMessage broadcasts, shaped like SocketService's, drive
 * it. While held down with an open socket, it plays the English guide. After two completions it
 * stores sendLocationMsgStatus, broadcasts MSG_BTN_ONLIEN and finishes. Once released it pauses
 * and ignores the status. Four closed statuses while held show the timeout toast and close the
 * screen.
 */
package com.jalretec.freetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.jalretec.freetravel.Comm.LocalStorage;
import com.jalretec.freetravel.Comm.Store;
import com.jalretec.freetravel.Utils.LoadingView;
import com.jalretec.freetravel.activity.LoadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LoadingActivity activity;
    private LoadingView video;

    @Before
    public void openPairing() {
        // Stored before the activity is built, so it picks the en guide.
        Store.setLanguageLocal(app, "en");
        activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        video = activity.findViewById(R.id.loadingVideo);
    }

    private void touch(int action) {
        // Only the action differs between calls; position and times stay zero.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** What SocketService broadcasts on each tick. */
    private void lastMessage(boolean webSocketStatus) {
        Intent intent = new Intent("com.jalretec.freetravel.serviceSend");
        intent.putExtra("type", "LastMessage");
        intent.putExtra("WebSocketStatus", webSocketStatus);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void heldVideoPlaysTheGuideTwiceOnceConnectedThenGoesOnline() {
        ShadowVideoView player = shadowOf(video);
        touch(MotionEvent.ACTION_DOWN);
        lastMessage(true);
        // An open status while held switches to the guide, addressed by its raw resource id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.guide_en, player.getVideoURIString());
        touch(MotionEvent.ACTION_UP);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // The first completion keeps the screen open; only the second ends pairing.
        player.getOnCompletionListener().onCompletion(null);
        assertFalse(activity.isFinishing());
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(LocalStorage.getBoolean(app, "sendLocationMsgStatus"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("MSG_BTN_ONLIEN", sent.get(sent.size() - 1).getStringExtra("type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void releasedVideoPausesAndIgnoresTheStatus() {
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        lastMessage(true);
        // A status arriving after release leaves the settings video in place.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.wordsettingnew));
    }

    @Test
    public void fourthFailedStatusShowsTheTimeoutAndCloses() {
        touch(MotionEvent.ACTION_DOWN);
        // Three false statuses pass with no toast; the fourth brings the timeout.
        for (int i = 0; i < 3; i++) {
            lastMessage(false);
        }
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        lastMessage(false);
        assertEquals(app.getString(R.string.msg_link_cloud_timeout), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
