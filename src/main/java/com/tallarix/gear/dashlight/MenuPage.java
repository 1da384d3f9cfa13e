/*
 * Builds a two-pane parameter page: a column of labels on the left and a grid of data views and
 * editors on the right, each in its own viewport, with paired change listeners keeping their
 * vertical scroll positions equal. Callers register groups with addGroup and then call sizeAll.
 * sizeAll walks the rows of each group and adds one ResizableLabel per non-empty row at the same
 * grid row as that row's controls, then calls reAdjustSizes to give editors a common width. The
 * shared constraint cursors cgbc and lgbc carry the current row and column between sizeAll and
 * addParamView. Single-view rows are placed in a holder that shifts them against horizontal
 * scrolling, and close detaches the label and group listeners.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.swingbean.PageScrollingViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MenuPage extends JPanel implements IMustBeClosed, PropertyChangeListener{

	public static final String LOCK_IMAGE_PATH = "images/lock_16.png";
	
	private static final long serialVersionUID = 1L;
	/**
	 * content holds the controls and labels holds one ResizableLabel per row; both use
	 * GridBagLayout, and a label and its controls share the same gridy.
	 */
	private JPanel content, labels;
	/**
	 * Largest column count of any added group; single-view rows span this many grid columns.
	 */
	private int numWidth = 0; 
	/**
	 * Editors get their widths equalized in reAdjustSizes, while plain views are only given height
	 * adjustments.
	 */
	private LinkedList<ParamEditor> editors = new LinkedList<ParamEditor>();
	private LinkedList<DataView> views = new LinkedList<DataView>(); 
	/**
	 * Mutable cursors into the content and label grids: sizeAll and addParamView advance
	 * gridx/gridy and change fill, weight and insets on them as rows are laid out.
	 */
	private GridBagConstraints cgbc, lgbc; 
	private Collection<ResizableLabel> labelCol = new LinkedList<ResizableLabel>();
	private Collection<MenuParamGroup> allMenuGroups = new LinkedList<MenuParamGroup>();
	/**
	 * Set once any view asks for greedy horizontal fill; it changes how spare width is shared in
	 * verifyLabelSpSize and where the bottom spacer goes.
	 */
	private boolean hasGreedyHorizontal = false; 
	private JViewport contentVp, labelVp; 
	private JPanel scrollerPad; 
	private int maxLabelWidth = 0; 
	/**
	 * Left plus right insets of the etched viewport border when the horizontal scrollbar is
	 * visible; subtracted from the viewport width whenever a control's usable width is computed.
	 */
	private int viewportBorderInsets = 0; 
	/**
	 * Lock icon, loaded only when the page was created with showRightsLocked.
	 */
	private ImageIcon imIcon = null; 
	
	/**
	 * Once true, the scroll-sync listeners stop copying positions between the two viewports.
	 */
	private boolean closed = false; 
	
	/**
	 * The component listeners keep the label pane's minimum width and the horizontal weights
	 * current as the content or the page changes size or becomes visible.
	 */
	public MenuPage(String name, boolean showRightsLocked) { 
		super(new GridBagLayout());		
		setOpaque(false);
		if (showRightsLocked) {
			imIcon = new ImageIcon(MenuPage.class.getResource(LOCK_IMAGE_PATH));
		}
		setName(name);

		init(); 
		content.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				super.componentResized(e);
				verifyLabelSpSize();
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				verifyLabelSpSize();
			}
			public void componentShown(ComponentEvent e) {
				verifyLabelSpSize();
			}
		});
	}
	
	/**
	 * Pins the label pane's minimum width to the labels' preferred width so labels never shrink.
	 * When the content may need horizontal room (greedy views, several columns, or content wider
	 * than its viewport), the content pane may shrink to 0 and the label pane gets no horizontal
	 * weight, so all spare width goes to the content. Otherwise the content keeps its preferred
	 * width as its minimum and the label pane gets weight 1, sharing spare width with the content.
	 */
	protected void verifyLabelSpSize() {
		labelVp.getParent().setMinimumSize(new Dimension((int)labels.getPreferredSize().getWidth(), 0));
		if (hasGreedyHorizontal || numWidth > 1 || contentVp.getWidth() < content.getPreferredSize().getWidth()) {
			contentVp.getParent().setMinimumSize(new Dimension(0, 0));
			((GridBagLayout)getLayout()).setConstraints(labelVp.getParent(), new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)); 
		} else {
			contentVp.getParent().setMinimumSize(new Dimension((int)contentVp.getParent().getPreferredSize().getWidth(), 0));
			((GridBagLayout)getLayout()).setConstraints(labelVp.getParent(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)); 
		}
		doLayout();
	}

	/**
	 * Builds both panels and their viewports. On touch UIs plain viewports driven by a
	 * PageScrollingViewer are used; otherwise scroll panes are used. The label scroll pane never
	 * shows bars, since it is scrolled only by mirroring the content viewport.
	 */
	protected void init() { 
		setBorder(new EmptyBorder(0, 0, 0, 0)); 
		labels = new JPanel(new GridBagLayout()); 
		labels.setOpaque(false);
		labels.setBorder(new EmptyBorder(1, 1, 1, 0)); 
		content =  new JPanel(new GridBagLayout()); 
		content.setOpaque(false);
		content.setBorder(new EmptyBorder(1, 1, 1, 1));
		if (UIUtils.isTouchUI()) {
			contentVp = new JViewport(); 
			contentVp.setView(content);
			@SuppressWarnings("unused")
			PageScrollingViewer pageScroller = new PageScrollingViewer(contentVp, true, true, true);
			((JComponent)contentVp.getParent()).setOpaque(true);
			((JComponent)contentVp.getParent()).setBackground(Color.RED);
			contentVp.setOpaque(true);
			contentVp.setBackground(Color.GREEN);
		} else {
			JScrollPane contentSp = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			contentSp.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
			contentVp = contentSp.getViewport(); 
			contentSp.getVerticalScrollBar().setUnitIncrement(20);
			contentSp.getHorizontalScrollBar().setUnitIncrement(20);
		}
		// Both viewports are made transparent with empty borders so the page background shows
		// through.
		contentVp.putClientProperty("DragToPan", Boolean.TRUE);
		((JComponent)contentVp.getParent()).setOpaque(false);
		contentVp.setOpaque(false);
		((JComponent)contentVp.getParent()).setBorder(new EmptyBorder(0, 0, 0, 0));
		viewportBorderInsets = 0;
		contentVp.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		if (UIUtils.isTouchUI()) {
			labelVp = new JViewport(); 
			labelVp.setView(labels);
			// The extra BorderLayout panel gives the bare touch viewport a parent, because later
			// code always adds and sizes labelVp.getParent().
			JPanel parent = new JPanel(new BorderLayout());
			parent.add(labelVp, BorderLayout.CENTER);
		} else {
			JScrollPane labelSp = new JScrollPane(labels, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER); 
			labelSp.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
			labelVp = labelSp.getViewport(); 
		}
		labelVp.putClientProperty("DragToPan", Boolean.TRUE);
		((JComponent)labelVp.getParent()).setOpaque(false);
		labelVp.setOpaque(false);
		((JComponent)labelVp.getParent()).setBorder(new EmptyBorder(0, 0, 0, 0));
		labelVp.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		
		// keep the vertical scroll positions of labels and content in sync
		contentVp.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The inequality check stops the two listeners from triggering each other
				// endlessly: once both y positions match, neither sets a position again.
				if (!closed && labelVp.getViewPosition().y != contentVp.getViewPosition().y) {
					labelVp.setViewPosition(new Point(labelVp.getViewPosition().x, contentVp.getViewPosition().y));
				}
			}
		});
		labelVp.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!closed && labelVp.getViewPosition().y != contentVp.getViewPosition().y) {
					contentVp.setViewPosition(new Point(contentVp.getViewPosition().x, labelVp.getViewPosition().y));				
				}
			}
		});

		// Labels sit in a column that only fills vertically, and the content takes all horizontal
		// weight (1), so by default spare width goes to the controls.
		add(labelVp.getParent(), new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.LINE_END, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));  
		add(contentVp.getParent(), new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));		
		setBorder(new EmptyBorder(0, 0, 0, 0)); 
		// Label cells stretch across the label column (weightx 1, EAST anchor) so right-aligned
		// text lines up against the controls.
		lgbc = new GridBagConstraints(); 
		lgbc.insets = new Insets(3, 5, 4, 5);
		lgbc.fill = GridBagConstraints.BOTH; 
		lgbc.gridx = 0; 
		lgbc.gridy = 0;
		lgbc.weighty = 0; 
		lgbc.weightx = 1; 
		lgbc.anchor = GridBagConstraints.EAST; 
		// Content cells start with no horizontal weight; addParamView raises weightx for greedy or
		// multi-column views.
		cgbc = new GridBagConstraints(); 
		cgbc.insets = new Insets(3, 5, 4, 1);		
		cgbc.fill = GridBagConstraints.BOTH; 
		cgbc.gridx = 0; 
		cgbc.gridy = 0;
		cgbc.weighty = 0; 
		cgbc.weightx = 0;
		cgbc.anchor = GridBagConstraints.CENTER; 
	}
	@Override
	public void close() {
		closed = true;
		for (MenuParamGroup group : allMenuGroups) {
			group.close();
		}
		for (ResizableLabel label : labelCol) {
			label.close();
		}
	}
	/**
	 * Must run after every addGroup call, because numWidth decides column spans and the bottom
	 * spacer position. Both grids get a spacer row at the top (weighty 1) and at the bottom
	 * (weighty 2), so spare height splits about 1:2. For example, 30 pixels of slack gives roughly
	 * 10 above and 20 below, and rows stay level in both panels.
	 */
	public void sizeAll() {
		lgbc.gridy = 0;
		cgbc.gridy = 0;
		cgbc.weighty = 1; 
		cgbc.fill = GridBagConstraints.BOTH; 
		cgbc.insets = new Insets(0, 0, 0, 0); 
		content.add(createSpacer(), cgbc);
		cgbc.weighty = 0; 
		cgbc.gridy++;
		lgbc.weighty = 1; 
		lgbc.fill = GridBagConstraints.BOTH; 
		lgbc.insets = new Insets(0, 0, 0, 0); 
		labels.add(createSpacer(), lgbc);
		lgbc.weighty = 0; 
		lgbc.gridy++;
		// Large-font mode uses taller insets (8/9 instead of 3/4) so rows are easier to hit.
		if (UIUtils.isLargeFonts()) { 
			lgbc.insets = new Insets(8, 5, 9, 5);
			cgbc.insets = new Insets(8, 5, 9, 1);
		} else {
			lgbc.insets = new Insets(3, 5, 4, 5);
			cgbc.insets = new Insets(3, 5, 4, 1);
		}
		for (MenuParamGroup group : allMenuGroups) { 
			int numRows = group.getNumRows(); 
			// Rows that are null or have no elements are skipped without advancing gridy, so they
			// take no space in either grid.
			for (int i = 0; i < numRows; i++) {
				cgbc.gridx = 0; 
				MenuParamGroup.RowData rowData = group.getRow(i); 
				if (rowData != null && rowData.getNumElements() > 0) {
					LabelInfo labelText = rowData.getRowLabel();
					// A row without a label still gets an empty label so the label grid keeps one
					// entry per content row.
					if (labelText == null) { 
						labelText = new LabelInfo(""); 
					}
					ResizableLabel label = new ResizableLabel(labelText);
					labelCol.add(label); 
					labels.add(label, lgbc);
					DataView[] views = rowData.getParamViews(); 
					for (int j = 0; j < views.length; j++) {
						// A row with exactly one view is laid out as a full-width fill row; rows
						// with several views place one view per column, advancing gridx.
						addParamView(views[j], views.length == 1, label); 
						if (views[j] instanceof AbstractDataView) {
							((AbstractDataView)views[j]).addPropertyChangeListener("SizeCheckNeeded", this);
						}
						cgbc.gridx++; 
					}
					cgbc.gridy++;
					lgbc.gridy++;
				}
			}
		}
		// With one column and nothing greedy, the bottom spacer goes one column past the controls
		// with weightx 2, so it absorbs spare width and keeps the controls at their preferred
		// width on the left.
		if (numWidth > 1 || hasGreedyHorizontal) {
			cgbc.gridx = 0;
		} else {
			cgbc.gridx = numWidth;  
			cgbc.weightx = 2; 
		}
		cgbc.weighty = 2; 
		cgbc.fill = GridBagConstraints.BOTH; 
		cgbc.insets = new Insets(0, 0, 0, 0); 
		content.add(createSpacer(), cgbc);
		cgbc.weighty = 0; 
		cgbc.gridy++;
		lgbc.weighty = 2; 
		lgbc.fill = GridBagConstraints.BOTH; 
		lgbc.insets = new Insets(0, 0, 0, 0); 
		labels.add(createSpacer(), lgbc);
		lgbc.weighty = 0; 
		lgbc.gridy++;
		
		// scrollerPad is the last label row; its height is set by the listener below.
		scrollerPad = new JPanel(); 
		scrollerPad.setOpaque(false);
		scrollerPad.setSize(0, 0);
		labels.add(scrollerPad, lgbc);
		
		// pad the labels so both viewports can scroll to the same position
		contentVp.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// When the content viewport is shorter than the label viewport, for example 383
				// against 400 because a 17-pixel horizontal scrollbar is showing, the labels get a
				// 17-pixel pad. Without it, the label view could not scroll as far down as the
				// content.
				int delta = labelVp.getHeight() - contentVp.getHeight(); 
				if (delta != scrollerPad.getHeight()) {
					if (delta > 0) {
						scrollerPad.setMinimumSize(new Dimension(1, delta)); 
						scrollerPad.setSize(1, delta); 
						scrollerPad.setPreferredSize(new Dimension(1, delta)); 						
					} else {
						scrollerPad.setMinimumSize(new Dimension(0, 0)); 
						scrollerPad.setSize(0, 0); 
						scrollerPad.setPreferredSize(new Dimension(0, 0)); 
					}
				}
			}
		});
		
		if (contentVp.getParent() instanceof JScrollPane) {
			final JScrollPane contentSp = (JScrollPane)contentVp.getParent(); 
			contentSp.getHorizontalScrollBar().addComponentListener(new ComponentListener() {

				// Only when UIUtils.rossCommonLookAndFeel() is true: a hidden bar swaps the
				// current border for an EmptyBorder of the same insets, keeping geometry. A
				// visible bar installs an etched border and records its horizontal insets in
				// viewportBorderInsets for the width calculations.
				private void adjustScrollPad() {
					JScrollBar bar = contentSp.getHorizontalScrollBar(); 
					if (!bar.isVisible()) {
						if (!(contentSp.getViewportBorder() instanceof EmptyBorder) && UIUtils.rossCommonLookAndFeel()) {
							Insets insets = contentSp.getViewportBorder().getBorderInsets(contentSp.getViewport());
							contentSp.setViewportBorder(new EmptyBorder(insets));
						}
					} else {
						if (contentSp.getViewportBorder() instanceof EmptyBorder && UIUtils.rossCommonLookAndFeel()) {
							contentSp.setViewportBorder(BorderFactory.createEtchedBorder());
							viewportBorderInsets = 0; 
							Insets insets = contentSp.getViewportBorder().getBorderInsets(contentSp.getViewport());
							if (insets != null) {
								viewportBorderInsets = insets.left + insets.right; 
							}
						}
					}
					labels.doLayout();
				}

				@Override
				public void componentHidden(ComponentEvent e) {
					adjustScrollPad(); 
				}
				@Override
				public void componentMoved(ComponentEvent e) {
					adjustScrollPad();
				}
				@Override
				public void componentResized(ComponentEvent e) {
					adjustScrollPad();
				}
				@Override
				public void componentShown(ComponentEvent e) {
					adjustScrollPad();
				}
			});
		}

		// An editor whose preferred size was set explicitly has it recorded under
		// OriginalPreferredSize, so reAdjustSizes will keep its width instead of recomputing it.
		for (ParamEditor view : editors) {
			Component editingControl = null; 
			if (view.getEntryField() != null) {
				editingControl = view.getEntryField().getEditingControl(); 
			}
			if (editingControl != null) {
				if (editingControl.isPreferredSizeSet() && editingControl instanceof JComponent) {
					((JComponent)editingControl).putClientProperty("OriginalPreferredSize", editingControl.getPreferredSize());
				}
				if (editingControl instanceof JComponent) {
					((JComponent)editingControl).putClientProperty("OnMenuPage", Boolean.TRUE);
				}
			}
		}
	
		reAdjustSizes();
	}
		
	public Collection<MenuParamGroup> getMenuGroups() {
		return Collections.unmodifiableCollection(allMenuGroups);
	}
	
	public int getNumColumns() {
		return numWidth; 
	}
	
	private boolean isInReAdjust = false; 
	/**
	 * Runs under content's tree lock. The first pass finds the widest editor control: editors
	 * without OriginalPreferredSize get their preferred size cleared so the natural width is
	 * measured, and non-JComponent controls count as 0. The second pass sets every editor control
	 * to that width, capped by its own maximum width, so editors line up in one column.
	 * isInReAdjust stops SizeCheckNeeded events fired during this work from starting a nested
	 * pass.
	 */
	public void reAdjustSizes() {
		isInReAdjust = true; 
		synchronized (content.getTreeLock()) {
			int maxWidth = 0; 
			for (ParamEditor view : editors) {
				Component editingControl = null; 
				if (view.getEntryField() != null) {
					editingControl = view.getEntryField().getEditingControl(); 
				}
				if (editingControl != null) {
					int width = 0; 
					if (editingControl instanceof JComponent && ((JComponent)editingControl).getClientProperty("OriginalPreferredSize") != null) {
						width = (int)editingControl.getPreferredSize().getWidth();
					} else if (editingControl instanceof JComponent) {
						editingControl.setPreferredSize(null);
						width = (int)editingControl.getPreferredSize().getWidth();
					}  
					if (width > maxWidth) {
						maxWidth = width; 
					}
				}
			}
			for (ParamView view : editors) {
				Component editingControl = null; 
				if (view instanceof ParamEditor && ((ParamEditor)view).getEntryField() != null) {
					editingControl = ((ParamEditor)view).getEntryField().getEditingControl(); 
				} else {
					editingControl = view.getControl();
				}
				if (editingControl != null) {
					int size = (int)editingControl.getPreferredSize().getHeight(); 
					// In large-font mode a control is never shorter than the touch item height.
					if (UIUtils.isLargeFonts()) { 
						if (size < UIUtils.getTouchItemHeight()) {
							size = UIUtils.getTouchItemHeight(); 
						}
					}
					editingControl.setPreferredSize(new Dimension(Math.min(maxWidth, (int)editingControl.getMaximumSize().getWidth()), size));
					editingControl.setSize(editingControl.getPreferredSize());
				} 
			}
			// Plain views keep their own width and are only raised to touch height, and only in
			// large-font mode.
			if (UIUtils.isLargeFonts()) {
				for (DataView view : views) {
					Component editingControl = view.getControl(); 
					int size = (int)editingControl.getPreferredSize().getHeight(); 
					if (size < UIUtils.getTouchItemHeight()) {
						size = UIUtils.getTouchItemHeight(); 
					}
					editingControl.setPreferredSize(new Dimension(Math.min((int)editingControl.getPreferredSize().getWidth(), (int)editingControl.getMaximumSize().getWidth()), size));
					editingControl.setSize(editingControl.getPreferredSize());
				}
			}
		}
		// After sizes change, the content is laid out again and the label pane width and weights
		// are refreshed to match.
		content.doLayout(); 
		verifyLabelSpSize();
		isInReAdjust = false; 
	}
	/**
	 * Invisible filler whose minimum of 2x2 keeps the spacer row present, while its zero preferred
	 * size lets grid weights alone decide how much slack it takes.
	 */
	private JPanel createSpacer() {
		JPanel panel = new JPanel(); 
		panel.setOpaque(false);
		panel.setMinimumSize(new Dimension(2, 2)); 
		panel.setMaximumSize(new Dimension(0, 0)); 
		panel.setPreferredSize(new Dimension(0, 0)); 
		return panel; 
	}
		
	/**
	 * Returns {x, y} of the content viewport; the label viewport follows y through the sync
	 * listener.
	 */
	public double[] getScrollPosition() {
		double[] scrollXY = new double[2];
		scrollXY[0] = contentVp.getViewPosition().getX();
		scrollXY[1] = contentVp.getViewPosition().getY();
		return scrollXY;
	}
	
	/**
	 * Input that is not exactly two values is ignored. The position is set now and again after
	 * events already queued, such as a pending layout, have run, so a layout that resets the view
	 * does not lose the requested position.
	 */
	public void setScrollPosition(final double[] scrollXY) {
		if (scrollXY == null || scrollXY.length != 2) { 
			return; 
		}
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if (contentVp != null) {
					contentVp.setViewPosition(new Point((int)scrollXY[0], (int)scrollXY[1]));
				}
			}
		});
		contentVp.setViewPosition(new Point((int)scrollXY[0], (int)scrollXY[1]));		
	}
	
	/**
	 * The page's column count is the maximum over all groups, never the sum.
	 */
	public void addGroup(MenuParamGroup group) {
		allMenuGroups.add(group);
		if (numWidth < group.getNumColumns()) {
			numWidth = group.getNumColumns();
		}
	}
	
	/**
	 * Returns the x at which a full-row control is placed inside its holder, so it moves against
	 * the page's horizontal scroll. A control narrower than the viewport gets the full scroll
	 * offset and stays in view. A wider one gets a proportionally smaller offset, so its own
	 * overflow comes into view as the page scrolls. For example, offset 100, content 800, viewport
	 * 400, control 600 and insets 6 give 100 - (100/400)*206 = 49 after truncation. If the
	 * overflows are equal it returns 0.
	 */
	private int calculateXOffset(int componentWidth) {
		int viewXOffset = (int)contentVp.getViewPosition().getX(); 
		int contentWidthDifference = content.getWidth() - contentVp.getWidth();  
		int componentWidthDifference = componentWidth - contentVp.getWidth() + (cgbc.insets.left + cgbc.insets.right + viewportBorderInsets);
		if (componentWidthDifference > 0) {
			if (componentWidthDifference != contentWidthDifference) {
				viewXOffset = viewXOffset - (int)((((double)viewXOffset / contentWidthDifference) * (componentWidthDifference)));
			} else {
				return 0; 
			}
		}
			
		return viewXOffset; 
	}
	
	/**
	 * Wraps a full-row control in a holder with null layout, so the inner panel can be positioned
	 * by hand with setBounds. The holder keeps the control's sizes as its own, and the inner panel
	 * applies the view's fill hint through GridBag. The control is reachable through RealComp so
	 * ResizableLabel measures it and not the holder.
	 */
	private JComponent createSpecialAntiScrollPanel(final JComponent itemControl, final DataView item) {
		if (itemControl == null) { 
			return null;
		}
		
		final JPanel componentScrollerHolder = new JPanel(null);
		componentScrollerHolder.setOpaque(false);
		componentScrollerHolder.setBorder(new EmptyBorder(0,0,0,0));
		final JPanel componentScroller = new JPanel(); 
		componentScrollerHolder.setMinimumSize(itemControl.getMinimumSize());
		componentScrollerHolder.setPreferredSize(itemControl.getPreferredSize());
		componentScrollerHolder.setSize(itemControl.getSize());
		componentScroller.setOpaque(false);
		componentScroller.setBorder(new EmptyBorder(0,0,0,0));
		componentScrollerHolder.putClientProperty("RealComp", itemControl);
		componentScroller.setLayout(new GridBagLayout());
		GridBagConstraints asgbc = new GridBagConstraints(); 
		asgbc.weightx = 1.0; 
		asgbc.weighty = 1.0; 
		asgbc.insets = new Insets(0, 0, 0, 0); 
		asgbc.anchor = GridBagConstraints.LINE_START;
		asgbc.fill = GridBagConstraints.NONE;
		// fill hint bits: 1 = horizontal, 2 = vertical
		if ((item.getFillHint() & DataView.FILL_HORIZONTAL) != 0 && (item.getFillHint() & DataView.FILL_VERTICAL) == 0) {
			asgbc.fill = GridBagConstraints.HORIZONTAL;			
		} else if ((item.getFillHint() & DataView.FILL_HORIZONTAL) == 0 && (item.getFillHint() & DataView.FILL_VERTICAL) != 0) {
			asgbc.fill = GridBagConstraints.VERTICAL;			
		} else if ((item.getFillHint() & DataView.FILL_BOTH) != 0) {			
			asgbc.fill = GridBagConstraints.BOTH;
		}		
		itemControl.addComponentListener(new ComponentAdapter() { 
			
			public void componentResized(ComponentEvent e) {
				int labelHeight = 0; 
				// AdjustLabel is stored on the holder by addWatchControl, which receives the
				// holder; before that call there is no label and its height counts as 0.
				Object labelC = componentScrollerHolder.getClientProperty("AdjustLabel");
				if (labelC instanceof ResizableLabel) {
					labelHeight = ((ResizableLabel)labelC).calculateRequiredHeight();
				}
				// Width is the holder width clipped to the usable viewport width, but never below
				// the control's preferred width. For example, holder 900, viewport 500, insets 6
				// and preferred 300 give max(min(900, 494), 300) = 494. Height is the taller of
				// the label and the control, so the row matches its label.
				int newWidth = Math.max(Math.min(componentScrollerHolder.getWidth(), (int)contentVp.getSize().getWidth() - (cgbc.insets.left + cgbc.insets.right + viewportBorderInsets)), (int)itemControl.getPreferredSize().getWidth()); 
				int newHeight = Math.max(labelHeight, (int)itemControl.getPreferredSize().getHeight()); 
				componentScroller.setBounds(calculateXOffset(newWidth), 0, newWidth, newHeight); 
				componentScrollerHolder.setMinimumSize(itemControl.getMinimumSize());
				componentScrollerHolder.setPreferredSize(new Dimension((int)itemControl.getPreferredSize().getWidth(), Math.max((int)itemControl.getPreferredSize().getHeight(), labelHeight)));
				componentScrollerHolder.setSize(new Dimension(componentScrollerHolder.getWidth(), componentScroller.getHeight()));
				componentScrollerHolder.invalidate();
				MenuPage.this.validate();
			}
		});
		componentScroller.add(itemControl, asgbc);
		componentScrollerHolder.add(componentScroller);
		// On viewport resize only the width is recomputed; the x offset is kept until the next
		// scroll change.
		contentVp.addComponentListener(new ComponentAdapter() {
			
			public void componentResized(ComponentEvent e) {
				super.componentResized(e);
				int newWidth = Math.max(Math.min(componentScrollerHolder.getWidth(), (int)contentVp.getSize().getWidth() - (cgbc.insets.left + cgbc.insets.right + viewportBorderInsets)), (int)itemControl.getPreferredSize().getWidth()); 
				int newHeight = componentScrollerHolder.getHeight();
				componentScroller.setBounds(componentScroller.getBounds().x, componentScroller.getBounds().y,  newWidth, newHeight); 
			}
		});	
		// Every scroll or view change repositions the inner panel using the current offset.
		contentVp.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				componentScroller.setBounds(calculateXOffset(componentScroller.getWidth()), 0, componentScroller.getWidth(), componentScroller.getHeight());
			}
		});
		return componentScrollerHolder;
	}
	/**
	 * Places one view at the current cgbc cell and records it as an editor or a plain view. fill
	 * is true when the view is alone in its row; it then spans numWidth columns and is wrapped by
	 * createSpecialAntiScrollPanel. weightx is raised for greedy views, and for views in
	 * multi-column rows on multi-column pages.
	 */
	private void addParamView(DataView item, boolean fill, ResizableLabel theLabel) { 
		if (item == null) {
			return; 
		}
		// fill hint bit 4 = greedy horizontal
		if ((item.getFillHint() & DataView.FILL_GREEDY_HORIZONTAL) != 0) { 
			hasGreedyHorizontal = true; 
			cgbc.weightx = 1.0; 
		} else if (numWidth > 1 && !fill) {
			cgbc.weightx = 1; 
		}
				
		cgbc.fill = GridBagConstraints.NONE;
		if ((item.getFillHint() & DataView.FILL_HORIZONTAL) != 0 && (item.getFillHint() & DataView.FILL_VERTICAL) == 0) {
			cgbc.fill = GridBagConstraints.HORIZONTAL;			
		} else if ((item.getFillHint() & DataView.FILL_HORIZONTAL) == 0 && (item.getFillHint() & DataView.FILL_VERTICAL) != 0) {
			cgbc.fill = GridBagConstraints.VERTICAL;			
		} else if ((item.getFillHint() & DataView.FILL_BOTH) != 0) {			
			cgbc.fill = GridBagConstraints.BOTH;
		}		
		// Views that share a row are anchored at the top of their cells.
		if (!fill) {
			cgbc.anchor = GridBagConstraints.PAGE_START; 
		}
		JComponent itemControl = item.getControl(); 
		if (itemControl == null) {
			return; 
		}
		// An editor pane goes inside a scroll pane with no bars that follows the pane's size and
		// never reports a preferred height of 0.
		if (itemControl instanceof JEditorPane) {
			final JComponent control =  itemControl;
			final JScrollPane jsp = new JScrollPane(control) {
				private static final long serialVersionUID = -1776584399628839532L;

				public Dimension getPreferredSize() {
					Dimension dim = super.getPreferredSize();
					if (dim.height == 0) {
						dim.height = 1;
					}
					return dim;
				}
			};
			jsp.setOpaque(false);
			jsp.getViewport().setOpaque(false);
			jsp.setBorder(BorderFactory.createEmptyBorder());
			jsp.setViewportBorder(BorderFactory.createEmptyBorder());
			jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

			jsp.setPreferredSize(control.getPreferredSize());
			jsp.setSize(control.getSize());
			
			control.addComponentListener(new ComponentAdapter() {
				
				public void componentResized(ComponentEvent e) {
					Dimension controlSize = control.getSize(); 
					jsp.setPreferredSize(controlSize);
					jsp.setSize(controlSize.width, controlSize.height);
				}
			});
			itemControl = jsp;
		}
		if (fill) {
			cgbc.fill = GridBagConstraints.BOTH; 
			cgbc.gridwidth = numWidth;
			itemControl = createSpecialAntiScrollPanel(itemControl, item);
		} else {
			cgbc.gridwidth = 1;
		}
		if (itemControl == null) {
			return; 
		}
		
		// A copy of the constraints is stored because cgbc keeps changing for later views.
		// ResizableLabel.adjustLabelSize edits this copy's anchor and applies it again.
		itemControl.putClientProperty("GridConstraints", cgbc.clone());
		
		content.add(itemControl, cgbc); 
		if (item instanceof ParamEditor) { 
			editors.add((ParamEditor)item); 
		} else {
			views.add(item); 
		}
		
		// Only the first rights-locked view in a row sets the lock icon and tooltip, because the
		// icon check fails once it is set. A left-button double-click on that label opens the
		// login screen.
		if (imIcon != null && theLabel.getIcon() == null) {
			if (item instanceof ParamView && ((ParamView)item).isRightsLocked()) {
				theLabel.setIcon(imIcon);
				theLabel.setToolTipText("<html><body>You have insufficient user rights to edit this parameter.<br/>Please contact your system administrator for more information.</body></html>");
				theLabel.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						if ((e.getClickCount() >= 2) && ((e.getButton() == MouseEvent.BUTTON1))) {
							DashboardSettings.getFrameConnectionManager().showLoginScreen(); 
						}
					}
				});
			}
		}
		
		// Registering the control lets the label match its height and fix the anchors whenever the
		// control resizes.
		theLabel.addWatchControl(itemControl);
	}
	
	/**
	 * Right-aligned row label whose preferred height follows the tallest control it watches, so
	 * label and content rows stay the same height. Its text follows LabelInfo updates, and its
	 * colour always follows the page's foreground.
	 */
	private class ResizableLabel extends JLabel implements LabelUpdateListener {

		private static final long serialVersionUID = -7798217016592761223L;
		private LabelInfo info; 
		private boolean isInResize = false; 
		private Collection<JComponent> controlsILabel = new LinkedList<JComponent>();
		
		public ResizableLabel(LabelInfo info) { 
			super(info.getLabelText(), JLabel.RIGHT); 
			// LEADING places the text before the lock icon, keeping the icon next to the controls.
			setHorizontalTextPosition(JLabel.LEADING); 
			info.addLabelUpdateListener(this); 
			this.setIconTextGap(2);
			this.info = info; 
			setOpaque(false);
		}
		
		public void addWatchControl(JComponent control) {
			if (control == null) { 
				return; 
			}
			
			controlsILabel.add(control);
			
			control.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					adjustLabelSize();
					MenuPage.this.validate(); 
				}
			});
			control.putClientProperty("AdjustLabel", this);
			adjustLabelSize(); 
		}
		
		/**
		 * Takes the larger of the label's own UI height and the preferred height of each watched
		 * control, using the wrapped RealComp where present. An empty label beside a 40-pixel
		 * control reports 40.
		 */
		public int calculateRequiredHeight() {
			int overallHeight = 0;
			Dimension myPreferredSize = getUI().getPreferredSize(this);
			if (myPreferredSize != null) {
				overallHeight = (int)Math.max(overallHeight, myPreferredSize.getHeight());
			}
			for (JComponent comp : controlsILabel) {
				Object realComp = comp.getClientProperty("RealComp") ; 
				if (realComp instanceof JComponent) { 
					comp = (JComponent)realComp; 
				}
				Dimension compSize = comp.getPreferredSize(); 
				if (compSize != null) {
					overallHeight = (int)Math.max(compSize.getHeight(), overallHeight);
				}
			}
			
			return overallHeight; 
		}
		
		@Override
		public Dimension getPreferredSize() {
			int height = calculateRequiredHeight();
			int width = (int)super.getPreferredSize().getWidth();
			return new Dimension(width, height);
		}
		
		/**
		 * Rows of 50 pixels or more, or of touch height plus 30 with large fonts, are treated as
		 * tall: the label text moves to the top and the controls are anchored NORTH. For example,
		 * a 60-pixel control gives a top-aligned row. Shorter rows center both. Both panels are
		 * laid out again so the rows stay aligned.
		 */
		public void adjustLabelSize() {
			int tooHigh = 50;
			if (UIUtils.isLargeFonts()) { 
				tooHigh = UIUtils.getTouchItemHeight() + 30; 
			} 
			if (calculateRequiredHeight() >= tooHigh) {
				setVerticalAlignment(JLabel.TOP);
				for (JComponent comp : controlsILabel) {
					Object obj = comp.getClientProperty("GridConstraints");
					if (obj instanceof GridBagConstraints) {
						((GridBagConstraints)obj).anchor = GridBagConstraints.NORTH; 
						((GridBagLayout)content.getLayout()).setConstraints(comp, (GridBagConstraints)obj); 
					}
				}
			} else {
				setVerticalAlignment(JLabel.CENTER); 
				for (JComponent comp : controlsILabel) {
					Object obj = comp.getClientProperty("GridConstraints");
					if (obj instanceof GridBagConstraints) {
						((GridBagConstraints)obj).anchor = GridBagConstraints.CENTER; 
						((GridBagLayout)content.getLayout()).setConstraints(comp, (GridBagConstraints)obj); 
					}
				}
			}
			content.doLayout(); 
			labels.doLayout();
		}
		
		public void close() {
			if (info != null) {
				info.removeLabelUpdateListener(this); 
			}
		}
		
		/**
		 * Updates may come from any thread; calls off the event thread re-post themselves there
		 * before setText runs.
		 */
		public void labelUpdated(final LabelInfo info, final String label) {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						labelUpdated(info, label);
					}
				});
				return; 
			}
			setText(label); 
		}
		@Override
		public Color getForeground() {
			return MenuPage.this.getForeground();
		}
	}
	
	/**
	 * The null check covers calls made while the JPanel constructor installs look-and-feel
	 * colours, before init has created the panels.
	 */
	public void setForeground(Color fg) {
		if (content != null) {
			content.setForeground(fg); 
			labels.setForeground(fg);
		}
		super.setForeground(fg);
	}
	
	public void setBackground(Color bg) {
		if (content != null) {
			content.setBackground(bg); 
			labels.setBackground(bg);
		}
		super.setBackground(bg);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("SizeCheckNeeded".equals(evt.getPropertyName())) {
			if (Boolean.TRUE.equals(evt.getNewValue()) && !isInReAdjust) {
				reAdjustSizes(); 
			}
		}
	}
}
