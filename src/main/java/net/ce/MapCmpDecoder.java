/*
 * Decodes binary map messages whose bytes 2–3 carry a protocol code. decode looks that code up in
 * receiverMap and runs the matching Receiver, which reads the body from offset 4 with one Cursor.
 * The only registered receiver, code 0, reads colliders, height-map zones, a chunk grid, an int
 * and zone links in that fixed order, then passes them to the abstract zoneAndColisions, which a
 * subclass implements. receiverRefMap keeps the registered receivers so that filter can swap in a
 * no-op and cancelFilter can restore them.
 */
package net.ce;

import net.ce.common.HeightMapZone;
import net.britenix.floods.FlooDSDecoder;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.britenix.util.struct.FastIdMap;

public abstract class MapCmpDecoder implements FlooDSDecoder {

	public static final short CODE_zoneAndColisions 	= 0;

		
	/**
	 * Live dispatch table that decode consults; filter and cancelFilter rewrite its entries.
	 */
	@SuppressWarnings("unchecked")
	private FastIdMap<Receiver> receiverMap = new FastIdMap(1);
	/**
	 * Keeps the receiver registered in the constructor for each code, so filtered entries can be
	 * restored from it.
	 */
	@SuppressWarnings("unchecked")
	private FastIdMap<Receiver> receiverRefMap = new FastIdMap(1);
		
	/**
	 * Receiver that accepts a message and does nothing; filter installs it to silence a code.
	 */
	private static final Receiver doNothing = new Receiver(){
		public void decode(byte[] msg) throws FloodsException {}
    };

	
	/**
	 * Code of the most recently decoded message, overwritten by each decode call before dispatch.
	 */
	public short code;



	/**
	 * Maps code 0 to doNothing, then re-enables each listed code from receiverRefMap; e.g.
	 * filter((short)0) leaves code 0 active, while filter() with no arguments leaves it ignored.
	 */
	public void filter(short... codes) {
		for (int i = 0; i < 1; i++) {
			receiverMap.put(i, doNothing);
		}
		for (short code : codes) {
			receiverMap.put(code, receiverRefMap.get(code));
		}
	}

	/**
	 * Restores code 0 to its registered receiver, undoing any earlier filter call.
	 */
	public void cancelFilter() {
		for (int i = 0; i < 1; i++) {
			receiverMap.put(i, receiverRefMap.get(i));
		}
	}

	/**
	 * Registers the code-0 receiver. Every count in the body is read as a short and passed through
	 * checkedCount before an array is allocated.
	 */
	public MapCmpDecoder() throws FloodsException {
		receiverMap.put(CODE_zoneAndColisions,	new Receiver(){
			public void decode(byte[] msg) throws FloodsException {
				// Reading starts at offset 4, after the code in bytes 2–3; every read below
				// advances this cursor, so the order of reads must match the writer's order
				// exactly.
				Cursor c = new Cursor(4);

				int colliderCount_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
				ClassMapper colliders_[] = new ClassMapper[colliderCount_];
				
				for (int i=0;i<colliderCount_; i++)
				{
					colliders_[i] = new ClassMapper();
					
					String clazz_ = ByteUtil.getStringFromByteArray(msg,c);
					
					colliders_[i].clazz = clazz_;
					
					// Each collider is a string followed by a count-prefixed list of floats.
					int parasCount_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
					colliders_[i].params = new float[parasCount_];
					for (int j=0; j<parasCount_ ; j++)
					{
						float parama_ = ByteUtil.getFloatFromByteArray(msg,c);
						colliders_[i].params[j] = parama_;
					}
				}
				
				// Each height-map zone is a count-prefixed list of count-prefixed byte rows, then
				// a count-prefixed float list for offsetY, then two plain floats for zoneLeftY and
				// zoneTopX.
				int chunkboard_HeightMapLen_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
				HeightMapZone[] heightMaps = new HeightMapZone[chunkboard_HeightMapLen_]; 
				for (int i=0;i<chunkboard_HeightMapLen_; i++)
				{
					heightMaps[i] = new HeightMapZone();
					int chunkboard_HeightMap0Len_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
					heightMaps[i].heightMap = new byte[chunkboard_HeightMap0Len_][];
					for (int j=0; j<chunkboard_HeightMap0Len_;j++)
					{
						int chunkboard_HeightMap1Len_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
						heightMaps[i].heightMap[j] = new byte[chunkboard_HeightMap1Len_];
						for (int k=0;k<chunkboard_HeightMap1Len_;k++)
						{
							byte hmap = ByteUtil.getByteFromByteArray(msg, c);
							heightMaps[i].heightMap[j][k] = hmap;
						}
					}
					int chunkboard_OffS_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
					heightMaps[i].offsetY = new float[chunkboard_OffS_];
					for (int j=0; j<chunkboard_OffS_;j++)
					{
						float offss = ByteUtil.getFloatFromByteArray(msg, c);
						heightMaps[i].offsetY[j] = offss;
					}
					
					float chunkboard_LeftY_ = ByteUtil.getFloatFromByteArray(msg, c);
					heightMaps[i].zoneLeftY = chunkboard_LeftY_;
					float chunkboard_TopX_ = ByteUtil.getFloatFromByteArray(msg, c);
					heightMaps[i].zoneTopX = chunkboard_TopX_;
				}
								
				
				// Chunk grid: a row count, then for each row a chunk count and four bytes per
				// chunk in the order collider, end, start, zone; e.g. a row of 3 chunks takes 2
				// count bytes plus 12.
				int chunkboardO_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
				Chunk chunkboard_[][] = new Chunk[chunkboardO_][]; 
				for (int i=0;i<chunkboardO_; i++)
				{
					int chunkboard1_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
					chunkboard_[i] = new Chunk[chunkboard1_];
					for (int j=0; j<chunkboard1_ ; j++)
					{
						chunkboard_[i][j] = new Chunk();
						byte col_ = ByteUtil.getByteFromByteArray(msg, c);
						chunkboard_[i][j].collider = col_;
						
						byte end_ = ByteUtil.getByteFromByteArray(msg, c);
						chunkboard_[i][j].end = end_;
						
						byte sta_ = ByteUtil.getByteFromByteArray(msg, c);
						chunkboard_[i][j].start = sta_;
						
						byte zzz_ = ByteUtil.getByteFromByteArray(msg, c);
						chunkboard_[i][j].zone = zzz_;
					}
				}			
				
				
				// Four-byte int read without a count check and passed unchanged as w_.
				int w = ByteUtil.getIntFromByteArray(msg,c);

				
				
				
				// zone link
				
				int zoneLinksLen_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
				// Each link entry is a count-prefixed list of bytes.
				byte[][] zoneLinks_ = new byte[zoneLinksLen_][];

				for (int i__=0;i__<zoneLinksLen_; i__++)
				{
					int zoneLinksLen1_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
					zoneLinks_[i__] = new byte[zoneLinksLen1_];
					for (int j__=0;j__<zoneLinksLen1_;j__++)
					{
						byte hmap = ByteUtil.getByteFromByteArray(msg, c);
						zoneLinks_[i__][j__] = hmap;
					}
				}

				// Reached only after the whole body has been read, so a failure in any earlier
				// read means the callback never runs.
				MapCmpDecoder.this.zoneAndColisions(colliders_, w, chunkboard_, zoneLinks_, heightMaps);
				
				
				
			}
		});
		receiverRefMap.put(CODE_zoneAndColisions,	receiverMap.get(CODE_zoneAndColisions));

	}

	public void decode(byte[] message) throws FloodsException {

		try {
			// A null message, or one shorter than 4 bytes, becomes a FloodsException instead of a
			// raw runtime exception.
			code = ByteUtil.getShortFromByte(message[2],message[3]);
		} catch (IndexOutOfBoundsException e) {
			throw new FloodsException("Message too short.",e);
		} catch (NullPointerException npe) {
			throw new FloodsException("Message is null.",npe);
		}
		Receiver receiver = (Receiver) receiverMap.get(code);

		// A code with no receiver, which is any code other than 0, is rejected.
		if (receiver == null) {
			throw new FloodsException("Unknown protocol method #" + code);
		} else {
			try {
				receiver.decode(message);
			} catch (FloodsException fe) {
				throw fe;
			} catch (Exception e) {
				throw new FloodsException("Unable to process message : " + new String(message), e);
			}
		}
	}

	/**
	 * Rejects a count that is negative or larger than the whole message, so an allocation is
	 * bounded by the message size; e.g. for a 100-byte message a count of 500 fails and 100
	 * passes.
	 */
	private static int checkedCount(int count, byte[] msg) throws FloodsException {
		if (count < 0 || count > msg.length) {
			throw new FloodsException("Invalid element count : " + count);
		}
		return count;
	}

	/**
	 * Decodes one message for a single code; a receiver is given the full message, header
	 * included.
	 */
	interface Receiver {
		public void decode(byte[] message) throws FloodsException;
	}



	/**
	 * Subclass hook that receives the decoded map. The top-level arrays and the nested array of
	 * every counted entry are allocated, though any of them may be empty.
	 */
	protected abstract void zoneAndColisions(ClassMapper[] colliders_, int w_, Chunk[][] chunkboard_, byte[][] zoneLinks_, HeightMapZone[] hzone) throws FloodsException ;


}
