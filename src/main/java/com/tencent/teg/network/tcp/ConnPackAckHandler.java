/*
 * Handles the outcome of the connection packet sent on a TcpConnection. On success it tells
 * TcpConnection through onConnPackSuccess and wakes the connection's selector, so a blocked select
 * returns at once. On either outcome, if AndroidUtil.startTimes has an entry for key 0, it reports
 * the time elapsed since then. Success reports code 0; failure reports 10114 with a message.
 */
package com.tencent.teg.network.tcp;

import android.os.SystemClock;

import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.UtilLog;

/**
 * ConnPackAckHandler.java
 */
final class ConnPackAckHandler implements com.tencent.teg.network.tcp.IAckHandler {

    ConnPackAckHandler(TcpConnection conn) {
        this.owner = conn;
    }
    
    final TcpConnection owner;
    
    @Override
    public final void success() {

        TcpConnection.onConnPackSuccess(owner);
        owner.selector.wakeup();
        UtilLog.d("receive connPack success");

        if(AndroidUtil.startTimes.get(0L) != null) {
            long costTime = SystemClock.elapsedRealtime() - AndroidUtil.startTimes.get(0L);
            AndroidUtil.mqttReport(Constants.REPORT_TYPE_CLICK, 0, 0L, null,costTime,null,null);
        }
    }

    @Override
    public final void fail() {

        UtilLog.e( "receive connPack fail,wait next heartbeat");
        if(AndroidUtil.startTimes.get(0L) != null) {
            long costTime = SystemClock.elapsedRealtime() - AndroidUtil.startTimes.get(0L);
            AndroidUtil.mqttReport(Constants.REPORT_TYPE_CLICK, 10114, 0L, null,costTime,"connPack error!",null);
        }
    }
}
