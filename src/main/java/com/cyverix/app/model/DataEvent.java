/*
 * Carries one data change notification: the object involved, a type code (add, delete or change),
 * and an optional parameter.
 */
package com.cyverix.app.model;

public class DataEvent{
    public static final int TYPE_ADD=1;
    public static final int TYPE_DELETE=2;
    public static final int TYPE_CHANGE=3;

    int _type;
    Object _source;
    Object _param;

    DataEvent(Object source,int type,Object param){
        _source=source;
        _type=type;
        _param=param;
    }

    /**
     * Leaves the parameter null.
     */
    DataEvent(Object source,int type){
        this(source,type,null);
    }

    public int getType(){
        return _type;
    }

    public Object getSource(){
        return _source;
    }

    public Object getParam(){
        return _param;
    }
}
