/*
 * Has only a message constructor; startOperation is declared to throw it.
 */
package com.zenbetia.exception;

/**
 * 项目的受检异常
 */
public class EcityException extends Exception {
	public EcityException(String message) {
		super(message);
	}
}
