// LipeRMI 的替代实现（stand-in for LipeRMI），只含本项目调用的成员
package lipermi.exception;

public class LipeRMIException extends Exception {
	public LipeRMIException(String message) {
		super(message);
	}
}
