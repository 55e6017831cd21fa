// Run by exec-maven-plugin in generate-sources (java single-file source launch, JDK 11+).
// Makes AAR dependencies usable in a plain Maven build:
//   1. unzips each AAR (listed, in Maven's resolution order, by dependency:build-classpath),
//   2. rewrites the few aapt2-only constructs that Debian's aapt 10 (aapt1) rejects,
//   3. extracts classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test-only AARs),
//   4. runs aapt package: app res first (highest priority), then every AAR res/ as overlay (--auto-add-overlay);
//      writes the app's R.java + R.txt and the resource APK that Robolectric loads (android_resource_apk),
//   5. writes an R class for every AAR whose R.txt is non-empty: the symbols of that R.txt with the final ids;
//      the project's own packages that import an R of their own get the app's R (aapt --extra-packages).
// Args: key=value pairs, see main().
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
  static Map<String, String> a = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path work = Paths.get(a.get("work"));                 // target/aar
    Path classes = Paths.get(a.get("classes"));           // target/classes
    Path testClasses = Paths.get(a.get("testClasses"));   // target/test-classes
    List<Path> main = readList(Paths.get(a.get("mainList")));
    List<Path> test = readList(Paths.get(a.get("testList")));

    List<String> resArgs = new ArrayList<>();
    Map<String, Path> rTxtByPackage = new LinkedHashMap<>();
    for (Path aar : main) {
      Path dir = unpack(aar, work.resolve("main"));
      extractJars(dir, classes);
      Path res = dir.resolve("res");
      if (Files.isDirectory(res)) { fixResForAapt1(res); resArgs.add("-S"); resArgs.add(res.toString()); }
      Path rTxt = dir.resolve("R.txt");
      if (Files.exists(rTxt) && Files.size(rTxt) > 0) rTxtByPackage.put(manifestPackage(dir.resolve("AndroidManifest.xml")), rTxt);
    }
    for (Path aar : test) extractJars(unpack(aar, work.resolve("test")), testClasses);

    Path gen = Paths.get(a.get("gen"));
    Files.createDirectories(gen);
    List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors",
        "-M", a.get("manifest"), "-I", a.get("framework"), "-J", gen.toString(), "-F", a.get("apk"),
        "--output-text-symbols", work.toString()));
    if (a.containsKey("extraPackages") && !a.get("extraPackages").isEmpty()) { cmd.add("--extra-packages"); cmd.add(a.get("extraPackages")); }
    if (a.containsKey("minSdk")) { cmd.add("--min-sdk-version"); cmd.add(a.get("minSdk")); }
    if (a.containsKey("targetSdk")) { cmd.add("--target-sdk-version"); cmd.add(a.get("targetSdk")); }
    Path assets = Paths.get(a.get("assets"));
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    cmd.add("-S"); cmd.add(a.get("res"));
    cmd.addAll(resArgs);
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) { System.err.println("aapt failed (" + rc + "): " + String.join(" ", cmd)); System.exit(rc); }
    // R classes for the libraries: only the symbols each AAR's R.txt lists, with the final ids of the app's R.txt
    // (like AGP; much less for javac than aapt --extra-packages, which copies the whole table into every package).
    Map<String, String> finalIds = new HashMap<>();
    for (String line : Files.readAllLines(work.resolve("R.txt"))) {
      String[] t = line.split(" ", 4);
      if (t.length == 4) finalIds.put(t[1] + " " + t[2], t[3]);
    }
    for (Map.Entry<String, Path> e : rTxtByPackage.entrySet()) writeLibraryR(e.getKey(), e.getValue(), finalIds, gen);
  }

  static void writeLibraryR(String pkg, Path libRTxt, Map<String, String> finalIds, Path gen) throws IOException {
    Map<String, StringBuilder> byType = new TreeMap<>();
    for (String line : Files.readAllLines(libRTxt)) {
      String[] t = line.split(" ", 4);
      if (t.length < 3) continue;
      String value = finalIds.get(t[1] + " " + t[2]);
      if (value == null) continue;   // not in the final table (e.g. resource removed in a newer dependency)
      String decl = t[0].equals("int[]") ? "public static final int[] " + t[2] + " = " + value + ";\n"
                                          : "public static final int " + t[2] + " = " + value + ";\n";
      byType.computeIfAbsent(t[1], k -> new StringBuilder()).append("    ").append(decl);
    }
    StringBuilder src = new StringBuilder("/* generated from R.txt by tools/AarPrep.java */\npackage " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet())
      src.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n").append(e.getValue()).append("  }\n");
    src.append("}\n");
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, src.toString(), StandardCharsets.UTF_8);
  }

  static List<Path> readList(Path f) throws IOException {
    if (!Files.exists(f)) return List.of();
    String s = Files.readString(f).trim();
    if (s.isEmpty()) return List.of();
    return Arrays.stream(s.split(Pattern.quote(File.pathSeparator))).map(Paths::get).collect(Collectors.toList());
  }

  /** Unzips foo-1.0.aar to <into>/foo-1.0/, unless already done for this exact file. */
  static Path unpack(Path aar, Path into) throws IOException {
    String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
    Path dir = into.resolve(name);
    Path stamp = dir.resolve(".unpacked");
    if (Files.exists(stamp)) return dir;
    deleteTree(dir);
    Files.createDirectories(dir);
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path out = dir.resolve(e.getName()).normalize();
        if (!out.startsWith(dir)) throw new IOException("bad entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Files.createFile(stamp);
    return dir;
  }

  static void extractJars(Path aarDir, Path dest) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
    Path libs = aarDir.resolve("libs");
    if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) { s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add); }
    for (Path jar : jars) {
      try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
          if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
          Path out = dest.resolve(e.getName()).normalize();
          if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
          Files.createDirectories(out.getParent());
          Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  // aapt1 (Debian aapt 10) rejects some things that AGP/aapt2 put into AARs:
  static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");                       // <id name=x/>  -> <item type="id" .../>
  static final Pattern ANDROID_ATTR_FMT = Pattern.compile("<attr (format=\"[^\"]*\" )?name=\"(android:[^\"]+)\"( format=\"[^\"]*\")?"); // format on android:* attrs
  static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">(-?[0-9.]+%p?)</dimen>"); // 30% dimens (material 1.6)
  static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

  static void fixResForAapt1(Path res) throws IOException {
    int maxApi = Integer.parseInt(a.getOrDefault("maxResApi", "29"));
    List<Path> dirs;
    try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).collect(Collectors.toList()); }
    for (Path d : dirs) {
      Matcher m = VERSION_QUALIFIER.matcher(d.getFileName().toString());
      if (m.find() && Integer.parseInt(m.group(1)) > maxApi) { deleteTree(d); continue; }   // e.g. values-v31 -> @android:color/system_* unknown at API 29
      boolean values = d.getFileName().toString().startsWith("values");
      List<Path> files;
      try (Stream<Path> s = Files.list(d)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
      for (Path f : files) {
        String x = Files.readString(f, StandardCharsets.UTF_8), y;
        if (values) {
          y = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
          y = ANDROID_ATTR_FMT.matcher(y).replaceAll("<attr name=\"$2\"");
          y = FRACTION_DIMEN.matcher(y).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        } else {
          y = x.replace("\"@id/", "\"@+id/");   // aapt1 does not allow forward references to ids declared later in the file
        }
        if (!y.equals(x)) Files.writeString(f, y, StandardCharsets.UTF_8);
      }
    }
  }

  static final Pattern PACKAGE = Pattern.compile("\\spackage=\"([^\"]+)\"");
  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = PACKAGE.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
    if (!m.find()) throw new IOException("no package in " + manifest);
    return m.group(1);
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }
}
