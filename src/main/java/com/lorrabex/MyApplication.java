package com.lorrabex;

import android.app.Application;

import com.lorrabex.transport.FulShIndData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one app-wide FulShIndData, so screens can share it through getInstance().
 */
public class MyApplication extends Application {

    private static MyApplication singleton;

    private FulShIndData FullIndData;

    private static final String BUILD_DATE;


    // BUILD_DATE это дата сборки, заданная фиксированной меткой времени
    static {
        // Formatted in the default locale and time zone from a fixed epoch value in seconds, so
        // the shown day can change with the device time zone.
        BUILD_DATE = new SimpleDateFormat("d MMMM yyyy г.")
                .format(new Date(Long.parseLong(BuildConfig.BUILD_TIME) * 1000L));
    }


    public static String getBuildDate() {
        return BUILD_DATE;
    }

    //получение экземпляра приложения, доступ к методам и полям из любого места в коде.
    public static MyApplication getInstance() {
        // Null until onCreate has run.
        return singleton;
    }

    //сохраняет глобальные данные
    public void SetGlobalData(FulShIndData o){
        FullIndData = o;
    }

    //возвращает глобальные данные
    public FulShIndData GetGlobalData(){
        return  FullIndData;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set in onCreate so it exists before any activity asks for it.
        singleton = this;
    }
}
