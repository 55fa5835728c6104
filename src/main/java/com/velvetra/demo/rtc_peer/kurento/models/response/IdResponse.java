/*
 * Maps the id string of an incoming server message to a constant, covering the messages of both
 * the group call and the one-to-one call, so a handler can switch on it instead of comparing
 * strings.
 */
package com.velvetra.demo.rtc_peer.kurento.models.response;

/**
 * The server message ids of both protocols; UNKNOWN for any other id.
 */
public enum IdResponse {
    EXISTING_PARTICIPANTS("existingParticipants"),
    JOIN_RESPONSE("joinResponse"),
    NEW_PARTICIPANT_ARRIVED("newParticipantArrived"),
    PARTICIPANT_LEFT("participantLeft"),
    RECEIVE_VIDEO_ANSWER("receiveVideoAnswer"),
    ICE_CANDIDATE("iceCandidate"),
    AUDIO_ON("audioOn"),
    AUDIO_OFF("audioOff"),
    VIDEO_ON("videoOn"),
    VIDEO_OFF("videoOff"),
    NUMBER_OF_PARTICIPANTS_CHANGED("numberOfParticipantsChanged"),
    CHECK_FAILED("checkFailed"),
    RECONNECT_RESPONSE("reconnectResponse"),
    REGISTER_RESPONSE("registerResponse"),
    CALL_RESPONSE("callResponse"),
    INCOMING_CALL("incomingCall"),
    START_COMMUNICATION("startCommunication"),
    STOP_COMMUNICATION("stopCommunication"),
    /**
     * UNKNOWN has no id string, so from never matches it by value and returns it only as the
     * fallback.
     */
    UNKNOWN(null);

    private final String id;

    IdResponse(String id) {
        this.id = id;
    }

    /**
     * Linear scan with exact, case-sensitive matching; a null or unlisted id gives UNKNOWN, e.g.
     * "joinresponse" does not match JOIN_RESPONSE.
     */
    public static IdResponse from(String id) {
        for (IdResponse value : values()) {
            if (value.id != null && value.id.equals(id)) return value;
        }
        return UNKNOWN;
    }
}
