// Build step run by exec-maven-plugin in generate-sources (see README): makes what Android's own
// tool chain would make, so that kotlinc, javac and Surefire can work with plain class paths.
//  1. Each AAR's classes.jar and libs/*.jar unpacked into target/classes (test-only AARs into
//     target/test-classes).
//  2. src/main/java, less the files that are out of the build, copied to target/generated-sources/app.
//  3. An R class for each library package, from its R.txt, every (type, name) with one id across
//     all libraries; packages whose R.java the project has keep theirs.
//  4. src/main/AndroidManifest.xml linked by aapt into target/app.ap_, and Robolectric pointed at it.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs once per build through main. The three static maps below are filled only through id, so
 * every R class written in a run takes its numbers from one shared sequence, in the order main
 * reads the compile AARs.
 */
public class PrepareAndroid {
    /**
     * Each entry is compared as an exact string with the path that copySources gets from
     * relativize against src/main/java, so it must give the full relative path with its file
     * extension.
     */
    static final List<String> OUT_OF_BUILD = List.of(
            "com/teldarix/ui/viewmodel/PhotosViewModel.kt",
            "com/teldarix/ui/components/PhotosVirtualListExample.kt",
            "com/teldarix/ui/components/ComposableSingletons$PhotosVirtualListExampleKt.java",
            "com/teldarix/ui/components/PhotoComponentsPreview.kt",
            "com/teldarix/ui/components/PhotosVirtualListItems.kt",
            "co/velrelia/subsamplingscaleimage/ImageSourceConverter.java");

    /**
     * Maps "type/name" to its id; computeIfAbsent hands out a value only on first sight, so the
     * same resource named by two libraries gets the same id in both R classes.
     */
    static final Map<String, Integer> ids = new HashMap<>();
    /**
     * Resource type to the TT byte of its ids: 1 for the first type met, 2 for the next, and so
     * on.
     */
    static final Map<String, Integer> typeIndex = new HashMap<>();
    /**
     * How many ids each type has handed out so far, which gives the next NNNN offset.
     */
    static final Map<String, Integer> typeCount = new HashMap<>();

    /**
     * args[0] is the project directory, made absolute so that later startsWith and relativize
     * calls compare like with like.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        List<String> compile = readPaths(target.resolve("aars-compile.txt"));
        // An AAR on both lists is removed from the test list, so it is unpacked only once, into
        // target/classes.
        List<String> test = new ArrayList<>(readPaths(target.resolve("aars-test.txt")));
        test.removeAll(compile);

        Path sources = target.resolve("generated-sources/app");
        // The tree is cleared first: the walk below would otherwise find last run's generated
        // R.java files and count those library packages as the project's own, skipping them.
        deleteTree(sources);
        copySources(base.resolve("src/main/java"), sources);

        Set<String> ownR = new HashSet<>();
        // Each R.java's directory becomes a package name, e.g. generated-sources/app/com/x/R.java
        // gives "com.x"; excluded sources are already gone, so their R.java does not count.
        try (var walk = Files.walk(sources)) {
            walk.filter(p -> p.getFileName().toString().equals("R.java"))
                    .forEach(p -> ownR.add(sources.relativize(p.getParent()).toString().replace('/', '.')));
        }
        // Package name to rows of {resource type, Java type, name, value}, filled by readR and
        // written by writeR.
        Map<String, List<String[]>> rByPackage = new TreeMap<>();
        Path marker = target.resolve("classes/.aars");
        // The stamp holds both lists, e.g. "a.aar\nb.aar\n--\nt.aar". Unpacking is skipped only
        // when the marker holds exactly this text, but readR still runs each time because ids and
        // R files are rebuilt on every run.
        String stamp = String.join("\n", compile) + "\n--\n" + String.join("\n", test);
        boolean unpacked = Files.exists(marker) && Files.readString(marker).equals(stamp);
        for (String aar : compile) {
            if (!unpacked) unpackJars(aar, target.resolve("classes"));
            readR(aar, rByPackage, ownR);
        }
        if (!unpacked) {
            for (String aar : test) unpackJars(aar, target.resolve("test-classes"));
            // The marker is written only after every jar is unpacked, so a failure part way leaves
            // the old stamp and the next run unpacks again.
            Files.writeString(marker, stamp);
        }
        writeR(rByPackage, sources);
        linkManifest(base, target);
    }

    /**
     * The file holds one run of paths joined by the platform path separator. A blank file gives an
     * empty list rather than a list holding one empty string; a missing file throws.
     */
    static List<String> readPaths(Path file) throws IOException {
        String text = Files.readString(file).trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    /**
     * The walk also yields the root, whose relative path is empty; it is a directory and so is
     * skipped like any other directory.
     */
    static void copySources(Path from, Path to) throws IOException {
        try (var walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                String rel = from.relativize(p).toString();
                if (Files.isDirectory(p) || OUT_OF_BUILD.contains(rel)) continue;
                Path dest = to.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Nested jars are read as streams without being written to disk. A class present in two AARs
     * is overwritten, so the later AAR in the list wins. Each jar's manifest is skipped, so jars
     * do not overwrite one another's.
     */
    static void unpackJars(String aar, Path dest) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                            // Entries whose normalized path falls outside dest, such as "../x",
                            // are dropped.
                            Path out = dest.resolve(c.getName()).normalize();
                            if (!out.startsWith(dest)) continue;
                            Files.createDirectories(out.getParent());
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the entry is absent and decodes the text as UTF-8 otherwise.
     */
    static String entryText(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) return null;
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * An AAR without a manifest or with no or blank R.txt adds nothing. The package is taken from
     * the first package="..." attribute by regex, not by parsing XML. AARs sharing a package
     * append to one list.
     */
    static void readR(String aar, Map<String, List<String[]>> rByPackage, Set<String> ownR) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            String manifest = entryText(zip, "AndroidManifest.xml");
            String rTxt = entryText(zip, "R.txt");
            if (manifest == null || rTxt == null || rTxt.isBlank()) return;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (!m.find() || ownR.contains(m.group(1))) return;
            List<String[]> entries = rByPackage.computeIfAbsent(m.group(1), k -> new ArrayList<>());
            // Local ids of this library, so that its styleable arrays can be given the global ones.
            Map<String, String> local = new HashMap<>();
            List<String[]> lines = new ArrayList<>();
            for (String line : rTxt.split("\n")) {
                // R.txt lines look like "int drawable icon 0x7f010001": Java type, resource type,
                // name, value. The limit of 4 keeps an array value such as "{ 0x7f040001,
                // 0x7f040002 }" whole in f[3]. Shorter lines are skipped.
                String[] f = line.trim().split(" ", 4);
                if (f.length < 4) continue;
                lines.add(f);
                // Styleable ints are left out because they are positions in an array, not ids. If
                // two keys share a value, the later line wins.
                if (f[0].equals("int") && !f[1].equals("styleable")) local.put(f[3].trim(), f[1] + "/" + f[2]);
            }
            // A second pass is needed because a styleable array may be listed before the attrs it
            // refers to.
            for (String[] f : lines) {
                String type = f[1], name = f[2], value = f[3].trim();
                String javaValue;
                if (f[0].equals("int[]")) {
                    StringBuilder sb = new StringBuilder("{ ");
                    // Braces are stripped and elements split on commas. An element that is one of
                    // this library's own ids becomes that key's global id; any other value, e.g.
                    // one not defined in this R.txt, is kept as written. The trailing ", " before
                    // "}" is still a valid Java array initializer, and an empty array gives "{ }".
                    for (String v : value.replaceAll("[{}]", "").split(",")) {
                        v = v.trim();
                        if (v.isEmpty()) continue;
                        String key = local.get(v);
                        sb.append(key == null ? v : "0x" + Integer.toHexString(id(key))).append(", ");
                    }
                    javaValue = sb.append("}").toString();
                } else if (type.equals("styleable")) {
                    // A styleable int is an index into its array, so its value does not change.
                    javaValue = value;
                } else {
                    javaValue = "0x" + Integer.toHexString(id(type + "/" + name));
                }
                // Order matches what writeR reads: e[0] type, e[1] Java type, e[2] name, e[3]
                // value.
                entries.add(new String[] {type, f[0], name, javaValue});
            }
        }
    }

    /** One id for each (type, name) across all libraries: 0x7fTTNNNN, NNNN from 0x8000 so that
     * the project's own R classes, whose ids stay as they are, are never met. */
    static int id(String key) {
        // Worked example from empty maps: "attr/foo" gives tt 1, n 0, so 0x7f018000; "attr/bar"
        // then gives 0x7f018001; the first "drawable/x" gives tt 2, so 0x7f028000.
        // typeIndex.size() is read before its entry is added, so TT starts at 1.
        return ids.computeIfAbsent(key, k -> {
            String type = k.substring(0, k.indexOf('/'));
            int tt = typeIndex.computeIfAbsent(type, t -> typeIndex.size() + 1);
            int n = typeCount.merge(type, 1, Integer::sum) - 1;
            return 0x7f000000 | (tt << 16) | (0x8000 + n);
        });
    }

    /**
     * TreeMaps sort inner classes by type and fields by name, so the output is the same from run
     * to run. A name repeated within one type keeps the last row put.
     */
    static void writeR(Map<String, List<String[]>> rByPackage, Path sources) throws IOException {
        for (var pkg : rByPackage.entrySet()) {
            Map<String, Map<String, String>> byType = new TreeMap<>();
            for (String[] e : pkg.getValue()) {
                byType.computeIfAbsent(e[0], k -> new TreeMap<>())
                        .put(e[2], "public static " + e[1] + " " + e[2] + " = " + e[3] + ";");
            }
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (var type : byType.entrySet()) {
                sb.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue().values()) sb.append("    ").append(field).append("\n");
                sb.append("  }\n");
            }
            // The file goes to the directory of its package inside the sources tree, where javac
            // and kotlinc pick it up with the copied sources.
            Path out = sources.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n").toString());
        }
    }

    static void linkManifest(Path base, Path target) throws Exception {
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("app.ap_");
        // aapt must be on the PATH and the framework resource APK must be at this fixed path. -f
        // overwrites an existing app.ap_, and inheritIO sends aapt's output into the build log.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString())
                .inheritIO().start();
        // A nonzero exit stops the build before the properties file is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // This properties file goes onto the test class path. It names the manifest, the linked
        // APK and com.dorsator as the package for resources.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=com.dorsator\n");
    }

    /**
     * Reverse order puts children before their parents, so each directory is empty when it is
     * deleted. File.delete reports failure only by returning false, which is ignored here.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
