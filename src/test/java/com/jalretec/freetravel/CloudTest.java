/*
 * Robolectric tests that run the app's cloud traffic against a local MockWebServer on the
 * api_address host and port. Its received queue records each API request and socket frame as text.
 * One test checks the ACC and boot broadcasts alone. One drives a real SocketService through open,
 * relay, heartbeat and loss of the server. One checks that Ajax GET and POST reach /api paths and
 * hand the echoed body to the caller. Broadcasts take effect by idling the main looper, and last()
 * reads back what the app sent.
 */
package com.jalretec.freetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalretec.freetravel.Comm.Config;
import com.jalretec.freetravel.Comm.Dins;
import com.jalretec.freetravel.Comm.LocalStorage;
import com.jalretec.freetravel.Utils.Ajax;
import com.jalretec.freetravel.service.SocketService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudStandIn cloud = new CloudStandIn();

    @After
    public void stopCloud() throws Exception {
        // Shutting the server down after each test frees the address so the next test can bind it
        // again.
        cloud.stop();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling runs the registered receivers, so their effects can be asserted right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast sent with this action. */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the newest matching intent wins. Returns null when nothing with that
        // action was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void accAndBootDriveTheBeatTheAccFlagAndTheService() {
        // ACC starts true so the ACCOFF step can show the flag being cleared.
        LocalStorage.set(app, "ACC", true);
        broadcast("com.glsx.boot.ACCOFF");
        // After ACCOFF the beat is on and sendAccOff is forwarded. ACCON below reverses both
        // flags, forwards sendAccOn and starts SocketService.
        assertTrue(LocalStorage.getBoolean(app, Dins.BEAT));
        assertEquals("sendAccOff", last("com.jalretec.freetravel.serviceReceive").getStringExtra("type"));
        assertFalse(LocalStorage.getBoolean(app, "ACC"));

        broadcast("com.glsx.boot.ACCON");
        assertFalse(LocalStorage.getBoolean(app, Dins.BEAT));
        assertTrue(LocalStorage.getBoolean(app, "ACC"));
        assertEquals("sendAccOn", last("com.jalretec.freetravel.serviceReceive").getStringExtra("type"));
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Boot completion alone also starts the service.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceRelaysAccBeatsAndReportsTheSocketState() throws Exception {
        cloud.start(app);
        broadcast("com.glsx.boot.ACCON");
        // Built from the intent that the ACCON handling started. create() runs onCreate, which
        // goes foreground and connects.
        ServiceController<SocketService> service =
                Robolectric.buildService(SocketService.class, shadowOf(app).getNextStartedService()).create();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // poll waits up to 5 s for OkHttp's threads. The first thing the server logs must be the
        // socket opening.
        assertEquals("socket open", cloud.received.poll(5, TimeUnit.SECONDS));
        // The first ACCON was sent before the service registered its receiver, so no frame came
        // from it. Only this second one reaches the socket.
        broadcast("com.glsx.boot.ACCON");
        String uuid = Config.UUID(app);
        assertEquals("socket {\"type\":\"sendAccOn\",\"uuid\":\"" + uuid + "\"}", cloud.received.poll(5, TimeUnit.SECONDS));

        broadcast("com.glsx.boot.ACCOFF");
        assertTrue(cloud.received.poll(5, TimeUnit.SECONDS).contains("sendAccOff"));
        // Three seconds of looper time fire one tick. The beat is on after ACCOFF, so that tick
        // sends a heartbeat and broadcasts an open status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("socket {\"type\":\"heartbeat\",\"uuid\":\"" + uuid + "\"}", cloud.received.poll(5, TimeUnit.SECONDS));
        Intent status = last("com.jalretec.freetravel.serviceSend");
        assertEquals("LastMessage", status.getStringExtra("type"));
        assertTrue(status.getBooleanExtra("WebSocketStatus", false));

        cloud.stop();
        // Waits up to 20 rounds of 100 ms real time plus one tick each, until a tick sees the
        // failure and reports false.
        for (int i = 0; i < 20 && last("com.jalretec.freetravel.serviceSend").getBooleanExtra("WebSocketStatus", false); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertFalse(last("com.jalretec.freetravel.serviceSend").getBooleanExtra("WebSocketStatus", true));
        // Destroying removes the tick so it does not outlive the test.
        service.destroy();
    }

    @Test
    public void ajaxGetAndPostReachTheApiAndAnswerTheCaller() throws Exception {
        cloud.start(app);
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answers.add(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is the server's echo: method, path, a line break, then what was sent.
                answers.add(response.body().string());
            }
        };
        Ajax.get(app, "ping", callback);
        assertEquals("GET /api/ping\n", answers.poll(5, TimeUnit.SECONDS));
        Ajax.post(app, "pong", callback);
        String answer = answers.poll(5, TimeUnit.SECONDS);
        // The POST is multipart, and its uuid part holds the 32-character device id from
        // Config.UUID.
        assertTrue(answer, answer.startsWith("POST /api/pong\n")
                && answer.contains("name=\"uuid\"\r\nContent-Length: 32\r\n\r\n" + Config.UUID(app)));
    }
}
