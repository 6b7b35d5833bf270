package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonAt {
	public LeptonAt(JsonReader reader) throws IOException {
	}

	public LeptonAt(Attributes attributes) {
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
