/*
 * Stand-in for the Facebook SDK's error from the sign-in dialog.
 */
package com.j.zootowerfree;

public class DialogError extends Throwable {
}
