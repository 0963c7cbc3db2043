// Stand-in for the PDF viewer SDK's colour value (pdftron.PDF.ColorPt): keeps its components.
package pdftron.PDF;

public class ColorPt {
    private final double r, g, b;

    public ColorPt(double r, double g, double b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
