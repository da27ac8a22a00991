/*
 * Declares the location operations a tracking session uses, plus a factory that chooses between a
 * Play services implementation and a platform LocationManager one.
 */
package com.valderix.tracking.services;

import android.content.Context;
import android.os.Handler;

import com.valderix.tracking.data.Track;
import com.valderix.tracking.utils.SystemUtils;

public interface LocationDelegator {

   void getLastKnowLocation( Track track);
   void close();
   void requestGeoFence(Track track);
   void removeGeoFence();



   class Factory  {
       private static String TAG= Factory.class.getSimpleName();


       public static LocationDelegator getLocationDelegator(Context context, Handler trackingHandler,MyTracksLocationManager.GeofenceListener geofenceListener ) {

           // The client version is chosen only when Play services is available, a network is
           // connected and the network provider is enabled; failing any one check gives the
           // LocationManager version.
           if(SystemUtils.isGooglePlayServiceAvailable(context) && SystemUtils.isNetworkConnected(context) && SystemUtils.isNetWorkProviderEnabled(context) ) {
               return new LocationClientDelegator(context,trackingHandler,geofenceListener);
           }
           else {
               return new LocationManagerDelegator(context);
           }

       }


   }


}
