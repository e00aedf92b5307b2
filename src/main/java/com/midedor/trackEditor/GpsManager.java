/*
 * Collects device location from two sources at once, the Google Play services fused provider and
 * the platform GPS provider, and forwards fixes that pass a distance-and-time filter to one outer
 * listener. getLocationManager builds one process-wide instance. It reads the minimum distance and
 * interval settings, connects the API client and registers the GPS listener at once. Fused updates
 * begin only when onConnected fires. Both inner listener classes feed onEitherLocationChanged, and
 * rejectLocation keeps the last accepted fix as shared state. updateLocationListeners re-registers
 * both sources with the current field values, so setLocationUpdateParameters must run first for
 * changed settings to take effect.
 */
package com.midedor.trackEditor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GpsManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    /**
     * Stays null until an initialization finishes without a SecurityException, so a failed attempt
     * is tried again on the next call.
     */
    private static GpsManager sLocationManager;

    protected LocationListener mFusionListener;
    protected android.location.LocationListener mGPSlistener;

    protected GoogleApiClient mGoogleApiClient;

    protected LocationListener mOuterLocationListener;

    protected long mGpsMinDistance;
    protected long mGpsMinInterval;

    /**
     * Set after the first successful fused request; nothing shown clears it, so
     * startFusionLocationListener returns early from then on.
     */
    protected boolean mLocationListenerStarted = false;
    protected boolean mIsConnected;

    /**
     * The last fix that passed rejectLocation; any write here from outside changes what the filter
     * compares against.
     */
    public Location mMostRecentLocation = null;

    /**
     * Once the instance exists, the context and listener of later calls are ignored, so the outer
     * listener cannot be replaced through this method. Returns null when registration throws
     * SecurityException, as happens without location permission.
     */
    public static GpsManager getLocationManager(Context context, LocationListener listener){

        if( sLocationManager == null) {

            GpsManager loc_manager = new GpsManager();

            try {

                loc_manager.initLocationServices(context, listener);
                sLocationManager = loc_manager;

            } catch (SecurityException e) {
                // The manager is dropped, so its client, already connecting, is let go too.
                loc_manager.mGoogleApiClient.disconnect();
                return null;
            }

        }

        return sLocationManager;

    }


    /**
     * The update parameters must be stored before either registration, because both read
     * getGpsMinInterval and getGpsMinDistance. connect() returns at once and finishes
     * asynchronously, while the GPS request below can still throw after it.
     */
    public void initLocationServices( Context context, LocationListener listener ) throws SecurityException {


        setOuterLocationListener( listener );

        setLocationUpdateParameters( context );

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();



        // GPS registration does not wait for the client connection, so GPS fixes can arrive before
        // any fused ones.
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        android.location.LocationListener gpsListener =  new MyLowerLevelGpsLocationListener();

        mgr.requestLocationUpdates( LocationManager.GPS_PROVIDER,
                getGpsMinInterval(), getGpsMinDistance(), gpsListener);


        setGPSlistener( gpsListener );


    }


    public void setLocationUpdateParameters( Context context ){

        long gpsMinDistance = Util.retrieveGpsMinimumDistance( context);
        // The interval setting is in seconds and is turned into milliseconds, e.g. 5 becomes 5000.
        // The distance value is stored unchanged and used as metres.
        long gpsMinTime = Util.retrieveGpsMinimumIntervalInSeconds( context) * 1000L;

        setGpsMinInterval( gpsMinTime );
        setGpsMinDistance( gpsMinDistance );

    }

    public void updateLocationListeners(Context context){

        updateGpsListener( context, getGpsMinInterval(),  getGpsMinDistance());
        updateFusionListener();

    }

    /**
     * The old registration is removed before the new request. Any exception is swallowed, so if
     * the new request fails, GPS updates stay unregistered.
     */
    public void updateGpsListener( Context context, long minInterval, long minDistance  ){

        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        android.location.LocationListener gpsListener = getGPSlistener();


        try {

            if (gpsListener != null) mgr.removeUpdates(gpsListener);

            if (gpsListener == null) gpsListener = new MyLowerLevelGpsLocationListener();

            mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    getGpsMinInterval(), getGpsMinDistance(), gpsListener);

        } catch( Exception e ){

        }


    }

    /**
     * Asks the client directly instead of reading mIsConnected.
     */
    public boolean isLocationServiceAvailable(){

        if( mGoogleApiClient == null) return false;

        if( ! mGoogleApiClient.isConnected()) return  false;

        return true;

    }


    public boolean isLocationAvailable() {  // use fused location listening

        if( ! isLocationServiceAvailable()) return false ;

        // Unlike isLocationRecent, this call has no try block, so a SecurityException reaches the
        // caller.
        LocationAvailability la = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);

        if( la == null ) return false;

        return la.isLocationAvailable();

    }



    public boolean isGpsTurnedOn(Context context) {

        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }


    /**
     * Returns false when the client is not connected yet, so onConnected can start it later. Once
     * started, returns true even for a different listener without registering it.
     */
    public boolean startFusionLocationListener( LocationListener listener ){

        if( mLocationListenerStarted ) return true;

        if( mGoogleApiClient == null) return  false;

        if( ! mGoogleApiClient.isConnected()) return  false;

        LocationRequest request = LocationRequest.create();

        request.setSmallestDisplacement( getGpsMinDistance());
        request.setInterval( getGpsMinInterval());
        // With the fastest interval equal to the interval, the fused provider is asked for at most
        // one update per configured period.
        request.setFastestInterval( getGpsMinInterval());
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, request, listener);

            mLocationListenerStarted = true;

            setFusionListener( listener );

            return true;

        } catch ( SecurityException e){
            return false;
        }



    }



    /**
     * Unlike startFusionLocationListener, this always removes and re-requests, so new settings
     * apply. It falls back to a fresh MyFusionLocationListener when none was stored.
     */
    public void updateFusionListener( ){

        if( mGoogleApiClient == null) return  ;

        if( ! mGoogleApiClient.isConnected()) return  ;

        LocationListener listener = getFusionListener();

        if( listener != null ){

            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, listener);


        }

        if( listener == null ) listener = new MyFusionLocationListener();

        LocationRequest request = LocationRequest.create();

        request.setSmallestDisplacement( getGpsMinDistance());
        request.setInterval( getGpsMinInterval());
        request.setFastestInterval( getGpsMinInterval());
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, request, listener);

            mLocationListenerStarted = true;

            setFusionListener( listener );

        } catch ( SecurityException e){

        }



    }


    /**
     * Null when the client is absent or disconnected, on a SecurityException, or when the fused
     * provider has no last fix.
     */
    public Location getLastLocation(){


        if( mGoogleApiClient == null) return  null;

        if( ! mGoogleApiClient.isConnected()) return  null;

        try {

            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);



        } catch (SecurityException e){

        }

        return null;



    }


    public boolean isLocationRecent(){

        if( mGoogleApiClient == null) return  false;

        if( ! mGoogleApiClient.isConnected()) return  false;

        try {
            // Same check as isLocationAvailable, but a SecurityException gives false instead of
            // propagating.
            LocationAvailability la = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);

            if (la == null) return false;

            return la.isLocationAvailable();

        }  catch (SecurityException e) {

        }

        return false;

    }




    @Override
    public void onConnected(Bundle bundle) {

        mIsConnected = true;
        // Fused updates start here because requestLocationUpdates needs a connected client; a
        // false result is ignored.
        startFusionLocationListener(  new MyFusionLocationListener() );


    }

    @Override
    public void onConnectionSuspended(int i) {

        // Only this flag changes; the fused registration and mLocationListenerStarted are left as
        // they are.
        mIsConnected = false;

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Passes fused fixes into the shared filter.
     */
    public class MyFusionLocationListener implements LocationListener{

        @Override
        public void onLocationChanged(Location location) {

            GpsManager.this.onEitherLocationChanged( location);


        }

    }

    /**
     * Passes platform GPS fixes into the shared filter; status and provider callbacks are no-ops.
     */
    public class MyLowerLevelGpsLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            GpsManager.this.onEitherLocationChanged(location);

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

    }

    /**
     * Synchronized so that fixes from the two sources read and replace mMostRecentLocation one at
     * a time. Rejected fixes never reach the outer listener.
     */
    public synchronized void onEitherLocationChanged(Location location) {

        if( rejectLocation( location )) return;

        LocationListener cb = getOuterLocationListener();

        if( cb != null ) cb.onLocationChanged( location );

    }


    // a location is rejected if it is too close in distance or in time to the last accepted one
    protected boolean rejectLocation(Location newLocation) {

        // With no earlier accepted fix, the first fix always passes and becomes the reference.
        Location most_recent = getMostRecentLocation();

        if( most_recent != null ){

          float dist = most_recent.distanceTo( newLocation );

          // Example: with a 10 m minimum, a fix 8 m from the last accepted one is rejected. A fix
          // 12 m away still goes on to the time check.
          if( dist < getGpsMinDistance()) return true;

          // The absolute value means a fix older than the reference is also rejected when it lies
          // within the interval. Example: a 5000 ms interval rejects a fix 3000 ms away in either
          // direction.
          long timeDiff = Math.abs( newLocation.getTime() - most_recent.getTime() );

          if( timeDiff < getGpsMinInterval()) return true;

        }

        // Only accepted fixes move the reference, so each new fix is compared against the last one
        // delivered, not the last one received.
        setMostRecentLocation( newLocation );

        return false; // false means don't reject

    }

    public LocationListener getFusionListener() {
        return mFusionListener;
    }

    public android.location.LocationListener getGPSlistener() {
        return mGPSlistener;
    }

    protected long getGpsMinDistance() {
        return mGpsMinDistance;
    }

    protected long getGpsMinInterval() {
        return mGpsMinInterval;
    }

    protected Location getMostRecentLocation() {
        return mMostRecentLocation;
    }

    public LocationListener getOuterLocationListener() {
        return mOuterLocationListener;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void setFusionListener(LocationListener mFusionListener) {
        this.mFusionListener = mFusionListener;
    }

    public void setGPSlistener(android.location.LocationListener mGPSlistener) {
        this.mGPSlistener = mGPSlistener;
    }

    public void setGpsMinDistance(long mGpsMinDistance) {
        this.mGpsMinDistance = mGpsMinDistance;
    }

    public void setGpsMinInterval(long mGpsMinInterval) {
        this.mGpsMinInterval = mGpsMinInterval;
    }

    protected void setMostRecentLocation(Location mostRecentLocation) {
        this.mMostRecentLocation = mostRecentLocation;
    }

    public void setOuterLocationListener(LocationListener mOuterLocationListener) {
        this.mOuterLocationListener = mOuterLocationListener;
    }


}
