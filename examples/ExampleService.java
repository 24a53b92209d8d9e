/*
 * main only constructs the service and hands its command-line arguments to the AllMain
 * constructor; startOperation writes the array it receives to standard output.
 */
import java.util.Arrays;

import com.zenbetia.exception.EcityException;
import com.zenbetia.processmanager.AllMain;

/**
 * 示例子进程服务：打印收到的参数
 */
public class ExampleService extends AllMain {
	public ExampleService(String[] args) {
		super(args);
	}

	@Override
	public void startOperation(String[] args) throws EcityException {
		System.out.println("ExampleService started with " + Arrays.toString(args));
	}

	public static void main(String[] args) {
		new ExampleService(args);
	}
}
