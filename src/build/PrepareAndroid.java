import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin, "java PrepareAndroid.java ...", JDK 11+ source
 * launcher) before compilation. Maven resolves AARs but cannot unpack them (plexus-archiver has no
 * 'aar' unarchiver) nor put them on a class path, so for every AAR that maven-dependency-plugin
 * copied into --aars / --test-aars this:
 *
 * <ol>
 *   <li>unpacks res/, AndroidManifest.xml, R.txt into --work/&lt;aar name&gt;/;
 *   <li>unpacks the classes of its classes.jar (and libs/*.jar) into --classes (main AARs) or
 *       --test-classes (test-only AARs such as androidx.test:monitor);
 *   <li>runs Debian's aapt once: app res first, each AAR's res/ as an overlay, R.java for the app
 *       and for every library package whose classes read their own R class (--extra-packages), and
 *       the binary resource APK that Robolectric loads (android_resource_apk), with --assets in it.
 * </ol>
 */
public class PrepareAndroid {

    public static void main(String[] argv) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; i + 1 < argv.length; i += 2) {
            options.put(argv[i].replaceFirst("^--", ""), argv[i + 1]);
        }
        Path work = Paths.get(req(options, "work"));
        Path classes = Paths.get(req(options, "classes"));
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(Paths.get(req(options, "res")));
        TreeSet<String> extraPackages = new TreeSet<>();

        for (Path aar : list(Paths.get(req(options, "aars")))) {
            Path dir = unpackAar(aar, work, classes);
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res"));
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg != null && readsOwnR(aar, pkg)) {
                extraPackages.add(pkg);
            }
        }
        if (options.containsKey("test-aars")) {
            Path testClasses = Paths.get(req(options, "test-classes"));
            for (Path aar : list(Paths.get(options.get("test-aars")))) {
                unpackAar(aar, work, testClasses);
            }
        }

        if (!Files.isRegularFile(Paths.get(req(options, "framework")))) {
            throw new IllegalStateException(options.get("framework")
                    + " not found: apt-get install -y aapt android-framework-res");
        }
        Path gen = Paths.get(req(options, "gen"));
        Path apk = Paths.get(req(options, "apk"));
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());

        List<String> cmd = new ArrayList<>();
        cmd.add(options.getOrDefault("aapt", "aapt"));
        cmd.add("package");
        cmd.add("-f");                   // overwrite the APK
        cmd.add("-m");                   // R.java under package folders
        cmd.add("--auto-add-overlay");   // take resources that exist only in a library (overlay)
        cmd.add("--no-version-vectors");
        cmd.add("-M");
        cmd.add(req(options, "manifest"));
        cmd.add("-I");
        cmd.add(req(options, "framework"));
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        if (!extraPackages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", extraPackages));
        }
        if (options.containsKey("assets") && Files.isDirectory(Paths.get(options.get("assets")))) {
            cmd.add("-A");
            cmd.add(options.get("assets"));
        }
        cmd.add("-J");
        cmd.add(gen.toString());
        cmd.add("-F");
        cmd.add(apk.toString());

        System.out.println("[android] " + String.join(" ", cmd));
        Process p;
        try {
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException(
                    "cannot run " + cmd.get(0) + ": apt-get install -y aapt android-framework-res", e);
        }
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed with exit code " + rc);
        }
    }

    private static String req(Map<String, String> options, String k) {
        String v = options.get(k);
        if (v == null) {
            throw new IllegalArgumentException("missing --" + k);
        }
        return v;
    }

    private static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path p : ds) {
                out.add(p);
            }
        }
        out.sort(null);
        return out;
    }

    /** Unpacks one AAR; returns its folder under work. */
    private static Path unpackAar(Path aar, Path work, Path classesOut) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = work.resolve(name);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    copy(zip.getInputStream(e), dir.resolve(n));
                } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        ZipEntry c;
                        while ((c = jar.getNextEntry()) != null) {
                            if (!c.isDirectory() && !c.getName().equals("META-INF/MANIFEST.MF")) {
                                copy(jar, classesOut.resolve(c.getName()));
                            }
                        }
                    }
                }
            }
        }
        return dir;
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // ZipInputStream must stay open: copy without closing it
        Files.copy(new java.io.FilterInputStream(in) {
            @Override
            public void close() {}
        }, to, StandardCopyOption.REPLACE_EXISTING);
    }

    private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");

    private static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) {
            return null;
        }
        Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /** True when the AAR's classes.jar refers to its own R class (so it needs an R.java). */
    private static boolean readsOwnR(Path aar, String pkg) throws IOException {
        byte[] needle = (pkg.replace('.', '/') + "/R$").getBytes(StandardCharsets.UTF_8);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry cj = zip.getEntry("classes.jar");
            if (cj == null) {
                return false;
            }
            try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(cj))) {
                while (jar.getNextEntry() != null) {
                    if (indexOf(jar.readAllBytes(), needle) >= 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
