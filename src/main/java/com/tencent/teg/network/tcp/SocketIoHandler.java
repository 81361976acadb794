/*
 * Moves bytes between a SocketChannel and the request queues of one TcpConnection. Reads fill a
 * direct ByteBuffer and drop the status line and headers of any HTTP response frame. They append
 * each body, or the plain bytes, to a circular stream that the connection's data handler parses
 * into CResponses. Each response is matched to in-flight requests by tag or message id and
 * delivered, also to requests staged under the same cache key. Writes drain the send queue into a
 * second circular stream and copy it to the channel, each chunk wrapped in an HTTP request header
 * when httpMode is on.
 */
package com.tencent.teg.network.tcp;

import com.Ostermiller.util.CircularByteBuffer;
import com.tencent.teg.network.error.NUnexpectedDataError;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.network.request.NetworkRequest.Priority;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.UtilLog;
import com.tencent.teg.util.StringUtil;

import java.io.InputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * SocketIoHandler.java
 * Tcp读写处理类
 */
final class SocketIoHandler {
    
    public SocketIoHandler(TcpConnection connection) {
        this.owner = connection;
        readBuffer = ByteBuffer.allocateDirect(ConstantUtil.INSTANTCE.getTcpReadBufferSize());
        readStream = new CircularByteBuffer(ConstantUtil.INSTANTCE.getTcpReadBufferSize(), false);
        readBytes = new byte[ConstantUtil.INSTANTCE.getTcpReadBufferSize()];
        writeBuffer = ByteBuffer.allocateDirect(ConstantUtil.INSTANTCE.getTcpWriteBufferSize());
        httpWriteBuffer = ByteBuffer.allocateDirect(ConstantUtil.INSTANTCE.getTcpWriteBufferSize()+250);
        writeStream = new CircularByteBuffer(-1, false);
        writeBytes = new byte[ConstantUtil.INSTANTCE.getTcpWriteBufferSize()];
        // These are the very queues TcpTransport holds, so requests added or removed there are
        // seen here and the reverse.
        sendQueue = owner.transport.getSendQueue();
        inFlight = owner.transport.getWaitingQueue();
        cacheKeyQueues = owner.transport.getCacheKeyQueues();
        // Flipping the fresh write buffers leaves them in read mode with nothing to send, the
        // state writeData expects between calls.
        writeBuffer.flip();
        httpWriteBuffer.flip();
    }

    final TcpConnection owner;
    /** 读写缓存 */
    private ByteBuffer readBuffer, writeBuffer , httpWriteBuffer;
    /** 报文缓存 */
    private CircularByteBuffer readStream, writeStream;
    /** 读数据缓存byte数组 */
    private byte[] readBytes, writeBytes;
    /** 发送队列*/
    private PriorityBlockingQueue<NetworkRequest<?>> sendQueue;
    /** 所有返回队列*/
    private Queue<NetworkRequest<?>> inFlight;
    /** Staging queue for requests which already have an in-flight request. */
    private Map<String, Queue<NetworkRequest<?>>> cacheKeyQueues;

    /**
     * 读取返回报文
     * @param channel SocketChannel
     * @throws Exception
     */
    public final void onReadable(SocketChannel channel)
            throws Exception {
        
        // Before the connection is ready or http-ready nothing is read; the call only sleeps 100
        // ms and leaves the data in the channel.
        if (owner.ready || owner.httpReady) {

            UtilLog.d("TCP reading!");
            readIntoBuffer(channel, readStream.getSpaceLeft());
            InputStream in = readStream.getInputStream();
            // Parses messages one after another while readStream has bytes; when the data handler
            // reports failure, parsing stops for this call.
            while (in.available() > 0) {
                owner.dataHandler.read(in);
                if (!owner.dataHandler.isSuccess()) {
                    return;
                }
                CResponse<?> result = (CResponse<?>) owner.dataHandler.getResult();

                // The waiting queue from TcpTransport is a PriorityBlockingQueue whose iterator
                // works on a snapshot, so dispatchResponse may remove entries inside this loop. A
                // tagged response goes to requests with the same connection or heartbeat tag. An
                // untagged one goes to the request with the same message id and also marks the
                // connection acked.
                for (NetworkRequest<?> request : inFlight) {
                    if (request.isRespHandled()) {
                        request.finish("tcp-respHandled");
                        continue;
                    }
                    if (!StringUtil.isEmpty(result.getTag())) {
                        if (Constants.TCP_CONN.equals(result.getTag()) && Constants.TCP_CONN.equals(request.getTag())) {
                            dispatchResponse(request, result);
                        } else if (Constants.TCP_HEARTBEAT.equals(result.getTag()) && Constants.TCP_HEARTBEAT.equals(request.getTag())) {
                            dispatchResponse(request, result);
                        }
                    } else if (result.getMessageId() == request.getMessageId()) {
                        dispatchResponse(request, result);
                        owner.transport.getConnection().markAcked();
                    }
                }

                // Every parsed response, matched to a request or not, is also handed to the data
                // handler through a ResponseTask.
                owner.handlerDelivery.onResponse(result, new ResponseTask(this, result));    
            }
        } else {
            
            Thread.sleep(100);
        }
    }

    /**
     * Read报文数据检测
     */
    private void readIntoBuffer(SocketChannel channel, int inLength) throws Exception {
        // Caps the read at readStream's free space, counted from buffer index 0, so buffered bytes
        // never exceed what the circular stream can take.
        readBuffer.limit(inLength);
        int inBytesLength = channel.read(readBuffer);
        // A return of -1 means end of stream and becomes a SocketException; 0 leaves both buffers
        // untouched.
        if (inBytesLength == -1) {
            throw new SocketException("socket channel read return -1");
        } else if (inBytesLength > 0) {
            readBuffer.flip();
            try {
                //判断http协议准确性
                while (readBuffer.remaining() > 1 && readBuffer.get(0) == 'H' && readBuffer.get(1) == 'T') {
                    StringBuilder contentLineBuilder = new StringBuilder();
                    //http header读取完毕应该是空行
                    readLine(contentLineBuilder,readBuffer);
                    Map<String, String> headers = parseHeaders(contentLineBuilder,readBuffer);

                    if (!headers.containsKey("Content-Length")) {
                        throw new NUnexpectedDataError("http length is not enough!");
                    }
                    // For example, Content-Length: 12 with 20 bytes left sends 12 body bytes to
                    // readStream and loops for the next frame. With only 8 left, or a missing or
                    // non-numeric length, the catch below keeps the frame.
                    inBytesLength = Integer.valueOf(headers.get("Content-Length"));
                    if (readBuffer.remaining() < inBytesLength) {
                        throw new NUnexpectedDataError("http length is not enough!");
                    }
                    consumeBytes(inBytesLength);
                }
            } catch (Exception e) {
                // An incomplete frame stays in the buffer: the next read appends to it.
                readBuffer.rewind();
                readBuffer.compact();
                return;
            }
            if (readBuffer.remaining() > 0) {
                consumeBytes(inBytesLength);
            }
        }
    }

    private void consumeBytes(int readLength) throws Exception{
        // Copies readLength bytes into readStream. compact followed by flip puts the unread tail
        // at index 0 in read mode. For example, 30 buffered bytes minus 10 consumed leaves
        // position 0 and limit 20.
        readBuffer.get(readBytes, 0, readLength);
        readStream.getOutputStream().write(readBytes, 0, readLength);
        readBuffer.compact();
        readBuffer.flip();
        if(ConstantUtil.INSTANTCE.isLogOpen()) {
            UtilLog.d("TCP reading " + "inBytesLength:" + readLength + " " + "content:"
                    + StringUtil.toHex(Arrays.copyOf(readBytes, readLength)));
        }
    }

    /**
     * 返回http协议的消息头
     */
    private static Map<String, String> parseHeaders(StringBuilder builder, ByteBuffer readBuffer) throws Exception {
        String header;
        Map<String, String> headers = new HashMap<String, String>();
        // Stops at the empty line that ends the header block; readLine throws if the buffer runs
        // out first.
        while (!"".equals(header = readLine(builder,readBuffer))) {
            // A line without ': ', or with nothing after it, is skipped. Keys keep their case, so
            // the Content-Length lookup needs that exact spelling, and a repeated name keeps its
            // last value.
            String[] f = header.split(": ");
            if (f.length > 1 && f[0] != null && f[1] != null) {
                headers.put(f[0], f[1]);
            }
        }
        return headers;
    }

    /**
     * 读取一行，遇回车返回
     */
    private static String readLine(StringBuilder builder, ByteBuffer readBuffer) throws Exception {
        builder.delete(0, builder.length());
        byte b = 0 ;
        // Each byte becomes one char until '\r'; the check after the loop tells a found '\r' from
        // running out of bytes.
        while (readBuffer.hasRemaining() && (b = readBuffer.get()) != '\r') {
            builder.append((char) b);
        }
        if (!readBuffer.hasRemaining() || b != '\r') {
            throw new NUnexpectedDataError("http length is not enough!");
        }
        // The check above throws when '\r' is the last byte, so this get always has a byte to
        // skip; it is taken to be '\n' and not checked.
        readBuffer.get();
        if(ConstantUtil.INSTANTCE.isLogOpen()) {
            UtilLog.d("TCP reading " + "Http header:" + builder.toString());
        }
        return builder.toString();
    }

    private void dispatchResponse(NetworkRequest<?> request, CResponse<?> response) {
        // Marked handled before it leaves inFlight: a reused connPack or heartbeat may be rebuilt
        // and queued again as soon as it is gone.
        deliverResponse(request, response);
        inFlight.remove(request);
        // Requests that TcpTransport.addRequest staged under the same cache key get this same
        // response. Removing the key lets the next request with that key be sent directly.
        synchronized (cacheKeyQueues) {
            String cacheKey = request.getCacheKey();
            Queue<NetworkRequest<?>> waitingRequests = cacheKeyQueues.remove(cacheKey);
            if (waitingRequests != null) {
                for (NetworkRequest<?> waiting : waitingRequests) {
                    deliverResponse(waiting, response);
                }
                UtilLog.d("Releasing %d waiting requests for cacheKey=%s.",
                        waitingRequests.size(), cacheKey);
            }
        }
    }

    private void deliverResponse(NetworkRequest<?> request, CResponse<?> response) {
        request.addEvent("tcp-receive-complete");
        request.addEvent("tcp-parse-complete");
        request.respHandled();
        // Command 0 goes through handlerDelivery, any other command through executorDelivery.
        if (request.getCommand() == 0) {
            owner.handlerDelivery.onSuccess(request, response);
        } else {
            owner.executorDelivery.onSuccess(request, response);
        }
    }

    /**
     * 提交错误
     */
    public final void dispatchError(NetworkRequest<?> request, NetworkError error) {
        // Unlike dispatchResponse, the request leaves inFlight before it is marked handled;
        // requests staged under its cache key then get the same error.
        inFlight.remove(request);
        deliverError(request, error);
        synchronized (cacheKeyQueues) {
            String cacheKey = request.getCacheKey();
            Queue<NetworkRequest<?>> waitingRequests = cacheKeyQueues.remove(cacheKey);
            if (waitingRequests != null) {
                for (NetworkRequest<?> waiting : waitingRequests) {
                    deliverError(waiting, error);
                }
                UtilLog.d("Releasing %d waiting requests for cacheKey=%s.",
                        waitingRequests.size(), cacheKey);
            }
        }
    }

    /**
     * 处理错误
     */
    private void deliverError(NetworkRequest<?> request, NetworkError error) {

        request.addEvent("tcp-receive-complete");
        request.addEvent("tcp-parse-complete");
        request.respHandled();
        if (request.getCommand() == 0) {
            owner.handlerDelivery.onError(request, error);
        } else {
            owner.executorDelivery.onError(request, error);
        }
    }
    
    /**
     * 处理发送事务
     * @param channel SocketChannel
     * @return 是否有待发事务
     * @throws Exception
     */
    public final boolean writeRequests(SocketChannel channel)     
            throws Exception {

        NetworkRequest<?> request;
        // The static mode flags are read once, so every write in this call uses the same
        // weak-network and http settings.
        boolean weakNetwork = TcpConnection.weakNetwork;
        boolean httpMode = TcpConnection.httpMode;

        // Remembers how much readStream held, so growth from the read below can be detected.
        int buffered = readStream.getAvailable();
        readIntoBuffer(channel, readStream.getSpaceLeft());
        // Bytes read here raise no read event of their own: parse them now.
        if (readStream.getAvailable() > buffered && (owner.ready || owner.httpReady)) {
            onReadable(channel);
        }

        while ((request = sendQueue.peek()) != null) {
            // A ready connection sends every queued request. Before that, only IMMEDIATE requests
            // at the head are taken; the first other request ends the loop and stays queued.
            if (owner.ready) {
                request = sendQueue.take();
            } else if (Priority.IMMEDIATE == request.getPriority()) {
                request = sendQueue.take();
                TcpConnection.onImmediateRequest(owner);
            } else {
                break;
            }
            if (request.isCanceled()) {
                request.finish("tcp-discard-cancelled");
                continue;
            }
            if (request.getTcpData() == null) {
                request.finish("tcp-data-null");
                continue;
            }
            request.addEvent("tcp-sendingReqs-take");
            writeStream.getOutputStream().write(request.getTcpData());
            request.addEvent("tcp-send-complete");
            // Requests with these tags expect no reply, so they are finished as soon as their
            // bytes are queued for writing.
            if (Constants.TCP_NOACK.equals(request.getTag()) || Constants.LOG_TAG.equals(request.getTag()) || Constants.CONF_TYPE.equals(request.getTag())) {
                request.finish("tcp-send-noAck-close");
            }
            // In weak-network or http mode the stream is written after each request instead of
            // once for the whole queue.
            if (weakNetwork || httpMode) {
                writeData(channel,weakNetwork,httpMode);
            }
        }
        // Also writes what an earlier partial write left in the buffers.
        writeData(channel,weakNetwork,httpMode);
        // True while unsent bytes remain in either write buffer or in writeStream.
        return writeBuffer.remaining() > 0 || httpWriteBuffer.remaining() > 0 || writeStream.getAvailable() > 0;
    }

    /**
     * 写数据处理
     */
    private void writeData(SocketChannel channel,boolean weakNetwork,boolean httpMode) throws Exception{
        if (writeStream.getAvailable() > 0 || writeBuffer.remaining() > 0 || httpWriteBuffer.remaining() > 0) {
            int num = writeStream.getAvailable();
            // Write buffers stay in read mode between calls. compact switches to fill mode and
            // keeps unsent bytes, the copy takes the smaller of free space and queued bytes, and
            // flip returns to read mode. For example, 100 free and 300 queued copies 100 and
            // leaves 200 in writeStream.
            if (!httpMode) {
                writeBuffer.compact();
                int buffer = writeBuffer.remaining();
                if ((buffer < num ? buffer : num) > 0) {
                    int wrote = writeStream.getInputStream().read(writeBytes, 0, buffer < num ? buffer : num);
                    writeBuffer.put(writeBytes, 0, wrote);
                }
                writeBuffer.flip();
                channel.write(writeBuffer);
            } else {
                httpWriteBuffer.compact();
                // 预留http头部空间
                int buffer = httpWriteBuffer.remaining() - 250;
                if ((buffer < num ? buffer : num) > 0) {
                    int wrote = writeStream.getInputStream().read(writeBytes, 0, buffer < num ? buffer : num);
                    byte[] crlf = "\r\n".getBytes(Constants.CHARSET_NAME);
                    // At most free space minus 250 body bytes are taken, leaving room for this
                    // header. The length written counts the body plus the 2-byte CRLF, so a
                    // 40-byte body is announced as 42.
                    byte[] sendData = String.format(TcpConnection.httpHeaderFormat,TcpConnection.httpPath,wrote+crlf.length).getBytes(Constants.CHARSET_NAME);
                    httpWriteBuffer.put(sendData);
                    httpWriteBuffer.put(writeBytes, 0, wrote);
                    httpWriteBuffer.put(crlf);
                }
                httpWriteBuffer.flip();
                channel.write(httpWriteBuffer);
            }

            UtilLog.d("TCP writing " + ", "+" networkQualityMode : "+(weakNetwork?"weak":"normal")+",protocalMode : "+(httpMode?"http":"mqtt"));
        }
    }

    /**
     * 重置属性操作
     */
    public final void reset() {
        
        readBuffer.clear();
        readStream.clear();
        writeBuffer.clear();
        httpWriteBuffer.clear();
        writeStream.clear();
        // clear then flip leaves both write buffers empty in read mode, as writeData expects;
        // readBuffer stays cleared in fill mode, as readIntoBuffer expects.
        writeBuffer.flip();
        httpWriteBuffer.flip();
    }
    
}
