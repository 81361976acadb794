/*
 * Applies configuration commands received as JSON. Most methods read one field and pass it to the
 * ConstantUtil singleton, while updateConfig and updatePatch fetch a resource whose MD5 is given
 * in the rule. updateConfig downloads a JSON array over HTTP, checks its digest and stores each
 * versioned entry. updatePatch downloads a zip to a backup path, verifies it and moves it over the
 * target. Both report their outcome through postUpdateConfigAck, which sends a JSON
 * acknowledgement carrying a ReturnCode over TCP, and both fall back to AndroidUtil.mqttReport
 * when the rule fields cannot be read. The single enum constant holds no state of its own.
 */
package com.tencent.teg.module.cloud;

import android.text.TextUtils;

import com.tencent.android.tpush.im.protocol.MqttException;
import com.tencent.android.tpush.im.protocol.wire.MqttExpand;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.inject.ClassLoaderHelper;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.http.CStringRequest;
import com.tencent.teg.network.request.mqtt.CMqttRequest;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.FileUtils;
import com.tencent.teg.util.IOUtils;
import com.tencent.teg.util.StringUtil;
import com.tencent.teg.util.UtilLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum CloudConfig {
  
  INSTANCE;
  
  /**
   * Like the other single-field updaters below, reads the int under "all" and passes it on
   * unchanged. A missing or non-numeric field throws JSONException to the caller.
   */
  public void updateLogDebugOpen(JSONObject jsonConfig) throws Exception{
    int logCfg = jsonConfig.getInt("all");
    ConstantUtil.INSTANTCE.setLogDefaultOpen(logCfg);
  }
  
  public void updateLogReportOpen(JSONObject jsonConfig) throws Exception{
    int logCfg = jsonConfig.getInt("all");
    ConstantUtil.INSTANTCE.setLogReportOpen(logCfg);
  }
  
  public void updateServiceOpen(JSONObject jsonConfig) throws Exception{
    int logCfg = jsonConfig.getInt("all");
    ConstantUtil.INSTANTCE.setServiceOpen(logCfg);
  }
  
  /**
   * Stores the whole ipJsonConfig under a key joined from the prefix, env and name with no
   * separator; for example, env "test" and name "push" give "teg_testpush".
   */
  public void updateIPs(JSONObject ipJsonConfig) throws Exception{
    JSONObject modJsonConfig = ipJsonConfig.getJSONObject("mod");
    String name = modJsonConfig.getString("name");
    String env = modJsonConfig.getString("env");
    ConstantUtil.INSTANTCE.updateConfig(new StringBuilder("teg_").append(env).append(name).toString(), ipJsonConfig);
  }
  
  /**
   * Returns whatever setCurrentEnv reports for the name and env pair.
   */
  public boolean updateCurrentEnv(JSONObject jsonConfig) throws Exception{
    String name = jsonConfig.getString("name");
    String env = jsonConfig.getString("env");
    return ConstantUtil.INSTANTCE.setCurrentEnv(name, env);
  }
  
  public void clearReportLog(JSONObject jsonConfig) throws Exception{
    int logCfg = jsonConfig.getInt("all");
    // Log files are cleared only for the value 1; any other value does nothing.
    if (logCfg == 1) {
      UtilLog.clearLogFiles();
    }
  }
  
  public boolean redirectIP(JSONObject jsonConfig) throws Exception{
    String ip = jsonConfig.getString("ip");
    int port = jsonConfig.getInt("port");
    // Building an InetSocketAddress from a host string attempts resolution at once, and a port
    // outside 0 to 65535 throws IllegalArgumentException to the caller.
    return ConstantUtil.INSTANTCE.updateOptimalAddress(new InetSocketAddress(ip, port));
  }
  
  public void updateHttpCacheOpen(JSONObject jsonConfig) throws Exception{
    int logCfg = jsonConfig.getInt("all");
    ConstantUtil.INSTANTCE.setHttpCacheOpen(logCfg);
  }
  
  /**
   * Reads ruleId and resource.md5 and resource.url synchronously; a failure while reading them
   * goes to mqttReport instead of an ack. The download is handled in callbacks, and each of their
   * outcomes ends in a postUpdateConfigAck.
   */
  public void updateConfig(final long mid, JSONObject jsonRule){
    try {
      final String ruleid = jsonRule.getString("ruleId");
      JSONObject resource = jsonRule.getJSONObject("resource");
      final String md5 = resource.getString("md5");
      String url = resource.getString("url");
      CStringRequest configReq = new CStringRequest(url,new Listener<String>(){

        @Override
        public void onResponse(String response) {
          try {
            // The digest of the response string is compared with equals, so the expected MD5 must
            // be in the same text form that getMD5 produces.
            String casMd5 = AndroidUtil.getMD5().digest(response);
            if(md5.equals(casMd5)){
              JSONArray jsonConfigs = new JSONArray(response);
              for(int i =0;i<jsonConfigs.length();i++){
                JSONObject jsonConfig = jsonConfigs.getJSONObject(i);
                JSONObject cfg = jsonConfig.getJSONObject("cfg");
                String env = cfg.getString("env");
                String name = cfg.getString("name");
                String version = cfg.getString("version");
                boolean isFlush = jsonConfig.getInt("flush") == 1;
                String content = jsonConfig.getString("content");
                // Entries are saved one by one. When a save returns -1 the loop stops with
                // FAIL_UPDATE, and entries saved earlier in the array stay saved.
                int ret = ConstantUtil.INSTANTCE.saveVersionConfig(name, env, version, content);
                if(ret == -1){
                  postUpdateConfigAck(ruleid,ReturnCode.FAIL_UPDATE,new StringBuilder("UPDATE FAILED!").append(cfg.toString()).toString());
                  return;
                }
                // A flushed entry drops the cached config for its name only when its env is the
                // one currently selected; for other envs the new version is just stored.
                if(isFlush ){
                  if(env.equals(ConstantUtil.INSTANTCE.getCurrentEnv(name)))
                  ConstantUtil.INSTANTCE.clearConfigCache(name);
                }
                
              }
              
            }else{
              postUpdateConfigAck(ruleid,ReturnCode.FAIL_MD5,new StringBuilder("MD5 CHECK FAILED! required:").append(md5).append(",got:").append(casMd5).toString());
              return;
            }
          } catch (Exception e) {
            UtilLog.e("update domain version config error!", e);
            postUpdateConfigAck(ruleid,ReturnCode.FAIL_UPDATE,"UPDATE FAILED!");
            return;
          }
          // Reached only after every entry is saved, so SUCCESS means the whole array was applied.
          postUpdateConfigAck(ruleid,ReturnCode.SUCCESS,null);
        }},new ErrorListener(){
          @Override
          public void onErrorResponse(NetworkError error) {
            UtilLog.e("get domain version config error!", error);
            postUpdateConfigAck(ruleid,ReturnCode.FAIL_GET_CONFIG,"GET CONFIG FAILED!");
          }
        });
        // Exceptions thrown while submitting the request are acked as FAIL_NETWORK, distinct from
        // the FAIL_GET_CONFIG sent by the error listener.
        try {
          AndroidUtil.sendHttpRequest(AndroidUtil.context,configReq);
        } catch (Exception e) {
          UtilLog.e("fetch config from url!", e);
          postUpdateConfigAck(ruleid,ReturnCode.FAIL_NETWORK,"GET CONFIG NETWORK FAILED!");
        }
    } catch (Exception e) {
      AndroidUtil.mqttReport(Constants.REPORT_TYPE_UPDATE_CONFIG, 10113, mid, null, -1L,"parse json error",e);
    }
    
  }

  /**
   * Does nothing, not even an ack, when AndroidUtil.context is null. If the file at the target
   * path is already valid and matches the MD5, no download happens and SUCCESS is acked straight
   * away.
   */
  public void updatePatch(final long mid,JSONObject jsonConfig) throws Exception {
    try {
      final String ruleid = jsonConfig.getString("ruleId");
      JSONObject resource = jsonConfig.getJSONObject("resource");
      final String md5 = resource.getString("md5");
      String url = resource.getString("url");
      if (AndroidUtil.context != null) {
        try {
          String direct = "patch/wup_talk.zip";
          String targetBak;
          String target = ClassLoaderHelper.generateTargetPath(AndroidUtil.context,direct);
          if (TextUtils.isEmpty(target)) {
            throw new RuntimeException("invalid target path" + target);
          }
          targetBak = ClassLoaderHelper.generateTargetPath(AndroidUtil.context,"patch/wup_talk.zip.bak");
          if (TextUtils.isEmpty(target)) {
            throw new RuntimeException("invalid targetBak path" + target);
          }
          File targetFile = new File(target);
          File targetBakFile = new File(targetBak);
          InputStream is = null;
          OutputStream os = null;
          HttpURLConnection conn = null;
          try {
            if (!ClassLoaderHelper.isFileValid(targetFile) || !ClassLoaderHelper.verify(AndroidUtil.context, target, md5)) {
              UtilLog.d("start download patch");
              // The zip is written to the .bak path first. The target is deleted and the backup
              // renamed onto it only after the backup's MD5 checks out, so a partial download is
              // never moved onto the target path.
              conn = (HttpURLConnection) new URL(url).openConnection();
              is = conn.getInputStream();
              final File dir = targetBakFile.getParentFile();
              // A plain file sitting where the parent directory should be is deleted so that
              // mkdirs can create the directory.
              if (dir.isFile()) {
                FileUtils.delete(dir);
              }

              if (!dir.exists()) {
                if (!dir.mkdirs()) {
                  throw new FileNotFoundException("can't create bak dex path");
                }
              }
              
              targetBakFile.createNewFile();
              os = new FileOutputStream(targetBakFile);
              byte[] buffer = new byte[8192];
              int length;
              // Copies in 8192-byte chunks until read returns a value that is not positive.
              while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
              }
              os.flush();
              // The stream is closed before verifying so the whole file is on disk, and it is
              // nulled so the finally block does not close it again.
              IOUtils.closeSilently(os);
              os = null;
              if (!ClassLoaderHelper.verify(AndroidUtil.context, targetBak, md5)) {
                throw new RuntimeException("downloaded patch md5 mismatch");
              }
              FileUtils.delete(targetFile);
              targetBakFile.renameTo(targetFile);
            }
          } catch (Throwable t) {
            // Any failure here, including an MD5 mismatch, deletes both the target and the backup
            // and is rethrown as a RuntimeException, which the enclosing catch turns into a
            // FAIL_UPDATE ack.
            FileUtils.delete(targetFile);
            FileUtils.delete(targetBakFile);
            throw new RuntimeException("update dex fail");
          } finally {
            IOUtils.closeSilently(is);
            IOUtils.closeSilently(os);
          }
          
          
          postUpdateConfigAck(ruleid,ReturnCode.SUCCESS,null);
        } catch (Exception e) {
          UtilLog.e("generate dex path error", e);
          postUpdateConfigAck(ruleid,ReturnCode.FAIL_UPDATE,"UPDATE PATCH FAILED!");
        }
      }
      
    } catch (Exception e) {
      AndroidUtil.mqttReport(Constants.REPORT_TYPE_UPDATE_DEX, 10115, mid, null, -1L,"parse json error",e);
    }
  }
  
  /**
   * Builds a JSON body with ruleId, AndroidUtil.mid, retcode and, when non-empty, msg. It wraps
   * the body in an MqttExpand with a fresh message id and the return code cast to a byte, then
   * queues it over TCP tagged as CONF_TYPE. Every failure is logged and swallowed, so callers
   * never see an exception.
   */
  public void postUpdateConfigAck(String ruleId,int returnCode,String msg){
    try {
      JSONObject returnJson = new JSONObject();
      returnJson.put("ruleId", ruleId);
      returnJson.put("mid", AndroidUtil.mid);
      returnJson.put("retcode", returnCode);
      if(!StringUtil.isEmpty(msg)){
        returnJson.put("msg", msg);
      }
      MqttExpand exp = new MqttExpand(returnJson.toString(),AndroidUtil.appId, (byte)102, (byte)returnCode);
      exp.setMessageId(MqttWireMessage.getNextMessageId());
      CMqttRequest mq = new CMqttRequest(exp.getMessageId(), exp.getSendByte(),null,null);
      mq.setTag(Constants.CONF_TYPE);
      AndroidUtil.sendTcpRequest(mq);
    } catch (JSONException e) {
      UtilLog.e("update config ack,fit json error!", e);
    } catch (MqttException e) {
      UtilLog.e("update config ack,fit mqtt error!", e);
    }catch (Exception e){
      UtilLog.e("update config ack,send mqtt error!", e);
    }
  }
}
