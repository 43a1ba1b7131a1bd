// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package edu.mit.broad.genome.objects;

import edu.mit.broad.genome.math.Vector;

/**
 * A matrix of floats: rows are features (e.g. gene sets), columns are samples (e.g. permutations).
 */
public class Dataset {

	private final float[][] values;

	/** values[row][column] */
	public Dataset(float[][] values) {
		this.values = values;
	}

	public int getNumCol() {
		return values.length == 0 ? 0 : values[0].length;
	}

	public Vector getColumn(int k) {
		float[] col = new float[values.length];
		for (int r = 0; r < values.length; r++) {
			col[r] = values[r][k];
		}
		return new Vector(col);
	}
}
