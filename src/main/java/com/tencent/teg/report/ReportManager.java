package com.tencent.teg.report;

// Only handed out by AndroidUtil.getReportManager(); nothing calls members on it.
public enum ReportManager {
    /**
     * The only instance. It holds no state.
     */
    INSTANCE
}
