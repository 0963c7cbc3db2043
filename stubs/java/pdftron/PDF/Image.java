// Stand-in for the PDF viewer SDK's image (pdftron.PDF.Image): an Android Bitmap made into a PDFBox image XObject.
package pdftron.PDF;

import android.graphics.Bitmap;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import pdftron.Common.PDFNetException;

public class Image {
    final PDImageXObject xObject;

    private Image(PDImageXObject xObject) {
        this.xObject = xObject;
    }

    // InterruptedException is declared because the callers catch it.
    public static Image create(PDFDoc doc, Bitmap bitmap) throws PDFNetException, InterruptedException {
        if (bitmap == null) {
            throw new PDFNetException("no bitmap to make an image of");
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            DeflaterOutputStream out = new DeflaterOutputStream(deflated);
            for (int p : pixels) {
                out.write(p >> 16);
                out.write(p >> 8);
                out.write(p);
            }
            out.close();
            return new Image(new PDImageXObject(doc.getPDDocument(), new ByteArrayInputStream(deflated.toByteArray()),
                    COSName.FLATE_DECODE, w, h, 8, PDDeviceRGB.INSTANCE));
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
