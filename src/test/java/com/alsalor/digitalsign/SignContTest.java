/*
 * Tests SignCont's static methods against PDFs built in memory by SignedPdfs. It covers reading
 * signatures from a file path and from bytes, and validation that throws on expired, not yet valid
 * or altered documents. It also checks that form fields which are not filled signatures are
 * skipped, and how the next free signature field name is chosen. A PDF signed twice is built once
 * before all tests and shared. Tests that need a path first write the bytes to a JUnit temporary
 * directory.
 */
package com.alsalor.digitalsign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.forms.fields.PdfTextFormField;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignContTest {

    /**
     * Built once because each signing generates a fresh 2048-bit RSA key. The tests only read it,
     * and the tampering test works on a copy.
     */
    static byte[] signedTwice;
    /**
     * Subject name reused when a test signs its own PDF with custom validity dates.
     */
    static final String ANA = "C=ES,SERIALNUMBER=12345678Z,CN=ANA GARCIA";

    @BeforeAll
    static void setUp() throws Exception {
        signedTwice = SignedPdfs.signedTwice();
    }

    /**
     * Expects signatures in signing order, Ana in field "Signature" and then Luis in "Signature1".
     * The certificates are self-signed, so issuer equals subject. SignedPdfs makes them valid from
     * yesterday to a year ahead, so now falls inside that range.
     */
    static void assertTwoSigners(List<Signature> signatures) {
        assertEquals(2, signatures.size());
        Signature ana = signatures.get(0);
        Signature luis = signatures.get(1);
        assertEquals("Signature", ana.getField());
        assertEquals("12345678Z", ana.getSubjectSerialNumber());
        assertEquals("ANA GARCIA", ana.getSubjectCN());
        assertEquals("Signature1", luis.getField());
        assertEquals("87654321X", luis.getSubjectSerialNumber());
        assertEquals("LUIS PEREZ", luis.getSubjectCN());
        assertTrue(ana.getIssuer().contains("CN=ANA GARCIA"));
        assertEquals(ana.getIssuer(), ana.getSubject());
        assertTrue(ana.getNotBefore().before(new Date()) && ana.getNotAfter().after(new Date()));
    }

    @Test
    void extractSignatureFromPath(@TempDir Path dir) throws Exception {
        Path pdf = Files.write(dir.resolve("firmado.pdf"), signedTwice);
        assertTwoSigners(SignCont.extractSignature(pdf.toString()));
    }

    @Test
    void extractSignatureFromBytes() throws Exception {
        assertTwoSigners(SignCont.extractSignature(signedTwice));
        // A blank one-page PDF has no signature fields, so the result is an empty list and no
        // exception is thrown.
        assertTrue(SignCont.extractSignature(SignedPdfs.blank()).isEmpty());
    }

    @Test
    void validateSignatureChecksDatesAndIntegrity(@TempDir Path dir) throws Exception {
        long now = System.currentTimeMillis();
        // The twice-signed PDF is currently valid, so this call must return without throwing.
        SignCont.validateSignature(Files.write(dir.resolve("vigente.pdf"), signedTwice).toString());

        // Validity runs from ten days ago to one day ago, so the certificate has already expired.
        byte[] expired = SignedPdfs.sign(SignedPdfs.blank(), "Signature", ANA,
                new Date(now - 10 * SignedPdfs.DAY), new Date(now - SignedPdfs.DAY));
        assertThrows(CertificateExpiredException.class, () -> SignCont.validateSignature(expired));

        // Validity starts tomorrow, so the certificate is not yet valid.
        byte[] future = SignedPdfs.sign(SignedPdfs.blank(), "Signature", ANA,
                new Date(now + SignedPdfs.DAY), new Date(now + 10 * SignedPdfs.DAY));
        assertThrows(CertificateNotYetValidException.class, () -> SignCont.validateSignature(future));

        // La pagina firmada cambia de tamaño sin mover ningun byte
        String signed = new String(signedTwice, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to exactly one char and back, so only the edited digit
        // changes. An equal-length edit keeps every offset and signed byte range in place, so only
        // the digest check can fail.
        byte[] altered = signed.replaceFirst("595 842", "595 841").getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(SignatureException.class, () -> SignCont.validateSignature(altered));
    }

    @Test
    void validateSignatureSkipsFieldsThatAreNoSignature(@TempDir Path dir) throws Exception {
        // A PDF with no form fields at all must validate without error.
        SignCont.validateSignature(Files.write(dir.resolve("sin_campos.pdf"), SignedPdfs.blank()).toString());

        // Builds a form with a filled text field and an empty signature field "vacia", then signs
        // it in "Signature1". Validation must pass over the two fields that carry no signature.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfDocument document = new PdfDocument(new PdfWriter(out));
        document.addNewPage();
        PdfAcroForm form = PdfAcroForm.getAcroForm(document, true);
        form.addField(PdfTextFormField.createText(document, new Rectangle(50, 700, 200, 20), "nombre", "ANA"));
        form.addField(PdfFormField.createSignature(document, new Rectangle(50, 600, 200, 50)).setFieldName("vacia"));
        document.close();
        long now = System.currentTimeMillis();
        SignCont.validateSignature(SignedPdfs.sign(out.toByteArray(), "Signature1", ANA,
                new Date(now - SignedPdfs.DAY), new Date(now + SignedPdfs.DAY)));
    }

    @Test
    void getAvailableSignatureName() throws Exception {
        // With no signatures the base name "Signature" is free. With "Signature" and "Signature1"
        // taken, the next name is "Signature2".
        assertEquals("Signature", SignCont.getAvailableSignatureName(Collections.emptyList()));
        assertEquals("Signature2", SignCont.getAvailableSignatureName(SignCont.extractSignature(signedTwice)));
    }
}
