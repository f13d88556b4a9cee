/*
 * Stand-in for the cloud that commands these head units (its HTTP API and its WebSocket), which is
 * not rebuilt here. okhttp's MockWebServer listens on this machine at the host and port of the app's
 * api_address setting: each API call is answered with what it received ("METHOD /path", a line
 * break, then the body), each socket frame is acknowledged with "ack " and the frame, and whatever
 * arrives is printed and kept in received.
 */
package standin;

import android.content.Context;

import com.jalretec.freetravel.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class CloudStandIn {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final MockWebServer server = new MockWebServer();

    public void start(Context context) throws IOException {
        URI api = URI.create(context.getString(R.string.api_address));
        String socketPath = URI.create(context.getString(R.string.socket_address)).getPath();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (socketPath.equals(request.getPath())) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            log("socket open");
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            log("socket " + text);
                            webSocket.send("ack " + text);
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            log("socket closed");
                            webSocket.close(code, null);
                        }
                    });
                }
                String got = request.getMethod() + " " + request.getPath() + "\n" + request.getBody().readUtf8();
                log(got);
                return new MockResponse().setBody(got);
            }
        });
        server.start(InetAddress.getByName(api.getHost()), api.getPort());
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private void log(String line) {
        System.out.println("[cloud] " + line);
        received.add(line);
    }
}
