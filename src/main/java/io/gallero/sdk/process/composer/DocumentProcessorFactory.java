/*
 * Dependency-injection factory that builds a DocumentComposerSelector from four providers: battery
 * status, OCR engine, PDF composer and JPEG page composer. get pulls one value from each provider
 * and passes them to newInstance, which calls the selector's constructor in the same order.
 */
package io.gallero.sdk.process.composer;

import dagger.internal.Factory;

import app.document.compose.JpegPageComposer;
import app.document.compose.PdfComposer;
import app.ocr.engine.OcrEngine;
import app.battery.BatteryStatus;

import javax.inject.Provider;

public final class DocumentProcessorFactory implements Factory<DocumentComposerSelector> {

    private final Provider<BatteryStatus> deviceUtilsProvider;
    private final Provider<OcrEngine> ocrComposerProvider;
    private final Provider<PdfComposer> simpleComposerProvider;
    private final Provider<JpegPageComposer> jpegComposerProvider;

    public DocumentProcessorFactory(Provider<BatteryStatus> deviceUtilsProvider,
            Provider<OcrEngine> ocrComposerProvider,
            Provider<PdfComposer> simpleComposerProvider,
            Provider<JpegPageComposer> jpegComposerProvider) {
        this.deviceUtilsProvider = deviceUtilsProvider;
        this.ocrComposerProvider = ocrComposerProvider;
        this.simpleComposerProvider = simpleComposerProvider;
        this.jpegComposerProvider = jpegComposerProvider;
    }

    /**
     * Static counterpart of the constructor, taking the same four providers.
     */
    public static DocumentProcessorFactory create(Provider<BatteryStatus> deviceUtilsProvider,
            Provider<OcrEngine> ocrComposerProvider,
            Provider<PdfComposer> simpleComposerProvider,
            Provider<JpegPageComposer> jpegComposerProvider) {
        return new DocumentProcessorFactory(deviceUtilsProvider, ocrComposerProvider, simpleComposerProvider, jpegComposerProvider);
    }

    /**
     * Builds a selector from ready instances, and get uses it after resolving the providers. The
     * argument order must match the selector's constructor.
     */
    public static DocumentComposerSelector newInstance(BatteryStatus deviceUtils, OcrEngine ocrComposer, PdfComposer simpleComposer, JpegPageComposer jpegComposer) {
        return new DocumentComposerSelector(deviceUtils, ocrComposer, simpleComposer, jpegComposer);
    }

    @Override
    public DocumentComposerSelector get() {
        // Each call asks every provider again and builds a new selector, with no caching here;
        // whether the parts are shared depends on how the providers are scoped.
        return newInstance(deviceUtilsProvider.get(), ocrComposerProvider.get(), simpleComposerProvider.get(), jpegComposerProvider.get());
    }
}
