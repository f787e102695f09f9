/*
 * Runs submitted tasks on one shared six-thread pool; after shutdownNow, the next Execute call
 * builds a fresh pool before submitting.
 */
package com.telterio.d3.sys;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用于管理线程池
 * 
 */
public class TaskExecutor {

	private static ExecutorService executorService = Executors.newFixedThreadPool(6);

	private TaskExecutor() {
	}

	public static void Execute(Runnable runnable) {
		// A shut-down pool rejects new tasks, hence the rebuild here.
		if (executorService.isShutdown()) {
			executorService = Executors.newFixedThreadPool(6);
			executorService.submit(runnable);
		} else {
			executorService.submit(runnable);
		}
	}

	public static void shutdownNow() {
		executorService.shutdownNow();
	}
}
