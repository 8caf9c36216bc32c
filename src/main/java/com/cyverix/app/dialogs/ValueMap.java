package com.cyverix.app.dialogs;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValueMap<K, V> extends LinkedHashMap<K, V>
{
    /**
     * Get a key from a value. This uses the <code>containsValue()</code> and <code>entrySet()</code> to get the key. This may be slow.
     * @param value
     * @return key or null
     */
    public K getKeyForValue(V value)
    {
        if (!containsValue(value))
        {
            return null;
        }
        
        for (Map.Entry<K, V> entry : entrySet())
        {
            if (entry.getValue().equals(value))
            {
                return entry.getKey();
            }
        }
        
        return null;
    }
}
