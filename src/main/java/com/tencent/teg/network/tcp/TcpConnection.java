package com.tencent.teg.network.tcp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.network.request.mqtt.CMqttDataHandler;
import com.tencent.teg.network.retry.CDefaultRetryRule;
import com.tencent.teg.network.retry.IRetryRule;
import com.tencent.teg.network.tcp.horserace.DefaultSocketConnector;
import com.tencent.teg.network.tcp.horserace.SocketConnector;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.UalarmManager;
import com.tencent.teg.util.UtilLog;
import com.tencent.teg.util.WakeLockManager;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * One TCP link to the server. It connects with retries, sends connPack, and keeps a heartbeat
 * alarm that also triggers reconnects. isSocketConnected is set once the channel is registered,
 * httpReady once connPack is written, and ready once connPack is acknowledged.
 */
public class TcpConnection {
	private NetworkRequest<?> connReq = null; // 连接req
	private NetworkRequest<?> heartbeatReq = null; // 心跳req

	IDataHandler<?> dataHandler;
	ResponseHandler handlerDelivery; // 主线程分发
	ResponseHandler executorDelivery; // 线程池分发
	private SocketConnector connector;
	private IRetryRule retryRule;

	private volatile boolean isSocketConnected = false; // socket是否已经连接成功
	volatile boolean ready = false; // socket是否可用
	volatile boolean httpReady = false; // connPack是否已发送
	private volatile boolean isReconnecting = false; // 重连中标记
	private volatile boolean isSocketSleeping = false; // 当前socket是否是处于睡眠状态的标记

	/** Peer of the last connected channel, set by the socket connector. */
	public static volatile String remoteAddress;
	/** Weak signal (set by NetworkConnectChangedReceiver): requests are written one by one. */
	public static volatile boolean weakNetwork = false;
	/** Off: packets go out as plain MQTT. On: each write is framed as an HTTP POST to httpPath. */
	static boolean httpMode = false;
	/**
	 * Format arguments are the path, then the body length in bytes. The empty line ends the
	 * headers.
	 */
	static String httpHeaderFormat = "POST %s HTTP/1.1\r\nContent-Length: %d\r\n\r\n";
	static String httpPath = "/";

	Selector selector;
	private SocketChannel socketChannel;
	private SelectionKey selectionKey;
	private SocketIoHandler handler;
	TcpTransport transport;

	SocketIoHandler getHandler() {
		return handler;
	}

	public TcpConnection(IDataHandler<?> dataHandler)
			throws Exception {
		if (dataHandler == null) {
			// A null handler falls back to MQTT packets.
			this.dataHandler = new CMqttDataHandler();
		} else {
			this.dataHandler = dataHandler;
		}

		// The channel comes from the connector: the saved optimal address, else a horse race.
		this.connector = new DefaultSocketConnector();
		// Timeout, retry count and backoff are read from the global settings once, here.
		// retryRule.init() restarts the count for each connect().
		this.retryRule = new CDefaultRetryRule(ConstantUtil.INSTANTCE.getTcpConnTimeout(),
				ConstantUtil.INSTANTCE.getTcpMaxRetries(), ConstantUtil.INSTANTCE.getTcpBackoffFactor());
	}

	/**
	 * The server acknowledged connPack: the connection is usable. Requests queued meanwhile get
	 * write interest again, since the selector dropped it while only IMMEDIATE ones could go.
	 */
	static void onConnPackSuccess(TcpConnection owner) {
		// Set before the wakeup, so the woken thread already sees ready.
		owner.ready = true;
		owner.transport.getReaderThread().wakeup();
	}

	/**
	 * An IMMEDIATE request (connPack) is written before the connection is ready; replies are read
	 * from then on.
	 */
	static void onImmediateRequest(TcpConnection owner) {
		owner.httpReady = true;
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

				// The SocketIoHandler is built once and then only reset, so its buffers and its
				// shared queue references survive reconnects.
				if (handler == null) {
					handler = new SocketIoHandler(this);
				} else {
					handler.reset();
				}

				// 获得可用的socketChannel
				this.socketChannel = connector.connect(retryRule.getCurrentTimeout());

				if (this.socketChannel == null) {
					throw new ConnectException("no useable network");
				}

				// Nagle's algorithm stays on, so small writes may be merged before sending.
				this.socketChannel.socket().setTcpNoDelay(false);
				this.socketChannel.socket().setKeepAlive(true);
				this.socketChannel.socket().setSoTimeout(ConstantUtil.INSTANTCE.getTcpReadTimeout()); // socket级别超时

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
					// A failure to tune the socket is only logged. The connect goes on with the
					// system defaults.
					UtilLog.e(e, "set RecvBuffer or SendBuffer failed!");
				}

				// Non-blocking mode must be set before register(), which rejects blocking
				// channels.
				this.socketChannel.configureBlocking(false);

				// May open a new selector in place of one closed by a failed attempt or by
				// close().
				this.selector = getSelector();

				// Wakes any thread blocked in select() on this selector so that the register()
				// call below can complete.
				this.selector.wakeup();

				// The handler rides on the key, so the selector loop gets it back from the key.
				this.selectionKey = this.socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE,
						handler);

				// From here on, the finally block no longer closes the selector or the channel.
				isSocketConnected = true;
				UtilLog.d("TcpClient connected");

				// Interrupts the input thread so it picks up the new channel and selection key.
				if (!transport.getReaderThread().isInterrupted()) {
					transport.getReaderThread().interrupt();
				}

				// 发送 connPack
				sendConnPack();

			} catch (IOException e) {
				networkError = new NetworkError("socket connect io error", e);
				// Both catches only record the error. The retry decision and the reports happen in
				// finally.
				continue;
			} catch (Throwable t) {
				networkError = new NetworkError("socket connect unknow error", t);
				continue;
			} finally {
				// On failure, the selector and channel are closed before the next attempt, so each
				// retry starts with fresh ones, and before the retry rule can give up.
				if (!isSocketConnected && this.selector != null) {
					this.selector.close();
				}

				if (!isSocketConnected && this.socketChannel != null) {
					this.socketChannel.close();
					this.socketChannel = null;
				}

				if (networkError != null) {
					// The cast holds because both catch branches store a NetworkError. The report
					// loop below leaves networkError null, so a later successful attempt reports
					// nothing.
					attemptRetryOnException(networkError.getMessage(), (NetworkError) networkError);
					// Reports the whole cause chain, one report per level, from outer to
					// innermost.
					while (networkError != null) {
						// 逐层上报异常及其原因
						AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONNECT, 10000, -1, null, -1,
								networkError.getMessage(), networkError);
						networkError = networkError.getCause();
					}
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
	private void sendConnPack() throws Exception {
		// The connect request is built once and reused. rebuild() prepares it again for each
		// connection.
		if (this.connReq == null) {
			this.connReq = dataHandler.getConnPack(new ConnPackAckHandler(this));
		}

		// Prevents queuing a second connPack while one is still waiting for its response.
		if (!transport.getWaitingQueue().contains(this.connReq)) {
			this.connReq.rebuild();
			transport.addRequest(connReq);

			// 开启连接包耗时统计
			AndroidUtil.startTimes.put(0l, SystemClock.elapsedRealtime());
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
	public boolean connect() {
		// A call made while a reconnect is under way returns true at once and does nothing.
		if (!isReconnecting) {
			// Closed before the mark is set: close() does nothing while a connect is in progress.
			close();
			isReconnecting = true;

			try {
				// The wake lock keeps the CPU awake for the whole connect and is released in
				// finally under the same tag.
				WakeLockManager.getWakeCpu(AndroidUtil.context, "teg_tcp_connect");
				retryRule.init();
				dataHandler.init();
				initialize();
			} catch (Throwable tThrowable) {
				// Reached when the retry rule gives up or setup fails in another way. The
				// transport fails pending requests, and finally still reschedules the alarm.
				transport.onNetworkUnreachable(tThrowable);
				return false;
			} finally {
				// Runs on both success and failure, so a failed reconnect is retried at the next
				// alarm.
				scheduleHeartbeat(); // 重置定时器下次醒来再连接
				isReconnecting = false;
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
		// True when a heartbeat is queued or already pending, or when a connect is in progress and
		// connPack has been written. False, or any exception, means a reconnect is needed.
		try {
			// 通道已打开并可用，则放心发心跳
			if (ready && socketChannel != null) {
				// 发送心跳保持连接
				if (this.heartbeatReq == null) {
					// Built once, then rebuilt before each send, like connReq.
					this.heartbeatReq = dataHandler.getHeartBeatPack();
				}

				// Skips queuing if the previous heartbeat is still waiting for its response.
				if (!transport.getWaitingQueue().contains(this.heartbeatReq)) {
					this.heartbeatReq.rebuild();
					transport.addRequest(this.heartbeatReq);
				}
				return true;
			} else if (isSocketConnected && httpReady) {
				// 已开始连接 并且 已发 connPack
				return true;
			}
			return false;
		} catch (Exception tException) {
			return false;
		}
	}

	public void close() {
		// Does nothing during connect(). That way initialize() keeps the channel it is building.
		if (!isReconnecting) {
			isSocketConnected = false;
			// Flags drop before the channel closes, so canConnectToServer reports false from this
			// point on.
			ready = false;
			httpReady = false;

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
				// The references are dropped even if closing threw, so the next connect starts
				// from null.
				socketChannel = null;
				selectionKey = null;
			}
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
	public void reconnect() {
		try {
			// 唤醒
			WakeLockManager.getWakeCpu(AndroidUtil.context, "teg_tcp_heartbeat");

			// Queues a heartbeat when the connection is usable. Returns false when a reconnect is
			// needed.
			boolean isConnected = canConnectToServer(); // 发送心跳

			UtilLog.d("TCP heartbeating , %s", isConnected ? "heartPack sended" : "tcp reconnect");

			// Any heartbeat run ends the sleeping state set by a connPack timeout.
			setSocketSleeping(false);

			if (isConnected == false) {
				try {
					// Waking the selector lets the I/O loop notice the dead connection. If the
					// selector can't be obtained, the input thread is interrupted instead.
					getSelector().wakeup(); // 唤醒连接
				} catch (Exception tException) {
					if (!transport.getReaderThread().isInterrupted()) {
						transport.getReaderThread().interrupt();
					}
				}
			}

			if (isConnected == true) {
				// Each successful heartbeat lengthens the interval by 10% (integer). For example,
				// 200000 ms becomes 220000 ms.
				increaseTcpHeartInterval();
			}

			// 心跳间隔超出范围则重置为默认值
			if (getTcpHeartInterval() < ConstantUtil.INSTANTCE.getTcpMinHeartInterval()
					|| getTcpHeartInterval() >= ConstantUtil.INSTANTCE.getTcpMaxHeartInterval()) {
				setTcpHeartInterval(ConstantUtil.INSTANTCE.getTcpHeartInterval());
			}

			// 设置下次心跳
			UtilLog.d("TCP heartbeating , the current tcpHeartInterval : %d s!", getTcpHeartInterval() / 1000);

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
		// Without a context no alarm is set, so neither heartbeats nor timed reconnects happen.
		if (AndroidUtil.context != null) {
			Context ctx = AndroidUtil.context;
			try {
				// The receiver is registered only once, together with the first PendingIntent.
				if (heartbeatPendingIntent == null) {
					// 映射广播意图
					ctx.registerReceiver(new ReconnectReceiver(this),
							new IntentFilter("com.tencent.android.teg.tcp.heartbeatIntent"));
					Intent heartbeatIntent = new Intent("com.tencent.android.teg.tcp.heartbeatIntent");
					heartbeatPendingIntent = PendingIntent.getBroadcast(ctx, 0, heartbeatIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}
				// Reusing the same PendingIntent replaces any earlier alarm, so only one heartbeat
				// is ever pending. The interval is in milliseconds.
				UalarmManager.getAlarmManager(AndroidUtil.context).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + getTcpHeartInterval(), heartbeatPendingIntent);
			} catch (Throwable tThrowable) {
				UtilLog.e(tThrowable, "scheduleHeartbeat error");
			}
		}
	}

	/**
	 * A matched business reply shows the link is alive, so the next heartbeat is pushed back by a
	 * full interval.
	 */
	public void markAcked() {
		scheduleHeartbeat();
	}

	public void setTransport(TcpTransport transport) {
		this.transport = transport;
		// The delivery handlers are copied here once, so setTransport must run before they are
		// used.
		this.handlerDelivery = transport.getHandlerDelivery();
		this.executorDelivery = transport.getExecutorDelivery();
	}

	public boolean isReconnecting() {
		return isReconnecting;
	}

	public boolean isConnected() {
		return isSocketConnected;
	}

	/**
	 * Milliseconds. The log in reconnect() divides by 1000 to show seconds.
	 */
	private volatile int tcpHeartInterval = Constants.TCP_DEFAULT_WIFI_HEART; // 心跳间隔

	public int getTcpHeartInterval() {
		return tcpHeartInterval;
	}

	/**
	 * True after a connPack timeout closed the socket: the selector loop then leaves it closed
	 * until reconnect() (heartbeat alarm or check()) clears the mark.
	 */
	public boolean isSocketSleeping() {
		return isSocketSleeping;
	}

	public void setSocketSleeping(boolean isSocketSleeping) {
		this.isSocketSleeping = isSocketSleeping;
	}

	public void setTcpHeartInterval(int interval) {
		// No range check here. reconnect() resets a value outside [min, max) on its next run.
		tcpHeartInterval = interval;
	}

	/**
	 * 增加心跳间隔时间
	 */
	public int increaseTcpHeartInterval() {
		// Adds 10%, using integer division. For example, 95 becomes 104.
		return tcpHeartInterval += tcpHeartInterval / 10;
	}

	/**
	 * 降低心跳间隔时间
	 */
	public int reduceTcpHeartInterval() {
		// Cuts the interval to two thirds, dividing first. For example, 90000 becomes 60000, and
		// 100 becomes 66.
		return tcpHeartInterval = tcpHeartInterval / 3 * 2;
	}
}
