package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class GlobeLattice {
	public static Object globeCascades;
}
