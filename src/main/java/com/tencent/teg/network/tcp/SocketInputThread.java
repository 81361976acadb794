/*
 * Runs one selector loop for the TCP link. Each pass reconnects if the client is neither connected
 * nor sleeping, blocks in select, then hands ready write and read events to the CTcpClient.Handler
 * attached to the client's current key. A failure other than an interrupt or a not-yet-connected
 * channel is reported with its cause chain, after which the client is closed and the queue manager
 * is asked to check the link. sendMsg, called from other threads, switches the key to write
 * interest and wakes the selector, and stopThread ends the loop.
 */
package com.tencent.teg.network.tcp;

import android.os.Process;

import com.tencent.teg.network.error.NInnerError;
import com.tencent.teg.network.error.NParseError;
import com.tencent.teg.network.error.NUnexpectedDataError;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.UtilLog;

import java.io.IOException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * 接收Socket响应，包括读取socket数据和发送数据，socket的重连接
 *
 */
public class SocketInputThread extends Thread{
	
	/**
	 * Volatile because stopThread sets it from another thread; it is read only after an
	 * InterruptedException.
	 */
	private volatile boolean isStop = false;
	private CTcpClient tcpClient;
	private CTcpQueueManager tcpQueueManager;
	
	public SocketInputThread(CTcpQueueManager queueManager) {
		tcpQueueManager = queueManager;
		// The client is captured once here and used for the life of this thread.
		tcpClient = tcpQueueManager.getTcpClient();
	}

	public void stopThread(){
		isStop = true;
		interrupt();
	}
	
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		// reason and e are declared outside the loop; the finally block brings e back to null by
		// walking the cause chain.
		int reason = 0;
		Throwable e = null;
		while(true){
			try {
				if (!tcpClient.isSocketConnected()
						&& !tcpClient.isSocketSleeped()) {
					// reconnect,开始连接或断线重连
					tcpClient.reConnect();
				}

				int n = tcpClient.getSelector().select();
				// select returns 0 when woken by wakeup or an interrupt with no key ready; the 100
				// ms sleep keeps repeated wakeups from spinning, and it is where a pending
				// interrupt surfaces as InterruptedException.
				if (n <= 0) {
					// 没有准备好的通道，那么避免CPU空转!!!
					Thread.sleep(100);
				}
				// Clearing the flag matters because select returns at once on an interrupted
				// thread, which would make every later pass return immediately.
				if(isInterrupted()){
					// 被中断时清除中断标记
					interrupted();
				}
				handleSocket();
			} catch (InterruptedException ie) {
				//已停止则退出此线程，否则进行下一次循环
				if(isStop){
					// Only a stop request ends the thread; any other interrupt just starts the
					// next pass.
					return;
			  	}
			} catch (NotYetConnectedException nyce){
			  	//尚未连接，进行下一次循环
			} catch (IOException excp) {
                reason = 10103;
                e = new NetworkError(reason, "TcpClient发生IO异常，链路可能被关闭", excp);
			} catch (NInnerError excp){
                reason = 10104;
                e = new NetworkError(reason, "TcpClient发生内部异常", excp);
			} catch (NUnexpectedDataError excp){
                reason = 10108;
                e = new NetworkError(reason, "TcpClient发生非预期数据异常", excp);
			} catch (NParseError excp){
                reason = 10104;
                e = new NetworkError(reason, "TcpClient数据解析异常", excp);
			} catch (NoConnectionPendingException npe){
			  	// 正在连接服务器网络中,输入流的睡眠可以被正常唤醒
                reason = 10110;
                e = new NetworkError(reason, "TcpClient正在连接网络，等待唤醒即可", npe);
			} catch (Exception excp) {
                reason = 10109;
                e = new NetworkError(reason, "TcpClient发生未知异常", excp);
			} finally {
				// Each link in the cause chain is logged and reported under the same reason code,
				// and the loop ends with e null so the next pass starts with no pending error.
				if (e != null){
					while(e != null){
						UtilLog.e(e, e.getMessage());
						AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONN, reason, -1L, null, -1L, e.getMessage(), e);
						e = e.getCause();
					}
					// 异常2：其它需要重连接的
					tcpClient.close();
					// 重连接
					tcpQueueManager.check();
				}
			}
		}
	}
	/**
	 * 接收链路发来的数据&发送数据
     */
	public void handleSocket() throws Exception{

		Iterator<SelectionKey> iter = tcpClient.getSelector().selectedKeys().iterator();
        while (iter.hasNext()) {
            SelectionKey key = iter.next();
            // The selector does not clear its selected-key set itself, so each key is removed
            // before handling or it would be seen again on the next pass.
            iter.remove();
            if( !key.isValid() ) continue;

            // Keys other than the client's current key, such as one left from an earlier
            // connection, are skipped.
            if (key.isWritable() && key.equals(tcpClient.getSelectionKey())) {
	            SocketChannel channel = (SocketChannel)key.channel();
	            CTcpClient.Handler hanlder = (CTcpClient.Handler)key.attachment();
	            boolean needWrite = hanlder.handleWrite(channel);
	            if( channel.isOpen() ){
	            	if(needWrite){// 还有数据待写，继续关注写事件
	    	            key.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
		            }else{
		            	key.interestOps(SelectionKey.OP_READ);
	            	}
	            }
            }

            if (key.isReadable() && key.equals(tcpClient.getSelectionKey()) ) {
            	SocketChannel channel = (SocketChannel)key.channel();
	            CTcpClient.Handler hanlder = (CTcpClient.Handler)key.attachment();
	            hanlder.handleRead(channel);
	            if( channel.isOpen() ){
	            	// After a read the key is re-armed for both directions, so the next write pass
	            	// lets handleWrite decide whether writing continues.
	            	key.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
	            }
            }
        }
    }
    
    /**
     * 实现一个线程间,从一个线程向另个一发消息,唤醒睡眠数据输入流，发送数据
     */
    public boolean sendMsg() {
        try {
        	// 互斥发送
			if ((null != tcpClient.getSelectionKey())
					&& tcpClient.getSelectionKey().isValid() &&
					!tcpQueueManager.getSendingReqs().isEmpty()) {
                // The first wakeup makes a blocked select return before the interest set changes;
                // the second makes the next select return at once so it runs with write interest.
                tcpClient.getSelector().wakeup();
				synchronized (tcpClient.getSelectionKey()) {
					// 由read睡眠切换到read|write
					tcpClient.getSelectionKey().interestOps(
							SelectionKey.OP_WRITE | SelectionKey.OP_READ);
				}
                tcpClient.getSelector().wakeup();
			}
		} catch (Exception e) {
			// A failure here is reported with code 10111 and answered with a link check; the
			// method returns true in every case.
			AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONN, 10111, -1L, null, -1L, "Tcp wakeup error", e);
			// 异常4：Selector调用wakeup方法发生异常。
			tcpQueueManager.check();
		}
		return true;
	}
}
