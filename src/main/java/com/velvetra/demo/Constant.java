/*
 * Gathers the app's shared constants: user-facing call status text, integer call and socket
 * states, key names, and broadcast action strings for socket, call-response and media-toggle
 * events. All are compile-time constants, so a sender and a receiver that use the same name also
 * get the same value. Each action string starts with the package name and differs from every other
 * one, which keeps one event from being taken for another.
 */
package com.velvetra.demo;

/**
 * Constant For App
 */

public class Constant {

    /**
     * These are display text, not keys or actions, so editing them changes only what the user
     * reads.
     */
    public static final String CALLING_STATUS_WAITING = "正在等待对方接受视频通话...";
    public static final String CALLING_STATUS_RINGING = "邀请您进行通话...";

    /**
     * Call states are plain ints. NO_CALL is the starting value of the status held in
     * CallStatusUtil, and the three values must stay distinct for equality checks to tell them
     * apart.
     */
    public static final int NO_CALL = 0;
    public static final int PROCESSING_CALL = 1;
    public static final int IN_CALL = 2;

    /**
     * These are key names rather than data: a value stored under one must be read back with the
     * same constant.
     */
    public static final String CALLING_DURATION = "CALLING_DURATION";
    public static final String USERNAME = "userName";
    public static final String USERCODE = "userCode";
    public static final String PASSWORD = "passWord";
    public static final String INTENT = "intent";
    //Broadcast
    public static final String BROADCAST_SOCKET_CONNECTED = "com.velvetra.demo.SOCKET_CONNECTED";
    public static final String BROADCAST_SOCKET_CLOSED = "com.velvetra.demo.SOCKET_CLOSED";
    public static final String BROADCAST_SOCKET_RECONNECT = "com.velvetra.demo.SOCKET_RECONNECT";

    public static final String BROADCAST_SOCKET_ERROR = "com.velvetra.demo.SOCKET_ERROR";
    public static final String BROADCAST_SOCKET_NET_FLUCTUATION = "com.velvetra.demo.SOCKET_NET_FLUCTUATION";
    // a.k.a Response: from server side
    public static final String BROADCAST_SOCKET_INCOMING_CALL = "com.velvetra.demo.SOCKET_INCOMING_CALL";
    /**
     * Each kind of server answer to a call has its own action, so a receiver can tell the outcomes
     * apart by the intent action alone.
     */
    public static final String BROADCAST_SOCKET_CALL_RESPONSE_SUCCESS = "com.velvetra.demo.SOCKET_RESPONSE_SUCCESS";
    public static final String BROADCAST_SOCKET_CALL_RESPONSE_REJECTED = "com.velvetra.demo.SOCKET_RESPONSE_REJECTED";
    public static final String BROADCAST_SOCKET_CALL_RESPONSE_WAITING = "com.velvetra.demo.SOCKET_RESPONSE_WAITING";
    public static final String BROADCAST_SOCKET_CALL_RESPONSE_BUSY = "com.velvetra.demo.SOCKET_RESPONSE_BUSY";

    public static final String BROADCAST_SOCKET_START_COMMUNICATION = "com.velvetra.demo.SOCKET_START_COMMUNICATION";
    public static final String BROADCAST_SOCKET_STOP_COMMUNICATION = "com.velvetra.demo.SOCKET_STOP_COMMUNICATION";

    // From client side
    public static final String BROADCAST_SOCKET_CANCEL_CALL = "com.velvetra.demo.SOCKET_CANCEL_CALL";
    // a.k.a process call: from server side
    public static final String BROADCAST_SOCKET_INCOMING_CALL_CANCELLED = "com.velvetra.demo.SOCKET_INCOMING_CALL_CANCELLED";
    public static final String BROADCAST_SOCKET_STOP_CALL = "com.velvetra.demo.SOCKET_STOP_CALL";

    public static final String BROADCAST_SOCKET_JOIN_ROOM_REJECTED = "com.velvetra.demo.SOCKET_JOIN_ROOM_REJECTED";
    public static final String BROADCAST_SOCKET_BUSY_CALL = "com.velvetra.demo.SOCKET_BUSY_CALL";
    // a,k,a status call: from server side
    public static final String BROADCAST_SOCKET_VIDEO_ON = "com.velvetra.demo.SOCKET_VIDEO_ON";
    public static final String BROADCAST_SOCKET_VIDEO_OFF = "com.velvetra.demo.SOCKET_VIDEO_OFF";
    public static final String BROADCAST_SOCKET_AUDIO_ON = "com.velvetra.demo.SOCKET_AUDIO_ON";
    public static final String BROADCAST_SOCKET_AUDIO_OFF = "com.velvetra.demo.SOCKET_AUDIO_OFF";


    // Server Authentication failed
    public static final String SERVER_AUTH_FAILED = "com.velvetra.demo.SERVER_AUTH_FAILED";


    // People, operation
    public static final String ONE2ONE_PEER = "PEER"; // Peer info
    /**
     * This key pairs with the int values below: ONE2ONE_OPERATION_CALL is 0 and
     * ONE2ONE_OPERATION_RING is 1.
     */
    public static final String ONE2ONE_OPERATION = "OPERATION"; // Operation of peers
    public static final int ONE2ONE_OPERATION_CALL = 0; // Operation of peers
    public static final int ONE2ONE_OPERATION_RING = 1; // Operation of peers
    public static final String ONE2ONE_PERMISSION_NOT_GRANTED = "com.velvetra.demo.ONE2ONE_PERMISSION_NOT_GRANTED";

    // server status
    public static final String SOCKET_CONNECT_STATUS = "SOCKET_CONNECT_STATUS"; // Result of server status
    /**
     * These are the values for the SOCKET_CONNECT_STATUS key: 0 means connected and 1 means not
     * connected, the reverse of reading 0 as false.
     */
    public static final int SOCKET_CONNECTED = 0; //Connected
    public static final int SOCKET_NOT_CONNECTED = 1; //Not connect
}
