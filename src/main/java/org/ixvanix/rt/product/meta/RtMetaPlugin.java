/*
 * The meta plug-in's own class. MetaModelUtil uses it only as the anchor of its resources: the
 * XSD schemas and default specs sit in the resources folder below this package.
 */
package org.ixvanix.rt.product.meta;

public class RtMetaPlugin {

}
