/*
 * Checks model objects before they are stored and throws IllegalArgumentException with a
 * user-facing message at the first missing field. validate(Rule) descends into the rule's alarm,
 * its destination and each contact reference, so one call checks the whole rule. The checks run in
 * a fixed order, and only the first failure is reported.
 */
package com.valderix.tracking.content;

import com.valderix.tracking.data.AlarmSpec;
import com.valderix.tracking.data.ContactRef;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.TrackAddress;

public class ContentUtils
{

    public static void validate(TrackAddress address)
            throws IllegalArgumentException
    {
        if (address.getLabel() == null ){
            throw new IllegalArgumentException("Please give a nick name for this address");
        }
        // A coordinate of exactly 0 is treated as unset and rejected; for example, a latitude of
        // 0.0 on the equator fails here.
        if (address.getLatitude() == 0){
            throw new IllegalArgumentException("latitude can not be empty");
        }
        if (address.getLongtitude() == 0){
            throw new IllegalArgumentException("longtitude can not be empty");
        }
    }
    
    public static void validate(AlarmSpec alarm) throws IllegalArgumentException{
        // Only an expire time equal to 0 counts as not given, so any other value passes, including
        // a negative one.
        if (alarm.getExpireTime() == 0){
            throw new IllegalArgumentException("Please give the expireTime");
        }
        if (alarm.getStartTime() == null){
            throw new IllegalArgumentException("Please give the the start time");
        }
        
    }
    
    public static void validate (Rule rule) throws IllegalArgumentException {

        if (rule.getName()== null) {
            throw new IllegalArgumentException("Please input the rule name");
        }
        // The null checks come before the nested validate calls. Those calls read fields at once
        // and would throw NullPointerException on a missing alarm or destination.
        if (rule.getAlarm() == null) {
            throw new IllegalArgumentException("Please give the alarm time ");
        }
        validate(rule.getAlarm());
        if (rule.getDestination() == null) {
            throw new IllegalArgumentException("Please give the destination ");
        }
        validate(rule.getDestination());
        
        // A null or empty list fails here. A list that contains null entries reaches
        // validate(ContactRef), which rejects each null element.
        if (rule.getContactRefs() == null || rule.getContactRefs().size()==0 ){
            throw new IllegalArgumentException("Please give the contact ");
        }
        for (ContactRef contactref : rule.getContactRefs()){
            validate(contactref);
        }
    }

    public static void validate(ContactRef contactref) throws IllegalArgumentException
    {
        if (contactref == null || contactref.getNativeContactRef() == null ){
            throw new IllegalArgumentException("contact can not be empty");
        }
        
    }
    
}
