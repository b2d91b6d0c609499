package com.google.android.gms.cast;

final class zzbe implements Runnable {
    private final zzax zzey;
    private final com.google.android.gms.cast.internal.zzx zzfb;

    zzbe(zzax owner, com.google.android.gms.cast.internal.zzx message) {
        this.zzey = owner;
        this.zzfb = message;
    }

    /**
     * When run, passes owner.zzex and the message captured at construction to zzak.zza.
     */
    @Override
    public final void run() {
        zzax owner = this.zzey;
        com.google.android.gms.cast.internal.zzx message = this.zzfb;
        zzak.zza(owner.zzex, message);
    }
}
