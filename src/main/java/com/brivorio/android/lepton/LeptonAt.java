package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import android.util.JsonReader;
import org.xml.sax.Attributes;

/** An at of a script: at time t it sets a view, spawns a script, moves a sequence and assigns variables. */
public class LeptonAt {
	/** The at last read from XML, for its assign elements. */
	static LeptonAt parsed;

	/** An at object of a JSON script: the keys are the field names, assign an array of {variable, value}. */
	public LeptonAt(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			switch (key) {
				case "t": t = (float) reader.nextDouble(); break;
				case "wp": wp = (float) reader.nextDouble(); break;
				case "next": next = reader.nextInt(); break;
				case "view": view = reader.nextString(); break;
				case "script": script = reader.nextString(); break;
				case "sequence": sequence = reader.nextString(); break;
				case "seqID": seqID = reader.nextString(); break;
				case "ease": ease = reader.nextString(); break;
				case "assign":
					// A second assign key replaces the whole table.
					assign = new Hashtable<String,String>();
					reader.beginArray();
					while (reader.hasNext()) {
						// An entry without variable is skipped; value keeps its default when the
						// entry lacks it.
						String variable = null, value = "";
						reader.beginObject();
						while (reader.hasNext()) {
							String k = reader.nextName();
							if (k.equals("variable")) variable = reader.nextString();
							else if (k.equals("value")) value = reader.nextString();
							else reader.skipValue();
						}
						reader.endObject();
						if (variable != null) assign.put(variable, value);
					}
					reader.endArray();
					break;
				// Unknown keys are skipped whole, so the reader is left at the next name.
				default: reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Attributes left out keep the defaults: 0 for numbers, null for names. assign elements arrive
	 * later, as separate elements.
	 */
	public LeptonAt(Attributes attributes) {
		t = LeptonModel.getFloatValue(attributes, "t", 0);
		wp = LeptonModel.getFloatValue(attributes, "wp", 0);
		next = LeptonModel.getIntValue(attributes, "next", 0);
		view = LeptonModel.getStringValue(attributes, "view", null);
		script = LeptonModel.getStringValue(attributes, "script", null);
		sequence = LeptonModel.getStringValue(attributes, "sequence", null);
		seqID = LeptonModel.getStringValue(attributes, "seqID", null);
		ease = LeptonModel.getStringValue(attributes, "ease", null);
		// LeptonModel's handler reads this right after LeptonScript.addAt to attach the assign
		// elements nested in this at.
		parsed = this;
	}

	public Hashtable<String,String> assign;

	public String ease;

	public int next;

	public String script;

	public String seqID;

	public LeptonSequence seqObject;

	public String sequence;

	public float t;

	public String view;

	public LeptonView viewObject;

	public float wp;
}
