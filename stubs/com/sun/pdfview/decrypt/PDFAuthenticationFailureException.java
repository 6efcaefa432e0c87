// Stand-in for the Android port of the Sun PDFRenderer (com.sun.pdfview / net.sf.andpdf, not served):
// thrown for a password-protected document.
package com.sun.pdfview.decrypt;

import java.io.IOException;

public class PDFAuthenticationFailureException extends IOException {
    public PDFAuthenticationFailureException(String message) {
        super(message);
    }
}
