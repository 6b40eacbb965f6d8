/*
 * One list row of four power-key slots, each a new PowerKeyState with an empty name, state 0 and
 * key number 255.
 */
package com.lorrabex;

import com.lorrabex.transport.PowerKeyState;

public class Key4Info {
    public PowerKeyState[] Info = new PowerKeyState[4];

    public Key4Info ()
    {
        for (int i = 0; i < 4;i++)
        {
            Info[i] = new PowerKeyState();
            Info[i].visible_name = "";
            Info[i].KeyState = 0;
            Info[i].KeyNumber = 255;
        }
    }

}
