/*
 * One flat shape covers every server message: each message fills only the fields it has. The id
 * and response strings are turned into enum constants on each call to their getters.
 */
package com.velvetra.demo.rtc_peer.kurento.models.response;

import com.velvetra.demo.groupcall.client.UserInfo;
import com.velvetra.demo.rtc_peer.kurento.models.CandidateModel;

import java.util.List;

/**
 * Any server message of either protocol, read by Gson; a field the message lacks stays null/0.
 */
public class ServerResponse {
    /**
     * Kept as the raw string so an id not in IdResponse still parses; getIdRes then gives UNKNOWN.
     */
    private String id;
    private String response;
    private String name;
    private String from;
    private List<UserInfo> data;
    private String sdpAnswer;
    private CandidateModel candidate;
    private int currentNumber;
    private String message;

    /**
     * Mapped on every call, not cached; a message without an id gives UNKNOWN.
     */
    public IdResponse getIdRes() {
        return IdResponse.from(id);
    }

    /**
     * Matching ignores case, e.g. "accepted" gives ACCEPTED; a missing response gives UNKNOWN.
     */
    public TypeResponse getTypeRes() {
        return TypeResponse.from(response);
    }

    public String getName() {
        return name;
    }

    public String getFrom() {
        return from;
    }

    public List<UserInfo> getData() {
        return data;
    }

    public String getSdpAnswer() {
        return sdpAnswer;
    }

    public CandidateModel getCandidate() {
        return candidate;
    }

    public int getCurrentNumber() {
        return currentNumber;
    }

    public String getMessage() {
        return message;
    }
}
