/*
 * Parent-side handle for one child process. It records the child's port, Process, name and start
 * arguments. connect() opens a gzip-filtered LipeRMI client to localhost on that port, fetches the
 * IProcessMain proxy and registers a listener. The listener clears ServerRuning on disconnect, and
 * ProcessManager's monitor reads that flag to decide on restarts.
 */
package com.zenbetia.processmanager;

import lipermi.handler.CallHandler;
import lipermi.handler.filter.GZipFilter;
import lipermi.net.Client;
import lipermi.net.IClientListener;

public class ProcessClient {
	private Client client = null;
	private Process process;
	private IProcessMain processMain = null;
	/**
	 * True after a successful connect, false once the connection drops.
	 */
	public boolean ServerRuning = true;
	private int port = 0;
	private String name = "";
	/**
	 * Kept so a restart can relaunch the child with the same arguments.
	 */
	public String[] args = null;
	public ProcessClient(int port, Process process, String clientName) {
		this.process = process;
		this.port = port;
		this.name =  clientName;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Returns false rather than throwing, so the caller can retry while the child is still binding
	 * its port.
	 */
	public boolean connect() {
		try {
			// 命令调用远程进程接口
			final CallHandler callHandler = new CallHandler();
			client = new Client("localhost", getPort(), callHandler, new GZipFilter());
			processMain = (IProcessMain) client.getGlobal(IProcessMain.class);
			client.addClientListener(new IClientListener() {
				@Override
				public void disconnected() {
					ServerRuning = false;
					System.out.println(name + " is closed!"+getPort());
				}
			});
			ServerRuning = true;
			System.out.println(name + " client has init.");
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		}
	}

	/**
	 * 关闭与子进程的连接
	 */
	public synchronized void destroy() {
		try {
			// Skips close when the connection has already dropped; any close error is ignored.
			if (ServerRuning) {
				client.close();
			}
		} catch (Exception e) {
		}

	}

}
