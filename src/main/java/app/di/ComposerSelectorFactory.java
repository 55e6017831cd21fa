/*
 * Builds the ComposerSelector by resolving a PdfComposer and a JpegPageComposer and passing both
 * to SdkModule.provideCompositeComposer. get() fetches the two composers anew on each call, the
 * PDF composer first and the JPEG composer second. The static provideComposerSelector does the
 * module call and the null check, so a caller that already holds both composers can use it without
 * a Provider.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.document.compose.ComposerSelector;
import app.document.compose.JpegPageComposer;
import app.document.compose.PdfComposer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ComposerSelectorFactory implements Factory<ComposerSelector> {
    /**
     * Despite its name, this provider yields the PdfComposer that fills the module's first
     * argument.
     */
    private final Provider<PdfComposer> simpleComposerProvider;
    private final Provider<JpegPageComposer> jpegComposerProvider;
    private final SdkModule module;

    public ComposerSelectorFactory(SdkModule module, Provider<PdfComposer> simpleComposerProvider, Provider<JpegPageComposer> jpegComposerProvider) {
        this.module = module;
        this.simpleComposerProvider = simpleComposerProvider;
        this.jpegComposerProvider = jpegComposerProvider;
    }

    public static ComposerSelectorFactory create(SdkModule module, Provider<PdfComposer> simpleComposerProvider, Provider<JpegPageComposer> jpegComposerProvider) {
        return new ComposerSelectorFactory(module, simpleComposerProvider, jpegComposerProvider);
    }

    @Override // javax.inject.Provider
    public ComposerSelector get() {
        return provideComposerSelector(this.module, this.simpleComposerProvider.get(), this.jpegComposerProvider.get());
    }

    public static ComposerSelector provideComposerSelector(SdkModule instance, PdfComposer simpleComposer, JpegPageComposer jpegComposer) {
        // A null from the module throws NullPointerException with this message.
        return Preconditions.checkNotNull(instance.provideCompositeComposer(simpleComposer, jpegComposer), "Cannot return null from a non-@Nullable @Provides method");
    }
}
