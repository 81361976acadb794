package com.tencent.teg.codec;

/**
 * 编码解码接口
 *
 */
public interface Codec {
    /**
     * 编码
     *
     * @param content 待编码内容
     * @return 编码后内容
     * @throws Exception 可能扔出的异常
     */
    String encode(String content) throws Exception;

    /**
     * 解码
     *
     * @param content 待解码的内容
     * @return 解码后内容
     * @throws Exception 可能扔出的异常
     */
    String decode(String content) throws Exception;

    /**
     * 编码
     *
     * @param bValue 待编码内容
     * @return 编码后内容
     * @throws Exception 可能扔出的异常
     */
    byte[] encodeBytes(byte[] bValue) throws Exception;

    /**
     * 解码
     *
     * @param bValue 待解码内容
     * @return 解码后内容
     * @throws Exception 可能扔出的异常
     */
    byte[] decodeBytes(byte[] bValue) throws Exception;
}
