// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Accepts task elements added to a layout element after it was built (for example by an editor,
 * which finds the acceptor in the component's "AddTaskAcceptor" client property). An accepted task
 * is appended to the owner element as a child with the task tag and handed to processNewTask.
 */
public abstract class AbstractTaskAcceptor
{
	private final IStyledElementContext context;
	private final Element ownerElement;
	private final String taskTag;

	public AbstractTaskAcceptor(IStyledElementContext context, Element ownerElement, String taskTag)
	{
		this.context = context;
		this.ownerElement = ownerElement;
		this.taskTag = taskTag;
	}

	public IStyledElementContext getContext()
	{
		return context;
	}

	public Element getOwnerElement()
	{
		return ownerElement;
	}

	public String getTaskTag()
	{
		return taskTag;
	}

	/** Handles one newly added task element. */
	public abstract void processNewTask(Element taskElement);

	/**
	 * Adds the task to the owner element (importing it from another document if needed) and
	 * processes it.
	 *
	 * @return the task element as held in the owner's document
	 */
	public Element acceptTask(Element task)
	{
		if (task == null)
		{
			return null;
		}
		Element added = task;
		if (ownerElement != null)
		{
			Document doc = ownerElement.getOwnerDocument();
			if (doc != null && task.getOwnerDocument() != doc)
			{
				added = (Element)doc.importNode(task, true);
			}
			if (added.getParentNode() != ownerElement)
			{
				ownerElement.appendChild(added);
			}
		}
		processNewTask(added);
		return added;
	}

	/** Makes a task element with the given script text, adds it and processes it. */
	public Element acceptTask(String script)
	{
		if (ownerElement == null || ownerElement.getOwnerDocument() == null)
		{
			return null;
		}
		Element task = ownerElement.getOwnerDocument().createElement(taskTag != null ? taskTag : "task");
		if (script != null)
		{
			Node text = ownerElement.getOwnerDocument().createCDATASection(script);
			task.appendChild(text);
		}
		return acceptTask(task);
	}
}
