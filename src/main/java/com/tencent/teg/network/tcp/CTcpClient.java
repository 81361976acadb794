package com.tencent.teg.network.tcp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.request.mqtt.CMqttDataHandler;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.retry.CDefaultRetryRule;
import com.tencent.teg.network.retry.IRetryRule;
import com.tencent.teg.network.tcp.adress.CDefaultInetSocketAddressGen;
import com.tencent.teg.network.tcp.adress.IInetSocketAddressGen;
import com.tencent.teg.network.util.CircularByteBuffer;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.StringUtils;
import com.tencent.teg.util.UalarmManager;
import com.tencent.teg.util.UtilLog;
import com.tencent.teg.util.WakeLockManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

public class CTcpClient {
	private ARequest<?> connReq = null; // 连接req
	private ARequest<?> heartbeatReq = null; // 心跳req

	private IDataHandler<?> dataHandler;
	private ITcpRespHandler mainHandler;
	private ITcpRespHandler innerHandler;
	private IInetSocketAddressGen inetSocketAddressGen;
	private IRetryRule retryRule;

	private volatile boolean isSocketConnected = false; // socket是否已经连接成功
	private volatile boolean isSocketAvailable = false; // socket是否可用
	private volatile boolean isSocketConnectSended = false; // connPack是否已发送
	private volatile boolean isSocketReconnected = false; // 重连中标记
	private volatile boolean isSocketSleeped = false; // 当前socket是否是处于睡眠状态的标记

	private Selector selector;
	private SocketChannel socketChannel;
	private SelectionKey selectionKey;
	private Handler handler;
	private CTcpQueueManager tcpQueueManager;

	public Handler getHandler() {
		return handler;
	}

	public CTcpClient(IDataHandler<?> dataHandler, IInetSocketAddressGen inetSocketAddressGen, IRetryRule retryRule)
			throws Exception {
		if (dataHandler == null) {
			this.dataHandler = new CMqttDataHandler();
		} else {
			this.dataHandler = dataHandler;
		}

		if (inetSocketAddressGen == null) {
			this.inetSocketAddressGen = new CDefaultInetSocketAddressGen();
		} else {
			this.inetSocketAddressGen = inetSocketAddressGen;
		}

		if (retryRule == null) {
			this.retryRule = new CDefaultRetryRule(ConstantUtil.INSTANTCE.getTcpDefaultConnTimeout(),
					ConstantUtil.INSTANTCE.getTcpDefaultMaxRetries(), ConstantUtil.INSTANTCE.getTcpDefaultBackoffFactor());
		} else {
			this.retryRule = retryRule;
		}
	}

	/**
	 * 初始化socketchannel
	 * 
	 * @throws Exception
	 */
	private void initialize() throws Exception {
		// Retry loop: a failed attempt records the error, the finally block asks the retry rule,
		// and the loop tries again. When the rule gives up it throws out of finally, which ends
		// the loop. Only a successful attempt reaches the break below.
		Throwable networkError = null;

		while (true) {
			try {
				UtilLog.d("TCP connecting %s", retryRule.getCurrentRetryCount());

				// The Handler is built once and then only cleared, so its buffers and its shared
				// queue references survive reconnects.
				if (handler == null) {
					handler = new Handler();
				} else {
					handler.clear();
				}

				// 获得可用的socketChannel
				this.socketChannel = inetSocketAddressGen.getInetSocketAddress(retryRule.getCurrentTimeout());

				if (this.socketChannel == null) {
					throw new ConnectException("no useable network");
				}

				this.socketChannel.socket().setTcpNoDelay(false);
				this.socketChannel.socket().setKeepAlive(true);
				this.socketChannel.socket().setSoTimeout(ConstantUtil.INSTANTCE.getTcpDefaultReadTimeout()); // socket级别超时

				try {
					this.socketChannel.socket().setPerformancePreferences(3, 2, 1); // 优先降低连接时间
					// Kernel buffers are half the configured app buffer size, but never below
					// 16384. For example, a configured size of 65536 gives 32768, and 20000 gives
					// 16384.
					this.socketChannel.socket().setReceiveBufferSize(
							ConstantUtil.INSTANTCE.getTcpReadBufferSize() / 2 < 16384 ? 16384
									: ConstantUtil.INSTANTCE.getTcpReadBufferSize() / 2);
					this.socketChannel.socket().setSendBufferSize(
							ConstantUtil.INSTANTCE.getTcpWriteBufferSize() / 2 < 16384 ? 16384
									: ConstantUtil.INSTANTCE.getTcpWriteBufferSize() / 2);
					this.socketChannel.socket().setTrafficClass(ConstantUtil.INSTANTCE.getTcpTrafficClass()); // 可靠性/低成本/吞吐率/速度
				} catch (Throwable e) {
					UtilLog.e(e, "set RecvBuffer or SendBuffer failed!");
				}

				// Non-blocking mode must be set before register(), which rejects blocking
				// channels.
				this.socketChannel.configureBlocking(false);

				this.selector = getSelector();

				// Wakes any thread blocked in select() on this selector so that the register()
				// call below can complete.
				this.selector.wakeup();

				this.selectionKey = this.socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE,
						handler);

				isSocketConnected = true;
				UtilLog.d("TcpClient connected");

				// Interrupts the input thread so it picks up the new channel and selection key.
				if (!tcpQueueManager.getInputThread().isInterrupted()) {
					tcpQueueManager.getInputThread().interrupt();
				}

				// 发送 connPack
				getConnPack();

			} catch (IOException e) {
				networkError = new NetworkError("socket connect io error", e);
				continue;
			} catch (Throwable t) {
				networkError = new NetworkError("socket connect unknow error", t);
				continue;
			} finally {
				if (networkError != null) {
					attemptRetryOnException(networkError.getMessage(), (NetworkError) networkError);
					// Reports the whole cause chain, one report per level, from outer to
					// innermost.
					while (networkError != null) {
						// 逐层上报异常及其原因
						AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONN, 10000, -1, null, -1,
								networkError.getMessage(), networkError);
						networkError = networkError.getCause();
					}
				}

				// On failure, the selector and channel are closed before the next attempt, so each
				// retry starts with fresh ones.
				if (!isSocketConnected && this.selector != null) {
					this.selector.close();
				}

				if (!isSocketConnected && this.socketChannel != null) {
					this.socketChannel.close();
					this.socketChannel = null;
				}
			}
			break;
		}
	}

	/**
	 * 发送 connPack
	 * 
	 * @throws Exception
	 */
	private void getConnPack() throws Exception {
		// The connect request is built once and reused. rebuild() prepares it again for each
		// connection.
		if (this.connReq == null) {
			this.connReq = dataHandler.getConnPack(new IAckHandler() {
				@Override
				public void success() {
					// The connection counts as usable only once the server acknowledges connPack.
					// Before that, handleWrite sends IMMEDIATE requests only.
					isSocketAvailable = true;
					// 唤醒写
					selector.wakeup();

					UtilLog.d("receive connPack success");
					// Key 0 in dys holds the elapsed-realtime start of the connPack round trip,
					// set when connPack is queued.
					if (AndroidUtil.dys.get(0l) != null) {
						long tLong = SystemClock.elapsedRealtime() - AndroidUtil.dys.get(0l);
						AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONN, 0, 0l, null, tLong, null, null);
					}
				}

				@Override
				public void fail() {
					// 如果connPack失败, 等啊等，等待下次心跳
					UtilLog.e("receive connPack fail,wait next heartbeat");
					if (AndroidUtil.dys.get(0l) != null) {
						long tLong = SystemClock.elapsedRealtime() - AndroidUtil.dys.get(0l);
						AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONN, 10114, 0l, null,
								tLong, "connPack error!", null);
					}
				}

			});
		}

		// Prevents queuing a second connPack while one is still waiting for its response.
		if (!tcpQueueManager.getCurrentReqs().contains(this.connReq)) {
			this.connReq.rebuild();
			tcpQueueManager.add(connReq);

			// 开启连接包耗时统计
			AndroidUtil.dys.put(0l, SystemClock.elapsedRealtime());
		}
		UtilLog.d("TCP send connPack");

	}

	/**
	 * Reopens the selector if it was closed, so callers always get an open one.
	 */
	public synchronized Selector getSelector() throws Exception {
		if (this.selector == null) {
			selector = Selector.open();
		}

		if (this.selector != null && !this.selector.isOpen()) {
			selector = Selector.open();
		}

		return this.selector;
	}

	public SelectionKey getSelectionKey() {
		return selectionKey;
	}

	/**
	 * 重连socket连接 不可并发调用
	 * 
	 * @return
	 */
	public boolean reConnect() {
		if (!isSocketReconnected) {
			isSocketReconnected = true;

			try {
				WakeLockManager.getWakeCpu(AndroidUtil.context, "teg_tcp_connect");
				close();
				retryRule.init();
				dataHandler.init();
				initialize();
			} catch (Throwable tThrowable) {
				tcpQueueManager.clearReqs(tThrowable);
				return false;
			} finally {
				// Runs on both success and failure, so a failed reconnect is retried at the next
				// alarm.
				scheduleHeartbeat(); // 重置定时器下次醒来再连接
				isSocketReconnected = false;
				WakeLockManager.stopWakeCpu("teg_tcp_connect");
			}
		}

		return true;
	}

	/**
	 * 心跳
	 * 
	 * @return
	 */
	public boolean canConnectToServer() {
		try {
			// 通道已打开并可用，则放心发心跳
			if (isSocketAvailable && socketChannel != null) {
				// 发送心跳保持连接
				if (this.heartbeatReq == null) {
					this.heartbeatReq = dataHandler.getHeartBeatPack();
				}

				// Skips queuing if the previous heartbeat is still waiting for its response.
				if (!tcpQueueManager.getCurrentReqs().contains(this.heartbeatReq)) {
					this.heartbeatReq.rebuild();
					tcpQueueManager.add(this.heartbeatReq);
				}
				return true;
			} else if (isSocketConnected && isSocketConnectSended) {
				// 已开始连接 并且 已发 connPack
				return true;
			}
			return false;
		} catch (Exception tException) {
			return false;
		}
	}

	public void close() {
		// Does nothing during reConnect. That way initialize() keeps the channel it is building.
		if (!isSocketReconnected) {
			isSocketConnected = false;
			isSocketAvailable = false;
			isSocketConnectSended = false;

			try {
				Selector tSelector = getSelector();

				if (selectionKey != null) {
					// Wakes the selector before cancelling, so a blocked select() returns and
					// drops the key.
					tSelector.wakeup();
					selectionKey.cancel();
				}

				if (socketChannel != null) {
					socketChannel.close();
				}
			} catch (Throwable tThrowable) {
				UtilLog.e("TCP close exception", tThrowable);
			} finally {
				socketChannel = null;
				selectionKey = null;
			}
		}
	}

	/**
	 * Buffers for one connection. The queues are the same instances the queue manager holds, not
	 * copies.
	 */
	class Handler {
		private ByteBuffer readBuffer = ByteBuffer.allocateDirect(ConstantUtil.INSTANTCE.getTcpReadBufferSize()); // 直接缓存
		private CircularByteBuffer readCircularByteBuffer = new CircularByteBuffer(
				ConstantUtil.INSTANTCE.getTcpReadBufferSize(), false);
		private byte[] tRBytes = new byte[ConstantUtil.INSTANTCE.getTcpReadBufferSize()];

		private ByteBuffer writeBuffer = ByteBuffer.allocateDirect(ConstantUtil.INSTANTCE.getTcpWriteBufferSize()); // 直接缓存
		private CircularByteBuffer writeCircularByteBuffer = new CircularByteBuffer(-1, false);
		private byte[] tWBytes = new byte[ConstantUtil.INSTANTCE.getTcpWriteBufferSize()];

		private PriorityBlockingQueue<ARequest<?>> sendingReqs;
		private Queue<ARequest<?>> currentReqs;
		private Map<String, Queue<ARequest<?>>> pendingReqs;

		public Handler() {
			sendingReqs = tcpQueueManager.getSendingReqs();
			currentReqs = tcpQueueManager.getCurrentReqs();
			pendingReqs = tcpQueueManager.getPendingReqs();

			// An empty buffer in read mode (position equals limit equals 0), the state handleWrite
			// expects on entry.
			writeBuffer.flip(); // 初始状态 -> 读模式
		}

		public void handleRead(SocketChannel socketChannel) throws Exception {
			if (isSocketAvailable || isSocketConnectSended) {
				UtilLog.d("TCP reading!");
				int inBytesLength = 0;

				readBuffer.clear(); // 写模式
				// Never reads more than the circular buffer can hold. For example, with 100 bytes
				// free at most 100 bytes are read.
				readBuffer.limit(readCircularByteBuffer.getSpaceLeft());

				// 读
				/**
				 * 容量够：读到inBuffer长度为止 容量不够：能读多少读多少
				 */
				inBytesLength = socketChannel.read(readBuffer.slice());

				if (inBytesLength == -1) {
					throw new java.net.SocketException("socket channel read return -1");
				}

				readBuffer.get(tRBytes, 0, inBytesLength); // readBuffer:读模式

				if (ConstantUtil.INSTANTCE.getLogDefaultOpen()) {
					UtilLog.d("TCP reading inBytesLength:" + inBytesLength + " content:" + StringUtils.bytes2HexStr(Arrays.copyOf(tRBytes, inBytesLength)));
				}

				readCircularByteBuffer.getOutputStream().write(tRBytes, 0, inBytesLength);// 写

				InputStream in = readCircularByteBuffer.getInputStream();

				// Parses as many whole messages as are buffered. An incomplete message makes
				// isSuccess false, and its bytes wait for the next read.
				while (in.available() > 0) {
					dataHandler.read(in);
					if (dataHandler.isSuccess()) {
						final CResponse<?> response = (CResponse<?>) dataHandler.getResult();
						for (ARequest<?> request : currentReqs) {
							if (request.isRespHandled()) {
								// 注意req回收
								request.finish("tcp-respHandled");
							} else {
								// A tagged response (connPack or heartbeat) matches only a request
								// with the same tag. An untagged one matches by message id.
								if (!StringUtils.isEmpty(response.getTag())) {
									// 若带有标签(connPack、心跳响应)，则特殊处理
									if (Constants.TCP_CONN.equals(response.getTag()) && Constants.TCP_CONN.equals(request.getTag())) {
										handleResponse(request, response);
									} else if (Constants.TCP_HEARTBEAT.equals(response.getTag())
											&& Constants.TCP_HEARTBEAT.equals(request.getTag())) {
										handleResponse(request, response);
									}
								} else {
									// 不带标签普通响应
									if (response.getMessageId() == request.getMessageId()) {
										handleResponse(request, response);
										// Every matched business response pushes the next
										// heartbeat back by a full interval.
										tcpQueueManager.getTcpClient().scheduleHeartbeat(); // 每次收到业务包的响应，就重置心跳
									}
								}
							}
						}

						// Every parsed response also goes to the data handler, whether or not it
						// matched a request.
						innerHandler.toResponse(response, new Runnable() {
							@Override
							public void run() {
								dataHandler.handleCResponse(response);
							}
						});
					} else {
						return;
					}
				}
			} else {
				Thread.sleep(100L);
			}
		}

		private void handleResponse(ARequest<?> request, CResponse<?> response) {
			// Waiting requests that share the cache key get the same response.
			currentReqs.remove(request);
			toResponse(request, response);

			// 释放在缓存中等待的请求
			synchronized (pendingReqs) {
				String cacheKey = request.getCacheKey();
				Queue<ARequest<?>> waitingReqs = pendingReqs.remove(cacheKey);
				if (waitingReqs != null) {
					for (ARequest<?> waitRequest : waitingReqs) {
						toResponse(waitRequest, response);
					}
					UtilLog.d("Releasing %d waiting requests for cacheKey=%s.", waitingReqs.size(), cacheKey);
				}
			}
		}

		private void toResponse(ARequest<?> request, CResponse<?> response) {
			request.addEvent("tcp-receive-complete");
			request.addEvent("tcp-parse-complete");
			request.respHandled();

			// Command 0 goes to the inner handler, and any other command goes to the main handler.
			if (request.getCommand() == 0) {
				innerHandler.toResponse(request, response);
			} else {
				mainHandler.toResponse(request, response);
			}
		}

		/**
		 * Mirrors handleResponse, but delivers an error to the request and to its cache-key
		 * waiters.
		 */
		public void handleError(ARequest<?> request, NetworkError e) {
			currentReqs.remove(request);
			toError(request, e);

			// 释放在缓存中等待的请求
			synchronized (pendingReqs) {
				String cacheKey = request.getCacheKey();
				Queue<ARequest<?>> waitingReqs = pendingReqs.remove(cacheKey);
				if (waitingReqs != null) {
					for (ARequest<?> waitRequest : waitingReqs) {
						toError(waitRequest, e);
					}
					UtilLog.d("Releasing %d waiting requests for cacheKey=%s.", waitingReqs.size(), cacheKey);
				}
			}
		}

		private void toError(ARequest<?> request, NetworkError e) {
			request.addEvent("tcp-receive-complete");
			request.addEvent("tcp-parse-complete");
			request.respHandled();

			if (request.getCommand() == 0) {
				innerHandler.toError(request, e);
			} else {
				mainHandler.toError(request, e);
			}
		}

		/**
		 *  写
		 *  1.省电模式下，逐条写
		 *  2.正常模式下，批量写
		 * @param tSocketChannel
		 * @return
		 * @throws Exception
		 */
		public boolean handleWrite(SocketChannel tSocketChannel) throws Exception {
			boolean currentMode=AndroidUtil.isTcpLowMode;
			ARequest<?> request;

			int inBytesLength = 0;

			readBuffer.clear(); // 写模式
			// A 1-byte read on each write pass. A -1 result detects a closed peer even when only
			// writing. Any byte read is kept in the read buffer for parsing.
			readBuffer.limit(1);
			
			inBytesLength = tSocketChannel.read(readBuffer.slice());
			
			if (inBytesLength == -1) {
				throw new java.net.SocketException("socket channel read return -1");
			}

			readBuffer.get(tRBytes, 0, inBytesLength); // readBuffer:读模式

			readCircularByteBuffer.getOutputStream().write(tRBytes, 0, inBytesLength);// 写

			while ((request = sendingReqs.peek()) != null) {
				// 通道可用 或者 优先级为高级
				if (isSocketAvailable) {
					request = sendingReqs.take();
				} else if (ARequest.Priority.IMMEDIATE == request.getPriority()) {
					// 通道还未准备好 && 当前请求优先级为高级
					request = sendingReqs.take();
					isSocketConnectSended = true;
				} else {
					// 通道还未准备好 && 当前请求优先级不是高级
					break;
				}

				if (request.isCanceled()) {
					// 注意req回收
					request.finish("tcp-discard-cancelled");
					continue;
				}

				if (request.getTcpData() == null) {
					// 注意req回收
					request.finish("tcp-data-null");
					continue;
				}

				// 把req消息存到writeStream
				request.addEvent("tcp-sendingReqs-take");
				writeCircularByteBuffer.getOutputStream().write(request.getTcpData());
				request.addEvent("tcp-send-complete");

				// These tags expect no reply, so they are finished right after being buffered
				// instead of waiting in currentReqs.
				if (Constants.TCP_NOACK.equals(request.getTag()) || Constants.TCP_LOG.equals(request.getTag())
						|| Constants.TCP_CONF.equals(request.getTag())) {
					//不回包 或 log包
					// 注意req回收
					request.finish("tcp-send-noAck-close");
				}
				
				//如果是省电模式，每取一条就写一次
				if( currentMode && (writeCircularByteBuffer.getAvailable() > 0)){
					// 把socket能写部分写入
					writeBuffer.compact(); // 写模式－>读模式
					// Copies the smaller of the free room and the pending bytes. For example, 8192
					// free and 300 pending copies 300.
					int length = writeBuffer.remaining() < writeCircularByteBuffer.getAvailable() ? writeBuffer.remaining()
							: writeCircularByteBuffer.getAvailable();
					length = writeCircularByteBuffer.getInputStream().read(tWBytes, 0, length);
					writeBuffer.put(tWBytes, 0, length);
					writeBuffer.flip(); // 读模式－>写模式

					// A non-blocking write may send only part of the buffer. The rest stays for
					// the next call.
					tSocketChannel.write(writeBuffer);
					UtilLog.d("TCP writing "+" ,  mode : "+(currentMode ? "weak" : "normal"));
				}
			}

			//正常模式下，批量写
			if (!currentMode && (writeCircularByteBuffer.getAvailable() > 0)) {
				// 把socket能写部分写入
				writeBuffer.compact(); // 写模式－>读模式
				int length = writeBuffer.remaining() < writeCircularByteBuffer.getAvailable() ? writeBuffer.remaining()
						: writeCircularByteBuffer.getAvailable();
				length = writeCircularByteBuffer.getInputStream().read(tWBytes, 0, length);
				writeBuffer.put(tWBytes, 0, length);
				writeBuffer.flip(); // 读模式－>写模式

				tSocketChannel.write(writeBuffer);
				UtilLog.d("TCP writing "+" ,  mode : "+(currentMode ? "weak" : "normal"));
			}

			// True while bytes are still unsent, so the caller keeps write interest.
			if (writeBuffer.remaining() > 0 || writeCircularByteBuffer.getAvailable() > 0) {
				// writeBuffer剩余不为0,或者writeCircularByteBuffer还有数据 则继续写
				return true;
			} else {
				// 此时可以暂时忽略写
				return false;
			}
		}

		/**
		 * clear
		 */
		public void clear() {
			readBuffer.clear();
			readCircularByteBuffer.clear();

			// The flip leaves writeBuffer empty in read mode, the same as after construction.
			writeBuffer.clear();
			writeCircularByteBuffer.clear();
			writeBuffer.flip();
		}
	}

	/**
	 * 异常重试
	 * 
	 * @param logPrefix
	 * @param exception
	 * @throws Exception
	 */
	private void attemptRetryOnException(String logPrefix, NetworkError exception) throws Exception {
		try {
			// The retry rule either advances its timeout or throws NetworkError to give up. The
			// error is rethrown so initialize() stops retrying.
			retryRule.retry(exception);
		} catch (NetworkError e) {
			UtilLog.e("%s-timeout-giveup [timeout=%s]", logPrefix, retryRule.getCurrentTimeout());
			throw e;
		}
		UtilLog.d("%s-retry [timeout=%s]", logPrefix, retryRule.getCurrentTimeout());
	}

	/**
	 * 心跳包
	 */
	public void heartbeat() {
		try {
			// 唤醒
			WakeLockManager.getWakeCpu(AndroidUtil.context, "teg_tcp_heartbeat");

			// Queues a heartbeat when the connection is usable. Returns false when a reconnect is
			// needed.
			boolean isConnected = canConnectToServer(); // 发送心跳

			UtilLog.d("TCP heartbeating , %s", isConnected ? "heartPack sended" : "tcp reconnect");

			setSocketSleeped(false);

			if (isConnected == false) {
				try {
					// Waking the selector lets the I/O loop notice the dead connection. If the
					// selector can't be obtained, the input thread is interrupted instead.
					getSelector().wakeup(); // 唤醒连接
				} catch (Exception tException) {
					if (!tcpQueueManager.getInputThread().isInterrupted()) {
						tcpQueueManager.getInputThread().interrupt();
					}
				}
			}

			if (isConnected == true) {
				// Each successful heartbeat lengthens the interval by 10% (integer). For example,
				// 200000 ms becomes 220000 ms.
				increaseTcpHeartSecond();
			}

			// 心跳间隔超出范围则重置为默认值
			if (getTcpHeartSecond() < ConstantUtil.INSTANTCE.getTcpMinHeartSecond()
					|| getTcpHeartSecond() >= ConstantUtil.INSTANTCE.getTcpMaxHeartSecond()) {
				setTcpHeartSecond(ConstantUtil.INSTANTCE.getTcpHeartSecond());
			}

			// 设置下次心跳
			UtilLog.d("TCP heartbeating , the current tcpHeartSecond : %d s!", getTcpHeartSecond() / 1000);

			scheduleHeartbeat();
		} finally {
			WakeLockManager.stopWakeCpu("teg_tcp_heartbeat");
		}
	}

	private PendingIntent heartbeatPendingIntent;

	/**
	 * 启动心跳定时器
	 */
	public void scheduleHeartbeat() {
		if (AndroidUtil.context != null) {
			Context ctx = AndroidUtil.context;
			try {
				// The receiver is registered only once, together with the first PendingIntent.
				if (heartbeatPendingIntent == null) {
					// 映射广播意图
					ctx.registerReceiver(new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							heartbeat();
						}
					}, new IntentFilter("com.tencent.android.teg.tcp.heartbeatIntent"));
					Intent heartbeatIntent = new Intent("com.tencent.android.teg.tcp.heartbeatIntent");
					heartbeatPendingIntent = PendingIntent.getBroadcast(ctx, 0, heartbeatIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}
				// Reusing the same PendingIntent replaces any earlier alarm, so only one heartbeat
				// is ever pending. The interval is in milliseconds.
				UalarmManager.getAlarmManager(AndroidUtil.context).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + getTcpHeartSecond(), heartbeatPendingIntent);
			} catch (Throwable tThrowable) {
				UtilLog.e(tThrowable, "scheduleHeartbeat error");
			}
		}
	}

	public void setTcpQueueManager(CTcpQueueManager tcpQueueManager) {
		this.tcpQueueManager = tcpQueueManager;
		this.mainHandler = tcpQueueManager.getMainHandler();
		this.innerHandler = tcpQueueManager.getInnerHandler();
	}

	public boolean isSocketReconnected() {
		return isSocketReconnected;
	}

	public boolean isSocketConnected() {
		return isSocketConnected;
	}

	/**
	 * Milliseconds, despite the name. The log in heartbeat() divides by 1000 to show seconds.
	 */
	private volatile int tcpHeartSecond = Constants.TCP_DEFAULT_WIFI_HEART; // 心跳间隔

	public int getTcpHeartSecond() {
		return tcpHeartSecond;
	}

	public boolean isSocketSleeped() {
		return isSocketSleeped;
	}

	public void setSocketSleeped(boolean isSocketSleeped) {
		this.isSocketSleeped = isSocketSleeped;
	}

	public void setTcpHeartSecond(int tSecond) {
		tcpHeartSecond = tSecond;
	}

	/**
	 * 增加心跳间隔时间
	 */
	public int increaseTcpHeartSecond() {
		// Adds 10%, using integer division. For example, 95 becomes 104.
		return tcpHeartSecond += tcpHeartSecond / 10;
	}

	/**
	 * 降低心跳间隔时间
	 */
	public int reduceTcpHeartSecond() {
		// Cuts the interval to two thirds, dividing first. For example, 90000 becomes 60000, and
		// 100 becomes 66.
		return tcpHeartSecond = tcpHeartSecond / 3 * 2;
	}
}
