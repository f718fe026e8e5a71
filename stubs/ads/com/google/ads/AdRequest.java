// Stand-in for the ad service's AdRequest: not the ad SDK, a request that asks for nothing.
package com.google.ads;

public class AdRequest {
}
