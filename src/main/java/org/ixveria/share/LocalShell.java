/*
 * Declares a class whose only constructor accepts a command string and ignores it.
 */
package org.ixveria.share;

public class LocalShell 
{
  public LocalShell(String raw_command)
  {
    
  }
}
