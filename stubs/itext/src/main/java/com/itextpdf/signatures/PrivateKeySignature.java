// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Signs with a private key through the named JCA provider; "BC" is installed on first use. */
public class PrivateKeySignature {

    private final PrivateKey pk;
    private final String hashAlgorithm;
    private final String provider;

    public PrivateKeySignature(PrivateKey pk, String hashAlgorithm, String provider) {
        this.pk = pk;
        this.hashAlgorithm = hashAlgorithm.replace("-", "");
        this.provider = provider;
    }

    public byte[] sign(byte[] message) throws GeneralSecurityException {
        if (BouncyCastleProvider.PROVIDER_NAME.equals(provider) && Security.getProvider(provider) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        String algorithm = hashAlgorithm + "with" + pk.getAlgorithm();
        Signature sig = provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        sig.initSign(pk);
        sig.update(message);
        return sig.sign();
    }
}
