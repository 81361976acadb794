/*
 * Holds the SDK's network settings, read from a global preference store and kept in in-memory
 * caches on a single enum instance. Settings are versioned per component name (tcp, http, upload,
 * download) and per environment. The key "teg_"+name+env holds a comma-separated version list with
 * the current version first, and "teg_"+env+name+version holds that version's JSON. getConfigJson
 * parses the current version into jsonCache, and each typed getter reads one field from it,
 * falling back to a Constants default on any exception. It also keeps fallback address lists per
 * carrier and an optimal address per Wi-Fi name or per operator and network type, stored as
 * "host,port,millis" with an expiry. setCurrentEnv switches environment and empties every cache,
 * so the next read goes back to preferences.
 */
package com.tencent.teg.util;

import android.os.Build;

import com.tencent.teg.deviceinfo.DeviceInfoImpl;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.preference.PreferenceStore;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum gives one instance per process, so its instance maps are shared by every
 * caller. The static flag fields below are shared too, but they are set without any lock.
 */
public enum ConstantUtil {
	/**
	 * The only constant; every instance method in this file is reached through it.
	 */
	INSTANTCE;
    // 网络配置项的哈希表
    private Map<String, JSONObject> jsonCache = new ConcurrentHashMap<String, JSONObject>();
    // 当前环境
    private Map<String, String> envCache = new ConcurrentHashMap<String, String>();
    // 兜底InetSocketAddress列表的缓存（key以cm,uc,tc,cap,domain结尾）
    private Map<String, List<InetSocketAddress>> addressCache = new ConcurrentHashMap<String, List<InetSocketAddress>>();
    // 存储各种网络类型的最优的InetSocketAddress
    private Map<String, InetSocketAddress> optimalAddressCache = new ConcurrentHashMap<String, InetSocketAddress>();
    /**
     * These four static fields cache preference strings such as "0" or "1". They stay null until
     * the first read or set, and each setter below writes the preference before updating its
     * field.
     */
    private static String logDefaultOpen = null;
    private static String logReportOpen = null;
    private static String serviceOpen = null;
    private static String httpCacheOpen = null;
    // 上报用的版本配置信息缓存
    private String reportConfigCache = "";

    // 获取SDK中各网络类型的版本配置情况
    public final String getReportConfigInfo() {
        // An empty cache means not built yet. setCurrentEnv and clearConfigCache reset it to "",
        // so the next call rebuilds the string from current preferences.
        if (!StringUtil.isEmpty(reportConfigCache)) {
            return reportConfigCache;
        }
        // For env "prod" with tcp list "5,3," and nothing stored for the others, this builds
        // {"imei":"…","md":"<model>","conf":{"tcp.prod":5,"http.prod":0,"upload.prod":0,"download.prod":0,"patch.online":1}}.
        // Each appendConfigItem call leaves a trailing comma, and the fixed "patch.online" entry
        // closes that sequence.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"imei\":\"").append(DeviceInfoImpl.getImei(AndroidUtil.context))
                .append("\",\"md\":\"").append(Build.MODEL)
                .append("\",\"conf\":{");
        appendConfigItem(sb, "tcp");
        appendConfigItem(sb, "http");
        appendConfigItem(sb, "upload");
        appendConfigItem(sb, "download");
        sb.append("\"patch.online\":1");
        sb.append("}}");
        reportConfigCache = sb.toString();
        return reportConfigCache;
    }

    /**
     * Writes one "name.env":version, pair, using the current environment for that name. The
     * version is "0" when no version list is stored.
     */
    private void appendConfigItem(StringBuilder sb, String name) {
        final String env = getCurrentEnv(name);
        String conf = getVersionConfig(name, env);
        // 当前版本
        String version = "0";
        if (!StringUtil.isEmpty(conf)) {
            // The first comma-separated entry is the current version. For "5,3," this gives "5".
            version = conf.split(",")[0];
        }
        sb.append("\"").append(name).append(".").append(env).append("\":")
                .append(version).append(",");
    }

    // 本地是否开启log日志
    public static boolean isLogOpen() {
        // Reads the preference only while the cached value is empty, so a stored "0" is kept and
        // not read again. An empty stored value is read again on every call. If the read fails, or
        // leaves the field null so equals throws, the catch returns true.
        try {
            if (StringUtil.isEmpty(logDefaultOpen)) {
                logDefaultOpen = PreferenceStore.get(AndroidUtil.context)
                        .getGlobal("teg_log_default_open");
            }
            // Only the exact string "1" turns logging on. Any other non-null value gives false.
            if (logDefaultOpen.equals("1")) {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    // 设置本地是否打开log日志
    public static void setLogDefaultOpen(int open) throws Exception {
        // The preference is written first. If putGlobal throws, the static field keeps its old
        // value and the exception reaches the caller.
        AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                "teg_log_default_open", String.valueOf(open));
        logDefaultOpen = String.valueOf(open);
    }

    // 设置是否上传log日志
    public static void setLogReportOpen(int open) throws Exception {
        // Uses the same write-through order as setLogDefaultOpen, under key "teg_log_report_open".
        AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                "teg_log_report_open", String.valueOf(open));
        logReportOpen = String.valueOf(open);
    }

    // 设置是否开启http,tcp接口
    public static void setServiceOpen(int open) throws Exception {
        // Uses the same write-through order, under key "teg_service_open".
        AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                "teg_service_open", String.valueOf(open));
        serviceOpen = String.valueOf(open);
    }

    // 是否开启http接口缓存
    public static boolean isHttpCacheOpen() {
        // Same lazy read and "1" test as isLogOpen. On an exception, however, the result is
        // Constants.ENABLE_CACHE rather than true.
        try {
            if (StringUtil.isEmpty(httpCacheOpen)) {
                httpCacheOpen = AndroidUtil.getPreferenceManager(
                        AndroidUtil.context).getGlobal(
                        "teg_http_cache_open");
            }
            if (httpCacheOpen.equals("1")) {
                return true;
            }
        } catch (Exception e) {
            return Constants.ENABLE_CACHE;
        }
        return false;
    }

    // 设置是否开启http接口缓存
    public static void setHttpCacheOpen(int open) throws Exception {
        // Writes the preference, then the static field, so isHttpCacheOpen sees the new value
        // without reading preferences again.
        AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                "teg_http_cache_open", String.valueOf(open));
        httpCacheOpen = String.valueOf(open);
    }

    /**
     * 读取配置项对应的JSONObject，当前版本的配置不可用时去掉该版本后重新读取
     *
     * @param name tcp, http, upload or download
     * @return JSONObject
     */
    private JSONObject getConfigJson(final String name) {
        // On a cache hit the stored JSONObject is returned without touching preferences. This
        // includes the empty object cached when no version exists. Every caller gets the same
        // instance.
        while (jsonCache.containsKey(name)) {
            try {
                return jsonCache.get(name);
            } catch (Exception e) {
                jsonCache.remove(name);
            }
        }
        // A cache miss runs under the class lock, the same lock taken by getVersionConfig,
        // getConfigByEnv and saveVersionConfig. A save therefore cannot land between reading the
        // version list and reading that version's JSON. The lock is reentrant, so the nested calls
        // and the recursion through dropVersionAndReload do not block.
        synchronized (ConstantUtil.class) {
            final String env = getCurrentEnv(name);
            String allSection = getVersionConfig(name, env);
            // 尚未缓存版本信息
            if (StringUtil.isEmpty(allSection)) {
                JSONObject jsonObject = new JSONObject();
                jsonCache.put(name, jsonObject);
                return jsonObject;
            }
            // For list "5,3," in env "test", version is "5" and the JSON is read from key
            // "teg_testtcp5".
            String version = allSection.split(",")[0];
            String json = getConfigByEnv(name, env, version);
            if (!StringUtil.isEmpty(json)) {
                try {
                    // 新建对象
                    JSONObject newJsonObject = new JSONObject(json);
                    jsonCache.put(name, newJsonObject);
                    return newJsonObject;
                } catch (JSONException e) {
                    UtilLog.d("new jsonobject error!", e);
                    // Unparseable JSON for the current version makes that version drop out of the
                    // stored list, and loading retries with the next one. For example, "5,3," is
                    // persisted as "3," and version 3 is tried.
                    return dropVersionAndReload(name, env, allSection, version);
                }
            }
            // 退而求其次
            return dropVersionAndReload(name, env, allSection, version);
        }
    }

    // 从版本列表中去掉不可用的版本后重新读取配置
    private JSONObject dropVersionAndReload(String name, String env,
                                            String allSection, String version) {
        // Only whole entries equal to the version are removed: dropping "1" from "1,12" gives "12,".
        putVersionConfig(name, env, withoutVersion(allSection, version));
        // Re-enters getConfigJson while still holding the class lock. Each round removes at least
        // the leading entry, so the list shrinks until one version parses or the list is empty and
        // an empty object is cached.
        return getConfigJson(name);
    }

    /**
     * 获取当前的环境名称，缓存当前环境名称
     *
     * @param name     tcp, http, upload, download or all
     * @return String
     */
    public final String getCurrentEnv(String name) {
        // Caches the preference "teg_current_env"+name per name, e.g. "teg_current_envtcp".
        // ConcurrentHashMap rejects null values, so if getGlobal returns null, put throws. The
        // outer catch then returns Constants.ENV_NAME without caching it, and the next call reads
        // again.
        try {
            if (envCache.containsKey(name)) {
                try {
                    return envCache.get(name);
                } catch (Exception e) {
                    envCache.remove(name);
                    return getCurrentEnv(name);
                }
            } else {
                envCache.put(name, AndroidUtil
                        .getPreferenceManager(AndroidUtil.context).getGlobal(
                                "teg_current_env" + name));
                return envCache.get(name);
            }
        } catch (Exception e) {
            return Constants.ENV_NAME;
        }
    }

    /**
     * 设置当前选择的环境
     *
     * @param name     tcp, http, upload, download or all
     * @param env      环境名称
     * @return boolean tcp或all的环境发生变更时返回true，否则返回false
     */
    public final boolean setCurrentEnv(String name, String env) throws Exception {
        // env must be non-null, because equals is called on it. The method returns false without
        // writing anything when the environment is unchanged.
        if (StringUtil.isEmpty(name)) {
            return false;
        }
        if (env.equals(getCurrentEnv(name))) {
            return false;
        }
        // The new environment is persisted before any cache is dropped. envCache is cleared
        // entirely, so every name rereads its environment. jsonCache and addressCache are keyed by
        // strings built from the old environment's settings, so they are emptied too.
        AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                "teg_current_env" + name, env);
        envCache.remove(name);
        envCache.clear();
        reportConfigCache = "";
        // 环境变更，之前的配置缓存清除
        jsonCache.clear();
        // 环境变更，CM的InetSocketAddress缓存清除
        addressCache.clear();
        // 环境变更，清空最优的InetSocketAddress
        optimalAddressCache.clear();
        // Only a tcp or all change also wipes the stored optimal addresses. The true result tells
        // the caller that the TCP environment changed.
        if ("tcp".equals(name)
                || "all".equals(name)) {
            clearOptimalAddress();
            return true;
        }
        return false;
    }

    /**
     * 获取name+env对应的版本列表（逗号分隔，第一个为当前版本）
     *
     * @param name     tcp, http, upload or download
     * @param env      env
     * @return String
     */
    private static String getVersionConfig(String name, String env) {
        // Returns "" when the read throws. Otherwise it returns what the store holds for key
        // "teg_"+name+env, e.g. "teg_tcptest" for name "tcp", env "test".
        synchronized (ConstantUtil.class) {
            String value = "";
            try {
                value = AndroidUtil.getPreferenceManager(AndroidUtil.context)
                        .getGlobal("teg_" + name + env);
            } catch (Exception e) {
                UtilLog.d("get env,name and version config error!", e);
            }
            return value;
        }
    }

    /**
     * 把某个version移到当前环境下版本列表的最前面
     *
     * @param name     tcp, http, upload or download
     * @param env      env
     * @param version  版本号
     * @return int >=0：成功 -1：失败的
     */
    private static int removeVersion(String name, String env, String version) {
        // Despite its name, this moves version to the front of the stored list. It is called only
        // from saveVersionConfig, which already holds the class lock. It returns 0 on success and
        // -1 when any preference call throws.
        try {
            String all = AndroidUtil.getPreferenceManager(AndroidUtil.context)
                    .getGlobal("teg_" + name + env);
            if (StringUtil.isEmpty(all)) {
                all = "";
            }
            // Entries equal to the version are removed, then it is put in front, giving
            // "v,rest..." with a trailing comma, for example "3," from "" and "3,12," from "12,3,".
            all = withoutVersion(all, version);
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                    "teg_" + name + env, version + "," + all);
            return 0;
        } catch (Exception e) {
            UtilLog.d("put the env&name's version info error!", e);
            return -1;
        }
    }

    /**
     * The comma-separated version list without the entries equal to version, each entry followed
     * by a comma.
     */
    private static String withoutVersion(String all, String version) {
        // For "12,3,,5" without "3" this gives "12,5,". The result is always empty or ends in a
        // comma.
        StringBuilder rest = new StringBuilder();
        for (String v : all.split(",")) {
            // The length check drops empty pieces left by leading or doubled commas. For example,
            // ",3" splits into "" and "3".
            if (v.length() > 0 && !v.equals(version)) {
                rest.append(v).append(',');
            }
        }
        return rest.toString();
    }

    /**
     * 把组合的值存储到全局配置文件中
     *
     * @param name     tcp, http, upload or download
     * @param env      env
     * @param value    组合的value
     * @return int >=0：成功 -1：失败的
     */
    private static int putVersionConfig(String name, String env, String value) {
        // Overwrites the whole version list for name and env. It returns 0, or -1 after logging
        // when the write throws.
        try {
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                    "teg_" + name + env, value);
            return 0;
        } catch (Exception e) {
            UtilLog.d("put the env&name's version info error!", e);
            return -1;
        }
    }

    /**
     * 获取全局配置文件中env+name+version对应的配置信息
     *
     * @param name tcp, http, upload or download
     * @param env env
     * @param version version
     * @return String
     */
    private static String getConfigByEnv(String name, String env,
                                         String version) {
        // Note the key order env+name+version, which differs from the list key name+env. Env
        // "test", name "tcp", version "5" gives "teg_testtcp5", while the list lives at
        // "teg_tcptest".
        synchronized (ConstantUtil.class) {
            String value = "";
            try {
                value = AndroidUtil.getPreferenceManager(AndroidUtil.context)
                        .getGlobal("teg_" + env + name + version);
            } catch (Exception e) {
                UtilLog.d("get env,name and version config error!", e);
            }
            return value;
        }
    }

    /**
     * 保存版本号对应的配置，并把该版本放到版本列表的最前面
     *
     * @param name name
     * @param env env
     * @param version version
     * @param conf conf
     * @return int >=0：成功 -1：失败的
     */
    public static int saveVersionConfig(String name, String env,
                                        String version, String conf) {
        // All four arguments must be non-empty, or -1 is returned with nothing written. The config
        // JSON is stored before the version moves to the front of the list. If that second step
        // fails, the JSON stays stored but unlisted and -1 is returned. jsonCache is not touched
        // here, so call clearConfigCache(name) for the new version to take effect.
        synchronized (ConstantUtil.class) {
            try {
                if (StringUtil.isEmpty(name) || StringUtil.isEmpty(env)
                        || StringUtil.isEmpty(version) || StringUtil.isEmpty(conf)) {
                    return -1;
                }
                AndroidUtil.getPreferenceManager(AndroidUtil.context)
                        .putGlobal("teg_" + env + name + version, conf);
            } catch (Exception e) {
                UtilLog.d("put env,name and version config error!", e);
                return -1;
            }
            return removeVersion(name, env, version);
        }
    }

    // 获取TCP数据包优先级
    public final int getTcpTrafficClass() {
        // getInt throws when the key is missing or not numeric, or when the config is the empty
        // object, and the default is then returned. The value is used as stored, with no unit
        // scaling.
        int value = 0;
        try {
            value = getConfigJson("tcp").getInt(
                    "tcp_default_traffic_class");
        } catch (Exception e) {
            return Constants.DEFAULT_TRAFFIC_CLASS;
        }
        return value;
    }

    // TCP发送包大小(单位:KB)
    public final int getTcpWriteBufferSize() {
        // The config is in KB and scaled to bytes, so 8 becomes 8192. The fallback constant is
        // returned unscaled.
        try {
            return getConfigJson("tcp").getInt(
                    "tcp_default_write_buffer_size") * 1024;
        } catch (Exception e) {
            return Constants.MAX_PACKET_SIZE;
        }
    }

    // TCP接收的包大小(单位:KB)
    public final int getTcpReadBufferSize() {
        try {
            return getConfigJson("tcp").getInt(
                    "tcp_default_read_buffer_size") * 1024;
        } catch (Exception e) {
            return Constants.MAX_BUFFER_BYTES;
        }
    }

    // TCP心跳包的间隔(单位:s)
    public final int getTcpHeartInterval() {
        // The config is in seconds and converted to milliseconds, so 240 becomes 240000. Wi-Fi is
        // checked before mobile. With neither network, or on an exception with neither network,
        // the mobile default is returned.
        try {
            if (NetworkUtil.isWifi(AndroidUtil.context)) {
                return getConfigJson("tcp").getInt(
                        "tcp_default_wifi_heart") * 1000;
            } else if (NetworkUtil.isMobile(AndroidUtil.context)) {
                return getConfigJson("tcp").getInt(
                        "tcp_default_mobile_heart") * 1000;
            }
        } catch (Exception e) {
            if (NetworkUtil.isWifi(AndroidUtil.context)) {
                return Constants.TCP_DEFAULT_WIFI_HEART;
            } else if (NetworkUtil.isMobile(AndroidUtil.context)) {
                return Constants.TCP_DEFAULT_MOBILE_HEART;
            }
        }
        return Constants.TCP_DEFAULT_MOBILE_HEART;
    }

    // TCP心跳包的最小间隔(单位:s)
    public final int getTcpMinHeartInterval() {
        // Seconds scaled by 1000. The default is returned unscaled.
        try {
            return getConfigJson("tcp").getInt(
                    "tcp_default_min_heart") * 1000;
        } catch (Exception e) {
            return Constants.DEFAULT_TCP_MIN_HEART;
        }
    }

    // TCP心跳包的最大间隔(单位:s)
    public final int getTcpMaxHeartInterval() {
        // Seconds scaled by 1000, like the minimum. The config does not enforce any order between
        // the minimum and maximum.
        try {
            return getConfigJson("tcp").getInt(
                    "tcp_default_max_heart") * 1000;
        } catch (Exception e) {
            return Constants.DEFAULT_TCP_MAX_HEART;
        }
    }

    // TCP的send和receive队列数目
    public final int getTcpQueueCount() {
        // The count is used as stored, with no scaling. The network checks and the mobile fallback
        // follow the same pattern as getTcpHeartInterval.
        try {
            if (NetworkUtil.isWifi(AndroidUtil.context)) {
                return getConfigJson("tcp").getInt(
                        "tcp_default_wifi_queue_count");
            } else if (NetworkUtil.isMobile(AndroidUtil.context)) {
                return getConfigJson("tcp").getInt(
                        "tcp_default_mobile_queue_count");
            }
        } catch (Exception e) {
            if (NetworkUtil.isWifi(AndroidUtil.context)) {
                return Constants.DEFAULT_TCP_WIFI_QUEUE_COUNT;
            } else if (NetworkUtil.isMobile(AndroidUtil.context)) {
                return Constants.DEFAULT_TCP_MOBILE_QUEUE_COUNT;
            }
        }
        return Constants.DEFAULT_TCP_MOBILE_QUEUE_COUNT;
    }

    /**
     * @return 该网络环境下推荐的线程池
     */
    public final int getTcpThreadCount() {
        // 网络类型：10为wifi，3/4/5为2G/3G/4G，1/2为其他移动网络，-1为未知
        int type = NetworkUtil.getNetworkType(AndroidUtil.context);
        // Type -1 throws NetworkError so that it lands in the catch and gets the mobile default.
        // Any other unlisted type breaks out of the switch and also ends with the mobile default.
        try {
            switch (type) {
                case 10:
                    return getConfigJson("tcp").getInt("tcp_default_wifi_thread_count");
                case 1:
                case 2:
                    return getConfigJson("tcp").getInt("tcp_default_mobile_thread_count");
                case 4:
                    return getConfigJson("tcp").getInt(
                            "tcp_default_3g_thread_count");
                case 5:
                    return getConfigJson("tcp").getInt(
                            "tcp_default_4g_thread_count");
                case 3:
                    return getConfigJson("tcp").getInt(
                            "tcp_default_2g_thread_count");
                case -1:
                    throw new NetworkError("tcp unknow network type!");
                default:
                    break;
            }
        } catch (Exception e) {
            // The fallback uses the same type mapping as the switch above, with Constants values
            // in place of config keys.
            switch (type) {
                case 10:
                    return Constants.DEFAULT_TCP_WIFI_THREAD_COUNT;
                case 1:
                case 2:
                    return Constants.DEFAULT_TCP_MOBILE_THREAD_COUNT;
                case 4:
                    return Constants.DEFAULT_TCP_3G_THREAD_COUNT;
                case 5:
                    return Constants.DEFAULT_TCP_4G_THREAD_COUNT;
                case 3:
                    return Constants.DEFAULT_TCP_2G_THREAD_COUNT;
                case -1:
                default:
                    return Constants.DEFAULT_TCP_MOBILE_THREAD_COUNT;
            }
        }
        return Constants.DEFAULT_TCP_MOBILE_THREAD_COUNT;
    }

    // TCP最大数目线程池
    public final int getTcpMaxThreadCount() {
        // Uses the same network-type mapping and -1 handling as getTcpThreadCount, reading the
        // max_thread_count keys.
        int type = NetworkUtil.getNetworkType(AndroidUtil.context);
        try {
            switch(type){
                case 1:
                case 2:
                    return getConfigJson("tcp").getInt(
                            "tcp_default_mobile_max_thread_count");
                case 10:
                    return getConfigJson("tcp").getInt(
                            "tcp_default_wifi_max_thread_count");
                case 4:
                    return getConfigJson("tcp").getInt(
                            "tcp_default_3g_max_thread_count");
                case 5:
                    return getConfigJson("tcp").getInt(
                            "tcp_default_4g_max_thread_count");
                case 3:
                    return getConfigJson("tcp").getInt(
                            "tcp_default_2g_max_thread_count");
                case -1:
                    throw new NetworkError("tcp unknow network type!");
                default:
                    break;
            }
        } catch (Exception e) {
            switch (type) {
                case 1:
                case 2:
                    return Constants.DEFAULT_TCP_MOBILE_MAX_THREAD_COUNT;
                case 10:
                    return Constants.DEFAULT_TCP_WIFI_MAX_THREAD_COUNT;
                case 4:
                    return Constants.DEFAULT_TCP_3G_MAX_THREAD_COUNT;
                case 5:
                    return Constants.DEFAULT_TCP_4G_MAX_THREAD_COUNT;
                case 3:
                    return Constants.DEFAULT_TCP_2G_MAX_THREAD_COUNT;
                case -1:
                default:
                    return Constants.DEFAULT_TCP_MOBILE_MAX_THREAD_COUNT;
            }
        }
        return Constants.DEFAULT_TCP_MOBILE_MAX_THREAD_COUNT;
    }

    // TCP读取数据超时时间(单位:s)
    public final int getTcpReadTimeout() {
        // Seconds scaled by 1000, with the config read per Wi-Fi or mobile. Any other network gets
        // the mobile default.
        try {
            if (NetworkUtil.isWifi(AndroidUtil.context)) {
                return getConfigJson("tcp").getInt(
                        "tcp_default_wifi_read_timeout") * 1000;
            } else if (NetworkUtil.isMobile(AndroidUtil.context)) {
                return getConfigJson("tcp").getInt(
                        "tcp_default_mobile_read_timeout") * 1000;
            }
        } catch (Exception e) {
            if (NetworkUtil.isWifi(AndroidUtil.context)) {
                return Constants.DEFAULT_TCP_WIFI_READ_TIMEOUT;
            } else if (NetworkUtil.isMobile(AndroidUtil.context)) {
                return Constants.DEFAULT_TCP_MOBILE_READ_TIMEOUT;
            }
        }
        return Constants.DEFAULT_TCP_MOBILE_READ_TIMEOUT;
    }

    // TCP连接超时时间
    public final int getTcpConnTimeout() {
        // The config holds one value for every network type. Only the fallback distinguishes
        // mobile from other networks.
        try {
            return getConfigJson("tcp").getInt(
                    "tcp_default_conn_timeout") * 1000;
        } catch (Exception e) {
            if (NetworkUtil.isMobile(AndroidUtil.context)) {
                return Constants.DEFAULT_TCP_MOBILE_CONN_TIMEOUT;
            }
            return Constants.DEFAULT_TCP_CONN_TIMEOUT;
        }
    }

    // TCP等待服务器响应时间
    public final int getTcpRequestTimeout() {
        // The config value, in seconds, is used on every network. Only when it is missing does the
        // timeout depend on network type; 1, 2 and -1 fall to the general default.
        try {
            return getConfigJson("tcp").getInt(
                    "tcp_default_request_timeout") * 1000;
        } catch (Exception e) {
            switch (NetworkUtil.getNetworkType(AndroidUtil.context)) {
                case 10:
                    return Constants.DEFAULT_TCP_WIFI_REQUEST_TIMEOUT;
                case 3:
                    return Constants.DEFAULT_TCP_2G_REQUEST_TIMEOUT;
                case 4:
                    return Constants.DEFAULT_TCP_3G_REQUEST_TIMEOUT;
                case 5:
                    return Constants.DEFAULT_TCP_4G_REQUEST_TIMEOUT;
                default:
                    return Constants.DEFAULT_TCP_REQUEST_TIMEOUT;
            }
        }
    }

    // 连接失败重试的次数
    public final int getTcpMaxRetries() {
        try {
            return getConfigJson("tcp").getInt(
                    "tcp_default_max_retries");
        } catch (Exception e) {
            return Constants.DEFAULT_TCP_MAX_RETRIES;
        }
    }

    // 每次重试等待时间的倍数
    public final float getTcpBackoffFactor() {
        // The value is read as a string and parsed. A missing key or a non-numeric value returns
        // the default factor.
        try {
            return Float.parseFloat(getConfigJson("tcp")
                    .getString("tcp_default_backoff_factor"));
        } catch (Exception e) {
            return Constants.DEFAULT_TCP_BACKOFF_FACTOR;
        }
    }

    // 优选ip的过期时间
    private int getTcpOptipTimeout() {
        // Unlike the other timeouts, this value is not multiplied by 1000. getOptimalAddressByKey
        // compares it directly with a difference in milliseconds, so 86400000 means one day.
        try {
            return getConfigJson("tcp").getInt(
                    "tcp_default_optip_timeout");
        } catch (Exception e) {
            return Constants.TCP_DAILY_INTERVAL_MS;
        }
    }

    // Http线程池
    public final int getHttpThreadCount() {
        // Uses the same type mapping as getTcpThreadCount. The NetworkError thrown for type -1
        // only routes control into the catch.
        int type = NetworkUtil.getNetworkType(AndroidUtil.context);
        try {
            switch (type) {
                case 10:
                    return getConfigJson("http").getInt("http_default_wifi_thread_count");
                case 1:
                case 2:
                    return getConfigJson("http").getInt("http_default_mobile_thread_count");
                case 4:
                    return getConfigJson("http").getInt("http_default_3g_thread_count");
                case 5:
                    return getConfigJson("http").getInt("http_default_4g_thread_count");
                case 3:
                    return getConfigJson("http").getInt("http_default_2g_thread_count");
                case -1:
                    throw new NetworkError("tcp unknow network type!");
                default:
                    break;
            }
        } catch (Exception e) {
            switch (type) {
                case 10:
                    return Constants.DEFAULT_HTTP_WIFI_THREAD_COUNT;
                case 1:
                case 2:
                    return Constants.DEFAULT_HTTP_MOBILE_THREAD_COUNT;
                case 4:
                    return Constants.DEFAULT_HTTP_3G_THREAD_COUNT;
                case 5:
                    return Constants.DEFAULT_HTTP_4G_THREAD_COUNT;
                case 3:
                    return Constants.DEFAULT_HTTP_2G_THREAD_COUNT;
                case -1:
                default:
                    return Constants.DEFAULT_HTTP_MOBILE_THREAD_COUNT;
            }
        }
        return Constants.DEFAULT_HTTP_MOBILE_THREAD_COUNT;
    }

    // Http连接超时和读取超时后重试的次数
    public final int getHttpMaxRetries() {
        // Returned as stored; the default applies when the http config lacks the key.
        try {
            return getConfigJson("http").getInt(
                    "http_default_max_retries");
        } catch (Exception e) {
            return Constants.HTTP_DEFAULT_MAX_RETRIES;
        }
    }

    /**
     * 获取优选IP
     *
     * @return 被优选的IP
     */
    public final InetSocketAddress getOptimalAddress() {
        // The key is "teg_" plus the Wi-Fi name on Wi-Fi. On mobile it is the operator code
        // followed by the network type, so operator 3 on type 5 gives "35". The method returns
        // null on any other network, when nothing valid is stored, or when parsing fails.
        try {
            if (NetworkUtil.isWifi(AndroidUtil.context)) {
                return getOptimalAddressByKey(new StringBuilder(32).append(
                        "teg_"
                                + NetworkUtil.getWifiName(AndroidUtil.context))
                        .toString());
            } else if (NetworkUtil.isMobile(AndroidUtil.context)) {
                return getOptimalAddressByKey(new StringBuilder(32).append(
                        NetworkUtil.getOperator(AndroidUtil.context)).append(
                        NetworkUtil.getNetworkType(AndroidUtil.context)).toString());
            }
        } catch (Exception e) {
            UtilLog.d("get optimal inetSocketAddress error!", e);
        }
        return null;
    }

    private InetSocketAddress getOptimalAddressByKey(String optimalAddressKey)
            throws Exception {
        // Expiry is checked only when loading from preferences. A cached address is returned as is
        // until a save, update, clear or environment change removes it.
        if (optimalAddressCache.containsKey(optimalAddressKey)) {
            return optimalAddressCache.get(optimalAddressKey);
        }
        String address = AndroidUtil.getPreferenceManager(AndroidUtil.context)
                .getGlobal(optimalAddressKey);
        if (!StringUtil.isEmpty(address)) {
            // 格式为host,port,保存时间；未过期时才放入缓存
            String[] temp = address.split(",");
            if (System.currentTimeMillis() - Long.parseLong(temp[2]) < getTcpOptipTimeout()) {
                optimalAddressCache.put(optimalAddressKey, new InetSocketAddress(
                        temp[0], Integer.parseInt(temp[1])));
            }
            return optimalAddressCache.get(optimalAddressKey);
        }
        return null;
    }

    /**
     * 保存优选IP到全局配置中
     *
     * @param inetSocketAddress 优选的IP:Port
     */
    public final void saveOptimalAddress(InetSocketAddress inetSocketAddress)
            throws Exception {
        // Writes "host,port,now" under the key for the current network, then drops only that key
        // from the cache so the next read reloads it. getHostName may trigger a reverse lookup for
        // an address created from an IP. On neither Wi-Fi nor mobile, nothing is stored.
        String optimalAddressKey = "";
        if (NetworkUtil.isWifi(AndroidUtil.context)) {
            optimalAddressKey = new StringBuilder(32).append(
                    "teg_"
                            + NetworkUtil.getWifiName(AndroidUtil.context)).toString();
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                    optimalAddressKey,
                    new StringBuilder(64).append(
                            inetSocketAddress.getHostName()).append(",")
                            .append(inetSocketAddress.getPort()).append(",")
                            .append(System.currentTimeMillis()).toString());
        }
        if (NetworkUtil.isMobile(AndroidUtil.context)) {
            optimalAddressKey = new StringBuilder(32).append(
                    NetworkUtil.getOperator(AndroidUtil.context)).append(
                    NetworkUtil.getNetworkType(AndroidUtil.context)).toString();
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                    optimalAddressKey,
                    new StringBuilder(64).append(
                            inetSocketAddress.getHostName()).append(",")
                            .append(inetSocketAddress.getPort()).append(",")
                            .append(System.currentTimeMillis()).toString());
        }
        optimalAddressCache.remove(optimalAddressKey);
    }

    /**
     * clear optimal inetsocketaddress
     */
    private void clearOptimalAddress() {
        // Writes "" to both the Wi-Fi key and the operator key for the current network, whichever
        // is active. Keys for other Wi-Fi names or operators are left alone. Throwable is caught,
        // so setCurrentEnv and updateConfig continue after a failure.
        try {
            String optimalAddressKey = new StringBuilder(32).append(
                    "teg_"
                            + NetworkUtil.getWifiName(AndroidUtil.context)).toString();
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                    optimalAddressKey, "");
            optimalAddressKey = new StringBuilder(32).append(
                    NetworkUtil.getOperator(AndroidUtil.context)).append(
                    NetworkUtil.getNetworkType(AndroidUtil.context)).toString();
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
                    optimalAddressKey, "");
            optimalAddressCache.clear();
        } catch (Throwable e) {
            UtilLog.e(e, "clear optimal inetsocketaddress error");
        }
    }

    /**
     * 与当前优选IP不同时更新优选IP
     *
     * @param inetSocketAddress 优选的IP:Port
     * @return 是否已更新
     */
    public final boolean updateOptimalAddress(
            InetSocketAddress inetSocketAddress) throws Exception {
        // When no optimal address is available, getOptimalAddress returns null and the dereference
        // throws. The catch then returns false and nothing is stored. When the host or port
        // differs, the new address is written under both the Wi-Fi key and the operator key, and
        // the whole cache is cleared.
        try {
            InetSocketAddress address = getOptimalAddress();
            if (!address.getHostName().equals(inetSocketAddress.getHostName())
                    || address.getPort() != inetSocketAddress.getPort()) {
                String optimalAddressKey = new StringBuilder(32).append(
                        "teg_"
                                + NetworkUtil.getWifiName(AndroidUtil.context))
                        .toString();
                AndroidUtil.getPreferenceManager(AndroidUtil.context)
                        .putGlobal(
                                optimalAddressKey,
                                new StringBuilder(64).append(
                                        inetSocketAddress.getHostName())
                                        .append(",")
                                        .append(inetSocketAddress.getPort())
                                        .append(",")
                                        .append(System.currentTimeMillis())
                                        .toString());
                optimalAddressKey = new StringBuilder(32).append(
                        NetworkUtil.getOperator(AndroidUtil.context)).append(
                        NetworkUtil.getNetworkType(AndroidUtil.context)).toString();
                AndroidUtil.getPreferenceManager(AndroidUtil.context)
                        .putGlobal(
                                optimalAddressKey,
                                new StringBuilder(64).append(
                                        inetSocketAddress.getHostName())
                                        .append(",")
                                        .append(inetSocketAddress.getPort())
                                        .append(",")
                                        .append(System.currentTimeMillis())
                                        .toString());
                optimalAddressCache.clear();
                return true;
            }
        } catch (Throwable e) {
            UtilLog.e(e, "clear optimal inetsocketaddress error");
            return false;
        }
        return false;
    }

    /**
     * 获取兜底ip地址的轮换列表
     *
     * @return InetSocketAddress列表
     */
    public final List<InetSocketAddress> getCachedAddresses() {
        // The key prefix is "teg_"+env+"tcp", so env "prod" gives "teg_prodtcp". updateConfig must
        // be given this same prefix as its name for the stored IPs and ports to be found here.
        String name = "teg_" + getCurrentEnv("tcp") + "tcp";
        List<Integer> ports = Constants.DEFAULT_PORTS_LIST;
        try {
            // port
            String port = AndroidUtil.getPreferenceManager(AndroidUtil.context)
                    .getGlobal(name + "port");
            // Stored ports such as "80,8080" replace Constants.DEFAULT_PORTS_LIST. A non-numeric
            // entry ends the try, and the domain list at the end is then built with the ports
            // parsed before it.
            if (!StringUtil.isEmpty(port)) {
                ports = new ArrayList<Integer>();
                String[] ports2 = port.split(",");
                for (String p : ports2) {
                    ports.add(Integer.parseInt(p));
                }
            }
            if (NetworkUtil.isWifi(AndroidUtil.context)) {
                List<InetSocketAddress> list = new ArrayList<InetSocketAddress>();
                // Each list is shuffled before get(0), so on Wi-Fi the result holds one random
                // address from each of the five carrier and domain lists.
                list.add(getAddressList(name + "cm", ports, Constants.FALLBACK_HOSTS_CM).get(0));
                list.add(getAddressList(name + "uc", ports, Constants.FALLBACK_HOSTS_UC).get(0));
                list.add(getAddressList(name + "tc", ports, Constants.FALLBACK_HOSTS_TC).get(0));
                list.add(getAddressList(name + "cap", ports, Constants.FALLBACK_HOSTS_CAP).get(0));
                list.add(getAddressList(name + "domain", ports, Constants.DEFAULT_IMCLOUD_HOSTS).get(0));
                return list;
            } else if (NetworkUtil.isMobile(AndroidUtil.context)) {
                // 运营商：1为tc，2为uc，3为cm
                switch (NetworkUtil.getOperator(AndroidUtil.context)) {
                    case 3:
                        // On mobile the whole cached list for the operator is returned. It is the
                        // cache's own instance, so a caller that modifies it changes the cache.
                        return getAddressList(name + "cm", ports, Constants.FALLBACK_HOSTS_CM);
                    case 2:
                        return getAddressList(name + "uc", ports, Constants.FALLBACK_HOSTS_UC);
                    case 1:
                        return getAddressList(name + "tc", ports, Constants.FALLBACK_HOSTS_TC);
                }
            }
        } catch (Exception e) {
            UtilLog.d("get cached InetSocketAddress error!", e);
        }
        // Reached for an unknown operator code, for no network, or after any exception, and serves
        // the domain hosts.
        return getAddressList(name + "domain", ports, Constants.DEFAULT_IMCLOUD_HOSTS);
    }

    private List<InetSocketAddress> getAddressList(final String key,
                                                   final List<Integer> ports, String[][] hosts) {

        // Each hosts row is {host, port}. The defaults are rebuilt on every call but used only
        // when the key is not cached yet. The InetSocketAddress(String, int) constructor tries to
        // resolve the host.
        List<InetSocketAddress> defaultList = new ArrayList<InetSocketAddress>();
        for (String[] tmp : hosts) {
            defaultList.add(new InetSocketAddress(tmp[0], Integer.parseInt(tmp[1])));
        }
        if (!addressCache.containsKey(key)) {
            List<InetSocketAddress> list = null;
            try {
                String ips = AndroidUtil.getPreferenceManager(AndroidUtil.context).getGlobal(key);
                if (!StringUtil.isEmpty(ips)) {
                    list = new ArrayList<InetSocketAddress>();
                    List<String> ipList = Arrays.asList(ips.split(","));
                    // Stored IPs are paired with every port, port by port. IPs "a,b" with ports
                    // [80,443] give a:80, b:80, a:443, b:443 before shuffling. The ports in hosts
                    // are not used on this path.
                    for (int port : ports) {
                        for (String ip : ipList) {
                            list.add(new InetSocketAddress(ip, port));
                        }
                    }
                }
            } catch (Exception e) {
                UtilLog.d("get cached %s InetSocketAddress error!", key, e);
            }
            if (list != null) {
                addressCache.put(key, list);
            } else {
                addressCache.put(key, defaultList);
            }
        }
        // The cached list is shuffled in place on every call, so successive callers see a
        // different first element.
        Collections.shuffle(addressCache.get(key));
        return addressCache.get(key);
    }

    /**
     * Only keys that are present and non-empty overwrite their stored value; absent ones keep the
     * old IPs or ports. name is the prefix the keys are built from, e.g. "teg_prodtcp" gives
     * "teg_prodtcpcm".
     */
    public final void updateConfig(String name, JSONObject jsonObject) throws Exception {
        String ips;
        if (jsonObject.has("cm") && !StringUtil.isEmpty(ips = jsonObject.getString("cm"))) {
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(name + "cm", ips);
        }
        if (jsonObject.has("uc") && !StringUtil.isEmpty(ips = jsonObject.getString("uc"))) {
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(name + "uc", ips);
        }
        if (jsonObject.has("tc") && !StringUtil.isEmpty(ips = jsonObject.getString("tc"))) {
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(name + "tc", ips);
        }
        if (jsonObject.has("cap") && !StringUtil.isEmpty(ips = jsonObject.getString("cap"))) {
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(name + "cap", ips);
        }
        if (jsonObject.has("domain") && !StringUtil.isEmpty(ips = jsonObject.getString("domain"))) {
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(name + "domain", ips);
        }
        String ports;
        if (jsonObject.has("port") && !StringUtil.isEmpty(ports = jsonObject.getString("port"))) {
            AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(name + "port", ports);
        }
        // The address cache and optimal addresses are cleared after the port is stored, so a
        // lookup in between cannot rebuild the cache with the old port.
        addressCache.clear();
        clearOptimalAddress();
    }

    // 2G环境下分片大小
    public final int getUpload2gFragment() {
        // The fragment size is returned as stored, with no unit scaling. The default applies when
        // the upload config lacks the key.
        try {
            return getConfigJson("upload").getInt(
                    "upload_2g_fragment");
        } catch (Exception e) {
            return Constants.DEFAULT_UPLOAD_2G_FRAGMENT;
        }
    }

    // 3G环境下分片大小
    public final int getUpload3gFragment() {
        // Same lookup as the 2G size, for key upload_3g_fragment.
        try {
            return getConfigJson("upload").getInt(
                    "upload_3g_fragment");
        } catch (Exception e) {
            return Constants.DEFAULT_UPLOAD_3G_FRAGMENT;
        }
    }

    // 4G环境下分片大小
    public final int getUpload4gFragment() {
        // Same lookup for key upload_4g_fragment.
        try {
            return getConfigJson("upload").getInt(
                    "upload_4g_fragment");
        } catch (Exception e) {
            return Constants.DEFAULT_UPLOAD_4G_FRAGMENT;
        }
    }

    // WIFI环境下分片大小
    public final int getUploadWifiFragment() {
        // Same lookup for key upload_wifi_fragment.
        try {
            return getConfigJson("upload").getInt(
                    "upload_wifi_fragment");
        } catch (Exception e) {
            return Constants.DEFAULT_UPLOAD_WIFI_FRAGMENT;
        }
    }

    // 读取到的地址不被使用，始终返回默认地址
    public final String getUpPicUrl() {
        // The key prefix is "teg_"+env+"upload". A preference read that throws is only logged, and
        // the same default is returned.
        String name = "teg_" + getCurrentEnv("upload") + "upload";
        try {
            String url = "";
            if (NetworkUtil.isMobile(AndroidUtil.context)) {
                switch (NetworkUtil.getOperator(AndroidUtil.context)) {
                    case 3:
                        AndroidUtil.getPreferenceManager(AndroidUtil.context)
                                .getGlobal(name + "cm");
                    case 2:
                        AndroidUtil.getPreferenceManager(AndroidUtil.context)
                                .getGlobal(name + "uc");
                    case 1:
                        url = AndroidUtil.getPreferenceManager(AndroidUtil.context)
                                .getGlobal(name + "tc");
                        break;
                    default:
                        break;
                }
            }
            if (StringUtil.isEmpty(url)) {
                AndroidUtil.getPreferenceManager(AndroidUtil.context)
                        .getGlobal(name + "domain");
            }
        } catch (Exception e) {
            UtilLog.d("get up pic url error!", e);
        }
        return Constants.UPLOAD_URL;
    }

    // 读取到的地址不被使用，始终返回默认地址
    public final String getDownPicUrl() {
        // The key prefix is "teg_"+env+"download". Errors are logged, and Constants.IMAGE_URL is
        // returned in every case.
        String name = "teg_" + getCurrentEnv("download") + "download";
        try {
            String url = "";
            if (NetworkUtil.isMobile(AndroidUtil.context)) {
                switch (NetworkUtil.getOperator(AndroidUtil.context)) {
                    case 3:
                        AndroidUtil.getPreferenceManager(AndroidUtil.context)
                                .getGlobal(name + "cm");
                    case 2:
                        AndroidUtil.getPreferenceManager(AndroidUtil.context)
                                .getGlobal(name + "uc");
                    case 1:
                        url = AndroidUtil.getPreferenceManager(AndroidUtil.context)
                                .getGlobal(name + "tc");
                        break;
                    default:
                        break;
                }
            }
            if (StringUtil.isEmpty(url)) {
                AndroidUtil.getPreferenceManager(AndroidUtil.context)
                        .getGlobal(name + "domain");
            }
        } catch (Exception e) {
            UtilLog.d("get down pic url error!", e);
        }
        return Constants.IMAGE_URL;
    }
    
    /**
     * This does not read the config. Wi-Fi, 3G and 4G get one interval; 2G, other mobile types and
     * unknown all get the reconnect interval.
     */
    public static int getFirstRetryInterval() {
    			switch (NetworkUtil.getNetworkType(AndroidUtil.context)) {
                case 10:
                case 4:
                case 5:
                    return Constants.TCP_PING_INTERVAL_MS;
                case 3:
                case 1:
                case 2:
                case -1:
                default:
                    return Constants.TCP_RECONNECT_INTERVAL_MS;
			}
    }
    
    /**
     * Uses the same grouping as getFirstRetryInterval: Wi-Fi, 3G and 4G get the session timeout,
     * and every other type gets the keepalive value.
     */
    public static int getSecondRetryInterval() {
    		
			switch (NetworkUtil.getNetworkType(AndroidUtil.context)) {
            case 10:
            case 4:
            case 5:
                return Constants.TCP_SESSION_TIMEOUT_MS;
            case 3:
            case 1:
            case 2:
            case -1:
            default:
                return Constants.TCP_KEEPALIVE_MS;
		}
    }
    
    /**
     * 清空配置缓存，下次使用配置时读取新的配置
     * @param name
     */
    public final void clearConfigCache(final String name) {
        // Drops only this name's parsed JSON, so the next getter reparses the current version from
        // preferences. envCache and the address caches are kept, and the report string is rebuilt
        // on its next request.
        jsonCache.remove(name);
        reportConfigCache = "";
    }
}
