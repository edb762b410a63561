/*
 * Stand-in for the AdMob SDK's ad request (com.google.ads.AdRequest): an empty request that the
 * stand-in AdView accepts.
 */
package com.google.ads;

public class AdRequest {
}
