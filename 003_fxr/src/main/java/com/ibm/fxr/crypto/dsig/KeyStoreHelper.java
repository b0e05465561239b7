/*
 * Loads a private signing key and a set of signer public keys from JKS stores named by system
 * properties, and hands them to signing and validation code through static accessors. initialize
 * reads the optional truststore and the mandatory keystore, picks the private key under the
 * signing alias, builds the XMLSignatureFactory and a KeyInfo from that key's certificate, and
 * gathers public keys from the truststore or, when none is configured, from the keystore itself.
 * All results sit in static fields, so initialize must succeed before the getters and getSelector
 * return anything useful. With a public alias set, validation uses that one key; without it,
 * FxrKeySelector matches incoming KeyInfo against every gathered key.
 */
package com.ibm.fxr.crypto.dsig;

import com.ibm.fxh.transcoder.InputTranscoder;
import com.ibm.fxh.transcoder.TranscodeException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

/**
 * Read keystore, truststore, retrieve private key, certificates and use them to
 * sign/verify fxr messages.
 */
public class KeyStoreHelper {

    private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor Copyright Example Vendor 2017, 2018. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    /**
     * FXR keystore property {@value}
     */
    private static final String FXR_KEYSTOREFILE_PROPERTY = "com.ibm.fxr.keystore";
    /**
     * FXR keystore password property {@value}
     */
    private static final String FXR_KEYSTOREPASS_PROPERTY = "com.ibm.fxr.keypass";
    /**
     * FXR truststore property {@value}
     */
    private static final String FXR_TRUSTSTOREFILE_PROPERTY = "com.ibm.fxr.truststore";
    /**
     * FXR truststore password property {@value}
     */
    private static final String FXR_TRUSTSTOREPASS_PROPERTY = "com.ibm.fxr.trustpass";
    /**
     * FXR keystore password file encrypted property {@value}
     */
    private static final String FXR_PASSFILEENC_PROPERTY = "com.ibm.fxr.passfileenc";
    /**
     * FXR private alias property {@value}
     */
    private static final String FXR_PRIVATEALIAS_PROPERTY = "com.ibm.fxr.privateAlias";
    /**
     * FXR public alias property {@value}
     */
    private static final String FXR_PUBLICALIAS_PROPERTY = "com.ibm.fxr.publicAlias";

    /**
     * Read once at class load, so changing the property later has no effect; falls back to the
     * built-in default alias when the property is unset.
     */
    private static String signAlias = System.getProperty(FXR_PRIVATEALIAS_PROPERTY, "fxrsiggencert");
    /**
     * When null, initialize collects every certificate's key into publicKeys and getSelector
     * returns FxrKeySelector; when set, only the certificate under this alias is kept, in
     * publicKey.
     */
    private static String validateAlias = System.getProperty(FXR_PUBLICALIAS_PROPERTY);
    private static Logger logger = Logger.getLogger("com.ibm.fxr.crypto.dsig");
    private static XMLSignatureFactory factory;
    private static PrivateKey privateKey;
    private static KeyInfo privKeyInfos;
    private static PublicKey publicKey;
    /**
     * Keyed by certificate serial number so FxrKeySelector can look keys up from an
     * X509IssuerSerial; filled only when validateAlias is null.
     */
    private static Map<BigInteger, PublicKey> publicKeys;

    protected static XMLSignatureFactory getFactory() {
        return factory;
    }

    protected static PrivateKey getPrivateKey() {
        return privateKey;
    }

    protected static KeyInfo getPrivKeyInfos() {
        return privKeyInfos;
    }

    /**
     * Built on each call; the singleton selector returns publicKey whatever the KeyInfo holds, so
     * it is only meaningful after initialize has found that key.
     */
    protected static KeySelector getSelector() throws Exception {
        return (validateAlias == null) ? (new FxrKeySelector()) : (KeySelector.singletonKeySelector(publicKey));
    }

    /**
     * Returns true or throws, never false. The truststore is resolved first so the keystore loop
     * knows whether to harvest public keys itself, and the keystore password must stay intact
     * until every getKey call is done.
     */
    protected static Boolean initialize() throws Exception {
        logger.config(FXR_KEYSTOREFILE_PROPERTY + "=" + System.getProperty(FXR_KEYSTOREFILE_PROPERTY));
        logger.config(FXR_KEYSTOREPASS_PROPERTY + "=" + System.getProperty(FXR_KEYSTOREPASS_PROPERTY));
        logger.config(FXR_TRUSTSTOREFILE_PROPERTY + "=" + System.getProperty(FXR_TRUSTSTOREFILE_PROPERTY));
        logger.config(FXR_TRUSTSTOREPASS_PROPERTY + "=" + System.getProperty(FXR_TRUSTSTOREPASS_PROPERTY));
        logger.config(FXR_PASSFILEENC_PROPERTY + "=" + System.getProperty(FXR_PASSFILEENC_PROPERTY));
        logger.config("signAlias=" + signAlias);
        logger.config("validateAlias=" + validateAlias);

        // A fresh map on each call, so keys from an earlier initialization are dropped.
        publicKeys = new HashMap<>();
        // Null when the truststore property is unset, because getStorePass(true) and
        // getStore(true, ...) both return null in that case.
        KeyStore trustStore = getStore(true, getStorePass(true));
        char[] pass = getStorePass(false);
        KeyStore keyStore = getStore(false, pass);

        logger.config("searching entries in keystore - expected private key alias: " + signAlias);
        // Every alias is visited, not just signAlias, so keystore certificates can serve as signer
        // keys when there is no truststore.
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            // getKey returns null for entries that hold no key, such as trusted-certificate
            // entries, so only key entries reach the alias check.
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, pass);
            if (null != key) {
                logger.config(String.format("found private key alias: %s", alias));
                if (alias.equals(signAlias)) {
                    logger.config("using private key associated with alias " + alias + " for signing");
                    privateKey = key;
                    // The XML-DSig provider class has a different package name on a 1.7 runtime
                    // than on later ones, so it is chosen from the java.version prefix;
                    // "1.8.0_181", for instance, takes the else branch.
                    if (System.getProperty("java.version").startsWith("1.7")) {
                        factory = XMLSignatureFactory.getInstance("DOM", (Provider) Class
                                .forName("org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI").newInstance());
                    } else {
                        factory = XMLSignatureFactory.getInstance("DOM",
                                (Provider) Class.forName("org.jcp.xml.dsig.internal.dom.XMLDSigRI").newInstance());
                    }
                    // Must follow the factory assignment, because createKeyInfo obtains its
                    // KeyInfoFactory from factory.
                    privKeyInfos = createKeyInfo(certificate);
                }
            }
            // Without a truststore, the keystore's own certificates, the signing certificate
            // included, become the accepted signer keys.
            if (null == trustStore) {
                handlePublicKey(alias, certificate);
            }
        }
        if (privateKey == null) {
            throw new Exception("alias " + signAlias + " not found in keystore");
        }
        // Blanks the keystore password only after the loop, since every getKey call above needs
        // it.
        Arrays.fill(pass, ' ');
        if (null != trustStore) {
            logger.config("searching entries in truststore");
            for (Enumeration<String> aliases = trustStore.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                X509Certificate certificate = (X509Certificate) trustStore.getCertificate(alias);
                handlePublicKey(alias, certificate);
            }
        }
        if (privateKey == null) {
            Exception e = new Exception("Personal certificate alias " + signAlias + " not found in keystore "
                    + FXR_KEYSTOREFILE_PROPERTY);
            logger.throwing("KeyStoreHelper", "initialize", e);
            throw (e);
        }
        // A configured public alias that matched no entry in either store is fatal, since the
        // singleton selector would otherwise hold a null key.
        if ((validateAlias != null) && (publicKey == null)) {
            Exception e = new Exception("Signer certificate alias " + validateAlias
                    + " configured but not found in key- or truststore");
            logger.throwing("KeyStoreHelper", "initialize", e);
            throw (e);
        }
        // In selector mode at least one certificate must have been collected; with no truststore
        // this passes whenever the keystore yielded any certificate.
        if ((validateAlias == null) && (publicKeys.isEmpty())) {
            Exception e = new Exception("No Signer certificate found in truststore");
            logger.throwing("KeyStoreHelper", "initialize", e);
            throw (e);
        }
        logger.config((validateAlias == null) ? "using FxrKeySelector" : "using SingletonKeySelector");
        return true;
    }

    /**
     * Called for keystore entries only when no truststore exists, and for every truststore entry
     * otherwise. Certificates sharing a serial number overwrite each other in publicKeys, the
     * later one winning; with validateAlias set, all other aliases are ignored.
     */
    private static void handlePublicKey(String alias, X509Certificate certificate) {
        logger.config(
                String.format("found public key alias: %s with %s", alias, certificate.getSubjectDN().getName()));
        PublicKey key = certificate.getPublicKey();
        if (validateAlias == null) {
            publicKeys.put(certificate.getSerialNumber(), key);
        } else {
            if (alias.equals(validateAlias)) {
                logger.config("using public key associated with alias " + validateAlias + " for validation");
                publicKey = key;
            }
        }
    }

    /**
     * A missing truststore password property yields null, a missing keystore one throws. The file
     * is read as plain text only when passfileenc equals "n" ignoring case; any other value, or
     * none, takes the decoding path.
     */
    private static char[] getStorePass(boolean isTS) throws Exception {

        String passfile = System.getProperty(isTS ? FXR_TRUSTSTOREPASS_PROPERTY : FXR_KEYSTOREPASS_PROPERTY);
        if (null == passfile) {
            if (isTS) {
                return null;
            }
            Exception e = new Exception("mandatory property " + FXR_KEYSTOREPASS_PROPERTY + " not set");
            logger.throwing("KeyStoreHelper", "getStorePass", e);
            throw (e);
        }

        logger.config(String.format("about to read %sstore password from %s", (isTS ? "trust" : "key"), passfile));
        // check if passfile is readable
        Path path = Paths.get(passfile);
        // Checked up front so an unreadable path gives a clear message before either read path
        // runs.
        if (!Files.isReadable(path)) {
            throw new Exception("passfile " + passfile + " is not readable");
        }

        if ("n".equalsIgnoreCase(System.getProperty(FXR_PASSFILEENC_PROPERTY))) {
            // plain text
            try {
                // Decodes with the platform default charset and removes only the first line feed,
                // e.g. "secret\n" becomes "secret" while "a\nb\n" becomes "ab\n".
                return (new String(Files.readAllBytes(Paths.get(passfile)), Charset.defaultCharset()))
                        .replaceFirst("[\n]", "").toCharArray();
            } catch (IOException e) {
                logger.throwing("KeyStoreHelper", "getStorePass", e);
                throw new Exception(String.format("could not read content of %s: %s", passfile, e.getMessage()));
            }
        }

        // encrypted, so read file into buffer
        char buffer[] = new char[128];
        // The file stream is wrapped by InputTranscoder.asdis with "DESede"; try-with-resources
        // closes both streams.
        try (InputStream fin = Files.newInputStream(Paths.get(passfile));
                InputStream in = (new InputTranscoder()).asdis(fin, "DESede");) {

            int len = 0;
            // Each value read becomes one char, so the value 65 becomes 'A'; no charset decoding
            // happens on this path.
            for (int b = in.read(); b >= 0;) {
                // Grows by 128 chars when full, e.g. at len 128 a 256-char array replaces the old
                // one, which is blanked before being dropped.
                if (len >= buffer.length) {
                    char[] newbuffer = new char[len + 128];
                    System.arraycopy(buffer, 0, newbuffer, 0, len);
                    Arrays.fill(buffer, ' ');
                    buffer = newbuffer;
                }
                buffer[len++] = (char) b;
                b = in.read();
            }
            // An empty decoded stream yields null rather than an empty password; otherwise the
            // first line feed is stripped as on the plain path.
            return (len <= 0) ? null : (new String(buffer, 0, len).replaceFirst("[\n]", "").toCharArray());
        } catch (IOException | TranscodeException e) {
            logger.throwing("KeyStoreHelper", "getStorePass", e);
            throw new Exception(String.format("could not decode %s: %s", passfile, e.getMessage()));
        } finally {
            // Runs after the return value has been built, so the returned array is unaffected
            // while the working buffer is wiped.
            Arrays.fill(buffer, ' ');
        }
    }

    /**
     * Returns null only for an unset truststore property; an unset keystore property, a missing
     * file, a wrong password or a corrupt store all end in an Exception. Every store is opened as
     * JKS.
     */
    private static KeyStore getStore(boolean isTS, char[] password) throws Exception {

        String storefile = System.getProperty(isTS ? FXR_TRUSTSTOREFILE_PROPERTY : FXR_KEYSTOREFILE_PROPERTY);
        if (null == storefile) {
            if (isTS) {
                return null;
            }
            throw new Exception("mandatory property " + FXR_KEYSTOREFILE_PROPERTY + " not set");
        }
        KeyStore store = null;
        try {
            store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(storefile)) {
                store.load(in, password);
            }
        } catch (Exception e) {
            logger.throwing("KeyStoreHelper", "getStore", e);
            // The message joins the exception and its cause, e.g. "Could not load keystore ks.jks:
            // msg -> null" when there is no cause.
            String causeMessage = (e.getCause() == null) ? null : e.getCause().getMessage();
            throw new Exception(String.format("Could not load %sstore %s: %s", (isTS ? "trust" : "key"), storefile,
                    (e.getMessage() + " -> " + causeMessage)));
        }
        logger.info(String.format("using %sstore %s", (isTS ? "trust" : "key"), storefile));
        return store;
    }

    /**
     * Describes the signer by reference only: an X509Data holding the subject DN string and the
     * issuer DN plus serial number, with no certificate or key value embedded.
     */
    private static KeyInfo createKeyInfo(X509Certificate cert) throws KeyStoreException {
        KeyInfoFactory kFac = factory.getKeyInfoFactory();
        // create X509Content with subject name and X509 issuer-serial
        List<Object> x509Content = new ArrayList<Object>();
        // X500Principal.getName() gives the RFC 2253 form of the name.
        x509Content.add(cert.getSubjectX500Principal().getName());
        x509Content.add(
                kFac.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
        X509Data xd = kFac.newX509Data(x509Content);
        KeyInfo ki = kFac.newKeyInfo(Collections.singletonList(xd));
        return ki;
    }

    // KeySelector which retrieves the public key out of the KeyValue element if it
    // is one of the known signer keys, or looks it up by the serial number of an
    // X509IssuerSerial, and returns it.
    private static class FxrKeySelector extends KeySelector {
        private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor Copyright Example Vendor 2017, 2018. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

        /**
         * Walks the KeyInfo children in order and returns the first acceptable key: a KeyValue key
         * equal to a collected signer key, or a collected key found by the serial number of an
         * X509IssuerSerial. Either way the key must be RSA and the signature method RSA-SHA256;
         * purpose and context are not consulted.
         */
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo == null) {
                throw new KeySelectorException("Null KeyInfo object!");
            }
            SignatureMethod sm = (SignatureMethod) method;
            List<?> list = keyInfo.getContent();

            for (int i = 0; i < list.size(); i++) {
                XMLStructure xmlStructure = (XMLStructure) list.get(i);
                if (xmlStructure instanceof KeyValue) {
                    PublicKey pk = null;
                    try {
                        pk = ((KeyValue) xmlStructure).getPublicKey();
                    } catch (KeyException ke) {
                        throw new KeySelectorException(ke);
                    }
                    // make sure algorithm is compatible with method and key is a known signer key
                    if (algEquals(sm.getAlgorithm(), pk.getAlgorithm()) && publicKeys.containsValue(pk)) {
                        return new SimpleKeySelectorResult(pk);
                    }
                } else if (xmlStructure instanceof X509Data) {
                    X509Data x509Data = (X509Data) xmlStructure;
                    Iterator<?> content = x509Data.getContent().iterator();
                    while (content.hasNext()) {
                        Object item = content.next();
                        if (!(item instanceof X509IssuerSerial)) {
                            continue;
                        }
                        X509IssuerSerial issuer = (X509IssuerSerial) item;
                        PublicKey pk = null;
                        try {
                            // Only the serial number is used; the issuer name in the element is
                            // not compared, so any collected key under that serial is taken.
                            pk = publicKeys.get((issuer.getSerialNumber()));
                        } catch (Exception e) {
                            // no check here
                        }
                        // Unknown serials and algorithm mismatches are skipped, so later X509Data
                        // items or KeyInfo children still get a chance.
                        if ((null == pk) || (!algEquals(method.getAlgorithm(), pk.getAlgorithm()))) {
                            continue;
                        }
                        return new SimpleKeySelectorResult(pk);
                    }
                }
            }
            // Reached both when no KeyValue or X509Data child exists and when none of them yielded
            // an acceptable key.
            throw new KeySelectorException("No KeyValue element found!");
        }

        /**
         * True only for an RSA key name paired with the RSA-SHA256 signature URI, both compared
         * ignoring case; RSA with an RSA-SHA1 URI, for example, is rejected.
         */
        static boolean algEquals(String algURI, String algName) {
            return (algName.equalsIgnoreCase("RSA")) && (algURI.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));
        }
    }

    /**
     * Wraps the one selected public key as the KeySelector result.
     */
    private static class SimpleKeySelectorResult implements KeySelectorResult {
        private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor Copyright Example Vendor 2017, 2018. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

        private PublicKey pk;

        SimpleKeySelectorResult(PublicKey pk) {
            this.pk = pk;
        }

        @Override
        public Key getKey() {
            return pk;
        }
    }
}
