/*
 * Holds eight IndState entries, each created with numeric fields zero and Select false.
 */
package com.lorrabex;

import com.lorrabex.transport.IndState;

public class Ind8State {
	
	public IndState[] State=new IndState[8];
	
	public Ind8State(){
		for (int i=0;i<8;i++){
			State[i]=new IndState();
			State[i].PhysState=0;
			State[i].LogicState=0;
			State[i].Select=false;
			State[i].ShType=0;
			State[i].Tactics=0;
		}
		
		
	}

}
