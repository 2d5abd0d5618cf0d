/*
 * Declares logging calls, with database-directed and general info and error variants.
 */
package org.ixveria.engine.interfaces;

public interface MaestroLoggerInterface
{
	public void dbInfo(String message);
	public void dbErr(String message);
	public void info(String message);
	public void error(String message);
	public void error(Exception e);

}
