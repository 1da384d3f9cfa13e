/*
 * Tree node pairing a display name with an optional value and parameter-info manager, linked only
 * upward to its parent; identity rests on a sequential id, equality adds a value check, and
 * display text falls back from name to value to the default object text.
 */
package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.gear.param.BasicParamInfoManager;

import java.util.Objects;

public class BasicInfoTreeNode {

	private String name;
	private int id;
	private BasicInfoTreeNode parent;
	private Object value;
	private BasicParamInfoManager manager;
	/**
	 * Class-wide counter starting at zero, so the first node built gets id 0.
	 */
	private static int globalId = 0;
	
	public BasicInfoTreeNode(String name, BasicInfoTreeNode parent){
		this(name, parent, null, null);
	}
	
	public BasicInfoTreeNode(String name, BasicInfoTreeNode parent, Object value, BasicParamInfoManager manager){
		this.name = name;
		this.parent = parent;
		this.value = value;
		this.manager = manager;
		// Each node takes the next value of a class-wide counter, so ids differ between nodes
		// built one after another.
		this.id = globalId++;
	}

	public String getName() {
		return name;
	};

	public void setName(String name) {
		this.name = name;
	}
	
	public int getId(){
		return this.id;
	}
	    
	public BasicInfoTreeNode getParent(){
		return parent;
	};
	
	public Object getValue(){
		return value;
	}
    
	public BasicParamInfoManager getManager(){
		return this.manager;
	}
	
	@Override
	public boolean equals(Object o){
		if (o == this) return true;
		if (o instanceof BasicInfoTreeNode){
			BasicInfoTreeNode tf = (BasicInfoTreeNode) o;
			
			if (this.getId() == tf.getId()){
				if (Objects.equals(this.getValue(), tf.getValue()))
					return true;				
			}
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		return id;
	}

	@Override
	public String toString(){
		// A null name with value 5 gives "5"; with both null, Object's class-and-hash text is
		// returned.
		return (this.name == null)?
			(this.value == null)?
				super.toString():
				this.value.toString():
			name;
	}
	

}
