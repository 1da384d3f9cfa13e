package com.tallarix.gear.uitools;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.swingbean.RossLabel;

/**
 * Label formatted as a header.
 */
public class HeaderLabel extends RossLabel {
    //~ Instance fields ----------------------------------------------------------------
    private static final long serialVersionUID = 8117524743966038217L;

    //~ Constructors -------------------------------------------------------------------
    /**
     * Create the header label as a header.
     */
    public HeaderLabel() {
        super();
        // Header styling is applied here so that every constructor gets it before any text is set.
        UIUtils.formatHeader(this);
    }

    /**
     * Create the header label as a header for a specified text.
     *
     * @param text the text to show
     */
    public HeaderLabel(final String text) {
        this();
        // Chains to the no-argument constructor, so the header formatting is already in place when
        // the text arrives.
        this.setText(text);
    }
}
