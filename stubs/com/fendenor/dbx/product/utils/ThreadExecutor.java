package com.fendenor.dbx.product.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small replacement of the product library's background executor (not to be had here): tasks run
 * one after another on a background thread, so the caller does not wait for them.
 */
public class ThreadExecutor {

	private static final ThreadExecutor EXECUTOR = new ThreadExecutor();

	private final ExecutorService service = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "background-task");
		thread.setDaemon(true);
		return thread;
	});

	public static ThreadExecutor getExecutor() {
		return EXECUTOR;
	}

	public void execute(Runnable task) throws InterruptedException {
		service.execute(task);
	}

	/** Waits until every task handed in so far has run. */
	public void awaitTasks() throws InterruptedException, ExecutionException {
		service.submit(() -> { }).get();
	}
}
