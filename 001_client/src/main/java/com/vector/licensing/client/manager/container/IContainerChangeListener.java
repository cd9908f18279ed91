/*
 * Declares an empty listener interface with no callback methods.
 */
package com.vector.licensing.client.manager.container;

public interface IContainerChangeListener {

}
