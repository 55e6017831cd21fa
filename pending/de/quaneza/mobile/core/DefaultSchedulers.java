package de.quaneza.mobile.core;

import k.c.e1.b_2;
import k.c.h0;
import k.c.j0;
import k.c.j_2;
import k.c.r0;
import k.c.z;

public class DefaultSchedulers implements Schedulers {
    /**
     * Each transformer is built once and handed out for every T, hence the unchecked casts below.
     */
    private h0 singleScheduler = upstream -> upstream.L5(b_2.d()).d4(k.c.s0.d.a_2.c());
    private j_2 completableScheduler = upstream -> upstream.M0(b_2.d()).q0(k.c.s0.d.a_2.c());
    private r0 maybeScheduler = upstream -> upstream.e1(b_2.d()).J0(k.c.s0.d.a_2.c());
    private z observableScheduler = upstream -> upstream.u1(b_2.d()).S0(k.c.s0.d.a_2.c());

    @SuppressWarnings("unchecked")
    @Override
    public <T> h0<T, T> singleScheduler() {
        return (h0<T, T>) singleScheduler;
    }

    @Override
    public j_2 completableScheduler() {
        return completableScheduler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> z<T, T> flowableScheduler() {
        // Returns the field named observableScheduler; both are typed z.
        return (z<T, T>) observableScheduler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> r0<T, T> maybeScheduler() {
        return (r0<T, T>) maybeScheduler;
    }

    @Override
    public j0 backgroundScheduler() {
        // The same call that every transformer above passes first.
        return b_2.d();
    }
}
