// Stand-in for the PDF viewer SDK's page (pdftron.PDF.Page), backed by an Apache PDFBox PDPage.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.util.List;

import pdftron.Common.PDFNetException;

public class Page {
    private final PDPage page;

    Page(PDPage page) {
        this.page = page;
    }

    PDPage getPDPage() {
        return page;
    }

    /** In PDF points. */
    public double getPageWidth() throws PDFNetException {
        // Page rotation is not applied here, unlike the SDK, whose width and height account for
        // it.
        return page.getCropBox().getWidth();
    }

    public double getPageHeight() throws PDFNetException {
        return page.getCropBox().getHeight();
    }

    public void annotPushBack(Annot annot) throws PDFNetException {
        try {
            List<PDAnnotation> annots = page.getAnnotations();
            annots.add(annot.annot);
            page.setAnnotations(annots);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
