/*
 * ForwardHandler keeps tokens in FIFO order: add links each one just before the tail sentinel and
 * marks it ready, while get and getIfReady unlink the token after the head sentinel. getIfReady
 * returns the head only when its ready flag is set. Removed tokens keep their old links, and clear
 * only relinks the two sentinels.
 */
package net.ce;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Token kept in a doubly linked queue bounded by two sentinels.
 */
public class ForwardToken {
	public AtomicBoolean ready = new AtomicBoolean();
	public short gameId;
	volatile ForwardToken next;
	ForwardToken previous;

	public ForwardToken() {
	}

	public ForwardToken(short gameId) {
		this.gameId = gameId;
	}

	public static class ForwardHandler {
		ForwardToken firstFwdSentinel = new ForwardToken();
		ForwardToken lastFwdSentinel = new ForwardToken();

		public ForwardHandler() {
			firstFwdSentinel.next = lastFwdSentinel;
			lastFwdSentinel.previous = firstFwdSentinel;
		}

		public void add(ForwardToken token) {
			lastFwdSentinel.previous.next = token;
			token.previous = lastFwdSentinel.previous;
			lastFwdSentinel.previous = token;
			token.next = lastFwdSentinel;
			token.ready.set(true);
		}

		public ForwardToken get() {
			ForwardToken token = firstFwdSentinel.next;
			// Only the tail sentinel has a null next, so a null here means the queue is empty.
			if (token.next != null) {
				token.next.previous = token.previous;
				token.previous.next = token.next;
			} else
				token = null;
			return token;
		}

		public ForwardToken getIfReady() {
			ForwardToken token = firstFwdSentinel.next;
			if (token.ready.get() && token.next != null) {
				token.next.previous = token.previous;
				token.previous.next = token.next;
			} else
				token = null;
			return token;
		}

		public ForwardToken create(short gameId) {
			ForwardToken token = new ForwardToken(gameId);
			add(token);
			return token;
		}

		public void clear() {
			firstFwdSentinel.next = lastFwdSentinel;
			lastFwdSentinel.previous = firstFwdSentinel;
		}
	}
}
