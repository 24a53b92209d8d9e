/*
 * Keeps a static, name-keyed registry of child JVMs. invokeProcess calls startProcess, which finds
 * the jar and java binary, picks a free port and launches the child. It drains the child's output,
 * polls until a ProcessClient connects and then registers it. The first launch starts a monitor
 * thread that calls checkAndRestart every 20 s, relaunching any child whose connection has
 * dropped. The public entry points and checkAndRestart synchronize on the class, so they never
 * touch the map at the same time.
 */
package com.zenbetia.processmanager;

import com.zenbetia.exception.EcityException;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * 子进程管理类，支持开多个子进程服务
 * 
 */
public class ProcessManager {
	// java process 启动参数
	private static String jarFileName = "ecityProcessManagerTools-1.0.0.jar";
	private static String jarPath = "";
	private static String javaPath = "";

	// 进程服务启动端口配置
	private static int basePort = 7050;
	// Windows 下沿用原来的路径和命令写法
	private static final boolean WINDOWS = File.separatorChar == '\\';

	private static boolean monitorStarted = false;
	private static HashMap<String, ProcessClient> clients = new HashMap<String, ProcessClient>();

	/**
	 * 如果需要修改jar包名 可以在调用进程服务前 首先设置 ，默认值为：ecityProcessManagerTools-1.0.0.jar
	 * 
	 * @param jarName
	 */
	public static void setProcessJarName(String jarName) {
		jarFileName = jarName;
	}

	/**
	 * 调用一个java子进程程序
	 * 
	 * @param processName
	 * @param args
	 *            子进程启动参数
	 * @throws EcityException
	 */
	public static synchronized void invokeProcess(String processName, String[] args) throws EcityException {

		// A name already registered is not launched again, even with different arguments.
		if (clients.containsKey(processName)) {
			return;
		}
		startProcess(processName, args);
	}

	// 开始进程服务
	private static void startProcess(String processName, String[] args) throws EcityException {
		String djava = "";// 启动java进程的虚拟机参数

		// 调用程序路径
		String Param = "";
		// 初始化jar路径 和java路径
		jarPath = buildJarPath();
		javaPath = buildJavaPath();

		// Chosen before launch and passed as the child's last argument, which AllMain reads as its
		// port.
		int port = findFreePort(basePort);
		for (int i = 0; i < args.length; i++) {
			Param = Param + " " + args[i];
		}
		// 根据实际情况进行拼装命令行
		// java djava -jar jarpath args port
		String strCmd = String.format(WINDOWS ? "%s %s -jar \"%s\" %s %d" : "%s %s -jar %s %s %d", javaPath, djava, jarPath, Param, port);

		Runtime rm = Runtime.getRuntime();
		try {
			Process process = rm.exec(strCmd);
			StreamGobbler InfoStream = new StreamGobbler(process.getInputStream(), "INFO");
			InfoStream.start();
			StreamGobbler ErrStream = new StreamGobbler(process.getErrorStream(), "ERROR");
			ErrStream.start();

			// 进程建立后，建立与命令进程的客户端链接，这里端口与子进程端口一直
			ProcessClient client = new ProcessClient(port, process, processName);
			// 进程启动的参数记录
			client.args = args;
			boolean b = false;
			int count = 10;
			// Up to 10 tries, 2 s apart. exitValue throws IllegalThreadStateException while the
			// child runs, which continues the loop; a normal return means the child exited, so the
			// loop breaks.
			while (count > 0 && !b) {
				try {
					Thread.sleep(2000L);
					b = client.connect();
					count--;
					if (process == null)
						continue;
					process.exitValue();
				} catch (InterruptedException ie) {
					continue;
				} catch (IllegalThreadStateException ite) {
					continue;
				} catch (Exception e) {
					continue;
				}
				// 子进程已退出，不再等待
				break;
			}
			// A child that never answered is killed and left out of the map, so the monitor will
			// not retry it.
			if (b) {
				clients.put(processName, client);
			} else {
				client.destroy();
				process.destroy();
			}
		} catch (Throwable e) {
			throw new EcityException(e.getCause() + ";" + e.getMessage());
		} 
		
		// Only set under the class lock, so one monitor thread is started.
		if (!monitorStarted) {
			// 开启进程监测线程
			startMonitor();
			monitorStarted = true;
		}
	}

	// 进程Monitor
	private static void startMonitor() {
		Runnable openThread = new Runnable() {
			public void run() {
				// Exceptions are swallowed so the monitor keeps polling for the life of the JVM.
				while (true) {
					try {
						try {
							checkAndRestart();
						} catch (Exception e) {
						}
						Thread.sleep(20000);
					} catch (InterruptedException ie) {
					} catch (Exception e) {
					}
				}
			}
		};
		Thread t = new Thread(openThread, "Process-Manager-Monitor");
		t.start();
	}

	// 重启已断开连接的服务进程
	private static void restartDeadProcesses() {
		Iterator<String> keys = clients.keySet().iterator();
		while (keys.hasNext()) {
			String processName = keys.next();
			ProcessClient client = clients.get(processName);
			// If the relaunch fails, the old entry stays with the flag false and is retried on the
			// next cycle; if it succeeds, put replaces the entry under the same key.
			if (!client.ServerRuning) {
				// 服务没有启动起来
				try {
					System.out.println("restart:" + processName);
					// 再次启动
					startProcess(processName, client.args);
				} catch (EcityException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 关闭指定java子进程
	 * 
	 * @param processName
	 *            子进程名称
	 */
	public static synchronized void closeProcess(String processName) {
		if (clients.containsKey(processName)) {
			try {
				ProcessClient client = clients.get(processName);
				// Closing the only connection makes the child exit through AllMain's disconnect
				// handler; removal stops the monitor restarting it.
				client.destroy();
				client = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			clients.remove(processName);
		}
	}

	/**
	 * 关闭所有java子进程
	 */
	public static synchronized void closeAllProcess() {
		Iterator<String> keys = clients.keySet().iterator();
		while (keys.hasNext()) {
			String processName = keys.next();
			try {
				ProcessClient client = clients.get(processName);
				client.destroy();
				client = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared after the loop so the map is not changed during iteration.
		clients.clear();
	}

	/**
	 * 查找可用的端口, 从大往小查找
	 * 
	 * @param port
	 */
	private static int findFreePort(int port) {
		// Walks down from the start port. The decrement runs after each test, so the final
		// increment undoes it: 7050 busy and 7049 free leave 7048, which returns 7049.
		int rtn_port = port;
		boolean b = false;
		while (!b) {
			b = isPortFree(rtn_port);
			rtn_port--;
		}
		rtn_port++;
		return rtn_port;
	}

	/**
	 * 在指定IP上绑定指定端口
	 * 
	 * @param host
	 * @param port
	 * @throws Exception
	 */
	private static void tryBind(String host, int port) throws Exception {
		Socket s = new Socket();
		try {
			s.bind(new InetSocketAddress(host, port));
		} finally {
			// Closing right away releases the port for the child to bind.
			s.close();
		}
	}

	/**
	 * 在0.0.0.0和本机IP上绑定指定端口, 只允许双方都能绑定的端口才是可用的
	 * 
	 * @param port
	 */
	private static boolean isPortFree(int port) {
		try {
			tryBind("0.0.0.0", port);
			// A failed host lookup also counts as not free.
			String ip = InetAddress.getLocalHost().getHostAddress();
			tryBind(ip, port);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String buildJarPath() throws EcityException {
		String jarpath = "";
		try {
			URL path = ProcessManager.class.getProtectionDomain().getCodeSource().getLocation();
			String filename = "";
			// Takes the code location up to "webapps". On Windows the leading slash goes, e.g.
			// "/C:/srv/webapps/..." becomes "C:/srv/". A path without "webapps" makes indexOf
			// return -1, so substring throws, and the error is rethrown as EcityException.
			if (WINDOWS && (path.getFile().startsWith("/") || path.getFile().startsWith("\\"))) {
				filename = path.getFile().substring(1, path.getFile().indexOf("webapps"));
			} else {
				filename = path.getFile().substring(0, path.getFile().indexOf("webapps"));
			}
			jarpath = jarpath + new File(filename, "webapps/ServiceEngine/bin/" + jarFileName).getPath();
			System.out.println(jarpath);
		} catch (Exception e) {
			throw new EcityException(e.getCause() + ";" + e.getMessage());
		}
		return jarpath;
	}

	private static String buildJavaPath() throws EcityException {
		String javaHome = "";
		try {
			URL path = ProcessManager.class.getProtectionDomain().getCodeSource().getLocation();
			String filename = "";
			if (WINDOWS && (path.getFile().startsWith("/") || path.getFile().startsWith("\\"))) {
				filename = path.getFile().substring(1, path.getFile().indexOf("webapps"));
			} else {
				filename = path.getFile().substring(0, path.getFile().indexOf("webapps"));
			}
			// Prefers a "jre" folder beside webapps, then JAVA_HOME. Errors are swallowed, so a
			// failure ends in the empty or null check below.
			javaHome = javaHome + filename + "jre";
			if (!(new File(javaHome).exists()))
				javaHome = System.getenv("JAVA_HOME");
		} catch (Exception e) {

		}
		if (javaHome == null || javaHome.isEmpty()) {
			System.err.println("not JAVA_HOME!");
			throw new EcityException("not JAVA_HOME!");
		}
		javaHome = javaHome.replace("/", File.separator);
		// Example: "C:/srv/jre" becomes "C:\srv\jre\bin\java.exe" on Windows.
		String cmdpath = javaHome + File.separator + "bin" + File.separator + (WINDOWS ? "java.exe " : "java");
		return cmdpath;
	}

	/**
	 * 检查子进程存活状态
	 */
	static synchronized void checkAndRestart() {
		restartDeadProcesses();
	}
}
