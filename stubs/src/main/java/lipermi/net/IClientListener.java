// LipeRMI 的替代实现（stand-in for LipeRMI），只含本项目调用的成员
package lipermi.net;

public interface IClientListener {
	void disconnected();
}
