// LipeRMI 的替代实现（stand-in for LipeRMI），只含本项目调用的成员
package lipermi.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import lipermi.handler.CallHandler;
import lipermi.handler.filter.GZipFilter;

public class Client {
	private final Socket socket;
	private final DataOutputStream out;
	private final GZipFilter filter;
	private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();
	private final List<IClientListener> listeners = new CopyOnWriteArrayList<IClientListener>();
	private volatile boolean connected = true;

	// 本替代实现不支持回调，callHandler 不使用
	public Client(String address, int port, CallHandler callHandler, GZipFilter filter) throws IOException {
		this.filter = filter;
		socket = new Socket(address, port);
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						replies.put((Object[]) Client.this.filter.read(in));
					}
				} catch (Exception e) {
					// 连接已结束（close() 或对方断开）
				}
				connected = false;
				replies.offer(new Object[] { Boolean.FALSE, new IOException("Connection closed") });
				for (IClientListener listener : listeners) {
					listener.disconnected();
				}
			}
		}, "LipeRMI-Client-" + port);
		reader.setDaemon(true);
		reader.start();
	}

	// 返回远程对象的代理，每次调用经连接在对方登记的对象上执行
	public Object getGlobal(final Class<?> clazz) {
		return Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				return call(new Object[] { clazz, method.getName(), method.getParameterTypes(), args });
			}
		});
	}

	private synchronized Object call(Object[] call) throws Throwable {
		if (!connected) {
			throw new IOException("Connection closed");
		}
		filter.write(out, call);
		Object[] reply = replies.take();
		if (!(Boolean) reply[0]) {
			throw (Throwable) reply[1];
		}
		return reply[1];
	}

	public void addClientListener(IClientListener listener) {
		listeners.add(listener);
	}

	public void close() throws IOException {
		socket.close();
	}
}
