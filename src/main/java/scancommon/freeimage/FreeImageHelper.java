/*
 * Binds the FreeImage functions it needs as static native methods through JNA direct mapping, then
 * builds on them. It converts a bitmap's pixel format, gives a bitmap a Freeable that unloads it,
 * and wraps a bitmap's pixel memory as an NImage. Callers free every bitmap they get back through
 * a Freeable.
 */
package scancommon.freeimage;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import scancommon.graphics.Freeable;
import scancommon.graphics.NImage;

/**
 * FreeImage bitmaps through JNA: conversion to a type Tesseract takes, freeing, and wrapping as
 * an NImage.
 */
public final class FreeImageHelper {

    /**
     * FreeImage's value for a format it cannot recognise, returned by both format lookups in
     * FIBmpFile.
     */
    static final int FIF_UNKNOWN = -1;

    static {
        // Runs on first use of the class and binds each native method below; a missing library
        // makes the class fail to initialise.
        Native.register("freeimage");
    }

    static native int FreeImage_GetFileType(String filename, int size);
    static native int FreeImage_GetFIFFromFilename(String filename);
    static native Pointer FreeImage_Load(int fif, String filename, int flags);
    static native Pointer FreeImage_OpenMultiBitmap(int fif, String filename, int createNew, int readOnly, int keepCacheInMemory, int flags);
    static native int FreeImage_CloseMultiBitmap(Pointer multiBitmap, int flags);
    static native Pointer FreeImage_LockPage(Pointer multiBitmap, int page);
    static native void FreeImage_UnlockPage(Pointer multiBitmap, Pointer bitmap, int changed);
    static native void FreeImage_Unload(Pointer bitmap);
    static native Pointer FreeImage_Clone(Pointer bitmap);
    static native Pointer FreeImage_ConvertToGreyscale(Pointer bitmap);
    static native Pointer FreeImage_ConvertTo24Bits(Pointer bitmap);
    static native int FreeImage_GetBPP(Pointer bitmap);
    static native int FreeImage_GetWidth(Pointer bitmap);
    static native int FreeImage_GetHeight(Pointer bitmap);
    static native int FreeImage_GetPitch(Pointer bitmap);
    static native Pointer FreeImage_GetBits(Pointer bitmap);

    private FreeImageHelper() {
    }

    /**
     * Returns a bitmap that Tesseract takes: 8-bit greyscale with toGreyscale, else 24-bit
     * colour, except that a bilevel bitmap stays bilevel with keepBilevel. With alwaysCopy a
     * bitmap that needs no conversion is copied; otherwise it is returned as it is.
     */
    public static Pointer convertToProcessableType(Pointer bitmap, boolean toGreyscale, boolean keepBilevel, boolean alwaysCopy) {
        // By bits per pixel: a 1-bit bitmap with keepBilevel and a 24-bit one without toGreyscale
        // keep their format. Any other, say 8-bit or 32-bit, is converted to grey or to 24 bits.
        int bpp = FreeImage_GetBPP(bitmap);
        Pointer converted;
        if ((bpp == 1 && keepBilevel) || (bpp == 24 && !toGreyscale))
            converted = alwaysCopy ? FreeImage_Clone(bitmap) : bitmap;
        else if (toGreyscale)
            converted = FreeImage_ConvertToGreyscale(bitmap);
        else
            converted = FreeImage_ConvertTo24Bits(bitmap);
        if (converted == null)
            throw new IllegalStateException("FreeImage could not convert a bitmap of " + bpp + " bits per pixel");
        return converted;
    }

    /** Unloads the bitmap when freed. */
    public static Freeable toFreeable(Pointer bitmap) {
        return () -> FreeImage_Unload(bitmap);
    }

    /**
     * An NImage over the bitmap's own pixels, bottom-up as FreeImage keeps them, with no copy.
     */
    public static NImage toNImageWrapAsIs(Pointer bitmap) {
        int height = FreeImage_GetHeight(bitmap);
        // Pitch is the padded row length in bytes; the product is taken as long so that a large
        // image cannot overflow int.
        long size = (long) FreeImage_GetPitch(bitmap) * height;
        // topDown is false because FreeImage stores the bottom row first; the buffer lives in the
        // bitmap, so the NImage is valid only while the bitmap is loaded.
        return new NImage(FreeImage_GetWidth(bitmap), height, FreeImage_GetBPP(bitmap),
                FreeImage_GetBits(bitmap).getByteBuffer(0, size), false);
    }
}
