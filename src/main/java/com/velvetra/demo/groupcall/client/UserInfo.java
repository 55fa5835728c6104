/*
 * Holds one member's name and whether their video and audio are on; the constructor sets all three
 * values, and the three getters only read them afterwards.
 */
package com.velvetra.demo.groupcall.client;

/**
 * A room member as the group-call server lists it in existingParticipants.data.
 */
public class UserInfo {
    private String name;
    private boolean videoEnabled;
    private boolean audioEnabled;

    public UserInfo(String name, boolean videoEnabled, boolean audioEnabled) {
        this.name = name;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
    }

    public String getName() {
        return name;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }
}
