/*
 * Gives a peer's identity, state and attachment a channel with no connection. Its socket reports
 * every remaining byte as read or written by moving the buffer position to its limit, without
 * moving any data. Messages scheduled to it complete on their first write.
 */
package net.ce;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Set;

public class OffLineChannel<T>  extends PeerChannel<T> {
	/**
	 * Stored in checkStr, marking the channel as one of these.
	 */
	public static final long OFFLINE = -42l;

	/**
	 * state and attachment are the same objects as in copy, so changes through either channel are
	 * seen by both. The task list is empty.
	 */
	public OffLineChannel(PeerChannel<T> copy) {
		tasks.next = last;
		last.previous = tasks;
		gameId = copy.gameId;
		playerId = copy.playerId;
		saveOnDisco = true;
		spawn = copy.spawn;
		state = copy.state;
		attachment = copy.attachment;
		checkStr = OFFLINE;

		socket = new SocketChannel(null) {

			@Override
			protected void implConfigureBlocking(boolean arg0) throws IOException {
			}

			@Override
			protected void implCloseSelectableChannel() throws IOException {
			}

			@Override
			public long write(ByteBuffer[] pos, int srcInd, int srcOff) throws IOException {
				return 0;
			}

			// Example: position 0, limit 10: returns 10 and the position becomes 10, so a writer
			// sees the message as fully sent.
			@Override
			public int write(ByteBuffer pos) throws IOException {
				int s = pos.remaining();
				((Buffer) pos).position(pos.limit());
				return s;
			}

			@Override
			public Socket socket() {
				return null;
			}

			@Override
			public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
				return 0;
			}

			// The buffer's bytes are left as they were; only the position moves to the limit.
			@Override
			public int read(ByteBuffer dst) throws IOException {
				int s = dst.remaining();
				((Buffer) dst).position(dst.limit());
				return s;
			}

			@Override
			public boolean isConnectionPending() {
				return false;
			}

			// Always reports a connected, finished connection.
			@Override
			public boolean isConnected() {
				return true;
			}

			@Override
			public boolean finishConnect() throws IOException {
				return true;
			}

			@Override
			public boolean connect(SocketAddress arg0) throws IOException {
				return true;
			}

			@Override
			public SocketChannel bind(SocketAddress local) throws IOException {
				return this;
			}

			@Override
			public <O> SocketChannel setOption(SocketOption<O> name, O value) throws IOException {
				return this;
			}

			@Override
			public <O> O getOption(SocketOption<O> name) throws IOException {
				return null;
			}

			@Override
			public Set<SocketOption<?>> supportedOptions() {
				return Collections.emptySet();
			}

			@Override
			public SocketChannel shutdownInput() throws IOException {
				return this;
			}

			@Override
			public SocketChannel shutdownOutput() throws IOException {
				return this;
			}

			@Override
			public SocketAddress getRemoteAddress() throws IOException {
				return null;
			}

			@Override
			public SocketAddress getLocalAddress() throws IOException {
				return null;
			}
		};
	}

}
