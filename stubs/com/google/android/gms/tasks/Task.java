// Stand-in for Google Play services' Task: an outcome already known, handed to each listener.
package com.google.android.gms.tasks;

public class Task<T> {
	private final T result;
	private final Exception exception;

	public Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	/**
	 * The listener is called at once on the calling thread, whereas the real Task delivers it on
	 * the main thread.
	 */
	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		if (exception == null) listener.onSuccess(result);
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener) {
		if (exception != null) listener.onFailure(exception);
		return this;
	}
}
