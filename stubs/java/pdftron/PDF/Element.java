// Stand-in for the PDF viewer SDK's content element (pdftron.PDF.Element): an image placed by a matrix.
package pdftron.PDF;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;

public class Element {
    final Image image;
    final Matrix2D matrix;
    private final GState gState = new GState();

    Element(Image image, Matrix2D matrix) {
        this.image = image;
        this.matrix = matrix;
    }

    /** The unit square under the matrix (Matrix2D is only ever a scale and a move here). */
    public Rect getBBox() throws PDFNetException {
        return new Rect(matrix.getH(), matrix.getV(), matrix.getH() + matrix.getA(), matrix.getV() + matrix.getD());
    }

    public GState getGState() throws PDFNetException {
        return gState;
    }
}
