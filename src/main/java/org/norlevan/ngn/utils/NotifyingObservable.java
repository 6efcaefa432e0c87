/*
 * Combines setChanged with notifyObservers, since Observable notifies nothing unless marked
 * changed; the one-argument form obeys autoNotify, the two-argument form only its flag.
 */
package org.norlevan.ngn.utils;

import java.util.Observable;

public class NotifyingObservable extends Observable{
	
	protected boolean autoNotify = true;
	
	public void setChangedAndNotifyObservers(Object data){
		if(autoNotify){
			super.setChanged();
			super.notifyObservers(data);
		}
	}
	
	public void setChangedAndNotifyObservers(boolean changed, Object data){
		if(changed){
			super.setChanged();
			super.notifyObservers(data);
		}
	}
	
	public void setAutoNotify(boolean enable){
		this.autoNotify = enable;
	}
}
