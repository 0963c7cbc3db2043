// Stand-in for the PDF viewer SDK's element builder (pdftron.PDF.ElementBuilder).
package pdftron.PDF;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;

public class ElementBuilder {

    public Element createImage(Image image, Matrix2D matrix) throws PDFNetException {
        return new Element(image, matrix);
    }

    public void destroy() {
    }
}
