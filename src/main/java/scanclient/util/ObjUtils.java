/*
 * Writes an object graph as java.beans XML and reads it back; both calls open and close the file
 * themselves.
 */
package scanclient.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores a bean, such as a HashMap, as XML through java.beans and reads it back.
 */
public final class ObjUtils {

    private ObjUtils() {
    }

    public static void objToXml(Object obj, File file) throws IOException {
        // Closing the encoder writes the end of the XML and closes the file, which
        // try-with-resources ensures even on failure.
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            encoder.writeObject(obj);
        }
    }

    public static Object objFromXml(File file) throws Exception {
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
            // Reads only the first object, which matches the single object objToXml writes.
            return decoder.readObject();
        }
    }
}
