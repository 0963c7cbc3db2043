// Stand-in for the PDF viewer SDK's library entry point (pdftron.PDF.PDFNet). The SDK's licence stays in force:
// initialize accepts no key and always fails as unlicensed; the viewer stand-in works without it.
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {

    public static void initialize(Context context, String licenseKey) throws PDFNetException {
        throw new PDFNetException("PDFNet is not licensed: no licence key is accepted by this stand-in");
    }

    public static double getVersion() throws PDFNetException {
        // Fixed here; PDFNet returns its actual version.
        return 1.0;
    }

    public static void terminate() {
    }
}
