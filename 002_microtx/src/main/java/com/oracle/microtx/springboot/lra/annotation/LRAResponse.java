package com.oracle.microtx.springboot.lra.annotation;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * As a convenience for the user, LRAResponse contains static methods for returning
 * ResponseEntity instances back to the coordinator.
 * 
 */
public final class LRAResponse {

	/**
	 * Compensated has been successfully completed. No request body
	 */
	public static ResponseEntity<Object> compensated() {
		// Returns a bodiless 200, the same status as completed(). The status alone does not show
		// which phase finished; only the callback that returned it does.
		return ResponseEntity.ok().build();
	}

	/**
	 * Compensated has been successfully completed. 
	 * @param object Return some optional content in the body of the response
	 */
	public static ResponseEntity<Object> compensated(Object object) {
		return ResponseEntity.ok().body(object);
	}

	/**
	 * Asynchronous compensation (will happen later). No request body
	 */
	public static ResponseEntity<Object> compensating() {
		// A 202 Accepted tells the coordinator the compensation is still running after this
		// response is sent.
		return ResponseEntity.accepted().build();
	}

	/**
	 * Asynchronous compensation (will happen later).
	 * 
	 * @param object Return some optional content in the body of the response
	 */
	public static ResponseEntity<Object> compensating(Object object) {
		return ResponseEntity.accepted().body(object);
	}

	/**
	 * Compensation has failed. This is different from a protocol level error (for
	 * which the annotation methods can simply throw an exception). This response
	 * is used to indicate that the participant already knows the compensation has
	 * failed and will never succeed. No request body.
	 */
	public static ResponseEntity<Object> failedToCompensate() {
		// A 409 Conflict is the code that ParticipantStatus describes as moving the participant to
		// FailedToCompensate, meaning it has failed for good. Exceptions cover protocol-level
		// errors instead.
		return ResponseEntity.status(HttpStatus.CONFLICT).build();
	}

	/**
	 * Compensation has failed. This is different from a protocol level error (for
	 * which the annotation methods can simply throw an exception). This response
	 * is used to indicate that the participant already knows the compensation has
	 * failed and will never succeed.
	 * 
	 * @param object Return some optional content in the body of the response
	 */
	public static ResponseEntity<Object> failedToCompensate(Object object) {
		return ResponseEntity.status(HttpStatus.CONFLICT).body(object);
	}

	/**
	 * Participant has been successfully completed. No request body.
	 */
	public static ResponseEntity<Object> completed() {
		return ResponseEntity.ok().build();
	}

	/**
	 * Participant has been successfully completed. 
	 * @param object Return some optional content in the body of the response
	 */
	public static ResponseEntity<Object> completed(Object object) {
		return ResponseEntity.ok().body(object);
	}

	/**
	 * Asynchronous completion (will happen later). No request body
	 */
	public static ResponseEntity<Object> completing() {
		// A 202 Accepted means completion continues after the response. It is the same status
		// compensating() returns.
		return ResponseEntity.accepted().build();
	}

	/**
	 * Asynchronous completion (will happen later).
	 * 
	 * @param object Return some optional content in the body of the response
	 */
	public static ResponseEntity<Object> completing(Object object) {
		return ResponseEntity.accepted().body(object);
	}

	/**
	 * Completion has failed. This is different from a protocol level error (for
	 * which the annotation methods can simply throw an exception). This response
	 * is used to indicate that the participant already knows the completion has
	 * failed and will never succeed. No request body.
	 */
	public static ResponseEntity<Object> failedToComplete() {
		// A 409 Conflict marks the participant FailedToComplete, per ParticipantStatus. Use it
		// only when completion can never succeed.
		return ResponseEntity.status(HttpStatus.CONFLICT).build();
	}

	/**
	 * Completion has failed. This is different from a protocol level error (for
	 * which the annotation methods can simply throw an exception). This response
	 * is used to indicate that the participant already knows the completion has
	 * failed and will never succeed.
	 * 
	 * @param object Return some optional content in the body of the response
	 */
	public static ResponseEntity<Object> failedToComplete(Object object) {
		return ResponseEntity.status(HttpStatus.CONFLICT).body(object);
	}

}
