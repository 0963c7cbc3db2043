// Stand-in for the PDF viewer SDK's link annotation (pdftron.PDF.Annots.Link), backed by PDFBox's PDAnnotationLink.
package pdftron.PDF.Annots;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

public class Link extends Annot {

    private Link(PDAnnotationLink link) {
        super(link);
    }

    public Link(Annot annot) {
        super(annot);
    }

    /**
     * doc is ignored here, whereas the SDK creates the annotation inside that document.
     */
    public static Link create(PDFDoc doc, Rect pos, Action action) throws PDFNetException {
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(toPDRectangle(pos));
        link.getCOSObject().setItem(COSName.A, action.getSDFObj().getCOSDictionary());
        return new Link(link);
    }

    public Action getAction() throws PDFNetException {
        return new Action(new Obj(annot.getCOSObject().getCOSDictionary(COSName.A)));
    }
}
