// Stand-in for ARCore's Config (com.google.ar.core): only the constructor Lepton calls.
package com.google.ar.core;

public class Config {
	public Config(Session session) {
	}
}
