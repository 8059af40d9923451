package oracle.tmm.jta;

/**
 * The XA operations that the coordinator's callbacks drive on a resource manager branch.
 */
public enum XAOperation {
	PREPARE, COMMIT, ROLLBACK, FORGET, RECOVER
}
