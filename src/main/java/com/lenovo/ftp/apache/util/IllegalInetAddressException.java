/*
 * An unchecked argument exception for a bad network address, with or without a detail message.
 */
package com.lenovo.ftp.apache.util;

public class IllegalInetAddressException
  extends IllegalArgumentException
{
  private static final long serialVersionUID = -7771719692741419933L;
  
  public IllegalInetAddressException() {}
  
  public IllegalInetAddressException(String s)
  {
      super(s);
  }
}
