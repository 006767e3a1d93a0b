/*
 * Opens a jar by URL through JarURLConnection, as a PrivilegedExceptionAction. run turns a plain
 * URL into jar:URL!/ and disables caching, so the connection does not hand back a shared cached
 * JarFile.
 */
package com.ibm.crypto.fips.provider;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/** Opens the jar that a {@link JarVerifier} checks, with verification on. */
final class JarFileAction implements PrivilegedExceptionAction<JarFile> {

    private final URL url;

    JarFileAction(JarVerifier verifier, URL url) {
        this.url = url;
    }

    public JarFile run() throws IOException {
        // A URL that already uses the jar protocol is used as it is.
        URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url + "!/");
        JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
        connection.setUseCaches(false);
        return connection.getJarFile();
    }
}
