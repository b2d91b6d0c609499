package com.google.android.gms.cast;

final class zzba implements Runnable {
    private final zzax zzey;
    private final int zzez;

    zzba(zzax owner, int i) {
        this.zzey = owner;
        this.zzez = i;
    }

    @Override
    public final void run() {
        zzax owner = this.zzey;
        int i = this.zzez;
        owner.zzex.zzp();
        owner.zzex.zzdr = zzo.zzaq;
        // The listener loop holds zzek's monitor, so each zzb(i) call runs under that lock.
        synchronized (owner.zzex.zzek) {
            for (zzp listener : owner.zzex.zzek) {
                listener.zzb(i);
            }
        }
        owner.zzex.zzn();
        zzak.zzd(owner.zzex, owner.zzex.zzdo);
    }
}
