/*
 * Callback that receives the port whose status changed.
 */
package com.tallarix.gear.ogp;

public interface OgpPortListener {
    public void portStatusChanged(OgpPort port);
} // OgpPortListener
