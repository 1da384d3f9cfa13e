package com.tallarix.gear.param;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered batch of parameter changes, carried out together by ParamOwner.execute. Each entry
 * records whether it was executed and any encoding error.
 */
public class MultiSetRequest
{
	/**
	 * One requested change: a whole value, or one element when an index is given.
	 */
	public static class SetRequest
	{
		private final ObjectID oid;

		private final Integer index;

		private final Object newValue;

		private volatile boolean executed = false;

		private volatile ParameterEncodingException exception;

		SetRequest(ObjectID oid, Integer index, Object newValue)
		{
			this.oid = oid;
			this.index = index;
			this.newValue = newValue;
		}

		public ObjectID getOid()
		{
			return oid;
		}

		/**
		 * The element index, or null for the whole value.
		 */
		public Integer getIndex()
		{
			return index;
		}

		public Object getNewValue()
		{
			return newValue;
		}

		public void setExecuted(boolean executed)
		{
			this.executed = executed;
		}

		public void setException(ParameterEncodingException exception)
		{
			this.exception = exception;
		}
	}

	private final List<SetRequest> requests = new ArrayList<SetRequest>();

	public MultiSetRequest()
	{
	}

	/**
	 * Requests a change of the whole value of a parameter.
	 */
	public void requestParamChange(ObjectID oid, Object newValue)
	{
		requestParamChange(oid, null, newValue);
	}

	/**
	 * Requests a change of one element of a parameter; a null index changes the whole value.
	 */
	public synchronized void requestParamChange(ObjectID oid, Integer index, Object newValue)
	{
		requests.add(new SetRequest(oid, index, newValue));
	}

	/**
	 * The requests in the order they were made.
	 */
	public synchronized SetRequest[] getSetRequests()
	{
		return requests.toArray(new SetRequest[requests.size()]);
	}
}
