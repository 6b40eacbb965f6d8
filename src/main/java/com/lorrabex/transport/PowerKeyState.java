/*
 * Holds one key's display name, state, numbers and select and update flags, all starting at zero,
 * false or null.
 */
package com.lorrabex.transport;

public class PowerKeyState {  // хранение состояния кнопки
    public String visible_name = null;   // отображаемое имя кнопки
    public int KeyState;
    public int KeyNumber;
    public int RealKeyNumber;
    public boolean UpdateFlag;
    public boolean Select;
    public PowerKeyState() {
        KeyState=0;
        KeyNumber=0;
        RealKeyNumber=0;
        UpdateFlag=false;
        Select=false;
    }
}
