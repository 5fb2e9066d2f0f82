/*
 * Keeps the app's device, machine, server URL, registration flag and text size settings in one
 * private SharedPreferences file. Each getter reads its key with a fixed default. Each setter
 * stages its value on one shared editor and commits it at once.
 */
package com.nortatec.android.fingerlookup;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences
{
	/**
	 * Keys under which each setting is stored; renaming one leaves values saved under the old key
	 * unreachable.
	 */
	public final static String KEY_DEVICEID="DeviceId";
	public final static String KEY_DEVICETYPE="DeviceType";
	public final static String KEY_MACHINE="Machine";
	public final static String KEY_MACHINETYPE="MachineType";
	public final static String KEY_URL="URL";
	public final static String KEY_REGISTRATIONCHECKED="RegistrationChecked";
	public final static String KEY_TEXTBLOBSIZE="TextBlobSize";
	
    /**
     * The file name comes from the class's simple name, so renaming the class switches to a new,
     * empty settings file.
     */
    private static final String APP_PREFS = AppPreferences.class.getSimpleName();
    private SharedPreferences m_oSharedPreferences;
    /**
     * Created once and reused by every setter; each setter commits right after its put, so no
     * staged change waits for a later call.
     */
    private SharedPreferences.Editor m_oEditor;
 
    public AppPreferences(Context context)   {
        this.m_oSharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        this.m_oEditor = m_oSharedPreferences.edit();
    } 
    
    public String getDeviceId() {
        // Returns an empty string until a device id has been stored; the other string getters
        // behave the same way.
        return m_oSharedPreferences.getString(KEY_DEVICEID, "");
    }   
    public void putDeviceId(String value)  {
    	m_oEditor.putString(KEY_DEVICEID, value);
        // commit writes synchronously on the calling thread before returning.
        m_oEditor.commit();
    }  
    
    public String getDeviceType() {
        return m_oSharedPreferences.getString(KEY_DEVICETYPE, "");
    }   
    public void putDeviceType(String value)  {
    	m_oEditor.putString(KEY_DEVICETYPE, value);
        m_oEditor.commit();
    }    
    
    public String getMachine() {
        return m_oSharedPreferences.getString(KEY_MACHINE, "");
    }   
    public void putMachine(String value)  {
    	m_oEditor.putString(KEY_MACHINE, value);
        m_oEditor.commit();
    }     
    
    public String getMachineType() {
        return m_oSharedPreferences.getString(KEY_MACHINETYPE, "");
    }   
    public void putMachineType(String value)  {
    	m_oEditor.putString(KEY_MACHINETYPE, value);
        m_oEditor.commit();
    }    
   

    public String getURL() {
        return m_oSharedPreferences.getString(KEY_URL, "");
    }   
    public void putURL(String value)  {
    	m_oEditor.putString(KEY_URL, value);
        m_oEditor.commit();
    }    
 
    
    public Boolean getRegistrationChecked() {
        return m_oSharedPreferences.getBoolean(KEY_REGISTRATIONCHECKED, false);
    }   
    public void putRegistrationChecked(Boolean value)  {
    	// The Boolean is unboxed for putBoolean, so a null argument throws NullPointerException.
    	m_oEditor.putBoolean(KEY_REGISTRATIONCHECKED, value);
        m_oEditor.commit();
    }  
    
    public float getTextBlobSize() {
        // Yields 14.0f until a size has been stored.
        return m_oSharedPreferences.getFloat(KEY_TEXTBLOBSIZE, 14.0f);
    }   
    public void putTextBlobSize(float value)  {
    	m_oEditor.putFloat(KEY_TEXTBLOBSIZE, value);
        m_oEditor.commit();
    }    
}
