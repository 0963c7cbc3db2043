// Stand-in for the PDF viewer SDK's annotation (pdftron.PDF.Annot), backed by an Apache PDFBox PDAnnotation.
package pdftron.PDF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;

import pdftron.Common.PDFNetException;

public class Annot {
    public static final int e_Link = 1;
    public static final int e_Stamp = 12;
    public static final int e_Unknown = 28;

    protected final PDAnnotation annot;

    protected Annot(PDAnnotation annot) {
        this.annot = annot;
    }

    protected Annot(Annot other) {
        this.annot = other.annot;
    }

    public boolean isValid() throws PDFNetException {
        return annot != null;
    }

    public int getType() throws PDFNetException {
        if (annot instanceof PDAnnotationLink) {
            return e_Link;
        }
        // Only links and rubber stamps are told apart in this stub; every other subtype gives
        // e_Unknown, whereas the SDK names each annotation type.
        return annot instanceof PDAnnotationRubberStamp ? e_Stamp : e_Unknown;
    }

    public Rect getRect() throws PDFNetException {
        PDRectangle r = annot.getRectangle();
        return new Rect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
    }

    public BorderStyle getBorderStyle() throws PDFNetException {
        COSArray border = annot.getBorder();
        return new BorderStyle(border.size() > 2 ? ((COSNumber) border.getObject(2)).floatValue() : 1.0);
    }

    public void setBorderStyle(BorderStyle style) throws PDFNetException {
        COSArray border = new COSArray();
        // Corner radii are always written as zero because only the width is kept from the style.
        border.add(COSFloat.ZERO);
        border.add(COSFloat.ZERO);
        border.add(new COSFloat((float) style.width));
        annot.setBorder(border);
    }

    protected static PDRectangle toPDRectangle(Rect r) {
        float x1 = (float) Math.min(r.getX1(), r.getX2());
        float y1 = (float) Math.min(r.getY1(), r.getY2());
        return new PDRectangle(x1, y1, (float) Math.abs(r.getX2() - r.getX1()), (float) Math.abs(r.getY2() - r.getY1()));
    }

    public static class BorderStyle {
        private double width;

        public BorderStyle(double width) {
            this.width = width;
        }

        public void setWidth(double width) {
            this.width = width;
        }
    }
}
