/*
 * Stand-in for the ad SDK's AdRequest (com.google.ads). No ad service is reached: a request only
 * tells the stand-in AdView to show its placeholder banner.
 */
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
