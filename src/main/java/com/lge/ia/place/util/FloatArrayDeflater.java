/*
 * Compresses a float array into zlib-deflated bytes and back again. deflate packs each float as
 * four big-endian bytes through a ByteBuffer, then compresses them at best compression. inflate
 * decompresses and reads the bytes back as floats in the same byte order, so it expects data made
 * by deflate.
 */
package com.lge.ia.place.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class FloatArrayDeflater {

    private static byte[] FloatArray2ByteArray(float[] values){
        ByteBuffer buffer = ByteBuffer.allocate(Float.BYTES * values.length);

        for (float value : values){
            buffer.putFloat(value);
        }

        return buffer.array();
    }

    public static byte[] deflate(float[] array) throws DataFormatException, IOException {
        byte [] input = FloatArray2ByteArray(array);
        Deflater deflater = new Deflater();
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        deflater.setInput(input);
        deflater.finish();
        // The 100-byte chunk only limits each pass; the loop drains until finished(), so output of
        // any length is collected, e.g. 1000 floats give 4000 input bytes.
        byte [] tmp = new byte[100];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int byteDeflated = 0;
        while (!deflater.finished()){
            byteDeflated = deflater.deflate(tmp);
            bos.write(tmp, 0, byteDeflated);
        }

        deflater.end();
        return bos.toByteArray();
    }

    public static float[] inflate(byte[] deflatedInput) throws DataFormatException, IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(deflatedInput);
        byte [] tmp = new byte[100];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int byteInflated;
        // Stops at the first call that yields zero bytes, which is the stream end, but also
        // happens when input runs out, so truncated data gives fewer floats without an exception.
        while ((byteInflated = inflater.inflate(tmp)) != 0){
            bos.write(tmp, 0, byteInflated);
        }

        inflater.end();

        ByteBuffer byteBuffer = ByteBuffer.wrap(bos.toByteArray());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

        // remaining() counts whole floats only, so trailing bytes that do not fill four are
        // dropped.
        float[] floatArray = new float[floatBuffer.remaining()];
        floatBuffer.get(floatArray);

        return floatArray;
    }
}
