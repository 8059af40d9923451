/*
 * Declares what a coordinator client must do for an LRA: start one, optionally under a parent,
 * join a participant, cancel, close, query status and leave. Each call takes the PropagatedHeaders
 * that go with it. Subclasses also share one static coordinator type and a helper that renders a
 * participant's callback URIs as a single Link header value.
 */
package com.oracle.microtx.lra.coordinator;

import com.oracle.microtx.lra.participant.Participant;
import com.oracle.microtx.lra.participant.PropagatedHeaders;

import java.net.URI;
import java.util.Optional;
import java.util.StringJoiner;

/**
 * The calls an LRA coordinator answers. The coordinator type is shared by every client and stays
 * NOT_VALIDATED until a health check has answered.
 */
public abstract class AbstractCoordinatorClient {

    /**
     * NOT_VALIDATED is the value until a health answer sets it; that answer decides which of the
     * other two is set.
     */
    public enum CoordinatorType {
        MICROTX_COORDINATOR,
        OTHER_COORDINATOR,
        NOT_VALIDATED
    }

    /**
     * Static, so there is one value for the whole JVM and all client instances; tests reset it
     * through reflection.
     */
    protected static CoordinatorType coordinatorType = CoordinatorType.NOT_VALIDATED;

    public static CoordinatorType getCoordinatorType() {
        return coordinatorType;
    }

    public abstract URI start(String clientID, PropagatedHeaders propagatedHeaders, long timelimit);

    /**
     * A parent LRA URI lets the new LRA start under an existing one.
     */
    public abstract URI start(URI parentLRA, String clientID, PropagatedHeaders propagatedHeaders, long timelimit);

    public abstract Optional<URI> join(URI lraId, PropagatedHeaders propagatedHeaders, long timeLimit, Participant participant);

    public abstract void cancel(URI lraId, PropagatedHeaders propagatedHeaders);

    public abstract void close(URI lraId, PropagatedHeaders propagatedHeaders);

    public abstract String status(URI lraId, PropagatedHeaders propagatedHeaders);

    public abstract void leave(URI lraId, PropagatedHeaders propagatedHeaders, Participant participant);

    /**
     * The participant's callback URIs as one Link header value, e.g.
     * {@code <http://host/orders/complete>; rel="complete",<http://host/orders/compensate>; rel="compensate"}.
     * Callbacks the participant lacks are left out.
     */
    protected String compensatorLinks(Participant participant) {
        // Values are joined with commas only, so a participant with no callbacks gives an empty
        // string. The statements below fix the order as complete, compensate, status, forget,
        // after, leave.
        StringJoiner links = new StringJoiner(",");
        participant.complete().ifPresent(uri -> links.add(link(uri, "complete")));
        participant.compensate().ifPresent(uri -> links.add(link(uri, "compensate")));
        participant.status().ifPresent(uri -> links.add(link(uri, "status")));
        participant.forget().ifPresent(uri -> links.add(link(uri, "forget")));
        participant.after().ifPresent(uri -> links.add(link(uri, "after")));
        participant.leave().ifPresent(uri -> links.add(link(uri, "leave")));
        return links.toString();
    }

    private static String link(URI uri, String rel) {
        return "<" + uri + ">; rel=\"" + rel + "\"";
    }
}
