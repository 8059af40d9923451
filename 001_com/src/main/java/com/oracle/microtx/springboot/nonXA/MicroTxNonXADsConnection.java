/*
 * Runs the non-XA branch of a transaction as a local transaction on a JDBC connection from a
 * static data source. init opens a connection with autocommit off, keys it by the global
 * transaction id in a static map and stores a context for it. commit or rollback looks that
 * connection up, finishes the work, then remove closes it, drops it and clears the store. With LLR
 * support, commit first writes a row to LLR_COMMIT_RECORD on the same connection, so the record
 * commits with the work. An in-memory list of those records drives periodic asynchronous deletion
 * of old rows, and recover returns the rows still within the interval. setNonXADataSource must be
 * called before init or recover.
 */
package com.oracle.microtx.springboot.nonXA;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;
import javax.transaction.xa.Xid;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.nonxa.internal.AsyncLLRCommitRecordDeletion;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;
import oracle.tmm.jta.nonxa.internal.TrmNonXAInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MicroTxNonXADsConnection implements TrmNonXAInstance{

  @Autowired
  MicroTxXaTxnStoreService microTxXaTxnStoreService;
  
  /**
   * Shared by every instance; while it is null, init throws.
   */
  private static DataSource nonXADataSource = null;
  /**
   * Two worker threads run the asynchronous deletions of expired commit-record rows.
   */
  private static ExecutorService executor = Executors.newFixedThreadPool(2);
  /**
   * Starts at 0, so the first LLR commit always sweeps, finds no record at or before time 0, and
   * only sets the sweep time.
   */
  private static long lastSweepTime = 0L;
  /**
   * Keyed by the global transaction id decoded with the platform charset; shared across all
   * threads and instances.
   */
  private static Map<String, Connection>nonXADsConnectionsMap = new ConcurrentHashMap<>();
  private static final Logger LOGGER =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Appended by commit under the class lock and replaced wholesale by loadLlrCommitRecord.
   */
  private static LinkedList<CommitRecord> inMemoryCommitRecordList = new LinkedList<CommitRecord>();
  
  public static void setNonXADataSource(DataSource ds) {
    nonXADataSource = ds;
  }

  public static DataSource getNonXADataSource() {
    return nonXADataSource;
  }

  
  /**
   * Reuses the connection already mapped for this global transaction id if there is one; otherwise
   * opens, configures and maps a new one. Either way it stores a non-XA context in the store.
   */
  @Override
  public void init(TrmXid xid, String requestId) throws NonXAException {
    if (nonXADataSource == null) {
      throw new NonXAException("Nonxa datasource is not set. Getting non xa ds connection failed for the given XID:" + xid);
    } else {
      // A later enlistment in the same transaction goes on with the connection already held for it.
      Connection held = nonXADsConnectionsMap.get(new String(xid.getGlobalTransactionId()));
      if (held != null) {
        microTxXaTxnStoreService.setNonXaContext(new TrmNonXAContext(xid, held));
        return;
      }
      Connection conn = null;
      try {
        conn = nonXADataSource.getConnection();
        conn.setAutoCommit(false);
        conn.setSavepoint();
        if (requestId != null && !requestId.isEmpty()) {
          // The request id is cut to 64 characters before being set as the connection's
          // OCSID.CLIENTID client info; a 100-character id keeps only its first 64.
          final int MAX_OCSID_CLIENTID_LENGTH = 64;
          Properties prop = new Properties();
          prop.setProperty("OCSID.CLIENTID", requestId.substring(0, Math.min(requestId.length(), MAX_OCSID_CLIENTID_LENGTH)));
          conn.setClientInfo(prop);
        }
        // The connection is mapped before the context is stored, so commit, rollback and remove
        // can find it by the same gtrid string.
        nonXADsConnectionsMap.put(new String(xid.getGlobalTransactionId()), conn);
        TrmNonXAContext context = new TrmNonXAContext(xid, conn);
        microTxXaTxnStoreService.setNonXaContext(context);
        
      } catch (SQLException e) {
        // A connection obtained before the failure goes back to the pool.
        if (conn != null) {
          try {
            conn.close();
          } catch (SQLException closeFailure) {
            LOGGER.error("Error while closing the non xa datasource connection:" + closeFailure.getLocalizedMessage());
          }
        }
        throw new NonXAException("Exception while getting non xa ds connection:" + e.getMessage());
      }
    }
  }
  
  /**
   * Reads every row into a new list and swaps it in only after the whole read succeeds, so on
   * failure the previous list stays. DATE_COMMITED must parse with Timestamp.valueOf (yyyy-mm-dd
   * hh:mm:ss[.f…]); otherwise an IllegalArgumentException escapes uncaught.
   */
  public static void loadLlrCommitRecord(DataSource nonXADataSource) throws SQLException {
    LinkedList<CommitRecord> inMemoryRecords = new LinkedList<CommitRecord>();
    Connection conn = null;
    try {
      try {
        conn = nonXADataSource.getConnection();
        String query = "SELECT * FROM LLR_COMMIT_RECORD";
        try(PreparedStatement statement = conn.prepareStatement(query);
            ResultSet dataSet = statement.executeQuery()) {
          while (dataSet.next()) {
            CommitRecord databaseRecord =
                new CommitRecord(dataSet.getString("GTRID"), Timestamp.valueOf(dataSet.getString("DATE_COMMITED")));
            inMemoryRecords.add(databaseRecord);
          }
        }
      } catch (SQLException e) {
        LOGGER.error("Wrong values in LLR_COMMIT_RECORD", e);
        throw new SQLException("Failed to load loadLlrCommitRecord", e);
      } finally {
        if (conn != null && !conn.isClosed()) {
          conn.close();
        }
      }
    } catch (SQLException e) {
      LOGGER.error("Error in closing the connection");
      throw new SQLException("Failed to load loadLlrCommitRecord", e);
    }
    inMemoryCommitRecordList = inMemoryRecords;
  }
  

  /**
   * Throws NonXAException when no connection is mapped for the xid. With LLR on, the commit-record
   * insert shares the connection's local transaction, so it becomes durable only with
   * conn.commit().
   */
  @Override
  public void commit(TrmXid xid, byte[] commitRecord, boolean isFinalRetry) throws NonXAException {
    LOGGER.info("Commit NonXa ds connection with xid: "+ xid.contextString());
    Connection conn = getInstance(xid);
    try {
      if (MicroTxConfig.isXaLLRSupport()) {
        java.sql.Timestamp currentTimestamp = new Timestamp(new Date().getTime());
        CommitRecord record = new CommitRecord(new String(xid.getGlobalTransactionId()), currentTimestamp);
        // The static list and lastSweepTime are shared by concurrent commits, so they change under the class lock.
        synchronized (MicroTxNonXADsConnection.class) {
          inMemoryCommitRecordList.add(record);
        }
          String query = "INSERT into LLR_COMMIT_RECORD(GTRID, DATE_COMMITED, RECORDSTR) values(?, ?, ?)";
          try (PreparedStatement statement = conn.prepareStatement(query)) {
          statement.setString(1, new String(xid.getGlobalTransactionId()));
          statement.setTimestamp(2, currentTimestamp);
          statement.setString(3, new String(commitRecord));
          statement.execute();
        }

        synchronized (MicroTxNonXADsConnection.class) {
          // Sweeps at most once per configured interval. Only records stamped at or before the
          // previous sweep are removed, so each record lives at least one full interval. Example:
          // with a 60000 ms interval, a sweep at t=1000 and a commit at t=70000, records stamped
          // at or before 1000 expire and the sweep time becomes 70000.
          if ((System.currentTimeMillis() - lastSweepTime) > MicroTxConfig.getLlrDeleteCommitRecordTimeInterval()) {
            long currentTime = System.currentTimeMillis();
            Set<String> expiredGtrids = new HashSet<String>();
            Iterator<CommitRecord> it = inMemoryCommitRecordList.listIterator();
            while (it.hasNext()) {
              CommitRecord currentRecord = it.next();
              if (currentRecord.timestamp.getTime() <= (lastSweepTime)) {
                expiredGtrids.add(currentRecord.getGtrid());
                it.remove();
              }
            }
            if (expiredGtrids.size() > 0) {
              // The matching rows are deleted on the executor, so commit does not wait for the
              // delete.
              Runnable asyncDelete = new AsyncLLRCommitRecordDeletion(nonXADataSource, expiredGtrids);
              executor.execute(asyncDelete);
            }
            lastSweepTime = currentTime;
          }
        }
      }
      conn.commit();
      this.remove(xid);
    }catch(SQLException e) {
      throw new NonXAException("Error while committing the local transaction:" + e.getMessage());
    }finally {
      // On the final retry a connection still mapped after a failure is closed and dropped; on
      // earlier retries it stays so the next attempt can find it.
      if(isFinalRetry && nonXADsConnectionsMap.containsKey(new String(xid.getGlobalTransactionId()))) {
        this.remove(xid);
      }
    }
    
  }

  /**
   * Like commit, it needs a mapped connection and releases it on success or on the final retry.
   */
  @Override
  public void rollback(TrmXid xid, boolean isFinalRetry) throws NonXAException {
    LOGGER.info("Rollback NonXa ds connection with xid: "+ xid.contextString());
    Connection conn = getInstance(xid);
    try {
      conn.rollback();
      this.remove(xid);
    }catch(SQLException e) {
      throw new NonXAException("Error while rolling back the local transaction:" + e.getMessage());
    }finally {
      if(isFinalRetry && nonXADsConnectionsMap.containsKey(new String(xid.getGlobalTransactionId()))) {
        this.remove(xid);
      }
    } 
  }

  /**
   * Reads every row. A row at least one interval old is treated as expired: its gtrid is queued
   * for asynchronous deletion and its record is not returned. With a 60000 ms interval, a row
   * 90000 ms old is deleted, while one 30000 ms old has its RECORDSTR returned. No rows gives an
   * empty array.
   */
  @Override
  public String[] recover(TrmXid xid) throws NonXAException {
    LOGGER.info("Recover NonXa transactions");
    Set<String> expiredGtrids = new HashSet<String>();
    Connection conn = null;
    PreparedStatement statement = null;
    try {
        conn = nonXADataSource.getConnection();
        String query = "SELECT * FROM LLR_COMMIT_RECORD";
        statement = conn.prepareStatement(query);
        List<String> commitRecords = new ArrayList<String>();
        long currentTime = System.currentTimeMillis();
        try(ResultSet dataSet = statement.executeQuery()){
          while(dataSet.next())
          {
            Timestamp recordTimeStamp = Timestamp.valueOf(dataSet.getString("DATE_COMMITED"));
            if (currentTime - recordTimeStamp.getTime() >= MicroTxConfig.getLlrDeleteCommitRecordTimeInterval()) {
              expiredGtrids.add(dataSet.getString("GTRID"));
            } else {
              commitRecords.add(dataSet.getString("RECORDSTR"));
            }
          }
        }

        if (expiredGtrids.size() > 0) {
          Runnable asyncDelete = new AsyncLLRCommitRecordDeletion(nonXADataSource, expiredGtrids);
          executor.execute(asyncDelete);
        }

        return commitRecords.toArray(new String[commitRecords.size()]);
    }catch(SQLException e){
        throw new NonXAException("Error while recovering the local transaction details:" + e.getMessage());
    } finally {
        try {
          if (statement != null) {
            statement.close();
          }
          if (conn != null) {
            conn.close();
          }
        } catch (SQLException ex) {
          LOGGER.error("Error while closing the non xa datasource connection:" + ex.getLocalizedMessage());
        }
    }
  }

  /**
   * Throws before closing when the xid has no mapped connection. Otherwise the map entry is
   * dropped and the store cleared even if close fails.
   */
  @Override
  public void remove(TrmXid xid) throws NonXAException {
    Connection conn = getInstance(xid);
    try {
      if(conn != null) {
        conn.close();
      }
    } catch (SQLException e) {
      LOGGER.error("Exception while closing the NonxaSqlConnection : "+ e.getMessage());
    }
    finally{
      nonXADsConnectionsMap.remove(new String(xid.getGlobalTransactionId()));
      microTxXaTxnStoreService.clear();
    }
  }

  /**
   * Builds the gtrid string the same way init does, so lookups hit the key init stored.
   */
  private Connection getInstance(Xid xid) throws NonXAException {
    String gtrid = new String(xid.getGlobalTransactionId());
    if (!nonXADsConnectionsMap.containsKey(gtrid)) {
      throw new NonXAException(String.format("Nonxa sql connection not found for the given XID:%s GTRID:%s", xid, gtrid));
    }
    return nonXADsConnectionsMap.get(gtrid);
  }

  /**
   * Holds a global transaction id and its commit time for the sweep in commit. equals compares
   * both fields, and hashCode uses only the timestamp, which stays consistent with equals.
   */
  public static class CommitRecord {
    private String gtrid;
    private Timestamp timestamp;

    private CommitRecord(String gtrid, Timestamp timestamp) {
      this.gtrid = gtrid;
      this.timestamp = timestamp;
    }

    public String getGtrid() {
      return this.gtrid;
    }

    @Override
    public boolean equals(Object o) {
      if (o == null) {
        return false;
      }
      CommitRecord other = (CommitRecord) o;
      return other.timestamp.equals(this.timestamp) && other.gtrid.equals(this.gtrid);
    }

    @Override
    public int hashCode() {
      return this.timestamp.hashCode();
    }

    /**
     * Orders newer timestamps first and breaks equal timestamps by gtrid, in ascending string
     * order.
     */
    public int compareTo(Object o) {
      CommitRecord other = (CommitRecord) o;
      if (this.timestamp.equals(other.timestamp)) {
        return this.gtrid.compareTo(other.gtrid);
      }
      return Long.compare(other.timestamp.getTime(), this.timestamp.getTime());
    }

    @Override
    public String toString() {
      return this.gtrid;
    }
  }
}
