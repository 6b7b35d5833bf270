package com.brivorio.android.lepton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Sorts the frame's translucent batches back to front and renders them in that order. */
public class LeptonAlphaSort {
	public static boolean ALPHA_RENDER_IN_PAR;

	public static boolean NEVER_USE_INDEX_BUFFER;

	public static boolean SKIP;

	public static boolean USE_INDEX_BUFFER;

	// The last sorted batches, farthest first (EHL batches are rendered before the sort)
	static final ArrayList<LeptonRenderer.AlphaBatch> sorted = new ArrayList<LeptonRenderer.AlphaBatch>();

	private static final Comparator<LeptonRenderer.AlphaBatch> BACK_TO_FRONT = new Comparator<LeptonRenderer.AlphaBatch>() {
		public int compare(LeptonRenderer.AlphaBatch a, LeptonRenderer.AlphaBatch b) {
			// Ascending view z puts the most negative (farthest) batch first, so nearer ones blend
			// over farther ones.
			return Float.compare(depth(a.object), depth(b.object));
		}
	};

	// View-space z of the centre of the object's bounding box; farther is more negative.
	static float depth(LeptonObject o) {
		float[] w = o.worldTransform;
		float x = 0, y = 0, z = 0;
		if (o.bb != null) {
			// Corners 0 and 7 are the min and max corners as LeptonObject.setVertices builds bb,
			// so their mean is the centre.
			x = (o.bb[0][0] + o.bb[7][0])/2;
			y = (o.bb[0][1] + o.bb[7][1])/2;
			z = (o.bb[0][2] + o.bb[7][2])/2;
		}
		// Only the z row of the transform is needed; e.g. centre (0,0,0) gives w[14].
		return w[2]*x + w[6]*y + w[10]*z + w[14];
	}

	public static void alphaSort(ArrayList<LeptonRenderer.AlphaBatch> batches, int count) {
		sorted.clear();
		// Only the first count entries belong to this frame.
		for (int i = 0; i < count; i++) {
			if (!batches.get(i).isEHL) sorted.add(batches.get(i));
		}
		Collections.sort(sorted, BACK_TO_FRONT);
		Lepton.ALPHA_SORT_COUNT++;
	}

	public static void release() {
		sorted.clear();
		sorted.trimToSize();
	}

	public static void renderSorted() {
		for (int i = 0; i < sorted.size(); i++) {
			LeptonRenderer.AlphaBatch batch = sorted.get(i);
			batch.object.renderBatch(batch, true);
		}
		Lepton.ALPHA_BATCH_COUNT += sorted.size();
	}

	public static void stop() {
		sorted.clear();
	}
}
