package com.velvetra.demo;

public class ServerConfig {
    private static String SIGNAL_SERVER = ""; // Socket server
    public static String STUN_SERVER = ""; //Stun server

    public static String TURN_SERVER = ""; //Turn server
    public static String TURN_USERNAME = ""; //Username
    public static String TURN_PASSWORD = "";  //Password

    /**
     * @param signal Socket server
     * @param stun   Stun server
     * @param turn   Turn server, username and password separated by commas
     */
    public static void initServer(String signal, String stun, String turn) {
        SIGNAL_SERVER = signal;
        STUN_SERVER = stun;
        // Expects exactly server,user,password. Any other count of parts leaves the earlier TURN
        // values in place, and "t,u," yields only 2 parts because split drops trailing empty
        // strings. A null turn throws.
        String[] strings = turn.split(",");
        if (strings.length == 3) {
            TURN_SERVER = strings[0];
            TURN_USERNAME = strings[1];
            TURN_PASSWORD = strings[2];
        }
    }

    public static String getCallUrl() {
        // This is plain concatenation, so signal needs its own trailing slash: "x/" gives
        // "x/call". Before initServer it gives just "call".
        return SIGNAL_SERVER + "call";
    }

    public static String getGroupCallUrl() {
        return SIGNAL_SERVER + "groupcall";
    }

    public static boolean isEmpty(String value){
        return value == null || value.length() == 0;
    }
}
