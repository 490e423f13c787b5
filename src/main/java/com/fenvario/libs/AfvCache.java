/*
 * HashMap that fills itself on a miss: get() asks onNewValue for an absent key and stores the
 * result unless null, so null results are recomputed.
 */
package com.fenvario.libs;

import java.util.HashMap;
import java.util.regex.Pattern;

public  abstract class AfvCache<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;
	protected static final Pattern splitCharSustenido = Pattern.compile("#");
	
	protected abstract V onNewValue(K key);
	
	@Override
	public V get(Object key) {
		if(this.containsKey(key))
			return super.get(key);
		else {
			
			V v = onNewValue((K)key); 
			
			if(v != null){
				super.put((K)key, v);
			}
			
			return v;
		}
	}
	

}
