package com.tencent.teg.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime-tunable settings with their defaults. Most are volatile so a change made on one thread
 * is seen by readers on other threads.
 */
public class Constants {
    public static String VALUE_ZERO = "0";
    public static String VALUE_ONE = "1";
    public static String HEX_CHARS = "0123456789abcdef";
    public static volatile int LOG_MODE;
    public static volatile int LOG_LEVEL;
    public static volatile String CHARSET_NAME;
    public static volatile boolean ENABLE_LOG;
    public static volatile String SP_NAME;
    public static volatile String FILE_PREFIX;
    public static volatile long CACHE_TIMEOUT_MS;
    public static final String LOG_DIR;
    public static String REPORT_TYPE_CONNECT;
    public static String REPORT_TYPE_CLICK;
    public static String REPORT_TYPE_PUBLISH;
    public static String REPORT_TYPE_UPDATE_CONFIG;
    public static String REPORT_TYPE_USER_DATA;
    public static String REPORT_TYPE_WDOG;
    public static volatile int RETRY_COUNT;
    public static volatile int THREAD_COUNT;
    public static volatile int MAX_RETRY;
    public static volatile int CORE_POOL_SIZE;
    public static volatile int MAX_POOL_SIZE;
    public static volatile boolean ENABLE_CACHE;
    public static volatile String HTTP_CLIENT_NAME;
    public static volatile String HTTP_PREFIX;
    public static volatile int MAX_CACHE_BYTES;
    public static volatile float CACHE_RATIO;
    public static volatile int CONNECT_TIMEOUT_MS;
    public static volatile int BUFFER_SIZE;
    public static volatile int REQUEST_TIMEOUT_MS;
    public static volatile int MAX_RECONNECT;
    public static volatile float BACKOFF_MULTIPLIER;
    public static volatile int MAX_ITEMS;
    public static volatile int MAX_LIST_SIZE;
    public static volatile int MAX_IMAGE_TASKS;
    public static volatile int SHORT_INTERVAL_MS;
    public static volatile int DAY_INTERVAL_MS;
    public static volatile int LONG_TIMEOUT_MS;
    public static volatile int MIN_SAMPLE;
    public static volatile float DEFAULT_SCALE;
    public static String LOG_URL;
    public static volatile boolean ENABLE_REPORT;
    public static volatile int MAX_FAILS;
    public static volatile float THRESHOLD;
    public static volatile String TCP_CLIENT_NAME;
    public static volatile String TCP_PREFIX;
    public static volatile int TCP_QUEUE_SIZE;
    public static volatile int TCP_TIMEOUT_MS;
    public static volatile int TCP_READ_TIMEOUT_MS;
    public static volatile int TCP_WRITE_TIMEOUT_MS;
    public static volatile int TCP_CONNECT_TIMEOUT_MS;
    public static volatile int TCP_RETRY_DELAY_MS;
    public static volatile int TCP_MAX_IDLE_MS;
    public static volatile int TCP_PING_INTERVAL_MS;
    public static volatile int TCP_RECONNECT_INTERVAL_MS;
    public static volatile int TCP_KEEPALIVE_MS;
    public static volatile int TCP_SESSION_TIMEOUT_MS;
    public static volatile int TCP_ACK_TIMEOUT_MS;
    public static volatile int TCP_PACKET_TIMEOUT_MS;
    public static volatile int MAX_PACKET_SIZE;
    public static volatile int MAX_BUFFER_BYTES;
    public static volatile int SECURITY_BLOCK_SIZE;
    public static volatile int SECURITY_KEY_LEN;
    public static volatile int SECURITY_ROUNDS;
    public static volatile int COMPRESS_LEVEL;
    public static volatile int COMPRESS_MIN;
    public static volatile int COMPRESS_MAX;
    public static volatile int COMPRESS_WORKERS;
    public static volatile int ARCHIVE_VERSION;
    public static volatile int ARCHIVE_FORMAT;
    public static volatile int ARCHIVE_BUFFER_MULT;
    public static volatile int ARCHIVE_BLOCK_SIZE;
    public static volatile int ARCHIVE_WINDOW;
    public static String TCP_CONN;
    public static String TCP_HEARTBEAT;
    public static String LOG_TAG;
    public static String TCP_NOACK;
    public static String CONF_TYPE;
    public static volatile int TCP_RESEND_TIMEOUT_MS;
    public static volatile int TCP_RECV_TIMEOUT_MS;
    public static volatile int TCP_SEND_TIMEOUT_MS;
    public static volatile int TCP_LOGIN_TIMEOUT_MS;
    public static volatile int TCP_IDLE_TIMEOUT_MS;
    public static volatile int TCP_DAILY_INTERVAL_MS;
    public static final int CODE_NETWORK_JSON_OCCUR = 10113;
    public static String[][] DEFAULT_IMCLOUD_HOSTS;
    public static List<Integer> DEFAULT_PORTS_LIST;
    public static String[][] FALLBACK_HOSTS_1;
    public static String[][] FALLBACK_HOSTS_2;
    public static String[][] FALLBACK_HOSTS_3;
    public static String[][] FALLBACK_HOSTS_4;
    public static String UPLOAD_URL;
    public static String[] UPLOAD_URLS_A;
    public static String[] UPLOAD_URLS_B;
    public static String[] UPLOAD_URLS_C;
    public static String[] UPLOAD_URLS_D;
    public static String IMAGE_URL;
    public static String[] IMAGE_URLS_A;
    public static String[] IMAGE_URLS_B;
    public static String[] IMAGE_URLS_C;
    public static String[] IMAGE_URLS_D;
    public static int KEY_BYTES_SHORT;
    public static int KEY_BYTES_MEDIUM;
    public static int BUFFER_BITS;
    public static int KEY_BITS;
    public static volatile String ENV_NAME;

    static {
        LOG_MODE = 0;
        LOG_LEVEL = 1;
        CHARSET_NAME = "UTF-8";
        ENABLE_LOG = true;
        SP_NAME = "com.tencent.teg.android.sp";
        FILE_PREFIX = "com.tencent.teg.android.file.";
        // Stored as a long because it is a millisecond value.
        CACHE_TIMEOUT_MS = 10L;
        // A relative path such as "tencent/AndroidUtil/Logs", built with File.separator so it
        // follows the platform's path separator.
        LOG_DIR = new StringBuilder("tencent").append(File.separator).append("AndroidUtil").append(File.separator).append("Logs").toString();
        REPORT_TYPE_CONNECT = "ct";
        REPORT_TYPE_CLICK = "c";
        REPORT_TYPE_PUBLISH = "p";
        REPORT_TYPE_UPDATE_CONFIG = "uc";
        REPORT_TYPE_USER_DATA = "ud";
        REPORT_TYPE_WDOG = "wd";
        RETRY_COUNT = 4;
        THREAD_COUNT = 2;
        MAX_RETRY = 2;
        CORE_POOL_SIZE = 4;
        MAX_POOL_SIZE = 4;
        ENABLE_CACHE = true;
        HTTP_CLIENT_NAME = "com.tencent.teg.android.httpclient";
        HTTP_PREFIX = "com.tencent.teg.android.http";
        // 5242880 bytes = 5 * 1024 * 1024, i.e. 5 MiB.
        MAX_CACHE_BYTES = 5242880;
        CACHE_RATIO = 0.9F;
        CONNECT_TIMEOUT_MS = 3000;
        BUFFER_SIZE = 4096;
        REQUEST_TIMEOUT_MS = 1000;
        MAX_RECONNECT = 2;
        BACKOFF_MULTIPLIER = 2.0F;
        MAX_ITEMS = 100;
        MAX_LIST_SIZE = 20;
        MAX_IMAGE_TASKS = 8;
        // 30 * 60 * 1000 = 1800000 ms, i.e. 30 minutes.
        SHORT_INTERVAL_MS = 30 * 60 * 1000;
        // 24 * 60 * 60 * 1000 = 86400000 ms, i.e. one day. It still fits in an int, since the int
        // limit is about 2.1e9.
        DAY_INTERVAL_MS = 24 * 60 * 60 * 1000;
        LONG_TIMEOUT_MS = 10000;
        MIN_SAMPLE = 1;
        DEFAULT_SCALE = 1.0F;
        LOG_URL = "http://203.0.113.1/log";
        ENABLE_REPORT = true;
        MAX_FAILS = 3;
        THRESHOLD = 0.5F;
        TCP_CLIENT_NAME = "com.tencent.teg.android.tcpclient";
        TCP_PREFIX = "com.tencent.teg.android.tcp";
        TCP_QUEUE_SIZE = 20;
        TCP_TIMEOUT_MS = 10000;
        TCP_READ_TIMEOUT_MS = 21000;
        TCP_WRITE_TIMEOUT_MS = 21000;
        TCP_CONNECT_TIMEOUT_MS = 10000;
        TCP_RETRY_DELAY_MS = 240000;
        // 264000 ms is 4.4 minutes, which is 24 s more than the 240000 ms (4-minute) retry delay
        // above.
        TCP_MAX_IDLE_MS = 264000;
        TCP_PING_INTERVAL_MS = 60000;
        TCP_RECONNECT_INTERVAL_MS = 60000;
        TCP_KEEPALIVE_MS = 264000;
        TCP_SESSION_TIMEOUT_MS = 600000;
        TCP_ACK_TIMEOUT_MS = 10000;
        TCP_PACKET_TIMEOUT_MS = 21000;
        MAX_PACKET_SIZE = 1350;
        // 49152 bytes = 48 * 1024, i.e. 48 KiB.
        MAX_BUFFER_BYTES = 49152;
        SECURITY_BLOCK_SIZE = 4;
        SECURITY_KEY_LEN = 6;
        SECURITY_ROUNDS = 24;
        COMPRESS_LEVEL = 2;
        COMPRESS_MIN = 1;
        COMPRESS_MAX = 2;
        COMPRESS_WORKERS = 4;
        ARCHIVE_VERSION = 2;
        ARCHIVE_FORMAT = 1;
        ARCHIVE_BUFFER_MULT = 4;
        ARCHIVE_BLOCK_SIZE = 8;
        ARCHIVE_WINDOW = 24;
        TCP_CONN = "conn";
        TCP_HEARTBEAT = "heartbeat";
        LOG_TAG = "log";
        TCP_NOACK = "noAck";
        CONF_TYPE = "conf";
        TCP_RESEND_TIMEOUT_MS = 21000;
        TCP_RECV_TIMEOUT_MS = 10000;
        TCP_SEND_TIMEOUT_MS = 10000;
        TCP_LOGIN_TIMEOUT_MS = 21000;
        TCP_IDLE_TIMEOUT_MS = 21000;
        // Same value as DAY_INTERVAL_MS, 86400000 ms, i.e. 24 hours.
        TCP_DAILY_INTERVAL_MS = 86400000;
        DEFAULT_IMCLOUD_HOSTS = new String[][]{{"push.example", "80"}};
        // A mutable ArrayList copy, so callers can add or remove ports without hitting the fixed
        // size of the Arrays.asList view.
        DEFAULT_PORTS_LIST = new ArrayList<>(Arrays.asList(new Integer[]{80, 80}));
        FALLBACK_HOSTS_1 = new String[][]{{"203.0.113.2", "80"}};
        FALLBACK_HOSTS_2 = new String[][]{{"203.0.113.3", "80"}};
        FALLBACK_HOSTS_3 = new String[][]{{"203.0.113.4", "80"}};
        FALLBACK_HOSTS_4 = new String[][]{{"203.0.113.5", "80"}};
        UPLOAD_URL = "http://upload.example/upload";
        // All four upload lists start out pointing at the same single URL.
        UPLOAD_URLS_A = new String[]{UPLOAD_URL};
        UPLOAD_URLS_B = new String[]{UPLOAD_URL};
        UPLOAD_URLS_C = new String[]{UPLOAD_URL};
        UPLOAD_URLS_D = new String[]{UPLOAD_URL};
        IMAGE_URL = "http://images.example";
        IMAGE_URLS_A = new String[]{IMAGE_URL};
        IMAGE_URLS_B = new String[]{IMAGE_URL};
        IMAGE_URLS_C = new String[]{IMAGE_URL};
        IMAGE_URLS_D = new String[]{IMAGE_URL};
        KEY_BYTES_SHORT = 16;
        KEY_BYTES_MEDIUM = 32;
        BUFFER_BITS = 128;
        KEY_BITS = 128;
        ENV_NAME = "online";
    }
}
