package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This Constraint is applied to a string parameter.  It simply suggests string values that 
 * should be offered to clients.
 * 
 */
public class ConstraintStringChoice 
extends ConstraintString
implements Constraint, ConstraintNumber
{
	/**
	 * getType returns this code.
	 */
	public static final int STRING_CHOICE = 4;
	/**
	 * The choices live either in stringChoices or in compressed form in bytes. Once compressed,
	 * stringChoices is null.
	 */
	private volatile byte[] bytes;
	private volatile String[] stringChoices;
	private NamedChoice[] namedChoices;
		
	/**
	 * @param choices
	 */
	public ConstraintStringChoice(String[] choices) 
	{
		super();
		
		if (choices == null)
		{
			throw new NullPointerException("Choices cannot be null");
		}
		// Copying means later changes to the caller's array do not reach this constraint.
		stringChoices = new String[choices.length];
		
		System.arraycopy(choices, 0, stringChoices, 0, stringChoices.length);
		
		this.serializeChoices();
	}
	
	/**
	 * When someone asks for a large list of choices - we may want to compress 
	 * that list - this code does this
	 */
	private void serializeChoices()
	{
		// Only lists longer than 50 are compressed. A list of 51 is compressed, while a list of 50
		// stays as an array.
		int tooSmall = 50;
		
		if (stringChoices != null)
		{
			if (stringChoices.length > tooSmall)
			{		
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
				ObjectOutputStream outputStream = null;
			    GZIPOutputStream gz = null;
				
				try {
					gz = new GZIPOutputStream(baos);
			      
					outputStream = new ObjectOutputStream(gz);
					outputStream.writeObject(stringChoices);
					// Both streams must be closed before toByteArray so the gzip trailer is
					// written. Otherwise the bytes could not be fully read back.
					outputStream.close();
					outputStream = null;
				
					gz.close();
					gz = null;
					
					baos.close();
					
					bytes = baos.toByteArray();
	
					// The array is cleared only after the bytes are complete. On IOException the
					// array stays and bytes remains null.
					stringChoices = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally 
				{
					// Only streams left open by an exception are closed here.
					if (outputStream != null)
					{
						try
						{
							outputStream.close();
						}
						catch (Exception ignored)
						{
							// ignored
						}
					}
			        
					if (gz != null)
					{
						try
						{
							gz.close();
						}
						catch (Exception ignored)
						{
							// ignored
						}
					}
			        
			        if (baos != null)
			        {
			        	try
			        	{
			        		baos.close();
			        	}
			        	catch (Exception ignored)
			        	{
			        		// ignored
			        	}
			        }
				}		
			}
		}
	}
	
	/**
	 * Sometimes we need access to the string choices - some clients will 
	 * be interested in these - this code checks to see if the string choices
	 * have been serialized and takes care of this
	 * @return String[] - the list of string choices
	 */
	private String[] checkChoices()
	{
		// The outer check skips locking once the choices are decoded. The inner check keeps a
		// second thread from decoding again.
		if ((stringChoices == null) && (bytes != null))
		{
			// ok some problems we could have multiple users trying to resolve the view
			synchronized (this)
			{
				if ((stringChoices == null) && (bytes != null))
				{
					ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
					// bytes is cleared only after decoding. If decoding fails, both fields end up
					// null and every later call returns null.
					
					ObjectInputStream inputStream = null;
				    GZIPInputStream gz = null;
					
					try {
						gz = new GZIPInputStream(baos);
				      
						inputStream = new ObjectInputStream(gz);
						stringChoices = (String[]) inputStream.readObject();
						inputStream.close();
						inputStream = null;
					
						gz.close();
						gz = null;
						
						baos.close();
						baos = null;
						
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					finally 
					{
						bytes = null;
						
						if (inputStream != null)
						{
							try
							{
								inputStream.close();
							}
							catch (Exception ignored)
							{
								// ignored
							}
						}
				        
						if (gz != null)
						{
							try
							{
								gz.close();
							}
							catch (Exception ignored)
							{
								// ignored
							}
						}
						
				        if (baos != null)
				        {
				        	try
				        	{
				        		baos.close();
				        	}
				        	catch (Exception ignored)
				        	{
				        		// ignored
				        	}
				        }
					}						
				}
			}
		}
		
		return stringChoices;
	}
	
    /**
     * Check this ConstraintStringChoice to another to see if they
     * contain the same choice values. This allows for smarter
     * checking instead of just checking on instance identity.
     * 
     * @param choice
     *            the other constraint to check against
     * @return true if the two constraints have the same values, false
     *         otherwise
     */
    public boolean isSameChoices(
            final ConstraintStringChoice choice) {
        if (choice == null) {
            return false;
        }
        // checkChoices decodes compressed choices before the comparison.
        final String[] myChoices = this.checkChoices();
        final String[] otherChoices = choice.getChoices();

        if ((myChoices != null) && (otherChoices != null)) {
            if (myChoices.length != otherChoices.length) {
                return false;
            }
            for (int i = 0; i < myChoices.length; i++) {
                if (!myChoices[i].equals(otherChoices[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

	/**
	 * Return the string choices as NamedChoice objects.
	 * @return NamedChoice[]
	 */
	public NamedChoice[] getNamedChoices()
	{
		// The result is cached after the first call. Each choice string serves as both value and
		// name.
		if (namedChoices == null)
		{
			String[] choices = this.getChoices();
			
			namedChoices = new NamedChoice[choices.length];
			
			for (int i = 0; i < choices.length; i++)
			{
				namedChoices[i] = new NamedChoice(choices[i], choices[i]);
			}
		}
		return namedChoices;
	}
	
	
	/**
	 * Sometimes we need access to the string choices - some clients will 
	 * be interested in these - this code checks to see if the string choices
	 * have been serialized and also takes care of this
	 * @return String[] - the list of string choices
	 */
	public String[] getChoices()
	{
		return this.checkChoices();
	}
	
	
	/**
	 * Return the string choice at the given index - this code checks to see
	 * if the string choices have been serialized and also takes care of this
	 * @return String - the string choice at the index
	 */
	public String getChoice(int index)
	{
		// An out-of-range index throws ArrayIndexOutOfBoundsException.
		return this.checkChoices()[index];
	}
	
	public int getType()
	{
		return STRING_CHOICE;
	}
	
	public String getDescription()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("suggested values: ");
		
		String[] stringChoices = this.checkChoices();
		
		for (int ix = 0; ix < stringChoices.length; ix++) {
			if (ix > 0) {
				sb.append(", ");
			}
			sb.append(stringChoices[ix]);
		}
		return sb.toString();		
	}

	/**
	 * Every number is accepted, because the choices are suggestions only.
	 */
	public boolean isValid(Number val) 
	{
		// anything goes
		return true;
	}

	/**
	 * Always returns 0.
	 * 
	 * @see com.tallarix.gear.param.ConstraintNumber#numberValue(java.lang.String)
	 */
	public Number numberValue(String text) 
			throws NumberFormatException 
	{
		return 0;
	}

	/**
	 * Return a string representation of the specified value.
	 */
	public String getStringOf(Number value) 
	{
		return value.toString();
	}

	/**
	 * Return the closest valid value for this constraint.
	 * This simply returns the value unchanged.
	 */
	public Number getClosestValue(Number value) 
	{
		return value;
	}

    @Override
    public int hashCode() {
        final String[] stringChoices = this.checkChoices();
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(stringChoices);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass call on obj below relies on super.equals having returned false for null.
        if (!super.equals(obj)) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final ConstraintStringChoice other = (ConstraintStringChoice) obj;
        return this.isSameChoices(other);
    }

}
