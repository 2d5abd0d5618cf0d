/*
 * Declares an empty public class with no fields or methods.
 */
package org.ixveria.engine.parallel.steps;

public class ParallelJdbcDownloaderNode {
	
}
