package de.quaneza.mobile.core;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import k.c.e1.b_2;
import k.c.h0;
import k.c.j0;
import k.c.j_2;
import k.c.r0;
import k.c.s0.d.a_2;
import k.c.z;

public class ExecutorSchedulers implements Schedulers {
    /**
     * Tasks run one at a time; each ExecutorSchedulers instance owns its own thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Every transformer and backgroundScheduler wrap this one executor.
     */
    private h0 singleScheduler = upstream -> upstream.L5(b_2.b(executor)).d4(a_2.c());
    private h0 maybeScheduler = upstream -> upstream.L5(b_2.b(executor)).d4(b_2.b(executor));
    private j_2 completableScheduler = upstream -> upstream.M0(b_2.b(executor)).q0(k.c.s0.d.a_2.c());
    private r0 observableScheduler = upstream -> upstream.e1(b_2.b(executor)).J0(k.c.s0.d.a_2.c());
    private z flowableScheduler = upstream -> upstream.u1(b_2.b(executor)).S0(k.c.s0.d.a_2.c());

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
        return (z<T, T>) flowableScheduler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> r0<T, T> maybeScheduler() {
        // Returns the field named observableScheduler, typed r0, not the field named
        // maybeScheduler.
        return (r0<T, T>) observableScheduler;
    }

    @Override
    public j0 backgroundScheduler() {
        return b_2.b(executor);
    }
}
