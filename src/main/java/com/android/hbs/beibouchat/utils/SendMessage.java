/*
 * Queues outgoing text messages and sends them on a fixed thread pool, one task per send call,
 * taken in FIFO or LIFO order. addTask appends to mTaskQueue and posts one message to a handler on
 * a background Looper thread. For each message, that thread hands one queued task to the pool and
 * then blocks on mSemaphoreThreadPool. That semaphore starts with threadCount permits and each
 * finished task returns one, so dispatch cannot run far ahead of completed sends and waiting tasks
 * stay in the queue where LIFO can reorder them. The first getInstance call fixes the thread count
 * and order.
 */
package com.android.hbs.beibouchat.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.hbs.beibouchat.im.callback.CallBackSendUpdata;
import com.android.hbs.beibouchat.im.model.IMMessage;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.briverel.callbacnk.IMCallBackObj;
import org.briverel.imchat.IMChatManager;

public class SendMessage {

	/**
	 * The field is volatile so the double-checked locking in getInstance sees a fully constructed
	 * instance.
	 */
	private static volatile SendMessage mInstance;
	// 线程池
	private ExecutorService mThreadPool;
	// 线程池的线程数量
	private static final int DEFAULT_THREAD_COUNT = 1;
	// 调度方式
	private Type mType = Type.FIFO;
	private LinkedList<Runnable> mTaskQueue;
	// 后台轮询线程
	private Thread mPoolThread;
	private Handler mPoolThreadHandler;

	// 引入一个值为0的信号量，防止mPoolThreadHandler未初始化完成
	private Semaphore mSemaphorePoolThreadHandler = new Semaphore(0);
	// 引入一个值为线程数的信号量，由于线程池内部也有一个阻塞线程，防止加入任务的速度过快，使LIFO效果不明显
	private Semaphore mSemaphoreThreadPool;

	public enum Type {
		FIFO, LIFO;
	}

	private SendMessage(int threadCount, Type type) {
		init(threadCount, type);
	}

	/**
	 * 初始化
	 * 
	 * @param threadCount
	 * @param type
	 */
	private void init(int threadCount, Type type) {
		// 后台轮询线程
		initBackThread();
		// 创建线程池
		mThreadPool = Executors.newFixedThreadPool(threadCount);
		mTaskQueue = new LinkedList<Runnable>();
		mType = type;
		mSemaphoreThreadPool = new Semaphore(threadCount);
	}

	/**
	 * 初始化后台轮询线程
	 */
	private void initBackThread() {
		// 后台轮询线程
		mPoolThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mPoolThreadHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 线程池去取出一个任务进行执行
						mThreadPool.execute(getTask());
						try {
							mSemaphoreThreadPool.acquire();
						} catch (InterruptedException e) {
						}
					}
				};
				// 释放一个信号量
				mSemaphorePoolThreadHandler.release();
				Looper.loop();
			}
		};
		mPoolThread.start();
	}

	/**
	 * 单例获得该实例对象
	 * 
	 * @return
	 */
	public static SendMessage getInstance() {
		if (mInstance == null) {
			synchronized (SendMessage.class) {
				if (mInstance == null) {
					mInstance = new SendMessage(DEFAULT_THREAD_COUNT, Type.FIFO);
				}
			}
		}
		return mInstance;
	}

	/**
	 * If an instance already exists, the arguments are ignored.
	 */
	public static SendMessage getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			synchronized (SendMessage.class) {
				if (mInstance == null) {
					mInstance = new SendMessage(threadCount, type);
				}
			}
		}
		return mInstance;
	}

	public void send(final IMMessage message,final String msgText,final String toUserId ,IMCallBackObj callBackObj){
		// 根据传入的消息参数构建发送任务
		Runnable task = buildTask(message,msgText,toUserId,callBackObj);
		// 将任务加入到任务队列中
		addTask(task);
	}
	
	/**
	 * 构建一个发送文本消息的任务
	 * 
	 * @return
	 */
	private Runnable buildTask(final IMMessage message,final String msgText,final String toUserId,IMCallBackObj callBackObj) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				CallBackSendUpdata.getInstance().sendMessage(message);
				IMChatManager.getInstance().sendP2PMsgTxt(
						message.getMsgId(), msgText,
						toUserId, callBackObj);
				// The permit is returned as soon as sendP2PMsgTxt returns, which lets the handler
				// thread dispatch the next task.
				mSemaphoreThreadPool.release();
			}
		};
		return task;
	}

	/**
	 * 取出一个任务
	 * 
	 * @return
	 */
	private synchronized Runnable getTask() {
		// getTask shares a lock with addTask, and each posted message matches one added task, so
		// the queue has an entry when this runs.
		if (mType == Type.FIFO) {
			return mTaskQueue.removeFirst();
		} else if (mType == Type.LIFO) {
			return mTaskQueue.removeLast();
		}
		return null;
	}

	/**
	 * 向任务队列中加入一个Runnable
	 * 
	 * @param runnable
	 */
	private synchronized void addTask(Runnable runnable) {
		mTaskQueue.add(runnable);
		try {
			// The wait happens only while the handler is still null. Once the handler is set,
			// later adds skip the semaphore.
			if (mPoolThreadHandler == null)
				mSemaphorePoolThreadHandler.acquire();
		} catch (InterruptedException e) {
		}
		// Exactly one message is posted per add, so the handler pulls exactly one task per send.
		mPoolThreadHandler.sendEmptyMessage(0x110);
	}

}
