package com.talvazo.patch;

import com.talvazo.patch.filter.LevelFilterBase;
import com.talvazo.patch.util.FileUtils;
import com.talvazo.patch.util.JarUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * Lays out install roots and patch jars for the patch tool's tests.
 */
public final class PatchTestSupport {

    /** The root this JVM's patch tool works on, set by Surefire and read once at class load. */
    public static final File ROOT = new File(System.getProperty("com.talvazo.installRoot"));

    public static final String PREFIX = com.talvazo.patch.api.Constants.PATCH_PREFIX;

    private PatchTestSupport() {
    }

    /** Empties ROOT as the tool lays it out, and the level filters' shared state. */
    public static void resetRoot() throws IOException {
        if (ROOT.exists()) {
            FileUtils.deleteDirectory(ROOT);
        }
        new File(ROOT, "patch/conf").mkdirs();
        new File(ROOT, "lib/bootstrap").mkdirs();
        LevelState.reset();
    }

    /** Writes a jar of name, content pairs; a name that ends with '/' is a folder. */
    public static File jar(File file, Object... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry((String) entries[i]));
                Object content = entries[i + 1];
                out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** A patch jar named name.jar in dir: the besPatch entry, then the given entries. */
    public static File patch(File dir, String name, Object... entries) throws IOException {
        Object[] all = new Object[entries.length + 2];
        all[0] = "besPatch";
        all[1] = "";
        System.arraycopy(entries, 0, all, 2, entries.length);
        return jar(new File(dir, name + ".jar"), all);
    }

    /** The class file of com.talvazo.CustomizedPatchHandler with the given main body. */
    public static byte[] handlerClass(File work, String mainBody) throws IOException {
        File source = new File(work, "src/com/talvazo/CustomizedPatchHandler.java");
        source.getParentFile().mkdirs();
        Files.writeString(source.toPath(), "package com.talvazo; public class CustomizedPatchHandler {"
                + " public static void main(String[] args) throws Exception { " + mainBody + " } }");
        File classes = new File(work, "classes");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source.getPath());
        return Files.readAllBytes(new File(classes, "com/talvazo/CustomizedPatchHandler.class").toPath());
    }

    public static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    public static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /** Every file and folder under root with its content, leaving out patch/ and license/. */
    public static Map<String, String> snapshot(File root) throws IOException {
        Map<String, String> result = new TreeMap<String, String>();
        snapshot(root, root, result);
        return result;
    }

    private static void snapshot(File root, File dir, Map<String, String> result) throws IOException {
        for (File file : FileUtils.listFiles(dir)) {
            String relativePath = FileUtils.getRelativePath(root, file);
            if (relativePath.startsWith("patch" + File.separator) || relativePath.startsWith("license" + File.separator)) {
                continue;
            }
            if (file.isDirectory()) {
                result.put(relativePath, "");
                snapshot(root, file, result);
            } else {
                result.put(relativePath, new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
            }
        }
    }

    /** Lays out root as the README says: bin/patch and a bes-patch jar of this build's classes. */
    public static void install(File root) throws IOException {
        File script = new File(root, "bin/patch");
        script.getParentFile().mkdirs();
        Files.copy(new File("bin/patch").toPath(), script.toPath());
        script.setExecutable(true);
        new File(root, "lib/bootstrap").mkdirs();
        JarUtils.jar(new File("target/classes"), new File(root, "lib/bootstrap/bes-patch-test.jar"));
    }

    /** Runs a command with PATCH_OPTS set; returns its exit code and then its output. */
    public static List<String> exec(String patchOpts, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATCH_OPTS", patchOpts);
        Process process = builder.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        List<String> result = new ArrayList<String>();
        result.add(String.valueOf(process.exitValue()));
        result.add(output.toString(StandardCharsets.UTF_8));
        return result;
    }

    /** Gives access to the level filters' static state, which lives for the whole JVM. */
    private static class LevelState extends LevelFilterBase {
        @Override
        protected void buildMatchPatterns() {
        }

        static void reset() {
            hasTraversed = false;
            containsProductPatch = false;
            maxProductPatchVersion = "P0";
        }
    }
}
