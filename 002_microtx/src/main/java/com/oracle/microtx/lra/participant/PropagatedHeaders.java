package com.oracle.microtx.lra.participant;

import com.oracle.microtx.lra.common.TransactionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The headers that travel on to the coordinator and to the services called next: those whose
 * names start with one of the configured prefixes, and the transaction token. Names are matched
 * without regard to case and kept as given.
 */
public class PropagatedHeaders {

    private static final String TOKEN = TransactionUtils.ORACLE_TMM_TX_TOKEN.toLowerCase(Locale.ROOT);

    private final boolean active;
    private final Set<String> prefixes;
    private final Map<String, List<String>> headers = new HashMap<>();

    /**
     * @param prefixes header name prefixes to propagate; null propagates only the token
     */
    public PropagatedHeaders(Collection<String> prefixes) {
        this(true, prefixes);
    }

    private PropagatedHeaders(boolean active, Collection<String> prefixes) {
        this.active = active;
        this.prefixes = prefixes == null ? Set.of()
                : prefixes.stream().map(p -> p.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    }

    /**
     * Carries no header, whatever is scanned.
     */
    public static PropagatedHeaders noop() {
        return new PropagatedHeaders(false, null);
    }

    /**
     * Keeps those of the given headers that are to travel on. A header kept before is replaced by
     * the new values.
     */
    public void scan(Map<String, List<String>> headers) {
        if (!active) {
            return;
        }
        headers.forEach((name, values) -> {
            String lowerName = name.toLowerCase(Locale.ROOT);
            if (lowerName.equals(TOKEN) || prefixes.stream().anyMatch(lowerName::startsWith)) {
                this.headers.put(name, values);
            }
        });
    }

    public Map<String, List<String>> toMap() {
        return Collections.unmodifiableMap(headers);
    }
}
