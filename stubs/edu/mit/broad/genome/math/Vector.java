// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package edu.mit.broad.genome.math;

/**
 * A fixed-length vector of floats.
 */
public class Vector {

	private final float[] values;

	public Vector(float[] values) {
		this.values = values;
	}

	public java.util.Vector<Float> toUtilVector() {
		java.util.Vector<Float> v = new java.util.Vector<Float>(values.length);
		for (float f : values) {
			v.add(f);
		}
		return v;
	}
}
