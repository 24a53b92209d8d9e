// LipeRMI 的替代实现（stand-in for LipeRMI），只含本项目调用的成员
package lipermi.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lipermi.handler.CallHandler;
import lipermi.handler.filter.GZipFilter;

public class Server {
	private final List<IServerListener> listeners = new CopyOnWriteArrayList<IServerListener>();

	public void addServerListener(IServerListener listener) {
		listeners.add(listener);
	}

	// 监听端口；接收线程不是守护线程，使进程保持运行
	public void bind(int port, final CallHandler callHandler, final GZipFilter filter) throws IOException {
		final ServerSocket serverSocket = new ServerSocket(port);
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						serve(serverSocket.accept(), callHandler, filter);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "LipeRMI-Server-" + port).start();
	}

	// 每个客户端一个线程：读取调用，执行后写回结果或异常
	private void serve(final Socket socket, final CallHandler callHandler, final GZipFilter filter) {
		new Thread(new Runnable() {
			public void run() {
				for (IServerListener listener : listeners) {
					listener.clientConnected(socket);
				}
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
					while (true) {
						Object[] call = (Object[]) filter.read(in);
						Object[] reply;
						try {
							reply = new Object[] { Boolean.TRUE, callHandler.call((Class<?>) call[0], (String) call[1], (Class<?>[]) call[2], (Object[]) call[3]) };
						} catch (Throwable t) {
							reply = new Object[] { Boolean.FALSE, t };
						}
						filter.write(out, reply);
					}
				} catch (Exception e) {
					// 连接已结束
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
				for (IServerListener listener : listeners) {
					listener.clientDisconnected(socket);
				}
			}
		}, "LipeRMI-Connection-" + socket.getPort()).start();
	}
}
