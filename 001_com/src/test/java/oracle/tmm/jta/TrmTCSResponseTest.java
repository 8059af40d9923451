/*
 * Checks that getException uses the value of a JSON error field as the message and keeps any other
 * body whole as the message.
 */
package oracle.tmm.jta;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class TrmTCSResponseTest {

    @Test
    void errorBodyBecomesTheExceptionMessageAndOtherBodiesStayAsTheyAre() {
        assertThat(TrmTCSResponse.getException("{\"error\": \"prepare failed for rm1\"}").getMessage())
                .isEqualTo("prepare failed for rm1");
        assertThat(TrmTCSResponse.getException("Service Unavailable").getMessage()).isEqualTo("Service Unavailable");
        assertThat(TrmTCSResponse.getException("{\"status\": \"Rolledback\"}").getMessage())
                .isEqualTo("{\"status\": \"Rolledback\"}");
    }
}
