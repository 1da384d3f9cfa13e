package com.tallarix.gear.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class Base64FileEncoder {
    public Base64FileEncoder() {
        super();
    }

    /**
     * Encode the given file as a base64 string
     * @param inputFile The file to encode
     * @return base64 string
     * @throws FileNotFoundException Is thrown if the file cannot be found
     * @throws IOException Is thrown if a read fails
     */
    public String encode(File inputFile, boolean compressed) throws FileNotFoundException, IOException {
        // The file stream is closed once encoding finishes or fails.
        try (FileInputStream fis = new FileInputStream(inputFile)) {
            return encode(fis, compressed);
        }
    }

    public String encode(URL inputFile, boolean compressed) throws IOException {
        try (InputStream fis = inputFile.openStream()) {
            return encode(fis, compressed);
        }
    }

    public String encode(String inputString, boolean compressed) throws IOException {
        // ISO-8859-1 keeps one byte per char, matching the decoder; chars above U+00FF become '?'.
        InputStream stream = new ByteArrayInputStream(inputString.getBytes(StandardCharsets.ISO_8859_1));

        return encode(stream, compressed);     
    }
    
    /**
     * Encode the given stream as a base64 string
     * @param input The stream to encode
     * @return base64 string
     * @throws IOException Is thrown if a read fails
     */
    public String encode(InputStream input, boolean compressed) throws IOException {
        // Reads input to its end, buffering all of it in memory; the caller keeps ownership and it
        // is not closed here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] bytes = new byte[1024];
        int     bytesRead = 0;

        while (bytesRead >= 0) {
            bytesRead = input.read(bytes);
            if (bytesRead > 0) {
                baos.write(bytes, 0, bytesRead);
            }
        }

        byte[] bytesToEncode = baos.toByteArray();
        // Compression happens before base64, so decoding must be given the same compressed flag.
        if (compressed) {
            bytesToEncode = zipBytes(bytesToEncode);
        }

        return Base64.byteArrayToBase64(bytesToEncode);
    }
    
    /**
     * Takes a byte array and compresses and returns that array
     * @param bytes Uncompressed array
     * @return Compressed array
     * @throws IOException
     */
    public byte[] zipBytes(byte[] bytes) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPOutputStream os = new GZIPOutputStream(baos);) {
            os.write(bytes);

            // Closing writes the GZIP trailer, which must happen before toByteArray; the second
            // close from the try is ignored.
            os.close();
        }

        return baos.toByteArray();
    }
}
