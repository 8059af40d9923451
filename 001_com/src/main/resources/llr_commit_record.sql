-- Commit records of LLR branches: MicroTxNonXADsConnection writes one row per committed global
-- transaction in the branch's own local transaction, reads them back on recover and deletes rows
-- older than spring.microtx.xa-llr-delete-commit-record-interval. Create the table once in the
-- database of the data source given to MicroTxNonXAConfig.initNonXaDataSource (PostgreSQL or MariaDB).
CREATE TABLE IF NOT EXISTS LLR_COMMIT_RECORD (
    GTRID VARCHAR(256) NOT NULL,
    DATE_COMMITED TIMESTAMP NOT NULL,
    RECORDSTR VARCHAR(4000)
);
