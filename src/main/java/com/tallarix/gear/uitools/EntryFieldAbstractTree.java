/*
 * Builds a Swing tree from flat NamedChoice names, where a leading run of '-', '*' or '+' sets
 * each choice's depth. Each node holds a ValueTreePair, and the same pair is stored in pairs under
 * the choice's value string, where a repeated key replaces the earlier pair.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

public abstract class EntryFieldAbstractTree extends EntryField<NamedChoice> {
	protected IControlFormatter cf;
	protected TreeModel model;
	protected Map<String, ValueTreePair> pairs = new LinkedHashMap<String, ValueTreePair>();
	
	/**
	 * For example, "--Gain" gives {"--", "Gain"}, and null gives {"", null}.
	 */
	public String [] getPrefix(String str) {
		if (str!=null) {
			Pattern pat = Pattern.compile("^([\\-\\*\\+]*)(.*)$");
			Matcher match = pat.matcher(str);
			if (match.find())
				return new String[] {match.group(1), match.group(2)};
		}
		return new String[] {"", str};
	}
	
	public int initLevel(DefaultMutableTreeNode parent, NamedChoice [] choices, int i, int depth) {
		return initLevel(parent, choices, i, depth, false);
	}
	

	
	/**
	 * Returns the index of the first choice it did not consume: a deeper prefix recurses under the
	 * last node made, and a shallower one returns to the caller. For "A", "-B", "-C", "D", B and C
	 * go under A, the inner call returns 3, and D joins the root.
	 */
	public int initLevel(DefaultMutableTreeNode parent, NamedChoice [] choices, int i, int depth, boolean reverse) {
		DefaultMutableTreeNode lastNode = null;
		
		while (i<choices.length) {
			String[] split = getPrefix(choices[i].getName());
			if (depth < split[0].length())
				i = initLevel(lastNode, choices, i, split[0].length(), reverse);
			else if (depth> split[0].length()){
				return i;
			} else {
				lastNode = new DefaultMutableTreeNode();
				parent.add(lastNode);
				lastNode.setParent(parent);
				ValueTreePair vtp = new ValueTreePair(choices[i], split[0], split[1], lastNode, cf, model, reverse);
				pairs.put(vtp.getChoice().getValueString(), vtp);
				lastNode.setUserObject(vtp);
				i++;
			}
		}
		return i;
	}
}
