/*
 * Runs one thread that writes queued outgoing message buffers and passes ready selection keys to a
 * subclass through processSK. Each loop pass moves externalMsg into a doubly linked send chain
 * between two sentinels, writes each chain entry through its processor, then selects and handles
 * every valid key. Each peer has at most one message in the chain, its topMsgScheduled; later ones
 * wait in the peer's own task list, and destroy moves the next one into the chain when the top one
 * finishes. The cursors currentMsg2Snd, nextScheduledMsg and previousScheduledMsg are set by
 * sndMsgList, and destroy, cleanMsg and the handlers depend on them.
 */
package net.ce;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.AccessControlException;
import java.util.Iterator;
import java.util.logging.Level;

import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.struct.FastBoundedQueue;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class NIOPlug<T> extends Thread implements Monitorable {

	public static final short MAX_PEER_NUM = 100;
	
	
	// Static, so every instance shares it; set when run starts and after each select, giving a
	// clock for the current loop pass.
	protected static long time;	

    // Four-byte length header. The length counts the header too, because MsgReader sets the buffer
    // limit to it and rejects values below 4.
    protected static final MsgSize HUGE_MSG_SIZER = new MsgSize() {
		@Override
		public int getLengthFormMsg(byte[] buffArray) {
			return ByteUtil.getIntFromByte(buffArray[0], buffArray[1], buffArray[2], buffArray[3]);
		}
		
		@Override
		public byte getOffset() {			
			return 4;
		}
	};
	
	static {
		try {
			// Runs once when the class loads, before any socket is opened. Under a restricted
			// security setup the property cannot be set and the default applies.
			System.setProperty("java.net.preferIPv6Addresses", "false");
		} catch (AccessControlException ace) {
			// restricted env, keep the default then
		}
	}
	
	protected Selector selector;
	protected SelectionKey sk;
	protected PeerChannel<T> pChannel;
	public BufferPool<T> bufferPool;
	// Default two-byte header. A decoded length below 2 or above the buffer capacity makes
	// MsgReader reject the message.
	protected MsgSize msgSizer = new MsgSize() {
		@Override
		public int getLengthFormMsg(byte[] buffArray) {
			return ByteUtil.getShortFromByte(buffArray[0],buffArray[1]);
		}
		
		@Override
		public byte getOffset() {			
			return 2;
		}
	};
	
	public enum NIO_LIFE_CYCLE {
		LOOP_BEGIN, ADDING_EXTERNALS, SENDING, WAITING, READING
	}
	// Updated at each phase of run() so the loop's current step can be read from outside.
	public NIO_LIFE_CYCLE lifeCycle = NIO_LIFE_CYCLE.ADDING_EXTERNALS;
	
	// Makes a blocking select() return, so the loop starts a new pass and drains externalMsg.
	public void wakeUp() {
		selector.wakeup();
	}
	
	// Capacity 25. Entries are moved into the send chain at the start of each loop pass, before
	// any writing.
	public FastBoundedQueue<MsgBuffer<T>> externalMsg = new FastBoundedQueue<MsgBuffer<T>>(25);
	
	// Field initializers run before this body, so both sentinels already exist. Linking them makes
	// the send chain empty.
	public NIOPlug() {		
		sndMsgFirstSentinel.next = sndMsgLastSentinel;
		sndMsgLastSentinel.previous = sndMsgFirstSentinel;
	}

	// destroy first takes msg out of the chain and moves in the peer's next task. If recipients
	// remain, position goes back to 0 and the limit is kept, so the same bytes are sent to the
	// next recipient. Example: recipientCount 3, currentRecipient 1: the message goes to
	// recipients[1] and the index becomes 2. After the third send the index equals 3 and the
	// buffer is released.
	private void dispatchOrDie(MsgBuffer<T> msg) {
		destroy(msg);
		// resend with channel based msg.currentRecipient
		if (msg.currentRecipient != msg.recipientCount) {
			PeerChannel<T> pData = msg.recipients[msg.currentRecipient];
			msg.channel = pData.socket;
			((Buffer) msg.buffer).position(0);
			msg.channelHolder = pData;
			msg.recipients[msg.currentRecipient++] = null;

			schedule(msg);
		} else {
			bufferPool.release(msg);
		}
	}
	
	// Reuses this buffer for the peer's first pending task. It takes that task's channel and
	// processor and rewrites the message id in place, while the dequeued task buffer goes back to
	// the pool. msg is not unlinked, so it stays in the send chain and is written again on a later
	// pass. The peer must have at least one pending task.
	private void recycle(MsgBuffer<T> mABuffer) throws IOException {
		mABuffer.close();

		ByteChannel bc = mABuffer.channelHolder.tasks.next.channel;
		BufferPool.MsgHandler<T> nextProcessor = mABuffer.channelHolder.tasks.next.processor;

		mABuffer.processor = nextProcessor;
		mABuffer.channel = bc;
		((Buffer) mABuffer.buffer).position(0);
		MsgBuffer.replaceMsgId(mABuffer.recycleId, mABuffer.buffer.array(), msgSizer.getOffset());
		MsgBuffer<T> toRelease = mABuffer.channelHolder.nextTask();

		if (!mABuffer.channelHolder.hasMoreTask()) {
			mABuffer.channelHolder.clearTasks();
		}

		bufferPool.release(toRelease);
	}

	// Unlinks through the walk cursors, not msg's own links, so msg must be the entry sndMsgList
	// is currently processing. The promoted task goes at the front of the chain, behind the walk's
	// position, so it is first written on the next pass.
	private void destroy(MsgBuffer<T> currentMsg2Snd) {
		nextScheduledMsg.previous = previousScheduledMsg;
		previousScheduledMsg.next = nextScheduledMsg;

		if (currentMsg2Snd.channelHolder.hasMoreTask()) {
			MsgBuffer<T> next = currentMsg2Snd.channelHolder.nextTask();
			next.next = sndMsgFirstSentinel.next;
			next.previous = sndMsgFirstSentinel;
			sndMsgFirstSentinel.next.previous = next;
			sndMsgFirstSentinel.next = next;
			currentMsg2Snd.channelHolder.topMsgScheduled = next;
		} else {
			currentMsg2Snd.channelHolder.clearTasks();
			currentMsg2Snd.channelHolder.topMsgScheduled = null;
		}
	}

	// A message whose channelHolder is null is neither linked nor released. If the peer already
	// has a top message, this one waits in the peer's task list so that peer's messages go out in
	// order.
	public void schedule(MsgBuffer<T> mAMsg) {
		mAMsg.next = null;
		if (mAMsg.channelHolder != null) {
			if (mAMsg.channelHolder.topMsgScheduled != null) {
				mAMsg.channelHolder.addTask(mAMsg);
			} else {

				// During a walk that is at its last entry, the next cursor points at the tail
				// sentinel. Moving it to the new message lets the running walk process that
				// message in the same pass.
				if (nextScheduledMsg == sndMsgLastSentinel) {
					nextScheduledMsg = mAMsg;
				}

				mAMsg.channelHolder.topMsgScheduled = mAMsg;
				mAMsg.previous = sndMsgLastSentinel.previous;
				mAMsg.next = sndMsgLastSentinel;
				sndMsgLastSentinel.previous.next = mAMsg;
				sndMsgLastSentinel.previous = mAMsg;
			}
		}
	}
	// chain of pending sends
	protected MsgBuffer<T> sndMsgFirstSentinel = new MsgBuffer.Sentinel<T>();
	protected MsgBuffer<T> sndMsgLastSentinel = new MsgBuffer.Sentinel<T>();
	// Walk cursors: the entry being processed, and its neighbours captured before processing,
	// because processing may unlink it.
	protected MsgBuffer<T> currentMsg2Snd, nextScheduledMsg, previousScheduledMsg;

	@Override
	public void run() {
		try {
			time = System.currentTimeMillis();

			// Leaves only through an exception. ExitExcepion ends the loop quietly; any other
			// exception is logged as a crash.
			while (true) {
				lifeCycle = NIO_LIFE_CYCLE.LOOP_BEGIN;
				doOnLoopBegin(); 

                heartBeat();

				lifeCycle = NIO_LIFE_CYCLE.ADDING_EXTERNALS;
				MsgBuffer<T> extMsgs = externalMsg.getFirst();
				while (extMsgs != null) {
					schedule(extMsgs);
					externalMsg.removeFirst();
					extMsgs = externalMsg.getFirst();
				}

				int selectedKeys = 0;
				lifeCycle = NIO_LIFE_CYCLE.SENDING;
				// When sends are pending, selectNow keeps the loop from blocking so unfinished
				// writes continue on the next pass. Otherwise select() waits for a ready key or a
				// wakeup.
				if (sndMsgFirstSentinel.next != sndMsgLastSentinel) {
					sndMsgList();
					selectedKeys = selector.selectNow();
				} else {
					lifeCycle = NIO_LIFE_CYCLE.WAITING;
					selectedKeys = selector.select();
				}
				time = System.currentTimeMillis();

				lifeCycle = NIO_LIFE_CYCLE.READING;
                if (selectedKeys != 0) {
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();

                    while (it.hasNext()) {
                        sk = it.next();
                        // Selected keys stay in the set until removed; without this, a handled key
                        // would be reported again.
                        it.remove();

                        // disco through write message can invalidate key
                        if (sk.isValid()) {                            
                            processSK();
                        }
                    }
                }
			}
		} catch (Exception e) {
			if (!(e instanceof ExitExcepion)) {
				Log.log("Plug has crashed", e, Level.SEVERE);
			}
		}
	}

	protected void doOnLoopBegin() {
	}

	protected abstract void processSK() throws FloodsException, IOException;

	public void fireMsgReady() {
		selector.wakeup();
	}

	// Walks from the first real entry until the tail sentinel, the only node whose next is null.
	// The finally block advances to nextScheduledMsg, which destroy or schedule may have changed
	// during processing.
	private void sndMsgList() throws ExitExcepion {
		currentMsg2Snd = sndMsgFirstSentinel.next;
		while (currentMsg2Snd.next != null) {// scheduled loop			
			try {
				pChannel = currentMsg2Snd.channelHolder;
				nextScheduledMsg = currentMsg2Snd.next;
				previousScheduledMsg = currentMsg2Snd.previous;
				currentMsg2Snd.process();

			} catch (ClosedChannelException e) {
				Log.log("Unable to process peer msg", e, Level.INFO);
				cleanMsg();
			} catch (ExitExcepion e) {
				throw e;
			} catch (IOException e) {
				Log.log("Unable to process peer msg", e, Level.INFO);
				cleanMsg();
			} catch (Exception e) {
				Log.log("Unexpected error processing peer msg", e, Level.WARNING);
				cleanMsg();
			} finally {
				currentMsg2Snd = nextScheduledMsg;
			}
		}
	}

	// Any failure while writing a message drops that message's peer. A multi-channel message is
	// unlinked and handed on to its remaining recipients through doWhenCompleted. Any other
	// message is unlinked, which promotes the peer's next task, and then released.
	private void cleanMsg() {
		disconnect(currentMsg2Snd.channelHolder);

		if (currentMsg2Snd.processor instanceof ScheduledMultiChannelMsgWriter) {
			try {
				previousScheduledMsg.next = nextScheduledMsg;
				nextScheduledMsg.previous = previousScheduledMsg;
				currentMsg2Snd.processor.doWhenCompleted(currentMsg2Snd);
			} catch (Exception e) {
				Log.log("Unexpected error", e, Level.WARNING);
			}
		} else {
			destroy(currentMsg2Snd);
			bufferPool.release(currentMsg2Snd);
		}
	}

	// Hands every pending task of the peer to its processor's discard, then relinks the empty task
	// list.
	protected void clearMsgList(MsgBuffer<T> mAMsg) {
		while (mAMsg.channelHolder.hasMoreTask()) {
			MsgBuffer<T> nextMsg = mAMsg.channelHolder.nextTask();
			nextMsg.processor.discard(nextMsg);
		}
		mAMsg.channelHolder.clearTasks();
	}

	protected abstract void doOnDisconnect(PeerChannel<T> channelHolder);

	// CANCELLED serves as the "already done" mark, so the socket is closed and doOnDisconnect runs
	// once per peer. Errors from close are ignored.
	protected void disconnect(PeerChannel<T> channelHolder) {
		// disconnect may be called several times for the same peer,
		// only the first call is processed
		if (channelHolder != null && channelHolder.state.value != PeerChannel.PeerState.State.CANCELLED) {
			channelHolder.state.value = PeerChannel.PeerState.State.CANCELLED;
			try {
				channelHolder.socket.close();
			} catch (Exception e) {
				// nothing to do
			}

			doOnDisconnect(channelHolder);
		}
	}

	StringBuilder sbDebug = new StringBuilder();

	// Also prints a separator to standard output. The loop steps onto each node before appending,
	// so the tail sentinel's text is the last chain entry. Each peer's pending tasks are listed
	// without its end sentinel.
	public String toTxt() {
		sbDebug.delete(0, sbDebug.length());
		MsgBuffer<T> currentMsg2Snd = sndMsgFirstSentinel;
		System.out.println("\n---------------------------");
		while (currentMsg2Snd.next != null) {
			currentMsg2Snd = currentMsg2Snd.next;

			sbDebug.append("   msg : ").append(currentMsg2Snd.toTxt()).append("\n");

			if (currentMsg2Snd.channelHolder != null) {
				MsgBuffer<T> next = currentMsg2Snd.channelHolder.tasks.next;

				while (next.next != null) {

					sbDebug.append("\n     pending task ").append(next.toTxt());
					next = next.next;
				}
			}
		}

		return sbDebug.toString();
	}

	// Prints each node by walking forward from the first sentinel. If the walk does not end at the
	// tail sentinel, it reports the label and blocks until a byte arrives on standard input.
	protected void checkLinkedList(String string) {
		MsgBuffer<T> currentMsg2Snd = sndMsgFirstSentinel;
		System.out.println("CHECKING " + string);
		while (currentMsg2Snd.next != null) {
			System.out.println(currentMsg2Snd);
			currentMsg2Snd = currentMsg2Snd.next;
		}

		if (currentMsg2Snd != sndMsgLastSentinel) {
			System.out.println("Broken list in" + string);
			try {
				System.in.read();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// Reads in two phases: the header, then the body up to the length the header gives. process
	// returns false on end of stream or an invalid length. Example with the default sizer: the
	// limit is 2; the header decodes to 10; the limit becomes 10 and the position 2, so 8 body
	// bytes are read.
	public abstract class MsgReader implements BufferPool.MsgHandler<T> {
		@Override
		public void discard(MsgBuffer<T> msg) {
			bufferPool.release(msg);
		}

		@Override
		public boolean process(MsgBuffer<T> msg) throws IOException, FloodsException {
			if (msg.channel.read(msg.buffer) == -1) {
				return false;
			}
			if (!msg.buffer.hasRemaining()) {
				if (msg.header) {
					// header read, size the buffer for the body
					byte[] buffArray = msg.buffer.array();
					int msgLength = msgSizer.getLengthFormMsg(buffArray);
					// Checking capacity first keeps the limit call below from failing on a length
					// larger than the buffer.
					if (msgLength < msgSizer.getOffset() || msgLength > msg.buffer.capacity()) {
						return false;
					}
					((Buffer) msg.buffer).limit(msgLength);
					((Buffer) msg.buffer).position(msgSizer.getOffset());
					msg.header = false;
				} else {
					// decode gets the whole backing array, header included. Bytes past the limit
					// can hold leftovers from an earlier, longer message, so only the header's
					// length marks the valid data.
					decode(msg.buffer.array());
					doWhenCompleted(msg);
				}
			}
			return true;
		}

		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException {
			// ready for next header
			((Buffer) msg.buffer).position(0);
			((Buffer) msg.buffer).limit(msgSizer.getOffset());
			msg.header = true;
		}

		protected abstract void decode(byte[] data) throws FloodsException;
	}

	// Once a message is complete, the buffer is recycled for the peer's next pending task instead
	// of being rearmed for another header.
	public abstract class ScheduledRecycleMsgReader extends MsgReader {
		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException {
			recycle(msg);
		}

		@Override
		public void discard(MsgBuffer<T> msg) {
			msg.close();
			bufferPool.release(msg);
		}
	}

	// Reads a single message: when it is complete, the buffer is unlinked, closed and released.
	public abstract class ScheduledClosingMsgReader extends MsgReader {
		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException {
			destroy(msg);
			msg.close();
			bufferPool.release(msg);
		}
	}

	// pChannel is the peer set by sndMsgList for the message being written, so this writer
	// disconnects that peer after a full write.
	public class ScheduledDisconnectingMsgWriter extends ScheduledMsgWriter {
		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
			destroy(msg);
			disconnect(pChannel);
			bufferPool.release(msg);
		}

		@Override
		public void discard(MsgBuffer<T> msg) {
			msg.close();
			bufferPool.release(msg);
		}
	}

	public class ScheduledClosingMsgWriter extends ScheduledMsgWriter {
		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
			destroy(msg);
			msg.close();
			bufferPool.release(msg);
		}

		@Override
		public void discard(MsgBuffer<T> msg) {
			msg.close();
			bufferPool.release(msg);
		}
	}

	// process returns true while bytes remain. When the write is complete, or write returned -1,
	// it runs doWhenCompleted and returns false.
	public class ScheduledMsgWriter implements BufferPool.MsgHandler<T> {
		@Override
		public boolean process(MsgBuffer<T> msg) throws IOException, FloodsException {
			if (msg.channel.write(msg.buffer) != -1 && msg.buffer.hasRemaining()) {
				return true;
			}
			doWhenCompleted(msg);
			return false;
		}

		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
			destroy(msg);
			bufferPool.release(msg);
		}

		@Override
		public void discard(MsgBuffer<T> msg) {
			bufferPool.release(msg);
		}
	}

	// Both a completed write and a discard move on to the next recipient, so every listed
	// recipient is tried.
	public class ScheduledMultiChannelMsgWriter extends ScheduledMsgWriter {
		@Override
		public boolean process(MsgBuffer<T> msg) throws IOException, FloodsException {
			return super.process(msg);
		}

		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
			dispatchOrDie(msg);
		}

		@Override
		public void discard(MsgBuffer<T> msg) {
			dispatchOrDie(msg);
		}
	}

	public class ScheduledRecycleMsgWriter extends ScheduledMsgWriter {
		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
			recycle(msg);
		}

		@Override
		public void discard(MsgBuffer<T> msg) {
			msg.close();
			bufferPool.release(msg);
		}
	}

	// After the usual completion, moves the peer one step forward in State order, for example
	// CONNECTED to HANDSHAKING.
	public class ScheduledStateChangedMsgWriter extends ScheduledMsgWriter {
		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
			super.doWhenCompleted(msg);
			msg.channelHolder.state.next();
		}
	}

	// When sndMsgList reaches a message with this processor, the ExitExcepion passes through its
	// rethrow and ends run() without logging.
	public class ExitWriter implements BufferPool.MsgHandler<T> {
		@Override
		public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
		}

		@Override
		public boolean process(MsgBuffer<T> msg) throws Exception {
			// stops the plug loop
			throw new ExitExcepion();
		}

		@Override
		public void discard(MsgBuffer<T> msg) {
		}
	}

	// Extends IOException so it can be thrown from handlers that declare only IOException.
	public static class ExitExcepion extends IOException {
		private static final long serialVersionUID = 1L;
	}

	// getOffset is the header size in bytes; getLengthFormMsg returns the full message length,
	// header included.
	public interface MsgSize {
		int getLengthFormMsg(byte[] buffArray);

		byte getOffset();
	}

}
