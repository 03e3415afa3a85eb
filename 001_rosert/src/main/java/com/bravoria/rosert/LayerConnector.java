/*
 * Connects the service-access ports (SAPs) and service-provision ports (SPPs) registered under a
 * service name. install and uninstall pass this connector and its service to the Application.
 * Basic keeps a table from service name to a Link, creating a Link the first time a name is used.
 * Each Link holds two packed, null-terminated port arrays; after every add, resize or partial
 * removal it rebinds free SAP indices to free SPP indices. A Link is dropped from the table once
 * both of its arrays are empty.
 */
package com.bravoria.rosert;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class LayerConnector
{
  public static class DuplicateServiceException extends RuntimeException
  {
    public DuplicateServiceException( String name ) { super( name ); }
  }

  public static interface List
  { public abstract void add( String service, LayerConnector connector ); }

  public static class Basic extends LayerConnector
  {
    /**
     * Both arrays are packed from index 0, and the first null marks the end of the live entries.
     * This rule lets enumerate, update and useless stop at the first null.
     */
    public static class Link
    {
      public void addSAP( Controller cntlr
                        , ProtocolRole    sap
                        )
      {
        // add may return a new, larger array, so the result must be stored back in the field.
        saps = add( sap, saps );
        update( cntlr );
      }

      public void addSPP( Controller cntlr
                        , ProtocolRole    spp
                        )
      {
        spps = add( spp, spps );
        update( cntlr );
      }

      /**
       * Reports every SAP and then every SPP, each tagged with the given service name and stopping
       * at the first null entry.
       */
      public void enumerate( String svc, RegisteredList lst )
      {
        ProtocolRole sap, spp;

        if ( saps != null )
        for ( int i = 0; ( i < saps.length ) && ( ( sap = saps[i] ) != null ); ++i )
          lst.addSAP( sap, svc );

        if ( spps != null )
        for ( int i = 0; ( i < spps.length ) && ( ( spp = spps[i] ) != null ); ++i )
          lst.addSPP( spp, svc );
      }

      /**
       * Does nothing unless both arrays exist. Each side keeps a cursor made of i (which port in
       * the array), j (which index within that port) and c (that port's cardinality). Starting j
       * at -1 and c at 0 makes the first increment move straight to port 0. The method returns as
       * soon as either side runs off the end of its array or reaches a null entry.
       */
      public void update( Controller cntlr )
      {
        if ( ( saps != null ) && ( spps != null ) )
        {
          boolean rescan  =  false;
          int     sppi    = -1
                , sppc    =  0
                , sppj    = -1
                , sapi    = -1
                , sapc    =  0
                , sapj    = -1
                ;
          ProtocolRole spp = null
                , sap = null
                ;
  
          for ( ; ; )
          {
            ++sppj;
            if ( sppj >= sppc )
            {
              ++sppi;
              if ( sppi >= spps.length )
                return;
  
              if ( ( spp = spps[sppi] ) == null )
                return;
  
              sppj =  -1;
              sppc =  spp.cardinality();
              if ( rescan )
              {
                // a binding failed for the previous SPP: restart the SAP scan
                sapi    = -1;
                sapc    =  0;
                rescan  = false;
              }
              continue;
            }

            // SPP indices that are already bound are skipped, so rerunning update after a change
            // binds only the free slots.
            if ( spp.isBoundAt( sppj ) )
              continue;
  
            // The SAP cursor is not reset for each SPP index, so within one pass each free SAP
            // index is offered to at most one SPP index, except after a failed binding triggers a
            // rescan.
            for ( ; ; )
            {
              ++sapj;
              if ( sapj >= sapc )
              {
                ++sapi;
                if ( sapi >= saps.length )
                  return;
  
                if ( ( sap = saps[sapi] ) == null )
                  return;
  
                sapj =  -1;
                sapc =  sap.cardinality();
                continue;
              }

              if ( sap.isBoundAt( sapj ) )
                continue;
  
              // After a successful bind, breaking out lets the outer loop advance to the next SPP
              // index.
              try
              { sap.bindAt( sapj, spp, sppj, cntlr ); break; }
  
              catch ( IllegalBindingException e )
              {
                // skip the rest of this SAP and retry the same SPP index
                rescan  = true;
                // With sapc equal to 2, setting sapj to 2 makes the next ++sapj reach sapc and
                // move on to saps[sapi+1]. Decrementing sppj cancels the outer loop's increment,
                // so the same SPP index is tried against that next SAP.
                sapj    = sapc;
                --sppj;
                break;
              }
            }
          }
        }
      }

      /**
       * Removes the port in place and returns true when both arrays are now empty, which tells the
       * caller to drop the link. Otherwise it rebinds what remains and returns false.
       */
      public boolean removeSAP( final Controller cntlr
                              ,       ProtocolRole     sap
                              )
      {
        remove( sap, saps );
        if ( useless() )
          return true;

        update( cntlr );
        return false;
      }

      public boolean removeSPP( final Controller cntlr
                              ,       ProtocolRole    spp
                              )
      {
        remove( spp, spps );
        if ( useless() )
          return true;

        update( cntlr );
        return false;
      }

      /**
       * Puts the port into the first null slot. A full array is copied into one 10 slots longer;
       * for example, a full array of length 10 becomes length 20 with the port at index 10. A null
       * array becomes a new array of length 10. Duplicates are not checked, so adding the same
       * port twice fills two slots.
       */
      private static ProtocolRole[] add( final ProtocolRole port
                                       ,       ProtocolRole[] ports
                                       )
      {
        int i = 0, n;
        if ( ports != null )
        {
          n = ports.length;
          for ( i = 0; ; ++i )
          {
            if ( i == n )
            {
              ProtocolRole[] newPorts = new ProtocolRole[n+10];
              System.arraycopy( ports, 0, newPorts, 0, n );
              ports = newPorts;
              break;
            }

            if ( ports[i] == null )
              break;
          }
        }
        else
        {
          ports = new ProtocolRole[10];
        }
        ports[i] = port;
        return ports;
      }

      /**
       * Removes only the first entry identical to the port, shifting the later entries left. For
       * [a, b, c, null], removing b gives [a, c, null, null]. When the match is the last live
       * entry of a full array, that slot is simply cleared. A port that is absent leaves the array
       * unchanged.
       */
      private static void remove( final ProtocolRole port
                                ,        ProtocolRole[] ports
                                )
      {
        if ( ports != null )
        {
		  for ( int i = 0, n = ports.length; i < n; ++i )
          {
            if ( ports[i] == null )
              return;

            if ( ports[i] == port )
            {
              for (; ; )
              {
                if ( ++i == n )
                {
                  ports[i-1] = null;
                  return;
                }
                if ( ( ports[i-1] = ports[i] ) == null )
                  return;
              }
            }
          }
        }
      }

      /**
       * Checking only slot 0 is enough because the arrays are packed, so a null first entry means
       * that side is empty.
       */
      private boolean useless()
      {
        return  (    ( saps == null )
                  || ( saps[0] == null )
                )
             && (    ( spps == null )
                  || ( spps[0] == null )
                )
             ;
      }

      private ProtocolRole[] saps;
      private ProtocolRole[] spps;
    }

    public Basic( Application app, String svc )
    { super( app, svc ); }

    public void registerSAP( Controller cntlr, ProtocolRole sap
                           , String svc
                           )
    { getLink( svc ).addSAP( cntlr, sap ); }

    /**
     * oldCardinality is not used; the whole link is simply re-matched.
     */
    public void resizeSAP( Controller cntlr, ProtocolRole sap
                         , String svc, int       oldCardinality
                         )
    { getLink( svc ).update( cntlr ); }

    /**
     * Because getLink creates links on demand, deregistering under an unknown service creates an
     * empty link. removeSAP then reports it useless and it is removed again at once.
     */
    public void deregisterSAP( Controller cntlr, ProtocolRole sap
                             , String svc
                             )
    { if ( getLink( svc ).removeSAP( cntlr, sap ) ) db.remove( svc ); }

    public void registerSPP( Controller cntlr, ProtocolRole spp
                           , String svc
                           )
    { getLink( svc ).addSPP( cntlr, spp ); }

    public void resizeSPP( Controller cntlr, ProtocolRole spp
                         , String svc, int       oldCardinality
                         )
    { getLink( svc ).update( cntlr ); }

    public void deregisterSPP( Controller cntlr, ProtocolRole spp
                             , String svc
                             )
    { if ( getLink( svc ).removeSPP( cntlr, spp ) ) db.remove( svc ); }

    /**
     * Visits every service in the table and lets its Link report its SAPs and SPPs.
     */
    public void enumerate( RegisteredList lst )
    {
      String service;

      for ( Enumeration svcs = db.keys(); svcs.hasMoreElements(); )
      {
        service = (String)svcs.nextElement();
        ((Link)db.get( service )).enumerate( service, lst );
      }
    }

    /**
     * Creates and stores a Link the first time a service name is seen. Since newLink is protected,
     * a subclass can supply a Link subclass.
     */
    private Link getLink( String svc )
    {
      Link link = (Link)db.get( svc );
      if ( link == null )
        db.put( svc, link = newLink() );

      return link;
    }

    /**
     * Maps each service name to its Link.
     */
    private final Hashtable db = new Hashtable();

    protected Link newLink() { return new Link(); }

  }

  public static interface RegisteredList
  {
    public abstract void addSAP( ProtocolRole sap, String svc );
    public abstract void addSPP( ProtocolRole spp, String svc );
  }

  public LayerConnector( Application app, String svc )
  { application = app; service = svc; }

  /**
   * Passes this connector and its stored service to the application. uninstall mirrors this with
   * connectorUninstall.
   */
  public final void install( Controller cntlr )
  { application.connectorInstall( cntlr, this, service ); }

  public abstract void registerSAP( Controller cntlr, ProtocolRole sap
                                  , String svc
                                  );

  public abstract void resizeSAP( Controller cntlr, ProtocolRole sap
                                , String svc, int       oldCardinality
                                );

  public abstract void deregisterSAP( Controller cntlr, ProtocolRole sap
                                    , String svc
                                    );

  public abstract void registerSPP( Controller cntlr, ProtocolRole spp
                                  , String svc
                                  );

  public abstract void resizeSPP( Controller cntlr, ProtocolRole spp
                                , String svc, int       oldCardinality
                                );

  public abstract void deregisterSPP( Controller cntlr, ProtocolRole spp
                                    , String svc
                                    );

  public final void uninstall( Controller cntlr )
  { application.connectorUninstall( cntlr, this, service ); }

  public abstract void enumerate( RegisteredList lst );

  /**
   * Adds this connector to the list under its own service name.
   */
  final void describe( List lst ) { lst.add( service, this ); }

  protected final Application    application;
  protected final String service;
}
