/*
 * Declares the data-access operations for rules, addresses, contact references, tracks and their
 * locations and states, passed as model objects, cursors or content URIs. Callers get an
 * implementation through Factory.get, which asks the current Factory instance to build one around
 * the context's ContentResolver. Replacing that instance with overrideInstance changes what every
 * later get call returns.
 */
package com.valderix.tracking.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.valderix.tracking.data.ContactRef;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.data.TrackAddress;
import com.valderix.tracking.data.TrackLocation;
import com.valderix.tracking.data.TrackState;

import java.util.ArrayList;

public interface TrackProviderUtils {
    /**
     * Matches the authority part of each table definition's CONTENT_URI.
     */
    public final static String AUTHORITY = "com.valderix.android.track";

    public abstract Uri insertRule(Rule rule);

    public abstract Uri insertContactRef(ContactRef contactRef);

    public abstract Uri insertAddress(TrackAddress address);

    public abstract Uri insertTrack(Track track, boolean sync);
    
    public abstract Rule createRule(Cursor cursor);
    
    public abstract TrackAddress createAddress(Cursor cursor);

    public abstract ArrayList<TrackAddress> getAddressList();
    
    public abstract Cursor getAddressesCursor ();

    public abstract void updateRule(Rule rule);

    public abstract void updateTrack(Track track);

    /** register the ruleCursor to update it automatically */
    public abstract void registerRuleObserver(ContentObserver contentObserver);

    public abstract void unregisterRuleObserver(ContentObserver ruleObserver);    
    
    public abstract Cursor getRules();

    public abstract Rule getRule(long ruleId);

    public abstract void deleteRule(long ruleId);
    
    public abstract Track getTrack(long trackid);

    public abstract Uri insertTrackLocation(TrackLocation location);

    public abstract Uri insertTrackState(TrackState state);
    /**
     * Used to create (or override) the {@link TrackProviderUtils} implementation.
     */
    public static class Factory {

        /**
         * Created eagerly when the class loads, so get works without any setup call.
         */
        private static Factory instance = new Factory();

        public static TrackProviderUtils get(Context context) {
            return instance.newForContext(context);
        }

        public static Factory getInstance() {
            return instance;
        }

        /**
         * Replaces the factory for all later get calls. Pass a subclass that overrides
         * newForContext to supply a different implementation.
         */
        public static void overrideInstance(Factory factory) {
            instance = factory;
        }

        /**
         * Builds a new TrackProviderUtilsImpl on every call; nothing is cached between get calls.
         */
        protected TrackProviderUtils newForContext(Context context) {
            return new TrackProviderUtilsImpl(context.getContentResolver());
        }
    }

}
