package app.config.rx;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.MaybeTransformer;

/** Rx transformers that apply the {@link Schedulers#io()} and {@link AndroidSchedulers#mainThread()} schedulers to their upstream. */
@SuppressWarnings("FieldCanBeLocal, Unused")
public class RxTransformers implements RxTransformerProvider {

  /** {@link ObservableTransformer} that applies the {@link Schedulers#io()} and {@link AndroidSchedulers#mainThread()} schedulers to its upstream. */
  private ObservableTransformer singleTransformer =
      upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

  /** {@link io.reactivex.CompletableTransformer} that applies the {@link Schedulers#io()} and {@link AndroidSchedulers#mainThread()} schedulers to its upstream. */
  private io.reactivex.CompletableTransformer completableTransformer =
          upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

  /** {@link SingleTransformer} that applies the {@link Schedulers#io()} and {@link AndroidSchedulers#mainThread()} schedulers to its upstream. */
  private SingleTransformer maybeTransformer =
          upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

  /** {@link MaybeTransformer} that applies the {@link Schedulers#io()} and {@link AndroidSchedulers#mainThread()} schedulers to its upstream. */
  private MaybeTransformer observableTransformer =
      upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

  /**
   * Every call and every T get the one instance created with this object. The raw field type is
   * what lets it be returned for any T.
   */
  @Override
  public <T> ObservableTransformer<T, T> singleTransformer() {
    return singleTransformer;
  }

  @Override
  public io.reactivex.CompletableTransformer completableTransformer() {
    return completableTransformer;
  }

  @Override
  public <T> MaybeTransformer<T, T> observableTransformer() {
    return observableTransformer;
  }

  @Override
  public <T> SingleTransformer<T, T> maybeTransformer() {
    return maybeTransformer;
  }
}
