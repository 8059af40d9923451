/*
 * Jackson-bound holder for a coordinator health response, carrying a version, a start time and a
 * status string for each coordinator type. The public fields carry the @JsonProperty names. Every
 * accessor, and isLraMicroTxCoordinator, is marked @JsonIgnore, so none of them is treated as a
 * JSON property of its own.
 */
package com.oracle.microtx.lra;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MicroTxCoordinatorHealthData {

    @JsonProperty("version")
    public String version;

    @JsonProperty("started")
    public String started;

    @JsonProperty("coordinators")
    public Coordinators coordinators;

    MicroTxCoordinatorHealthData() {
    }

    public static class Coordinators {
        @JsonProperty("xaCoordinator")
        public String xaCoordinator;
        @JsonProperty("lraCoordinator")
        public String lraCoordinator;
        @JsonProperty("tccCoordinator")
        public String tccCoordinator;

        @JsonIgnore
        public String getXaCoordinator() {
            return xaCoordinator;
        }

        @JsonIgnore
        public void setXaCoordinator(String xaCoordinator) {
            this.xaCoordinator = xaCoordinator;
        }

        @JsonIgnore
        public String getLraCoordinator() {
            return lraCoordinator;
        }

        @JsonIgnore
        public void setLraCoordinator(String lraCoordinator) {
            this.lraCoordinator = lraCoordinator;
        }

        @JsonIgnore
        public String getTccCoordinator() {
            return tccCoordinator;
        }

        @JsonIgnore
        public void setTccCoordinator(String tccCoordinator) {
            this.tccCoordinator = tccCoordinator;
        }
    }

    @JsonIgnore
    public boolean isLraMicroTxCoordinator() {
        // This is true only for the exact, case-sensitive value "Healthy". A response without a
        // "coordinators" object, or with "healthy", gives false.
        if (coordinators != null && "Healthy".equals(coordinators.lraCoordinator)) {
            return true;
        }
        return false;
    }
}
