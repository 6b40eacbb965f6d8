/*
 * Shows rows of four loop buttons and toggles each loop's selection when its button is tapped.
 * getView numbers each row's four State entries from the row position. It labels each button by
 * loop type and styles it from the selection flag stored in FulShIndData's partition state, the
 * physical state and the tactic or logic state. onClick maps the tapped button and its row tag
 * back to that partition index. It updates Select in the row, the partition entry and the
 * full-loop entry, writes them back and asks the list to redraw. Init must run before any getView
 * or click, since both use FullIndData and Par.
 */
package com.lorrabex;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lorrabex.transport.FulShIndData;
import com.lorrabex.transport.IndState;

import java.util.ArrayList;

public class Interface_Adapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Row models, one per list row; the constructor assigns the caller's list itself, so changes
	 * made here are seen by the caller.
	 */
	ArrayList<Ind4State> data = new ArrayList<Ind4State>();
	Context context;
    Resources res;
    private FulShIndData FullIndData;
    /**
     * Reloaded from dimension resources on every getView call.
     */
    private float NormalTexSize,SelectTextSize;
    /**
     * Codes No..PgSh are matched against ShType, while Sn..Eror are matched against LogicState, so
     * equal numbers in the two groups do not clash.
     */
    private static final int No = 0;
    private static final int OxSh = 1;
    private static final int TrSh = 2;
    private static final int PgSh = 3;
    private static final int Obr = 4;
    private static final int Kz = 5;
    private static final int Cm = 6;
    private static final int Eror = 7;
    private static final int Sn = 1;
    private static final int Vz = 2;
    private static final int Trv = 3;
    private MainActivity Par;
	
	/**
	 * A null list keeps the empty default, so getCount returns 0 instead of failing.
	 */
	public Interface_Adapter(Context context, ArrayList<Ind4State> cursor) {
		 	if (cursor != null) {
	            data = cursor;
	        }
		 	this.context = context;
	        this.res = context.getResources();
	}
	
	/**
	 * Must be called before the list draws or a button is tapped, because getView and onClick
	 * dereference both stored references.
	 */
	public void Init (FulShIndData FullData, MainActivity Activity)
	{
		FullIndData = FullData;
		Par = Activity;
	}
	
	
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	@Override
	 public long getItemId(int position) {
		// Row position doubles as the id, since rows have no other key.
		return position;
	}
	@Override
	public void onClick(View v) {
		 IndState Local, Full;
		 Ind4State Base;
		 int Shindex = 255,IndSh,Pos,LogicState;
		
		 
		 Par.PauseAlarmSound();
		 if (FullIndData.ConnectFlag == true)					
		 {
			 // The tag is the row position as a string, set in getView on every bind.
			 String tagString = v.getTag().toString();
			 if (v.getId() == R.id.sh_1)
				 Shindex = 0;
	    		
			 if (v.getId() == R.id.sh_2)
				 Shindex = 1;
	    		
			 if (v.getId() == R.id.sh_3)
				 Shindex = 2;
	    		
			 if (v.getId() == R.id.sh_4)
				 Shindex = 3;
			
			// A view that is none of the four buttons leaves the sentinel 255, so only the redraw
			// below happens.
			if (Shindex != 255)										// Отстрелом вычислили номер кнопки
			{
				Pos = Integer.parseInt(tagString);					// Выделили номер группы	    					
				Base = data.get(Pos);								// Обращение к группе							
				// Relies on getView having stamped IndShNumber; e.g. row 2, button sh_3 (Shindex
				// 2) gives IndShNumber 2*4+3 = 11, so IndSh = 10.
				IndSh = Base.State[Shindex].IndShNumber - 1;		// Вычислили номер реального шлейфа					
				Local = FullIndData.GetPartitionShState(IndSh);		 // Извлекли параметры раздела
																	
				// A LogicState of 0 skips the toggle below, and the entry is only written back
				// unchanged.
				LogicState = Local.LogicState;						// Вычисление локального статуса
				
				// A loop of type TrSh or PgSh is always deselected, and LogicState is forced to 0
				// to skip the toggle below.
				switch (Local.ShType)								// Для МЖ и ТРВ снятие
				{
					case TrSh:
						Base.State[Shindex].Select = false;			// У группы снятие
						Local.Select = false;
						
						// The full-loop entry is fetched by FullShNumber, changed and stored back,
						// so the selection is cleared in both the partition and the full-loop
						// views.
						Full = FullIndData.GetFullShState(Local.FullShNumber);		// Есть шлейф в разделе, вычисление
						Full.Select = false;
						FullIndData.SetFullShState(Local.FullShNumber,Full);
																	// МЖ
						LogicState = 0;		
						break;
						
					case PgSh:
						Base.State[Shindex].Select = false;			// У группы снятие
						Local.Select = false;
						
						Full = FullIndData.GetFullShState(Local.FullShNumber);		// Есть шлейф в разделе, вычисление
						Full.Select = false;
						FullIndData.SetFullShState(Local.FullShNumber,Full);
																	// Трев
						LogicState = 0;
						break;
				}
				
				// The toggle reads the row's Select flag, which getView refreshed from partition
				// state, so a second tap on the same button deselects.
				if (LogicState != 0)
				{			// Не выабли, снятие выбора
						if (Base.State[Shindex].Select == true)
						{
							Base.State[Shindex].Select = false;
							
							Local.Select = false;
							Full = FullIndData.GetFullShState(Local.FullShNumber);		// Есть шлейф в разделе, вычисление
							Full.Select = false;
							FullIndData.SetFullShState(Local.FullShNumber,Full);
							
						}
						else
						{
							Base.State[Shindex].Select = true;
					
							Local.Select = true;						// Выбор групповой		
						
							Full = FullIndData.GetFullShState(Local.FullShNumber);		// Есть шлейф в разделе, вычисление
							Full.Select = true;
							FullIndData.SetFullShState(Local.FullShNumber,Full);
						} 	
				}
				// Runs for every matched button, including the forced-deselect types, so the
				// partition store holds the final flag.
				FullIndData.SetPartitionShState(IndSh,Local);		// Отдали параметры раздела						
			}									
		 }
		notifyDataSetChanged();						// Произошел выбор, нужно перерисовать
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// Inflates key_line4 only when no recycled row is supplied.
		if (view == null) {
			LayoutInflater li = LayoutInflater.from(context);
			view = li.inflate(R.layout.key_line4, viewGroup, false);
		}
		
		Ind4State p = data.get(position);
		
		// Tags and listeners are reassigned on every bind because a recycled row may have belonged
		// to another position.
		Button sh[] = new Button[4];				// Создаем кнопки
		sh[0] = (Button) view.findViewById(R.id.sh_1);			// Привязали к идентификатору
		sh[0].setTag(String.valueOf(position));				// Задали ярлычок
		sh[0].setOnClickListener(this);						// Подключили внешние листенер
		sh[1] = (Button) view.findViewById(R.id.sh_2);
		sh[1].setTag(String.valueOf(position));
		sh[1].setOnClickListener(this);
		sh[2] = (Button) view.findViewById(R.id.sh_3);
		sh[2].setTag(String.valueOf(position));
		sh[2].setOnClickListener(this);	
		sh[3] = (Button) view.findViewById(R.id.sh_4);
		sh[3].setTag(String.valueOf(position));
		sh[3].setOnClickListener(this);	
		
		// Row 0 gets 1..4 and row 3 gets 13..16; onClick subtracts 1 to get the partition index.
		p.State[0].IndShNumber = (position * 4) + 1;
		p.State[1].IndShNumber = (position * 4) + 2;
		p.State[2].IndShNumber = (position * 4) + 3;
		p.State[3].IndShNumber = (position * 4) + 4;	

		NormalTexSize = res.getDimension(R.dimen.NormalTexSize);
		SelectTextSize = res.getDimension(R.dimen.SelectTextSize);
		
		for (int col=0;col<4;col=col+1)
		{
			int psh = p.State[col].ShType;
			int ap_id;
			
			// With real numbering on, the label shows FullShNumber + 1, so FullShNumber 9 on a
			// guard loop reads "O10".
			if (Par.shRealNumberingType == false)		
				 ap_id = p.State[col].IndShNumber;
			else
				 ap_id = p.State[col].FullShNumber + 1;
			
			switch (psh)									// Установим имя
			{
				case No:
					sh[col].setText("N" + ap_id);
				break;
					
				case OxSh:
					sh[col].setText("O" + ap_id);
				break;
						
				case TrSh:
					sh[col].setText("T" + ap_id);
				break;
						
				case PgSh:
					sh[col].setText("P" + ap_id);
				break;
											
				// Any type not listed falls to the default "N" label.
				case FulShIndData.KrTipe:
					sh[col].setText("K" + ap_id);
				break;
						
				default:
					sh[col].setText("N" + ap_id);				// Когда шлейф отсутсвует
				break;
			}
            		
			int PhysState = p.State[col].PhysState;
			int Shindex = p.State[col].IndShNumber - 1;				// Вычислили фактический номер
			IndState Local = FullIndData.GetPartitionShState(Shindex);
			// Selection is copied from the partition store on each draw, making that store the
			// source of the flag that onClick toggles.
			p.State[col].Select =Local.Select;						// Узнали, выбрано или нет
			if (p.State[col].Select == false)
			{		
					sh[col].setTextAppearance(context, 
				              R.style.NormalFont);
					sh[col].setTextSize(TypedValue.COMPLEX_UNIT_PX, NormalTexSize);
			}
			else
			{		
					sh[col].setTextAppearance(context, 
				              R.style.SelectFont);
					sh[col].setTextSize(TypedValue.COMPLEX_UNIT_PX, SelectTextSize);
			}				
            		
				int color_id;
				// Only PhysState 1 uses the normal text colour; every other value uses the alarm
				// colour.
				if (PhysState == 1)
					color_id = R.color.item_text_color_normal;
				else
					color_id = R.color.item_text_color_alarm;
				
				sh[col].setTextColor (res.getColor (color_id));
            		
			int LogicState = p.State[col].LogicState;	
			int Tactic = p.State[col].Tactics;
			
			// Background is drawn only when connected and the loop has a nonzero logic state;
			// otherwise the background and text colour are set to 0, which is fully transparent.
			if ( (FullIndData.ConnectFlag == true) && (LogicState != 0))	
			{
				// A tactic other than NoTactics picks the background by itself, and only NoTactics
				// looks at LogicState.
				switch (Tactic)
				{					
					case FulShIndData.NoTactics:
						switch (LogicState)
						{
							case Sn:
								sh[col].setBackgroundResource (R.drawable.item_background_disarm);
							break;
								
							case Vz:
								sh[col].setBackgroundResource (R.drawable.item_background_arm);
							break;
							
							case Trv:
								sh[col].setBackgroundResource (R.drawable.item_background_alert);
							break;
									
							// Eror leaves whatever background the button already had.
							case Eror:
							break;
									
							case Obr:
								sh[col].setBackgroundResource(R.drawable.item_background_defecting);
							break;
							
							case Cm:
								sh[col].setBackgroundResource(R.drawable.item_background_defecting);
							break;
							
							case Kz:
								sh[col].setBackgroundResource(R.drawable.item_background_defecting);
							break;
							
							default :
								sh[col].setBackgroundResource(R.drawable.item_background_defecting);
							break;
						}	
					break;
						
					case FulShIndData.VzTactics:
						sh[col].setBackgroundResource (R.drawable.item_background_tactic_arm);
					break;
						
					case FulShIndData.SnTactics:
						sh[col].setBackgroundResource (R.drawable.item_background_tactic_disarm);
					break;
										
					case FulShIndData.VzAndGoTactics:
						sh[col].setBackgroundResource (R.drawable.item_background_tactic_arm_by_exit);
					break;
						
					case FulShIndData.WiteAndVzTactics:
						sh[col].setBackgroundResource (R.drawable.item_background_tactic_arm_delay); 
					break;
						
					default:
							sh[col].setBackgroundResource (R.drawable.item_background_tactic_unknown); 
					break;
				}						
			}
			else
			{			// ТК не на связи или шлейф отсутствует
   				sh[col].setBackgroundColor(0);
   				sh[col].setTextColor(0);
			}		
		}
		return view;
	}
}
