package com.tallarix.gear.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class Base64FileDecoder {
    public Base64FileDecoder() {
        super();
    }

    /**
     * Decode the given base64 String.
     * 
     * @param base64Encoded A valid base64 String
     * @param compressed Whether or not the string has been compressed
     * @return The decoded String
     * @throws IOException Is thrown if reading or decompressing fails
     */
    public String decode(String base64Encoded, boolean compressed) throws IOException{
        // The basic decoder rejects line breaks and invalid characters with
        // IllegalArgumentException, not IOException.
        InputStream stream = new ByteArrayInputStream(java.util.Base64.getDecoder().decode(base64Encoded));

        return decode(stream, compressed);
    }
    /**
     * Read the given stream into an ISO-8859-1 String, decompressing it if needed.
     * 
     * @param inputStream The stream to read
     * @param compressed Whether or not the stream has been compressed
     * @return The read String
     * @throws IOException Is thrown if reading or decompressing fails
     */
    public String decode(InputStream inputStream, boolean compressed) throws IOException{
        // Reads inputStream to its end but leaves closing it to the caller.
        byte[] bytes = new byte[1024];
        InputStream stream;
        
        if (compressed) {
            stream = new GZIPInputStream(inputStream, bytes.length);
        }
        else {
            stream = inputStream;
        }
        
        StringBuilder builder = new StringBuilder();
        
        int bytesRead;
        while ((bytesRead = stream.read(bytes)) != -1) {
            // ISO-8859-1 maps each byte to exactly one char, so a chunk never splits a char and
            // bytes round-trip with the encoder.
            builder.append(new String(bytes, 0, bytesRead, StandardCharsets.ISO_8859_1));
        }

        return builder.toString();
    }
}
