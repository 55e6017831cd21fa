// Backend stand-in (stubs/server): writes a document's aggregate PDF from its uploaded pages, each taken by its bytes
// whatever its label: a JPEG is one page (embedded as is, DCTDecode), a PDF joins with its page tree under the
// document's (its objects renumbered; read as written without object streams); a single text page with the document's
// title when it has neither.
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Pdf {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern REFERENCE = Pattern.compile("\\b(\\d+)\\s+\\d+\\s+R\\b");
    private static final Pattern PAGE_TREE = Pattern.compile("/Type\\s*/Pages(?![a-zA-Z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<Integer> offsets = new ArrayList<>();

    static byte[] write(List<byte[]> files, String title) {
        Pdf pdf = new Pdf();
        List<byte[]> pages = new ArrayList<>();
        for (byte[] file : files) if (isPdf(file) || file.length > 2 && file[0] == (byte) 0xFF && file[1] == (byte) 0xD8) pages.add(file);
        if (pages.isEmpty()) pages.add(null);
        pdf.text("%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        int count = 0;
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.offsets.add(0); // the page tree, written last, when its kids are known
        for (byte[] file : pages) {
            int page = pdf.offsets.size() + 1;
            if (file == null) {
                String content = "BT /F1 18 Tf 56 770 Td (" + title.replaceAll("[()\\\\]", "\\\\$0") + ") Tj ET";
                pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (page + 1)
                        + " 0 R /Resources << /Font << /F1 " + (page + 2) + " 0 R >> >> >>");
                pdf.stream("", content.getBytes(StandardCharsets.ISO_8859_1));
                pdf.object("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
            } else if (isPdf(file)) {
                count += pdf.join(file, kids);
                continue;
            } else {
                int[] size = jpegSize(file);
                String colors = size[2] == 1 ? "/DeviceGray" : size[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
                pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1] + "] /Contents "
                        + (page + 1) + " 0 R /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> >>");
                pdf.stream("", ("q " + size[0] + " 0 0 " + size[1] + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.ISO_8859_1));
                pdf.stream("/Type /XObject /Subtype /Image /Width " + size[0] + " /Height " + size[1] + " /ColorSpace "
                        + colors + " /BitsPerComponent 8 /Filter /DCTDecode ", file);
            }
            kids.append(page).append(" 0 R ");
            count++;
        }
        pdf.offsets.set(1, pdf.out.size());
        pdf.text("2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>\nendobj\n");
        int xref = pdf.out.size();
        pdf.text("xref\n0 " + (pdf.offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : pdf.offsets) pdf.text(String.format("%010d 00000 n \n", offset));
        pdf.text("trailer\n<< /Size " + (pdf.offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return pdf.out.toByteArray();
    }

    static boolean isPdf(byte[] file) {
        return new String(file, 0, Math.min(5, file.length), StandardCharsets.ISO_8859_1).equals("%PDF-");
    }

    /** Adds the objects of a PDF, renumbered, its page tree (the one without a parent) to [kids]; its page count. */
    private int join(byte[] file, StringBuilder kids) {
        Map<String, Integer> numbers = new HashMap<>();
        List<String> bodies = new ArrayList<>();
        for (Matcher m = OBJECT.matcher(new String(file, StandardCharsets.ISO_8859_1)); m.find(); bodies.add(m.group(2))) {
            numbers.put(m.group(1), offsets.size() + 1 + bodies.size()); // a later object of the same number replaces it
        }
        int pages = 0;
        for (String body : bodies) {
            int stream = body.contains("stream") ? body.indexOf("stream") : body.length();
            String dictionary = REFERENCE.matcher(body.substring(0, stream))
                    .replaceAll(r -> numbers.containsKey(r.group(1)) ? numbers.get(r.group(1)) + " 0 R" : "null");
            Matcher count = COUNT.matcher(dictionary);
            if (PAGE_TREE.matcher(dictionary).find() && !dictionary.contains("/Parent") && count.find()) {
                kids.append(offsets.size() + 1).append(" 0 R ");
                pages += Integer.parseInt(count.group(1));
                dictionary = dictionary.replaceFirst("<<", "<< /Parent 2 0 R ");
            }
            object(dictionary + body.substring(stream));
        }
        return pages;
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
