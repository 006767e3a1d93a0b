/*
 * Writes two small archives into a JUnit temporary directory and runs JarVerifier on each with an
 * empty certificate array. The one written by JarOutputStream carries a manifest and must pass.
 * The plain ZIP has the same entry but no manifest, and must raise JarException.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.jar.JarException;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarVerifierTest {

    /**
     * JUnit creates this directory before each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void acceptsAnUnsignedJarWithManifestAndRefusesOneWithout() throws Exception {
        Path good = dir.resolve("good.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(good.toFile()), manifest)) {
            out.putNextEntry(new ZipEntry("a/B.class"));
            out.write(new byte[] {1, 2, 3});
        }
        // The jar has no signature files and no signer certificates are given, so verify must
        // return without throwing.
        new JarVerifier(good.toUri().toURL()).verify(new X509Certificate[0]);

        Path bad = dir.resolve("bad.jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad.toFile()))) {
            out.putNextEntry(new ZipEntry("a/B.class"));
            out.write(new byte[] {1, 2, 3});
        }
        // The archive was written without any manifest entry, which is the only difference from
        // the accepted jar.
        assertThrows(JarException.class,
                () -> new JarVerifier(bad.toUri().toURL()).verify(new X509Certificate[0]));
    }
}
