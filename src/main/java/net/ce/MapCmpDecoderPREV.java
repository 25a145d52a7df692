/*
 * Decodes binary map messages whose bytes 2–3 carry a protocol code. decode looks the code up in
 * receiverMap and runs the Receiver found there. The code-0 receiver reads colliders, a
 * three-level byte height map, two float lists, a chunk grid, an int and zone links in that order,
 * and passes them all to the abstract zoneAndColisions. receiverRefMap keeps registered receivers
 * so that filter can swap in doNothing and cancelFilter can put them back.
 */
package net.ce;

import net.britenix.floods.FlooDSDecoder;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.britenix.util.struct.FastIdMap;

public abstract class MapCmpDecoderPREV implements FlooDSDecoder {

	public static final short CODE_zoneAndColisions 	= 0;

		
	/**
	 * Live dispatch table consulted by decode and changed by filter and cancelFilter.
	 */
	@SuppressWarnings("unchecked")
	private FastIdMap<Receiver> receiverMap = new FastIdMap(1);
	/**
	 * Receivers as registered in the constructor, used to restore filtered codes.
	 */
	@SuppressWarnings("unchecked")
	private FastIdMap<Receiver> receiverRefMap = new FastIdMap(1);
		
	/**
	 * Receiver that accepts a message without effect; filter installs it to silence a code.
	 */
	private static final Receiver doNothing = new Receiver(){
		public void decode(byte[] msg) throws FloodsException {}
    };

	
	/**
	 * Code of the latest decoded message, replaced on each decode call.
	 */
	public short code;



	/**
	 * Silences code 0 and then re-enables each listed code; filter((short)0) keeps code 0 active.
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
	 * Restores the registered receiver for code 0.
	 */
	public void cancelFilter() {
		for (int i = 0; i < 1; i++) {
			receiverMap.put(i, receiverRefMap.get(i));
		}
	}

	public MapCmpDecoderPREV() throws FloodsException {
		receiverMap.put(CODE_zoneAndColisions,	new Receiver(){
			public void decode(byte[] msg) throws FloodsException {
				// Reading starts at offset 4, after the code; each read advances this one cursor,
				// so the read order below is the wire format.
				Cursor c = new Cursor(4);

				int colliderCount_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
				ClassMapper colliders_[] = new ClassMapper[colliderCount_];
				
				for (int i=0;i<colliderCount_; i++)
				{
					colliders_[i] = new ClassMapper();
					
					String clazz_ = ByteUtil.getStringFromByteArray(msg,c);
					
					colliders_[i].clazz = clazz_;
					
					// Each collider is a string followed by a count-prefixed float list.
					int parasCount_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
					colliders_[i].params = new float[parasCount_];
					for (int j=0; j<parasCount_ ; j++)
					{
						float parama_ = ByteUtil.getFloatFromByteArray(msg,c);
						colliders_[i].params[j] = parama_;
					}
				}
				
				// Three nested counts: the number of maps, then rows per map, then bytes per row;
				// e.g. 1 map with 2 rows of 3 bytes takes 2 + 2 + 2×(2 + 3) = 14 bytes.
				int chunkboard_HeightMapLen_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
				byte[][][] chunkboard_HeightMap_ = new byte[chunkboard_HeightMapLen_][][]; 
				for (int i=0;i<chunkboard_HeightMapLen_; i++)
				{
					int chunkboard_HeightMap0Len_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
					chunkboard_HeightMap_[i] = new byte[chunkboard_HeightMap0Len_][];
					for (int j=0; j<chunkboard_HeightMap0Len_;j++)
					{
						int chunkboard_HeightMap1Len_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
						chunkboard_HeightMap_[i][j] = new byte[chunkboard_HeightMap1Len_];
						for (int k=0;k<chunkboard_HeightMap1Len_;k++)
						{
							byte hmap = ByteUtil.getByteFromByteArray(msg, c);
							chunkboard_HeightMap_[i][j][k] = hmap;
						}
					}
				}

				// Two independent float lists, each with its own count; the code does not tie
				// their lengths to the number of height maps.
				int chunkboard_OffX_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
				float[] chunkboard_OffX = new float[chunkboard_OffX_];
				for (int i=0; i<chunkboard_OffX_;i++)
				{
					float offx = ByteUtil.getFloatFromByteArray(msg, c);
					chunkboard_OffX[i] = offx;
				}
				
				int chunkboard_OffY_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
				float[] chunkboard_OffY = new float[chunkboard_OffY_]; 
				for (int i=0; i<chunkboard_OffY_;i++)
				{
					float offy = ByteUtil.getFloatFromByteArray(msg, c);
					chunkboard_OffY[i] = offy;
				}
				
				
				// Chunk grid: a row count, then for each row a chunk count and four bytes per
				// chunk in the order collider, end, start, zone.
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
				
				
				// Four-byte int read without a count check and passed as w_.
				int w = ByteUtil.getIntFromByteArray(msg,c);

				
				
				
				// zone link
				
				int zoneLinksLen_ = checkedCount(ByteUtil.getShortFromByteArray(msg,c), msg);
				// Each link is a count-prefixed list of bytes.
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

				// Called only after the whole body has been read without error.
				MapCmpDecoderPREV.this.zoneAndColisions(colliders_, w, chunkboard_, zoneLinks_, chunkboard_HeightMap_, chunkboard_OffX, chunkboard_OffY);
				
				
				
			}
		});
		receiverRefMap.put(CODE_zoneAndColisions,	receiverMap.get(CODE_zoneAndColisions));

	}

	public void decode(byte[] message) throws FloodsException {

		try {
			// A null message, or one shorter than 4 bytes, is reported as a FloodsException.
			code = ByteUtil.getShortFromByte(message[2],message[3]);
		} catch (IndexOutOfBoundsException e) {
			throw new FloodsException("Message too short.",e);
		} catch (NullPointerException npe) {
			throw new FloodsException("Message is null.",npe);
		}
		Receiver receiver = (Receiver) receiverMap.get(code);

		// Any code other than 0 finds no receiver and is rejected.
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
	 * Rejects a count that is negative or above the message length, bounding each allocation by
	 * the size of the input; e.g. with a 200-byte message, 201 fails.
	 */
	private static int checkedCount(int count, byte[] msg) throws FloodsException {
		if (count < 0 || count > msg.length) {
			throw new FloodsException("Invalid element count : " + count);
		}
		return count;
	}

	interface Receiver {
		public void decode(byte[] message) throws FloodsException;
	}



	/**
	 * Subclass hook that receives the decoded map, with every array allocated for its count,
	 * possibly empty.
	 */
	protected abstract void zoneAndColisions(ClassMapper[] colliders_, int w_, Chunk[][] chunkboard_, byte[][] zoneLinks_, byte[][][] hmap, float[] offx, float[] offy) throws FloodsException ;


}
