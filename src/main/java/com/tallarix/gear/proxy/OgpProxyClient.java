/*
 * Declares an empty public class with no fields or methods.
 */
package com.tallarix.gear.proxy;

public class OgpProxyClient {
}
