package com.alsalor.digitalsign;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * Static helpers that read signature fields from a PDF, given either a file path or the raw bytes.
 */
public class SignCont {

    /**
     * 
     * @param src file name for pdf
     * @return the signature list
     */
    public static List<Signature> extractSignature(String src)
            throws IOException {
        List<Signature> signatures = new LinkedList<>();

        //BouncyCastle is added as provider
        Security.getProviders();
        // The provider is passed to PdfPKCS7 by name, so it must be registered;
        // Security.addProvider leaves an already installed provider of the same name in place.
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Security.addProvider(provider);

        PdfReader reader = new PdfReader(src);
        //El fichero se cierra aunque falle la lectura
        try {
            PdfDocument document = new PdfDocument(reader);

            //Obtengo el acroform para acceder a los campos
            PdfAcroForm acroForm = PdfAcroForm.getAcroForm(document, false);
            //Sin acroform no hay firmas
            if (acroForm == null) {
                document.close();
                reader.close();
                return signatures;
            }
            Map<String, PdfFormField> fields = acroForm.getFormFields();
            for (String fldName : fields.keySet()) {
                //Obtengo el valor del campo
                PdfObject value = fields.get(fldName).getValue();

                //Si el campo es un diccionario
                if (value != null && value.isDictionary()) {
                    PdfDictionary dictionary = (PdfDictionary) value;

                    // Filtrar los form fields que no son firmas o que no tienen
                    // - SubFilter
                    // - Contents
                    if (dictionary.containsKey(PdfName.Contents)
                            && dictionary.containsKey(PdfName.SubFilter)) {
                        PdfString content
                                = (PdfString) dictionary.get(PdfName.Contents);

                        PdfName subfilter = (PdfName) dictionary.get(PdfName.SubFilter);
                        PdfPKCS7 pkcs7
                                = new PdfPKCS7(
                                        content.getValueBytes(),
                                        subfilter, provider.getName());

                        // The first element of the chain is taken as the signer's certificate.
                        X509CertificateObject cert
                                = (X509CertificateObject) pkcs7
                                        .getSignCertificateChain()[0];

                        // Keys are the attribute names exactly as they appear in the DN string.
                        Map<String, String> splitedData = splitData(cert.getSubjectDN());

                        //Creo el objeto de datos de la firma
                        Signature signature = new Signature();
                        signature.setField(fldName);
                        // A DN without SERIALNUMBER or CN leaves the matching property null.
                        signature.setSubjectSerialNumber(splitedData.get("SERIALNUMBER"));
                        signature.setSubjectCN(splitedData.get("CN"));
                        signature.setNotAfter(cert.getNotAfter());
                        signature.setNotBefore(cert.getNotBefore());
                        signature.setIssuer(cert.getIssuerX500Principal().toString());
                        signature.setSubject(cert.getSubjectX500Principal().toString());

                        // agrego a la lista
                        signatures.add(signature);
                    }
                }
            }

            document.close();
            reader.close();

            return signatures;
        } finally {
            reader.close();
        }
    }

    /**Verifica si las firmas son validas
     * Si no se obtine una exepcion
     * @param src path del pdf
     */
    public static void validateSignature(String src) throws IOException,
            CertificateExpiredException, CertificateNotYetValidException, GeneralSecurityException {

        //BouncyCastle is added as provider
        Security.getProviders();
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Security.addProvider(provider);

        PdfReader reader = new PdfReader(src);
        //El fichero se cierra aunque falle la lectura
        try {
            PdfDocument document = new PdfDocument(reader);

            //Obtengo el acroform para acceder a los campos
            PdfAcroForm acroForm = PdfAcroForm.getAcroForm(document, false);
            //Sin acroform no hay firmas
            if (acroForm == null) {
                return;
            }
            SignatureUtil signUtil = new SignatureUtil(document);
            Map<String, PdfFormField> fields = acroForm.getFormFields();
            // Here every dictionary-valued field is treated as a signature.
            for (String fldName : fields.keySet()) {
                PdfObject value = fields.get(fldName).getValue();
                //Los campos sin firma no se validan
                if (value == null || !value.isDictionary()) {
                    continue;
                }

                PdfDictionary dictionary = (PdfDictionary) value;
                PdfString content
                        = (PdfString) dictionary.get(PdfName.Contents);
                PdfName subfilter = (PdfName) dictionary.get(PdfName.SubFilter);
                PdfPKCS7 pkcs7
                        = new PdfPKCS7(
                                content.getValueBytes(),
                                subfilter, provider.getName());

                X509CertificateObject cert
                        = (X509CertificateObject) pkcs7.getSignCertificateChain()[0];
                // Checked against the current time; an expired or not-yet-valid certificate throws
                // and stops the loop.
                cert.checkValidity();
                //La firma debe corresponder al documento firmado
                if (!signUtil.readSignatureData(fldName, provider.getName())
                        .verifySignatureIntegrityAndAuthenticity()) {
                    // The first failing field aborts validation; later fields are not checked.
                    throw new SignatureException("Documento alterado tras la firma " + fldName);
                }
            }

            document.close();
            reader.close();
        } finally {
            reader.close();
        }
    }

// Métodos auxiliares
    private static Map<String, String> splitData(Principal dn) {
        Map<String, String> data = new HashMap<>();

        // Split only on commas not preceded by a backslash, so "CN=A\, B,SERIALNUMBER=7" gives
        // "CN=A\, B" and "SERIALNUMBER=7". Keys are not trimmed, so a space after a comma becomes
        // part of the next key.
        String[] attrs = dn.getName().split("(?<!\\\\),");
        for (String string : attrs) {
            // The limit of 2 keeps any further "=" inside the value.
            String[] attr = string.split("=", 2);
            // Segments without "=" are dropped; a repeated key keeps its last value.
            if (attr.length == 2) {
                // Removes escape backslashes, so "A\, B" becomes "A, B".
                data.put(attr[0], attr[1].replaceAll("\\\\(.)", "$1"));
            }
        }
        return data;
    }

  /**
   * Devuelve el primer nombre de campo de firma que no esta en uso
   * @param prevSignatures firmas existentes en el documento
   * @return nombre de campo disponible
   */
  public static String getAvailableSignatureName(List<Signature> prevSignatures) {
        // An empty list gives "Signature"; otherwise the first unused name among Signature1,
        // Signature2, and so on is returned, and plain "Signature" is never reused.
        String retorno = "Signature";
        //Es la primera firma
        if (prevSignatures.isEmpty()) {
            return retorno;
        }
        // This always ends because the list is finite; with fields Signature1 and Signature3 it
        // returns Signature2.
        for (Integer index = 1;; index++) {
            boolean anyMatch = false;
            for (Signature prevSignature : prevSignatures) {
                if(prevSignature.getField().equals(retorno + index))
                anyMatch = true;
            }
            if(!anyMatch)
                return retorno+index;
        }
    }
    
    /**
     * Same field selection and Signature mapping as the path-based overload, but the PDF is read
     * from memory.
     */
    public static List<Signature> extractSignature(byte[] buffer) throws IOException {
        List<Signature> signatures = new LinkedList<>();

        //BouncyCastle is added as provider
        Security.getProviders();
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Security.addProvider(provider);

        PdfReader reader = new PdfReader(new ByteArrayInputStream(buffer));

        PdfDocument document = new PdfDocument(reader);

        //Obtengo el acroform para acceder a los campos
        PdfAcroForm acroForm = PdfAcroForm.getAcroForm(document, false);
        //Sin acroform no hay firmas
        if (acroForm == null) {
            document.close();
            reader.close();
            return signatures;
        }
        Map<String, PdfFormField> fields = acroForm.getFormFields();
        for (String fldName : fields.keySet()) {
            //Obtengo el valor del campo
            PdfObject value = fields.get(fldName).getValue();

            //Si el campo es un diccionario
            if (value != null && value.isDictionary()) {
                PdfDictionary dictionary = (PdfDictionary) value;

                // Filtrar los form fields que no son firmas o que no tienen
                // - SubFilter
                // - Contents
                if (dictionary.containsKey(PdfName.Contents)
                        && dictionary.containsKey(PdfName.SubFilter)) {
                    PdfString content
                            = (PdfString) dictionary.get(PdfName.Contents);

                    PdfName subfilter = (PdfName) dictionary.get(PdfName.SubFilter);
                    PdfPKCS7 pkcs7
                            = new PdfPKCS7(
                                    content.getValueBytes(),
                                    subfilter, provider.getName());

                    X509CertificateObject cert
                            = (X509CertificateObject) pkcs7
                                    .getSignCertificateChain()[0];

                    Map<String, String> splitedData = splitData(cert.getSubjectDN());

                    //Creo el objeto de datos de la firma
                    Signature signature = new Signature();
                    signature.setField(fldName);
                    signature.setSubjectSerialNumber(splitedData.get("SERIALNUMBER"));
                    signature.setSubjectCN(splitedData.get("CN"));
                    signature.setNotAfter(cert.getNotAfter());
                    signature.setNotBefore(cert.getNotBefore());
                    signature.setIssuer(cert.getIssuerX500Principal().toString());
                    signature.setSubject(cert.getSubjectX500Principal().toString());

                    // agrego a la lista
                    signatures.add(signature);
                }
            }
        }

        document.close();
        reader.close();

        return signatures;
    }
    
    
    /**
     * Same checks as the path-based overload, reading the PDF from memory.
     */
    public static void validateSignature(byte[] buffer) throws IOException,
            CertificateExpiredException, CertificateNotYetValidException, GeneralSecurityException {

        //BouncyCastle is added as provider
        Security.getProviders();
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Security.addProvider(provider);

        PdfReader reader = new PdfReader(new ByteArrayInputStream(buffer));

        PdfDocument document = new PdfDocument(reader);

        //Obtengo el acroform para acceder a los campos
        PdfAcroForm acroForm = PdfAcroForm.getAcroForm(document, false);
        //Sin acroform no hay firmas
        if (acroForm == null) {
            document.close();
            reader.close();
            return;
        }
        SignatureUtil signUtil = new SignatureUtil(document);
        Map<String, PdfFormField> fields = acroForm.getFormFields();
        for (String fldName : fields.keySet()) {
            PdfObject value = fields.get(fldName).getValue();
            //Los campos sin firma no se validan
            if (value == null || !value.isDictionary()) {
                continue;
            }

            PdfDictionary dictionary = (PdfDictionary) value;
            PdfString content = (PdfString) dictionary.get(PdfName.Contents);
            PdfName subfilter = (PdfName) dictionary.get(PdfName.SubFilter);
            PdfPKCS7 pkcs7 = new PdfPKCS7(content.getValueBytes(), subfilter, provider.getName());

            X509CertificateObject cert = (X509CertificateObject) pkcs7.getSignCertificateChain()[0];
            cert.checkValidity();
            //La firma debe corresponder al documento firmado
            if (!signUtil.readSignatureData(fldName, provider.getName())
                    .verifySignatureIntegrityAndAuthenticity()) {
                throw new SignatureException("Documento alterado tras la firma " + fldName);
            }
        }

        document.close();
        reader.close();
    }
}
