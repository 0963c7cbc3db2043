// Stand-in for the PDF viewer SDK's exception (pdftron.Common.PDFNetException); see PDF/PDFViewCtrl.java.
package pdftron.Common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(Throwable cause) {
        super(cause);
    }
}
