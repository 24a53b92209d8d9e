// LipeRMI 的替代实现（stand-in for LipeRMI），只含本项目调用的成员
package lipermi.handler;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lipermi.exception.LipeRMIException;

public class CallHandler {
	private final Map<Class<?>, Object> globals = new ConcurrentHashMap<Class<?>, Object>();

	public void registerGlobal(Class<?> cInterface, Object objImplementation) throws LipeRMIException {
		if (!cInterface.isInstance(objImplementation)) {
			throw new LipeRMIException(objImplementation + " does not implement " + cInterface.getName());
		}
		globals.put(cInterface, objImplementation);
	}

	// 在按接口登记的对象上执行一次远程调用
	public Object call(Class<?> cInterface, String methodName, Class<?>[] types, Object[] args) throws Throwable {
		Object target = globals.get(cInterface);
		if (target == null) {
			throw new LipeRMIException("No global registered for " + cInterface.getName());
		}
		try {
			return cInterface.getMethod(methodName, types).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
