// Stand-in for the marker interface of Google Play services that the ad-network extras holder
// (com.google.android.gms.ads.c.a.a_2) implements; it has no members.
package com.google.a.a;

public interface f_2 {
}
