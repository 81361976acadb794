package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.network.response.CResponse;

import java.io.InputStream;

/**
 * IDataHandler.java
 * Tcp数据处理类
 */
public interface IDataHandler<T> {
    
    /**
     * 初始化
     */
    void init();
    
    /**
     * tcpconn请求
     * @param conn 回调
     * @throws Exception
     */
    NetworkRequest<?> getConnPack(IAckHandler conn) throws Exception;

    /**
     * 心跳请求
     * @throws Exception
     */
    NetworkRequest<?> getHeartBeatPack() throws Exception;

    /**
     * Tcp返回数据的读取
     * @param inputStream inputStream
     */
    int read(InputStream inputStream) throws Exception;

    /**
     * Tcp返回数据的处理
     * @param resp 网络回来的数据
     */
    void handleCResponse(CResponse<?> resp);

    /**
     * @return 读取是否成功
     */
     boolean isSuccess();

    /**
     * @return T返回一个通用封装
     */
     T getResult();

}
