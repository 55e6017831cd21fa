/*
 * A Dagger factory for an @Inject constructor: each get() calls the provider again and builds a
 * new BinarizingProcessor around its result, so nothing is cached here.
 */
package app.image.binarize;

import dagger.internal.Factory;
import io.gallero.sdk.process.ImageFilterProcessor;
import javax.inject.Provider;

/**
 * Builds a BinarizingProcessor (its @Inject constructor) from the image filter processor.
 */
public final class BinarizingProcessorFactory implements Factory<BinarizingProcessor> {
    private final Provider<ImageFilterProcessor> imageProcessorProvider;

    public BinarizingProcessorFactory(Provider<ImageFilterProcessor> imageProcessorProvider) {
        this.imageProcessorProvider = imageProcessorProvider;
    }

    public static BinarizingProcessorFactory create(Provider<ImageFilterProcessor> imageProcessorProvider) {
        return new BinarizingProcessorFactory(imageProcessorProvider);
    }

    @Override
    public BinarizingProcessor get() {
        // The provider's value goes into the constructor without a null check.
        return new BinarizingProcessor(imageProcessorProvider.get());
    }
}
