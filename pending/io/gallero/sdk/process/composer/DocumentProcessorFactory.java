package io.gallero.sdk.process.composer;

import g.l.g_2;

import app.document.compose.JpegPageComposer;
import app.document.compose.PdfComposer;
import app.ocr.engine.OcrEngine;
import app.battery.BatteryStatus;

import l.b.c_2;

/**
 * Builds a new DocumentComposerSelector from four providers, one per dependency.
 */
public final class DocumentProcessorFactory implements g_2<DocumentComposerSelector> {

    private final c_2<BatteryStatus> deviceUtilsProvider;
    private final c_2<OcrEngine> ocrComposerProvider;
    private final c_2<PdfComposer> simpleComposerProvider;
    private final c_2<JpegPageComposer> jpegComposerProvider;

    public DocumentProcessorFactory(c_2<BatteryStatus> deviceUtilsProvider,
            c_2<OcrEngine> ocrComposerProvider,
            c_2<PdfComposer> simpleComposerProvider,
            c_2<JpegPageComposer> jpegComposerProvider) {
        this.deviceUtilsProvider = deviceUtilsProvider;
        this.ocrComposerProvider = ocrComposerProvider;
        this.simpleComposerProvider = simpleComposerProvider;
        this.jpegComposerProvider = jpegComposerProvider;
    }

    /**
     * Same as the constructor. The argument order must match the one newInstance passes on.
     */
    public static DocumentProcessorFactory create(c_2<BatteryStatus> deviceUtilsProvider,
            c_2<OcrEngine> ocrComposerProvider,
            c_2<PdfComposer> simpleComposerProvider,
            c_2<JpegPageComposer> jpegComposerProvider) {
        return new DocumentProcessorFactory(deviceUtilsProvider, ocrComposerProvider, simpleComposerProvider, jpegComposerProvider);
    }

    /**
     * Builds a selector directly from ready instances, without providers.
     */
    public static DocumentComposerSelector newInstance(BatteryStatus deviceUtils, OcrEngine ocrComposer, PdfComposer simpleComposer, JpegPageComposer jpegComposer) {
        return new DocumentComposerSelector(deviceUtils, ocrComposer, simpleComposer, jpegComposer);
    }

    /**
     * Every call pulls fresh values from all four providers and returns a new selector. Nothing is
     * cached.
     */
    @Override
    public DocumentComposerSelector get() {
        return newInstance(deviceUtilsProvider.get(), ocrComposerProvider.get(), simpleComposerProvider.get(), jpegComposerProvider.get());
    }
}
