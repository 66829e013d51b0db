// Stand-in for com.google.android.gms.internal.auth.zzhi, an internal class of
// com.google.android.gms:play-services-auth-base: play-services-auth is not used, and the project's own
// zzhf/zzhg call it. It reads and writes a boolean as one byte inside the aligned int that holds it,
// in big-endian or little-endian layout; zza tells which layout this platform has.
package com.google.android.gms.internal.auth;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

final class zzhi {
    static final boolean zza = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    private static final Unsafe UNSAFE = unsafe();

    private zzhi() {
    }

    private static Unsafe unsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int bigEndianShift(long offset) {
        return (~(int) offset & 3) << 3;
    }

    private static int littleEndianShift(long offset) {
        return ((int) offset & 3) << 3;
    }

    private static void putByte(Object target, long offset, boolean value, int shift) {
        long word = offset & ~3L;
        int old = UNSAFE.getInt(target, word);
        UNSAFE.putInt(target, word, (old & ~(0xFF << shift)) | ((value ? 1 : 0) << shift));
    }

    private static boolean getByte(Object target, long offset, int shift) {
        return ((UNSAFE.getInt(target, offset & ~3L) >>> shift) & 0xFF) != 0;
    }

    static void access$6500(Object target, long offset, boolean value) {
        putByte(target, offset, value, bigEndianShift(offset));
    }

    static void access$7400(Object target, long offset, boolean value) {
        putByte(target, offset, value, littleEndianShift(offset));
    }

    static boolean zzq(Object target, long offset) {
        return getByte(target, offset, bigEndianShift(offset));
    }

    static boolean zzr(Object target, long offset) {
        return getByte(target, offset, littleEndianShift(offset));
    }
}
