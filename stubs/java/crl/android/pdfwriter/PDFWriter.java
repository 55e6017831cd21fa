// Stand-in for the PDF writer library crl.android.pdfwriter (no registry serves it), written from its caller
// app/document/compose/PdfComposer.kt: pages of a given size, each showing one JPEG file, written as a PDF 1.4 file.
package crl.android.pdfwriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PDFWriter {

    private static final class Page {
        final int width;
        final int height;
        final List<String> drawing = new ArrayList<>();
        final List<Integer> images = new ArrayList<>();

        Page(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Encoded image streams (JPEG files embedded as they are, with DCTDecode). */
    private final List<byte[]> imageObjects = new ArrayList<>();
    private final List<Page> pages = new ArrayList<>();

    public PDFWriter() {
    }

    /** Starts a page of width x height points; later images go on it. */
    public void newPage(int width, int height) {
        pages.add(new Page(width, height));
    }

    /**
     * Draws the JPEG file at jpegPath over width x height points from the page's lower left corner, turned by
     * rotation degrees (a multiple of 90) about the centre of that box.
     */
    public void addImage(int width, int height, int rotation, String jpegPath) throws IOException {
        if (pages.isEmpty()) {
            throw new IllegalStateException("newPage must come before addImage");
        }
        byte[] jpeg = Files.readAllBytes(new File(jpegPath).toPath());
        int[] info = jpegInfo(jpeg);
        String colorSpace = info[2] == 1 ? "/DeviceGray" : info[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
        String header = "<< /Type /XObject /Subtype /Image /Width " + info[0] + " /Height " + info[1]
                + " /ColorSpace " + colorSpace + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length
                + " >>\nstream\n";
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        object.write(ascii(header));
        object.write(jpeg);
        object.write(ascii("\nendstream"));
        imageObjects.add(object.toByteArray());

        Page page = pages.get(pages.size() - 1);
        int name = imageObjects.size();
        page.images.add(name);
        // Turned boxes keep their centre; a quarter turn draws the image width x height but swapped on the page.
        int turns = ((rotation / 90) % 4 + 4) % 4;
        double cos = new double[] {1, 0, -1, 0}[turns];
        double sin = new double[] {0, 1, 0, -1}[turns];
        double w = turns % 2 == 0 ? width : height;
        double h = turns % 2 == 0 ? height : width;
        double cx = width / 2.0;
        double cy = height / 2.0;
        // Image space is the unit square: scale it to w x h, centre it on the origin, turn it, move it to the centre.
        double a = cos * w, b = sin * w, c = -sin * h, d = cos * h;
        double e = cx - (a + c) / 2, f = cy - (b + d) / 2;
        page.drawing.add(String.format(java.util.Locale.ROOT, "q %.3f %.3f %.3f %.3f %.3f %.3f cm /Im%d Do Q",
                a, b, c, d, e, f, name));
    }

    /** Writes the document: catalog, page tree, pages with their contents, and the images. */
    public void writeToStream(OutputStream out) throws IOException {
        // Object numbers: 1 catalog, 2 page tree, then each page and its contents, then the images.
        int firstImage = 3 + 2 * pages.size();
        List<byte[]> objects = new ArrayList<>();
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 2 * i).append(" 0 R ");
        }
        objects.add(ascii("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>"));
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            StringBuilder images = new StringBuilder();
            for (int name : page.images) {
                images.append("/Im").append(name).append(' ').append(firstImage + name - 1).append(" 0 R ");
            }
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.width + " " + page.height
                    + "] /Resources << /XObject << " + images + ">> >> /Contents " + (4 + 2 * i) + " 0 R >>"));
            String content = String.join("\n", page.drawing);
            objects.add(ascii("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"));
        }
        objects.addAll(imageObjects);

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(ascii("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.size();
            pdf.write(ascii((i + 1) + " 0 obj\n"));
            pdf.write(objects.get(i));
            pdf.write(ascii("\nendobj\n"));
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            table.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        pdf.write(ascii(table.toString()));
        pdf.writeTo(out);
    }

    /** Width, height and colour components from the JPEG's start-of-frame segment. */
    private static int[] jpegInfo(byte[] jpeg) throws IOException {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new IOException("Not a JPEG file");
        }
        int i = 2;
        while (i + 9 < jpeg.length) {
            if ((jpeg[i] & 0xFF) != 0xFF) {
                throw new IOException("Broken JPEG segment");
            }
            int marker = jpeg[i + 1] & 0xFF;
            int length = ((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF);
            // SOF0..SOF15 carry the frame size; C4 (DHT), C8 (JPG) and CC (DAC) share the range but are not frames.
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                int height = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
                int width = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
                return new int[] {width, height, jpeg[i + 9] & 0xFF};
            }
            i += 2 + length;
        }
        throw new IOException("No JPEG frame header");
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
