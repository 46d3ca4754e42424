/*
 * Stand-in for the AdMob ad request (ad service); it carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
