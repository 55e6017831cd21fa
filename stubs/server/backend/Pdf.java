// Backend stand-in (stubs/server): writes a document's aggregate PDF, one page per uploaded JPEG page (embedded as
// is, DCTDecode), or a single text page with the document's title when it has no image pages.
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Pdf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<Integer> offsets = new ArrayList<>();

    static byte[] write(List<byte[]> jpegs, String title) {
        Pdf pdf = new Pdf();
        int pages = Math.max(1, jpegs.size());
        pdf.text("%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(3 + 3 * i).append(" 0 R ");
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.object("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            int page = 3 + 3 * i;
            if (jpegs.isEmpty()) {
                String content = "BT /F1 18 Tf 56 770 Td (" + title.replaceAll("[()\\\\]", "\\\\$0") + ") Tj ET";
                pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (page + 1)
                        + " 0 R /Resources << /Font << /F1 " + (page + 2) + " 0 R >> >> >>");
                pdf.stream("", content.getBytes(StandardCharsets.ISO_8859_1));
                pdf.object("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
            } else {
                int[] size = jpegSize(jpegs.get(i));
                String colors = size[2] == 1 ? "/DeviceGray" : size[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
                pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1] + "] /Contents "
                        + (page + 1) + " 0 R /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> >>");
                pdf.stream("", ("q " + size[0] + " 0 0 " + size[1] + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.ISO_8859_1));
                pdf.stream("/Type /XObject /Subtype /Image /Width " + size[0] + " /Height " + size[1] + " /ColorSpace "
                        + colors + " /BitsPerComponent 8 /Filter /DCTDecode ", jpegs.get(i));
            }
        }
        int xref = pdf.out.size();
        pdf.text("xref\n0 " + (pdf.offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : pdf.offsets) pdf.text(String.format("%010d 00000 n \n", offset));
        pdf.text("trailer\n<< /Size " + (pdf.offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return pdf.out.toByteArray();
    }

    /** Width, height and colour components from the JPEG's start-of-frame segment. */
    static int[] jpegSize(byte[] jpeg) {
        int i = 2;
        while (i + 9 < jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            int length = ((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF);
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                int height = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
                int width = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
                return new int[] {width, height, jpeg[i + 9] & 0xFF};
            }
            i += 2 + length;
        }
        throw BackendServer.badRequest("A page is not a readable JPEG");
    }

    private void object(String body) {
        offsets.add(out.size());
        text(offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private void stream(String dictionary, byte[] data) {
        offsets.add(out.size());
        text(offsets.size() + " 0 obj\n<< " + dictionary + "/Length " + data.length + " >>\nstream\n");
        out.write(data, 0, data.length);
        text("\nendstream\nendobj\n");
    }

    private void text(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
