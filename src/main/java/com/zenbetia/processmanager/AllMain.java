/*
 * Runs inside a child JVM: the constructor takes the last argument as a port and binds a
 * gzip-filtered LipeRMI server there that exposes this object as IProcessMain. It then passes the
 * remaining arguments to startOperation, which subclasses override to start their work. A
 * connection counter ties the process lifetime to its remote clients, so the process exits when
 * the last one disconnects, and any startup failure also exits.
 */
package com.zenbetia.processmanager;

import com.zenbetia.exception.EcityException;

import java.io.IOException;
import java.net.Socket;

import lipermi.exception.LipeRMIException;
import lipermi.handler.CallHandler;
import lipermi.handler.filter.GZipFilter;
import lipermi.net.IServerListener;
import lipermi.net.Server;

/**
 * 
 * 子java进程启动类
 * 子类中可以启动多个服务，但是整个进程的生命周期只由main里面启动的服务进程决定
 */
public class AllMain implements IProcessMain {
	CallHandler callHandler = null;
	Server server = null;
	int clientCount = 0;

	public AllMain(String[] args) {
		try {
			// 最后一个参数为进程服务端口
			int port = Integer.valueOf(args[args.length - 1]);

			// 自定义服务编写/发布
			server = new Server();
			callHandler = new CallHandler();
			try {
				callHandler.registerGlobal(IProcessMain.class, this);
				server.addServerListener(new IServerListener() {

					@Override
					public void clientConnected(Socket socket) {
						// Counts the parent's ProcessClient connections; the exit below depends on
						// this count.
						clientCount++;
					}

					@Override
					public void clientDisconnected(Socket socket) {
						// Closing the last client ends the whole JVM, including services that
						// startOperation started.
						clientCount--;
						if (clientCount == 0) {
							// 当所有的命令客户端断掉后 程序退出
							System.exit(0);
						}
					}

				});
				server.bind(port, callHandler, new GZipFilter());
			} catch (LipeRMIException e) {
				e.printStackTrace();
				// args[0] serves only as a label in this message.
				System.err.println("Start " + args[0] + " Process Fail");
				System.exit(0);
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("Start " + args[0] + " Process Fail");
				System.exit(0);
			}
			// 新参数( 排除服务端口 )
			String[] args1 = new String[args.length - 1];
			for (int i = 0; i < args1.length; i++) {
				args1[i] = args[i];
			}
			startOperation(args1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

	}

	// 子类只需要实现此方法来开启服务
	public void startOperation(String[] args) throws EcityException {
		// The base version throws, so the outer catch exits the process unless a subclass
		// overrides this.
		throw new EcityException("子类为实现startOperation");
	}

	public void test() {

	}

}
