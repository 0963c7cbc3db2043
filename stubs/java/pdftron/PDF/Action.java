// Stand-in for the PDF viewer SDK's action (pdftron.PDF.Action): an action dictionary; URI actions only are made.
package pdftron.PDF;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class Action {
    public static final int e_URI = 5;
    public static final int e_Unknown = 17;

    private final Obj obj;

    public Action(Obj obj) {
        this.obj = obj;
    }

    public static Action createURI(PDFDoc doc, String uri) throws PDFNetException {
        COSDictionary dict = new COSDictionary();
        dict.setName(COSName.TYPE, "Action");
        dict.setItem(COSName.S, COSName.URI);
        dict.setString(COSName.URI, uri);
        return new Action(new Obj(dict));
    }

    public Obj getSDFObj() {
        return obj;
    }

    public int getType() throws PDFNetException {
        // Any action other than a URI gives e_Unknown here, whereas the SDK reports each action
        // type it knows.
        return COSName.URI.equals(obj.getCOSDictionary().getCOSName(COSName.S)) ? e_URI : e_Unknown;
    }

    public String getURI() throws PDFNetException {
        return obj.getCOSDictionary().getString(COSName.URI);
    }
}
