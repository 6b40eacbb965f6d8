/*
 * Shows rows of eight loop buttons and toggles each loop's selection on tap, using the same
 * FulShIndData partition and full-loop update path as the four-button adapter. Init takes only the
 * data store, and taps do not pause any alarm. Labels use the indicator number. Text is two-thirds
 * of the resource sizes and red or green by physical state. Backgrounds are plain ARGB colours.
 * When disconnected, the logic state is treated as 0 rather than skipping styling, so tactic
 * colours are still drawn. Init must run before getView or onClick, since both dereference
 * FullIndData.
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

public class Interface_Adapter8 extends BaseAdapter implements View.OnClickListener {

	/**
	 * Row models; the constructor assigns the caller's list itself rather than a copy.
	 */
	ArrayList<Ind8State> data = new ArrayList<Ind8State>();
	Context context;
    Resources res;
    private FulShIndData FullIndData;
    private static final int No = 0;
    /**
     * Recomputed on every getView call as two-thirds of the dimension resources.
     */
    private float NormalTexSize,SelectTextSize;
    /**
     * Sn..Eror are compared with LogicState and No..PgSh with ShType, so the repeated values 1-3
     * do not conflict.
     */
    private static final int Sn = 1;
    private static final int Vz = 2;
    private static final int Trv = 3;
    private static final int Obr = 4;
    private static final int Kz = 5;
    private static final int Cm = 6;
    private static final int Eror = 7;
    private static final int OxSh = 1;
    private static final int TrSh = 2;
    private static final int PgSh = 3;
	
	/**
	 * A null list keeps the empty default, giving a count of 0.
	 */
	public Interface_Adapter8(Context context, ArrayList<Ind8State> cursor) {
		 	if (cursor != null) {
	            data = cursor;
	        }
		 	this.context = context;
	        this.res = context.getResources();
	}
	
	/**
	 * Must precede any draw or tap, because getView and onClick read FullIndData.
	 */
	public void Init(FulShIndData FullData)
	{
		FullIndData = FullData;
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
		return position;
	}
	@Override
	public void onClick(View v) {
		 IndState Local, Full;
		 Ind8State Base;
		 int Shindex = 255,IndSh,Pos,LogicState;
			 
		 if (FullIndData.ConnectFlag == true)						// ТК на связи
		 {
			 // The tag holds the row position as a string, written in getView on each bind.
			 String tagString = v.getTag().toString();				// Выцапываем номер группы
			 if (v.getId() == R.id.sh_1)
				 Shindex = 0;
	    		
			 if (v.getId() == R.id.sh_2)
				 Shindex = 1;
	    		
			 if (v.getId() == R.id.sh_3)
				 Shindex = 2;
	    		
			 if (v.getId() == R.id.sh_4)
					 Shindex = 3;
			 if (v.getId() == R.id.sh_5)
				 Shindex = 4;
    		
			 if (v.getId() == R.id.sh_6)
				 Shindex = 5;
    		
			 if (v.getId() == R.id.sh_7)
				 Shindex = 6;
			 if (v.getId() == R.id.sh_8)
				 Shindex = 7;
			// The sentinel 255 remains when the view is not one of the eight buttons, so no state
			// is touched.
			if (Shindex != 255)										// Отстрелом вычислили номер кнопки
			{
				Pos = Integer.parseInt(tagString);					// Выделили номер группы	    					
				Base = data.get(Pos);								// Обращение к группе							
				// E.g. row 1, button sh_6 (Shindex 5) gives IndShNumber 1*8+6 = 14, so the
				// partition index is 13.
				IndSh = Base.State[Shindex].IndShNumber - 1;		// Вычислили номер реального шлейфа					
				Local = FullIndData.GetPartitionShState(IndSh);		 // Извлекли параметры раздела
																	
				LogicState = Local.LogicState;						// Вычисление локального статуса
				
				// TrSh and PgSh loops are forced deselected in the row, partition and full-loop
				// entries, and LogicState is zeroed to skip the toggle.
				switch (Local.ShType)								// Для МЖ и ТРВ снятие
				{
					case TrSh:
						Base.State[Shindex].Select = false;			// У группы снятие
						Local.Select = false;
						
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
				
				// Toggles from the row flag that getView synced from the partition store, so
				// repeated taps alternate select and deselect.
				if (LogicState != 0)
				{			// Не выабли, снятие выбора
						if (Base.State[Shindex].Select == true)
						{
							Base.State[Shindex].Select = false;
							
							Local.Select = false;
							// The full-loop entry is fetched, changed and written back so it
							// matches the partition entry.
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
				// Written back for every matched button, including forced deselects and zero-state
				// loops.
				FullIndData.SetPartitionShState(IndSh,Local);		// Отдали параметры раздела							
			}									
		 }
		notifyDataSetChanged();						// Произошел выбор, нужно перерисовать
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// Inflates key_line8 only when no recycled row is given.
		if (view == null) {
			LayoutInflater li = LayoutInflater.from(context);
			view = li.inflate(R.layout.key_line8, viewGroup, false);
		}
		
		Ind8State p = data.get(position);
		
		// Tags and listeners are reset on every bind because recycled rows can change position.
		Button sh[] = new Button[8];				// Создаем кнопки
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
		sh[4] = (Button) view.findViewById(R.id.sh_5);
		sh[4].setTag(String.valueOf(position));
		sh[4].setOnClickListener(this);	
		sh[5] = (Button) view.findViewById(R.id.sh_6);
		sh[5].setTag(String.valueOf(position));
		sh[5].setOnClickListener(this);	
		sh[6] = (Button) view.findViewById(R.id.sh_7);
		sh[6].setTag(String.valueOf(position));
		sh[6].setOnClickListener(this);	
		sh[7] = (Button) view.findViewById(R.id.sh_8);
		sh[7].setTag(String.valueOf(position));
		sh[7].setOnClickListener(this);	
		
		// Row 2 gets indicator numbers 17..24; onClick subtracts 1 for the partition index.
		p.State[0].IndShNumber = (position * 8) + 1;
		p.State[1].IndShNumber = (position * 8) + 2;
		p.State[2].IndShNumber = (position * 8) + 3;
		p.State[3].IndShNumber = (position * 8) + 4;
		p.State[4].IndShNumber = (position * 8) + 5;
		p.State[5].IndShNumber = (position * 8) + 6;
		p.State[6].IndShNumber = (position * 8) + 7;
		p.State[7].IndShNumber = (position * 8) + 8;	

		NormalTexSize = res.getDimension(R.dimen.NormalTexSize);
		// Division then multiplication yields two-thirds, e.g. a 30 px dimension becomes 10 then
		// 20 px.
		NormalTexSize /= 3;
		NormalTexSize *= 2;
		
		SelectTextSize = res.getDimension(R.dimen.SelectTextSize);
		SelectTextSize /= 3;
		SelectTextSize *= 2;
		
		for (int col=0;col<8;col=col+1)
		{
			int psh = p.State[col].ShType;
			
			// Unlisted types fall to the default "N" label.
			switch (psh)									// Установим имя
			{
				case No:
					sh[col].setText("N" + p.State[col].IndShNumber);
				break;
					
				case OxSh:
					sh[col].setText("O" + p.State[col].IndShNumber);
				break;
						
				case TrSh:
					sh[col].setText("T" + p.State[col].IndShNumber);
				break;
						
				case PgSh:
					sh[col].setText("P" + p.State[col].IndShNumber);
				break;
											
				case FulShIndData.KrTipe:
					sh[col].setText("K" + p.State[col].IndShNumber);
				break;
						
				default:
					sh[col].setText("N" + p.State[col].IndShNumber);				// Когда шлейф отсутсвует
				break;
			}
            		
			int PhysState = p.State[col].PhysState;
			int Shindex = p.State[col].IndShNumber - 1;				// Вычислили фактический номер
			// Select is refreshed from the partition store each draw, so that store decides the
			// font chosen below.
			IndState Local = FullIndData.GetPartitionShState(Shindex);
			if (Local.Select == false)
				p.State[col].Select = false;
			else
				p.State[col].Select = true;
			// Any PhysState other than 1 draws red text; 1 draws green, with the font chosen by
			// Select in both branches.
			if (PhysState != 1)
			{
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
				sh[col].setTextColor(res.getColor(R.color.RED));					
            }
			else
			{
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
				int color_id = R.color.GREEN;
				sh[col].setTextColor (res.getColor (color_id));
            }
            		
			int LogicState = p.State[col].LogicState;	
			int Tactic = p.State[col].Tactics;
			
			// Zeroing LogicState sends NoTactics loops to the grey "Sh" case below, while loops
			// with a tactic still get their tactic colour.
			if (FullIndData.ConnectFlag == false)			
				LogicState = 0;														// ТК не на связи
				
			// Tactic values above 4 get the unknown-tactic background.
			switch (Tactic)
		 	{					
				// Only NoTactics looks at LogicState; the other tactics set a fixed colour
				// regardless of it.
				case FulShIndData.NoTactics:
					switch (LogicState)
					{
						case Sn:
							sh[col].setBackgroundColor(0xFF0000FF);
							break;
								
						case Vz:
							sh[col].setBackgroundColor(res.getColor(R.color.LimeGreen));
							break;
							
						case Trv:
							sh[col].setBackgroundColor(res.getColor(R.color.MediumVioletRed));
							break;
									
						// Eror leaves the background the button already had.
						case Eror:
							break;
									
						case Obr:
							sh[col].setBackgroundColor(0xFFFFFF00);
							break;
							
						case Cm:
							sh[col].setBackgroundColor(0xFFFFFF00);
							break;
							
						case Kz:
							sh[col].setBackgroundColor(0xFFFFFF00);
							break;
							
						// Replaces the type label set above with "Sh" plus the indicator number,
						// in black text.
						case No:
							sh[col].setBackgroundColor(0xFF888888);
							String test = "Sh" + p.State[col].IndShNumber;
							sh[col].setText(test);
							sh[col].setTextColor(res.getColor(R.color.BLACK));
							break;
							
						default :
							sh[col].setBackgroundColor(0xFFFFFF00);
							break;
					}
					break;	
					// Each tactic maps to one fixed ARGB colour.
					case FulShIndData.VzTactics:
						sh[col].setBackgroundColor(0xFFCCCCCC);
						break;
						
					case FulShIndData.SnTactics:
						sh[col].setBackgroundColor(0xFF00FFFF);
						break;
										
					case FulShIndData.VzAndGoTactics:
						sh[col].setBackgroundColor(0xFFFF00FF);
						break;
						
					case FulShIndData.WiteAndVzTactics:
						sh[col].setBackgroundColor(0xFFFFFFFF);
						break;

					default:
						sh[col].setBackgroundResource(R.drawable.item_background_tactic_unknown);
						break;
				}						
		}
		return view;
	}
}
