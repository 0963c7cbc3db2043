// Stand-in for the PDF viewer SDK's graphics state (pdftron.PDF.GState): keeps the fill opacity.
package pdftron.PDF;

public class GState {
    private double fillOpacity = 1.0;

    public void setFillOpacity(double opacity) {
        fillOpacity = opacity;
    }
}
