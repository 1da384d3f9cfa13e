/*
 * Decodes constraint records from an OGP input stream, with one method per constraint kind, each
 * building the matching constraint, choice list or alarm table. A record starts with an unsigned
 * length byte, and the readers then take fixed fields in order. For range records they use that
 * length to decide which optional fields follow, and they skip trailing bytes beyond the fields
 * they know. The null readers consume nothing. Every method advances the one shared stream, so
 * readers must be called in the order the records appear.
 */
package com.tallarix.gear.device;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.ogp.OgpInputStream;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.ConstraintFloatNull;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintReader;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;

import java.io.IOException;

public class ConstraintReaderOgp implements ConstraintReader
{

    private OgpInputStream in;

    public ConstraintReaderOgp(OgpInputStream in) throws IOException
    {
        this.in = in;
    }

    /**
     * Detemine and return the OID of an external choicetable based on the
     * contents of the constraint when describing a external choicetable
     * reference.
     *  
     * @return OID of the choicetable
     * 
     * @throws IOException on stream reading problems
     */
    public int getExternalChoiceOID() throws IOException
    {
        // The length byte counts the bytes after itself, and the OID takes the first two of them;
        // for a length of 5 the OID is read and the other 3 bytes are skipped.
        int clen = in.readUnsignedByte();
        int oid = in.readUnsignedShort();
        
        // The constraint may be longer than the 2 OID bytes,
        // so skip the remaining bytes of the constraint.
        if (clen > 2)
            in.skip(clen - 2);
        
        return oid;
    }

    public ConstraintFloatNull readFloatNull() throws IOException
    {        
        return new ConstraintFloatNull();
    }

    public ConstraintFloatRange readFloatRange(int precision) throws IOException
    {
        // The payload length is in bytes, and floats are 4 bytes each: 8 covers min and max, 12 to
        // 15 adds a step size, 16 adds a display range instead, and 20 or more carries both.
        int clen = in.readUnsignedByte();
        
        float pmin = in.readFloat();
        float pmax = in.readFloat();

        // The display range falls back to the parameter range when the record does not carry one.
        float displayMin = pmin;
        float displayMax = pmax;
        // -1 stands for "no step size" until a step is actually read.
        float stepSize = -1;
        // A length of 12 to 15 holds a step but no display range; for example, length 14 reads the
        // step and then skips 2 bytes.
        if (clen >= 3 * 4 && clen < 4 * 4)
        {
            // Only step size present, read it
            
            stepSize = in.readFloat();
            
            if (clen > 3 * 4)
            {
                // Dont know what Gear is sending, just read the rest of the bytes...
                in.skip(clen - 3 * 4);
            }
        }
        else if (clen >= 4 * 4)
        {
            // Both display range and step size is present, read them
            
            displayMin = in.readFloat();
            displayMax = in.readFloat();
            
            // The step follows the display range only from length 20 up; for length 24 the step is
            // read and 4 unknown bytes are skipped.
            if (clen >= 5 * 4)
            {
                stepSize = in.readFloat();
                
                if (clen > 5 * 4)
                {
                    // Dont know what Gear is sending, just read the rest of the bytes...
                    in.skip(clen - 5 * 4);
                }
            }
            else
            {
                // Dont know what Gear is sending, just read the rest of the bytes...
                in.skip(clen - 4 * 4);                
            }
        }
        // Only a non-negative step, together with the precision, reaches the constraint, so a
        // negative step read from the stream is handled like a missing one.
        if (stepSize >= 0)
            return new ConstraintFloatRange(pmin, pmax, displayMin, displayMax, stepSize, precision);
        else
            return new ConstraintFloatRange(pmin, pmax, displayMin, displayMax);
    }

    /**
     * The leading length byte is ignored and the record is consumed field by field. The count is
     * an unsigned byte, so there are at most 255 choices. Each value is a sign-extended 16-bit
     * short, or a 4-byte int when int32 is set, and is followed by its string name.
     */
    public ConstraintIntChoice readIntChoice(boolean int32) throws IOException
    {
        int numChoice = 0;
        
        @SuppressWarnings("unused")
        int constraintLength = in.readUnsignedByte();
        numChoice = in.readUnsignedByte();
        
        NamedChoice[] choices = new NamedChoice[numChoice];
        
        for (int ix=0; ix < numChoice; ix++)
        {
            int cval = 0;
            
            if (int32)
                cval = in.readInt();
            else
                cval = in.readShort();
            
            String cname = in.readString();
            
            choices[ix] = new NamedChoice(cval, cname);
        }
        
        return new ConstraintIntChoice(choices);
    }

    public ConstraintStringChoice readStringChoice() throws IOException
    {
        // The constraint length is not used here.
        in.readUnsignedByte();
        // The choice count is an unsigned 16-bit value, which allows up to 65535 strings.
        int totalChoices = in.readUnsignedShort();
        String[] stringChoices = new String[totalChoices];

        for (int i = 0; i < totalChoices; i++)
        {
            stringChoices[i] = in.readString();
        }
        return new ConstraintStringChoice(stringChoices);
    }

    public ConstraintStringStringChoice readStringStringChoice() throws IOException
    {
        // The constraint length is not used here.
        in.readUnsignedByte();
        
        // Strict is true only when the flag byte is exactly 1; any other value, such as 2, gives
        // false.
        boolean strict = 1 == in.readUnsignedByte();
        int totalChoices = in.readUnsignedShort();
        NamedChoice[] stringChoices = new NamedChoice[totalChoices];

        for (int i = 0; i < totalChoices; i++)
        {
            // Java evaluates arguments left to right, so the first string read becomes the first
            // NamedChoice argument.
            stringChoices[i] = new NamedChoice(in.readString(), in.readString());
        }
        return new ConstraintStringStringChoice(stringChoices, strict);
    }

    /**
     * The layout matches readIntChoice except that the count is an unsigned short, so more than
     * 255 entries fit.
     */
    public ConstraintIntChoice readIntLongChoice(boolean int32) throws IOException
    {
        int numChoice = 0;
        
        @SuppressWarnings("unused")
        int constraintLength = in.readUnsignedByte();
        
        numChoice = in.readUnsignedShort();
        
        NamedChoice[] choices = new NamedChoice[numChoice];
        
        for (int ix=0; ix < numChoice; ix++)
        {
            int cval = 0;
            
            if (int32)
                cval = in.readInt();
            else
                cval = in.readShort();
            
            String cname = in.readString();
            
            choices[ix] = new NamedChoice(cval, cname);
        }
        
        return new ConstraintIntChoice(choices);
    }

    /**
     * This consumes no bytes from the stream, just like readFloatNull.
     */
    public ConstraintIntNull readIntNull(boolean int32) throws IOException
    {
        return new ConstraintIntNull();
    }

    public ConstraintIntRange readIntRange(boolean int32) throws IOException
    {
        int clen = in.readUnsignedByte();
        
        int pmin = 0;
        int pmax = 0;
        // The element width sets every threshold. With 2-byte shorts, a length of 6 or 7 means a
        // step only, 8 adds a display range, and 10 adds a step after it. With 4-byte ints the
        // same limits are 12 to 15, 16 and 20.
        int expectedNumBytes = 0;
        int stepSize = -1;
        int dataSize = 0;
        if (int32)
        {
            pmin = in.readInt();
            pmax = in.readInt();
            dataSize = 4;
        }
        else
        {
            pmin = in.readShort();
            pmax = in.readShort();
            dataSize = 2;
        }
        
        expectedNumBytes = 4 * dataSize;
        
        int displayMin = pmin;
        int displayMax = pmax;
        if (clen >= 3 * dataSize && clen < expectedNumBytes)
        {
            // Only step size present, read it
            
            if (int32)
            {
                stepSize = in.readInt();
            }
            else
            {
                stepSize = in.readShort();
            }
            
            if (clen > 3 * dataSize)
            {
                // Dont know what Gear is sending, just read the rest of the bytes...
                in.skip(clen - 3 * dataSize);
            }
        }
        else if (clen >= expectedNumBytes)
        {
            // Both display range and step size is present, read them
            
            int stepSizeBytes = 0;
            
            if (int32)
            {
                displayMin = in.readInt();
                displayMax = in.readInt();
                if (clen >= expectedNumBytes + dataSize)
                {
                    stepSize = in.readInt();
                    stepSizeBytes = dataSize;
                }
            }
            else
            {
                displayMin = in.readShort();
                displayMax = in.readShort();
                if (clen >= expectedNumBytes + dataSize)
                {
                    stepSize = in.readShort();
                    stepSizeBytes = dataSize;
                }
            }

            // This skips whatever the known fields did not cover; a 32-bit record of length 18
            // reads 16 bytes, has no room for a step, and skips 2.
            if (clen > expectedNumBytes + stepSizeBytes)
            {
                // Dont know what Gear is sending, just read the rest of the bytes...
                in.skip(clen - (expectedNumBytes + stepSizeBytes));               
            }
        }
        if (stepSize >= 0)
            return new ConstraintIntRange(pmin, pmax, displayMin, displayMax, stepSize);
        else
            return new ConstraintIntRange(pmin, pmax, displayMin, displayMax);
    }

    /**
     * Each entry is a bit-number byte, a severity byte and a name. The count is an unsigned byte,
     * so a table holds up to 255 alarms.
     */
    public AlarmTable readAlarmTable() throws IOException
    {
        @SuppressWarnings("unused")
        int constraintLength = in.readUnsignedByte();
        int numChoice = in.readUnsignedByte();
        Alarm[] entries = new Alarm[numChoice];
        for (int ix = 0; ix < numChoice; ix++)
        {
            int bitno = in.readUnsignedByte();
            int severity = in.readUnsignedByte();
            String name = in.readString();

            entries[ix] = new Alarm(bitno, severity, name);
        }
        return new AlarmTable(entries);
    }

}
