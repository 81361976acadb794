package com.tencent.teg.network.tcp;

/**
 *  	数据包确认回调
 */
public interface IAckHandler {
    /**
     * 接收方确认收到后在回调函数中调用此接口
     */
    public void success();
    /**
     * 用户出现异常取消此数据包
     */
    public void fail();
}
