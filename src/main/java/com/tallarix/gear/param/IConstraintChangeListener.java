package com.tallarix.gear.param;

public interface IConstraintChangeListener
{
	/**
	 * The constraint was replaced in place, and neither the Param nor its UI needs rebuilding.
	 */
	public static final int UPDATE_SUCCESS = 0;
	/** constraint properties like defaultValue have changed that require a new Param
	 * Object to be built */
	public static final int UPDATE_PARAM_REBUILD_REQUIRED = 1;	
	
	/** constraint properties like label might have changed that require a new
	 * ui component to be built */
	public static final int UPDATE_UI_REBUILD_REQUIRED = 2;
	
	/** Replaces oldConstraint with newConstraint.
	 * 
	 * @return int	One of the following values:
	 * <ul>
	 * <li>{@link #UPDATE_SUCCESS}</li>
	 * <li>{@link #UPDATE_UI_REBUILD_REQUIRED}</li>
	 * <li>{@link #UPDATE_PARAM_REBUILD_REQUIRED}</li>
	 * </ul>
	 **/
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint);
}
