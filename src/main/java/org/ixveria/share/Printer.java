/*
 * Static console helpers that send text, an integer or a certificate's toString form through
 * Helper.getNonSensitive before writing to standard output, with or without a newline. Any
 * exception during conversion or writing is caught and discarded, so printing never throws to the
 * caller.
 */
package org.ixveria.share;

import java.security.cert.X509Certificate;

public class Printer
{
  public Printer()
  {
    
  }
  
  public static void println(X509Certificate cert)
  {
    try
    {
      stdOutLine(cert.toString());
    }
    catch(Exception e){}
  }
  
  public static void println()
  {
    stdOutLine("");
  }
  
  public static void println(String str)
  {
    stdOutLine(str);
  }
  
  public static void println(Integer intval)
  {
    stdOutLine(""+intval);
  }
  
  public static void print()
  {
    stdOut("");
  }
  
  public static void print(String str)
  {
    stdOut(str);
  }
  
  private static void stdOutLine(String str)
  {
    try
    {
      System.out.println(Helper.getNonSensitive(str));
    }
    catch(Exception e)
    {
    }
  }
  
  private static void stdOut(String str)
  {
    try
    {
      System.out.print(Helper.getNonSensitive(str));
    }
    catch(Exception e)
    {
    }
  }
}
