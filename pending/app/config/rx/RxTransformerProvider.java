package app.config.rx;

import k.c.h0;
import k.c.r0;
import k.c.z;

/**
 * Supplies one transformer per Rx stream kind, so every stream of a kind gets identical upstream
 * handling.
 */
public interface RxTransformerProvider {

  <T> h0<T, T> singleTransformer();

  k.c.j_2 completableTransformer();

  <T> z<T, T> observableTransformer();

  <T> r0<T, T> maybeTransformer();

}
