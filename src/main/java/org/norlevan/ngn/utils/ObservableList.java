/*
 * A list that tells its Observers about each add, remove and clear, and, when built with
 * notifyOnChange, relays updates from the Observable elements it holds. Elements live in a
 * CopyOnWriteArrayList, so readers can iterate a snapshot while others write. Without a user
 * object, notifications take the autoNotify-gated path with Boolean.TRUE as data; with one, they
 * always fire and carry it.
 */
package org.norlevan.ngn.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableList<T> extends NotifyingObservable implements Observer {

    private final List<T> items = new CopyOnWriteArrayList<T>();
    /**
     * Live read-only view of items: later changes show through, but writes through it throw.
     */
    private final List<T> readOnlyItems = Collections.unmodifiableList(items);
    private boolean notifyOnChange;

    public ObservableList(boolean notifyOnChange) {
        super();
        super.setAutoNotify(true); // Must be set to false to disable notification
        this.notifyOnChange = notifyOnChange;
    }

    // allow fast iteration
    public List<T> getItems() {
        return items;
    }

    public List<T> getReadOnlyItems() {
        return readOnlyItems;
    }

    public int size(){
        return this.items.size();
    }

    public boolean add(T t)
    {
        this.add(this.items.size(), t);
        return true;
    }

    public void add(int index, T data){
        add(index, data, null);
    }

    public void add(int index, T data, Object userObject){
        this.items.add(index, data);
        // Only with notifyOnChange does the list subscribe to an Observable element, whose updates
        // then reach update below.
        if(this.notifyOnChange && (data instanceof Observable)){
            Observable o2 = (Observable)data;
            o2.addObserver(this);
        }
        if(userObject == null){
            // true resolves to the one-argument overload, so observers receive Boolean.TRUE and
            // nothing fires when autoNotify is off.
            super.setChangedAndNotifyObservers(true);
        }
        else{
            super.setChangedAndNotifyObservers(true, userObject);
        }
    }

    public void addAll(Collection<T> coll) {
        Collection<T> collection = Collections.synchronizedCollection(coll);
        for(T el : collection) {
            this.items.add(el);
            if(this.notifyOnChange && (el instanceof Observable)){
                Observable o = (Observable)el;
                o.addObserver(this);
            }
        }
        // One notification for the whole batch, after every element is added.
        super.setChangedAndNotifyObservers(true);
    }

    public T removeAt(int index){
        T data = this.items.remove(index);
        // Removing a null element sends no notification; a bad index throws
        // IndexOutOfBoundsException. The element is unsubscribed whether or not notifyOnChange was
        // set.
        if(data != null){
            if(data instanceof Observable){
                Observable o2 = (Observable)data;
                o2.deleteObserver(this);
            }
            super.setChangedAndNotifyObservers(true);
        }
        return data;
    }

    public boolean remove(T data){
        return remove(data, null);
    }

    public boolean remove(T data, Object userObject){
        if(data == null){
            return false;
        }
        // Removes only the first element equal to data.
        boolean result = this.items.remove((data));
        if(result){
            if(data instanceof Observable){
                Observable o2 = (Observable)data;
                o2.deleteObserver(this);
            }
            if(userObject == null){
                super.setChangedAndNotifyObservers(true);
            }
            else{
                super.setChangedAndNotifyObservers(true, userObject);
            }
        }
        return result;
    }

    public void clear(){
        clear(null);
    }

    public void clear(Object userObject){
        for(T data :this.items){
            if(data instanceof Observable){
                Observable o = (Observable)data;
                o.deleteObserver(this);
            }
        }
        // Observers are detached first; clearing an empty list sends no notification.
        if(this.items.size() > 0){
            this.items.clear();
            if(userObject == null){
                super.setChangedAndNotifyObservers(true);
            }
            else{
                super.setChangedAndNotifyObservers(true, userObject);
            }
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void update(Observable observable, Object data) {
        // Relays the element's data to this list's observers, subject to autoNotify.
        super.setChangedAndNotifyObservers(data);
    }
}
