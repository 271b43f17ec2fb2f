import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * What Gradle's Jetifier does, for the few jars that need it: copies the classes of a jar into a
 * folder with the old support-library and android.arch names rewritten to their androidx names,
 * in the bytecode and in string constants (so that Kotlin's @Metadata follows).
 * Usage: java -cp asm.jar:asm-commons.jar Jetify.java in.jar outDir
 */
public class Jetify {
    static final String[][] MAP = {
        {"android/arch/lifecycle/", "androidx/lifecycle/"},
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
    };

    static String map(String name) {
        for (String[] m : MAP) {
            if (name.contains(m[0])) name = name.replace(m[0], m[1]);
            String dotted = m[0].replace('/', '.');
            if (name.contains(dotted)) name = name.replace(dotted, m[1].replace('/', '.'));
        }
        return name;
    }

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        Remapper remapper = new Remapper() {
            @Override public String map(String internalName) { return Jetify.map(internalName); }
            @Override public Object mapValue(Object value) {
                return value instanceof String ? Jetify.map((String) value) : super.mapValue(value);
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                byte[] bytes = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(bytes);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                Path target = out.resolve(e.getName());
                Files.createDirectories(target.getParent());
                Files.write(target, bytes);
            }
        }
    }
}
