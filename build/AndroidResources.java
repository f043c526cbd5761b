/*
 * Build step, run by Maven in generate-sources: unpacks the AAR libraries that the
 * dependency plugin copied to target/aar, puts their classes on the class path, and runs
 * aapt once over the app's and every library's resources. That makes the R classes of the
 * app and of each library package, and the resources APK that Robolectric loads.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Run with the project's base directory as the only argument; main does all the work in one pass,
 * and the helpers below only read or write files under that directory.
 */
public class AndroidResources {

    /**
     * aapt already makes the R class of this package from the manifest given with -M, so a library
     * manifest naming it is kept out of --extra-packages; Robolectric is also told to use it as
     * the custom package.
     */
    private static final String APP_PACKAGE = "garrelia.org.aice";

    /**
     * The steps run in a fixed order: unpack the main and test AARs, sort the main libraries,
     * build and run one aapt command, then write the Robolectric config. A missing args[0] throws
     * before anything is unpacked.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        List<Path> libraries = new ArrayList<>();
        // list gives an empty list for a missing folder, so a project with no AARs still runs aapt
        // over its own resources; the sorted file names make the order repeatable.
        for (Path aar : list(target.resolve("aar/main"))) {
            libraries.add(unpack(aar, target.resolve("aar-unpacked"), target.resolve("classes")));
        }
        // Test AARs only add classes to test-classes: their unpacked folders are not kept, so
        // their resources and manifests never reach aapt.
        for (Path aar : list(target.resolve("aar/test"))) {
            unpack(aar, target.resolve("aar-unpacked"), target.resolve("test-classes"));
        }
        // androidx resources go last: their layouts of the same names as the support
        // library's would otherwise replace those that the support classes expect.
        libraries.sort(Comparator.comparing((Path p) -> p.getFileName().toString().startsWith("androidx."))
                .thenComparing(p -> p.getFileName().toString()));

        // aapt's -J writes the generated R.java sources here, and the folder must exist first.
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -f overwrites the output, -m makes package folders under -J, and --auto-add-overlay lets
        // later -S folders add resources that earlier ones lack. The app's res is the first -S, so
        // where names clash its resources win over every library's.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-A", base.resolve("src/main/assets").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Keeps library order and drops duplicates, so two libraries that share one package add a
        // single entry.
        Set<String> packages = new LinkedHashSet<>();
        // Shared by every mergeAttrs call, so the first library in the sorted order that defines
        // an enum or flag attr keeps that definition. The app's own res is never merged.
        Set<String> choiceAttrs = new HashSet<>();
        for (Path library : libraries) {
            Path res = library.resolve("res");
            // A missing or empty res folder is neither passed to aapt nor merged.
            if (Files.isDirectory(res) && !list(res).isEmpty()) {
                mergeAttrs(res, choiceAttrs);
                command.add("-S");
                command.add(res.toString());
            }
            // Every unpacked library must have a manifest; a missing one throws and stops the
            // build.
            String manifest = new String(Files.readAllBytes(library.resolve("AndroidManifest.xml")), "UTF-8");
            // Only the first package="..." is read; a manifest without one adds no package.
            Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (matcher.find() && !APP_PACKAGE.equals(matcher.group(1))) {
                packages.add(matcher.group(1));
            }
        }
        // The packages are joined with ":", so two libraries give "a.b:c.d", and aapt writes an R
        // class with the same ids for each.
        command.addAll(Arrays.asList("-J", rDir.toString(),
                "--extra-packages", String.join(":", packages),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log, and waitFor blocks until it ends; aapt
        // must be on the PATH.
        int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        // A failed run throws here, so the config below is only written after aapt succeeds.
        if (exit != 0) {
            throw new IllegalStateException("aapt failed with exit code " + exit);
        }

        // Robolectric looks for this file on the test class path; its keys point at the manifest,
        // the assets and the APK aapt just made.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_merged_assets=" + base.resolve("src/main/assets"),
                "android_resource_apk=" + target.resolve("resources.ap_"),
                "android_custom_package=" + APP_PACKAGE));
    }

    /**
     * Lists one level only, sorted by path; a missing path or a plain file gives an empty, mutable
     * list.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    /** Unzips the AAR into its own folder and its jars into the given class folder. */
    private static Path unpack(Path aar, Path unpackedDir, Path classes) throws IOException {
        String name = aar.getFileName().toString();
        // Drops the ".aar" suffix, so appcompat-v7.aar unpacks to appcompat-v7; a name shorter
        // than the suffix throws.
        Path dir = unpackedDir.resolve(name.substring(0, name.length() - ".aar".length()));
        // unzip closes the stream through its ZipInputStream.
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        // classes.jar plus every file in libs; the check below skips a missing classes.jar and any
        // file not ending in .jar.
        jars.add(dir.resolve("classes.jar"));
        jars.addAll(list(dir.resolve("libs")));
        for (Path jar : jars) {
            if (Files.isRegularFile(jar) && jar.toString().endsWith(".jar")) {
                // Every jar of every library goes into the same class folder, so a class file of
                // the same name replaces the earlier one.
                unzip(Files.newInputStream(jar), classes);
            }
        }
        return dir;
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Directory entries are skipped because each file's parents are made below;
                // META-INF entries are left out.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Path file = dir.resolve(entry.getName()).normalize();
                Files.createDirectories(file.getParent());
                // Copies only the current entry's bytes, and REPLACE_EXISTING lets a rerun or an
                // overlapping jar overwrite earlier files.
                Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Libraries built against the support library and against androidx define the same
     * enum and flag attrs, which aapt refuses. The first definition of each stays; later ones
     * become plain references inside declare-styleable and are dropped at the top level.
     */
    private static void mergeAttrs(Path res, Set<String> choiceAttrs) throws Exception {
        for (Path values : list(res)) {
            // Covers values and qualified folders such as values-v21.
            if (!values.getFileName().toString().startsWith("values")) {
                continue;
            }
            // Every file in a values folder is parsed as XML.
            for (Path xml : list(values)) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile());
                boolean changed = false;
                // Finds attrs at any depth, both at the top of resources and inside
                // declare-styleable.
                NodeList attrs = document.getElementsByTagName("attr");
                // The list is live, so removing node i only shifts nodes already handled; counting
                // up would skip one. Within one file, the last duplicate is thus the one kept.
                for (int i = attrs.getLength() - 1; i >= 0; i--) {
                    Element attr = (Element) attrs.item(i);
                    String name = attr.getAttribute("name");
                    // Names with ":", such as android:orientation, belong to another namespace,
                    // and attrs with neither enum nor flag children are left as they are.
                    if (name.contains(":") || (attr.getElementsByTagName("enum").getLength() == 0
                            && attr.getElementsByTagName("flag").getLength() == 0)) {
                        continue;
                    }
                    // add returns true only the first time a name is seen, and that definition
                    // stays whole.
                    if (choiceAttrs.add(name)) {
                        continue;
                    }
                    changed = true;
                    // Inside declare-styleable the attr is cut to a bare name, which refers to the
                    // kept definition; at the top level it is removed.
                    if ("declare-styleable".equals(attr.getParentNode().getNodeName())) {
                        while (attr.getFirstChild() != null) {
                            attr.removeChild(attr.getFirstChild());
                        }
                        attr.removeAttribute("format");
                    } else {
                        attr.getParentNode().removeChild(attr);
                    }
                }
                // Only changed files are written back, so the others keep their exact bytes.
                if (changed) {
                    TransformerFactory.newInstance().newTransformer()
                            .transform(new DOMSource(document), new StreamResult(xml.toFile()));
                }
            }
        }
    }
}
