// Stand-in for the PDF viewer SDK's save progress callback (pdftron.PDF.ProgressMonitor); PDFDoc.save takes null.
package pdftron.PDF;

public interface ProgressMonitor {
}
