/*
 * Compresses and decompresses byte arrays in zlib format with Deflater and Inflater, collecting
 * output in 1024-byte chunks. Data from compressData is the expected input of decompressData.
 */
package com.obvalin.rongtalk.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressionUtil {
    /**
     * 压缩Data
     * 
     * @param data
     *            The data to compress
     * @return The compressed data
     */
    public static byte[] compressData(byte[] data) {
        byte[] output = null;
        Deflater compresser = new Deflater();
        compresser.setInput(data);
        // finish marks the input as complete, which lets deflate drain all output so that finished
        // becomes true and the loop below ends.
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!compresser.finished()) {
            int i = compresser.deflate(buf);
            bos.write(buf, 0, i);
        }
        compresser.end();
        output = bos.toByteArray();
        return output;
    }

    /**
     * 解压缩data
     * 
     * @param data
     *            The data to decompress
     * @return The decompressed data
     */
    public static byte[] decompressData(byte[] data) throws DataFormatException {
        byte[] output = null;
        Inflater decompresser = new Inflater();
        decompresser.setInput(data, 0, data.length);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!decompresser.finished()) {
            int i = decompresser.inflate(buf);
            // If inflate produces nothing while it still needs input or a dictionary, the data is
            // truncated or needs a preset dictionary. Throwing here keeps the loop from spinning
            // forever.
            if (i == 0 && !decompresser.finished() && (decompresser.needsInput() || decompresser.needsDictionary())) {
                // Frees the inflater's native state before the exception leaves the method.
                decompresser.end();
                throw new DataFormatException("Incomplete zlib data");
            }
            bos.write(buf, 0, i);
        }
        decompresser.end();
        output = bos.toByteArray();
        return output;
    }

}
