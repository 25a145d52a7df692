/*
 * Holds one peer's socket, inbound buffer, connection state and game fields, plus links for
 * several lists. Its task list between the sentinels tasks and last holds outgoing messages
 * waiting behind topMsgScheduled, which NIOPlug keeps in its send chain. NIOPlug's destroy moves
 * the head task into that chain when the current top message finishes.
 */
package net.ce;

import java.nio.channels.SocketChannel;

@SuppressWarnings("rawtypes")
/**
 * Holds the socket channel and internal state of a peer
 */
public class PeerChannel<T> {

	public PeerChannel<T> next;
	public PeerChannel<T> previous;
	
	public long lastAutoSave;

	public Party team;

	public long passNum;
	/**
	 * The counter i tracks the step separately from value, so setting value directly, as
	 * disconnect does, does not change where next() continues from.
	 */
	public static class PeerState {
		private int i = 0;

		public enum State {
			CONNECTED, HANDSHAKING, OPEN, AUTHENTICATING, READY, CANCELLED, OFFLINE
		};

		public State value = State.CONNECTED;

		public void next() {
			// Example: i 0 becomes 1, giving HANDSHAKING. Calling it once i reaches the last
			// index, 6, goes out of the array's range.
			value = PeerChannel.PeerState.State.values()[++i];
		}
	}
	public boolean teamConstraint;	
	public T attachment;

	public Party party;
	public long lastPartyRequest;	
	public MsgBuffer<T> bufferGameIN;
	public SocketChannel socket;
	
	public volatile short gameId = -1;
	public short enteringGame = -1;
	
	public byte spawn = 0;
	public short playerId = -1;
	public boolean saveOnDisco = true;
	public MsgBuffer.Sentinel<T> tasks = new MsgBuffer.Sentinel<T>();
	public MsgBuffer.Sentinel<T> last = new MsgBuffer.Sentinel<T>();

	/**
	 * The one message of this peer currently in NIOPlug's send chain, or null when none is.
	 */
	public MsgBuffer<T> topMsgScheduled = null;
	public PeerState state = new PeerState();
	public long checkStr;
	public byte[] key;
	public long lastMsgTimeStamp;
	public ForwardToken.ForwardHandler forwards = new ForwardToken.ForwardHandler();
	
	public PeerChannel<T> nextApplicant;
	public PeerChannel<T> previousApplicant;
	public PeerChannel<T> nextInstanceApplicant;
	public PeerChannel<T> previousInstanceApplicant;
	public short instanceId = -1;
	public PeerChannel<T> nextInParty;
	public PeerChannel<T> previousInParty;
	public short arenaId  = -1;

	public PeerChannel() {
		tasks.next = last;
		last.previous = tasks;
	}

	/**
	 * Creates the inbound buffer and binds it to this socket and this peer.
	 */
	public void initGameSocket(byte debutSeq, SocketChannel socket, int bufferSize) {
		this.socket = socket;
		bufferGameIN = new MsgBuffer<T>(debutSeq, bufferSize);
		bufferGameIN.channel = this.socket;
		bufferGameIN.channelHolder = this;
	}

	public PeerChannel(byte debutSeq, SocketChannel socket, int bufferSize) {
		tasks.next = last;
		last.previous = tasks;
		initGameSocket(debutSeq, socket, bufferSize);
	}

	public void addTask(MsgBuffer<T> msg) {
		msg.previous = last.previous;
		msg.next = last;
		last.previous.next = msg;
		last.previous = msg;
	}

	/**
	 * Removes and returns the head task. Call it only when hasMoreTask is true; on an empty list
	 * the head is the end sentinel.
	 */
	public MsgBuffer<T> nextTask() {
		MsgBuffer<T> dispose = tasks.next;
		tasks.next.next.previous = tasks;
		tasks.next = tasks.next.next;
		return dispose;
	}

	/**
	 * Only the end sentinel has a null next, so this is true when a real message is at the head.
	 */
	public boolean hasMoreTask() {
		return tasks.next.next != null;
	}

	public void clearTasks() {
		tasks.next = last;
		last.previous = tasks;
	}
}
