package com.brivorio.android.lepton;

import java.util.*;
import org.xml.sax.Attributes;

/**
 * Moves an object through keyed states: each key has an id, a position p in [0,1] and the object's
 * position, orientation, scale and alpha (the object's own values where the key leaves them out).
 */
public class LeptonSequence {
	public String id;

	private LeptonObject object;

	private Vector<Key> keys = new Vector<Key>();

	private static class Key {
		String id;
		float p;
		// position x y z, orientation x y z, scale x y z, alpha
		float[] state = new float[10];
	}

	/** A sequence element of the model file: id, and object, the objID it moves. */
	public LeptonSequence(Attributes a) {
		id = LeptonModel.getStringValue(a, "id", null);
		object = Lepton.MODEL.objects.get(LeptonModel.getStringValue(a, "object", ""));
	}

	/** A key element: id, p, position, orientation, scaleX, scaleY, scaleZ, alpha. */
	void addKey(Attributes a) {
		Key k = new Key();
		k.id = LeptonModel.getStringValue(a, "id", null);
		k.p = LeptonModel.getFloatValue(a, "p", 0);
		float[] v = new float[3];
		// v starts as the object's position, so a key without a position attribute keeps it. The
		// values are copied now, so later changes to the object do not reach the key.
		System.arraycopy(object.position, 0, v, 0, 3);
		LeptonModel.getFloats(a, "position", v);
		System.arraycopy(v, 0, k.state, 0, 3);
		System.arraycopy(object.orientation, 0, v, 0, 3);
		LeptonModel.getFloats(a, "orientation", v);
		System.arraycopy(v, 0, k.state, 3, 3);
		k.state[6] = LeptonModel.getFloatValue(a, "scaleX", object.scaleX);
		k.state[7] = LeptonModel.getFloatValue(a, "scaleY", object.scaleY);
		k.state[8] = LeptonModel.getFloatValue(a, "scaleZ", object.scaleZ);
		k.state[9] = LeptonModel.getFloatValue(a, "alpha", object.alpha);
		keys.add(k);
	}

	public void setCurrentID(String id) {
		for (Key k : keys) {
			// With from and to the same key, f is 0 and the object gets that key's state exactly.
			// id must not be null. If several keys share the id, the last one in the file wins.
			if (id.equals(k.id)) set(k, k, 0);
		}
	}

	/** The state between the keys around p (keys in rising p). */
	public void setCurrentP(float p) {
		// Without keys the object is left as it is.
		if (keys.size() == 0) return;
		Key from = keys.firstElement(), to = from;
		for (Key k : keys) {
			to = k;
			// If p is below the first key's p, the loop stops at once with from == to. If p is
			// past the last key, both end on the last key. Either way f is 0 and the end state
			// holds.
			if (k.p >= p) break;
			from = k;
		}
		set(from, to, to.p > from.p ? (p - from.p)/(to.p - from.p) : 0);
	}

	private void set(Key from, Key to, float f) {
		float[] s = new float[10];
		// Orientation is blended number by number like the rest, with no wrap-around.
		for (int i = 0; i < 10; i++) s[i] = from.state[i] + f*(to.state[i] - from.state[i]);
		System.arraycopy(s, 0, object.position, 0, 3);
		System.arraycopy(s, 3, object.orientation, 0, 3);
		object.scaleX = s[6];
		object.scaleY = s[7];
		object.scaleZ = s[8];
		object.alpha = s[9];
	}
}
