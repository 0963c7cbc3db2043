// Stand-in for the PDF viewer SDK's document (pdftron.PDF.PDFDoc), backed by an Apache PDFBox PDDocument.
package pdftron.PDF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

import pdftron.Common.PDFNetException;

public class PDFDoc {
    private final PDDocument document;
    private final ReentrantLock lock = new ReentrantLock();

    public PDFDoc() {
        document = new PDDocument();
    }

    public PDFDoc(String path) throws PDFNetException {
        try {
            document = Loader.loadPDF(new File(path));
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public PDFDoc(InputStream stream) throws PDFNetException, IOException {
        try {
            document = Loader.loadPDF(stream.readAllBytes());
        } finally {
            stream.close();
        }
    }

    PDDocument getPDDocument() {
        return document;
    }

    public int getPageCount() throws PDFNetException {
        return document.getNumberOfPages();
    }

    /** 1-based. */
    public Page getPage(int pnum) throws PDFNetException {
        try {
            return new Page(document.getPage(pnum - 1));
        } catch (IndexOutOfBoundsException e) {
            throw new PDFNetException(e);
        }
    }

    public void pagePushBack(Page page) throws PDFNetException {
        try {
            document.importPage(page.getPDPage());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /**
     * flags and progress are ignored, so PDFBox always does a full save, whereas the SDK honours
     * save modes such as incremental or linearized.
     */
    public void save(String path, long flags, ProgressMonitor progress) throws PDFNetException {
        try {
            document.save(path);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public void close() throws PDFNetException {
        try {
            document.close();
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public void lock() throws PDFNetException {
        lock.lock();
    }

    public boolean tryLock() throws PDFNetException {
        return lock.tryLock();
    }

    public void unlock() throws PDFNetException {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
