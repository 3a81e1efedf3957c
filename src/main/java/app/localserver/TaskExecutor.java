package app.localserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
	public ExecutorService executor;
	/**
	 * Constructor, creates the executor
	 */
	public TaskExecutor() {
		// Create a pool of 10 threads
		executor = Executors.newFixedThreadPool(10);
	}

	/**
	 * At most 10 commands run at once; the rest wait in the pool's unbounded queue.
	 */
	public void execute(Runnable command) {
		executor.execute(command);

	}
	
}
