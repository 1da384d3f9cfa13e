/*
 * Converts parameter values to and from the big-endian byte layouts used in protocol messages.
 * Encoding runs from arrayToBytes through elementToBytes to the static toOgp overloads, which
 * handle numbers and strings; Byte[] values are unboxed directly. Decoding runs the other way:
 * arrayFromBytes splits a buffer by the element width of the parameter type and calls
 * elementFromBytes once per element. Strings end in a zero byte, and in string arrays each element
 * is preceded by a one-byte length, so an array is a plain concatenation of such elements.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamBinary;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.util.UTF8Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class OgpValueSerializer {

    /**
     * Encodes each number with the single-value overload and concatenates the results in order; an
     * empty array gives an empty byte array.
     */
    public static byte[] toOgp(int pType, Number[] values) {
        //create a bytearrayoutputstream to write the bytes to
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (Number obj : values) {
            try {
                bos.write(toOgp(pType, obj));
            } catch (IOException e) {
            }
        }
        return bos.toByteArray();
    }

    /**
     * Writes the value big-endian, truncated to the width of the type. The shift binds tighter
     * than the mask, so each byte is 0xFF & (v >> n). For INT16, 300 gives 01 2C and -2 gives FF
     * FE; 70000 (0x11170) keeps only its low 16 bits and gives 11 70.
     */
    public static byte[] toOgp(int pType, Number value) {
        Number numValue;
        switch (pType) {
            case Param.INT16_PARAM: //Signed 16 bit
            case Param.INT16_ARRAY_PARAM: //Signed 16 bit
                //make the number an integer
                //TODO Check that we are a valid type
                numValue = value;
                //perform bitwise operations on the value
                return new byte[] {
                        (byte) (0xFF & numValue.intValue() >> 8),
                        (byte) (0xFF & numValue.intValue())
                };
            case Param.INT32_PARAM: //Signed 32 bit
            case Param.INT32_ARRAY_PARAM: //Signed 32 bit
                //TODO Check that we are a valid type
                numValue = value;
                // For example, 0x12345678 becomes 12 34 56 78.
                return new byte[] {
                        (byte) ((0xFF) & numValue.intValue() >> 24),
                        (byte) ((0xFF) & numValue.intValue() >> 16),
                        (byte) ((0xFF) & numValue.intValue() >> 8),
                        (byte) ((0xFF) & numValue.intValue())
                };
            // A new ByteBuffer is big-endian, so the IEEE 754 bits come out high byte first; 1.0f
            // gives 3F 80 00 00.
            case Param.FLOAT32_PARAM: //32 bit Float
            case Param.FLOAT32_ARRAY_PARAM: //32 bit Float
                //TODO Check that we are a valid type
                numValue = value;
                //allocate a byte array that will hold the bytes of the float
                ByteBuffer bb = ByteBuffer.allocate(4);
                //place the float into the byte buffer
                bb.putFloat(numValue.floatValue());
                //return the bytes of the byte buffer
                return bb.array();
            // Any type that is not one of the six numeric codes above gets null instead of bytes.
            default:
                return null;
        }
    }

    /**
     * Appends a zero terminator and, when includeLength is set, prepends a length byte that counts
     * the text bytes plus the terminator. For example, "ab" gives 3 'a' 'b' 0 with the length byte
     * and 'a' 'b' 0 without it. The length byte keeps only the low 8 bits of the count.
     */
    public static byte[] toOgp(String value, boolean includeLength) {
        try {
            String strValue = value;
            //encode the string as UTF-8
            byte[] returnByteArray = strValue.getBytes("UTF-8");
            //add the optional length byte plus one null byte
            int extraBytes = 0;
            if (includeLength) {
                extraBytes = 1;
            }
            // The encoded text starts at offset extraBytes, so it follows the length byte when
            // there is one.
            byte[] newData = new byte[returnByteArray.length + 1 + extraBytes];
            //copy the encoded value to the new array
            System.arraycopy(returnByteArray, 0, newData, extraBytes, returnByteArray.length);
            //add the length byte
            if (extraBytes != 0) {
                //set the first byte to be the array length +1
                newData[0] = (byte) (returnByteArray.length + 1);
            }
            //add the null byte
            newData[newData.length - 1] = 0;
            return newData;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            return null;
        }
    }

    public byte[] elementToBytes(Param<?> p, Object value) throws ParameterEncodingException {
        return elementToBytes(p.getType(), value);
    }

    /**
     * Chooses the encoding from the runtime class of the value. A string gets the length prefix
     * only for STRING_ARRAY_PARAM, which is the layout arrayFromBytes walks when it decodes string
     * arrays. A null value matches no branch, so it reaches the exception.
     */
    public byte[] elementToBytes(int pType, Object value) throws ParameterEncodingException {
        if (value instanceof Number) {
            return toOgp(pType, (Number) value);
        } else if (value instanceof Byte[]) {
            //TODO START inefficiency
            Byte[] numValue = (Byte[]) value;
            byte[] bytes = new byte[numValue.length];
            for (int i = 0; i < numValue.length; i++) {
                // Unboxing a null element here throws NullPointerException.
                bytes[i] = numValue[i];
            }
            //TODO END inefficiency
            return bytes;
        } else if (value instanceof String) {
            return (toOgp((String) value, pType == Param.STRING_ARRAY_PARAM));
        } else {
            throw new ParameterEncodingException();
        }
    }
        
    /**
     * A single element is encoded directly with no buffer. Longer arrays are concatenated element
     * by element.
     */
    public byte[] arrayToBytes(int pType, Object[] values) throws ParameterEncodingException {
        if (values.length == 1) {
            return elementToBytes(pType, values[0]);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (Object obj : values) {
            try {
                bos.write(elementToBytes(pType, obj));
            } catch (IOException e) {
                // Any element the encoder rejects propagates its own ParameterEncodingException.
                // This catch only wraps the IOException that OutputStream.write declares.
                throw new ParameterEncodingException();
            }
        }
        return bos.toByteArray();
    }

    /**
     * The value is first turned into an Object[] by the parameter, then encoded with the type of
     * that parameter.
     */
    public byte[] arrayToBytes(Param<?> p, Object value) throws ParameterEncodingException {
        Object[] values = p.toSimpleArray(value);
        return arrayToBytes(p.getType(), values);
    }

    public Object elementFromBytes(Param<?> p, byte[] value) throws ParameterEncodingException {
        return elementFromBytes(p, value, 0, value.length);
    }

    /**
     * Decodes one element from value[offset .. offset+length). Wrapping sets the buffer position
     * to offset, so each get reads from the start of the element. A numeric type outside the six
     * codes handled here falls through to the checks below and ends in the exception.
     */
    public Object elementFromBytes(Param<?> p, byte[] value, int offset, int length) throws ParameterEncodingException {

        if (p instanceof ParamNumber) {
            ByteBuffer bb = ByteBuffer.wrap(value, offset, length);
            switch (p.getType()) {
                case Param.INT16_PARAM: //Signed 16 bit
                case Param.INT16_ARRAY_PARAM: //Signed 16 bit
                    // This check tests the whole array, not the slice, so the whole buffer must be
                    // a nonzero multiple of the element width.
                    if (value.length % 2 != 0 || value.length < 2) {
                        throw new ParameterEncodingException(p.getOid() + " on " + p.getParamOwner() + " INT16 Values must have 2 bytes (got " + value.length + ")");
                    }
                    // getShort sign-extends: FF FE decodes to -2, boxed as an Integer.
                    return (int)bb.getShort();
                case Param.INT32_PARAM: //Signed 32 bit
                case Param.INT32_ARRAY_PARAM: //Signed 32 bit
                    if (value.length % 4 != 0 || value.length < 4) {
                        throw new ParameterEncodingException(p.getOid() + " on " + p.getParamOwner() + " INT32 Values must have 4 bytes (got " + value.length + ")");
                    }
                    return bb.getInt();
                case Param.FLOAT32_PARAM: //32 bit Float
                case Param.FLOAT32_ARRAY_PARAM: //32 bit Float
                    if (value.length % 4 != 0 || value.length < 4) {
                        throw new ParameterEncodingException(p.getOid() + " on " + p.getParamOwner() + " FLOAT32 Values must have 4 bytes");
                    }
                    return (bb.getFloat());
            }
        }

        // Copies exactly length bytes from offset into boxed bytes.
        if (p instanceof ParamBinary) {
            //TODO START inefficiency
            Byte[] newBytes = new Byte[length];
            for (int i = 0; i < length; i++) {
                newBytes[i] = value[offset+i];
            }
            //TODO END inefficiency
            return newBytes;
        }

        if (p instanceof ParamString) {
            // For array strings the first byte of the element is its length, so the length
            // argument is ignored. The text bytes start just after that length byte and pass
            // through UTF8Utils.removeCorruptUTF8 before decoding.
            if (p.isArrayParameter()) {
                //the first byte is the size of the string
                int stringLength = 0xff & value[offset];
                //convert to the string type
                return new String(UTF8Utils.removeCorruptUTF8(value, offset+1, stringLength), Charset.forName("UTF-8"));
            } else if (length > 0){
                return new String(UTF8Utils.removeCorruptUTF8(value, offset, length), Charset.forName("UTF-8"));
            } else {
                // A zero-length non-array string decodes to an empty string.
                return new String();
            }
        }

        throw new ParameterEncodingException();
    }

	/**
	 * Splits the buffer by element width and decodes each piece. For example, an 8-byte INT16
	 * buffer gives 4 Integers read at offsets 0, 2, 4 and 6. A 5-byte INT16 buffer gives a count
	 * of 2, but the first element call throws because 5 is not a multiple of 2. An empty buffer
	 * gives an empty Number[] without any element call.
	 */
	public Object arrayFromBytes(Param<?> p, byte[] value) throws ParameterEncodingException {
		switch (p.getType()) {
            case Param.INT16_ARRAY_PARAM: //signed 16 bit
            case Param.INT16_PARAM: {//signed 16 bit
                Number[] retArray = null;
                retArray = new Number[value.length / 2];
                for (int counter = 0, offset = 0; counter < retArray.length; counter++, offset += 2) {
                    retArray[counter] = (Number)elementFromBytes(p, value, offset, 2);
                }
                return retArray;
            }

            case Param.INT32_ARRAY_PARAM: //signed 32 bit
            case Param.INT32_PARAM: {//signed 32 bit
                Number[] retArray = null;
                retArray = new Number[value.length / 4];
                for (int counter = 0, offset = 0; counter < retArray.length; counter++, offset += 4) {
                    retArray[counter] = (Number)elementFromBytes(p, value, offset, 4);
                }
                return retArray;
            }

            case Param.FLOAT32_ARRAY_PARAM: //float
            case Param.FLOAT32_PARAM: {//float
                Number[] retArray = null;
                retArray = new Number[value.length / 4];
                for (int counter = 0, offset = 0; counter < retArray.length; counter++, offset += 4) {
                    retArray[counter] = (Number)elementFromBytes(p, value, offset, 4);
                }
                return retArray;
            }

            // Walks length-prefixed elements, moving on by the length byte plus one. For 3 x x x 2
            // y y the elements start at offsets 0 and 4, and the walk stops at 7, the end of the
            // buffer.
            case Param.STRING_ARRAY_PARAM: { //array of strings
				ArrayList<String> ret = new ArrayList<String>();
				int offset = 0;
				while (offset < value.length) {
					int length = value[offset] & 0xff;
					ret.add((String)elementFromBytes(p, value, offset, length));
					offset += (length+1);
				}
				return ret.toArray(new String[ret.size()]);
			}

            // A single string uses the whole buffer and is wrapped in a one-element array.
            case Param.STRING_PARAM: { //single string
                return new String[] {(String)elementFromBytes(p, value)};
            }

            // Binary data is never split: the whole buffer becomes a single element.
            case Param.BINARY_DATA_PARAM: { //binary
				return new Byte[][] { (Byte[])elementFromBytes(p, value) };
            }

        }

        // Any other type code, such as a string type not listed above, is rejected.
        throw new ParameterEncodingException();
    }
}
