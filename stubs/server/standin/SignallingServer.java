/*
 * Stand-in for the signalling server plus media server that the app talks to (the real one cannot
 * be had here). One WebSocket port serves both signalling protocols, JSON text frames named by
 * their "id", chosen by the handshake's path: /groupcall (rooms, members, join/leave, audio/video
 * state, and reconnect, which takes over the name's place in its room, stale socket or not) and
 * /call (one-to-one: names, call, accept/reject, busy, stop). The media server's part is plain: an SDP
 * answer made from the offer it answers, and one ICE candidate of its own after each answer.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignallingServer extends WebSocketServer {
    private static final Gson GSON = new Gson();

    /** A group-call member; attached to its socket while in a room. Gson writes name and state. */
    private static class Member {
        final String name;
        boolean videoEnabled = true, audioEnabled = true;
        final transient String room;
        final transient WebSocket conn;

        Member(String name, String room, WebSocket conn) {
            this.name = name;
            this.room = room;
            this.conn = conn;
        }
    }

    /** A one-to-one user; attached to its socket once registered. peer is set while in a call. */
    private static class User {
        final String name;
        final WebSocket conn;
        String peer, sdpOffer;

        User(String name, WebSocket conn) {
            this.name = name;
            this.conn = conn;
        }
    }

    private final Map<String, Map<String, Member>> rooms = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();

    public SignallingServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        new SignallingServer(new InetSocketAddress("127.0.0.1", port)).start();
    }

    @Override
    public void onStart() {
        System.out.println("Stand-in signalling server on ws://127.0.0.1:" + getPort()
                + "/groupcall and /call");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = conn.getResourceDescriptor();
        if (!path.equals("/groupcall") && !path.equals("/call")) {
            conn.close(CloseFrame.POLICY_VALIDATION, "unknown path " + path);
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String id = str(msg, "id");
        if (conn.getResourceDescriptor().equals("/groupcall")) {
            groupCall(conn, id, msg);
        } else {
            call(conn, id, msg);
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Object who = conn.getAttachment();
        if (who instanceof Member) {
            leave((Member) who);
        } else if (who instanceof User) {
            stop((User) who);
            users.remove(((User) who).name);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    private void groupCall(WebSocket conn, String id, JsonObject msg) {
        Member me = conn.getAttachment();
        switch (id) {
            case "joinRoom":
                join(conn, str(msg, "name"), str(msg, "room"));
                return;
            case "reconnect":
                reconnect(conn, str(msg, "name"), str(msg, "room"));
                return;
        }
        if (me == null) {
            send(conn, json("checkFailed", "message", id + ": not in a room"));
            return;
        }
        switch (id) {
            case "receiveVideoFrom": {
                String sender = str(msg, "sender");
                String sdpAnswer = answer(str(msg, "sdpOffer"));
                send(conn, json("receiveVideoAnswer", "name", sender, "sdpAnswer", sdpAnswer));
                send(conn, json("iceCandidate", "name", sender, "candidate", candidate(sdpAnswer)));
                break;
            }
            case "audioOn":
            case "audioOff":
            case "videoOn":
            case "videoOff":
                if (id.startsWith("audio")) {
                    me.audioEnabled = id.equals("audioOn");
                } else {
                    me.videoEnabled = id.equals("videoOn");
                }
                for (Member other : rooms.get(me.room).values()) {
                    if (other != me) send(other.conn, json(id, "name", me.name));
                }
                break;
            case "leaveRoom":
                leave(me);
                break;
            default: // onIceCandidate: the stand-in media server needs nothing from it
                break;
        }
    }

    private void join(WebSocket conn, String name, String roomName) {
        Map<String, Member> room = rooms.computeIfAbsent(roomName, k -> new LinkedHashMap<>());
        if (room.containsKey(name)) {
            send(conn, json("joinResponse", "response", "rejected",
                    "message", name + " is already in room " + roomName));
            return;
        }
        send(conn, json("existingParticipants", "data", room.values()));
        enter(conn, name, roomName, room);
    }

    /**
     * Accepted while the room exists: the name's old place, whether its socket still looks open or
     * not, is left and its socket closed, and the new member keeps its audio/video state.
     */
    private void reconnect(WebSocket conn, String name, String roomName) {
        Map<String, Member> room = rooms.get(roomName);
        if (room == null) {
            send(conn, json("reconnectResponse", "response", "rejected", "message", "no room " + roomName));
            return;
        }
        Member old = room.get(name);
        if (old != null) {
            leave(old);
            if (old.conn != conn) old.conn.close(CloseFrame.NORMAL, "reconnected");
        }
        room = rooms.computeIfAbsent(roomName, k -> new LinkedHashMap<>());
        send(conn, json("reconnectResponse", "response", "accepted", "data", room.values()));
        Member me = enter(conn, name, roomName, room);
        if (old != null) {
            me.audioEnabled = old.audioEnabled;
            me.videoEnabled = old.videoEnabled;
        }
    }

    private Member enter(WebSocket conn, String name, String roomName, Map<String, Member> room) {
        Member me = new Member(name, roomName, conn);
        conn.setAttachment(me);
        for (Member other : room.values()) {
            send(other.conn, json("newParticipantArrived", "name", name));
        }
        room.put(name, me);
        count(room);
        return me;
    }

    private void leave(Member me) {
        me.conn.setAttachment(null);
        Map<String, Member> room = rooms.get(me.room);
        room.remove(me.name);
        if (room.isEmpty()) rooms.remove(me.room);
        for (Member other : room.values()) {
            send(other.conn, json("participantLeft", "name", me.name));
        }
        count(room);
    }

    private void count(Map<String, Member> room) {
        for (Member m : room.values()) {
            send(m.conn, json("numberOfParticipantsChanged", "currentNumber", room.size()));
        }
    }

    private void call(WebSocket conn, String id, JsonObject msg) {
        User me = conn.getAttachment();
        switch (id) {
            case "register": {
                String name = str(msg, "name");
                if (users.containsKey(name)) {
                    send(conn, json("registerResponse", "response", "rejected",
                            "message", name + " is already registered"));
                    break;
                }
                me = new User(name, conn);
                users.put(name, me);
                conn.setAttachment(me);
                send(conn, json("registerResponse", "response", "accepted"));
                break;
            }
            case "call": {
                String to = str(msg, "to");
                User callee = users.get(to);
                if (callee == null) {
                    send(conn, json("callResponse", "response", "rejected",
                            "message", to + " is not registered"));
                } else if (callee.peer != null || me.peer != null) {
                    send(conn, json("callResponse", "response", "busy",
                            "message", (me.peer != null ? me.name : to) + " is already in a call"));
                } else {
                    me.peer = callee.name;
                    me.sdpOffer = str(msg, "sdpOffer");
                    callee.peer = me.name;
                    send(conn, json("callResponse", "response", "waiting"));
                    send(callee.conn, json("incomingCall", "from", me.name));
                }
                break;
            }
            case "incomingCallResponse": {
                User caller = users.get(str(msg, "from"));
                if (caller == null || !me.name.equals(caller.peer)) break; // the caller stopped meanwhile
                if ("accept".equals(str(msg, "callResponse"))) {
                    String calleeAnswer = answer(str(msg, "sdpOffer"));
                    send(conn, json("startCommunication", "sdpAnswer", calleeAnswer));
                    send(conn, json("iceCandidate", "candidate", candidate(calleeAnswer)));
                    String callerAnswer = answer(caller.sdpOffer);
                    send(caller.conn, json("callResponse", "response", "accepted",
                            "sdpAnswer", callerAnswer));
                    send(caller.conn, json("iceCandidate", "candidate", candidate(callerAnswer)));
                } else {
                    send(caller.conn, json("callResponse", "response", "rejected",
                            "message", me.name + " rejected the call"));
                    caller.peer = null;
                    me.peer = null;
                }
                break;
            }
            case "stop":
                stop(me);
                break;
            default: // onIceCandidate: the stand-in media server needs nothing from it
                break;
        }
    }

    private void stop(User me) {
        if (me.peer == null) return;
        User other = users.get(me.peer);
        other.peer = null;
        me.peer = null;
        send(other.conn, json("stopCommunication"));
    }

    /** The answer to an offer: its lines, directions mirrored, minus the offerer's streams and candidates. */
    private static String answer(String offer) {
        StringBuilder sdp = new StringBuilder();
        for (String line : offer.split("\r?\n")) {
            // With the offer's ssrc and msid lines dropped, the answer announces no stream of its
            // own, so no media ever flows from here. A real media server's answer describes the
            // streams it actually sends.
            if (line.startsWith("a=ssrc") || line.startsWith("a=msid:")
                    || line.startsWith("a=candidate")) continue;
            switch (line) {
                case "a=sendonly": line = "a=recvonly"; break;
                case "a=recvonly": line = "a=sendonly"; break;
                case "a=setup:actpass": line = "a=setup:active"; break;
            }
            sdp.append(line).append("\r\n");
        }
        return sdp.toString();
    }

    /** The media server's own host candidate, for the first media section of the answer. */
    private JsonObject candidate(String sdp) {
        String section = sdp.substring(sdp.indexOf("\nm=") + 1).split("\r\nm=")[0];
        Matcher mid = Pattern.compile("a=mid:(\\S+)").matcher(section);
        JsonObject c = new JsonObject();
        // The candidate is fixed: the loopback address, this WebSocket port and one constant
        // priority. A real media server gathers its candidates from its own interfaces and media
        // ports, often sending several per answer.
        c.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + getPort() + " typ host");
        c.addProperty("sdpMid", mid.find() ? mid.group(1) : section.substring(2, section.indexOf(' ')));
        c.addProperty("sdpMLineIndex", 0);
        return c;
    }

    private static String str(JsonObject msg, String key) {
        return msg.has(key) ? msg.get(key).getAsString() : null;
    }

    /** A message with id and the given key/value pairs. */
    private static JsonObject json(String id, Object... keyValues) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        }
        return o;
    }

    private static void send(WebSocket conn, JsonObject msg) {
        if (conn.isOpen()) conn.send(msg.toString());
    }
}
