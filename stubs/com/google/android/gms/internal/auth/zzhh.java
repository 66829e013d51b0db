// Stand-in for com.google.android.gms.internal.auth.zzhh, an internal class of
// com.google.android.gms:play-services-auth-base: play-services-auth is not used, and the project's own
// zzhf/zzhg extend this class. It keeps the Unsafe and reads/writes int and long values through it.
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

abstract class zzhh {
    final Unsafe zza;

    zzhh(Unsafe unsafe) {
        zza = unsafe;
    }

    public abstract double zza(Object target, long offset);

    public abstract float zzb(Object target, long offset);

    public abstract void zzc(Object target, long offset, boolean value);

    public abstract void zzd(Object target, long offset, double value);

    public abstract void zze(Object target, long offset, float value);

    public abstract boolean zzf(Object target, long offset);

    public final int zzi(Object target, long offset) {
        return zza.getInt(target, offset);
    }

    public final long zzj(Object target, long offset) {
        return zza.getLong(target, offset);
    }

    public final void zzm(Object target, long offset, int value) {
        zza.putInt(target, offset, value);
    }

    public final void zzn(Object target, long offset, long value) {
        zza.putLong(target, offset, value);
    }
}
