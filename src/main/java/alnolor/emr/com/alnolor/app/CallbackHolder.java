/*
 * Holds one process-wide Callable in an eagerly created singleton; setCallback replaces any
 * earlier callback, and nothing here runs it.
 */
package alnolor.emr.com.alnolor.app;

import java.util.concurrent.Callable;

public class CallbackHolder {
    private  static  CallbackHolder instance = new CallbackHolder();
    private Callable<Void> callback;
    private CallbackHolder(){}
    public static CallbackHolder getInstance(){
        return instance;
    }
    public void setCallback(Callable<Void> callback){
        this.callback = callback;
    }
}
