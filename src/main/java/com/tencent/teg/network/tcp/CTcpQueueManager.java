/*
 * Queues TCP requests, pushes them toward the socket through an input thread and a timeout thread,
 * and delivers failures back through two response handlers. Requests enter through add, which
 * stamps a sequence number and records them in currentReqs, ordered by birth time. add then either
 * sends a request via addCommon or parks it in pendingReqs behind an in-flight request with the
 * same cache key. addCommon puts the request into sendingReqs, recreates whichever worker thread
 * has died and wakes both threads. clearReqs drains both queues with a network error.
 */
package com.tencent.teg.network.tcp;

import android.os.Handler;
import android.os.Looper;

import com.tencent.teg.network.QueueManager;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.StringUtils;
import com.tencent.teg.util.UtilLog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CTcpQueueManager implements QueueManager {
	/**
	 * 未发送的 ARequest 队列
	 */
	private PriorityBlockingQueue<ARequest<?>> sendingReqs;
	/**
	 * 全部未完成请求队列
	 */
	private Queue<ARequest<?>> currentReqs;
	/**
	 * 全部等待中的请求队列
	 */
	private Map<String, Queue<ARequest<?>>> pendingReqs;
	/**
	 * 主线程的Handler
	 */
	private final ITcpRespHandler mainHandler;
	/**
	 *	非主线程的Handler，在线程池中分发
	 */
	private final ITcpRespHandler innerHandler;
	/**
	 * 用于TCP连接/数据发送/断线重连发现检测
	 */
	private CTcpClient tcpClient;
	private SocketInputThread inputThread;
	private SocketTimeOutThread timeOutThread;

	/**
	 * Starts at 0, so the first getSeq call returns 1; being atomic, concurrent add calls never
	 * get the same number.
	 */
	private AtomicInteger seq = new AtomicInteger();
	private ExecutorService mExecutor;

	public CTcpClient getTcpClient() {
		return tcpClient;
	}

	public ITcpRespHandler getMainHandler() {
		return mainHandler;
	}

	public ITcpRespHandler getInnerHandler() {
		return innerHandler;
	}

	public PriorityBlockingQueue<ARequest<?>> getSendingReqs() {
		return sendingReqs;
	}

	public Queue<ARequest<?>> getCurrentReqs() {
		return currentReqs;
	}

	public Map<String, Queue<ARequest<?>>> getPendingReqs() {
		return pendingReqs;
	}

	public SocketInputThread getInputThread(){
		return inputThread;
	}

	public CTcpQueueManager(CTcpClient client) {
		sendingReqs = new PriorityBlockingQueue<ARequest<?>>();
		pendingReqs = new HashMap<String, Queue<ARequest<?>>>();
		// Initial capacity 11 with a comparator on request birth time, so the oldest request sorts
		// first; equal birth times compare as 0 and have no defined order between them.
		currentReqs = new PriorityBlockingQueue<ARequest<?>>(11,
				new Comparator<ARequest<?>>() {
					@Override
					public int compare(final ARequest<?> lhs, final ARequest<?> rhs) {
						if (lhs.getReqBirthTime()<rhs.getReqBirthTime()){
							return -1;
						}else if (lhs.getReqBirthTime()>rhs.getReqBirthTime()){
							return 1;
						}else
							return 0;
					}
				});

		tcpClient = client;
		mainHandler = new CTcpRespHandler(new Handler(Looper.getMainLooper()));

		// Core size, max size and queue bound come from ConstantUtil; idle threads above the core
		// count stop after 60 seconds, and once the bounded queue is full the oldest waiting
		// callback is dropped to admit the new one.
		mExecutor = new ThreadPoolExecutor(ConstantUtil.INSTANTCE.getTcpDefaultThreadCount(),
				ConstantUtil.INSTANTCE.getTcpMaxThreadCount(), 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue(ConstantUtil.INSTANTCE.getTcpResultQueueCount()),
				new MyPoolFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
		innerHandler = new CTcpRespHandler(mExecutor);

		// 把tcpClient和CTcpQueueManager关联在一起
		tcpClient.setTcpQueueManager(this);
	}

	/**
	 * 开始TCP连接/数据接收/连接超时判断
	 */
	public void start() {
		UtilLog.d("TCP start!");
		// Both thread constructors read tcpClient from this manager, so the constructor must have
		// set it before start runs.
		inputThread = new SocketInputThread(this);
		timeOutThread = new SocketTimeOutThread(this);
		inputThread.start();
		timeOutThread.start();
	}

	/**
	 * 停止TCP连接/数据接收/连接超时判断
	 */
	public void stop() {
		UtilLog.d("TCP stop!");
		// 关闭所有连接
		tcpClient.close();
		tcpClient = null;
		// 停止数据接收和解析(发送数据将停止)
		if (inputThread != null) {
			inputThread.stopThread();
		}
		// 停止连接超时判断
		if (timeOutThread != null) {
			timeOutThread.stopThread();
		}
	}

	private volatile boolean isClearReqs = false;
	/**
	 * 清空所有的heart/other数据包
	 */
	public void clearReqs(final Throwable t) {
		// The volatile flag makes a call that arrives while another is draining return at once; it
		// is cleared only after the drain and the timeout-thread wakeup finish.
		if (isClearReqs) {
			return;
		}else {
			isClearReqs = true;
		}
		// Unsent requests are merged into currentReqs so one loop fails both groups; the priority
		// queue's weakly consistent iterator tolerates the removal done inside the loop.
		currentReqs.addAll(sendingReqs);
		sendingReqs.clear();
		for (ARequest<?> request : currentReqs) {
			currentReqs.remove(request);
			if (!StringUtils.isEmpty(request.getTag())) {
				// 结束所有带tag的数据包
				request.finish("tcp-network-not-reachable-close");
				// 关闭后不触发此2种事件
				if( Constants.TCP_CONN.equals(request.getTag())
						|| Constants.TCP_HEARTBEAT.equals(request.getTag()) ) {
					continue;
				}
			}
			// Every request reaching this point, including tagged ones other than connect and
			// heartbeat, gets error code 10100 wrapping the given cause.
			NetworkError nError =new NetworkError(10100, t);

			if (request.getCommand() > 0) {
				// 有命令号的请求在主线程回调错误
				mainHandler.toError(request, nError);
			} else {
				// 其它请求在内部线程回调错误
				innerHandler.toError(request, nError);
			}
		}
		// The interrupt wakes the timeout thread from any sleep or wait it is in.
		if (!timeOutThread.isInterrupted()) {
			// 唤醒超时线程
			timeOutThread.interrupt();
		}
		isClearReqs = false;
	}

	// 防止多发送heart
	private volatile boolean isChecking = false;
	/**
	 * 当网络监测异常和socket处理失败时候，需要重新连接,关闭异常的socket
	 */
	public void check() {
		// A call arriving while a heartbeat is being sent returns at once instead of sending
		// another.
		if (isChecking) {
			return;
		}else {
			isChecking = true;
		}
		UtilLog.d("TCP check!");
		tcpClient.heartbeat();
		isChecking = false;
	}

	public int getSeq() {
		return seq.incrementAndGet();
	}

	// 取消所有未完成的请求
	public void cancelAll(RequestFilter filter) {
		// Only marks requests canceled; they stay queued, and RespHandlerRunnable later finishes a
		// canceled request instead of delivering to it.
		for (ARequest<?> request : currentReqs) {
			if (filter.compare(request)) {
				request.cancel();
			}
		}
	}

	// 取消所有未完成的请求
	public void cancelAll(final Object tag) {
		if (tag == null) {
			throw new IllegalArgumentException(
					"Cannot cancelAll with a null tag");
		}
		cancelAll(new RequestFilter() {
			@Override
			public boolean compare(ARequest<?> request) {
				// Matches by reference identity, so an equal but distinct tag object is not
				// canceled.
				return request.getTag() == tag;
			}
		});
	}

	/**
	 * 添加请求到队列中
	 * 
	 * @param request
	 * @return
	 */
	public <T> ARequest<T> add(ARequest<T> request) {
		request.setSendQueue(this);
		request.setSeq(getSeq());
		request.addEvent("tcp-add-to-queue : " + request.getTag());
		// 区分数据包类型的入队操作
		if (!StringUtils.isEmpty(request.getTag())) {
			if ( Constants.TCP_CONN.equals(request.getTag())	 // 连接数据包
					|| Constants.TCP_HEARTBEAT.equals(request.getTag()) ) { // 发送心跳数据包
				// Process requests in the order they are added.
				if (currentReqs.contains(request)) {
					// A connect or heartbeat request that is already outstanding is not queued
					// again, and the caller receives null.
					return null;
				} else {
					currentReqs.add(request);
					return addCommon(request);
				}
			} else if ( Constants.TCP_NOACK.equals(request.getTag())	// TCP无ACK响应的数据包
					|| Constants.TCP_LOG.equals(request.getTag())	// TCP发送日志数据包
					|| Constants.TCP_CONF.equals(request.getTag()) ) {	// TCP配置数据包
				// No-ack, log and config requests skip currentReqs, so cancelAll never reaches
				// them and clearReqs reaches them only while still in sendingReqs.
				return addCommon(request);
			}
		}
		// Process requests in the order they are added.
		currentReqs.add(request);
		// Insert request into stage if there's already a request with the same
		// cacheKey in flight.
		synchronized (pendingReqs) {
			// The first request for a key stores a null marker and is sent; a later one finds the
			// key, gets a LinkedList made on demand and is held unsent. Example: A then B with key
			// k leaves A sent and pendingReqs as {k: [B]}.
			String cacheKey = request.getCacheKey();
			if (pendingReqs.containsKey(cacheKey)) {
				// There is already a request in flight. Queue up.
				Queue<ARequest<?>> stagedRequests = pendingReqs.get(cacheKey);
				if (stagedRequests == null) {
					stagedRequests = new LinkedList<ARequest<?>>();
				}
				stagedRequests.add(request);
				pendingReqs.put(cacheKey, stagedRequests);
				UtilLog.v("IRequest for cacheKey=%s is in flight, putting on hold.", cacheKey);
			} else {
				// Insert 'null' queue for this cacheKey, indicating there is now
				// a request in
				// flight.
				pendingReqs.put(cacheKey, null);
				addCommon(request);
			}
		}
		return request;
	}

	/**
	 * An untagged request on a dropped link triggers check, which sends a heartbeat first; the
	 * request is queued either way.
	 */
	private <T> ARequest<T> addCommon(ARequest<T> request) {
		// 如果链路断了的话，需要重新检查链路，但是带tag的数据包不适用
		if ( !tcpClient.isSocketConnected()
				&& StringUtils.isEmpty(request.getTag()) ) {
			// 异常3：Socket链路中断，重连
			check();
		}
		sendingReqs.add(request);
		// 启动接收线程
		if(inputThread != null
				&& inputThread.isAlive()
				&& inputThread.getState() != Thread.State.TERMINATED){
		}else {
			// A finished Thread cannot be started again, so a missing or dead input thread is
			// replaced by a new one.
			inputThread = new SocketInputThread(CTcpQueueManager.this);
			inputThread.start();
		}
		// 触发发送数据的操作
		inputThread.sendMsg();

		// The interrupt only reaches an existing thread; a replacement created just below starts
		// with no interrupt pending.
		if(timeOutThread != null && !timeOutThread.isInterrupted()){
			// 唤醒超时判断的操作
			timeOutThread.interrupt();
		}
		if(timeOutThread!= null
				&& timeOutThread.isAlive()
				&& timeOutThread.getState() != Thread.State.TERMINATED){
			//线程正常运行，先不用重启
		}else {
			timeOutThread = new SocketTimeOutThread(CTcpQueueManager.this);
			timeOutThread.start();
		}

		return request;
	}

	public void finish(ARequest<?> request) {
	}

	public interface RequestFilter {
		public boolean compare(ARequest<?> request);
	}

	private class MyPoolFactory implements ThreadFactory {

		private int index;

		public MyPoolFactory() {
			index = 0;
		}

		@Override
		public Thread newThread(Runnable runnable) {
			// Numbering starts at 1 and rises per created thread, giving names
			// SocketConnectWorker-1, SocketConnectWorker-2 and so on.
			index++;
			Thread thread = new Thread(runnable, "SocketConnectWorker-" + index);
			return thread;
		}

	}
}
