/*
 * Broadcast receiver that makes its TcpConnection reconnect on every broadcast it receives; the
 * context and the intent's contents are ignored.
 */
package com.tencent.teg.network.tcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ReconnectReceiver.java
 * 重连广播接收者
 */
final class ReconnectReceiver extends BroadcastReceiver {

    ReconnectReceiver(TcpConnection connection) {
        this.owner = connection;
    }
    
    final TcpConnection owner;
    
    public final void onReceive(Context context, Intent intent) {

        owner.reconnect();
    }
}
