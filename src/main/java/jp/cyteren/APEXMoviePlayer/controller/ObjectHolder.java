/*
 * Keeps arbitrary objects under string keys for the whole process, behind static methods on one
 * eagerly built instance. put replaces any earlier value for a key. get returns null both for
 * missing keys and for keys stored with null. The HashMap is unsynchronized, so callers on several
 * threads must lock it themselves.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.util.Log;

import java.util.HashMap;

public class ObjectHolder
{

    static final String TAG = "ObjectHolder";

    //////////シングルトン//////////
    private static ObjectHolder mInstance = new ObjectHolder();

    private HashMap<String, Object> mObjectMap = new HashMap<String, Object>();

    private ObjectHolder()
    {
        Log.d(TAG, "[ObjectHolder] Constructor");

    }

    public static void put(String key, Object value){
        mInstance.mObjectMap.put(key, value);
    }

    public static Object get(String key){
        if(mInstance.mObjectMap.containsKey(key)){
            return mInstance.mObjectMap.get(key);
        }
        return null;
    }

    public static void remove(String key){
        if(mInstance.mObjectMap.containsKey(key)){
            mInstance.mObjectMap.remove(key);
        }
    }

    public static void clear(){
        mInstance.mObjectMap.clear();
    }
}
