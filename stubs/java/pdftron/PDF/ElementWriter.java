// Stand-in for the PDF viewer SDK's element writer (pdftron.PDF.ElementWriter): writes image elements into a new
// PDFBox content stream with its resources, handed back by end().
package pdftron.PDF;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class ElementWriter {
    private COSStream stream;
    private PDResources resources;
    private StringBuilder content;

    public void begin(PDFDoc doc) throws PDFNetException {
        stream = doc.getPDDocument().getDocument().createCOSStream();
        resources = new PDResources();
        content = new StringBuilder();
    }

    /**
     * Only the image and its matrix are written; the element's graphics state, such as its fill
     * opacity, is dropped, whereas the SDK writes it.
     */
    public void writeElement(Element element) throws PDFNetException {
        COSName name = resources.add(element.image.xObject);
        Matrix2D m = element.matrix;
        content.append("q ").append(m.getA()).append(' ').append(m.getB()).append(' ').append(m.getC()).append(' ')
                .append(m.getD()).append(' ').append(m.getH()).append(' ').append(m.getV()).append(" cm /")
                .append(name.getName()).append(" Do Q\n");
    }

    public Obj end() throws PDFNetException {
        try {
            OutputStream out = stream.createOutputStream();
            out.write(content.toString().getBytes(StandardCharsets.US_ASCII));
            out.close();
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
        stream.setItem(COSName.TYPE, COSName.XOBJECT);
        stream.setItem(COSName.RESOURCES, resources);
        return new Obj(stream);
    }

    public void destroy() {
    }
}
