/*
 * Checks that a JAR at a URL has a signer chain leading to one of the given trusted certificates
 * for each non-directory entry. Entries with no certificates are allowed only if their name starts
 * with a string-table prefix. The same check runs recursively on every JAR named in the manifest
 * Class-Path, resolved against the parent URL. verify sets up a cache of accepted signer
 * certificates for one call, and verifyRecursive tracks visited URLs. The top-level JarFile stays
 * open in a field for getJarFile, while JARs reached through Class-Path are closed once checked.
 */
package com.ibm.crypto.fips.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarVerifier {

    /**
     * JarFile opened for the top-level URL during verification; finalize closes it unless
     * getJarFile has handed it out.
     */
    private JarFile jarFile;

    /**
     * Becomes true once getJarFile returns the jar, so finalize stops closing a file the caller
     * now holds.
     */
    private boolean jarFileExported;

    private URL jarUrl;

    /**
     * First certificates of chains already accepted during the current verify call; it is null
     * outside verify, so verifyJarSignatures must only run beneath verify.
     */
    private Vector verifiedSigners = null;

    private static boolean debug = false;

    JarVerifier(URL jarUrl) {
        this.jarUrl = jarUrl;
        jarFileExported = false;

    }

    /**
     * @param theSignerCerts X509Certificate []
     */
    public void verify(final X509Certificate[] theSignerCerts) throws JarException, IOException {
        // A fresh cache per call, cleared in the finally block, so signers accepted against one
        // trusted set are not reused for another call.
        verifiedSigners = new Vector(2);

        try {
            // The top-level call passes no visited list; verifyRecursive creates one only when a
            // Class-Path attribute is present.
            verifyRecursive(jarUrl, null, theSignerCerts);
        } catch (NoSuchProviderException e) {
        	// Provider and certificate failures both surface as JarException carrying the URL,
        	// while IOException propagates unchanged.
        	throw new java.util.jar.JarException(str[6] + jarUrl.toString());
        } catch (CertificateException e) {
        	throw new java.util.jar.JarException(str[6] + jarUrl.toString());
        } finally {
            verifiedSigners = null;
        }

    }

    public JarFile getJarFile() {
        jarFileExported = true;
        return jarFile;
    }

    private void verifyRecursive(URL jarUrl, Vector jarUrlsTrusted, X509Certificate[] theSignerCerts)
            throws NoSuchProviderException, CertificateException, IOException {

        String jarUrlString = jarUrl.toString();

        // The visited list breaks Class-Path cycles: if A lists B and B lists A, A is recorded, B
        // is verified, and B's entry for A returns here.
        if (jarUrlsTrusted != null && jarUrlsTrusted.contains(jarUrlString))
            return;

        String classPath = verifyJarSignatures(jarUrl, theSignerCerts);

        // The URL is recorded only after verifyJarSignatures returns, so a jar that failed
        // verification is never listed.
        if (jarUrlsTrusted != null)
            jarUrlsTrusted.addElement(jarUrlString);

        if (classPath != null) {
            // For the top-level jar the list is created lazily and seeded with its own URL before
            // its Class-Path entries are walked.
            if (jarUrlsTrusted == null) {
                jarUrlsTrusted = new Vector();
                jarUrlsTrusted.addElement(jarUrlString);
            }

            verifyClassPathEntries(jarUrl, classPath, jarUrlsTrusted, theSignerCerts);
        }
    }

    private void verifyClassPathEntries(URL jarUrl, String classPath, Vector jarUrlsTrusted,
            X509Certificate[] theSignerCerts) throws NoSuchProviderException, CertificateException, IOException {

        String[] entries = parseClassPath(classPath);

        try {
            for (int i = 0; i < entries.length; i++) {
                // Each entry is resolved relative to the parent, so "lib/x.jar" against
                // "file:/a/app.jar" gives "file:/a/lib/x.jar"; the first malformed entry stops the
                // loop.
                URL url = new URL(jarUrl, entries[i]);
                verifyRecursive(url, jarUrlsTrusted, theSignerCerts);
            }
        } catch (MalformedURLException e) {
            throw new MalformedURLException(str[11] + jarUrl.toString() + str[12]);
        }
    }

    /**
     * @param jarUrl URL
     * @param theSignerCerts X509Certificate[]
     */
    private String verifyJarSignatures(URL jarUrl, X509Certificate[] theSignerCerts)
            throws NoSuchProviderException, CertificateException, IOException {

        // URLs of other protocols are wrapped before the jar file is opened
        URL jarFileUrl = jarUrl;
        // The protocol is compared case-insensitively with a table string; any other URL is
        // wrapped between two table strings.
        if (!jarUrl.getProtocol().equalsIgnoreCase(str[4])) {
        	jarFileUrl = new URL(str[2] + jarUrl.toString() + str[3]);
        }

        JarFile jarFile = null;
        boolean needsClosing = false;
        try {
            try {
                // The jar is obtained inside AccessController.doPrivileged, and a checked failure
                // there is rethrown as SecurityException.
                jarFile = AccessController.doPrivileged(new JarFileAction(this,
                        jarFileUrl));
            } catch (PrivilegedActionException e) {
                throw new SecurityException(
                		str[6] + jarFileUrl.toString());
            }

            // Only the jar for the top-level URL is kept in the field; every other jar is flagged
            // so the finally block closes it.
            if (this.jarUrl.equals(jarUrl)) {
                this.jarFile = jarFile;
            }
            else {
                needsClosing = true;
            }

            byte[] buffer = new byte[8192];
            Vector entriesVec = new Vector();
            int i;

            // Scan the file for entries
            for (Enumeration jarEnum = jarFile.entries(); jarEnum.hasMoreElements();) {
                JarEntry entry = (JarEntry) jarEnum.nextElement();
                entriesVec.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);
                try {
                    while ((i = is.read(buffer, 0, buffer.length)) != -1) {
                    }
                } finally {
                    is.close();
                }
            }

            // A jar without a manifest is rejected.
            Manifest man = jarFile.getManifest();
            if (man == null) {
                throw new JarException(
                        jarUrl.toString() + str[7]);
            }

            // This second pass relies on the certificates populated by the reads above.
            for (Enumeration e = jarFile.entries(); (e.hasMoreElements());) {
                JarEntry je = (JarEntry) e.nextElement();
                if (je.isDirectory())
                    continue;

                // getCertificates concatenates the chains of all signers; the loop below splits
                // them apart and accepts the entry on the first chain that passes.
                Certificate[] certChain = je.getCertificates();
                if (certChain != null && certChain.length != 0) {

                    boolean signed = false;
                    // For example, with [A leaf, A CA, B leaf], the first chain is [A leaf, A CA]
                    // and startPos becomes 2; the next chain is [B leaf], then extractChain
                    // returns null at startPos 3.
                    for (int startPos = 0;;) {
                        X509Certificate[] certs = extractChain(certChain, startPos);
                        if (certs == null)
                            break;

                        startPos += certs.length;

                        // A cache hit skips re-verifying a signer already accepted in this call.
                        if (verifiedSigners.contains(certs[0])) {
                            signed = true;
                            break;
                        }

                        if (verifyCertificateChain(certs, theSignerCerts)) {
                            signed = true;
                            // The leaf of an accepted chain is cached for later entries and later
                            // jars.
                            verifiedSigners.addElement(certs[0]);
                            break;
                        }

                        if (theSignerCerts.equals(certs[0])) {
                            signed = true;
                            break;
                        }

                    }

                    // The entry carries certificates, but none of its chains was accepted.
                    if (!signed) {
                        throw new JarException(
                        		jarUrl.toString() + str[9]
                                                                           + str[5]);
                    }
                } else {
                    // Unsigned entries are tolerated only under a name prefix from the string
                    // table.
                    if (!je.getName().startsWith(str[10]))
                        throw new JarException(
                                jarUrl.toString() + str[8] + je.getName());
                }
            }

            // Returns the Class-Path value, or null when it is absent, which ends the recursion
            // for this jar.
            return man.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        } finally {
            // Runs on failure too, so secondary jars never stay open.
            if (jarFile != null && needsClosing) {
                jarFile.close();
            }
        }
    }

    /**
     * Splits on spaces after trimming, and re-trims the remainder so runs of spaces are skipped.
     * For "a.jar  b.jar", the first entry is "a.jar", the remainder trims to "b.jar", and with no
     * further space it becomes the last entry.
     */
    private String[] parseClassPath(String classPath) throws JarException {

        classPath = classPath.trim();

        int pos = classPath.indexOf(' ');
        String entry;
        String[] entries;
        Vector v = new Vector();
        // With no space at all, the whole trimmed string is the only entry.
        boolean lastEntry = pos >= 0 ? false : true;

        do {
            if (pos > 0) {
                entry = classPath.substring(0, pos);
                classPath = classPath.substring(pos + 1);
                classPath = classPath.trim();
                pos = classPath.indexOf(' ');
            } else {
                entry = classPath;
                lastEntry = true;
            }

            // Every entry must end with a table suffix, otherwise the whole attribute is rejected.
            if (entry.endsWith(str[13])) {
                v.addElement(entry);
            } else {
                throw new JarException(str[14]);
            }

        } while (!lastEntry);

        entries = new String[v.size()];
        v.copyInto(entries);

        return entries;
    }

    /**
     * @param certs X509Certificate[]
     * @param trustedCerts X509Certificate []
     */
    private boolean verifyCertificateChain(X509Certificate[] certs, X509Certificate[] trustedCerts) {

        // Index i is the depth passed to the extension check, with the leaf at depth 0.
        for (int i = 0; i < certs.length; i++) {
            X509Certificate cert = certs[i];

            try {
                checkCriticalExtensions(cert, i);
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
                return false;
            }

        }
        // Each certificate must verify under the public key of the next one in the chain.
        for (int i = 0; i < certs.length - 1; i++) {
            PublicKey pk = certs[i + 1].getPublicKey();
            X509Certificate cert = certs[i];

            try {
                cert.verify(pk);
            } catch (Exception e) {
                return false;
            }
        }

        // The chain is anchored either when its last certificate equals a trusted certificate with
        // the same subject DN, or when a trusted certificate whose subject matches its issuer
        // verifies its signature.
        X509Certificate lastCert = certs[certs.length - 1];

        for (int i = 0; i < trustedCerts.length; i++) {
            if (trustedCerts[i].getSubjectDN().equals(lastCert.getSubjectDN())) {
                if (trustedCerts[i].equals(lastCert)) { return true; }
            }
        }
        for (int i = 0; i < trustedCerts.length; i++) {
            if (trustedCerts[i].getSubjectDN().equals(lastCert.getIssuerDN())) {
                try {
                    PublicKey pk = trustedCerts[i].getPublicKey();
                    lastCert.verify(pk);
                    return true;
                } catch (Exception e) {
                }
            }
        }

        return false;
    }

    /**
     * @param cert X509Certificate
     */
    private void checkCriticalExtensions(X509Certificate cert, int depth) throws Exception {
        // Certificates with no critical extensions pass without further checks.
        Set criticalExts = cert.getCriticalExtensionOIDs();

        if (criticalExts == null)
            return;

        if (criticalExts.size() == 0)
            return;

        checkBasicConstraints(cert, criticalExts, depth);
    }

    private void checkBasicConstraints(X509Certificate cert, Set criticalExts, int depth) throws Exception {
        if (criticalExts == null)
            return;

        if (criticalExts.isEmpty())
            return;

        // Only applies when the critical set contains a particular table OID.
        if (!criticalExts.contains(new String(str[0])))
            return;

        // getBasicConstraints returns -1 for a non-CA, otherwise the allowed path length.
        int pathLen = cert.getBasicConstraints();

        if (pathLen < 0 && depth <= 0)
            return;

        // The leaf at depth 0 always passes.
        if (depth <= 0)
            return;

        // A certificate at depth d must allow at least d-1 certificates below it. At depth 2,
        // pathLen 0 fails because 1 <= 0 is false, while pathLen 1 passes; a non-CA at depth 1
        // fails because 0 <= -1 is false.
        if ((depth - 1) <= pathLen)
            return;

        throw new Exception(str[1]);
    }

    /**
     * Takes the longest run from startPos where each next certificate's subject DN equals the
     * current one's issuer DN, casting each to X509Certificate. It returns null once startPos is
     * past the end.
     */
    private X509Certificate[] extractChain(Certificate[] certs, int startPos) {

        if (startPos > certs.length - 1) {
            return null;
        }

        int pos = startPos;
        while (pos < certs.length - 1) {

            X509Certificate nextCert = (X509Certificate) certs[pos + 1];
            X509Certificate currentCert = (X509Certificate) certs[pos];

            if (nextCert.getSubjectDN().equals(currentCert.getIssuerDN())) {
                pos++;
            } else {
                break;
            }
        }

        // The length is at least 1, since pos never falls below startPos.
        X509Certificate[] chain = new X509Certificate[pos - startPos + 1];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = (X509Certificate) certs[startPos + i];
        }

        return chain;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the top-level jar only if no caller has taken it.
        if (!jarFileExported && jarFile != null) {
            jarFile.close();
        }
    }

    /** String table */
    private static final String[] str;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Each string is rebuilt by XORing every character with a key chosen by its position
        // modulo 5, then interned.
        String[] table = new String[15];
        for (int index = 0; index < table.length; index++) {
            char[] c = encoded[index].toCharArray();
            for (int i = 0; i < c.length; i++) {
                switch (i % 5) {
                case 0:
                    c[i] = (char) (c[i] ^ 6);
                    break;

                case 1:
                    c[i] = (char) (c[i] ^ 36);
                    break;

                case 2:
                    c[i] = (char) (c[i] ^ 83);
                    break;

                case 3:
                    c[i] = (char) (c[i] ^ 73);
                    break;

                default:
                    c[i] = (char) (c[i] ^ 3);
                    break;
                }
            }
            table[index] = new String(c).intern();
        }
        str = table;
    }

}
