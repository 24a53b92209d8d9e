/*
 * Lays out a webapp tree under a temporary root, loads ProcessManager from it through a loader
 * with no application parent, and drives its static methods by reflection. layOutWebapp runs
 * first: it builds two child jars, sets child.jar and tees System.out into output. The tests then
 * launch children under unique names, count them with pgrep, and poll output until the relayed
 * lines appear.
 */
package com.zenbetia.processmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 各项功能的测试：ProcessManager 从临时目录中布置的 webapp 加载，子进程为示例服务 ExampleService，或不开端口的 Silent
 */
class ProcessManagerTest {
	@TempDir
	static File root;
	static Class<?> manager;
	static final StringBuffer output = new StringBuffer();

	@BeforeAll
	static void layOutWebapp() throws Exception {
		File classes = new File(root, "webapps/ServiceEngine/WEB-INF/classes");
		File bin = new File(root, "webapps/ServiceEngine/bin");
		classes.getParentFile().mkdirs();
		bin.mkdirs();
		// The jars' Class-Path ../WEB-INF/classes/ resolves from bin through this link to the
		// compiled main classes.
		Files.createSymbolicLink(classes.toPath(), Paths.get("target/classes").toAbsolutePath());
		Files.createSymbolicLink(new File(root, "jre").toPath(), Paths.get(System.getProperty("java.home")));
		jar(new File(bin, "child.jar"), "ExampleService");
		jar(new File(bin, "silent.jar"), Silent.class.getName());
		// 与 webapp 一样，ProcessManager 的类来自 WEB-INF/classes
		manager = new URLClassLoader(new URL[] { classes.toURI().toURL() }, null).loadClass(ProcessManager.class.getName());
		call("setProcessJarName", "child.jar");
		final PrintStream console = System.out;
		// Each byte still goes to the console and is also appended to output as one char, so ASCII
		// lines printed after this point can be matched.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				output.append((char) b);
			}
		}, true));
	}

	/**
	 * Builds a jar holding one class copied from target/test-classes, with mainClass as its
	 * Main-Class; e.g. com.zenbetia.processmanager.ProcessManagerTest$Silent becomes the entry
	 * com/zenbetia/processmanager/ProcessManagerTest$Silent.class.
	 */
	static void jar(File file, String mainClass) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "../WEB-INF/classes/");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest);
		String entry = mainClass.replace('.', '/') + ".class";
		jar.putNextEntry(new JarEntry(entry));
		Files.copy(Paths.get("target/test-classes", entry), jar);
		jar.close();
	}

	// 启动后不开服务端口的子进程
	public static class Silent {
		public static void main(String[] args) throws Exception {
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	@AfterAll
	static void closeAll() throws Exception {
		call("closeAllProcess");
	}

	/**
	 * Runs every public method of manager that has this name as a static call. String and String[]
	 * come from the bootstrap loader on both sides, so the arguments pass unchanged into the
	 * separately loaded class.
	 */
	static void call(String name, Object... args) throws Exception {
		for (Method method : manager.getMethods()) {
			if (method.getName().equals(name)) {
				method.invoke(null, args);
			}
		}
	}

	/**
	 * Checks condition first and the deadline second, sleeping 200 ms between rounds; with 10
	 * seconds that is about 50 checks before it returns false, and a condition that is already
	 * true returns at once.
	 */
	static boolean within(int seconds, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	/**
	 * line is a regex, and split with limit -1 keeps trailing empty pieces, so k matches give k+1
	 * pieces; e.g. "x\nA\nA\n" split on "A\r?\n" gives three pieces and a count of 2.
	 */
	static int lines(String line) {
		return output.toString().split(line + "\r?\n", -1).length - 1;
	}

	// 命令行中含 marker 的子进程数
	static int children(String marker) throws Exception {
		// pgrep -f matches marker anywhere in each full command line, and -c prints only the
		// count, which is 0 when nothing matches.
		Process pgrep = new ProcessBuilder("pgrep", "-c", "-f", marker).start();
		return new Scanner(pgrep.getInputStream()).nextInt();
	}

	@Test
	void invokeProcessStartsChildOnceAndRelaysItsOutput() throws Exception {
		call("invokeProcess", "invokedOnce", new String[] { "invokedOnce", "a1" });
		assertTrue(within(10, () -> lines("INFO>ExampleService started with \\[invokedOnce, a1\\]") == 1));
		call("invokeProcess", "invokedOnce", new String[] { "invokedOnce", "a2" });
		assertEquals(1, children("invokedOnce"));
		// 两个调用方同时启动同一个名字，只连接一次
		FutureTask<Object> other = new FutureTask<Object>(() -> {
			call("invokeProcess", "invokedTogether", new String[] { "invokedTogether" });
			return null;
		});
		// Both calls race on the same name; get waits for the background call and rethrows any
		// failure from it, wrapped in ExecutionException.
		new Thread(other).start();
		call("invokeProcess", "invokedTogether", new String[] { "invokedTogether" });
		other.get();
		assertEquals(1, lines("invokedTogether client has init."));
	}

	@Test
	void setProcessJarNameChoosesTheLaunchedJar() throws Exception {
		call("setProcessJarName", "missing.jar");
		call("invokeProcess", "noJar", new String[] { "noJar" });
		// The failure is relayed with an ERROR> prefix and names the jar inside root's
		// webapps/ServiceEngine/bin, which shows that the jar is looked up there.
		assertTrue(within(10, () -> output.indexOf("ERROR>Error: Unable to access jarfile " + new File(root, "webapps/ServiceEngine/bin/missing.jar")) >= 0));
		// 未启动的名字不被保留，可以再次调用
		call("setProcessJarName", "child.jar");
		call("invokeProcess", "noJar", new String[] { "noJar" });
		assertEquals(1, children("noJar"));
		// 连接不上的子进程被结束
		call("setProcessJarName", "silent.jar");
		call("invokeProcess", "unanswered", new String[] { "unanswered" });
		call("setProcessJarName", "child.jar");
		assertTrue(within(10, () -> children("unanswered") == 0));
	}

	@Test
	void closedChildrenExit() throws Exception {
		call("invokeProcess", "closedOne", new String[] { "closedOne" });
		call("invokeProcess", "closedAll", new String[] { "closedAll" });
		call("closeProcess", "closedOne");
		assertTrue(within(10, () -> children("closedOne") == 0));
		assertEquals(1, children("closedAll"));
		call("closeAllProcess");
		assertTrue(within(10, () -> children("closedAll") == 0));
	}

	@Test
	void monitorRestartsDeadChildWithItsArgs() throws Exception {
		call("invokeProcess", "restarted", new String[] { "restarted", "r1" });
		// pkill -f ends every process whose command line contains restarted; the test passes if
		// the start line with the original args r1 appears a second time within 45 seconds.
		new ProcessBuilder("pkill", "-f", "restarted").start().waitFor();
		assertTrue(within(45, () -> lines("INFO>ExampleService started with \\[restarted, r1\\]") == 2));
	}

	@Test
	void childExitsWhenItsLastClientGoes() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		String java = System.getProperty("java.home") + "/bin/java";
		Process child = new ProcessBuilder(java, "-cp", "target/classes:target/test-classes", "ExampleService", "lastClient", String.valueOf(port)).start();
		ProcessClient first = new ProcessClient(port, child, "first");
		ProcessClient second = new ProcessClient(port, child, "second");
		assertTrue(within(10, first::connect));
		assertTrue(second.connect());
		// While one client is still connected, the child must outlive the two-second wait; once
		// the last client goes, it must exit within 10 seconds.
		first.destroy();
		assertFalse(child.waitFor(2, TimeUnit.SECONDS));
		second.destroy();
		assertTrue(child.waitFor(10, TimeUnit.SECONDS));
	}
}
