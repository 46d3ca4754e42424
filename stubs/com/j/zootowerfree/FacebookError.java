/*
 * Stand-in for the Facebook SDK's error from the sign-in service.
 */
package com.j.zootowerfree;

public class FacebookError extends Throwable {
}
