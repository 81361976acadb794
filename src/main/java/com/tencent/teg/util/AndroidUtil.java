/*
 * Static entry point to the library's services: codec and security factories, digests, proxied
 * preference and device-info objects, one shared TCP channel, one shared HTTP channel, an image
 * loader, and name-keyed registries of timing managers and async tasks. Methods that take a
 * Context store its application context in the static context field the first time, and later
 * calls reuse it. TCP state is guarded by tcpLock; once initTcpChannel has recorded a handler,
 * sendTcpRequest and checkTcpChannel can rebuild a closed channel by themselves. The HTTP channel
 * is created under httpLock by whichever of sendHttpRequest, cancelHttpRequest or getImageLoader
 * runs first. Construction failures surface as UtilException, while the TCP methods log errors and
 * return false or nothing.
 */
package com.tencent.teg.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.tencent.teg.async.AsyncTaskImpl.AsyncTaskImplMethod;
import com.tencent.teg.async.AsyncTaskImpl;
import com.tencent.teg.async.ThreadPools;
import com.tencent.teg.cache.CacheManager;
import com.tencent.teg.codec.Codec;
import com.tencent.teg.codec.CodecFactory;
import com.tencent.teg.db.DbConfig;
import com.tencent.teg.db.DbUtils;
import com.tencent.teg.deviceinfo.DeviceInfo;
import com.tencent.teg.deviceinfo.DeviceInfoImpl;
import com.tencent.teg.intent.IntentDispatcher;
import com.tencent.teg.network.HttpChannelFactory;
import com.tencent.teg.network.TcpChannel;
import com.tencent.teg.network.image.ImageFileStore;
import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.network.request.image.ImageLoader;
import com.tencent.teg.network.tcp.IDataHandler;
import com.tencent.teg.network.tcp.TcpConnection;
import com.tencent.teg.network.tcp.TcpTransport;
import com.tencent.teg.network.tcp.horserace.DefaultSocketConnector;
import com.tencent.teg.network.tcp.receiver.NetworkConnectChangedReceiver;
import com.tencent.teg.preference.IPreference;
import com.tencent.teg.preference.PreferenceStore;
import com.tencent.teg.report.ReportManager;
import com.tencent.teg.security.CRC;
import com.tencent.teg.security.ISecurity;
import com.tencent.teg.security.MD5;
import com.tencent.teg.security.SHA1;
import com.tencent.teg.security.SecurityFactory;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static; an instance made with the public constructor holds no state of its own.
 */
public class AndroidUtil {
    /**
     * Start times (elapsedRealtime) of timed steps; key 0 is the connPack send, read when its ack
     * comes. Nothing in this class reads or writes this map.
     */
    public static final ConcurrentHashMap<Long, Long> startTimes = new ConcurrentHashMap<>();
    /**
     * In this class, mid and appId are read only to tag the TCP error logs.
     */
    public static String mid = "sample-mid";
    public static int appId = 0;
    /**
     * Application context, set by the first method that receives a Context while this is null;
     * later Contexts do not replace it, and closeTcpChannel and checkTcpChannel use only this
     * field.
     */
    public static Context context;
    public static final int TEA_LEVEL = 1;
    public static final int GZIP_LEVEL = 1;
    /**
     * Guards lazy creation of httpChannel, which sendHttpRequest, cancelHttpRequest and
     * getImageLoader share.
     */
    private static final Object httpLock = new Object();
    private static TcpChannel httpChannel;
    private static ImageLoader imageLoader;
    private static ImageFileStore imageFileStore;
    private static final ConcurrentHashMap<String, TimingManager> timingManagers = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AsyncTaskImpl> asyncTaskImpls = new ConcurrentHashMap<>();
    /**
     * Last handler passed to initTcpChannel; checkTcpChannel and sendTcpRequest pass it back, with
     * context, to rebuild a closed channel.
     */
    private static IDataHandler<?> dataHandler;
    /**
     * Guards tcpChannel, dataHandler and the receiver registration; Java monitors are reentrant,
     * so a thread holding it may call initTcpChannel.
     */
    private static final Object tcpLock = new Object();
    private static TcpChannel tcpChannel;
    /**
     * One receiver for the class's lifetime, registered for CONNECTIVITY_ACTION when a TCP channel
     * is built and unregistered in closeTcpChannel.
     */
    private static NetworkConnectChangedReceiver connectivityReceiver = new NetworkConnectChangedReceiver();

    public AndroidUtil() {
    }

    public static int getVersion() {
        return 1;
    }

    /**
     * Any Throwable from the factory, errors included, is wrapped; for type 3 the message reads
     * "Compression 3 init error".
     */
    public static Codec getCompression(int type) throws Exception {
        try {
            return CodecFactory.create(type);
        } catch (Throwable e) {
            throw new UtilException(new StringBuffer("Compression ").append(type).append(" init error").toString(), e);
        }
    }

    /**
     * Same wrapping as getCompression, with the message "Security <type> init error".
     */
    public static ISecurity getSecurity(int type, byte[] key) throws Exception {
        try {
            return SecurityFactory.create(type, key);
        } catch (Throwable e) {
            throw new UtilException(new StringBuffer("Security ").append(type).append(" init error").toString(), e);
        }
    }

    /**
     * Reading the static field triggers CRC class initialisation, and an error raised there is
     * wrapped in UtilException.
     */
    public static CRC getCRC() throws Exception {
        try {
            return CRC.INSTANCE;
        } catch (Throwable e) {
            throw new UtilException("fail to new crc", e);
        }
    }

    public static MD5 getMD5() throws Exception {
        try {
            return MD5.getInstance();
        } catch (Throwable e) {
            throw new UtilException("fail to new digest", e);
        }
    }

    public static SHA1 getSHA1() throws Exception {
        try {
            return SHA1.getInstance();
        } catch (Throwable e) {
            throw new UtilException("fail to new digest", e);
        }
    }

    /**
     * Returns a dynamic proxy implementing only IPreference, whose calls go through
     * ProxyInvocationHandler to the PreferenceStore for the stored context. ctx is used only while
     * context is still null; a null ctx then throws, and that is wrapped in UtilException.
     */
    public static IPreference getPreferenceManager(Context ctx) throws Exception {
        try {
            if (context == null) {
                context = ctx.getApplicationContext();
            }

            Class[] interfaces = new Class[]{IPreference.class};
            ProxyInvocationHandler handler = new ProxyInvocationHandler(PreferenceStore.get(context));
            return (IPreference)Proxy.newProxyInstance(AndroidUtil.class.getClassLoader(), interfaces, handler);
        } catch (Throwable e) {
            throw new UtilException("Preference init error", e);
        }
    }

    /**
     * Each call builds a new DeviceInfoImpl and a new proxy around it.
     */
    public static DeviceInfo getDeviceInfo(Context ctx) throws Exception {
        try {
            if (context == null) {
                context = ctx.getApplicationContext();
            }

            Class[] interfaces = new Class[]{DeviceInfo.class};
            ProxyInvocationHandler handler = new ProxyInvocationHandler(new DeviceInfoImpl(context));
            return (DeviceInfo)Proxy.newProxyInstance(AndroidUtil.class.getClassLoader(), interfaces, handler);
        } catch (Throwable e) {
            throw new UtilException("DeviceInfo init error", e);
        }
    }

    /**
     * Only sets DefaultSocketConnector's static flag; a running tcpChannel is not closed or
     * rebuilt here.
     */
    public static void switch2TestEnv() {
        DefaultSocketConnector.useTestEnv = true;
    }

    public static void switch2ProductEnv() {
        DefaultSocketConnector.useTestEnv = false;
    }

    /**
     * Returns false without touching any state when ctx or dataHandler is null. Under tcpLock it
     * stores the handler, then either builds, starts and publishes a new transport or, if one
     * exists, calls check on it. Any failure is logged, closeTcpChannel is called, and false is
     * returned.
     */
    public static <T> boolean initTcpChannel(Context ctx, IDataHandler<?> dataHandler) {
        if (ctx == null) {
            return false;
        } else if (dataHandler == null) {
            return false;
        } else {
            try {
                synchronized(tcpLock) {
                    if (context == null) {
                        context = ctx.getApplicationContext();
                    }

                    // Stored even when a channel already exists, so a later rebuild uses the
                    // newest handler; the running TcpConnection keeps the handler it was built
                    // with.
                    AndroidUtil.dataHandler = dataHandler;
                    if (tcpChannel == null) {
                        TcpTransport transport = new TcpTransport(new TcpConnection(dataHandler));
                        transport.start();
                        // Published only after start returns, so if start throws, tcpChannel stays
                        // null.
                        tcpChannel = transport;

                        try {
                            // Dropping any earlier registration first stops the receiver from
                            // being registered twice; unregistering a receiver that is not
                            // registered throws IllegalArgumentException, which is ignored here.
                            context.unregisterReceiver(connectivityReceiver);
                        } catch (Throwable ignored) {
                            ;
                        }

                        IntentFilter filter = new IntentFilter();
                        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        context.registerReceiver(connectivityReceiver, filter);
                    } else {
                        tcpChannel.check();
                    }
                }

                return true;
            } catch (Throwable e) {
                UtilLog.e(e, "init tcp channel failed , mid: %s , appId : %s", new Object[]{mid, appId});
                // Runs after tcpLock is released; it unregisters the receiver and stops any
                // channel that was published.
                closeTcpChannel();
                return false;
            }
        }
    }

    /**
     * The receiver is unregistered first. The field is cleared before stop, so even if stop
     * throws, later calls see no channel and initTcpChannel can build a fresh one.
     */
    public static <T> void closeTcpChannel() {
        try {
            synchronized(tcpLock) {
                if (context != null) {
                    try {
                        context.unregisterReceiver(connectivityReceiver);
                    } catch (Throwable ignored) {
                        ;
                    }
                }

                if (tcpChannel != null) {
                    TcpChannel channel = tcpChannel;
                    tcpChannel = null;
                    channel.stop();
                }

            }
        } catch (Throwable e) {
            UtilLog.e(e, "close tcp channel failed , mid: %s , appId : %s", new Object[]{mid, appId});
        }

    }

    /**
     * Asks an open channel to check itself. If the channel is closed but a context and handler
     * were recorded, initTcpChannel rebuilds it; before any handler has been stored, it does
     * nothing.
     */
    public static <T> void checkTcpChannel() {
        try {
            synchronized(tcpLock) {
                if (tcpChannel != null) {
                    tcpChannel.check();
                } else if (context != null && dataHandler != null) {
                    initTcpChannel(context, dataHandler);
                }

            }
        } catch (Throwable e) {
            UtilLog.e(e, "close tcp channel failed , mid: %s , appId : %s", new Object[]{mid, appId});
        }

    }

    /**
     * Passes the given throwable to the open channel's onNetworkUnreachable and does nothing when
     * no channel is open; errors are logged, not thrown, despite the throws clause.
     */
    public static <T> void ClearReqs(Throwable e) throws Exception {
        try {
            synchronized(tcpLock) {
                if (tcpChannel != null) {
                    tcpChannel.onNetworkUnreachable(e);
                }

            }
        } catch (Throwable error) {
            UtilLog.e(error, "Send Channel clear reqs error , mid: %s , appId : %s", new Object[]{mid, appId});
        }

    }

    /**
     * Returns true once the request is handed to the channel. With no channel it rebuilds one from
     * the recorded context and handler, or returns false if either is missing. Any error is logged
     * and gives false, including the case where a failed rebuild leaves tcpChannel null and
     * addRequest then throws.
     */
    public static <T> boolean sendTcpRequest(NetworkRequest<T> req) throws Exception {
        try {
            synchronized(tcpLock) {
                if (tcpChannel == null) {
                    if (context == null || dataHandler == null) {
                        return false;
                    }

                    // initTcpChannel takes tcpLock again; the monitor is reentrant, so this thread
                    // does not block on itself.
                    initTcpChannel(context, dataHandler);
                    tcpChannel.addRequest(req);
                    return true;
                }

                tcpChannel.addRequest(req);
            }

            return true;
        } catch (Throwable e) {
            UtilLog.e(e, "Send Channel send request error , mid: %s , appId : %s", new Object[]{mid, appId});
            return false;
        }
    }

    /**
     * Calls cancelAll with the key on the open channel; does nothing when none is open, and logs
     * errors instead of throwing.
     */
    public static <T> void cancelTcpRequest(String key) throws Exception {
        try {
            synchronized(tcpLock) {
                if (tcpChannel != null) {
                    tcpChannel.cancelAll(key);
                }

            }
        } catch (Throwable e) {
            UtilLog.e(e, "Send Channel cancel error , mid: %s , appId : %s", new Object[]{mid, appId});
        }

    }

    /**
     * Unlike the TCP methods, failures here are thrown as UtilException rather than logged. The
     * channel is created at most once under httpLock, and addRequest runs after the lock is
     * released.
     */
    public static <T> void sendHttpRequest(Context ctx, NetworkRequest<T> req) throws Exception {
        try {
            if (context == null) {
                context = ctx.getApplicationContext();
            }

            synchronized(httpLock) {
                if (httpChannel == null) {
                    httpChannel = HttpChannelFactory.create(context, null);
                }
            }

            httpChannel.addRequest(req);
        } catch (Throwable e) {
            throw new UtilException("Send Channel init error", e);
        }
    }

    /**
     * Creates the HTTP channel if needed even when only cancelling, then calls cancelAll with the
     * key.
     */
    public static <T> void cancelHttpRequest(Context ctx, String key) throws Exception {
        try {
            if (context == null) {
                context = ctx.getApplicationContext();
            }

            synchronized(httpLock) {
                if (httpChannel == null) {
                    httpChannel = HttpChannelFactory.create(context, null);
                }
            }

            httpChannel.cancelAll(key);
        } catch (Throwable e) {
            throw new UtilException("Send Channel cancel error", e);
        }
    }

    /**
     * Synchronized on the AndroidUtil class, so the loader and its file store are built once;
     * httpLock is taken inside that lock. The loader shares the HTTP channel used by
     * sendHttpRequest and cancelHttpRequest.
     */
    public static synchronized ImageLoader getImageLoader(Context ctx) throws Exception {
        try {
            if (context == null) {
                context = ctx.getApplicationContext();
            }

            if (imageLoader == null) {
                synchronized(httpLock) {
                    if (httpChannel == null) {
                        httpChannel = HttpChannelFactory.create(context, null);
                    }
                }

                if (imageFileStore == null) {
                    imageFileStore = new ImageFileStore(context);
                }

                imageLoader = new ImageLoader(httpChannel, imageFileStore);
            }

            return imageLoader;
        } catch (Throwable e) {
            throw new UtilException("ImageLoader init error", e);
        }
    }

    /**
     * This getter and those down to getToastUtils each return their class's INSTANCE field, so
     * every call gives the same object.
     */
    public static CacheManager getCacheManager() {
        return CacheManager.INSTANCE;
    }

    public static DbUtils getDbUtils(DbConfig config) {
        return DbUtils.get(config);
    }

    public static ZipFileUtils getZipFileUtils() {
        return ZipFileUtils.INSTANCE;
    }

    public static ApkUtils getApkUtils() {
        return ApkUtils.INSTANCE;
    }

    public static CpuUtils getCpuUtils() {
        return CpuUtils.INSTANCE;
    }

    public static DateUtils getDateUtils() {
        return DateUtils.INSTANCE;
    }

    public static FileUtils getFileUtils() {
        return FileUtils.INSTANCE;
    }

    public static MemoryUtils getMemoryUtils() {
        return MemoryUtils.INSTANCE;
    }

    public static NativeLibraryUtils getNativeLibraryUtils() {
        return NativeLibraryUtils.INSTANCE;
    }

    public static NetworkUtil getNetworkUtils() {
        return NetworkUtil.INSTANCE;
    }

    public static OOMUtils getOOMUtils() {
        return OOMUtils.INSTANCE;
    }

    public static URLUtils getURLUtils() {
        return URLUtils.INSTANCE;
    }

    public static PackageUtils getPackageUtils() {
        return PackageUtils.INSTANCE;
    }

    public static ProcessUtils getProcessUtils() {
        return ProcessUtils.INSTANCE;
    }

    public static PropertyUtils getPropertyUtils() {
        return PropertyUtils.INSTANCE;
    }

    public static StorageUtils getStorageUtils() {
        return StorageUtils.INSTANCE;
    }

    public static StringUtil getStringUtils() {
        return StringUtil.INSTANCE;
    }

    public static ThreadUtils getThreadUtils() {
        return ThreadUtils.INSTANCE;
    }

    public static BspatchUtil getBspatchUtil() {
        return BspatchUtil.INSTANCE;
    }

    public static ToastUtils getToastUtils() {
        return ToastUtils.INSTANCE;
    }

    /**
     * Two threads racing on a new name get the same instance: the first one put in the map.
     */
    public static TimingManager getTimingManager(String name) {
        TimingManager timingManager = timingManagers.get(name);
        if (timingManager == null) {
            timingManager = new TimingManager(name);
            TimingManager first = timingManagers.putIfAbsent(name, timingManager);
            timingManager = first != null ? first : timingManager;
        }

        return timingManager;
    }

    /**
     * A later getTimingManager call with this name builds a new instance; the removed one is only
     * dropped from the map.
     */
    public static void removeTimingManager(String name) {
        timingManagers.remove(name);
    }

    public static void clearTimingManager() {
        timingManagers.clear();
    }

    /**
     * asyncTask is used only when the name is new; for an existing name it is ignored. As with
     * getTimingManager, racing threads get the instance put first.
     */
    public static AsyncTaskImpl getAsyncTaskImpl(String name, AsyncTaskImplMethod asyncTask) {
        AsyncTaskImpl task = asyncTaskImpls.get(name);
        if (task == null) {
            task = new AsyncTaskImpl(asyncTask);
            AsyncTaskImpl first = asyncTaskImpls.putIfAbsent(name, task);
            task = first != null ? first : task;
        }

        return task;
    }

    public static void removeAsyncTaskImpl(String name) {
        asyncTaskImpls.remove(name);
    }

    public static void clearAsyncTaskImpl() {
        asyncTaskImpls.clear();
    }

    public static ThreadPools getThreadPools() {
        return ThreadPools.INSTANCE;
    }

    public static ReportManager getReportManager() {
        return ReportManager.INSTANCE;
    }

    /**
     * A null parcel gives a default ConfigManager; otherwise one is built from the parcel. Each
     * call returns a new object.
     */
    public static ConfigManager getConfigManager(Parcel p) {
        return p == null ? new ConfigManager() : new ConfigManager(p);
    }

    /**
     * Each call returns a new dispatcher; nothing is cached.
     */
    public static IntentDispatcher getIntentDispatcher(boolean externalData) {
        return new IntentDispatcher(externalData);
    }

    public static void mqttReport(String dataType, int code, long result, String message, long size, String errorCode, Throwable exception) {
    }

    public static ConstantUtil getConstantUtil() {
        return ConstantUtil.INSTANTCE;
    }

    /**
     * The parameter shadows the static context field and goes straight to UalarmManager, which
     * keeps only the AlarmManager service it looks up.
     */
    public static UalarmManager getAlarmManager(Context context) {
        return UalarmManager.getAlarmManager(context);
    }

    public static WakeLockManager getWakeLockManager() {
        return WakeLockManager.INSTANTCE;
    }
}
