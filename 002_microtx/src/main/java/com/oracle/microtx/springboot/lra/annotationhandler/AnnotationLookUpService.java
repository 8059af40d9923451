/*
 * Spring component that tells the shared base lookup service which annotations count as LRA
 * annotations, identified by fully qualified class name.
 */
package com.oracle.microtx.springboot.lra.annotationhandler;

import com.oracle.microtx.lra.annotationhandler.AbstractAnnotationLookUpService;
import com.oracle.microtx.springboot.lra.annotation.AfterLRA;
import com.oracle.microtx.springboot.lra.annotation.Compensate;
import com.oracle.microtx.springboot.lra.annotation.Complete;
import com.oracle.microtx.springboot.lra.annotation.Forget;
import com.oracle.microtx.springboot.lra.annotation.LRA;
import com.oracle.microtx.springboot.lra.annotation.Leave;
import com.oracle.microtx.springboot.lra.annotation.Status;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class AnnotationLookUpService extends AbstractAnnotationLookUpService{
	
	 /**
	  * Each constant is the fully qualified name of one annotation type, so it can be matched by
	  * string against method annotations.
	  */
	 static final String LRA = LRA.class.getName();
	
	 static final String LEAVE = Leave.class.getName();

	 static final String AFTER_LRA = AfterLRA.class.getName();

	  static final String COMPLETE = Complete.class.getName();

	  static final String COMPENSATE = Compensate.class.getName();

	  static final String FORGET = Forget.class.getName();

	  static final String STATUS = Status.class.getName();
	
	/**
	 * Set.of gives an immutable set and rejects duplicates; the names here are distinct because
	 * each comes from a different class.
	 */
	static final Set<String> LRA_ANNOTATIONS = Set.of(LRA, LEAVE, AFTER_LRA,
			COMPLETE, COMPENSATE, FORGET, STATUS);
	
	/**
	 * Returns the same shared immutable set on every call.
	 */
	@Override
	public Set<String> getLraAnnotations() {
		return LRA_ANNOTATIONS;
	}

}
