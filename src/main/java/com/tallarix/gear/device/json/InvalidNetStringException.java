/*
 * An IOException subtype that adds no state or behavior, so any handler that catches IOException
 * also catches it.
 */
package com.tallarix.gear.device.json;

import java.io.IOException;

public class InvalidNetStringException extends IOException {

	/**
	 * A fixed value keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = -6535233244539883350L;
	public InvalidNetStringException(){
		super();
	}
	public InvalidNetStringException(String desc){
		super(desc);
	}
	public InvalidNetStringException(Throwable ex){
		super(ex);
	}
	public InvalidNetStringException(String desc, Throwable ex){
		super(desc,ex);
	}
}
