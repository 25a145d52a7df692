/*
 * Holds one message's bytes plus the channel, handler, pool and recipient list used to route it;
 * previous and next link buffers into a chain, and Sentinel gives a typed node for it. The
 * recipients array grows by doubling in addRecipient, while addRecipients and setFrom copy into it
 * without growing.
 */
package net.ce;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import net.britenix.util.ByteUtil;

public class MsgBuffer<T> {
	public ByteChannel			channel;
	public boolean				header;
	public ByteBuffer			buffer;
	public BufferPool.MsgHandler<T>	processor;
	public BufferPool.Pool<T>		buffPool;
	public PeerChannel<T>		channelHolder;

	public PeerChannel<T>[]			recipients;

	public T				context;

	public MsgBuffer<T>			previous;
	public MsgBuffer<T>			next;

	public short				recycleId;
	public boolean				released 		= false;

	public int recipientCount = 0;
	public int currentRecipient = 0;

	public MsgBuffer() {
		this.header = true;
	}
	/**
	 * The limit exposes only the first msgSizeLen bytes, the size prefix, until the limit is
	 * moved.
	 */
	public MsgBuffer(byte msgSizeLen, int size) {
		this.header = true;
		buffer = ByteBuffer.wrap(new byte[size]);
		((Buffer) buffer).limit(msgSizeLen);
	}
	public MsgBuffer(byte msgSizeLen, int size, BufferPool.Pool<T> pb) {
		this.header = true;
		buffer = ByteBuffer.wrap(new byte[size]);
		((Buffer) buffer).limit(msgSizeLen);
		buffPool = pb;
	}

	@SuppressWarnings("unchecked")
	public void addRecipient(PeerChannel<T> channel) {
		if (recipientCount==recipients.length) {
			PeerChannel<T>[] pcs = new PeerChannel[recipientCount * 2];
			System.arraycopy(recipients, 0, pcs, 0, recipients.length);
			recipients = pcs;
		}
		recipients[recipientCount++]=channel;
	}

	/**
	 * Returns the last recipient added and shrinks the count; the slot keeps its reference.
	 */
	public PeerChannel<T> removeLastRecipient() {
		return recipients[--recipientCount];
	}

	public boolean process() throws Exception {
		return processor.process(this);
	}

	public void close() {
		try {
			channel.close();
		} catch (Exception e) {
			// ignore
		}
	}

	public static class Sentinel<T> extends MsgBuffer<T> {}; // typed sentinel

	public String toTxt() {
		String proc = "NONE";
		if (processor != null)
			proc = processor.getClass().getName();
		// previous and next print through toString, so neighbours show their holder's player id.
		return super.toString() + "(" + proc + ") prev=" + previous + " nxt=" + next;
	}

	public static void replaceMsgId(short newID, byte[] msg, byte size) {
		ByteUtil.addShort2ByteArray(newID, msg, size);
	}
	/**
	 * Copies from index 0 without resizing, replacing earlier entries; recipients must have at
	 * least peers.length slots.
	 */
	public void addRecipients(PeerChannel<T>[] peers) {
		System.arraycopy(peers,0,recipients,0,peers.length);
		recipientCount = peers.length ;
	}
	/**
	 * Copies the recipients and routing fields but not buffer, context or links; recipients must
	 * fit anotherMsg.recipientCount.
	 */
	public void setFrom(MsgBuffer<T> anotherMsg) {
		System.arraycopy(anotherMsg.recipients,0,recipients,0,anotherMsg.recipientCount);
		this.recipientCount = anotherMsg.recipientCount;
		this.channel= anotherMsg.channel;
		this.channelHolder = anotherMsg.channelHolder;
		this.processor = anotherMsg.processor;
	}
	public void debug() {
		System.out.print("MSG DUMP : ");
		// Prints the first 8 bytes only when the array is longer than 8; shorter arrays give an
		// empty dump.
		if (buffer.array().length>8)
			for (int i=0;i<Math.min(8,buffer.array().length);i++) System.out.print((int)(buffer.array()[i]) + "/");
		System.out.println();
	}
	@Override
	public String toString() {
		if (channelHolder != null)
			return "holder pID : "+(int)channelHolder.playerId; 
		return "no Holder";
	}
}
