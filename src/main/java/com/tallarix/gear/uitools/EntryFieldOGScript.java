/*
 * Wraps a script text area in an entry field whose String value changes only when apply runs, and
 * is restored into the text area when cancel runs. Both methods first move themselves onto the
 * Swing event thread. Optional apply and cancel scripts run after the matching button's own
 * handler. getSetting reports the text as currently edited rather than the stored value.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.graphnav.ui.OGScriptTextAreaContainer;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.StandardMouseHandlers;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class EntryFieldOGScript extends EntryField<String> implements
		IDelayedCommitEditor {

	/**
	 * Set to true through the text area's markDirty callback whenever its contents are edited.
	 */
	private boolean dirty = false;
	private OGScriptTextAreaContainer textEntry;
	private JPanel panel;
	private IStyledElementContext ctx;
	

	public EntryFieldOGScript(String value, IStyledElementContext ctx, String applyScript, String cancelScript) {
		this (value, ctx, applyScript, cancelScript, false);
	}
	
	public EntryFieldOGScript(String value, IStyledElementContext ctx, boolean hideButtons) {
		this (value, ctx, null, null, hideButtons);
	}
	
	public EntryFieldOGScript (String value, IStyledElementContext ctx, String applyScript, String cancelScript, boolean hideButtons) {
		super();
		this.ctx = ctx;
		// The anonymous subclass routes the container's markDirty notifications into this field's
		// dirty flag.
		textEntry = new OGScriptTextAreaContainer(ctx) {
			private static final long serialVersionUID = 1326888904829131792L;

			public void markDirty() {
				EntryFieldOGScript.this.dirty = true;
			}
		};
		panel = new JPanel(new BorderLayout(2, 2));
		panel.add(textEntry, BorderLayout.CENTER);
		JPanel buttons = new JPanel ( new GridLayout(1,0));
		// With hideButtons true no button row is added, so applyScript and cancelScript are
		// ignored and values change only through direct calls to apply or cancel.
		if (!hideButtons) {
			final JButton ok = new JButton("Apply");
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					apply();
				}
			});
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancel();
				}
			});
			// The script listener is deferred with invokeLater, so it runs after the button's
			// apply or cancel work has finished on the event thread.
			addScriptToButton(ok, applyScript);
			addScriptToButton(cancel, cancelScript);
			buttons.add(ok);
			buttons.add(cancel);
			ok.setPreferredSize(new Dimension(100, 60));
			cancel.setPreferredSize(new Dimension(100, 60));
			
			panel.add(buttons, BorderLayout.SOUTH);
		}
		this.setEditable(true);
		this.setValue(value);
	}

	public void apply() {
		// Off the event thread this re-posts itself and returns at once, so the commit happens
		// asynchronously.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					apply();
				}
			});
			return;
		}
		this.setValue(textEntry.getScript(), true);
	}
	
	public void cancel() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					cancel();
				}
			});
			return;
		}
		// Edits are discarded by writing the last stored value back into the text area.
		updateControls();
	}
	
	private void addScriptToButton (JButton button, String script) {
		if (script == null || script.trim().isEmpty())
			return;
		ScriptRunnable sr = StandardMouseHandlers.createRunnable(ctx, textEntry, script, null,
			button.getText() + " Button Script");
		if (sr != null) {
			button.addActionListener(new ActionListener () {
				public void actionPerformed( ActionEvent e) {
					// One runnable is shared by every click, so each click overwrites the event
					// that the queued run will see.
					sr.event = e;
					SwingUtilities.invokeLater(new Runnable() {
						public void run ()  {
							sr.run();
						}
					});
				}
			});
		}
	}
	public JComponent getEditingControl() {
		return panel;
	}

	@Override
	public JComponent getControl() {
		return panel;
	}

	@Override
	public void updateControls() {
		// Loads the stored value as a TASK script, using the text area's own child-window parent.
		textEntry.setScript(ScriptType.TASK, this.getValue(), textEntry.getChildWindowParent());
		
	}

	@Override
	public String getSetting() {
		return textEntry.getScript();
	}

}
