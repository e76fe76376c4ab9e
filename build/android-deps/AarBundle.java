/*
 * Turns a folder of Android library archives into compiled classes and merged resources. The main
 * method unpacks every archive, calling unzipClasses for each nested jar and rewriteForAapt1 for
 * each unpacked res tree. It then runs aapt once over all resource dirs, reads aapt's R.txt into a
 * table keyed by type and name, and passes that table to writeR for each library package. Order
 * matters: writeR needs aapt's R.txt, and javac runs last over both aapt's and writeR's sources in
 * r-src.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step of build/android-deps, run as a single-file program:
 * java AarBundle.java TARGET SRC_MAIN FRAMEWORK_APK EXTRA_PACKAGES
 * Unpacks each AAR of TARGET/aars (classes into TARGET/classes, res into TARGET/aar-res), runs
 * aapt once over SRC_MAIN/res and the AARs' res, writes R for the project's packages and, with
 * just the symbols of its R.txt, for each AAR's package, and compiles R into TARGET/classes.
 */
public class AarBundle {
    /**
     * Finds the first package="..." attribute in raw manifest text without parsing XML; group 1 is
     * the package name. It is used for both the library manifests and the project's own manifest.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path srcMain = Path.of(args[1]);
        String frameworkApk = args[2];
        String extraPackages = args[3];
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path gen = target.resolve("r-src");
        Path symbols = target.resolve("r-symbols");
        // aar-res and r-src are rebuilt on each run, so resources and R sources from an archive
        // that has since been removed never reach aapt or javac. classes is kept, and files
        // written into it replace same-named ones.
        deleteTree(aarRes);
        deleteTree(gen);
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);

        // Keyed by package in sorted order, so R files are written in a stable order. Archives
        // that declare the same package add to one list, and writeR drops the repeated
        // declarations.
        Map<String, List<String>> symbolsByPackage = new TreeMap<>();
        List<Path> resDirs = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting fixes the order of the -S dirs passed to aapt, and fixes which archive's
            // class file is written last when two archives hold the same path.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // For example, core.aar unpacks its resources into aar-res/core.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = aarRes.resolve(name);
            String manifest = null;
            List<String> rTxt = null;
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                // Each entry is read once, straight from the open stream, so the branches below
                // consume the current entry's bytes and the order of entries inside the archive
                // does not matter.
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // classes.jar and every jar under libs/ are unpacked into the same classes
                    // dir. The nested jar is read from the outer stream in place.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipClasses(zip, classes);
                    } else if (n.startsWith("res/")) {
                        // Drops the 4-character "res/" prefix: res/values/values.xml becomes
                        // aar-res/core/values/values.xml.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                    } else if (n.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                    } else if (n.equals("R.txt")) {
                        // Kept as text lines in the form "type kind name value"; writeR later
                        // splits them into four fields.
                        rTxt = new String(zip.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
                    }
                }
            }
            // Only an archive that held at least one res file has this dir, so archives without
            // resources add no -S argument.
            if (Files.isDirectory(res)) {
                rewriteForAapt1(res);
                resDirs.add(res);
            }
            // An R class is written for a library package only if its manifest names a package and
            // its R.txt has lines.
            if (manifest != null && rTxt != null && !rTxt.isEmpty()) {
                Matcher m = PACKAGE.matcher(manifest);
                if (m.find()) {
                    symbolsByPackage.computeIfAbsent(m.group(1), k -> new ArrayList<>()).addAll(rTxt);
                }
            }
        }

        // -m creates package dirs under -J, --auto-add-overlay lets later -S dirs add new
        // resources, and --extra-packages makes aapt write the same full R for each
        // colon-separated package.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", "21",
                "-M", srcMain.resolve("AndroidManifest.xml").toString(), "-I", frameworkApk,
                "-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--extra-packages", extraPackages));
        if (Files.isDirectory(srcMain.resolve("assets"))) {
            aapt.addAll(List.of("-A", srcMain.resolve("assets").toString()));
        }
        // The project's res is added before any archive's res. In aapt, the first match among -S
        // dirs, read left to right, takes precedence.
        if (Files.isDirectory(srcMain.resolve("res"))) {
            aapt.addAll(List.of("-S", srcMain.resolve("res").toString()));
        }
        for (Path res : resDirs) {
            aapt.addAll(List.of("-S", res.toString()));
        }
        // inheritIO shows aapt's output on the build console. A nonzero exit stops the run before
        // any R is written.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Maps "type name" to aapt's full line. For example, "int string ok 0x7f0b0042" splits
        // into four fields, giving the key "string ok". If a key repeats, the later line replaces
        // the earlier one.
        Map<String, String> merged = new LinkedHashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) merged.put(f[1] + " " + f[2], line);
        }
        // aapt has already written a full R for the project's package and the extra packages.
        // writeR skips them because a second R.java at the same path would replace aapt's with a
        // subset.
        List<String> ownPackages = new ArrayList<>(List.of(extraPackages.split(":")));
        Matcher own = PACKAGE.matcher(Files.readString(srcMain.resolve("AndroidManifest.xml")));
        if (own.find()) ownPackages.add(own.group(1));
        for (Map.Entry<String, List<String>> e : symbolsByPackage.entrySet()) {
            if (!ownPackages.contains(e.getKey())) {
                writeR(gen, e.getKey(), e.getValue(), merged);
            }
        }

        // -d classes puts the compiled R classes beside the unpacked library classes.
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8"));
        try (Stream<Path> s = Files.walk(gen)) {
            s.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        // Runs the compiler in-process. Null streams mean the compiler uses System in, out and
        // err.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on R");
        }
    }

    /** Unpacks the class files of the jar that the stream is positioned on. */
    private static void unzipClasses(InputStream jar, Path classes) throws IOException {
        // Not closed here, because closing a ZipInputStream closes the stream beneath it, which
        // would end the loop over the outer archive.
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String n = e.getName();
            // Skips directories, the jar manifest, signature files and module-info.class. Each jar
            // may carry these at the same path in the shared classes dir.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")
                    || n.endsWith("module-info.class")) continue;
            // A class at a path that an earlier jar already wrote replaces that file.
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** aapt2-era syntax that aapt v1 rejects, rewritten in the unpacked copy. */
    private static void rewriteForAapt1(Path res) throws IOException {
        List<Path> xmls;
        // Paths are collected before any file is rewritten, so no file is changed while the walk
        // is still open.
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(f -> f.toString().endsWith(".xml")).toList();
        }
        for (Path f : xmls) {
            // The parent dir's name selects the rules. For example, values-v21 matches "values".
            String dir = f.getParent().getFileName().toString();
            String text = Files.readString(f);
            String out = text;
            if (dir.startsWith("values")) {
                // <id name="foo"/> becomes <item type="id" name="foo"/>.
                out = out.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // This line and the next drop format from an attr that names an android:
                // attribute, whichever order the two attributes appear in. For example, <attr
                // format="color" name="android:textColor"> becomes <attr
                // name="android:textColor">.
                out = out.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                out = out.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            } else if (dir.startsWith("layout")) {
                // "@id/x" becomes "@+id/x", so the id is declared where the layout uses it.
                out = out.replace("\"@id/", "\"@+id/");
            }
            // Only files whose text changed are written back.
            if (!out.equals(text)) Files.writeString(f, out);
        }
    }

    /** R for an AAR's package: the symbols of its R.txt, at the ids of the merged table. */
    private static void writeR(Path gen, String pkg, List<String> rTxt, Map<String, String> merged)
            throws IOException {
        // A TreeMap keyed by type, so the nested classes of R come out in sorted order.
        Map<String, List<String>> byType = new TreeMap<>();
        for (String line : rTxt) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            // Looks up the symbol by type and name in aapt's merged table. Symbols that aapt did
            // not produce are dropped.
            String m = merged.get(f[1] + " " + f[2]);
            if (m == null) continue;
            // The kind and value come from the merged line, not from the library's own line, so
            // the ids match resources.ap_. For example, the library line "int string ok
            // 0x7f010001" and the merged line "int string ok 0x7f0b0042" give "ok = 0x7f0b0042".
            String[] mf = m.split(" ", 4);
            // For arrays, "{ 0x7f010000, 0x7f010001 }" becomes "{0x7f010000, 0x7f010001}".
            String decl = mf[0].equals("int[]")
                    ? "public static final int[] " + mf[2] + " = " + mf[3].replace("{ ", "{").replace(" }", "}") + ";"
                    : "public static final int " + mf[2] + " = " + mf[3] + ";";
            List<String> list = byType.computeIfAbsent(f[1], k -> new ArrayList<>());
            // Drops declarations that are already listed, which happens when several archives
            // share a package or an R.txt repeats a line.
            if (!list.contains(decl)) list.add(decl);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> e : byType.entrySet()) {
            sb.append("  public static final class ").append(e.getKey()).append(" {\n");
            for (String d : e.getValue()) sb.append("    ").append(d).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        // The package maps to a path: com.example.lib becomes r-src/com/example/lib/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Deepest paths come first, so each directory is already empty when it is deleted. For
            // example, a/b/c.xml (three names) goes before a/b (two names).
            for (Path p : s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                Files.delete(p);
            }
        }
    }
}
