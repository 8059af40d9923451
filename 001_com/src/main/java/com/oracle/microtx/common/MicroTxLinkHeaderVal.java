/*
 * Assembles the text of one Link header value: the Builder's setters collect the URI, the rel and
 * named parameters in any order, build() hands them to the value, and toString() renders them each
 * time it is called.
 */
package com.oracle.microtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One value of a Link header, rendered as {@code <uri>; rel="..."; name="value"} with the
 * parameters in the order they were added, e.g.
 * {@code <http://p/tcc>; rel="https://otmm.oracle.com/tcc-participant"; timeLimit="30000"}.
 */
public class MicroTxLinkHeaderVal {

    private final String baseUri;
    private final String rel;
    private final Map<String, String> params;

    private MicroTxLinkHeaderVal(Builder builder) {
        this.baseUri = builder.baseUri;
        this.rel = builder.rel;
        this.params = builder.params;
    }

    @Override
    public String toString() {
        // Parts go in unescaped; an unset baseUri or rel prints as null, as in <null>; rel="null".
        StringBuilder link = new StringBuilder("<").append(baseUri).append(">; rel=\"").append(rel).append('"');
        params.forEach((name, value) -> link.append("; ").append(name).append("=\"").append(value).append('"'));
        return link.toString();
    }

    public static class Builder {
        private String baseUri;
        private String rel;
        /**
         * A LinkedHashMap fixes the rendered order to first insertion; adding a name twice keeps
         * its first place but the last value.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder baseUri(String baseUri) {
            this.baseUri = baseUri;
            return this;
        }

        public Builder rel(String rel) {
            this.rel = rel;
            return this;
        }

        public Builder param(String name, String value) {
            params.put(name, value);
            return this;
        }

        public MicroTxLinkHeaderVal build() {
            return new MicroTxLinkHeaderVal(this);
        }
    }
}
