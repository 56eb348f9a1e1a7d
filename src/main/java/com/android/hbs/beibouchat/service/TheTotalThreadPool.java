/*
 * Holds one process-wide cached thread pool that runs background work such as IM login and friend
 * queries; getInstance creates it lazily under a class lock with double null checks.
 */
package com.android.hbs.beibouchat.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 */
public class TheTotalThreadPool {

	private static TheTotalThreadPool mInstance;


	ExecutorService cachedThreadPool;
	
	public static TheTotalThreadPool getInstance(){
		if(mInstance == null){
			synchronized (TheTotalThreadPool.class) {
				if(mInstance == null){
					mInstance = new TheTotalThreadPool();
				}
			}
		}
		return mInstance;
	} 
	private TheTotalThreadPool(){
		 cachedThreadPool = Executors.newCachedThreadPool();
	}
	/**
	 * 在线程池中执行当前请求
	 * @param runnable
	 */
	public void execute(Runnable runnable){
		cachedThreadPool.execute(runnable);
	}
	
}
