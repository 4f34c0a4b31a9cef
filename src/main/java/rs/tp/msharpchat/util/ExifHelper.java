package rs.tp.msharpchat.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ExifHelper {

    private static final String TAG = "CameraExif";

    /*
     * Returns the degrees in clockwise. Values are 0, 90, 180, or 270.
     */
    public static int getOrientation(InputStream inStream) {
        if (inStream == null) {
            return 0;
        }
        // See the TIFF format and Jpeg File Interchange Format.
        byte[] buffer = new byte[8];
        // Stays 0 unless the loop stops at the EXIF segment.
        int length = 0;

        // ISO/IEC 10918-1:1993(E)
        while (read(inStream, buffer, 2) && (buffer[0] & 0xFF) == 0xFF) {
            int marker = buffer[1] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                continue;
            }

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                return 0;
            }

            // Get the length and check if it is reasonable.
            if (!read(inStream, buffer, 2)) {
                return 0;
            }
            // The segment length includes its own two bytes, so values below 2 are rejected and 2
            // is subtracted.
            length = readInteger(buffer, 0, 2, false);
            if (length < 2) {
                Log.e(TAG, "Invalid length");
                return 0;
            }
            length -= 2;

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 6) {
                if (!read(inStream, buffer, 6)) {
                    return 0;
                }
                length -= 6;
                // The first four bytes must equal the identifier constant and the next two must be
                // zero.
                if (readInteger(buffer, 0, 4, false) == 0x45786966
                        && readInteger(buffer, 4, 2, false) == 0) {
                    break;
                }
            }

            // Skip other markers.
            try {
                inStream.skip(length);
                length = 0;
            } catch (IOException ex) {
                return 0;
            }
        }

        // JEITA CP-3451 Exif Version 2.2
        if (length > 8) {
            // Identify the byte order.
            byte[] data = new byte[length];
            if (!read(inStream, data, length)) {
                return 0;
            }
            int tag = readInteger(data, 0, 4, false);
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                Log.e(TAG, "Invalid byte order");
                return 0;
            }
            // The two accepted tags choose little-endian or big-endian for every later read.
            boolean littleEndian = (tag == 0x49492A00);

            // Get the offset and check if it is reasonable.
            int count = readInteger(data, 4, 4, littleEndian) + 2;
            if (count < 10 || count > length) {
                Log.e(TAG, "Invalid offset");
                return 0;
            }

            // Get the count and go through all the elements.
            int exifReadOffset = count;
            length -= count;
            count = readInteger(data, exifReadOffset - 2, 2, littleEndian);
            // Each entry is 12 bytes: tag at +0 and value at +8.
            while (count-- > 0 && length >= 12) {
                // Get the tag and check if it is orientation.
                tag = readInteger(data, exifReadOffset, 2, littleEndian);
                if (tag == 0x0112) {
                    int orientation = readInteger(data, exifReadOffset + 8, 2, littleEndian);
                    switch (orientation) {
                        case 1:
                            return 0;
                        case 3:
                            return 180;
                        case 6:
                            return 90;
                        case 8:
                            return 270;
                    }
                    Log.i(TAG, "Unsupported orientation");
                    return 0;
                }
                exifReadOffset += 12;
                length -= 12;
            }

            Log.i(TAG, "Orientation not found");
            return 0;
        }
        Log.i(TAG, "Orientation not found");
        return 0;
    }

    /**
     * order=true reads little-endian. For bytes {0x01, 0x02}: big-endian gives 0x0102 = 258,
     * little-endian gives 0x0201 = 513.
     */
    private static int readInteger(byte[] bytes, int offset, int length, boolean order) {
        int step = 1;
        if (order) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (--length >= 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }

    /**
     * A single read must fill the whole length; a short read counts as failure.
     */
    private static boolean read(InputStream inputStream, byte[] buffer, int length) {
        try {
            return inputStream.read(buffer, 0, length) == length;
        } catch (IOException exception) {
            return false;
        }
    }
}
