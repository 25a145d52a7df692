/*
 * Derives a height from the shared height map for colId, averaged with y. A negative result
 * becomes 0 when slope is -9, or the configured height when it is below -2.
 */
package net.ce.colliders;

import net.ce.common.mapper.AreaData;

public class Ground extends AreaData {
	
	public byte colId;

	public Ground(float x, float y, float size, float slope, float orient, float height) {
		super(x, y, size, slope, orient, height);

	}
	
	@Override
	public float getData(float x, float y, float z) {
		float hz =  (heightMap.getHeight(colId, x, z) + y) / 2;
		if(hz < 0){
			if(slope==-9){
				hz = 0;
			}
			else if(hz<-2){
				hz = height;
			}
		}
		return hz;
	}

	@Override
	public float getAvgH(float x, float y) {
		float avg = 0;
		int c = 0;
		// Samples 8 by 8 points 0.625 apart, covering a 5-unit square, and skips values of -1 or
		// less; with no valid sample it falls back to height.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				float h = heightMap.getHeight(colId, i * 0.625f + x, j * 0.625f + y);
				if (h > -1) {
					avg += h;
					c++;
				}
			}
		}
		return c > 0 ? avg / c : height;
	}

}
