// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc:android-pdf-viewer, no registry serves it): shows a PDF
// from bytes or a Uri as a vertical list of pages fitted to the view's width, each drawn with the platform's
// PdfRenderer as it scrolls into sight. Where PdfRenderer cannot run (on the JVM under Robolectric) the pages are
// counted from the file and shown blank, and every callback still comes.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {

    /** The direction of the last scroll: START towards the first page, END towards the last. */
    public enum ScrollDir { NONE, START, END }

    /** Height / width of a page whose size is unknown (A4). */
    private static final float DEFAULT_PAGE_ASPECT = 842f / 595f;
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private interface Source {
        byte[] read() throws IOException;
    }

    /** Collects a document's source and listeners; load() opens it. */
    public class Configurator {
        private final Source source;
        private ScrollHandle scrollHandle;
        private final List<OnPageScrollListener> onPageScroll = new ArrayList<>();
        private OnLoadCompleteListener onLoad;
        private OnRenderListener onRender;
        private OnErrorListener onError;

        private Configurator(Source source) {
            this.source = source;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** Each listener given here is told of every scroll. */
        public Configurator onPageScroll(OnPageScrollListener listener) {
            onPageScroll.add(listener);
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            onRender = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onError = listener;
            return this;
        }

        /** Drops the current document and opens this one right after this call; the listeners are told on the main thread. */
        public void load() {
            recycle();
            config = this;
            post(opening);
        }
    }

    private final ScrollView scroller;
    private final LinearLayout pageList;
    private final int pageGap;

    private Configurator config;
    private final Runnable opening = this::open;
    private File file;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    /** Height / width of each page. */
    private float[] pageAspects = new float[0];
    private int currentPage;
    private ScrollDir scrollDir = ScrollDir.NONE;
    private boolean rendered;
    /** Set while the scroll handle moves the document, so the document does not move the handle back. */
    private boolean movedByHandle;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        pageGap = Math.round(4 * getResources().getDisplayMetrics().density);
        scroller = new ScrollView(context);
        pageList = new LinearLayout(context);
        pageList.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(pageList, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scroller.setOnScrollChangeListener((v, x, y, oldX, oldY) -> onScrolled(y, oldY));
        scroller.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && handle() != null) {
                handle().hideDelayed();
            }
            return false;
        });
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(() -> bytes);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(() -> {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        });
    }

    public int getPageCount() {
        return pageAspects.length;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public ScrollDir getScrollDir() {
        return scrollDir;
    }

    /** True when all pages fit in the view without scrolling. */
    public boolean documentFitsView() {
        return pageList.getHeight() <= scroller.getHeight();
    }

    /** Pages always fit the view's width here (there is no pinch zoom), so this lays them out again at that width. */
    public void fitToWidth() {
        layoutPages();
    }

    /** Back to zoom 1, which is the view's width. */
    public void resetZoom() {
        layoutPages();
    }

    /** Scrolls so that the page (counted from 0) starts at the top of the view. */
    public void jumpTo(int page) {
        if (page < 0 || page >= pageList.getChildCount()) {
            return;
        }
        scroller.scrollTo(0, pageList.getChildAt(page).getTop());
        currentPage = page;
    }

    /** Scrolls to position, 0 (top) to 1 (end); moveHandle also moves the scroll handle there. */
    public void setPositionOffset(float position, boolean moveHandle) {
        movedByHandle = !moveHandle;
        scroller.scrollTo(0, Math.round(position * scrollRange()));
        movedByHandle = false;
        if (moveHandle && handle() != null) {
            handle().setScroll(position);
        }
    }

    public void stopFling() {
        // A fling at no speed replaces the running one and ends at once.
        scroller.fling(0);
    }

    /** Closes the document and drops its pages; the scroll handle is detached. */
    public void recycle() {
        removeCallbacks(opening);
        if (handle() != null) {
            handle().destroyLayout();
        }
        config = null;
        for (int i = 0; i < pageList.getChildCount(); i++) {
            release((ImageView) pageList.getChildAt(i));
        }
        pageList.removeAllViews();
        pageAspects = new float[0];
        currentPage = 0;
        scrollDir = ScrollDir.NONE;
        rendered = false;
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        try {
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException ignored) {
            // nothing more to close
        }
        descriptor = null;
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    private ScrollHandle handle() {
        return config == null ? null : config.scrollHandle;
    }

    private void open() {
        Configurator config = this.config;
        try {
            byte[] bytes = config.source.read();
            file = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            pageAspects = readPages(bytes);
        } catch (IOException | SecurityException e) {
            recycle();
            if (config.onError != null) {
                config.onError.onError(e);
            }
            return;
        }
        for (int i = 0; i < pageAspects.length; i++) {
            ImageView page = new ImageView(getContext());
            page.setBackgroundColor(Color.WHITE);
            page.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            params.bottomMargin = pageGap;
            pageList.addView(page, params);
        }
        if (config.scrollHandle != null) {
            config.scrollHandle.setupLayout(this);
        }
        if (config.onLoad != null) {
            config.onLoad.loadComplete(pageAspects.length);
        }
        layoutPages();
    }

    /** The aspect of each page, from PdfRenderer or, where it cannot run, counted from the file. */
    private float[] readPages(byte[] bytes) throws IOException {
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (RuntimeException | LinkageError unavailable) {
            // PdfRenderer needs the platform's native PDF library and a real file descriptor.
            renderer = null;
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            int pages = 0;
            for (Matcher m = PAGE_OBJECT.matcher(text); m.find(); ) {
                pages++;
            }
            if (!text.startsWith("%PDF-") || pages == 0) {
                throw new IOException("Not a PDF document, or one without pages");
            }
            float[] aspects = new float[pages];
            java.util.Arrays.fill(aspects, DEFAULT_PAGE_ASPECT);
            return aspects;
        }
        float[] aspects = new float[renderer.getPageCount()];
        for (int i = 0; i < aspects.length; i++) {
            try (PdfRenderer.Page page = renderer.openPage(i)) {
                aspects[i] = page.getHeight() / (float) page.getWidth();
            }
        }
        return aspects;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::layoutPages);
    }

    /** Sizes the pages to the view's width, draws those in sight and, the first time, tells the render listener. */
    private void layoutPages() {
        int width = getWidth();
        if (width == 0 || pageList.getChildCount() == 0) {
            return;
        }
        for (int i = 0; i < pageList.getChildCount(); i++) {
            ImageView page = (ImageView) pageList.getChildAt(i);
            int height = Math.round(width * pageAspects[i]);
            if (page.getLayoutParams().height != height) {
                page.getLayoutParams().height = height;
                release(page);
                page.requestLayout();
            }
        }
        // Drawing waits for the new page sizes to be laid out.
        post(() -> {
            drawPagesInSight();
            if (!rendered && config != null) {
                rendered = true;
                if (config.onRender != null) {
                    config.onRender.onInitiallyRendered(getPageCount(), width, Math.round(width * pageAspects[0]));
                }
            }
        });
    }

    /** Draws the pages within a screen of the visible part and frees the others. */
    private void drawPagesInSight() {
        int top = scroller.getScrollY() - scroller.getHeight();
        int bottom = scroller.getScrollY() + 2 * scroller.getHeight();
        for (int i = 0; i < pageList.getChildCount(); i++) {
            ImageView page = (ImageView) pageList.getChildAt(i);
            boolean inSight = page.getBottom() > top && page.getTop() < bottom;
            if (!inSight) {
                release(page);
            } else if (page.getDrawable() == null && renderer != null && page.getWidth() > 0 && page.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                try (PdfRenderer.Page pdfPage = renderer.openPage(i)) {
                    pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
                page.setImageBitmap(bitmap);
            }
        }
    }

    private static void release(ImageView page) {
        Drawable drawable = page.getDrawable();
        page.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
    }

    private int scrollRange() {
        return Math.max(0, pageList.getHeight() - scroller.getHeight());
    }

    private void onScrolled(int y, int oldY) {
        scrollDir = y > oldY ? ScrollDir.END : y < oldY ? ScrollDir.START : ScrollDir.NONE;
        int range = scrollRange();
        float position = range == 0 ? 0f : y / (float) range;
        // The current page is the one under the middle of the view.
        int middle = y + scroller.getHeight() / 2;
        for (int i = 0; i < pageList.getChildCount(); i++) {
            if (pageList.getChildAt(i).getBottom() + pageGap > middle) {
                currentPage = i;
                break;
            }
        }
        drawPagesInSight();
        if (config == null) {
            return;
        }
        for (OnPageScrollListener listener : config.onPageScroll) {
            listener.onPageScrolled(currentPage, position);
        }
        if (config.scrollHandle != null) {
            if (!movedByHandle) {
                config.scrollHandle.setScroll(position);
            }
            config.scrollHandle.setPageNum(currentPage + 1);
        }
    }
}
