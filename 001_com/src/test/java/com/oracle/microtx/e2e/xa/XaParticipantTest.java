package com.oracle.microtx.e2e.xa;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Issue jobs 3 and 6: participants enlisting PostgreSQL through the library's connection beans. */
class XaParticipantTest extends XaTestBase {

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            // two rmids in one transaction: the stand-in prepares both branches, then commits them
            "begin,call,call:xa-test-ds2,commit|2",
            // the second request to the same participant joins the branch of the first
            "begin,call,call,commit|2",
            // the initiator enlists a resource of its own beside the participant's
            "begin-enlist,own:xa-test-ds2,call,commit|2",
            "begin-enlist,own:xa-test-ds2,call,rollback|0",
            // microTxXAConnection hands out the enlisted XAConnection
            "begin,call-xa,commit|1"})
    void enlistedWorkEndsWithTheTransaction(String steps, int rows) throws Exception {
        String tag = tag();
        assertThat(steps(steps, tag)).noneMatch(line -> line.contains("Exception"));
        assertThat(rows(tag)).isEqualTo(rows);
    }

    @Test
    void anUnknownDataSourceNameIsRefusedAndNothingIsWritten() throws Exception {
        String tag = tag();
        assertThat(steps("begin-enlist,own:noSuchDs,commit", tag).get(1)).contains("The DataSource name noSuchDs");
        assertThat(rows(tag)).isZero();
    }

    @Test
    void theEnlistedXidIsTheTransactionsAndRegistersASynchronization() {
        List<String> out = steps("begin,sync,rollback", tag());
        String gtrid = out.get(0).substring("begin=".length());
        assertThat(out.get(1)).matches("sync=" + gtrid + " 0 [0-9a-f]{32}; registered");
    }

    @Test
    void outsideATransactionTheConnectionCommitsOnItsOwnAndThereIsNoXid() throws Exception {
        String tag = tag();
        assertThat(http.postForObject("/xa-test/rows?tag={t}", null, String.class, tag)).isEqualTo("inserted");
        assertThat(rows(tag)).isEqualTo(1);
        assertThat(http.postForObject("/xa-test/sync", null, String.class)).isEqualTo("No active transaction present; "
                + "Failed to register transaction events. Current thread is not within transaction context.");
    }
}
