/*
 * A Runnable task that deletes, in one DELETE statement, the LLR_COMMIT_RECORD rows whose GTRID is
 * in the given set. SQL failures are logged with their message only and never reach the caller.
 */
package oracle.tmm.jta.nonxa.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncLLRCommitRecordDeletion implements Runnable {
    private DataSource nonXADataSource;
    private Set<String> gtridList;
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncLLRCommitRecordDeletion.class);
    /**
     * The lock is static, so every instance in the JVM shares it and only one delete runs at a
     * time.
     */
    private static final Object COUNT_LOCK = new Object();

    public AsyncLLRCommitRecordDeletion(DataSource nonXADataSource, Set<String> gtridList) {
        this.nonXADataSource = nonXADataSource;
        this.gtridList = gtridList;
    }

    @Override
    public void run() {
        try {

                synchronized (COUNT_LOCK) {
                    Connection conn = nonXADataSource.getConnection();
                    // The placeholder count comes from gtridList.size(), so the set must not
                    // change before binding. Three ids give "IN (?,?,?)", and an empty set gives
                    // "IN ()".
                    String deleteQuery = "DELETE FROM LLR_COMMIT_RECORD WHERE GTRID In (" + String.join(",", Collections.nCopies(gtridList.size(), "?")) + ")";
                    try (PreparedStatement deleteStatement = conn.prepareStatement(deleteQuery)) {
                        // One parameter for each gtrid of the set.
                        int index = 1;
                        for (String gtrid : gtridList) {
                            deleteStatement.setString(index++, gtrid);
                        }
                        deleteStatement.executeUpdate();
                    } finally {
                        // Closes the connection even when preparing or executing the statement
                        // throws.
                        conn.close();
                    }
                }
        } catch (SQLException e) {

            LOGGER.error(e.getMessage());
        }
    }

}
