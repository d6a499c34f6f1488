/*
 * Copies the jar at the first argument to the path in the second, entry by entry; one named class
 * is rewritten with ASM so that each call to a method named reportRemovedError becomes a pop of
 * two stack slots.
 */
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;

/** Copies the kotlin-android-extensions plugin jar, leaving out the one call that stops it. */
public class PatchPlugin {
    public static void main(String[] args) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Reads only the current entry, because the zip stream ends each read at that
                // entry's end.
                byte[] data = in.readAllBytes();
                if (e.getName().equals("org/jetbrains/kotlin/android/synthetic/AndroidComponentRegistrar.class")) {
                    data = patch(data);
                }
                // A fresh entry carrying just the name lets the output stream work out size and
                // CRC for the possibly changed bytes.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static byte[] patch(byte[] data) {
        ClassReader reader = new ClassReader(data);
        // Passing the reader lets unchanged methods be copied as they are; flags 0 recompute
        // neither max stack nor frames.
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, exc)) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String n, String d, boolean itf) {
                        // Matches by method name alone, whatever the owner or descriptor.
                        if (n.equals("reportRemovedError")) {
                            // drop the receiver and the argument instead of calling it
                            super.visitInsn(Opcodes.POP2);
                        } else {
                            super.visitMethodInsn(op, owner, n, d, itf);
                        }
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
