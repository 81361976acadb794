/*
 * Defines the integer retcode values sent in configuration and patch acknowledgements: zero for
 * success, negatives for failures.
 */
package com.tencent.teg.module.cloud;

public interface ReturnCode {

	public final static int SUCCESS = 0;// 更新成功
	public final static int FAIL_MD5 = -1;// MD5校验失败
	public final static int FAIL_UPDATE = -2;// 更新失败
	public final static int FAIL_GET_CONFIG = -3;// 获取配置失败
	public final static int FAIL_NETWORK = -4;// 联网失败
	public final static int FAIL_UNKNOW = -5;//未知错误；
	
}
