/*
 * A HashMap that notifies its Observers on put, remove and clear; with notifyOnChange it
 * subscribes to Observable values and relays their updates. It is not synchronized.
 */
package org.norlevan.ngn.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ObservableMap<K, V> extends NotifyingObservable implements Observer {
	
	private final HashMap<K, V> map = new HashMap<K, V>();
	private final boolean notifyOnChange;

	public ObservableMap(boolean notifyOnChange) {
		super();
		this.notifyOnChange = notifyOnChange;
	}
	
	public V put(K key, V value){
		return put(key, value, null);
	}
	
	public V put(K key, V value, Object data){
		// Null values are rejected with no change or notification, so null comes back here and
		// also for a new key.
		if(value == null){
			return null;
		}
		final V v = map.put(key, value);
		// When the same instance is stored again it is not unsubscribed, and the addObserver below
		// adds nothing because Observable ignores duplicates.
		if(notifyOnChange && v != value && (v instanceof Observable)){
			((Observable)v).deleteObserver(this);
		}
		if(notifyOnChange && (value instanceof Observable)){
			final Observable valueObservable = (Observable)value;
			valueObservable.addObserver(this);
		}
		if(data == null){
			// With no data, observers get the previous value, null for a new key, through the
			// autoNotify-gated path.
			super.setChangedAndNotifyObservers(v);
		}
		else{
			super.setChangedAndNotifyObservers(true, data);
		}
		return v;
	}
	
	public V get(K key){
		return map.get(key);
	}
	
	public V remove(K key){
		final V v = map.remove(key);
		if(notifyOnChange && v != null && (v instanceof Observable)){
			final Observable valueObservable = (Observable)v;
			valueObservable.deleteObserver(this);
		}
		// Notifies even when the key was absent, with null as data.
		super.setChangedAndNotifyObservers(v);
		return v;
	}
	
	public boolean containsKey(K key){
		return map.containsKey(key);
	}
	
	public int size(){
		return map.size();
	}
	
	/**
	 * Live views: changes made through them send no notification and skip observer bookkeeping.
	 */
	public Set<Map.Entry<K, V>> entrySet(){
		return map.entrySet();
	}
	
	public Collection<V> values(){
		return map.values();
	}
	
	public Collection<K> keySet(){
		return map.keySet();
	}
	
	public void clear(){
		if(notifyOnChange){
			for(V v : this.map.values()){
				if(v instanceof Observable){
					((Observable)v).deleteObserver(this);
				}
			}
		}
		this.map.clear();
		// Always notifies with Boolean.TRUE, even when the map was already empty.
		super.setChangedAndNotifyObservers(true);
	}

	@Override
	public void update(Observable observable, Object data) {
		super.setChangedAndNotifyObservers(data);
	}
}
