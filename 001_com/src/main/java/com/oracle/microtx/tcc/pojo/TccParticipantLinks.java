/*
 * Mutable holder pairing a participant URI with a time limit, filled either through the
 * two-argument constructor or through setters; both fields are also public.
 */
package com.oracle.microtx.tcc.pojo;

import java.net.URI;

public class TccParticipantLinks {
    public URI participantUri;

    /**
     * A boxed Long, so it stays null after the no-argument constructor until a value is set.
     */
    public Long timelimit;

    public TccParticipantLinks() {
    }

    public TccParticipantLinks(URI participantUri, Long timelimit) {
        this.participantUri = participantUri;
        this.timelimit = timelimit;
    }

    public URI getParticipantUri() {
        return participantUri;
    }

    public void setParticipantUri(URI participantUri) {
        this.participantUri = participantUri;
    }

    public Long getTimelimit() {
        return timelimit;
    }

    public void setTimelimit(Long timelimit) {
        this.timelimit = timelimit;
    }
}
