package com.cyraria.oneapp.util;

/**
 * Result of a background task: either its value or the exception that ended it.
 */
public class AsyncTaskResult<T> {

	private T result;
	private Exception error;

	/**
	 * Each constructor sets one field; the other stays null.
	 */
	public AsyncTaskResult(T result) {
		this.result = result;
	}

	public AsyncTaskResult(Exception error) {
		this.error = error;
	}

	public T getResult() {
		return result;
	}

	public Exception getError() {
		return error;
	}
}
