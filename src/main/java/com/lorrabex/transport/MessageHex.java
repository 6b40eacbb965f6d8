/*
 * Builds an uppercase hex string of the first Count bytes of msg, two characters per byte, so 0x3F
 * gives "3F".
 */
package com.lorrabex.transport;

public class MessageHex 
{
	
	
	public String string;
	
	public MessageHex(int Count , byte msg[])
  {
	  string = "";
	  for(int i = 0; i < Count; i++)
	  {
		  // Masking after the shift drops the sign bits, so 0xF0 gives F.
		  int Hex =(msg[i] >> 4)& 0x0F;
		  if(Hex < 10)
		       string = string+(char)(Hex+0x30);
		  else
			  string = string+(char)(Hex + 0x37); 
		  Hex =msg[i] & 0x0F;
		  if(Hex < 10)
		       string = string+(char)(Hex+0x30);
		  else
			  string = string+(char)(Hex + 0x37); 
		  
	  }
  }
	 
}
