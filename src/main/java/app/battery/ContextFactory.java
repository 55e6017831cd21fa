/*
 * Dagger factory that builds a new BatteryStatus on every get() call, passing it the Context its
 * provider returns at that moment. Nothing is cached between calls. createInstance is the same
 * step for a caller that already holds a Context.
 */
package app.battery;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextFactory implements Factory<BatteryStatus>  {
  private final Provider<Context> contextProvider;

  public ContextFactory(Provider<Context> contextProvider) {

    this.contextProvider = contextProvider;
  }

  public static ContextFactory create(Provider<Context> contextProvider) {
    return new ContextFactory(contextProvider);
  }

  public static BatteryStatus createInstance(Context context) {
    return new BatteryStatus(context);
  }

  @Override
  public BatteryStatus get() {
    return createInstance(contextProvider.get());
  }
}
