package com.tallarix.gear.dashlight.paramgraph;

import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;

/**
 * Base for graph models whose params are laid out by row and column; subclasses build the array
 * from a constraint and keep the graph's lines in step with those params.
 */
public abstract class AbstractParamGraphModel {

	/**
	 * The params that provide the data for the model, indexed by line and point.
	 */
	protected Param<?>[][] params;

	/**
	 * Return the individual param for the given row and column.
	 */
	public abstract Param<?> getParamAt(int row, int col);

	/**
	 * Query the model for the original value at the given row and column.
	 */
	public abstract Object getRealValueAt(int row, int col);

	/**
	 * Try to set a new value into the model at the given row and column.
	 */
	public abstract double setValueAt(Object value, int row, int col);

	/** Return a config property from params bound to this context. */
	public abstract String getConfigProperty(String name);

	/**
	 * Whether the model is currently busy changing its state.
	 */
	public abstract boolean isBusy();

	/** Update the line data of the model. */
	protected abstract void updateLineData();

	/**
	 * Return the widget hint of the given param.
	 */
	public int getWidgetHintFor(Param<?> p) {
		// p must not be null, or this throws NullPointerException; subclasses may override to
		// report a different hint.
		return p.getWidgetHint();
	}

	/**
	 * Create the parameters of the model from the specified constraint.
	 */
	protected abstract void createParamArrayFromConstraints(Constraint constraint);

	/** Remove the param listeners from all participating params. */
	protected abstract void removeExistingParamListeners();

	/** Update all points in the model. */
	protected abstract void updateAllPoints();
}
