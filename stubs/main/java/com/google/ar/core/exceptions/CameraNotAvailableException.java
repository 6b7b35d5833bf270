// Stand-in for ARCore's CameraNotAvailableException (checked).
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
