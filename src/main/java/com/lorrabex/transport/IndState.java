/*
 * Holds one entry's tactics, type, logic and physical state, numbering and flags, as stored in the
 * tables of FulShIndData.
 */
package com.lorrabex.transport;

public class IndState 
{
     public int  Tactics;
     public int  ShType;
     public int  LogicState; 
     public int  PhysState; 
     public int IndShNumber;
     public int FullShNumber;
     public boolean UpdateFlag;
     public boolean Select;
	 
	 public IndState()  
	 {
	    Tactics = 0;
		ShType = 0;
		LogicState = 0;
		PhysState = 0;
		IndShNumber = 0;
		FullShNumber = 0;
		UpdateFlag = false;
		Select = false;
	             
	 }
	 
	 /**
	  * Builds a new object with every field copied, so the FulShIndData accessors never hand out a
	  * stored entry.
	  */
	 public IndState Copy()
	 {
		 IndState Copy = new IndState();
		 Copy.IndShNumber = this.IndShNumber;
		 Copy.LogicState  = this.LogicState ;
		 Copy.PhysState  = this.PhysState;
		 Copy.Select = this.Select;
		 Copy.ShType = this.ShType;
		 Copy.Tactics = this.Tactics;
		 Copy.UpdateFlag  = this.UpdateFlag;
		 Copy.FullShNumber = this.FullShNumber;
		 return Copy;
	 }
}
