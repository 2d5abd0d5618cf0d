/*
 * Declares an empty public class with no fields or methods.
 */
package org.ixveria.share;

public class GeoCoder 
{
}
