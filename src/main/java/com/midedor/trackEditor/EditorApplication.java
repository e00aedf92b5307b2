/*
 * Sets up app-wide state at process start and keeps a message channel to the GTXService. onCreate
 * applies preference defaults, creates a silent notification channel on Oreo and later, starts the
 * Maps SDK with the legacy renderer, and then starts and binds the service. Once bound, the app
 * sends numbered messages: 1 registers, 2 unregisters and 3 starts GPS. The service answers with
 * code 4, which carries the GpsManager and a recording flag, and code 5, which carries location
 * fixes. Both answers are forwarded to the current MapsActivity. mMessengerToService is shared
 * state: while it is null, startGPS and unbindFromService do nothing.
 */
package com.midedor.trackEditor;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.MapsInitializer.Renderer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

/**
 * Application context for entire app
 */
public class EditorApplication
    extends Application
    implements OnMapsSdkInitializedCallback
{
    /**
     * Stays null until the service sends code 4 and the handler stores it through setGpsManager.
     */
    public GpsManager               mGpsManager;
    /**
     * Passed as replyTo on every outgoing message, so the service's replies reach IncomingHandler.
     */
    public final Messenger          mMessengerFromService   = new Messenger(new IncomingHandler());
    /**
     * Non-null from onServiceConnected until unbindFromService, and isServiceRunning reads it as
     * the bound flag.
     */
    public Messenger                mMessengerToService     = null;
    public ServiceConnection        mServiceConnection      = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName name, IBinder obj )
        {
            mMessengerToService = new Messenger( obj );

            try
            {
                // 1: register this client with the service
                Message msg = Message.obtain( null, 1 );
                msg.replyTo = mMessengerFromService;
                // A failed send is swallowed, but the messenger stays set, so isServiceRunning
                // still reports true.
                mMessengerToService.send( msg );
            }
            catch ( Exception e )
            {
                // ignore
            }
        }

        // Leaves mMessengerToService unchanged.
        @Override public void onServiceDisconnected( ComponentName name )
        {
        }
    };


    @SuppressLint( "HandlerLeak" )
    public class IncomingHandler
        extends Handler
    {
        @Override public void handleMessage( Message msg )
        {
            switch ( msg.what )
            {
                // 4: GPS manager delivered by the service
                case 4:
                    Object obj = msg.obj;
                    // Only an arg1 of 1 counts as active recording, and any other value means not
                    // recording.
                    boolean activeRecording = msg.arg1 == 1;

                    if ( obj instanceof GpsManager )
                    {
                        GpsManager mgr = (GpsManager)obj;
                        setGpsManager( mgr );
                        // Recording resumes only if a MapsActivity exists at that moment;
                        // otherwise the flag is dropped.
                        if ( activeRecording )
                        {
                            MapsActivity mapsAct = MapsActivity.getMapsActivity();
                            if ( mapsAct != null )
                            {
                                mapsAct.doRecord();
                            }
                        }
                    }
                    break;

                // 5: new location fix
                case 5:
                    Object locObj = msg.obj;

                    // Payloads that are not a Location are ignored, as are fixes that arrive while
                    // no MapsActivity exists.
                    if ( locObj instanceof Location )
                    {
                        Location loc = (Location)locObj;
                        MapsActivity mapsAct = MapsActivity.getMapsActivity();
                        if ( mapsAct != null )
                        {
                            mapsAct.onLocation( loc );
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }


    @Override public void onCreate()
    {
        super.onCreate();

        // Apply the default preference values from XML.
        // With readAgain false, subsequent calls won't have any effect.
        PreferenceManager.setDefaultValues( this, R.xml.preferences, false );

        if ( Util.androidVersionAtLeastOreo() )
        {
            NotificationManager notifManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
            // IMPORTANCE_NONE keeps notifications posted to this channel from being shown or
            // making sound.
            NotificationChannel channel = new NotificationChannel( Util.NOTIFICATION_CHANNEL_NAME, "GPX Track Editor", NotificationManager.IMPORTANCE_NONE );
            notifManager.createNotificationChannel( channel );
        }

        // Passing this as the callback routes completion to onMapsSdkInitialized.
        MapsInitializer.initialize( getApplicationContext(), Renderer.LEGACY, this );

        // Binding completes asynchronously, so a startGPS call made before onServiceConnected
        // returns without effect.
        startService();
    }


    public void startGPS( boolean isActiveRecording )
    {
        // The service counts as running only after binding has produced mMessengerToService.
        if ( !isServiceRunning() )
        {
            // Service is not running.
            return;
        }

        if ( !Util.checkButDontRequestLocationPermission( this ) )
        {
            // Don't do anything; we don't have permission to get GPS, and we
            // don't prompt the user for it from here.
            return;
        }

        try
        {
            // 3: start GPS, arg1 tells whether recording is active
            Message msg = Message.obtain( null, 3 );
            // For example, startGPS(true) sends code 3 with arg1 set to 1.
            msg.arg1 = isActiveRecording ? 1 : 0;
            msg.replyTo = mMessengerFromService;
            mMessengerToService.send( msg );
        }
        catch ( Exception e )
        {
            // ignore
        }
    }


    public void startService()
    {
        // Starting the service as well as binding it keeps the service alive after
        // unbindFromService, until it is stopped.
        startForegroundService( new Intent( this, GTXService.class ) );
        Intent intent = new Intent( this, GTXService.class );
        bindService( intent, mServiceConnection, Context.BIND_AUTO_CREATE );
    }


    public void unbindFromService()
    {
        // The null check makes repeated calls harmless, because the second call finds the
        // messenger cleared.
        if ( mMessengerToService != null )
        {
            try
            {
                // 2: unregister this client from the service
                Message msg = Message.obtain( null, 2 );
                msg.replyTo = mMessengerFromService;
                mMessengerToService.send( msg );
            }
            catch ( Exception e )
            {
                // ignore
            }

            // Code 2 is sent before unbinding, while the channel still exists. Clearing the field
            // afterwards makes later startGPS calls no-ops.
            unbindService( mServiceConnection );
            mMessengerToService = null;
        }
    }


    /**
     * Only delegates to the superclass.
     */
    @Override protected void attachBaseContext( Context base )
    {
        super.attachBaseContext( base );
    }


    public GpsManager getGpsManager()
    {
        return mGpsManager;
    }


    public boolean isServiceRunning()
    {
        return mMessengerToService != null;
    }


    /**
     * Nothing to do here; the method exists to satisfy the callback interface.
     */
    @Override public void onMapsSdkInitialized( Renderer renderer )
    {
    }


    public void setGpsManager(GpsManager gpsManager)
    {
        this.mGpsManager = gpsManager;
    }
}
