package de.selsavel.server.events.impl;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * A pending request/response exchange over the event system. The future completes with the
 * converted response; cancelling it ends the wait and removes the response subscription.
 *
 * @param <T> type of the result
 */
public class SyncRequest<T> {

	private final CompletableFuture<T> future;

	public SyncRequest(CompletableFuture<T> future) {
		// A null future is rejected at construction.
		this.future = Objects.requireNonNull(future);
	}

	/**
	 * @return the future that completes with the response
	 */
	public CompletableFuture<T> getFuture() {
		return future;
	}

	/**
	 * Stops waiting for the response. Does nothing if the response has already arrived.
	 *
	 * @return true if the request was cancelled by this call
	 */
	public boolean cancel() {
		// The true flag has no effect on a CompletableFuture. Cancelling completes the future with
		// a CancellationException for anyone waiting on it.
		return future.cancel(true);
	}
}
