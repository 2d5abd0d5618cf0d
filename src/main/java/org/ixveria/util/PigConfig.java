package org.ixveria.util;

/**
 * Configuration for Pig. Right now it only holds the tmp dir.
 */
public class PigConfig
{
	/**
	 * Shared mutable default for the Pig temporary directory.
	 */
	public static String tmpDir = "/tmp/eltmaestro";
	
	
}
