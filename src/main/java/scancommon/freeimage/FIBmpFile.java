/*
 * Opens one page of an image file through FreeImage's native calls and owns the bitmap until
 * free() runs. The first page is loaded directly; a later page is locked inside an opened
 * multi-page bitmap. Adding the object to a Freeable.Guard before calling open lets free() run
 * even when open throws.
 */
package scancommon.freeimage;

import static scancommon.freeimage.FreeImageHelper.*;

import com.sun.jna.Pointer;

import java.io.File;

import scancommon.graphics.Freeable;

/**
 * An image file read through FreeImage, its format taken from the file; multi-page TIFF
 * included.
 */
public class FIBmpFile implements Freeable {

    private final File file;
    private Pointer multiBitmap;
    private Pointer bitmap;

    public FIBmpFile(File file) {
        this.file = file;
    }

    /**
     * Loads one page, 0 being the first, and returns its bitmap, which free() unloads.
     *
     * @throws IllegalArgumentException The file or the page cannot be read.
     */
    public Pointer open(int page) {
        String path = file.getAbsolutePath();
        // The format is taken from the file's content first, and from its extension only when that
        // fails.
        int fif = FreeImage_GetFileType(path, 0);
        if (fif == FIF_UNKNOWN)
            fif = FreeImage_GetFIFFromFilename(path);
        if (fif == FIF_UNKNOWN)
            throw new IllegalArgumentException("Unknown image format: " + path);
        if (page == 0) {
            bitmap = FreeImage_Load(fif, path, 0);
        } else {
            // Later pages, of a multi-page TIFF for instance, are locked in the multi-page bitmap.
            multiBitmap = FreeImage_OpenMultiBitmap(fif, path, 0, 1, 0, 0);
            bitmap = (multiBitmap == null) ? null : FreeImage_LockPage(multiBitmap, page);
        }
        if (bitmap == null)
            throw new IllegalArgumentException(String.format("Cannot read page %d of %s", page, path));
        return bitmap;
    }

    @Override
    public void free() {
        // A locked page is unlocked before its multi-page bitmap is closed; a page loaded on its
        // own is unloaded instead.
        if (multiBitmap != null) {
            if (bitmap != null)
                FreeImage_UnlockPage(multiBitmap, bitmap, 0);
            FreeImage_CloseMultiBitmap(multiBitmap, 0);
        } else if (bitmap != null) {
            FreeImage_Unload(bitmap);
        }
        bitmap = null;
        multiBitmap = null;
    }
}
