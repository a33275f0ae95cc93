package com.adobe.devtech.tools.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Encapsulates the execution progress for a task. By default, the progress limit is set to 0 so that the calling actor can set a specific limit.
 * get the progress with getProgress(), keep track of how much you've processed with addToProgress(long value).
 */
public class ExecutionProgress {
	private final AtomicLong progressLimit;
	private final AtomicLong progress;
	
	public ExecutionProgress() {
		progressLimit = new AtomicLong(0L);
		progress = new AtomicLong(0L);
	}
	
	public long getProgressLimit() {
		return progressLimit.get();
	}
	public void setProgressLimit(long value){
		progressLimit.set(value);
	}
	
	public long getProgress() {
		return progress.get();
	}
	public void addToProgress(long value){
		progress.addAndGet(value);
	}
}
