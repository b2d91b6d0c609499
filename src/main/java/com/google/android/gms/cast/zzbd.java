package com.google.android.gms.cast;

final class zzbd implements Runnable {
    private final zzax zzey;
    private final com.google.android.gms.cast.internal.zza zzfa;

    zzbd(zzax owner, com.google.android.gms.cast.internal.zza result) {
        this.zzey = owner;
        this.zzfa = result;
    }

    /**
     * When run, passes owner.zzex and the result captured at construction to zzak.zza.
     */
    @Override
    public final void run() {
        zzax owner = this.zzey;
        com.google.android.gms.cast.internal.zza result = this.zzfa;
        zzak.zza(owner.zzex, result);
    }
}
