/*
 * Thread that copies one stream from a child process to this process's standard output, one line
 * at a time with a type prefix. Reading both the output and error streams keeps the child from
 * blocking on a full pipe. The thread ends at end of stream.
 */
package com.zenbetia.processmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 进程输出和错误信息输出处理线程
 * 
 */
class StreamGobbler extends Thread {
	InputStream stream;
	String type;

	StreamGobbler(InputStream is, String type) {
		this.stream = is;
		this.type = type;
		String str = String.format("StreamGobbler:%s", type);
		this.setName(str);
	}

	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(stream);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while((line = br.readLine()) != null){
				System.out.println(type+">" + line);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
