// Stand-in for the PDF viewer SDK's rubber stamp annotation (pdftron.PDF.Annots.RubberStamp), backed by PDFBox.
package pdftron.PDF.Annots;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

public class RubberStamp extends Annot {

    private RubberStamp(PDAnnotationRubberStamp stamp) {
        super(stamp);
    }

    /**
     * doc is ignored here, whereas the SDK creates the stamp inside that document.
     */
    public static RubberStamp create(PDFDoc doc, Rect pos) throws PDFNetException {
        PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
        stamp.setRectangle(toPDRectangle(pos));
        return new RubberStamp(stamp);
    }

    public void setAppearance(Obj appearance) throws PDFNetException {
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.setNormalAppearance(new PDAppearanceStream((COSStream) appearance.getCOSDictionary()));
        annot.setAppearance(ap);
    }
}
