/*
 * Adapts SdkModule.provideOpticalCharacterRecognizer into a Dagger Factory. The constructor or
 * create() stores the module and five providers. get() pulls one value from each provider and
 * passes them to the static provide method, which calls the module and rejects a null result. The
 * type produced is k.d.b.ocr.OcrEngine, while one input is the separately imported
 * app.ocr.result.OcrEngine, and full qualification keeps the two same-named types apart. Nothing
 * is cached here, so whether repeated get() calls share an instance depends on the module and on
 * how this factory is wrapped.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.Context;

import app.blob.BlobDownloader;
import app.ocr.result.OcrEngine;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

/**
 * Builds the OCR recognizer. Each get() resolves all five dependencies eagerly, so with the
 * component's unscoped OCR engine provider every recognizer gets a new engine.
 */
public final class OpticalCharacterRecognizerFactory implements Factory<k.d.b.ocr.OcrEngine> {
  /**
   * The module does the actual construction. It is held so get() can pass it to the static provide
   * method.
   */
  private final SdkModule module;

  private final Provider<Context> contextProvider;

  private final Provider<SapManager> sapManagerProvider;

  private final Provider<OcrEngine> textRecognitionProvider;

  private final Provider<BlobDownloader> blobManagerProvider;

  private final Provider<io.gallero.sdk.persistence.PageManager> pageFileStorageProvider;

  /**
   * The five providers have distinct types, so swapping two arguments fails to compile rather than
   * wiring the wrong dependency.
   */
  public OpticalCharacterRecognizerFactory(SdkModule module, Provider<Context> contextProvider,
      Provider<SapManager> sapManagerProvider,
      Provider<OcrEngine> textRecognitionProvider, Provider<BlobDownloader> blobManagerProvider,
      Provider<io.gallero.sdk.persistence.PageManager> pageFileStorageProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.sapManagerProvider = sapManagerProvider;
    this.textRecognitionProvider = textRecognitionProvider;
    this.blobManagerProvider = blobManagerProvider;
    this.pageFileStorageProvider = pageFileStorageProvider;
  }

  @Override
  public k.d.b.ocr.OcrEngine get() {
    // Values are fetched in parameter order: Context, SapManager, text-recognition engine,
    // BlobDownloader, then PageManager. An exception from any provider stops the later lookups and
    // the module call.
    return provideOpticalCharacterRecognizer(module, contextProvider.get(), sapManagerProvider.get(), textRecognitionProvider.get(), blobManagerProvider.get(), pageFileStorageProvider.get());
  }

  public static OpticalCharacterRecognizerFactory create(SdkModule module,
      Provider<Context> contextProvider, Provider<SapManager> sapManagerProvider,
      Provider<OcrEngine> textRecognitionProvider, Provider<BlobDownloader> blobManagerProvider,
      Provider<io.gallero.sdk.persistence.PageManager> pageFileStorageProvider) {
    return new OpticalCharacterRecognizerFactory(module, contextProvider, sapManagerProvider, textRecognitionProvider, blobManagerProvider, pageFileStorageProvider);
  }

  /**
   * Static, so a caller that already holds all five values can build a recognizer without a
   * factory instance. The argument order must match the module method's parameters.
   */
  public static k.d.b.ocr.OcrEngine provideOpticalCharacterRecognizer(SdkModule instance,
      Context context, SapManager sapManager, OcrEngine textRecognition,
      BlobDownloader blobManager, io.gallero.sdk.persistence.PageManager pageFileStorage) {
    // A null from provideOpticalCharacterRecognizer throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideOpticalCharacterRecognizer(context, sapManager, textRecognition, blobManager, pageFileStorage), "Cannot return null from a non-@Nullable @Provides method");
  }
}
