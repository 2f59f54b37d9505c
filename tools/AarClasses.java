/*
 * Scans each directory argument for .aar archives and reads each as a zip. The jars inside are
 * unpacked into one shared classes tree, and resource entries go to a folder named after the
 * archive. Every write replaces an existing file, so when two AARs hold the same class, the one
 * processed later wins.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: copies the classes of each AAR (classes.jar and libs/*.jar) into a classes directory,
 * and each AAR's res/ into resOut/name/res, so that javac, surefire and aapt see them.
 * Usage: java tools/AarClasses.java CLASSES_DIR RES_OUT AAR_DIR...
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[0]);
        Path resOut = Path.of(args[1]);
        for (int i = 2; i < args.length; i++) {
            Path dir = Path.of(args[i]);
            // A missing path or a plain file among the directory arguments is skipped silently.
            if (!Files.isDirectory(dir)) continue;
            try (var aars = Files.list(dir)) {
                // Files.list gives no guaranteed order, so which duplicate wins is not fixed
                // across file systems.
                for (Path aar : (Iterable<Path>) aars.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                    // The entry name already starts with res/, so for example "foo.aar" yields
                    // resOut/foo/res/....
                    String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        for (var entries = zip.entries(); entries.hasMoreElements(); ) {
                            ZipEntry e = entries.nextElement();
                            if (e.isDirectory()) continue;
                            String n = e.getName();
                            // Only classes.jar and jars under libs/ are unpacked; every other
                            // entry outside res/ is ignored.
                            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                                unjar(zip.getInputStream(e), classes);
                            } else if (n.startsWith("res/")) {
                                copy(zip.getInputStream(e), resOut.resolve(name), n);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void unjar(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // META-INF entries are dropped, so no jar's manifest or signature files reach the
                // shared tree.
                if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(jar, out, e.getName());
            }
        }
    }

    private static void copy(InputStream in, Path root, String name) throws IOException {
        Path target = root.resolve(name).normalize();
        // Normalizing before the prefix test catches names like "../x", which would resolve
        // outside root.
        if (!target.startsWith(root.normalize())) throw new IOException("entry outside target: " + name);
        Files.createDirectories(target.getParent());
        // On a ZipInputStream this reads only up to the end of the current entry.
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
