/*
 * Runs submitted runnables on a shared fixed pool of ten threads; extra tasks wait in the pool's
 * queue.
 */
package com.prirono.bio2.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadDataExecutor {

	
	ExecutorService executorService;
	public UploadDataExecutor(){
		executorService=Executors.newFixedThreadPool(10);
	}
	public void executeTask(Runnable runnable){
		executorService.execute(runnable);
	}
}
