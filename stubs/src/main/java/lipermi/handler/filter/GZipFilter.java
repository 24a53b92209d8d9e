// LipeRMI 的替代实现（stand-in for LipeRMI），只含本项目调用的成员
package lipermi.handler.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// 每条消息经 Java 序列化后 gzip 压缩，以长度为前缀发送
public class GZipFilter {
	public void write(DataOutputStream out, Object message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream objects = new ObjectOutputStream(new GZIPOutputStream(bytes));
		objects.writeObject(message);
		objects.close();
		out.writeInt(bytes.size());
		bytes.writeTo(out);
		out.flush();
	}

	public Object read(DataInputStream in) throws IOException, ClassNotFoundException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		ObjectInputStream objects = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
		try {
			return objects.readObject();
		} finally {
			objects.close();
		}
	}
}
