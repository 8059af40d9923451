/*
 * Carries the submitting thread's LRA context into tasks run on other threads.
 */
package com.oracle.microtx.springboot.lra.context;

import java.util.HashMap;
import java.util.List;

import org.springframework.core.task.TaskDecorator;

public class MicroTxTaskDecorator implements TaskDecorator {

	@Override
	public Runnable decorate(Runnable runnable) {

		// Captured on the calling thread when decorate runs, then installed on the worker thread
		// before the task.
		HashMap<String, HashMap<String, List<String>>> threadContext = MicroTxLRAContext.get();

		return () -> {
			MicroTxLRAContext.set(threadContext);
			runnable.run();
		};
	}
}
