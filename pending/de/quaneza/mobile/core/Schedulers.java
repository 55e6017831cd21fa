package de.quaneza.mobile.core;

import k.c.h0;
import k.c.j0;
import k.c.j_2;
import k.c.r0;
import k.c.z;

/**
 * Both implementations return the same instance for every type argument.
 */
public interface Schedulers {
    <T> h0<T, T> singleScheduler();

    j_2 completableScheduler();

    <T> z<T, T> flowableScheduler();

    <T> r0<T, T> maybeScheduler();

    j0 backgroundScheduler();
}
