/*
 * Builds PDFs in memory for the tests. blank writes a one-page document with no form fields. sign
 * appends a detached CMS signature in the named field, using a fresh self-signed RSA certificate
 * with the given subject and dates. signedTwice chains two signings, so the result holds both
 * signatures in fields "Signature" and "Signature1".
 */
package com.alsalor.digitalsign;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.DigestAlgorithms;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.PrivateKeySignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Ayuda de los tests: pdfs de una pagina firmados con certificados autofirmados
 */
class SignedPdfs {

    /**
     * Milliseconds in one day, used to shift validity dates.
     */
    static final long DAY = 24L * 3600 * 1000;

    static byte[] blank() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfDocument document = new PdfDocument(new PdfWriter(out));
        document.addNewPage();
        document.close();
        return out.toByteArray();
    }

    /** Firma el pdf en el campo dado con un certificado valido entre las dos fechas */
    static byte[] sign(byte[] pdf, String field, String subject, Date notBefore, Date notAfter)
            throws Exception {
        // Called on every signing. Security.addProvider returns -1 and changes nothing when the
        // provider is already installed.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The same name is used as issuer and subject, which makes the certificate self-signed.
        // The serial number comes from System.nanoTime so that each certificate gets its own.
        X500Name name = new X500Name(subject);
        Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                        notBefore, notAfter, name, keys.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Append mode writes the new signature after the existing bytes. That way an earlier
        // signature's signed ranges stay intact and it still validates after a second signing.
        PdfSigner signer = new PdfSigner(new PdfReader(new ByteArrayInputStream(pdf)), out,
                new StampingProperties().useAppendMode());
        signer.setFieldName(field);
        // No CRLs, OCSP client or timestamp server are passed, and the size estimate of 0 leaves
        // the signature space size to iText.
        signer.signDetached(new BouncyCastleDigest(),
                new PrivateKeySignature(keys.getPrivate(), DigestAlgorithms.SHA256, BouncyCastleProvider.PROVIDER_NAME),
                new Certificate[]{cert}, null, null, null, 0, PdfSigner.CryptoStandard.CMS);
        return out.toByteArray();
    }

    /** Pdf firmado por dos firmantes en los campos Signature y Signature1, validos desde ayer */
    static byte[] signedTwice() throws Exception {
        // Valid from yesterday to 365 days ahead, so the current time falls inside the range while
        // the tests run.
        Date from = new Date(System.currentTimeMillis() - DAY);
        Date to = new Date(System.currentTimeMillis() + 365 * DAY);
        byte[] once = sign(blank(), "Signature", "C=ES,SERIALNUMBER=12345678Z,CN=ANA GARCIA", from, to);
        // Signs the already signed output, so both signatures end up in one document.
        return sign(once, "Signature1", "C=ES,SERIALNUMBER=87654321X,CN=LUIS PEREZ", from, to);
    }
}
