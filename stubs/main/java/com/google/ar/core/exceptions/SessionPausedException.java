// Stand-in for ARCore's SessionPausedException (unchecked): update() on a session not resumed.
package com.google.ar.core.exceptions;

public class SessionPausedException extends IllegalStateException {
}
