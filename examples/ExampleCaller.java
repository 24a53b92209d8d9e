/*
 * The jar name is set before the first invokeProcess, each name is invoked with itself plus
 * "hello" as arguments, and all are closed after one read from standard input.
 */
import com.zenbetia.processmanager.ProcessManager;

/**
 * 示例调用方（Web 应用一方）：为命令行上的每个名字启动一个子进程，回车后全部关闭
 */
public class ExampleCaller {
	public static void main(String[] args) throws Exception {
		ProcessManager.setProcessJarName("example-service.jar");
		for (String name : args) {
			ProcessManager.invokeProcess(name, new String[] { name, "hello" });
		}
		System.out.println("Press Enter to close all processes");
		System.in.read();
		ProcessManager.closeAllProcess();
		System.exit(0);
	}
}
