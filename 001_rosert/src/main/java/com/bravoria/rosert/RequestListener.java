/*
 * Declares the requests that can be made of the running application: opening a session, exiting,
 * attaching and detaching tasks by name, running scripts against a capsule, enabling new tasks,
 * injecting signals, and stepping, continuing or halting execution. Most calls carry the
 * EventListener that issued them as source.
 */
package com.bravoria.rosert;

public interface RequestListener { 
    /**
     * Code passed to deliver, which calls handle with a Capsule.
     */
    public interface Script {
        void handle (Capsule c);
    }
    
    public abstract void openSession (EventListener source);
    public abstract void exitApp (EventListener source);
    
    public abstract void attachTask (EventListener source, String name);    
    public abstract void detachTask (EventListener source, String name);

    public abstract void deliver (EventListener source, Script script);
    
    public abstract void newTasks (EventListener source, boolean enable);
    
    public abstract void msgInject (EventListener source, boolean appLevel, int link, int priority, ProtocolRole.OutSignal signal);
    
    public abstract void step (EventListener source, int count);
    public abstract void cont (EventListener source);
    public abstract int getRunStatus ();
    public abstract int getNrMsgsToStep ();   
    public abstract void halt (EventListener source);
        
    public abstract void addEventListener (EventListener e);
    
    public abstract void delEventListener (EventListener e);
}
