/*
 * Recycles MsgBuffer objects through one or more pools, each a doubly linked list between two
 * sentinel nodes. get takes a buffer from the tail of the chosen pool and resets its read state,
 * or creates a new buffer bound to that pool when two or fewer remain. release puts a buffer back
 * at the head of the pool named by its buffPool, unless that pool is already full. As a result,
 * buffers are reused in the order they were released, oldest first.
 */
package net.ce;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicInteger;

public class BufferPool<T> {

	public interface MsgHandler<T> {
		void discard(MsgBuffer<T> msg);
		boolean process(MsgBuffer<T> msg) throws Exception;
		void doWhenCompleted(MsgBuffer<T> msg) throws Exception;
	}

	private byte msgSizeLen = 2;
	private int msgSize;
	private Pool<T>[] pools;

	@SuppressWarnings("unchecked")
	public BufferPool(byte msgSizeLen, int msgSize, int poolNum, int defaultRecipientsNum, int...limit) {
		this.msgSizeLen = msgSizeLen;
		this.msgSize = msgSize;
		pools = new Pool[poolNum];
		for (int i=0; i<poolNum; i++) {
			pools[i] = new Pool<T>(msgSizeLen, msgSize, defaultRecipientsNum, limit[i]);
		}
	}

	public MsgBuffer<T> get() {
		return get(0);
	}

	public MsgBuffer<T> get(int poolId) {
		Pool<T> pool = pools[poolId];
		MsgBuffer<T> msg = pool.last.previous;
		// At least two buffers always stay in the list. For example, size 3 hands one out and
		// leaves 2, while size 2 allocates a new buffer instead.
		if (pool.size.get() > 2) {
			msg.previous.next = pool.last;
			pool.last.previous = msg.previous;
			pool.size.decrementAndGet();
			msg.next=null;
			msg.previous=null;
			((Buffer) msg.buffer).position(0);
			msg.recipientCount = 0; 
			msg.currentRecipient = 0;
			// Setting the limit to msgSizeLen means the next fill of this buffer stops after the
			// size header.
			msg.header = true;
			((Buffer) msg.buffer).limit(msgSizeLen);
		} else {
			MsgBuffer<T> nmsg = new MsgBuffer<T>(msgSizeLen, msgSize, pool);
			nmsg.recipients = new PeerChannel[pool.recipientSize];
			msg = nmsg;
		}
		return msg;
	}

	public void release(MsgBuffer<T> msg) {
		msg.released = true;
		Pool<T> pool = msg.buffPool;
		// Once limit buffers are queued, any extra buffer is unlinked and left for garbage
		// collection.
		if (pool.size.get() < pool.limit) {
			msg.previous = pool.first;
			msg.next = pool.first.next;
			pool.first.next.previous = msg;
			pool.first.next = msg;
			pool.size.incrementAndGet();
		} else {
			msg.next = null;
			msg.previous = null;
		}
	}

	static class Pool<T> {
		MsgBuffer<T> first = new MsgBuffer.Sentinel<T>();
		MsgBuffer<T> last = new MsgBuffer.Sentinel<T>();
		AtomicInteger size = new AtomicInteger();
		int limit;
		int recipientSize;
		public Pool (byte msgSizeLen, int msgSize, int recipientSize, int limit) {
			this.limit = limit;
			this.recipientSize = recipientSize;
			MsgBuffer<T> msg = first;
			// Pre-fills the pool with limit buffers, so the first get calls reuse buffers instead
			// of allocating new ones.
			for (int i=0; i<limit; i++) {
				msg.next = new MsgBuffer<T>(msgSizeLen, msgSize, this);
				msg.next.recipients = new PeerChannel[recipientSize];
				msg.next.previous = msg;
				msg = msg.next;
			}
			msg.next = last;
			last.previous = msg;
			size.set(limit);
		}
		public void display() {
			System.out.println("\n----");
			MsgBuffer<T> msg = first;
			// The walk prints both sentinels and stops at the first null next link.
			while (msg != null) {
				System.out.println(msg.toTxt());
				msg = msg.next;
			}
		}
	}
}
