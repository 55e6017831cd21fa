/*
 * Declares factories for Observable, Maybe, Single and Completable transformers; the three typed
 * ones map a stream of T to a stream of T.
 */
package app.config.rx;

import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.MaybeTransformer;

public interface RxTransformerProvider {

  <T> ObservableTransformer<T, T> singleTransformer();

  io.reactivex.CompletableTransformer completableTransformer();

  <T> MaybeTransformer<T, T> observableTransformer();

  <T> SingleTransformer<T, T> maybeTransformer();

}
