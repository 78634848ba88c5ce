/*
 * Implements f_2 with one accessor that returns the held Bundle.
 */
package com.google.android.gms.ads.c.a;

import android.os.Bundle;

import com.google.a.a.f_2;

public final class a_2 implements f_2 {
    private Bundle a;

    public final Bundle a() {
        return a;
    }
}
