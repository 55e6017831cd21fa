package app.config.rx;

import k.c.e1.b_2;
import k.c.h0;
import k.c.r0;
import k.c.s0.d.a_2;
import k.c.z;

/** Rx transformers that apply the {@link b_2#d()} and {@link a_2#c()} schedulers to their upstream. */
@SuppressWarnings("FieldCanBeLocal, Unused")
public class RxTransformers implements RxTransformerProvider {

  /** {@link h0} that applies the {@link b_2#d()} and {@link a_2#c()} schedulers to its upstream. */
  private h0 singleTransformer =
      upstream -> upstream.L5(b_2.d()).d4(a_2.c());

  /** {@link k.c.j_2} that applies the {@link b_2#d()} and {@link a_2#c()} schedulers to its upstream. */
  private k.c.j_2 completableTransformer =
          upstream -> upstream.M0(b_2.d()).q0(a_2.c());

  /** {@link r0} that applies the {@link b_2#d()} and {@link a_2#c()} schedulers to its upstream. */
  private r0 maybeTransformer =
          upstream -> upstream.e1(b_2.d()).J0(a_2.c());

  /** {@link z} that applies the {@link b_2#d()} and {@link a_2#c()} schedulers to its upstream. */
  private z observableTransformer =
      upstream -> upstream.u1(b_2.d()).S0(a_2.c());

  /**
   * Every call and every T get the one instance created with this object. The raw field type is
   * what lets it be returned for any T.
   */
  @Override
  public <T> h0<T, T> singleTransformer() {
    return singleTransformer;
  }

  @Override
  public k.c.j_2 completableTransformer() {
    return completableTransformer;
  }

  @Override
  public <T> z<T, T> observableTransformer() {
    return observableTransformer;
  }

  @Override
  public <T> r0<T, T> maybeTransformer() {
    return maybeTransformer;
  }
}
