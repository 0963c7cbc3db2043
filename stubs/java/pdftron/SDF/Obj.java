// Stand-in for the PDF viewer SDK's low-level object (pdftron.SDF.Obj): a PDFBox dictionary (here the image appearance stream).
package pdftron.SDF;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import pdftron.Common.PDFNetException;

public class Obj {
    private final COSDictionary dict;

    public Obj(COSDictionary dict) {
        this.dict = dict;
    }

    public COSDictionary getCOSDictionary() {
        return dict;
    }

    public void putRect(String key, double x1, double y1, double x2, double y2) throws PDFNetException {
        dict.setItem(COSName.getPDFName(key), new PDRectangle((float) x1, (float) y1, (float) (x2 - x1), (float) (y2 - y1)).getCOSArray());
    }

    public void putName(String key, String name) throws PDFNetException {
        dict.setName(COSName.getPDFName(key), name);
    }
}
