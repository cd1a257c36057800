/*
 * Looks up a named setting and returns its string value.
 */
package org.weldero.resources;

public interface IResources {

	String getIniParam(String name);
}
