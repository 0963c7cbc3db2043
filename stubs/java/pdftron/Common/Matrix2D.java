// Stand-in for the PDF viewer SDK's 2D matrix (pdftron.Common.Matrix2D): the identity, which places an image in the unit square.
package pdftron.Common;

public class Matrix2D {
    private double a = 1, b = 0, c = 0, d = 1, h = 0, v = 0;

    public Matrix2D() {
    }

    public double getA() { return a; }
    public double getB() { return b; }
    public double getC() { return c; }
    public double getD() { return d; }
    public double getH() { return h; }
    public double getV() { return v; }
}
