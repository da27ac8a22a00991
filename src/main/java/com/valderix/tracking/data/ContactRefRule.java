/*
 * Plain holder of three ids for one link row. id and ruleId can only be set, while contactRefId
 * can also be read back.
 */
package com.valderix.tracking.data;

/**
 * One link row between a rule and a contact ref.
 */
public class ContactRefRule {

    private long id;
    private long ruleId;
    private long contactRefId;

    public void setId(final long id)  {
        this.id = id;
    }

    public void setRuleId(final long ruleId)  {
        this.ruleId = ruleId;
    }

    public long getContactRefId()  {
        return contactRefId;
    }

    public void setContactRefId(final long contactRefId)  {
        this.contactRefId = contactRefId;
    }
}
