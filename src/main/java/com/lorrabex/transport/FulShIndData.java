/*
 * Keeps the shared state for up to ShMax entries in two IndState tables, a full table and a packed
 * partition view, plus per-partition summaries and power keys. Callers fill the full table through
 * SetFullShState and then call UpDateData. UpDateData rebuilds the view through IndPartition and,
 * when CheckCurrentStatePartition holds, recomputes each masked partition and AllShTrevSatate
 * through PartitionProc. A partition's ShMsk holds 16 bytes, and bit j of byte i selects entry
 * i*8+j. The public methods are synchronized on the instance, and the getters and setters copy
 * IndState objects so callers never share stored entries.
 */
package com.lorrabex.transport;

public class FulShIndData
{
	
	
	public final static int OsTipe = 1;
	public final static int PgTipe = 3;
	public final static int TrTipe = 2;
	public final static int KrTipe = 4;
	
	
	/**
	 * LogicState values above Trv, such as Obr (4) or Eror (7), count as errors in FullShCheck and
	 * PartitionCheck.
	 */
	public final static int Trv = 3;
	public final static int fSN = 2;
	public final static int fVZ = 1;
	public final static int fKEY = 6;
	public final static int fINFO =5;
	public final static int fPSW = 4;
	
	public final static int NoTrev = 8;
	
	public final static int Vz = 2;
	public final static int Kz = 5;
	public final static int Obr = 4;
	
	public final static int No = 0;
	public final static int Cm = 6;
	public final static int Eror = 7;
	
	public final static int Sn = 1;
	public final static int Clear = 0;

	
	public final static int OperationFinal = 1;
	
	
	public final static int CSQ_UNDEFINED = 99;
	
	public final static int RIP_OK = 0;
    public final static int RIP_ERROR = 1;
	public final static int RIP_OFF = 2;
	
	public final static int PWR_OK = 0;
	public final static int PWR_ERROR = 1;
	
    public final static int BAT_OK = 0;
	public final static int BAT_CHARGE = 1;
	public final static int BAT_ERROR = 2;
	
	public final static int BAT_DISCHARGE_M = 4;
	public final static int BAT_DISCHARGE_L = 5;
	public final static int BAT_DISCHARGE_H = 3;
	
	public final static int KOP_PWR_OK = 0;
	
	
	public final static int NoTactics = 0;
	public final static int VzTactics = 1;
	public final static int SnTactics = 2;
	public final static int VzAndGoTactics = 3;
	public final static int WiteAndVzTactics = 4;
	
	
	public final static int SHANNAL_OFF = 0;
	public final static int SHANNAL_ON_NO_ARM = 1;
	public final static int SHANNAL_ON = 2;
	public final static int SHANNAL_CURRENT = 3;
	public final static int SHANNAL_HOLD = 4;
	
	
	
	public final static int ShOk = 0;
	public final static int ShNoOk = 1;
	
	public final static int BLE_NO_CONNECT = 0;
	public final static int BLE_PSW_ERROR = 0x01;
	public final static int BLE_CONNECT  = 0x02;
	
	
	public final static int SIM_NO_CONFIG  = 266;
		
	
	public final static int ACK_TIME_OUT = 10;	
 
	
	public final static int  GroupShMax = 16;
	/**
	 * 128 entries match a partition's 16 mask bytes times 8 bits each.
	 */
	public final static int  ShMax = 128;
    public final static int  Group = 0x0F;
	public final static int  PartitionMax = 16;
	public final static int  POWER_KEY_MAX = 16;
	
	
	
	/**
	 * Some of these codes are returned by FullShCheck and PartitionCheck, alongside the LogicState
	 * values Sn, Vz and Trv.
	 */
	public final static int PartitionVzProc = 10; 
	public final static int PartitionVzAndGoProc = 11;
	public final static int PartitionSnProc = 12; 
	public final static int PartitionShError = 13; 
	public final static int PartitionShSmokeProc   = 14;
	public final static int PartialPartitionVz  = 9;
	/**
	 * Result of FullShCheck, refreshed only from PartitionProc.
	 */
	public int AllShTrevSatate;
	private IndState PartitionShState [];
	/**
	 * Bit n enables Partition[n], and PartitionProc evaluates only set bits; a zero mask turns
	 * partition processing off.
	 */
	public int  PartitionMask;
	public PartitionState Partition [];
	
	public boolean ReConnectFlag;
	public boolean ScanFlag;
	
	public boolean ConnectFlag;
	public boolean GroupFlag;
	public boolean IndFlag;
	public boolean ChangeGrpupFlag;
		
	public byte MyGroup;
	public byte RxGroup;
	public int ShSize;
	/**
	 * Count of valid leading entries in PartitionShState, set by IndPartition and reset to 0 by
	 * the clear methods.
	 */
	public int PartitionShSize;
    
	public int PowerKeyAmount;
	
	public int AckWaitCount;
	
	public int MakeFlag;
	
	public int CurrentState;
	
	public String Pin;
	
	
	
	
    public boolean DeviceBLE;
	public String DeviceAddress;
    public String DeviceName;
    public String BlueToothPin;
    public byte BLE_STATE;
	public String DevicePSW;
	public String NewPSW;
	public boolean fNewPSW;
	public boolean NewMenuConnect;
	
	
	
	
	
	public int Vers;
	public boolean BtmPolling;
	public boolean ArmConnect;
	public boolean ArmPower;
	public boolean ArmPowerBat ;
	
    public int kop_pwr;
    public int kop_bat;
    public int kop_rip;
    public int kop_ethernet;
    public int kop_gprs_sim1;
    public int kop_gprs_sim2;
    public int kop_sim1_csq;
    public int kop_sim2_csq;
    public String InfoSting;
	
	private IndState FullShState [];
	public byte SendBuffer [];
	public int SendBufferLen;
	
	

	
	public PowerKeyState  OutKeyState [];
	
	/**
	 * Every array slot gets a new object, so the getters and the Select loops never meet null.
	 * Vers starts at -1, which keeps CheckCurrentStatePartition false until a value above 10 is
	 * stored.
	 */
	public FulShIndData()
	{
	  PartitionMask= 0;
	  Partition = new PartitionState[PartitionMax];
	 
	  ReConnectFlag = false;
	  ScanFlag = false;
	  
	  ConnectFlag = false;
	  GroupFlag = true;
	  IndFlag = false;
	  ChangeGrpupFlag = false;
			
	  MyGroup = 0;
	  RxGroup = 0;
	  ShSize = 0;
      PartitionShSize = 0;  
	  PowerKeyAmount = 0;
	  AckWaitCount = 0;
	  
	  MakeFlag = 0;
	  
	  CurrentState = 0;
	  
	  Pin = null;
	  DeviceBLE = false;
	  DeviceAddress = null; 
	  DeviceName = null;
	  BlueToothPin = null;
	  BLE_STATE = 0;
	  DevicePSW = null;
	  NewPSW = null;
	  fNewPSW = false;
	  NewMenuConnect = false;
	  Vers = -1;
	  
	  BtmPolling = false;
	  ArmConnect = false;
	  ArmPower = false;
	  ArmPowerBat = false;
	  
	  kop_pwr = -1;
	  kop_bat = -1;
	  kop_rip = -1; 
	  kop_ethernet = -1;
	  kop_gprs_sim1 = -1;
	  kop_gprs_sim2 = -1;
	  kop_sim1_csq = -1;
	  kop_sim2_csq = -1;
	  InfoSting = null;
	  
	  
	  SendBufferLen = 0;
	  
	  
	  PartitionShState = new IndState [ShMax];
	  FullShState = new IndState [ShMax];
	  SendBuffer = new byte [1024];
	  
	  for (int    i = 0 ; i  < ShMax ; i++)
	  {
	    FullShState[i] = new IndState();
		PartitionShState[i] = new IndState();	
	  }
	  
	  for (int    i = 0 ; i  < PartitionMax ; i++)
	       Partition[i] = new PartitionState();
	  	  
	  OutKeyState = new  PowerKeyState[POWER_KEY_MAX];
	  
	  for (int    i = 0 ; i  < POWER_KEY_MAX ; i++)
        { 
		  OutKeyState[i] = new PowerKeyState();
		  // Key numbers are 1-based, so OutKeyState[0] carries 1 and OutKeyState[15] carries 16.
		  OutKeyState[i].RealKeyNumber = i+1 ; 
		} 	  
	  
	  
	}
	
	
	/**
	 * Returns a copy, so a caller's edits take effect only through SetPartitionShState; ShNumber
	 * must be 0 to ShMax-1, or the array access throws.
	 */
	public synchronized IndState GetPartitionShState(int ShNumber)
	{
				
		 return PartitionShState[ShNumber].Copy();
	}
	
	/**
	 * Stores a copy of InS, so later changes to the caller's object do not reach the table.
	 */
	public synchronized void SetPartitionShState(int ShNumber,IndState InS)
	{
		
	   PartitionShState[ShNumber]  = InS.Copy();
	   
	   
	}
	
	public synchronized IndState GetFullShState(int ShNumber)
	{
		
		 return FullShState[ShNumber].Copy();
	}
	
	public synchronized void SetFullShState(int ShNumber,IndState InS)
	{
		FullShState[ShNumber]  = InS.Copy();
	
	}
	
	/**
	 * True only when Vers is above 10 and at least one partition bit is set, for example Vers 11
	 * with mask 0x0001.
	 */
	public  synchronized boolean CheckCurrentStatePartition()
	{
		if(( Vers > 10 )&&(PartitionMask != 0))
		   return true;
		
		return false;
	}
	
	/**
	 * Returns 1 at the first masked entry with a non-zero PhysState, and 0 if no masked entry has
	 * one or the mask is empty.
	 */
	private int PartitionPhysCheck(int PartitionNumber)
	{
		int PsMsk;
		int one;  
		for(int BusSh = 0 ; BusSh < 16 ;BusSh++)
		{
			PsMsk =   Partition[PartitionNumber].ShMsk[BusSh] & 0x0FF; 	
			for(int ChSh = 0 ; ChSh < 8 ; ChSh++)
			 {
			    one  = PsMsk & 1; 
				
				if(one == 1)
				  {
					// Example: bit 2 of ShMsk[3] maps to entry 3*8+2 = 26.
					int  Sh =  BusSh*8+ChSh; 
					
					
					IndState IndSt = GetFullShState(Sh);
					  
					if(IndSt.PhysState != 0)
					    return 1;
				   }
				
				PsMsk = PsMsk >> 1; 
			  }  
		}
		
	 return 0;
	}
	
	/**
	 * Summarises the first ShSize entries of the full table. Any set Tactics outranks everything
	 * and maps to a Proc code. Otherwise a Trv LogicState gives Trv, then a LogicState above Trv
	 * gives PartitionShError, and failing both the Sn/Vz result is returned.
	 */
	private int FullShCheck()
	{  
		int TacticsRes = NoTactics;
		int  TrvShLogicExist = 0;
		int  VzShLogicExist = 0;
		int  ShEror = 0;
		// Starts at Vz, so with ShSize 0 or no Sn entry the result is Vz. Sn counts as Sn only
		// before any Vz: the order Sn, Vz gives Sn, while Vz, Sn gives PartialPartitionVz.
		int  ShState = Vz;
		int  PsMark;
		
		for (int    i = 0 ; i  < ShSize ; i++)
		{ 
		   IndState IndSt = GetFullShState(i);
		   PsMark= IndSt.LogicState;
		   
		   
		   if(PsMark == Trv)
				  TrvShLogicExist = 1;
		   if( PsMark == Vz)
				  VzShLogicExist =  1;
		   
		   // an Sn zone after a Vz zone gives the partial state
		   if( PsMark == Sn && VzShLogicExist == 0)
			   ShState = Sn;
		   else if( PsMark == Sn)
			   ShState = PartialPartitionVz;
		   
		   if( PsMark > Trv)
			   ShEror = 1;
		 
	  	   
			int PsTactics = IndSt.Tactics;
			
			// Priority runs SnTactics, VzTactics, VzAndGoTactics, WiteAndVzTactics whatever the
			// order met. Example: WiteAndVz then VzAndGo ends as VzAndGo, and VzAndGo then
			// WiteAndVz also stays VzAndGo.
			switch(PsTactics)
			{
			   case NoTactics:
			   
			   break;
				   
		     case VzTactics:
		     
		     	if(TacticsRes != SnTactics)
		     	   TacticsRes = VzTactics;
			 
			 break;
			 
			 case SnTactics:
				 
				 TacticsRes  = SnTactics;
				
		     break;	
		     
			 case VzAndGoTactics:
				   if((TacticsRes != VzTactics) &&
						   (TacticsRes != SnTactics))
					   TacticsRes = VzAndGoTactics;
			 break;
				   
			 case WiteAndVzTactics:
					 if((TacticsRes != VzTactics) &&
							(TacticsRes != SnTactics) &&
							(TacticsRes != VzAndGoTactics))
						TacticsRes = WiteAndVzTactics;
			 break;					 	
			}
		}
		
		
		if(TacticsRes != NoTactics)
		{
		   // Every value other than NoTactics is covered, so this branch always returns;
		   // WiteAndVzTactics shares PartitionVzProc with VzTactics.
		   switch(TacticsRes)
		   {
		     case VzTactics:
		    	  return PartitionVzProc;  
			 
			 
			 case WiteAndVzTactics:
				 
				 return PartitionVzProc;
				
		     
		     case SnTactics:
			 
				 return PartitionSnProc;
				 
			 case VzAndGoTactics:
				 
				return PartitionVzAndGoProc; 
				 
		   }
		}
		else
		{
		   if(TrvShLogicExist == 1)
		   {
			   return Trv;
		   }
		   
		   if( ShEror != 0 )
		   {
			   return PartitionShError;
		   }
		}
		
		return ShState;	
			
	  }
	
	
	/**
	 * Applies the FullShCheck rules only to the entries selected by this partition's mask.
	 */
	private int PartitionCheck(int PartitionNumber)
	{
		int PsMsk;
		int one;
		int Sh;
		int TacticsRes = NoTactics;
		int Mask = 0;
		int TrvShLogicExist = 0;
		int VzShLogicExist = 0;
		int ShState = Vz;
		int ShEror = 0;
		
		for(int BusSh = 0 ; BusSh < 16 ;BusSh++)
		{
			PsMsk =  Partition[PartitionNumber].ShMsk[BusSh] & 0x0FF; 
			Mask = Mask | PsMsk;      	
		}
		
		// A partition with an empty mask reports 0 without scanning.
		if(Mask == 0)
			return 0;
			
		for(int BusSh = 0 ; BusSh < 16 ;BusSh++)
		{
			
			PsMsk =  Partition[PartitionNumber].ShMsk[BusSh] & 0x0FF;  
		 
			for(int ChSh = 0 ; ChSh < 8 ; ChSh++)
			 {
			    one  = PsMsk & 1; 
				
				if(one == 1)
				{ 
				   Sh =  BusSh*8+ChSh; 
				
				   IndState IndSt = GetFullShState(Sh);
				  
				   int PsMark = IndSt.LogicState;
				   if(PsMark == Trv)
					  TrvShLogicExist = 1;
				   if( PsMark == Vz)
					  VzShLogicExist =  1;
				   
				   // an Sn zone after a Vz zone gives the partial state
				   if( PsMark == Sn && VzShLogicExist == 0)
					   ShState = Sn;
				   else if( PsMark == Sn)
					   ShState = PartialPartitionVz;
				   
				   if(PsMark > Trv)
				     ShEror = 1;
			  	   
					  int PsTactics = IndSt.Tactics;
					  switch(PsTactics)
					  {
					    case NoTactics:
					   
					    break;
						   
				        case VzTactics:
				     
				     	if(TacticsRes != SnTactics)
					         TacticsRes = VzTactics;
					 
					    break;
					 
					    case SnTactics:
						 
						 TacticsRes  = SnTactics;
						
				         break;	
				     
				         case VzAndGoTactics:
					
				         if((TacticsRes != VzTactics) &&
							 (TacticsRes != SnTactics))
				             TacticsRes = VzAndGoTactics;
					
					      break;
						   
				         case WiteAndVzTactics:
							
						  if((TacticsRes != VzTactics) &&
						     (TacticsRes != SnTactics) &&
						     (TacticsRes != VzAndGoTactics))
							      TacticsRes = WiteAndVzTactics;
					      break;					 	
					   }
				}
			
			  PsMsk = PsMsk >> 1; 
			 }   
		
		}
		
		
		// NoTactics falls through to the LogicState checks below, which keep the same order as in
		// FullShCheck.
		switch(TacticsRes)
		{
		  case VzTactics:
			 
			return PartitionVzProc;  
		
		
		  case WiteAndVzTactics:
		 
			 return PartitionVzProc;
			
	     
	      case SnTactics:
		 
			 return PartitionSnProc;
			 
		  case VzAndGoTactics:
			 
			return PartitionVzAndGoProc;     
		
		} 
		
		if(TrvShLogicExist == 1)
		{
			return Trv;
		}
		
		if(ShEror == 1)
		{
			return PartitionShError;
		}
		
	 return ShState;
		
	}
	
	
	/**
	 * For each set bit n of PartitionMask, recomputes Partition[n].PhysState and State and sets
	 * UpdateFlag only when a value changes; nothing in this class clears the flag.
	 */
	private void PartitionProc()
	{
		
		if(PartitionMask != 0)
		{
			int   PsPrt = PartitionMask;
			for (int PartLN = 0 ; PartLN < PartitionMax ; PartLN++)
		     {
			  int  PsP = PsPrt & 1; 
			 
		      if(PsP == 1)
		      {
		        int Mode = PartitionPhysCheck(PartLN);  
			    if(Partition[PartLN].PhysState != Mode)
			    {
				   Partition[PartLN].PhysState = Mode;
				   Partition[PartLN].UpdateFlag = true;
			     }
		        Mode = PartitionCheck(PartLN);  
			    if(Partition[PartLN].State != Mode)
			    {
				   Partition[PartLN].State = Mode;
				   Partition[PartLN].UpdateFlag = true;
			     }
		      }  
			 PsPrt = PsPrt >> 1;   
		   }
		   // The whole-table summary is refreshed once per pass, after all partitions.
		   AllShTrevSatate = FullShCheck();
		}
	}

	
	private void IndPartition() 
	{
	   // A group byte of 0xFF selects the whole table, and each entry is copied with FullShNumber
	   // set to its own index.
	   if((MyGroup & 0xFF) == 0x0FF)
	   {
		 for (int i = 0 ; i < ShSize ; i++)
		  {
	         IndState PartitionIndState = GetFullShState(i);
	         PartitionIndState.FullShNumber = i;
		     SetPartitionShState(i,PartitionIndState);
	      }
	     PartitionShSize = ShSize;
	     return;
       }
	   
	   // Otherwise MyGroup & 0xFF must be below PartitionMax. The masked entries are packed from
	   // index 0 in ascending order and keep the FullShNumber they already hold. Example: with
	   // only ShMsk[1] = 0x03, view entries 0 and 1 come from full entries 8 and 9.
	   PartitionState PartitionStateLn = Partition[MyGroup & 0xFF];
	   int Index = 0;
	   PartitionShSize  = 0;
	   for(int i = 0;  i < 16 ; i++)
       {
		  int MsK = PartitionStateLn.ShMsk[i] & 0xFF;  
		   
	      for (int j = 0 ; j < 8 ; j++)
	       {
		     if( (MsK & 1) != 0)
		     {
		        SetPartitionShState(Index,GetFullShState(i*8+j));
		        Index++;
		        PartitionShSize++;		        
		     }
		   
		    MsK = MsK >> 1;
		    
	      }    
	   }
	}
	
	
	/**
	 * Both branches rebuild the view, but partition summaries and AllShTrevSatate are recomputed
	 * only when CheckCurrentStatePartition is true.
	 */
	public synchronized void UpDateData()
	{
       if(CheckCurrentStatePartition() == true)
       {
         IndPartition();
         PartitionProc();
        }	
        else
        	IndPartition();
 	  
	}
	
	/**
	 * Resets LogicState and Tactics of the first ShSize entries, keeps PhysState and the other
	 * fields, and empties the view until the next UpDateData.
	 */
	public synchronized void ClearAllFullSh()
	{
		for(int ShCount = 0 ; ShCount < ShSize ; ShCount++)
	    {
         IndState PartitionIndState = GetFullShState(ShCount);
         PartitionIndState.LogicState = 0;
         PartitionIndState.Tactics = 0;
         SetFullShState(ShCount,PartitionIndState);
	    }   
		PartitionShSize  = 0;
	}
	
	public synchronized void ClearAllPartitionSh()
	{
		for(int ShCount = 0 ; ShCount < PartitionShSize ; ShCount++)
	    {
         IndState PartitionIndState = GetPartitionShState(ShCount);
         PartitionIndState.LogicState = 0;
         PartitionIndState.Tactics = 0;
         SetPartitionShState(ShCount,PartitionIndState);
	    }   
		PartitionShSize  = 0;
	}
	
	
	/**
	 * Resets only the count; the key objects keep their fields.
	 */
	public synchronized void ClearAllKey()
	{
	   PowerKeyAmount = 0;	
	}
	
	/**
	 * Works on the stored objects directly rather than through copies. The full table is cleared
	 * over all ShMax slots, but the view and the keys only up to their current counts.
	 */
	public synchronized void SelectClearAll()
	{
		
	   for (int    i = 0 ; i  < ShMax ; i++)
	   {
	      FullShState[i].Select = false;		
	   }
	   
	   for (int    i = 0 ; i  < PartitionShSize ; i++)
	   {
		  PartitionShState[i].Select = false;	
	   }
	   
	   for (int    i = 0 ; i  < PowerKeyAmount ; i++)
	   {
	      OutKeyState[i].Select = false;		
	   }
	}
	
		
}
