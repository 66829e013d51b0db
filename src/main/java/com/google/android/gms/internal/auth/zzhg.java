/*
 * Reads and writes double, float and boolean values at a raw offset inside a target object through
 * the Unsafe passed to the superclass. Doubles and floats travel as their long and int bit
 * patterns through the inherited zzj/zzi readers and zzn/zzm writers. Booleans go to one of two
 * zzhi helpers, chosen by the zzhi.zza flag.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

final class zzhg extends zzhh {
    zzhg(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object target, long offset) {
        // The bits are reinterpreted, not converted, so NaN payloads and negative zero survive a
        // write followed by a read.
        return Double.longBitsToDouble(zzj(target, offset));
    }

    @Override
    public final float zzb(Object target, long offset) {
        return Float.intBitsToFloat(zzi(target, offset));
    }

    @Override
    public final void zzc(Object target, long offset, boolean value) {
        if (zzhi.zza) {
            zzhi.access$6500(target, offset, value);
            return;
        }
        zzhi.access$7400(target, offset, value);
    }

    @Override
    public final void zzd(Object target, long offset, double value) {
        zzn(target, offset, Double.doubleToLongBits(value));
    }

    @Override
    public final void zze(Object target, long offset, float value) {
        zzm(target, offset, Float.floatToIntBits(value));
    }

    @Override
    public final boolean zzf(Object target, long offset) {
        if (zzhi.zza) {
            return zzhi.zzq(target, offset);
        }
        return zzhi.zzr(target, offset);
    }
}
