/*
 * Base class for call tests. Before each test it resets static app state, grants camera and
 * microphone permission and starts a SignallingServer on a free local port that records every
 * incoming frame. It then points ServerConfig at that port. After each test it closes the helper
 * clients and stops the server. waitUntil runs the Robolectric main looper while polling, so work
 * the app posts there runs during the wait. await and count find frames by their id, and Client is
 * a bare WebSocket peer that plays another member against the same server.
 */
package com.velvetra.demo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvetra.demo.groupcall.GroupCallPresenter;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.SignallingServer;

/**
 * Runs the stand-in server in-process on a free port, points the app at it, and lets a test wait
 * for frames while the main looper runs.
 */
public abstract class CallTestBase {
    protected SignallingServer server;
    /** Every frame that reached the server, in order */
    protected final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Clients made through client(), closed again in stopServer.
     */
    private final List<Client> clients = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Clears the static presenter field by reflection, so a presenter left by an earlier test
        // in the same JVM is not reused.
        Field presenter = GroupCallPresenter.class.getDeclaredField("presenter");
        presenter.setAccessible(true);
        presenter.set(null, null);
        // Resets the call status so each test starts outside a call.
        CallStatusUtil.setCallStatus(Constant.NO_CALL);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Port 0 lets the system pick a free port; the real port is known only once the server has
        // bound it.
        server = new SignallingServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public synchronized void onMessage(WebSocket conn, String message) {
                received.add(JsonParser.parseString(message).getAsJsonObject());
                super.onMessage(conn, message);
            }
        };
        server.start();
        // start binds on the server's own thread, so a positive port means the bind is done.
        waitUntil(() -> server.getPort() > 0);
        // The app's socket URL now names this server's port, so the app under test talks to it.
        ServerConfig.initServer("ws://127.0.0.1:" + server.getPort() + "/", ServerConfig.STUN_SERVER, "");
    }

    @After
    public void stopServer() throws Exception {
        for (Client client : clients) {
            // closeBlocking waits for each close handshake, so no client is still open when the
            // server stops.
            client.closeBlocking();
        }
        // Gives open connections up to 1000 ms to close.
        server.stop(1000);
    }

    /** Runs the main looper until the condition holds, failing after 10 s */
    public static void waitUntil(BooleanSupplier condition) {
        // Deadline of 10 s from now, e.g. start 0 ms gives end 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything posted to the main looper so far; without this, work the app posts
            // to the main thread would not run while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a final idle and condition check, so a condition
            // met at the last moment still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The n-th (from 1) message with this id; waits for it */
    protected static JsonObject await(List<JsonObject> messages, String id, int n) {
        // Waits for at least n matches first, so the get below always finds one.
        waitUntil(() -> count(messages, id) >= n);
        // A stream over a synchronized list needs the list's lock held, because its own locking
        // covers only single calls and server threads may add frames meanwhile.
        synchronized (messages) {
            // With frame ids [a, b, a], n = 2 for "a" skips one "a" and returns the third frame. A
            // frame with no "id" field throws NullPointerException here.
            return messages.stream().filter(m -> id.equals(m.get("id").getAsString())).skip(n - 1)
                    .findFirst().get();
        }
    }

    protected static JsonObject await(List<JsonObject> messages, String id) {
        return await(messages, id, 1);
    }

    protected static int count(List<JsonObject> messages, String id) {
        synchronized (messages) {
            return (int) messages.stream().filter(m -> id.equals(m.get("id").getAsString())).count();
        }
    }

    /** A plain WebSocket client that plays another member; path is "groupcall" or "call" */
    protected Client client(String path) throws InterruptedException {
        Client client = new Client(URI.create("ws://127.0.0.1:" + server.getPort() + "/" + path));
        // Blocks until the handshake ends, so the caller can send right away.
        client.connectBlocking();
        clients.add(client);
        return client;
    }

    protected static class Client extends WebSocketClient {
        /**
         * Filled on the client's own socket thread while tests read it, hence the synchronized
         * list.
         */
        public final List<JsonObject> messages = Collections.synchronizedList(new ArrayList<>());

        Client(URI uri) {
            super(uri);
        }

        /** Sends {id, key: value, ...} with string values */
        public void tell(String id, String... keyValues) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", id);
            // keyValues alternates keys and values, e.g. tell("register", "name", "b") sends
            // {"id":"register","name":"b"}.
            for (int i = 0; i < keyValues.length; i += 2) {
                obj.addProperty(keyValues[i], keyValues[i + 1]);
            }
            send(obj.toString());
        }

        @Override
        public void onMessage(String message) {
            messages.add(JsonParser.parseString(message).getAsJsonObject());
        }

        /**
         * Open, close and error events are ignored; tests only look at messages.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
