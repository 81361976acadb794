/*
 * Turns a TCP byte stream into MQTT wire messages and acts on them. read drives a resumable parser
 * in three steps: the fixed-header byte, the remaining-length varint, then the body. Its partial
 * state lives in fields, so a packet split across calls continues where it stopped. getResult
 * wraps the parsed message with a tag that pairs CONNACK and PINGRESP with the connect and
 * heartbeat requests. handleCResponse acknowledges PUBLISH messages and applies EXPANDACK
 * configuration commands, acking each rule with a status code.
 */
package com.tencent.teg.network.request.mqtt;

import com.tencent.android.tpush.im.protocol.ExceptionHelper;
import com.tencent.android.tpush.im.protocol.MqttException;
import com.tencent.android.tpush.im.protocol.wire.MqttConnack;
import com.tencent.android.tpush.im.protocol.wire.MqttExpandAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.module.cloud.CloudConfig;
import com.tencent.teg.network.error.NIORefusedError;
import com.tencent.teg.network.error.NInnerError;
import com.tencent.teg.network.error.NParseError;
import com.tencent.teg.network.error.NUnexpectedDataError;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.tcp.IAckHandler;
import com.tencent.teg.network.tcp.IDataHandler;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.NetworkUtil;
import com.tencent.teg.util.ToastUtils;
import com.tencent.teg.util.UtilLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * mqtt data handler for parsing wire message to cresponse 
 * 
 * <pre>
 * what can it solve:
 *   1 parse wire message to cresponse
 *   2 send cresponse to queue
 * </pre>
 */
public class CMqttDataHandler implements IDataHandler<CResponse<MqttWireMessage>>{

	@Override
	public CMqttConnRequest getConnPack(final IAckHandler handler) throws Exception {
		// Connects with clean session off, a keep-alive of 300, no credentials or will, SDK
		// version "1.0" and the device's local IP address.
		return new CMqttConnRequest(AndroidUtil.appId, false, 300, null, null, 
				null, null, "1.0", AndroidUtil.mid, NetworkUtil.getLocalIpAddress(), new Listener<MqttWireMessage>() {
					@Override
					public void onResponse(MqttWireMessage response) {
						MqttConnack mq = (MqttConnack)response;
						// A CONNACK return code of 0 means accepted. Any other code, or a
						// transport error below, reports failure to the ack handler.
						if(mq.getReturnCode() == 0) {
							handler.success();
						} else {
							handler.fail();
						}
					}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(NetworkError error) {
				UtilLog.e("connack fail");
				handler.fail();
			}
		});
	}

	@Override
	public CMqttHeartBeatRequest getHeartBeatPack() throws Exception {
		return new CMqttHeartBeatRequest();
	}

	@Override
	public void handleCResponse(final CResponse<?> response) {
		MqttWireMessage mq = (MqttWireMessage) response.result;
		// Only PUBLISH and EXPANDACK are handled; any other message type falls out of the switch
		// untouched.
		switch(mq.getType()) {
			case MqttWireMessage.MESSAGE_TYPE_PUBLISH:
				MqttPublish mqPb = (MqttPublish) mq;
				StringBuilder sb = new StringBuilder();
				// If decoding fails, the text built so far is still shown and used below.
				try {
					sb.append("receive:").append(mqPb.useId).append(",to,")
						.append(mqPb.topicName).append(",content:")
						.append(new String(mqPb.getPayload(), "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (MqttException e) {
					e.printStackTrace();
				}
				ToastUtils.show(AndroidUtil.context, sb.toString());
				// The ack's numeric argument is the largest number up to 1000000 found anywhere in
				// the displayed text, including the sender id and the topic. For example,
				// "receive:42,to,t1,content:7" yields 42.
				MqttPubAck puback = new MqttPubAck(mqPb.topicName, MqttWireMessage.getNextMessageId(), 
						AndroidUtil.appId, getMaxNumbers(sb.toString()), 0, (byte) 0);
				try {
					ARequest<MqttWireMessage> request = new CMqttRequest(puback.getMessageId(), 
							puback.getSendByte(), null, null);
					// Tagged TCP_NOACK and sent without listeners; a send failure is only printed.
					request.setTag(Constants.TCP_NOACK);
					AndroidUtil.sendTcpRequest(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MqttWireMessage.MESSAGE_TYPE_EXPANDACK:
				MqttExpandAck mqExAck = (MqttExpandAck)mq;
				JSONObject jsonConfig;
				String ruleId;
				// If the JSON or its ruleId cannot be read, the failure is reported with code
				// 10113 and no rule ack is posted.
				try {
					jsonConfig = new JSONObject(mqExAck.resultJson);
					ruleId = jsonConfig.getString("ruleId");
				} catch (Exception e) {
					UtilLog.e(e, "update config,parse json error");
					AndroidUtil.mqttReport(Constants.REPORT_TYPE_UPDATE_CONFIG, 10113, 
							mq.getMessageId(), null, -1l, "parse json error", e);
					return;
				}
				// Command 101 hands the whole config and the message id to updateConfig and skips
				// the ack posted below.
				if(101 == mqExAck.command){
					CloudConfig.INSTANCE.updateConfig(mq.getMessageId(), jsonConfig);
					return;   
				} 
				// 一站式网络配置更新
				try{
					// A command with no matching case does nothing and still gets the success ack.
					switch(mqExAck.command){
						case 103:{
							try{
								// checkTcpChannel runs only when the environment update reports a
								// change.
								boolean envChanged = CloudConfig.INSTANCE.updateCurrentEnv(jsonConfig);
								if(envChanged){
									AndroidUtil.checkTcpChannel();
								}
							}catch(Exception e){
								UtilLog.e(e, "reHorse race failed");
								// Rethrown so the outer catch posts the -3 ack instead of success.
								throw e;
							}
							break;
						}
						case 105:{
							CloudConfig.INSTANCE.updateIPs(jsonConfig);
							break;
						}
						case 107:{
							CloudConfig.INSTANCE.updatePatch(mq.getMessageId(), jsonConfig);
							return; // updatePatch acks by itself
						}
						case 111:{
							CloudConfig.INSTANCE.updateLogDebugOpen(jsonConfig);
							break;
						}
						case 113:{
							CloudConfig.INSTANCE.clearReportLog(jsonConfig);
							break;
						}
						case 115:{
							CloudConfig.INSTANCE.updateLogReportOpen(jsonConfig);
							break;
						}
						case 121:{
							CloudConfig.INSTANCE.updateHttpCacheOpen(jsonConfig);
							break;
						}
						case -123:{
							try{
								// Same pattern as 103: the TCP channel is re-checked only when
								// redirectIP reports a change, and failures are rethrown to get a
								// -3 ack.
								boolean flag = CloudConfig.INSTANCE.redirectIP(jsonConfig);
								if(flag){
									AndroidUtil.checkTcpChannel();
								}
							}catch(Exception e){
								UtilLog.e(e, "reHorse race failed");
								throw e;
							}
							break;
						}
						case -125:{
							CloudConfig.INSTANCE.updateServiceOpen(jsonConfig);
							break;
						}
					}
				}catch(Throwable e){
					// -3: data error
					CloudConfig.INSTANCE.postUpdateConfigAck(ruleId, -3, "UPDATE CONFIG FAILED!");
					return;
				}
				// 0: success
				CloudConfig.INSTANCE.postUpdateConfigAck(ruleId, 0, null);
				break;
		}
	}
	
	/**
	 * Scans for runs of decimal digits and returns the largest one that parses and is at most
	 * 1000000, or 0 if there are none. For example, "a5b2000000c37" gives 5, skips 2000000 and
	 * returns 37.
	 */
	public long getMaxNumbers(String content) {
		long max = 0;
		Pattern pattern = Pattern.compile("\\d+");
		Matcher matcher = pattern.matcher(content);
		while(matcher.find()) {
			long temp;
			try {
				temp = Long.parseLong(matcher.group(0));
			} catch (NumberFormatException e) {
				continue; // too long for a long, so over the limit as well
			}
			if(temp > 1000000) {
				continue;
			}
			max = (temp > max)?temp:max;
		}
		return max;
	}
	
	/**
	 * Step codes for the parser: FIRST reads the fixed-header byte, SECOND the remaining length,
	 * THIRD the body, and SUCCESS finishes a packet.
	 */
	private static final int SUCCESS = 0;
	private static final int FIRST = -1;
	private static final int SECOND = -2;
	private static final int THIRD = -3;
	/**
	 * Counts loop passes spent in the current step. gotoStep and onSuccess reset it, and read
	 * throws once it passes 20, that is, on the 22nd pass in one step.
	 */
	private int sustain = SUCCESS;
	private int step = FIRST;
	/**
	 * Collects the fixed header of the packet being parsed; third copies it in front of the body.
	 */
	private ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
	/**
	 * ! 该方法遇到多余的包接着继续处理，不多加一次while循环 !
	 */
	@Override
	public int read(InputStream in) throws Exception {
		// With nothing buffered, returns 0 and leaves the parse state as it was.
		if(in.available() == 0) {
			return 0;
		}
		// ret adds the 1 that each finished step returns, so it counts steps, not bytes.
		int ret = SUCCESS;
		successFlag = false;
		try {
			do {
				// When a packet completes, third moves to SUCCESS and the next pass runs
				// onSuccess. The pass after that sees the flag here, rearms FIRST and returns, and
				// bytes of any following packet stay in the stream for the next call.
				if(isSuccess()) {
					step = FIRST;
					return ret;
				}
				if(sustain++ > 20) {
					throw new NInnerError("the duration of the current step is too long!");
				}
				switch(step) {
					case FIRST:{
						ret += first(in);
						break;
					}
					case SECOND:{
						ret += second(in);
						break;
					}
					case THIRD:{
						ret += third(in);
						break;
					}
					case SUCCESS:{
						onSuccess();
						break;
					}
					default:{
						throw new NInnerError("illegal step value!");
					}
				}
			} while(step == SUCCESS || in.available() != 0);
			UtilLog.v("read data len: %d, but the package is not full,step: %d", ret, step);
		} catch(NIORefusedError e) {
			UtilLog.e("imperfect pack to wait next pack", e);
		} catch(Exception e) {
			UtilLog.e("imperfect pack to reconn", e);
			// Any other failure clears the per-packet state before it is rethrown.
			onSuccess();
			throw e;
		}
		return ret;
	}
	
	private byte[] tmp = new byte[1];
	private byte first;
	private byte type;

	private int first(InputStream in) throws NIORefusedError, IOException, NUnexpectedDataError{
		if(!required(in, 1)) {
			throw new NIORefusedError("inputstream cannot read 1 byte");
		}
		if (in.read(tmp) == -1) {
			throw new IOException("the end of stream has been reached!");
		}
		first = tmp[0];
		// The packet type is the high nibble of the first byte; for example, 0x30 gives type 3.
		// After masking it is 0..15, so only 0 is rejected.
		type = (byte)((first >>> 4) & 0x0F);
		// valid packet types are 1..15
		if (type < 1 || type > 15) {
			throw new NUnexpectedDataError(ExceptionHelper.createMqttException(32108));
		}
		headerStream.write(first);
		gotoStep(SECOND);
		return 1;
	}
	
	/**
	 * Running sum and place value of the length being decoded. As fields they survive a
	 * NIORefusedError, so a length split across reads resumes.
	 */
	private long msgLength = 0;
	private int multiplier = 1;
	
	private int second(InputStream in) throws NIORefusedError, IOException, NParseError{
		// Decodes the MQTT remaining length: seven bits per byte, lowest group first, with 0x80
		// marking that another byte follows. For example, 0xC1 0x02 gives 65 + 2*128 = 321.
		do{
			if(!required(in, 1)) {
				throw new NIORefusedError("inputstream cannot read 1 byte");
			}
			if (in.read(tmp) == -1) {
				throw new IOException("the end of stream has been reached!");
			}
			byte digit = tmp[0];
			msgLength += ((digit & 0x7F) * multiplier);
			multiplier *= 128;
			if ((digit & 0x80) == 0){
				break;
			}
			// the remaining length is encoded in at most 4 bytes
			if (multiplier > 128 * 128 * 128) {
				// A fourth byte with the continuation bit set pushes multiplier past 128^3 and
				// lands here.
				throw new IOException("malformed remaining length!");
			}
		} while (true);
		// The header is rebuilt by re-encoding the decoded length, not by keeping the bytes that
		// were read.
		headerStream.write(MqttWireMessage.encodeMBI(msgLength));
		// a ping response has no payload
		if(type == MqttWireMessage.MESSAGE_TYPE_PINGRESP) {
			byte[] packet = headerStream.toByteArray();
			try {
				message = MqttWireMessage.createWireMessage(packet);
			} catch (MqttException e) {
				throw new NParseError(e);
			}
			gotoStep(SUCCESS);
		} else {
			gotoStep(THIRD);
		}
		return 1;
	}
	
	private MqttWireMessage message = null;
	private int third(InputStream in) throws IOException, NUnexpectedDataError, NParseError{
		// Sized to the header plus the body; for example, a 1-byte first byte, a 2-byte length and
		// msgLength 321 give 324 bytes.
		byte[] packet = new byte[(int) (headerStream.size()+msgLength)]; 
		// Waits, by throwing NIORefusedError, until the whole body is buffered.
		if(!required(in, packet.length-headerStream.size())) {
			throw new NIORefusedError("inputstream cannot read 1 byte");
		}
		if (in.read(packet, headerStream.size(), packet.length - headerStream.size()) == -1) {
			throw new IOException("the end of stream has been reached!");
		}
		byte[] header = headerStream.toByteArray();
		// The header goes in front of the body so that createWireMessage sees one complete packet.
		System.arraycopy(header, 0, packet, 0, header.length);
		try {
			message = MqttWireMessage.createWireMessage(packet);
		} catch (MqttException e) {
			throw new NParseError(e);
		}
		gotoStep(SUCCESS);
		return 1;
	}
	
	private void gotoStep(int step) {
		// sustain restarts only when the step changes, so repeated passes in one step keep
		// counting.
		if(this.step != step) {
			sustain = 0;
		}
		this.step = step;
	}
	
	private boolean required(InputStream in, int length) throws IOException {
		// Relies on available(), so it counts only bytes readable without blocking.
		if(in.available() >= length) {
			return true;
		}
		return false;
	}
	
	@Override
	public void init() {
		// Rearms the parser at the first step and clears any partial packet.
		step = FIRST;
		onSuccess();
	}
	
	/**
	 * Resets per-packet state and raises the flag that read checks. message and type are left
	 * intact so getResult can still read the last packet.
	 */
	private void onSuccess() {
		sustain = SUCCESS;
		successFlag = true;
		
		first = (byte)0;
		msgLength = 0;
		multiplier = 1;
		headerStream.reset();
	}
	
	private boolean successFlag = false;
	@Override
	public boolean isSuccess() {
		return successFlag;
	}
	
	/**
	 * Must follow a read that completed a packet, since it reads the last parsed message. CONNACK
	 * is tagged TCP_CONN and PINGRESP TCP_HEARTBEAT, matching the connect and heartbeat requests;
	 * other types get an empty tag, and no cache entry is attached.
	 */
	@Override
	public CResponse<MqttWireMessage> getResult() {
		String tag = "";
		switch (message.getType()) {
			case MqttWireMessage.MESSAGE_TYPE_CONNACK:
				tag = Constants.TCP_CONN;
				break;
			case MqttWireMessage.MESSAGE_TYPE_PINGRESP:
				tag = Constants.TCP_HEARTBEAT;
				break;
		}
		CResponse<MqttWireMessage> result = CResponse.success(message.getMessageId(), message, null);
		result.setTag(tag);
		return result;
	}
}
