package com.tencent.teg.network.request;

import android.os.SystemClock;

import com.tencent.teg.network.TcpChannel;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.retry.IRetryRule;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.UtilLog;

/**
 * Base of every request sent through a {@link TcpChannel}. Requests are ordered by priority, the
 * highest first, then by the sequence number their channel gave them.
 *
 * @param <T> the type of the parsed response
 */
public abstract class NetworkRequest<T> implements Comparable<NetworkRequest<T>> {

    /**
     * Priority values; IMMEDIATE requests are sent even before the connection is ready.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    /** -1 sends a POST when there is a body and a GET otherwise; 0 is GET, 1 is POST. */
    private final int method;
    private final String url;
    private final ErrorListener errorListener;
    private String tag;
    private int command;
    private long messageId;
    private int seq;
    private byte[] tcpData;
    private IRetryRule retryRule;
    /**
     * elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
     */
    private long reqBirthTime = SystemClock.elapsedRealtime();
    /**
     * volatile: cancel may be called from any thread while a worker checks the flag.
     */
    private volatile boolean canceled = false;
    /**
     * Set under the request's lock in HttpChannel.deliver, so at most one outcome is delivered.
     */
    private volatile boolean respHandled = false;
    private TcpChannel sendQueue;
    private UtilLog.UtilEventLog eventLog;

    public NetworkRequest(int method, String url, ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Requests with the same key share one reply: later ones wait for the first.
     */
    public String getCacheKey() {
        return url;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public byte[] getTcpData() {
        return tcpData;
    }

    public void setTcpData(byte[] tcpData) {
        this.tcpData = tcpData;
    }

    public IRetryRule getRetryRule() {
        return retryRule;
    }

    public void setRetryRule(IRetryRule retryRule) {
        this.retryRule = retryRule;
    }

    /**
     * The retry rule's current timeout in milliseconds.
     */
    public int getTimeoutMs() {
        // Needs a retry rule; with none set this throws NullPointerException.
        return retryRule.getCurrentTimeout();
    }

    public long getReqBirthTime() {
        return reqBirthTime;
    }

    public void setReqBirthTime(long reqBirthTime) {
        this.reqBirthTime = reqBirthTime;
    }

    public void setSendQueue(TcpChannel sendQueue) {
        this.sendQueue = sendQueue;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void respHandled() {
        respHandled = true;
    }

    public boolean isRespHandled() {
        return respHandled;
    }

    public void addEvent(String tag) {
        // The field holds whatever log addEvent returns, for the next event to extend.
        eventLog = UtilLog.addEvent(tag, eventLog);
    }

    /**
     * Ends the request: tells its channel and writes its event log.
     */
    public void finish(String tag) {
        if (sendQueue != null) {
            sendQueue.onRequestFinished(this);
        }
        UtilLog.finishEvent(tag, eventLog);
        // Cleared so the next addEvent is passed null instead of the finished log.
        eventLog = null;
    }

    public Priority getPriority() {
        // Every request is NORMAL unless a subclass overrides this.
        return Priority.NORMAL;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + Constants.CHARSET_NAME;
    }

    /**
     * The body to POST, or null for none.
     */
    public byte[] getBody() {
        // Null here means HttpChannel sends a GET for method -1.
        return null;
    }

    /**
     * Makes a reused request (connect or heartbeat packet) ready to be sent again.
     */
    public void rebuild() throws Exception {
        // Resets the fields a previous send changed, so the reused request looks newly created.
        reqBirthTime = SystemClock.elapsedRealtime();
        canceled = false;
        respHandled = false;
        if (retryRule != null) {
            // Lets the retry rule start over for the new send.
            retryRule.init();
        }
    }

    public abstract CResponse<T> parseNetworkResponse(CNetworkResponse response);

    public abstract void handleResponse(T response);

    public void handleError(NetworkError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public int compareTo(NetworkRequest<T> other) {
        Priority left = getPriority();
        Priority right = other.getPriority();
        // Higher priority sorts first: IMMEDIATE (3) against LOW (0) gives 0 - 3 = -3. Equal
        // priorities fall back to seq, lower first.
        return left == right ? seq - other.seq : right.ordinal() - left.ordinal();
    }
}
