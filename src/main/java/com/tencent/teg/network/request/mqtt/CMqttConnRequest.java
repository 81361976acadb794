/*
 * Builds the MQTT CONNECT packet for the TCP channel and carries its outcome to a listener. The
 * constructor encodes the connect fields, plus the current report configuration, into TCP data and
 * tags the request TCP_CONN. It keeps every field so that rebuild can encode the packet afresh.
 * The CONNACK comes back through CMqttDataHandler, whose getResult tags it TCP_CONN, and
 * handleResponse forwards it.
 */
package com.tencent.teg.network.request.mqtt;

import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.wire.MqttConnect;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.retry.CDefaultRetryRule;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;

/**
 * mqtt connect request
 * 
 * <pre>
 * what can it solve:
 *   1 conn the mqtt server
 * how to trigger the request?
 *   1 add the request to request queue
 * </pre>
 */
public class CMqttConnRequest extends ARequest<MqttWireMessage>{

	private final Listener<MqttWireMessage> listener;
	/**
	 * These fields are kept only so rebuild can recreate the MqttConnect packet with the same
	 * values.
	 */
	private int clientId;
	private boolean cleanSession;
	private MqttMessage willMessage;
	private String userName;
	private char[] password;
	private int keepAliveInterval;
	private String willDestination;
	private String sdkVer;
	private String mId;
	private String clientIp;
	
	public CMqttConnRequest(int clientId, boolean cleanSession,
			int keepAliveInterval, String userName, char[] password,
			MqttMessage willMessage, String willDestination, String sdkVer,
			String mId, String clientIp, Listener<MqttWireMessage> listener, ErrorListener errorListener) throws Exception {
		// The URL string goes only to the base class; the bytes sent on the channel come from
		// setTcpData below.
		super(new StringBuilder(48).append("http://www.").append("conn").append("placeholder").append(".example").toString(), errorListener);
		this.clientId = clientId;
		this.cleanSession = cleanSession;
		this.keepAliveInterval = keepAliveInterval;
		this.userName = userName;
		this.password = password;
		this.willMessage = willMessage;
		this.willDestination = willDestination;
		this.sdkVer = sdkVer;
		this.mId = mId;
		this.clientIp = clientIp;
		MqttConnect mq = new MqttConnect(clientId, cleanSession, keepAliveInterval, 
				userName, password, willMessage, willDestination, sdkVer, 
				mId, clientIp, ConstantUtil.INSTANTCE.getReportConfigInfo());
		this.setTcpData(mq.getSendByte());
		this.setCommand(0);
		// TCP_CONN matches the tag that CMqttDataHandler.getResult gives a CONNACK.
		this.setTag(Constants.TCP_CONN);
		// Timeout and backoff come from the TCP settings, while the retry count comes from the
		// HTTP setting.
		this.setRetryRule(new CDefaultRetryRule(ConstantUtil.INSTANTCE.getTcpRequestTimeout(), 
				ConstantUtil.INSTANTCE.getHttpMaxRetries(), 
				ConstantUtil.INSTANTCE.getTcpBackoffFactor()));
		this.listener = listener;
	}

	@Override
	public void rebuild() throws Exception {
		// Reads the report configuration again, so a rebuilt packet carries its current value
		// instead of the one from construction. The TCP data is replaced before the base rebuild
		// runs.
		MqttConnect mq = new MqttConnect(clientId, cleanSession, keepAliveInterval, 
				userName, password, willMessage, willDestination, sdkVer, 
				mId, clientIp, ConstantUtil.INSTANTCE.getReportConfigInfo());
		this.setTcpData(mq.getSendByte());
		super.rebuild();
	}

	@Override
	public void handleResponse(MqttWireMessage response) {
		// The listener may be null, and then the response is dropped.
		if(listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public CResponse<MqttWireMessage> parseNetworkResponse(
			CNetworkResponse response) {
		// No HTTP parsing applies here; results for these requests are built by
		// CMqttDataHandler.getResult.
		return null;
	}
	
	@Override
	public Priority getPriority() {
		return Priority.IMMEDIATE;
	}
}
