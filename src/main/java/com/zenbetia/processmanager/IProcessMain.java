/*
 * Remote contract registered by AllMain and proxied by ProcessClient, with test() as a sample
 * call.
 */
package com.zenbetia.processmanager;

public interface IProcessMain {
	/**
	 * 远程调用的接口，展示如何自定义远程服务接口
	 */

	public void test();
}
