/*
 * Builds a GET_MENUSET_NAME request that carries the menu number in its second content byte.
 */
package com.tallarix.gear.ogp;

public class MenuNameRequest extends MenuInfoRequest {

    public MenuNameRequest(int menu) {
        super(OgpTypes.GET_MENUSET_NAME, menu);
    }

} // MenuNameRequest
