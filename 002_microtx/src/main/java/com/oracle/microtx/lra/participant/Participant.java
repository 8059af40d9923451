/*
 * Optional endpoint URIs for a participant's six callbacks, each of which may be empty.
 */
package com.oracle.microtx.lra.participant;

import java.net.URI;
import java.util.Optional;

public interface Participant {

    Optional<URI> compensate();
    Optional<URI> complete();
    Optional<URI> forget();
    Optional<URI> leave();
    Optional<URI> after();
    Optional<URI> status();
}
