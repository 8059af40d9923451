package com.oracle.microtx.e2e.xa;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Issue job 2: @Transactional scopes on microTxTransactionManager. Each scope level calls the participant
 * with the tag and its depth; gtrids are shown as G (the first) and H (another one).
 */
class XaTransactionalTest extends XaTestBase {

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "REQUIRED|in G; inserted; after none|1,0",
            "REQUIRED!|in G; IllegalStateException: body failed; after none|0,0",
            "REQUIRED!/REQUIRES_NEW|in G; in H; back G; IllegalStateException: body failed; after none|0,1",
            "MANDATORY|MicroTxTransactionException: Called outside of Transaction; after none|0,0",
            "REQUIRED/NEVER|in G; MicroTxTransactionException: Called inside Transaction context; after none|0,0",
            "NESTED|MicroTxTransactionException: Nested not supported; after none|0,0",
            "SUPPORTS|in none; inserted; after none|1,0",
            // a joining scope leaves the end to the scope that began the transaction; its rollback marks it
            "REQUIRED/SUPPORTS|in G; in G; back G; inserted; after none|1,1",
            "REQUIRED!/REQUIRED|in G; in G; back G; IllegalStateException: body failed; after none|0,0",
            "REQUIRED?/MANDATORY!|in G; in G; back G; MicroTxTransactionException: Transaction marked as rollback only; after none|0,0",
            // the inner transaction fails at its commit; the outer one goes on and commits
            "REQUIRED?/REQUIRES_NEW?/MANDATORY!|in G; in H; in H; back H; back G; caught; after none|1,0",
            "REQUIRED!/NOT_SUPPORTED|in G; in none; back G; IllegalStateException: body failed; after none|0,1"})
    void scopesBeginJoinSuspendOrRefuse(String scopes, String expected, String rows) throws Exception {
        String tag = tag();
        String[] out = http.postForObject("/xa-test/tx?scopes={s}&tag={t}", null, String[].class, scopes, tag);
        List<String> gtrids = new ArrayList<>();
        String shown = String.join("; ", Arrays.stream(out).map(line -> {
            String[] words = line.split(" ", 2);
            if (words.length < 2 || !words[1].matches("[0-9a-f-]{36}")) {
                return line;
            }
            if (!gtrids.contains(words[1])) {
                gtrids.add(words[1]);
            }
            return words[0] + " " + "GH".charAt(gtrids.indexOf(words[1]));
        }).toList());
        assertThat(shown).isEqualTo(expected);
        assertThat(rows(tag + 0) + "," + rows(tag + 1)).isEqualTo(rows);
    }
}
