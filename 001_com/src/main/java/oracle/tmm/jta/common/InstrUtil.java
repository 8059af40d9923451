/*
 * Injects process halts and delays around XA prepare, commit and rollback, driven by a key/value
 * map. getInstrProp turns a colon-delimited string into that map. The four exec methods scan it
 * for keys matching the operation and phase, then halt the JVM or sleep the calling thread.
 * execInstrBefore and execInstrAfter use Resource* keys for prepare, commit and rollback, while
 * the Itm variants use ITMXAResource* keys for prepare and commit only. Every exec method returns
 * at once for a null or empty map, and keys matching no branch are ignored.
 */
package oracle.tmm.jta.common;

import java.util.HashMap;
import java.util.Map;

import oracle.tmm.jta.XAOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstrUtil.class);

	private InstrUtil() {
	}

	/**
	 * Parses a colon-delimited string into a map whose keys and values alternate. Splitting on
	 * "::?" treats both ":" and "::" as separators, so
	 * "ResourceBeforeCommitExit:true::ResourceAfterCommitSleepMillis:500" gives
	 * ResourceBeforeCommitExit=true and ResourceAfterCommitSleepMillis=500. Tokens must come in
	 * pairs, since pairs[i + 1] is read for every even i. A repeated key keeps its last value, and
	 * null or empty input yields an empty mutable map.
	 */
	public static Map<String, String> getInstrProp(String microTxInstr) {
		Map<String, String> resp = new HashMap<>();
        if (microTxInstr != null && !microTxInstr.isEmpty()) {
            String[] pairs = microTxInstr.split("::?");

            for (int i = 0; i < pairs.length; i += 2) {
                resp.put(pairs[i], pairs[i + 1]);
            }
            return resp;
        } else {
            return resp;
        }
	}

	/**
	 * Runs the Resource*Before* actions for the given operation. For PREPARE, COMMIT or ROLLBACK
	 * it visits every entry and acts on that operation's Exit or SleepMillis key; other operations
	 * and keys do nothing. A HashMap such as getInstrProp returns has no fixed entry order, so
	 * when both keys are present the sleep may or may not come before the halt.
	 */
	public static void execInstrBefore(Map<String, String> instrProp, XAOperation opr) {
		if(instrProp == null || instrProp.isEmpty()) {
			return;
		}

		if(XAOperation.PREPARE.equals(opr)) {
			instrProp.forEach((key, value) -> {
                // parseBoolean accepts only "true" in any letter case. The halt stops the JVM at
                // once with status -1, without running shutdown hooks or finally blocks.
                if (key.equals("ResourceBeforePrepareExit") && Boolean.parseBoolean(value)) {
                    LOGGER.info("Executing ResourceBeforePrepareExit");
                    Runtime.getRuntime().halt(-1);
                } else if (key.equals("ResourceBeforePrepareSleepMillis")) {
                    // A non-numeric value throws NumberFormatException out of forEach, skipping
                    // the remaining entries; a negative value makes Thread.sleep throw
                    // IllegalArgumentException.
                    long sleepMills = Long.parseLong(value);
                    LOGGER.info("Executing ResourceBeforePrepareSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        LOGGER.error(e.getMessage(), e);
                        // Restores the interrupt flag that sleep cleared, so code after this call
                        // can still see the interruption; the sleep itself ends early.
                        Thread.currentThread().interrupt();
                    };
                }
            });
        }
        else if(XAOperation.COMMIT.equals(opr)){
			instrProp.forEach((key,value)->{
				if(key.equals("ResourceBeforeCommitExit") && Boolean.parseBoolean(value)) {
                    LOGGER.info("Executing ResourceBeforeCommitExit");
					Runtime.getRuntime().halt(-1);
				}
				else if(key.equals("ResourceBeforeCommitSleepMillis"))
				{
					long sleepMills = Long.parseLong(value);
                    LOGGER.info("Executing ResourceBeforeCommitSleepMillis with sleepMills:" + sleepMills);
					try {
						Thread.sleep(sleepMills);
					} catch (InterruptedException e) {
                        LOGGER.error(e.getMessage(), e);
                        Thread.currentThread().interrupt();
					}
				}
			});
        }
        else if(XAOperation.ROLLBACK.equals(opr)){
			instrProp.forEach((key,value)->{
				if(key.equals("ResourceBeforeRollbackExit") && Boolean.parseBoolean(value)) {
                    LOGGER.info("Executing ResourceBeforeRollbackExit");
					Runtime.getRuntime().halt(-1);
				}
				else if(key.equals("ResourceBeforeRollbackSleepMillis"))
				{
					long sleepMills = Long.parseLong(value);
                    LOGGER.info("Executing ResourceBeforeRollbackSleepMillis with sleepMills:" + sleepMills);
					try {
						Thread.sleep(sleepMills);
					} catch (InterruptedException e) {
                        LOGGER.error(e.getMessage(), e);
                        Thread.currentThread().interrupt();
					}
				}
			});
		}
	}
	
	/**
	 * Same scheme as execInstrBefore, but it matches the Resource*After* keys for PREPARE, COMMIT
	 * and ROLLBACK.
	 */
	public static void execInstrAfter(Map<String, String> instrProp, XAOperation opr) {
		if(instrProp == null || instrProp.isEmpty()) {
			return;
		}

		if(XAOperation.PREPARE.equals(opr)) {
			instrProp.forEach((key,value)->{
				if(key.equals("ResourceAfterPrepareExit") && Boolean.parseBoolean(value)) {
                    LOGGER.info("Executing ResourceAfterPrepareExit");
					Runtime.getRuntime().halt(-1);
				}
				else if(key.equals("ResourceAfterPrepareSleepMillis"))
				{
					long sleepMills = Long.parseLong(value);
                    LOGGER.info("Executing ResourceAfterPrepareSleepMillis with sleepMills:" + sleepMills);
					try {
						Thread.sleep(sleepMills);
					} catch (InterruptedException e) {
                        LOGGER.error(e.getMessage(), e);
                        Thread.currentThread().interrupt();
					}
				}
			});
        }
        else if(XAOperation.COMMIT.equals(opr)){
			instrProp.forEach((key,value)->{
				if(key.equals("ResourceAfterCommitExit") && Boolean.parseBoolean(value)) {
                    LOGGER.info("Executing ResourceAfterCommitExit");
					Runtime.getRuntime().halt(-1);
				}
				else if(key.equals("ResourceAfterCommitSleepMillis"))
				{
					long sleepMills = Long.parseLong(value);
                    LOGGER.info("Executing ResourceAfterCommitSleepMillis with sleepMills:" + sleepMills);
					try {
						Thread.sleep(sleepMills);
					} catch (InterruptedException e) {
                        LOGGER.error(e.getMessage(), e);
                        Thread.currentThread().interrupt();
					}
				}
			});
        }
        else if(XAOperation.ROLLBACK.equals(opr)){
			instrProp.forEach((key,value)->{
				if(key.equals("ResourceAfterRollbackExit") && Boolean.parseBoolean(value)) {
                    LOGGER.info("Executing ResourceAfterRollbackExit");
					Runtime.getRuntime().halt(-1);
				}
				else if(key.equals("ResourceAfterRollbackSleepMillis"))
				{
					long sleepMills = Long.parseLong(value);
                    LOGGER.info("Executing ResourceAfterRollbackSleepMillis with sleepMills:" + sleepMills);
					try {
						Thread.sleep(sleepMills);
					} catch (InterruptedException e) {
                        LOGGER.error(e.getMessage(), e);
                        Thread.currentThread().interrupt();
					}
				}
			});
		}
	}
	
	/**
	 * Mirrors execInstrBefore for the ITMXAResource*Before* keys, but handles only PREPARE and
	 * COMMIT; ROLLBACK or any other operation does nothing.
	 */
	public static void execInstrItmBefore(Map<String, String> instrProp, XAOperation opr) {
		if(instrProp == null || instrProp.isEmpty()) {
			return;
		}

		if(XAOperation.PREPARE.equals(opr)) {
			 instrProp.forEach((key,value)->{				
	            	if(key.equals("ITMXAResourceBeforePrepareExit") && Boolean.parseBoolean(value)) {
	            		LOGGER.info("Executing ITMXAResourceBeforePrepareExit");
	            		Runtime.getRuntime().halt(-1);
	            	}
	            	else if(key.equals("ITMXAResourceBeforePrepareSleepMillis"))
	            	{
	            		long sleepMills = Long.parseLong(value);
	            		LOGGER.info("Executing ITMXAResourceBeforePrepareSleepMillis with sleepMills:"+sleepMills);
	            		try {
							Thread.sleep(sleepMills);
						} catch (InterruptedException e) {
							LOGGER.error(e.getMessage(), e);
							Thread.currentThread().interrupt();
						}
	            	}
	            });
		}
		else if(XAOperation.COMMIT.equals(opr)){
			instrProp.forEach((key,value)->{				
            	if(key.equals("ITMXAResourceBeforeCommitExit") && Boolean.parseBoolean(value)) {
            		LOGGER.info("Executing ITMXAResourceBeforeCommitExit");
            		Runtime.getRuntime().halt(-1);
            	}
            	else if(key.equals("ITMXAResourceBeforeCommitSleepMillis"))
            	{
            		long sleepMills = Long.parseLong(value);
            		LOGGER.info("Executing ITMXAResourceBeforeCommitSleepMillis with sleepMills:"+sleepMills);
            		try {
						Thread.sleep(sleepMills);
					} catch (InterruptedException e) {
						LOGGER.error(e.getMessage(), e);
						Thread.currentThread().interrupt();
					}
            	}
            });
		}
		
	}
	
	/**
	 * After-operation counterpart of execInstrItmBefore, likewise limited to PREPARE and COMMIT.
	 */
	public static void execInstrItmAfter(Map<String, String> instrProp, XAOperation opr) {
		if(instrProp == null || instrProp.isEmpty()) {
			return;
		}

		if(XAOperation.PREPARE.equals(opr)) {
			instrProp.forEach((key,value)->{				
            	if(key.equals("ITMXAResourceAfterPrepareExit") && Boolean.parseBoolean(value)) {
            		LOGGER.info("Executing ITMXAResourceAfterPrepareExit");
            		Runtime.getRuntime().halt(-1);
            	}
            	else if(key.equals("ITMXAResourceAfterPrepareSleepMillis"))
            	{
            		long sleepMills = Long.parseLong(value);
            		LOGGER.info("Executing ITMXAResourceAfterPrepareSleepMillis with sleepMills:"+sleepMills);
            		try {
						Thread.sleep(sleepMills);
					} catch (InterruptedException e) {
						LOGGER.error(e.getMessage(), e);
						Thread.currentThread().interrupt();
					}
            	}
            });
		}
		else if(XAOperation.COMMIT.equals(opr)){
			instrProp.forEach((key,value)->{				
            	// This Exit branch halts without writing a log line first, so no Executing message
            	// precedes this halt.
            	if(key.equals("ITMXAResourceAfterCommitExit") && Boolean.parseBoolean(value)) {
            		Runtime.getRuntime().halt(-1);
            	}
            	else if(key.equals("ITMXAResourceAfterCommitSleepMillis"))
            	{
            		long sleepMills = Long.parseLong(value);
            		LOGGER.info("Executing ITMXAResourceAfterCommitSleepMillis with sleepMills:"+sleepMills);
            		try {
						Thread.sleep(sleepMills);
					} catch (InterruptedException e) {
						LOGGER.error(e.getMessage(), e);
						Thread.currentThread().interrupt();
					}
            	}
            });
		}
		
	}

}
